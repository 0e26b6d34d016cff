/*
 * Settings for one exchange; any null type or flag gets a default, such as type fanout, before the
 * exchange is declared.
 */
package au.com.dorrodor.Common.FileSystem.AMQP;

import com.thoughtworks.xstream.annotations.XStreamAlias;

@XStreamAlias("Exchange")
public class AMQPExchangeConfig
{
	public String Name;
	public String Type;
	public Boolean Create;
	public Boolean Durable;
	public Boolean AutoDelete;
	public String Arguments;
}
