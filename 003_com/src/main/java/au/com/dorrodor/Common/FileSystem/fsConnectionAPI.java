package au.com.dorrodor.Common.FileSystem;

import au.com.dorrodor.Common.Files.FileNameTokenResolver;
import au.com.dorrodor.Common.Files.FileUtilities;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dorrodor.Common.Web.WebClient;
import au.com.dorrodor.Common.Web.WebClientAuthInt;
import au.com.dorrodor.Common.Web.WebContent;
import au.com.dorrodor.Common.Web.WebHttpResponse;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Web connection object, that implements a RESTful connection. This object
 * does not implement ftp file channel functionality - it is simply designed to
 * get and post web content using http or https connections.
 */
public class fsConnectionAPI extends fsConnectionBase
{
    private static Logger logger = LoggerFactory.getLogger(fsConnectionAPI.class);

    private String itsDataSourceId;
    private String itsBaseURL;
    private Proxy itsProxy;
    private String itsCurrentDir;
    private int itsTransferBufferSize;
    private int itsTimeoutConnectionSecs;
    private int itsTimeoutTransferSecs;
    private WebClientAuthInt itsAuthProvider;

    /**
     * Construct a new fsConnectionAPI object using the specified parameters.
     *
     * @param theDataSourceId Unique data source identifier for this connection
     * object.
     * @param theBaseURL The base (root) URL to use for all connection
     * operations
     * @param theProxy A valid proxy, null if no proxy required.
     * @param theTimeoutConnectionSecs Connect timeout in seconds
     * @param theTimeoutTransferSecs Transfer timeout in seconds
     */
    @SuppressFBWarnings(value = "EI_EXPOSE_REP2", justification = "Class is consumed by trusted code")
    public fsConnectionAPI (String theDataSourceId, String theBaseURL, Proxy theProxy, int theTimeoutConnectionSecs, int theTimeoutTransferSecs)
    {
        super (theDataSourceId);

        itsDataSourceId = theDataSourceId;

        itsBaseURL = theBaseURL;
        itsProxy = theProxy;
        // Starts at 1024 bytes and can be changed by setTransferBufferSize, but no method in this
        // class reads the value.
        itsTransferBufferSize = 1024;
        itsTimeoutConnectionSecs = theTimeoutConnectionSecs;
        itsTimeoutTransferSecs = theTimeoutTransferSecs;
    }

    @SuppressFBWarnings(value = "EI_EXPOSE_REP2", justification = "Method is consumed by trusted code")
    public void setAuthProvider (WebClientAuthInt theAuthProvider)
    {
        itsAuthProvider = theAuthProvider;
    }

    /**
     * Get the data source id for this connection.
     *
     * @return The data source id provided to the constructor.
     */
    @Override
    public String getDataSourceId ()
    {
        return itsDataSourceId;
    }

    /**
     * Return flag indicating if timestamp filters are supported.
     *
     * @return Always false for API connections.
     */
    @Override
    public boolean supportsFileTimestamps ()
    {
        return false;
    }

    /**
     * Return flag indicating if file mask filters are supported by
     * listFiles().
     *
     * @return Always false for API connections.
     */
    @Override
    public boolean supportsFileMasks ()
    {
        return false;
    }

    /**
     * Resolving a full filename is not supported by API connections.
     *
     * @param theFilename Full filename and path to resolve.
     * @return Never returns normally.
     * @throws Exception Always raised.
     */
    @Override
    public fsFileInfo resolveFilenameSpec (String theFilename) throws Exception
    {
        throw new Exception ("API connection does not support a resolveFilenameSpec operation");
    }

    /**
     * Creating a remote directory is not supported, so an exception is always
     * raised.
     *
     * @param theDirectory Directory to create on the remote system
     * @throws Exception Always raised
     */
    @Override
    public void makeDir (String theDirectory) throws Exception
    {
        throw new Exception ("API connection does not support a directory create operation");
    }

    /**
     * Set the current directory, relative to the base URL.
     *
     * @param theDirectory New location, relative to the base URL.
     * @throws Exception Raised on error
     */
    @Override
    public void changeDir (String theDirectory) throws Exception
    {
        // The result is stored but not read by any method in this class. URL building uses getURL
        // and the base URL directly.
        itsCurrentDir = itsBaseURL + "/" + theDirectory;
    }

