package au.com.dorrodor.Common.FileSystem.Local;

import au.com.dorrodor.Common.FileSystem.fsConnectionFactoryBase;
import au.com.dorrodor.Common.FileSystem.fsConnectionInt;

/**
 * A factory to enable connections to be handed out for Local-based filesystem instances.
 */
public class fsConnectionFactoryLocal extends fsConnectionFactoryBase
{
	private fsConnectionFactoryLocal()
	{
		super("LOCAL");
	}

	private static class SingletonHolder
	{
		/**
		 * Holder idiom: the instance is built on first getInstance call, and class initialisation
		 * makes that creation thread safe without locking.
		 */
		private static fsConnectionFactoryLocal instance = new fsConnectionFactoryLocal();
	}

	public static fsConnectionFactoryLocal getInstance()
	{
		return SingletonHolder.instance;
	}

	/**
	 * Return an fsConnectionInt implementation for this connection type.
	 * 
	 * @param theId
	 *            The dataSource Id to obtain
	 * @return An fsConnectionInt which can be used for all connection
	 *         interaction.
	 */
	@Override
	public fsConnectionInt getConnection(String theId ,String theScope)
	{
		// Assumes the registered config for this id is a DataSourceLocalConfig; any other type
		// throws ClassCastException. EnableLocking is unboxed, so it must have had its default
		// applied.
		DataSourceLocalConfig config = (DataSourceLocalConfig)getConfig(theId);
		return new fsConnectionLocal(theId,config.EnableLocking,config.TempFileExtension,theScope);
	}
}
