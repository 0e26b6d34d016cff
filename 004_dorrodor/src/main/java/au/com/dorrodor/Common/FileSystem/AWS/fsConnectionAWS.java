/*
 * Serves as an S3 file system over plain HTTP calls. A directory string is split into a bucket,
 * its first segment, and a key prefix, the rest. Each operation builds a WebClientRequest, turns
 * it into a URL with getURL and sends it through a fresh WebClient from getWebClient. listFiles
 * pages through the ListObjectsV2 XML, deserialising it with XStream into AWSDirectoryWrapper and
 * AWSBlob and mapping the entries to fsFileInfo. getFile, writeData, deleteFile and exists issue
 * GET, PUT, DELETE and HEAD on a single object key, while rename, mkdir and event binding throw
 * and lockFile hands back an fsFileLockNone.
 */
package au.com.dorrodor.Common.FileSystem.AWS;

import au.com.dorrodor.Common.FileSystem.Locking.fsFileLockInt;
import au.com.dorrodor.Common.FileSystem.Locking.fsFileLockNone;
import au.com.dorrodor.Common.FileSystem.fsConnectionBase;
import au.com.dorrodor.Common.FileSystem.fsConnectionFileFilterInt;
import au.com.dorrodor.Common.FileSystem.fsEventData;
import au.com.dorrodor.Common.FileSystem.fsFileInfo;
import au.com.dorrodor.Common.FileSystem.fsFileTypeEnum;
import au.com.dorrodor.Common.Files.FileUtilities;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dorrodor.Common.Web.WebClient;
import au.com.dorrodor.Common.Web.WebClientAuthAWS;
import au.com.dorrodor.Common.Web.WebClientRequest;
import au.com.dorrodor.Common.Web.WebContent;
import au.com.dorrodor.Common.Web.WebHelper;
import au.com.dorrodor.Common.Web.WebHttpResponse;
import au.com.dorrodor.Common.XML.XmlUtilities;
import au.com.dorrodor.Common.XML.xStreamDateConverter;

import com.thoughtworks.xstream.XStream;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.File;
import java.net.Proxy;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * AWS xStream file system
 */
public class fsConnectionAWS extends fsConnectionBase
{
    /**
     * Date format and logger
     */
    private static         String AWS_DATE_FOMAT = "yyyyMMdd'T'HHmmss'Z'";
    private static Logger logger = LoggerFactory.getLogger(fsConnectionAWS.class);
    
    /**
     * Configuration
     */
    private DataSourceAWSConfig itsConfig;
    
    /**
     * Timestamp formatter
     */
    private SimpleDateFormat DateFormatter;
    
    /**
     * Proxy
     */
    private Proxy itsProxy;

    /**
     * Timeouts
     */
    private int itsTimeoutConnectionSecs;
    private int itsTimeoutTransferSecs;
    
    /**
     * Constructor
     */
    public fsConnectionAWS(String theDataSourceId,
                           DataSourceAWSConfig theConfig,
                           int theTimeoutConnectionSecs,
                           int theTimeoutTransferSecs,
                           Proxy theProxy,
                           String theScope)
    {
        super(theDataSourceId, theScope);
        
        // Configuration
        itsConfig = theConfig ;
        DateFormatter = new SimpleDateFormat(AWS_DATE_FOMAT, Locale.US);
        DateFormatter.setTimeZone(TimeZone.getTimeZone("GMT"));

        itsProxy = theProxy;
        // The timeouts arrive separately from the config; the factory passes the config's own
        // values in here.
        itsTimeoutConnectionSecs = theTimeoutConnectionSecs;
        itsTimeoutTransferSecs = theTimeoutTransferSecs;
    }
    
    /**
     * FS Connection interface
     */
    /**
     * @return boolean true if file timestamps are supported
     */
    @Override
    public boolean supportsFileTimestamps()
    {
        return true;
    }
    
