package au.com.dorrodor.Pdr.Loader;

/**
 * An interface that all pdr loader threads implement to provide access to pertinent status information.
 */
public interface pdrLoaderThreadStatusInt
{
    /**
     * Gets whether the pdr loader thread is running or not.
     * @return Whether the pdr loader thread is running or not.
     */
    boolean getIsRunning();


}
