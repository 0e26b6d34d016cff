/*
 * Singleton CertificateUtilities that keeps the loaded keystore in memory and reloads it when the
 * file on disk changes. setCertStoreConfig records the configuration and starts a background
 * check. loadKeystore is the only place the cache and its timestamp are set. saveKeystore writes
 * through the parent and then reloads. getKeystore serves the cached copy without touching the
 * file.
 */
package au.com.dorrodor.Common.Certificate;

import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.Logging.LogMarker;
import au.com.dorrodor.Common.Logging.Util_Logger;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.nio.file.Path;
import java.security.KeyStore;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Singleton class to handle certificate management in the keystore.
 */
public class CertificateManager extends CertificateUtilities
{
	
	private static final int CACHE_REFRESH_FREQUENCY_MINS = 1;
	private static Logger				logger = LoggerFactory.getLogger(CertificateManager.class);

	private CertificateStoreConfig itsCertStoreConfig;
	private volatile KeyStore			itsKeyStore;
	/**
	 * Starts at zero, so the first check reloads any existing file. A missing file reports zero,
	 * so it triggers no reload.
	 */
	private long					 lastModifiedTime=0;
	private Object					 lockObject=new Object();

	/**
	 * Holder idiom: the instance is built on first getInstance, and class initialisation makes
	 * that thread-safe.
	 */
	private static class SingletonHolder
	{
		private static CertificateManager instance = new CertificateManager();
	}

	public static CertificateManager getInstance()
	{
		return SingletonHolder.instance;
	}

	private CertificateManager()
	{
	}
	
	@Override
	@SuppressFBWarnings(value="EI_EXPOSE_REP2",justification="Method is consumed by trusted code")
	public void setCertStoreConfig(CertificateStoreConfig theCSC) throws Exception
	{
		itsCertStoreConfig=theCSC;
		super.setCertStoreConfig(theCSC);
		// Daemon thread, so the checker does not keep the JVM alive.
		ScheduledExecutorService s=Executors.newScheduledThreadPool(1,new ThreadFactory()
				{
					@Override
					public Thread newThread(Runnable r)
					{
						Thread t=Executors.defaultThreadFactory().newThread(r);
						t.setName("CERTIFICATE_CACHE_MANAGER");
						t.setDaemon(true);
						return t;
					}
				});		
		// First check one minute after setup, then one minute after each check finishes.
		s.scheduleWithFixedDelay(this::checkAndReload, 1, CACHE_REFRESH_FREQUENCY_MINS, TimeUnit.MINUTES);		
	}
	
	@Override
	protected synchronized KeyStore loadKeystore() throws Exception
	{
		synchronized (lockObject)
		{
		// The time is read before loading. If the file changes mid-load, its newer time exceeds
		// the recorded one, so the next check reloads again.
		long latestFileTime = Path.of(itsCertStoreConfig.KeyStoreFile).toFile().lastModified();
		itsKeyStore=super.loadKeystore();
		lastModifiedTime=latestFileTime;  // Dont use the above as the key store will get saved with updates - that is what the super does
		}
		return itsKeyStore;
	}
	@Override
	public synchronized void saveKeystore(KeyStore theKeyStore) throws ApplicationException
	{
		synchronized (lockObject)
		{
			super.saveKeystore(theKeyStore);
		}
		try{
			// Reloading resets the cache and timestamp to the file just written. A reload failure
			// is only logged, so the save still counts.
			loadKeystore();
		}
		catch(Exception theE)
		{
			Util_Logger.errorNoRaise(LogMarker.SECURITY, logger, theE, "Failed to reload keystore from [" + itsCertStoreConfig.KeyStoreFile+"]: "+theE.getMessage());
		}
	}
	
	/**
	 * Check the keystore file and reload it if updated on disk
	 */
	protected void checkAndReload()
	{
		try
		{
			if(Path.of(itsCertStoreConfig.KeyStoreFile).toFile().lastModified()>lastModifiedTime)
				loadKeystore();
		}
		catch(Exception theE)
		{
			// Swallowed so the scheduled task keeps running; an escaping exception would cancel
			// later checks.
			Util_Logger.errorNoRaise(LogMarker.SECURITY, logger, theE, "Failed to reload keystore from [" + itsCertStoreConfig.KeyStoreFile+"]: "+theE.getMessage());
		}
	}

	@Override
	public KeyStore getKeystore() throws Exception
	{
		return itsKeyStore;
	}

}