    /**
     * @return boolean true if file masks are supported (used with listFiles)
     */
    @Override
    public boolean supportsFileMasks()
    {
        return true;
    }
    
    /**
     * Parse the specific filename specification and return details
     *
     * @param theFilename filename to parse
     * @return fsFileInfo structure containing parsed details.
     * @throws Exception
     */
    @Override
    public fsFileInfo resolveFilenameSpec(String theFilename) throws Exception
    {
        // Splits at the last slash: mybucket/a/file.txt gives directory mybucket/a and filename
        // file.txt, and a name with no slash is rejected because it names no bucket.
        fsFileInfo fi = new fsFileInfo();
        int pos = theFilename.lastIndexOf("/");
        if (pos < 0) throw new Exception("Missing container specification (/) in filename [" + theFilename + "]");
        fi.setDirectory(theFilename.substring(0, pos));
        fi.setFilename(theFilename.substring(pos+1));
        return fi;
    }
    
    /**
     * Create directory
     *
     * @throws Exception
     */
    @Override
    public void makeDir(String theDirectory) throws Exception
    {
        // S3 has no real directories, since folders only appear as shared key prefixes in
        // listings, so there is nothing to create.
        throw new Exception("AWS connection does not support a directory create operation");
    }
    
    /**
     * Change directory
     *
     * @throws Exception
     */
    @Override
    public void changeDir(String theDirectory) throws Exception
    {
        // AWS S3 does not have a working directory concept, so do nothing.
    }
    
    /**
     * A new client is built for every request, each carrying the configured timeouts, the proxy
     * and a WebClientAuthAWS made from this connection's config.
     */
    private WebClient getWebClient() throws Exception
    {
        return new WebClient()
                .setTimeoutConnectionSecs(itsTimeoutConnectionSecs)
                .setTimeoutTransferSecs(itsTimeoutTransferSecs)
                .setProxy(itsProxy)
                .setAuthProvider(new WebClientAuthAWS(itsConfig));
    }
    
