package org.boris.winrun4j;

import java.util.Arrays;

/**
 * Plain stand-in for the base class of the winrun4j Windows service wrapper, which no registry
 * serves. The Windows service host is not rebuilt: main is the plainest host, which runs
 * serviceMain and asks the service to stop through serviceRequest, which sets shutdown.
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

	/**
	 * The host: java org.boris.winrun4j.AbstractService &lt;service class&gt; [arguments]; runs the
	 * service's serviceMain and, when the JVM is asked to stop (SIGTERM), calls serviceRequest(1)
	 * and waits for serviceMain to return.
	 */
	public static void main(String[] args) throws Exception
	{
		AbstractService service = (AbstractService) Class.forName(args[0]).getDeclaredConstructor().newInstance();
		Thread host = Thread.currentThread();
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			try
			{
				service.serviceRequest(1);
				host.join();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}));
		System.out.println("serviceMain returned " + service.serviceMain(Arrays.copyOfRange(args, 1, args.length)));
	}
}