    /**
     * Get a HttpURLConnection connection, connected to the provided URL with
     * all the correct proxy, timeout and other parameters set.
     *
     * @param theURL A URL in http:// or https:// format.
     * @return A connection object connected to the URL, or null if an error
     * occured.
     */
    private HttpURLConnection getHttpURLConnection (String theURL)
    {
        HttpURLConnection ret = null;
        try
        {
            URL oURL = new URL (theURL);
            if (itsProxy == null)
            {
                ret = (HttpURLConnection) oURL.openConnection (Proxy.NO_PROXY);
            }
            else
            {
                ret = (HttpURLConnection) oURL.openConnection (itsProxy);
            }
            ret.setRequestMethod ("GET");
            ret.setAllowUserInteraction (false);
            ret.setDoInput (true);
            ret.setConnectTimeout (itsTimeoutConnectionSecs * 1000);
            ret.setReadTimeout (itsTimeoutTransferSecs * 1000);
            ret.setUseCaches (false);

            ret.connect ();
        }
        catch (Exception ex)
        {
            if (ret != null)
            {
                ret.disconnect ();
            }
            ret = null;
            Util_Logger.errorNoRaise (logger, "Error connecting to HTTP URL " + theURL + ": " + ex.getMessage ());
        }

        return (ret);
    }

    /**
     * Build the "directory list" for the specified API request. A single
     * entry is returned, with a filename resolved from the output filename
     * mask of the file filter, or a default mask using the report type and
     * API version taken from the request path.
     *
     * @param theSourceDirectory Request path, relative to the connection base
     * URL or absolute.
     * @param theFileFilter (Optional) Valid file filter, or null if not
     * available.
     * @param theEventConsumerID Optional event consumer ID, not used here
     * @return A directory list with a single entry, or empty list on error.
     * @throws Exception Raised on error
     */
    @Override
    public Map<String, fsFileInfo> listFiles (String theSourceDirectory, fsConnectionFileFilterInt theFileFilter, String theEventConsumerID) throws Exception
    {
        // Exactly one entry is produced per call, describing the request itself. No remote request
        // is made here, and any error leaves the map empty.
        Map<String, fsFileInfo> ret = new HashMap<> ();
        String sReportType, sAPIVersion, sFilenameSource;
        try
        {
            // Resolve source parameters to create metadata objects
            String sDir = Util.getColumns (theSourceDirectory, '?')[0];
            //Get parameters from URL strings
            String[] sDirCols= Util.getColumns (sDir, '/');
            sReportType = sDirCols[sDirCols.length-1];

            sAPIVersion = "";
            // The API version comes from any segment that is "v" or "V" followed by an integer,
            // and a later match overrides an earlier one. "a/v1/b/v3" gives "3"; with no such
            // segment it stays blank.
            for (String s : sDirCols)
            {
                if (!Util.isBlank (s) && s.toLowerCase().startsWith ("v"))
                {
                    if (s.length () > 1)
                    {
                        String s2 = s.substring (1);
                        if (Util.isInteger (s2))
                        {
                            sAPIVersion = s2;
                        }
                    }
                }
            }

            sFilenameSource = null;
            if (theFileFilter != null)
            {
                sFilenameSource = theFileFilter.getOutputFilenameMask ();
            }
            if (Util.isBlank (sFilenameSource))
            {
                // The default name embeds the current time to the millisecond. Two listings of the
                // same path therefore produce different names.
                sFilenameSource = "PUBLIC_{report_type}_v{api_version}_{date:yyyyMMddHHmmssSSS}.json";
            }

            // Create base metadata object -- some metadata will be blank for API connections
            fsFileInfo fi = new fsFileInfo ();
            fi.setFileType (fsFileTypeEnum.FILE);
            fi.setSize (null);
            fi.setModifiedDate (null, false);
            fi.setDirectory (theSourceDirectory);

            // Add any APIHeaders provided for this file
            if (theFileFilter != null)
            {
                fi.addAPIHeaderValues (theFileFilter.getAPIHeaderValues ());
            }

            // Build list and then add to process filename mask
            Map<String, Object> oFNViewChanges = new HashMap<> ();
            oFNViewChanges.put ("report_type", sReportType);
            oFNViewChanges.put ("api_version", sAPIVersion);
            // The file info was just created and no event data has been set on it, so this block
            // is not entered. Only report_type and api_version feed the mask.
            if (fi.getEventData () != null)
            {
                if (fi.getAPIHeaderValues () != null)
                {
                    oFNViewChanges.putAll (fi.getEventData ().getAPIHeaderValues ());
                }
                if (fi.getEventData ().getEventParameters () != null)
                {
                    oFNViewChanges.putAll (fi.getEventData ().getEventParameters ());
                }
            }
            String sFN = FileNameTokenResolver.process (sFilenameSource, oFNViewChanges);

            // Assign completed name to fsFileInfo metadata object
            fi.setFilename (sFN);

            // If we didn't get any errors, add to return list
            ret.put (fi.getFilename (), fi);

            Util_Logger.debug (logger, "Detected " + ret.size () + " files");
        }
        catch (Exception ex)
        {
            Util_Logger.error (logger, "Error listing directory " + theSourceDirectory + " from json API: " + ex.getMessage (), ex);
        }

        return ret;
    }