    @SuppressFBWarnings(value="NP_UNWRITTEN_PUBLIC_OR_PROTECTED_FIELD", justification="Objects populated by XML serialisation")
    @Override
    public Map<String, fsFileInfo> listFiles(String sourceDirectory, fsConnectionFileFilterInt theFileFilter, List<fsEventData> events)  throws Exception
    {
        // Keys ignore case, so two entries whose names differ only in case collapse into one, the
        // later replacing the earlier.
        Map<String, fsFileInfo> fileList = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        try {
            // Event-driven listing is refused; the exception goes to the catch below like any
            // other failure.
            if (events != null) throw new Exception("AWS connection does not support an event source binding");
            
            // list-type=2 selects the ListObjectsV2 API, and delimiter=/ makes S3 return only
            // immediate children, with deeper keys rolled up into CommonPrefixes.
            WebClientRequest request = WebClientRequest.builder()
                                                       .GET()
                                                       .addParameter("list-type", "2")
                                                       .addParameter("delimiter", "/");
            
            // Everything after the container becomes the key prefix
            final String[] parts = Util.getColumns(sourceDirectory, '/');
            // For mybucket/a/b the parts are mybucket, a and b, and the prefix becomes a/b/; the
            // trailing slash keeps sibling keys such as a/bc out. A bare bucket name sends no
            // prefix and lists the bucket root.
            if (parts.length > 1) {
                StringBuilder d = new StringBuilder();
                for (int i = 1; i < parts.length; i++) {
                    d.append(parts[i]);
                    d.append("/");
                }
                
                request.addParameter("prefix", d.toString());
            }
            // Each page is requested in turn while the listing reports it is truncated
            String token = null;
            do {
                // From the second page on, the token from the previous response is added so S3
                // resumes where it stopped.
                if (token != null) request.addParameter("continuation-token", token);
                String url = getURL(sourceDirectory, request);
            
                Util_Logger.debug(logger, "Polling directory: " + url.toString());
            
                // Make the web request
                WebClient webClient = getWebClient();

                WebHttpResponse wresponse = webClient.send(url, request);
                // A non-200 status or a body not declared as application/xml aborts the loop, so
                // no further pages are fetched.
                if (wresponse.ReturnCode != 200) throw new Exception("Detected error in AWS List Blob operation, return code = " + wresponse.ReturnCode + ", Message=" + wresponse.Body);
                if (!wresponse.ContentType.toLowerCase().startsWith("application/xml")) throw new Exception("Invalid response type " + wresponse.ContentType + " detected in listFiles");
            
                XStream xstream = XmlUtilities.getConverter();
                // ListBucketResult maps to the wrapper, and both Contents (through AWSBlob's
                // annotation) and CommonPrefixes map to AWSBlob. The implicit collection gathers
                // both kinds into the one Blobs list, and the converter parses LastModified in the
                // millisecond UTC form S3 returns.
                xstream.alias("ListBucketResult", AWSDirectoryWrapper.class);
                xstream.alias("CommonPrefixes", AWSBlob.class);
                xstream.processAnnotations(AWSDirectoryWrapper.class);
                xstream.processAnnotations(AWSBlob.class);
                xstream.addImplicitCollection(AWSDirectoryWrapper.class, "Blobs");
                xstream.registerConverter(new xStreamDateConverter("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"));

                AWSDirectoryWrapper data;
                data = (AWSDirectoryWrapper)xstream.fromXML(wresponse.Body);
            
                if (data.Blobs != null) {
                    for (AWSBlob b : data.Blobs) {
                        // An entry with no Prefix came from Contents and is a file; one with a
                        // Prefix came from CommonPrefixes and is a subfolder.
                        if (Util.isBlank(b.Prefix)) {
                            // Keys ending in a slash are zero-byte folder markers and are skipped,
                            // so they never show up as files.
                            if (!b.Key.endsWith("/")) {
                                String filename = b.Key;
                                if (b.Key.lastIndexOf("/") > 0) filename = b.Key.substring(b.Key.lastIndexOf("/")+1);
                                fsFileInfo fi = new fsFileInfo();
                                fi.setFilename(filename);
                                fi.setDirectory(sourceDirectory);
                                fi.setFileType(fsFileTypeEnum.FILE);
                                fi.setModifiedDate(b.LastModified, true);
                                fi.setSize(b.Size);
                                // A null filter accepts every entry; otherwise only entries the
                                // filter accepts are added.
                                if (theFileFilter == null) {
                                    fileList.put(fi.getFilename(), fi);
                                } else if (theFileFilter.accept(fi)) {
                                    fileList.put(fi.getFilename(), fi);
                                }
                            }
                        } else {
                            fsFileInfo fi = new fsFileInfo();
                        
                            String dirName = b.Prefix;
                            // Prefix a/b/c/ loses its trailing slash to become a/b/c, and then
                            // only c is kept as the folder name.
                            if (dirName.endsWith("/")) dirName = b.Prefix.substring(0, b.Prefix.length()-1);
                            if (dirName.lastIndexOf("/") > 0) dirName = dirName.substring(dirName.lastIndexOf("/")+1);
                        
                            fi.setFilename(dirName);
                            fi.setDirectory(sourceDirectory);
                            fi.setFileType(fsFileTypeEnum.DIRECTORY);
                            if (theFileFilter == null) {
                                fileList.put(fi.getFilename(), fi);
                            } else if (theFileFilter.accept(fi)) {
                                fileList.put(fi.getFilename(), fi);
                            }
                        }
                    }
                }
                // A listing that is not truncated, or is truncated without a token, ends the loop.
                token = data.IsTruncated ? data.NextContinuationToken : null;
            } while (token != null);
            Util_Logger.debug(logger, "Detected " + fileList.size() + " files");
        } catch (Exception e) {
            // Every failure in the listing, from the event check to XML parsing, is routed here
            // with the directory in the message.
            Util_Logger.error(logger,  e,  "Error listing directory " + sourceDirectory + " from web: " + e.getMessage());
        }
        return fileList;
    }
    
