package au.com.dorrodor.Pdr.Batcher.Processor;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Tracking list of files transferred for a single directory.
 */
class pdrDirectoryCache 
{
    /**
     * Maps a filename to the modified date of the last replicated version; this is a concurrent
     * map because several threads update it.
     */
    public  Map<String,Date> FileList = new ConcurrentHashMap <String,Date> ();

}
