package au.com.dorrodor.Pdr.Loader.Recovery;

import java.util.Date;

/**
 * Container for manifest information.
 */
public class pdrManifestRec
{
    // the event queue identifier for the manifest file
    public long EventQueueId;
    // The FileID the manifest relates to
    public String FileId;
    public String Confidentiality;
    public String ReportType;
    // Filename for the manifest
    public String Filename;
    // request id that was associated to the manifest
    public long ManifestRequestId;
    // request id that was associated to the archive
    public long ArchiveRequestId;
    // Current status of the manifest
    public String Status;
    // Date the status was assigned
    public Date StatusDate;
    // if failed, the failure message
    public String ErrorMessage;
    // The associated market
    public String Market;
    // number of times this manifest file was requested
    public int RequestCount;
    // number of times this manifest file was rejected
    public int RejectionCount;
    /**
     * Compared with RequestCount, presumably to cap how many times a manifest can be requested
     * again. This use is not shown here.
     */
    public int RequestLimit;
}
