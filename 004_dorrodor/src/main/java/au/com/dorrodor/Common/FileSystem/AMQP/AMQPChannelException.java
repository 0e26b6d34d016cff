/*
 * Unchecked wrapper that the channel factory and pool throw, carrying a message and the underlying
 * cause.
 */
package au.com.dorrodor.Common.FileSystem.AMQP;

public class AMQPChannelException extends RuntimeException
{
	private static final long serialVersionUID = 20250323131638L;
	
	public AMQPChannelException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
