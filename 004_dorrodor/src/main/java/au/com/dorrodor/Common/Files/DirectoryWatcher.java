package au.com.dorrodor.Common.Files;

import au.com.dorrodor.Common.Logging.Util_Logger;

import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Watches one or more directories for newly created files and raises a flag that waitForFile
 * polls.
 */
public class DirectoryWatcher implements Runnable {
    
    private static Logger logger = LoggerFactory.getLogger(DirectoryWatcher.class);
    
    //Directory to watch    
    public List<String> itsDirectory; 

    //Flag to control scanner running 
    private volatile boolean itsIsRunning = true;
    
    // Flag set when a file is detected
    private volatile boolean detectedFile = false;

    public DirectoryWatcher(List<String> theDirectory) {
        itsDirectory = theDirectory;
    }
    
    /*
     * Waits for an event notification to occur for a maximum of theTimeout (ms) 
     */
    public void waitForFile(long theTimeout) {
        try {
            int millisWaited=0;
            Util_Logger.debug(logger, "Sleeping for " + theTimeout + "ms waiting for file watch event");
            // The counter is an int compared to a long, so timeouts above Integer.MAX_VALUE ms
            // never end by timeout.
            while(!detectedFile && millisWaited < theTimeout) {
                Thread.sleep(100);
                millisWaited = millisWaited + 100;
            }
            detectedFile = false;
        }
        catch (InterruptedException x) {};
    }

    
    /*
     * Monitor the directory. Runs forever until stop() method called.
     */
    public void monitor() {
        
        while (itsIsRunning) {
                         
            // The watch service is rebuilt on each outer pass, so after an error every directory
            // is registered again.
            try(WatchService myWatchService = FileSystems.getDefault().newWatchService()) {            
                            
                WatchKey key = null;
                // Only the key of the last directory is kept. The loop below ends when a taken key
                // becomes invalid.
                for(String s : itsDirectory)
                {
                    Path path = Paths.get(s);

                    // Register for create file event 
                    key = path.register(myWatchService, StandardWatchEventKinds.ENTRY_CREATE);
                    Util_Logger.info(logger,  "Watch service registered for dir: " + path.toString());
                }

                do {
                    try {
                        //This call is blocking until events are present.  
                        key = myWatchService.take();

                        //Just fire event when a file is copied, we aren't worried if it is the 
                        //correct filetype at this point.                    
                        key.pollEvents();
                        // Short pause after an event before the flag is set.
                        Thread.sleep(50);
                        detectedFile = true;
                    }
                    catch (InterruptedException e) 
                    { 

                    }                
                } while (key.reset());
                Util_Logger.errorNoRaise(logger, "Directory watch on " + itsDirectory.toString() + " is now invalid");
            }
            catch(Exception e) {
                Util_Logger.errorNoRaise(logger, e, "Detected error in directory watch service " + itsDirectory.toString() + " : " + e.getMessage());
                try {
                    // After a failure, such as a missing directory, it waits 60 s before trying
                    // again. The stop flag is only checked between passes.
                    Thread.sleep(60000);  // Wait before restarting
                }
                catch(Exception x) {
                }
            }
        }
        Util_Logger.info(logger,  "Directory watch service " + itsDirectory.toString() + " closed");
    }

    @Override
    public void run() {
        monitor();
    }
    
    /*
     * Clear the running flag so that the monitor stops. 
     */
    public void stop() {
        itsIsRunning = false;
    }
    
    /*
     * Gets flag to state that monitoring is active. 
     */
    public boolean getIsRunning() {
        return itsIsRunning;
    }

}
