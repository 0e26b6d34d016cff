/*
 * Settings for one queue. A non-blank BindExchange binds the queue after it is declared, and
 * Arguments and BindArguments are semicolon-separated key=value pairs.
 */
package au.com.dorrodor.Common.FileSystem.AMQP;

import com.thoughtworks.xstream.annotations.XStreamAlias;

@XStreamAlias("Queue")
public class AMQPQueueConfig
{
	public String Name;
	public Boolean Create;
	public Boolean Exclusive;
	public Boolean Durable;
	public Boolean AutoDelete;
	public String Arguments;
	public String BindExchange;
	public String BindRoutingKey;
	public String BindArguments;
}
