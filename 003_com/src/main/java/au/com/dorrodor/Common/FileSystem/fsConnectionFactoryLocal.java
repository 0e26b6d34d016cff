package au.com.dorrodor.Common.FileSystem;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Singleton factory for "LOCAL" data sources; it makes a new connection on every call.
 */
public class fsConnectionFactoryLocal extends fsConnectionFactoryBase
{
   private static Logger logger = LoggerFactory.getLogger(fsConnectionFactoryLocal.class);
   
   // private constructor
   // singleton instantiation
   private fsConnectionFactoryLocal() { super("LOCAL"); }
   private static class SingletonHolder { private static fsConnectionFactoryLocal instance = new fsConnectionFactoryLocal(); }
   public static fsConnectionFactoryLocal getInstance() { return SingletonHolder.instance; }

   @Override
   public fsConnectionInt getConnection(String theId)
   {
      FilesystemManager fsm = FilesystemManager.getInstance();
      // Locking is on by default; only a value of "Y", in any case, keeps it on, and any other
      // value turns it off.
      boolean enableLocking = fsm.getConfig(theId + "_enable_locking", "Y").equalsIgnoreCase("Y");  // if this is true, use locking for local file system
      
      return new fsConnectionLocal(theId, enableLocking);
   }
}
