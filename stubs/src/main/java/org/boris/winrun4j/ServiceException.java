package org.boris.winrun4j;

/**
 * Plain stand-in for the exception of the winrun4j Windows service wrapper, which no registry
 * serves: the failure a service body reports to its host.
 */
public class ServiceException extends Exception
{
	private static final long serialVersionUID = 1L;

	public ServiceException(Throwable cause)
	{
		super(cause);
	}
}