    /**
     * Builds the host from the bucket and the config's Region under the regional amazonaws.com
     * domain. When BaseURL is set, the bucket instead follows BaseURL as the first path segment,
     * and then the resource and the query are appended.
     */
    private String getURL(final String theDirectory,
                          final WebClientRequest rp) throws Exception
    {
        // The first part of the encoded source directory is the container
        final String[] parts = Util.getColumns(theDirectory, '/');
        // parts[0] is the bucket, so every directory string passed in must begin with it.
        final String container = parts[0];
        
        StringBuilder ret = new StringBuilder();
        if (Util.isBlank(itsConfig.BaseURL))
            ret.append("https://").append(container).append(".s3-").append(itsConfig.Region).append(".amazonaws.com/");
        else
            ret.append(itsConfig.BaseURL).append("/").append(container).append("/");
        
        // Add resource to URL.  Resource is optional
        String pp = "?";
        if (rp != null) {
            if (!Util.isBlank(rp.getResource())) ret.append(rp.getResource());
            
            List<String> rpKeys = new ArrayList<String>(rp.getParameters().keySet());
            // Parameters are sorted case-insensitively so the query comes out in a fixed order
            // whatever the map order; listing a/b/ gives
            // ?delimiter=%2F&list-type=2&prefix=a%2Fb%2F.
            Collections.sort(rpKeys, String.CASE_INSENSITIVE_ORDER);
            
            for (String key : rpKeys) {
                // Only values are URL-encoded; keys are appended as they are.
                ret.append(pp).append(key).append("=").append(URLEncoder.encode(rp.getParameters().get(key), "UTF-8"));
                pp = "&";
            }
        }
        String url = ret.toString();
        
        return url;
    }
    
    @Override
    public fsFileInfo getFile(fsFileInfo sourceFile, String theLocalPath) throws Exception
    {
        fsFileInfo fiLocal = null;
        // The local file takes the remote name inside theLocalPath and is deleted again if
        // anything below fails.
        File f = new File(theLocalPath + "/" + sourceFile.getFilename());
        try {
            WebClientRequest request = WebClientRequest.builder()
                                                      .GET()
                                                      .addFile(f);
            
            // The object key is the directory without its bucket plus the filename: mybucket/a/b
            // with x.txt gives resource a/b/x.txt, and a bare bucket gives just x.txt.
            final String[] parts = Util.getColumns(sourceFile.getDirectory(), '/');
            StringBuilder d = new StringBuilder();
            if (parts.length > 1) {
                for (int i = 1; i < parts.length; i++) {
                    if (i > 1) d.append("/");
                    d.append(parts[i]);
                }
            }
            if (d.length() > 0) d.append("/");
            d.append(sourceFile.getFilename());
            request.addResource(d.toString());
    
            String url = getURL(sourceFile.getDirectory(), request);
            
            Util_Logger.debug(logger, "Downloading blob: " + url);
            
            // Make the web request
            WebClient webClient = getWebClient();
            
            WebHttpResponse wresponse;
            wresponse = webClient.send(url, request);
            if (wresponse.ReturnCode != 200) throw new Exception("Detected error in AWS Get Blob operation, return code = " + wresponse.ReturnCode + ", Message=" + wresponse.Body);
            // The local copy takes the remote modified time when one is known; failing to set it
            // only logs a warning.
            if (sourceFile.getModifiedDate() != null && !f.setLastModified(sourceFile.getModifiedDate().getTime())) Util_Logger.warning(logger, "Unable to set modified time on file [" + f.getName() + "]");
            
            // The result copies the remote info but points at the local directory and carries the
            // response headers as event parameters; fiLocal stays null if the transfer fails.
            fiLocal = new fsFileInfo(sourceFile);
            fiLocal.setDirectory(theLocalPath);
            
            fiLocal.addEventParameters(wresponse.responseHeaders);

        } catch (Exception e) {
            // Clean up local file if error detected
            try {
                // Errors from the cleanup are swallowed so the original failure is the one logged.
                FileUtilities.deleteFile(f);
            } catch (Exception e1) {}
            
            Util_Logger.error(logger, e, "Error transferring file " + sourceFile.getFilename() + " from AWS blob: " + e.getMessage());
        }
        return fiLocal;
    }
    
