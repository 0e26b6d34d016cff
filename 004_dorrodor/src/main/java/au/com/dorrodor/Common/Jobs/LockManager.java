/*
 * Process-wide singleton that forwards lock requests to one engine, in-process or cluster-wide,
 * chosen by configure from a LockManagerConfig that loadConfigFromProperties builds. Until
 * configure runs, an in-process engine that was never initialised serves requests.
 */
package au.com.dorrodor.Common.Jobs;

import au.com.dorrodor.Common.Application.ConfigurationManager;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Network.DistributedMessagingManager;

import java.util.Properties;

public class LockManager {

    //significant constants relating to locking
    public static final String LOCK_ENGINE_INTERNAL = "INTERNAL";
    public static final String LOCK_ENGINE_DISTRIBUTED = "DISTRIBUTED";


    //other internal variables
    private LockEngineInt itsLockEngine;

    private LockManager() {
        itsLockEngine = new LockEngineInternal();
    }

    /**
     * The holder class loads on the first getInstance call, so the JVM creates the single instance
     * lazily and once.
     */
    private static class SingletonHolder {
        private static LockManager instance = new LockManager();
    }

    public static LockManager getInstance() {
        return SingletonHolder.instance;
    }


    public static LockManagerConfig loadConfigFromProperties(Properties p) {
        LockManagerConfig config = new LockManagerConfig();

        config.LockEngine = ConfigurationManager.getProperty(p, "lock_manager_engine", LOCK_ENGINE_INTERNAL);
        // Bumping stays on unless the property holds something other than "true" ignoring case;
        // "yes" or "1" turn it off.
        config.PriorityBumpEnabled = ConfigurationManager.getProperty(p, "lock_manager_priority_bump_enabled", "true").equalsIgnoreCase("true");

        return config;
    }

    public void configure(LockManagerConfig lmc) throws Exception {

        // Engine names compare ignoring case, so "distributed" selects the cluster engine.
        if (Util.isBlank(lmc.LockEngine)) {
            throw new Exception("Locking engine is not defined in application configuration");
        } else if (lmc.LockEngine.equalsIgnoreCase(LOCK_ENGINE_DISTRIBUTED)) {
            if (!DistributedMessagingManager.getInstance().isEnabled()) {
                throw new Exception("Missing configuration for distributed messaging within application configuration file, cannot use distributed locking engine");
            }
            itsLockEngine = new LockEngineDistributed();
        }
        else if (lmc.LockEngine.equalsIgnoreCase(LOCK_ENGINE_INTERNAL))
            itsLockEngine = new LockEngineInternal();
        else {
            throw new Exception("Locking engine type " + lmc.LockEngine + " is not supported");
        }
        // The new engine replaces the old one before initialising, so locks recorded by the old
        // engine are no longer reached here, and if initialise throws the new engine stays in
        // place uninitialised.
        itsLockEngine.initialise(lmc);
    }

    /**
     * A null task asks for a bare exclusive lock, skipping priority checks and bump signals.
     */
    public boolean addTask (String theFilename) {
        return addTask(theFilename, null);
    }

    public boolean addTask (String theLockEntity, JobTaskInt theTask) {
        return itsLockEngine.addTask(theLockEntity, theTask);
    }

    public void deleteTask(String theFilename){
        itsLockEngine.deleteTask(theFilename);
    }

    public void cleanQueue(Thread theThread){
        itsLockEngine.cleanQueue(theThread);
    }
}
