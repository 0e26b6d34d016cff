/*
 * Callback contract for processing a file by definition, optionally into a target, where
 * useDaemonThread reports true unless overridden.
 */
package au.com.dorrodor.Pdr.Batcher;

public interface pdrFileEventInt
{
  public void fileProcess(String fileName, String definition) throws Exception;
  public void fileProcessToTarget(String fileName, String definition, String targetFilename, String targetSpec) throws Exception;
  public default boolean useDaemonThread()
  {
  	return true;
  }
}
