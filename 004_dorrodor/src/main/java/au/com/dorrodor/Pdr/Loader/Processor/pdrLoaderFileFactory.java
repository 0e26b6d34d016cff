/*
 * Maps file suffixes to loader classes and creates a new loader for each file. The singleton
 * constructor builds one instance of each known loader only to read its getFileType suffixes,
 * which are stored lower-cased against the loader's class. getHandler looks up a two-part suffix
 * first, then the plain extension, and instantiates the match through its no-argument constructor,
 * so every registered loader needs one; unmatched files get pdrLoaderFileNull.
 */
package au.com.dorrodor.Pdr.Loader.Processor;

import au.com.dorrodor.Common.FileSystem.fsFileInfo;
import au.com.dorrodor.Common.Logging.Util_Logger;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// ------------------------------------------------------------------------------
//  Factory class to provide file specific loader processor
//
public class pdrLoaderFileFactory
{
   private static Logger logger = LoggerFactory.getLogger(pdrLoaderFileFactory.class);

   // File Handler Cache

   private Map<String, Class<? extends pdrLoaderFileInt>> itsFileTypeHandlers;

   private pdrLoaderFileFactory()
   {
      this.itsFileTypeHandlers = new HashMap<String, Class<? extends pdrLoaderFileInt>>();

      // Create the file handler objects

      this.addHandler(new pdrLoaderFileCSV());
      this.addHandler(new pdrLoaderFileZip());
      this.addHandler(new pdrLoaderFilePdf());
      this.addHandler(new pdrLoaderFileRequest());
      this.addHandler(new pdrLoaderFileFlatCSV());
      this.addHandler(new pdrLoaderFileGasCSV());
      this.addHandler(new pdrLoaderFileJson());
      this.addHandler(new pdrLoaderFileDataCSV());
      this.addHandler(new pdrLoaderFile7Z());
      this.addHandler(new pdrLoaderFileMDFF());
      this.addHandler(new pdrLoaderFileMarketJson());
      this.addHandler(new pdrLoaderFileXML());
   }

   private static class SingletonHolder
   {
      /**
       * The holder class defers building the factory until the first getInstance call, and JVM
       * class initialisation makes that construction happen once.
       */
      private static pdrLoaderFileFactory instance = new pdrLoaderFileFactory();
   }

   public static pdrLoaderFileFactory getInstance()
   {
      return SingletonHolder.instance;
   }

   public void addHandler(pdrLoaderFileInt theHandler)
   {
      try
      {

         for (String lFType : theHandler.getFileType())
         {
            // HashMap.put replaces an existing entry, so a suffix claimed by two loaders goes to
            // the one added later; if getFileType throws, the error is logged and suffixes already
            // stored for that loader stay.
            this.itsFileTypeHandlers.put(lFType.toLowerCase(), theHandler.getClass());
         }
      }
      catch (Exception ex)
      {
         Util_Logger.errorNoRaise(logger, ex, "Error adding file type handler: " + ex.getMessage());
      }
   }

   // ------------------------------------------------------------------------
   // get file handler
   //
   public pdrLoaderFileInt getHandler(fsFileInfo theQFile)
   {
      pdrLoaderFileInt lRet = null;

      try
      {
         Class<? extends pdrLoaderFileInt> lNewInstClass = null;

         // Test complex file handler first

         int l = theQFile.getName().lastIndexOf(".");
         if (l > 0)
         {
            // For a file whose name part is "x.data" and extension "csv", the key is ".data.csv"
            // and picks pdrLoaderFileDataCSV before the plain ".csv" loader; a name with no dot,
            // or whose last dot is at index 0, skips this step.
            String lGTstr = theQFile.getName().substring(l) + "." + theQFile.getExtension();
            lNewInstClass = this.itsFileTypeHandlers.get(lGTstr.toLowerCase());
         }

         // Now try simple handler

         if (lNewInstClass == null)
         {
            String lGTstr = "." + theQFile.getExtension();
            lNewInstClass = this.itsFileTypeHandlers.get(lGTstr.toLowerCase());
         }

         if (lNewInstClass != null)
         {
            // A fresh instance per file keeps per-file state, such as the report fields
            // pdrLoaderFileDataCSV sets, apart between files.
            lRet = lNewInstClass.getDeclaredConstructor().newInstance();
         }
         else
         {
            // Create null processor for anything not being processed

            lRet = new pdrLoaderFileNull();
         }
      }
      catch (Exception ex)
      {
         Util_Logger.errorNoRaise(logger, ex, "Error getting instance of file handler for " + theQFile.getFilename() + ": " + ex.getMessage());
      }

      return lRet;
   }

}
