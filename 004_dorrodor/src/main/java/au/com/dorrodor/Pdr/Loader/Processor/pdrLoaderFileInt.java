/*
 * Defines what each file loader offers its callers: the suffixes it claims, whether it loads data
 * and checks pause status, filename parsing into task fields, configuration, file processing,
 * audit updates and load statistics; extending AutoCloseable lets a loader be used in
 * try-with-resources.
 */
package au.com.dorrodor.Pdr.Loader.Processor;

import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Pdr.Loader.pdrLoaderTask;
import au.com.dorrodor.Pdr.Loader.pdrLoaderThreadStatusInt;

import java.sql.Connection;
import java.util.List;

public interface pdrLoaderFileInt extends AutoCloseable
{

   List<String> getFileType();

   boolean loadsData();

   boolean checkForPauseStatus();

   void deriveTaskParametersFromFile(pdrLoaderTask theTask) throws ApplicationException;

   void configure(pdrLoaderFileDataLoadConfig flc);

   int processFile(Connection conn, pdrLoaderTask theTask, pdrLoaderThreadStatusInt theStatus) throws ApplicationException;

   void updateAuditTable(Connection conn, pdrLoaderTask theTask, String theStatus, String theError) throws ApplicationException;

   int getNoDatabaseRowsLoaded();

   long getProcessTime();

}