    /**
     * Construct the required URL to use for operations defined by the API. This may be an
     * absolute URL, or else relative from the configured base URL on the URI.
     *
     * @param theURL Incoming URL to parse, containing various variables that require replacement
     *               if they're detected.
     * @return Resolved URL to use for operation
     */
    private String getURL (String theURL) throws Exception
    {
        String sURL, sVarName = null;
        boolean bForceEndSlash;
        String[] sFilenameData, sVars;
        StringBuilder oBase = null;

        if (theURL.toUpperCase ().startsWith ("HTTP://"))
        {
            sURL = theURL;
        }
        else if (theURL.toUpperCase ().startsWith ("HTTPS://"))
        {
            sURL = theURL;
        }
        else
        {
            sFilenameData = Util.getColumns (theURL, '?');
            oBase = new StringBuilder ();
            oBase.append (sFilenameData[0]);
            if (sFilenameData.length > 1)
            {
                sVars = Util.getColumns (FileNameTokenResolver.process (sFilenameData[1]), '&');
                char cFilenameDelim = '?';
                for (String sVar : sVars)
                {
                    // Break var spec into name and value
                    String[] sAttrData = Util.getColumns (sVar, '=');
                    sVarName = sAttrData[0];
                    oBase.append (cFilenameDelim);
                    oBase.append (sVarName);
                    oBase.append ("=");
                    oBase.append (URLEncoder.encode (sAttrData[1], "UTF-8"));
                    cFilenameDelim = '&';
                }
            }

            // Add base URL if url is not absolute and append file URL on top
            bForceEndSlash = !itsBaseURL.endsWith ("/");
            if (theURL.startsWith ("/"))
            {
                if (!bForceEndSlash)
                {
                    oBase.delete (0, 1);
                }
                bForceEndSlash = false;
            }
            sURL = itsBaseURL + (bForceEndSlash ? "/" : "") + oBase.toString ();
        }

        return sURL;
    }

    /**
     * Request the remote API resource and write the response body to a local
     * file. The return value is a copy of the remote file information,
     * pointing at the local file.
     *
     * @param theRemoteFile Object containing details about the remote request.
     * @param theLocalPath Local directory to write the response to.
     * @return The local file information, or null if the request failed.
     * @throws Exception Raised on error
     */
    @Override
    public fsFileInfo getFile (fsFileInfo theRemoteFile, String theLocalPath) throws Exception
    {
        File fTemp;
        fsFileInfo fi = null;
        String sFN;

        fTemp = null;
        try
        {
            // Create client and init with correct data
            WebClient oClient = new WebClient (itsProxy, itsTimeoutConnectionSecs, itsTimeoutTransferSecs);
            oClient.setAuthProvider (itsAuthProvider);

            // Do we have a full URL or partial one to complete?
            String sURL = getURL (theRemoteFile.getDirectory ());

            Util_Logger.debug (logger, "Getting from URL: " + sURL);
            if (theRemoteFile.getAPIHeaderValues () != null)
            {
                for (Map.Entry<String, Object> oHeader : theRemoteFile.getAPIHeaderValues ().entrySet ())
                {
                    Util_Logger.debug (logger, "HTTP header [" + oHeader.getKey () + "] = [" + oHeader.getValue () + "]");
                }
            }

            WebHttpResponse oResponse = oClient.doGet (sURL, theRemoteFile.getAPIHeaderValues ());

            // Is process simply by writing data to local file
            if (oResponse.ReturnCode == 200)
            {
                sFN = theRemoteFile.getFilename ();
                if (Util.isBlank (sFN))
                {
                    // A blank remote name falls back to a timestamped .tmp name, so retries never
                    // collide.
                    sFN = "API_response_" + Util.dateToStr (new Date (), "yyyyMMddHHmmssSSS") + ".tmp";
                }
                fTemp = new File (theLocalPath + "/" + sFN);
                try (FileOutputStream fos = new FileOutputStream (fTemp))
                {
                    fos.write (oResponse.Body.getBytes ());
                    fos.flush ();
                }

                // After we close the stream, set modified time on file to the expected timestamp for the API call
                if (theRemoteFile.getModifiedDate () != null)
                {
                    // The modification time is set only after the stream is closed, since writing
                    // would update it again.
                    if (!fTemp.setLastModified (theRemoteFile.getModifiedDate ().getTime ()))
                    {
                        Util_Logger.warning (logger, "Unable to set modified time on file [" + fTemp.getName () + "]");
                    }
                }

                // Create metadata object for return
                fi = new fsFileInfo (theRemoteFile);
                fi.setDirectory (theLocalPath);
                fi.setFilename (sFN);
                // File processed ok, return metadata object so it will be handled by calling group processor
            }
            else
            {
                Util_Logger.error (logger, "Detected error retrieving API data from " + sURL + ", response code is " + oResponse.ReturnCode);
            }
        }
        catch (Exception ex)
        {
            // Report error but ignore it, so rest of the system can continue its business
            // Just check temporary file was deleted if we got an error along the way
            try
            {
                if (fTemp != null)
                {
                    // Only a partly written response file is removed. The error is then logged and
                    // null is returned, not thrown.
                    FileUtilities.deleteFile (fTemp);
                }
            }
            catch (Exception ex2)
            {
                // Ignore
            }
            Util_Logger.error (logger, "Error getting file " + theRemoteFile.getFilename () + " from API: " + ex.getMessage (), ex);
        }

        return (fi);
    }

