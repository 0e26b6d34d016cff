package au.com.dorrodor.Common.FileSystem.Memory;

import au.com.dorrodor.Common.FileSystem.fsConnectionFactoryBase;
import au.com.dorrodor.Common.FileSystem.fsConnectionInt;

import java.util.concurrent.ConcurrentHashMap;
import java.util.Map;

/**
 * Factory class for MemoryConnections
 */
public class fsConnectionFactoryMemory extends fsConnectionFactoryBase {

  // Map to store filestore state against thread
  private Map<Thread, fsConnectionMemoryFilestore> fileStore = new ConcurrentHashMap<Thread, fsConnectionMemoryFilestore>();
  
  private fsConnectionFactoryMemory() {
    // Only set protocol for now.
    super("MEMORY");
  }

  /**
   * Holder idiom: the instance is created lazily on first getInstance call, and class
   * initialisation makes this thread safe.
   */
  private static class SingletonHolder {
    private static fsConnectionFactoryMemory instance = new fsConnectionFactoryMemory();
  }

  public static fsConnectionFactoryMemory getInstance() {
    return SingletonHolder.instance;
  }
  
  @Override
  public fsConnectionInt getConnection(String theId, String theScope) {
    // Make sure we initialise the filestore.  Do not need to keep reference as filestore
    // internally stored against thread in map so just need it to exist.
    getFileStore();
    
    // The returned fsConnectionMemory provides all concrete logic.
    return new fsConnectionMemory(theId, theScope);
  }

  /**
   * Returns the filestore for this Thread context, creating it if it does not exist yet.
   * @return Returns current filestore for this Thread context
   */
  public fsConnectionMemoryFilestore getFileStore() {
    // The check and the put are not atomic, but each thread only touches its own key.
    fsConnectionMemoryFilestore fs = fileStore.get(Thread.currentThread());
    if (fs == null) {
      fs = new fsConnectionMemoryFilestore();
      fileStore.put(Thread.currentThread(), fs);
    }
    return fs;
  }
  
  /**
   * Clears the filestore for this Thread context
   */
  public void clearFileStore() {
    // push it out of the map
    fileStore.remove(Thread.currentThread());
  }
}
