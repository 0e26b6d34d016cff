/*
 * Holds the application's secret keys as one Properties set loaded from a key file, and pushes
 * changed values to listeners registered per key type. The single instance comes from getInstance.
 * loadKeyConfiguration finds the file: one set explicitly, else a Docker secret mount, else a
 * classpath resource. It reads the file, records the file's modification time and calls each
 * listener whose key value changed. updateHMACKey and updateEncryptionKey back up the file,
 * rewrite one entry and reload, so listeners learn of rotations by the same path. Keys stays null
 * until a load or setKeys, and the getters and addListener read it directly.
 */
package au.com.dorrodor.Common.Authentication;

import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.Application.XProperties;
import au.com.dorrodor.Common.Files.FileUtilities;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Java.propertiesFileEntry;
import au.com.dorrodor.Common.Java.propertiesFileUpdater;
import au.com.dorrodor.Common.Logging.LogMarker;
import au.com.dorrodor.Common.Logging.Util_Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KeyManager
{
	/**
	 * Classpath resource name searched when no secret mount exists; it is also the name shown in
	 * load-failure messages, even when another file was read.
	 */
	public final static String			PROPERTY_KEY_FILE	= "pdr_key.properties";

	private static Logger				logger				= LoggerFactory.getLogger(KeyManager.class);

	/**
	 * Current key values, named by lower-cased key type text; each load replaces the whole set
	 * rather than editing it.
	 */
	private Properties					Keys;
	/**
	 * Listeners grouped by the key type they follow; a type with no listeners has no entry.
	 */
	private Map<KeyTypeEnum, List<KeyListenerInt>>						Listeners;
	/**
	 * Modification time of the key file at the last load, handed to listeners along with each
	 * value.
	 */
	private Date						keyFileLastModifiedDate;

	/**
	 * Resolved key file; once set, later loads and updates reuse it instead of searching again.
	 */
	private File						itsKeyFile;

	private KeyManager()
	{
		init();
	}

	/**
	 * The JVM initialises this holder only on the first getInstance call, so the instance is built
	 * lazily and once, without explicit locking.
	 */
	private static class SingletonHolder
	{
		private static KeyManager instance = new KeyManager();
	}

	public static KeyManager getInstance( )
	{
		return SingletonHolder.instance;
	}

	/**
	 * Reset keys, listeners and key file
	 */
	public void init( )
	{
		Keys = null;
		// Registered listeners are dropped here, so after init only listeners added again hear
		// about later loads.
		Listeners = new HashMap<KeyTypeEnum, List<KeyListenerInt>>();
		keyFileLastModifiedDate = null;
		itsKeyFile = null;
	}


	/**
	 * The secret mount path wins if it exists; otherwise the classpath resource is used, and its
	 * URL must be a file: URI for the File constructor to accept it. Returns null when neither is
	 * found.
	 */
	private File getKeyFile( ) throws URISyntaxException
	{
		File vKeyFile = null;

		// Try docker secret mount
		File vKeySecretMountPoint = new File( "/run/secrets/pdr_key" );
		if (vKeySecretMountPoint.exists())
		{
			vKeyFile = vKeySecretMountPoint;
		}
		else
		{
			// Try classpath resource
			URL vKeyURL = ClassLoader.getSystemResource( PROPERTY_KEY_FILE );
			if ( vKeyURL != null )
				vKeyFile = new File( vKeyURL.toURI() );
		}
		
		return vKeyFile;
	}

	
	public void setKeyFile( File theKeyFile )
	{
		itsKeyFile = theKeyFile;
	}
	public void setKeys( Properties theKeys )
	{
		Keys = theKeys;
	}

	/**
	 * Read key configuration from configured file
	 * @throws ApplicationException
	 */
	public synchronized void loadKeyConfiguration( ) throws ApplicationException 
	{
		try
		{
			if ( itsKeyFile == null )
				itsKeyFile = getKeyFile();
			
			if ( itsKeyFile == null )
				throw new Exception( "Missing file" );
			
			// Read new keys
			Properties vOldKeys = Keys;
			try( InputStream vInputStream = new FileInputStream(itsKeyFile)) 
			{
				Keys = new XProperties();
				Keys.load(vInputStream);
			}
			keyFileLastModifiedDate = new Date( itsKeyFile.lastModified() );
			
			// Send updates to key listeners
			if ( Listeners != null )
			{
				for ( Map.Entry<Object, Object> vKeyEntry : Keys.entrySet() )
				{
					// With no earlier set, every entry counts as changed. Otherwise a value counts
					// as changed only when it differs ignoring case, so an old "ab12" and a new
					// "AB12" send no update.
					boolean vKeyUpdated = vOldKeys == null;
					if ( vKeyUpdated == false )
						vKeyUpdated = vKeyEntry.getValue().toString().equalsIgnoreCase( Util.noNull( vOldKeys.getProperty( vKeyEntry.getKey().toString() ) ) ) == false;

					if ( vKeyUpdated )
					{
						List<KeyListenerInt>	vListeners = null;
						// The property name is upper-cased to find its KeyTypeEnum constant, so
						// "hmac" maps to HMAC. A changed name that matches no constant makes
						// valueOf throw, and the catch below reports the load as failed.
						vListeners = Listeners.get( KeyTypeEnum.valueOf( vKeyEntry.getKey().toString().toUpperCase() ) );
						if ( vListeners != null )
						{
							 
							for ( KeyListenerInt vListener : vListeners )
								vListener.updatedKey( vKeyEntry.getValue().toString(), keyFileLastModifiedDate );
						}
					}
				}
			}
		}
		catch ( Exception ex )
		{
			// Util_Logger.error logs and then throws an ApplicationException, so a failed load
			// reaches the caller.
			Util_Logger.error( LogMarker.SECURITY, logger, ex, "Unable to load key configuration from [" + PROPERTY_KEY_FILE + "]: " + ex.getMessage() );
		}
	}

		
	/**
	 * Registers the listener under its key type, then at once sends it the current value whose
	 * property name matches the type ignoring case, so a late listener starts in step. Keys must
	 * already hold a loaded set because its entries are iterated here. This method is not
	 * synchronized with loads.
	 */
	public void addListener( KeyListenerInt theListener ) throws ApplicationException
	{
		List<KeyListenerInt>	vListeners = null;
		
		vListeners = Listeners.get( theListener.getKeyType() );
		if ( vListeners == null )
		{
			vListeners = new ArrayList<KeyListenerInt>();
			Listeners.put( theListener.getKeyType(), vListeners );
		}

		vListeners.add( theListener );
		
		// Send current key
		for ( Map.Entry<Object, Object> vKeyEntry : Keys.entrySet() )
		{
			if ( vKeyEntry.getKey().toString().equalsIgnoreCase( theListener.getKeyType().toString() ) )
				theListener.updatedKey( vKeyEntry.getValue().toString(),  keyFileLastModifiedDate );
		}
	}


	/**
	 * Each getter looks up the lower-cased key type text in the loaded set and throws rather than
	 * return a blank value.
	 */
	public String getHMACKey( ) throws Exception
	{
		String				vKey = null;
		
		vKey = Keys.getProperty( KeyTypeEnum.HMAC.toString().toLowerCase() );
		if (Util.isBlank(vKey))
			throw new Exception( "Missing HMAC key" );
		
		return vKey;
	}
	public String getEncryptionKey( ) throws Exception
	{
		String				vKey = null;
		
		vKey = Keys.getProperty( KeyTypeEnum.HASH.toString().toLowerCase() );
		if (Util.isBlank(vKey))
			throw new Exception( "Missing HASH key" );

		return vKey;
	}
	public String getKeyStorePassword( ) throws Exception
	{
		String				vKey = null;

		vKey = Keys.getProperty(KeyTypeEnum.KSPWD.toString().toLowerCase());
		if (Util.isBlank(vKey))
			throw new Exception( "Missing Keystore Password key" );
		
		return vKey;
	}
	public Date getKeyFileLastModifiedDate( )
	{
		return keyFileLastModifiedDate;
	}
	
	/**
	 * The default of 64 bits gives a 16-digit hex key.
	 */
	public static String generateKey( )
	{
		return generateKey( 64 );
	}

	/**
	 * Draws a non-negative random integer of NoBits bits and prints it as upper-case hex
	 * zero-padded to NoBits/4 digits. With 64 bits the format is "%016X", so a small draw such as
	 * 255 prints as 00000000000000FF.
	 */
	public static String generateKey( int NoBits )
	{
		String vNewKey = null;
		
		SecureRandom random = new SecureRandom();
		 
		vNewKey = String.format("%0" + (NoBits / 4) + "X", new BigInteger(NoBits, random));
		 
		return vNewKey;
	}

	public void updateHMACKey( String theNewKey ) throws ApplicationException
	{
		updateKey( KeyTypeEnum.HMAC, theNewKey );
	}

	public void updateEncryptionKey( String theNewKey ) throws ApplicationException
	{
		updateKey( KeyTypeEnum.HASH, theNewKey );
	}

	/**
	 * New value must match the current one's length; a key from generateKey() is 16 characters, so
	 * its replacement must be too. The file is then copied to a backup, the single entry is
	 * rewritten, and loadKeyConfiguration reloads it and notifies listeners. Being synchronized,
	 * this cannot interleave with a load on the same instance.
	 */
	private synchronized void updateKey( KeyTypeEnum theKeyType, String theNewKey ) throws ApplicationException
	{
		try
		{
			if ( itsKeyFile == null )
				itsKeyFile = getKeyFile();
			
			if ( itsKeyFile == null )
				throw new Exception( "Missing file" );
			
			// Entry is found by the key type's label, not by the lower-cased text the getters use.
			String vOldKeyName = theKeyType.getLabel();
			String vOldKey = Keys.getProperty( vOldKeyName );
			
			if ( vOldKey.length() != theNewKey.length() )
				throw new Exception( "Invalid key length [" + theNewKey.length() + "], key must be [" + vOldKey.length() + "] hex characters" );

			try
			{
				// Backup old key file
				if ( Files.exists( Paths.get( itsKeyFile.getPath() ) ) )
				{
					// Backup sits beside the key file with a yyyyMMddHHmmss suffix, so backups
					// made in different seconds do not overwrite each other.
					String vBackupFileName = itsKeyFile.getPath() + "." + Util.dateToStr( new Date(), "yyyyMMddHHmmss" );
					FileUtilities.copy( new File( itsKeyFile.getPath() ), new File( vBackupFileName ) );
					Util_Logger.info( LogMarker.SECURITY, logger, "Key file backed up to " + vBackupFileName );
				}
			}
			catch ( Exception ex )
			{
				Util_Logger.error( LogMarker.SECURITY, logger, ex, "Error backuping up key [" + itsKeyFile.getPath() + "]: " + ex.getMessage() );
			}
			
			// Entry reuses the property name that was just read, so the rewrite targets the
			// existing key. Reloading from disk afterwards means listeners see what the file now
			// holds.
			propertiesFileEntry		vKeyEntry = new propertiesFileEntry();
			vKeyEntry.Name = vOldKeyName;
			vKeyEntry.Value = theNewKey;
			
			( new propertiesFileUpdater() ).run( itsKeyFile.getPath(), Arrays.asList( vKeyEntry ) );
			
			// Load new keys
			loadKeyConfiguration();
			
			Util_Logger.info(LogMarker.SECURITY, logger, "Successfully updated %s key", theKeyType.toString());
		}
		catch ( Exception vEx )
		{
			Util_Logger.error(LogMarker.SECURITY, logger, vEx, "Unable to rotate %s key: %s", theKeyType.toString(), vEx.getMessage() );
		}
	}
}