    @Override
    public void writeData(String destDirectory, String theFilename, byte[] theData, Date theModifiedDateTime, fsFileLockInt theLock) throws Exception
    {
        try {
            // A null payload is logged and skipped, while an empty array still goes through as a
            // zero-length PUT.
            if (theData == null) {
                Util_Logger.info(logger, "No data to write for " + theFilename + ", skipping writeData operation");
                return;
            }
            
            // Detect content type from file extension
            String contentType = WebHelper.fileToMimeType(theFilename, WebContent.MediaType.APPLICATION_OCTET_STREAM.label);
            
            WebClientRequest request = WebClientRequest.builder()
                                                       .PUT()
                                                       .addContentType(contentType)
                                                       .addContentLength(theData.length);
        
            // The first part of the encoded source directory is the container
            final String[] parts = Util.getColumns(destDirectory, '/');
            // Same key layout as getFile: mybucket/out with report.csv gives resource
            // out/report.csv.
            StringBuilder d = new StringBuilder();
            if (parts.length > 1) {
                for (int i = 1; i < parts.length; i++) {
                    if (i > 1) d.append("/");
                    d.append(parts[i]);
                }
            }
            if (d.length() > 0) d.append("/");
            d.append(theFilename);
            
            request.addResource(d.toString());
    
            String url = getURL(destDirectory, request);
            
            Util_Logger.debug(logger, "Putting blob: " + url);
            
            // Make the web request
            WebClient webClient = getWebClient();
            
            WebHttpResponse wresponse;
            wresponse = webClient.send(url, request, theData);
            // Only 200 counts as success for the PUT.
            if (wresponse.ReturnCode != 200) throw new Exception("Detected error in AWS Write Blob operation, return code = " + wresponse.ReturnCode + ", Message=" + wresponse.Body);

        } catch (Exception e) {
            Util_Logger.error(logger, e, "Error writing file " + theFilename + " to AWS blob: " + e.getMessage());
        }
    }
    
    @Override
    public void deleteFile(String sourceDirectory, String theFilename) throws Exception
    {
        try {
            WebClientRequest request = WebClientRequest.builder()
                                                       .DELETE();
            
            // The first part of the encoded source directory is the container
            final String[] parts = Util.getColumns(sourceDirectory, '/');
            // Same key layout as getFile, built from the directory without its bucket plus
            // theFilename.
            StringBuilder d = new StringBuilder();
            if (parts.length > 1) {
                for (int i = 1; i < parts.length; i++) {
                    if (i > 1) d.append("/");
                    d.append(parts[i]);
                }
            }
            if (d.length() > 0) d.append("/");
            d.append(theFilename);
            request.addResource(d.toString());
    
            String url = getURL(sourceDirectory, request);
            
            Util_Logger.debug(logger, "Deleting blob: " + url);
            
            // Make the web request
            WebClient webClient = getWebClient();
            
            WebHttpResponse wresponse;
            wresponse = webClient.send(url, request);
            // 204 is the usual S3 reply to DELETE; 404 is accepted too, so deleting a missing
            // object is not treated as an error.
            if (wresponse.ReturnCode != 204 && wresponse.ReturnCode != 404) throw new Exception("Detected error in AWS Delete Blob operation, return code = " + wresponse.ReturnCode + ", Message=" + wresponse.Body);

        } catch (Exception e) {
            Util_Logger.error(logger, e, "Error deleting file " + theFilename + " from AWS blob: " + e.getMessage());
        }
    }
    