    /**
     * Post the specified local file to the remote API. If an acknowledgement
     * directory is specified, the response body is written there as an
     * acknowledgement file.
     *
     * @param theLocalFile Object containing details about the local file to
     * post.
     * @param theTargetDirectory Target of the post, absolute URL or relative to
     * the base URL.
     * @param theDeleteSource If true, delete the source file on completion.
     * @param theAckFilesDirectory Acknowledgement files are written to this
     * folder, if not blank.
     * @return The status of the process, including any acknowledgement
     * response.
     * @throws Exception Raised on error.
     */
    @Override
    public fsProcessStatus putFile (fsFileInfo theLocalFile, String theTargetDirectory, boolean theDeleteSource, String theAckFilesDirectory) throws Exception
    {
        fsProcessStatus ret = new fsProcessStatus ();
        fsFileInfo newFile;
        File fTemp = null;
        String sURL;

        try
        {
            // We need to read the entire file payload to send as body of HTTP request
            byte[] abData = Files.readAllBytes (Paths.get (theLocalFile.getDirectory (), theLocalFile.getFilename ()));

            // Get media type for send operation
            WebContent.MediaType oAPIMediaType = getMediaType (theLocalFile.getFilename ());

            // Create client and init with correct data
            WebClient oClient = new WebClient (itsProxy, itsTimeoutConnectionSecs, itsTimeoutTransferSecs);
            oClient.setAuthProvider (itsAuthProvider);

            // Do we have a full URL or a partial one to complete?
            sURL = getURL (theTargetDirectory);

            Util_Logger.debug (logger, "Posting to URL: " + sURL);
            if (theLocalFile.getAPIHeaderValues () != null)
            {
                for (Map.Entry<String, Object> oHeader : theLocalFile.getAPIHeaderValues ().entrySet ())
                {
                    Util_Logger.debug (logger, "HTTP header [" + oHeader.getKey () + "] = [" + oHeader.getValue () + "]");
                }
            }

            // The body is converted to a String using the default charset. Binary payloads may be
            // altered.
            WebHttpResponse oResponse = oClient.doPost (sURL, theLocalFile.getAPIHeaderValues (), oAPIMediaType, new String (abData));

            // On return, is response code one of the expected values?
            if (theLocalFile.isBusinessResponseCode (oResponse.ReturnCode))
            {
                // If an ack directory is configured, write the response body to it
                if (!Util.isBlank (theAckFilesDirectory))
                {
                    // An ack file is written only for a successful response and a non-blank ack
                    // directory. The event data is copied onto it so later deletes and acks still
                    // work.
                    newFile = writeAckFile (theLocalFile, theAckFilesDirectory, oResponse.Body);
                    ret.setAcknowledgementResponse (oResponse.ReturnCode, newFile);
                    // We need to copy the event data into the newFile object for delete, ack, moves, etc
                    newFile.setEventData (theLocalFile.getEventData ());
                }
                ret.setProcessSuccess ();
            }
            else
            {
                Util_Logger.info (logger, "HTTP Response from  " + sURL + " is: " + oResponse.Body);
                Util_Logger.error (logger, "Detected error posting API data to " + sURL + ", response code is " + oResponse.ReturnCode);
            }

            // Delete source file
            if (theDeleteSource && theLocalFile.isBusinessResponseCode (oResponse.ReturnCode))
            {
                FileUtilities.deleteFile (theLocalFile);
            }
        }
        catch (Exception ex)
        {
            // Report error but ignore it, so rest of the system can continue its business
            // Just check temporary file was deleted if we got an error along the way
            try
            {
                if (fTemp != null)
                {
                    FileUtilities.deleteFile (fTemp);
                }
            }
            catch (Exception ex2)
            {
                // Ignore
            }
            Util_Logger.error (logger, "Error posting to " + theLocalFile.getFilename () + " from API: " + ex.getMessage (), ex);
        }

        return (ret);
    }

