package au.com.dorrodor.Common.FileSystem;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Singleton factory for "NULL" data sources; it reads no configuration.
 */
public class fsConnectionFactoryNull extends fsConnectionFactoryBase
{
   private static Logger logger = LoggerFactory.getLogger(fsConnectionFactoryNull.class);
   
   // private constructor
   // singleton instantiation
   private fsConnectionFactoryNull() { super("NULL"); }
   private static class SingletonHolder { private static fsConnectionFactoryNull instance = new fsConnectionFactoryNull(); }
   public static fsConnectionFactoryNull getInstance() { return SingletonHolder.instance; }

   @Override
   public fsConnectionInt getConnection(String theId)
   {
      // A new connection each call, with nothing pooled, so freeing it does nothing.
      return new fsConnectionNull(theId);
   }
}
