package org.boris.winrun4j;

/**
 * Plain stand-in for the base class of the winrun4j Windows service wrapper, which no registry
 * serves. The Windows service host is not rebuilt: the host (or a test) runs serviceMain on a
 * thread of its own and asks the service to stop through serviceRequest, which sets shutdown.
 */
public abstract class AbstractService
{
	/** set when the host asks the service to stop; serviceMain loops until it is true */
	protected volatile boolean shutdown = false;

	/** the service body, run by the host until it returns */
	public abstract int serviceMain(String[] args) throws ServiceException;

	/** a control request from the host (Windows stop = 1, shutdown = 5): both end serviceMain */
	public int serviceRequest(int control) throws ServiceException
	{
		if (control == 1 || control == 5)
			shutdown = true;
		return 0;
	}
}