    /**
     * Throttle, buffer size and disconnect have no effect, because no connection is held between
     * calls and each request uses its own WebClient.
     */
    @Override
    public void setBandwidthThrottle(int bytesPerSecond)
    {
    }
    
    @Override
    public void setTransferBufferSize(int transferBufferSize)
    {
    }

    @Override
    public void disconnect()
    {
    }
    
    /**
     * Test file exists
     */
    @Override
    public boolean exists(String sourceDirectory, String theFilename) throws Exception
    {
        boolean exists = false;
        try {
            // A blank filename means the directory itself is tested: S3 has no directory objects,
            // so the parent is listed and searched for a subfolder entry.
            if (Util.isBlank(theFilename)) {
                // Checking existance of a directory.  Retrieve the blob and filter on the directory
                if (!sourceDirectory.contains("/")) throw new IllegalArgumentException("Invalid AWS directory specification [" + sourceDirectory + "], expected {bucket}/{folder}");
                
                // The split is at the last slash, so mybucket/a/b gives parent mybucket/a and name
                // b. The check passes if listing mybucket/a returns a directory named b, ignoring
                // case.
                String container = sourceDirectory.substring(0, sourceDirectory.lastIndexOf("/"));
                String dir = sourceDirectory.substring(sourceDirectory.lastIndexOf("/")+1);
                
                Iterator<fsFileInfo> iter = listFiles(container, null, null).values().iterator();
                while (iter.hasNext()) {
                    fsFileInfo fi = iter.next();
                    if (fi.getName().equalsIgnoreCase(dir) && fi.isDirectory()) return true;
                }
                return false;
            } else {
                // A HEAD request fetches only the object's metadata: 200 means it exists, 404
                // means it does not, and any other status is an error.
                WebClientRequest request = WebClientRequest.builder()
                                                           .HEAD();
                
                // The first part of the encoded source directory is the container
                final String[] parts = Util.getColumns(sourceDirectory, '/');
                StringBuilder d = new StringBuilder();
                if (parts.length > 1) {
                    for (int i = 1; i < parts.length; i++) {
                        if (i > 1) d.append("/");
                        d.append(parts[i]);
                    }
                }
                if (d.length() > 0) d.append("/");
                d.append(theFilename);
                request.addResource(d.toString());
        
                String url = getURL(sourceDirectory, request);
                
                Util_Logger.debug(logger, "Inspecting blob: " + url);
                
                // Make the web request
                WebClient webClient = getWebClient();
                
                WebHttpResponse wresponse;
                wresponse = webClient.send(url, request);
                if (wresponse.ReturnCode == 200) {
                    exists = true;
                } else if (wresponse.ReturnCode != 404) {
                    throw new Exception("Detected error in AWS exists Blob operation, return code = " + wresponse.ReturnCode);
                }
            }
        } catch (Exception e) {
            Util_Logger.error(logger, e, "Error checking existance of file " + theFilename + " from AWS blob: " + e.getMessage());
        }
        return exists;
    }
    
    /**
     * Test file exists
     */
    @Override
    public boolean exists(fsFileInfo sourceFile) throws Exception
    {
        // Delegates with the info's directory and filename, so a blank filename turns this into a
        // directory check.
        return exists(sourceFile.getDirectory(), sourceFile.getFilename());
    }
    
    @Override
    public void renameFile(String sourceDirectory, String theOldFilename, String destDirectory, String theNewFilename) throws Exception
    {
        throw new Exception("AWS connection does not support a file rename operation");
    }
    
    @Override
    public boolean logOperations()
    {
        return true;
    }
    
    @Override
    public fsFileLockInt lockFile(fsFileInfo theFile) {
        // No locking is done; every caller gets an fsFileLockNone.
        return new fsFileLockNone();
    }
}