    /**
     * Writing data is not supported by API connections, so an exception is
     * always raised.
     *
     * @param theTargetDirectory Optional folder to target contents to.
     * @param theFilename Filename to use when writing data.
     * @param theData Data to write to file.
     * @param theModifiedDateTime Modified date time for the file.
     * @param theFileLock (Optional) A lock object.
     * @throws Exception Always raised.
     */
    @Override
    public void writeData (String theTargetDirectory, String theFilename, byte[] theData, Date theModifiedDateTime, fsFileLockInt theFileLock) throws Exception
    {
        throw new Exception ("API connection does not support a data write operation");
    }

    /**
     * Delete the specified file. Does nothing for API connections.
     *
     * @param theTargetDirectory Directory to target.
     * @param theFilename Filename to remove.
     * @throws Exception Raise to calling methods on error.
     */
    @Override
    public void deleteFile (String theTargetDirectory, String theFilename) throws Exception
    {
        // Not supported for API connections
    }

    /**
     * Set bandwidth throttle for connections that support it. Ignored by API
     * connections.
     *
     * @param theBytesPerSecond Maximum bytes per second for throttle. A zero
     * value means no throttle.
     */
    @Override
    public void setBandwidthThrottle (int theBytesPerSecond)
    {
        // Not implemented for API connections
    }

    /**
     * Set the size of the file transfer buffer.
     *
     * @param theBufferSize Size of buffer to use, in bytes.
     */
    @Override
    public void setTransferBufferSize (int theBufferSize)
    {
        itsTransferBufferSize = theBufferSize;
    }

    /**
     * Disconnect from the remote system. Nothing to release for API
     * connections.
     */
    @Override
    public void disconnect ()
    {
        // Nothing to do for app webservices
    }

    /**
     * Check the existence of a file on the remote filesystem. API connections
     * use URIs that point to a resource and not to a file, so the file
     * existence doesn't have any meaning and true is always returned.
     *
     * @param theTargetDirectory Optional directory to use when resolving file.
     * @param theFilename Filename to check for existence.
     * @return Always true.
     */
    @Override
    public boolean exists (String theTargetDirectory, String theFilename)
    {
        // Unable to determine "file" existence of an HTTP request
        return (true);
    }

    @Override
    public boolean exists (fsFileInfo theFile) throws Exception
    {
        // Unable to determine "file" existence of an HTTP request
        return (exists (theFile.getDirectory (), theFile.getFilename ()));
    }

    /**
     * Renaming files is not supported by API connections, so an exception is
     * always raised.
     *
     * @param theSourceDirectory Source folder.
     * @param theOldFilename Original filename to rename.
     * @param theTargetDirectory Target folder.
     * @param theNewFilename New filename.
     * @throws Exception Always raised.
     */
    @Override
    public void renameFile (String theSourceDirectory, String theOldFilename, String theTargetDirectory, String theNewFilename) throws Exception
    {
        throw new Exception ("API connection does not support a file rename operation");
    }

    @Override
    public boolean logOperations ()
    {
        return (true);
    }

    @Override
    public fsFileLockInt lockFile (fsFileInfo theFile)
    {
        // No locking for API connections
        return (new fsFileLockNone ());
    }

}
