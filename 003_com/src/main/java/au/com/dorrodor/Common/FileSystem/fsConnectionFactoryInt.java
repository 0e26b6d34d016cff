package au.com.dorrodor.Common.FileSystem;

/**
 * Contract for a connection factory for one mode of data source, with its lifecycle and running
 * flags.
 */
public interface fsConnectionFactoryInt
{
   public String getName();
   /**
    * Implementations with pools throw for unknown IDs; the others build a connection whatever the
    * ID.
    */
   public fsConnectionInt getConnection(String theId);
   public void freeConnection(fsConnectionInt theObject);
   public void resetPool(String theId);
   public void resetPool();
   public void start();
   public void stop();
   public boolean getIsRunning();
   public void setIsRunning(boolean b);
   public boolean getIsActive();
   public void setIsActive(boolean b);
   public boolean getIsEventBased();
}
