/*
 * Declares callbacks that activate or deactivate a backup data source by id.
 */
package au.com.dorrodor.Common.FileSystem;

public interface fsInactivityEventListenerInt
{
	void activateBackupDataSource(String theId);

	void deactivateBackupDataSource(String theId);
}
