package au.com.dorrodor.Pdr.Loader.Recovery;

import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.Application.ConfigurationManager;
import au.com.dorrodor.Common.Files.FileUtilities;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dorrodor.Common.Zip.ZipUtilities;
import au.com.dorrodor.Pdr.Loader.IO.pdrLoaderDataIOManager;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base for request files: one header line, the body rows a subclass writes, then a trailer line.
 * The file is built in the temp dir, then either delivered or moved into a local directory.
 */
public abstract class pdrAemoRequest
{
    private static Logger logger = LoggerFactory.getLogger(pdrAemoRequest.class);

    // temporary directory for storing files
    private String itsTempDir;
    // directory for storing files locally
    private String itsLocalOutputDir;
    // the instance identifier
    private String itsInstanceIdentifier;
    // the participant identifier
    private String itsParticipantIdentifier;
    // whether to ZIP the output file
    private boolean itsIsZip;
    // the type of file output
    private String itsOutputType;

    @SuppressFBWarnings(value="CT_CONSTRUCTOR_THROW",
                        justification="Abstract class is consumed by trusted code")
    public pdrAemoRequest(boolean isZip)
            throws ApplicationException
    {
        // With no output type given, "REQ" is used as the last part of the file name.
        this(isZip, "REQ");
    }

    @SuppressFBWarnings(value="CT_CONSTRUCTOR_THROW",
                        justification="Abstract class is consumed by trusted code")
    public pdrAemoRequest(boolean isZip, String theOutputType)
            throws ApplicationException
    {
        // A failure here is only logged, so the object is still built. Any field not yet set stays
        // null and only shows up later when the file is written.
        try
        {
            ConfigurationManager aCm = ConfigurationManager.getInstance();

            // get the temporary directory for storing files
            itsTempDir = pdrLoaderDataIOManager.getInstance().getProvider().getTempDir();
            // get the instance and participant identifiers
            itsInstanceIdentifier = aCm.getProperty("instance_identifier");
            itsParticipantIdentifier = aCm.getProperty("participant_identifier");
            itsIsZip = isZip;
            itsOutputType = theOutputType;
        }
        catch (Exception anE)
        {
            Util_Logger.error(logger, anE, "Error in NEM request module: "+ anE.getMessage());
        }
    }

    protected String getInstanceIdentifier()
    {
        return itsInstanceIdentifier;
    }

    /**
     * Set if the request file is saved locally, and not delivered to
     * the transport medium.
     */
    public void setLocalOutputDir(String theLocalOutputDir)
    {
        itsLocalOutputDir = theLocalOutputDir;
    }

    /**
     * Method to generate the body of the NEM request file.
     *
     * This method is abstract, and must be implemented by subclasses to
     * provide the content of the request file's body.
     *
     * @return the number of records written to the body
     */
    public abstract int generateRequestFileBody(PrintWriter theOs, long theRequestId, Date theRequestTime)
            throws ApplicationException;

    /**
     * Writes the whole file, not just the header. The body goes between the header and the
     * trailer.
     */
    private void generateRequestFileHeader(PrintWriter theOs, long theRequestId, Date theRequestTime)
            throws ApplicationException
    {
        // write the request header detail
        theOs.print("C,");
        theOs.print(itsInstanceIdentifier);
        theOs.print(",REQUEST,");
        theOs.print(itsParticipantIdentifier);
        theOs.print(",PRIVATE,");
        theOs.println(Util.dateToStr(theRequestTime, "yyyy/MM/dd,HH:mm:ss"));

        // compute the record count
        int aRecordCount = generateRequestFileBody(theOs, theRequestId, theRequestTime);

        // write the request trailer detail
        theOs.println("C,\"END OF REQUEST\","+(aRecordCount + 2));
    }


    @SuppressFBWarnings(value="DE_MIGHT_IGNORE",
                        justification="Ignore exception when cleaning up temporary file")
    public String generateRequestFile(long theRequestId, Date theRequestTime,
                                      String theRequestType)
            throws ApplicationException
    {
        String aFileWithoutPath = null;
        File aF = null;

        try
        {
            // Example: participant P1, type T, time 2020-01-02 03:04:05, id 42, instance ab,
            // output REQ gives P1_T_20200102030405_42_AB_REQ. When the id is 0 or less, the id
            // part is dropped. The instance identifier must not be null.
            String aFileBaseName = itsParticipantIdentifier + "_" + theRequestType +
                    "_" + Util.dateToStr(theRequestTime, "yyyyMMddHHmmss")+
                    (theRequestId > 0 ? "_"+theRequestId : "") +
                    "_" + itsInstanceIdentifier.toUpperCase() + "_" + itsOutputType;
            String aCsvFileNameWithoutPath = aFileBaseName + ".CSV";
            String aCsvFileName = itsTempDir + File.separatorChar + aCsvFileNameWithoutPath;

            // write the CSV content into a temporary working file
            aF = new File(aCsvFileName);
            // The writers must be closed before zipping so the CSV is fully flushed to disk.
            try (
                FileWriter aFwr = new FileWriter(aF);
                PrintWriter aPw = new PrintWriter(aFwr);
            )
            {
                generateRequestFileHeader(aPw, theRequestId, theRequestTime);
            }

            if (itsIsZip)
            {
                aFileWithoutPath = aFileBaseName + ".zip";
                String aZipFileName = itsTempDir + File.separatorChar + aFileWithoutPath;
                // From here on, aF points at the zip, so a later failure cleans up the zip and not
                // the CSV.
                ZipUtilities.zip(aZipFileName, aCsvFileName, true);
                aF = new File(aZipFileName);
            }
            else
            {
                aFileWithoutPath = aCsvFileNameWithoutPath;
            }

            // send the file to the output directory
            if (Util.isBlank(itsLocalOutputDir))
            {
                pdrLoaderDataIOManager.getInstance().getProvider().deliverRequest(aF, aFileWithoutPath);
            }
            else
            {
                FileUtilities.renameFile(aF, new File(itsLocalOutputDir + File.separatorChar + aFileWithoutPath));
            }
        }
        catch (Exception anE)
        {
            // Cleanup is best effort. A failed delete must not hide the first error.
            try
            {
                if (aF != null)
                {
                    aF.delete();
                }
            }
            catch (Exception anE2)
            {
                // ignore
            }
            // The error is logged and not rethrown. The caller gets null if the failure came
            // before a name was set, or else the name of a file that may not have been sent.
            Util_Logger.error(logger, anE, "Error writing request file: "+ anE.getMessage());
        }
        return aFileWithoutPath;
    }
}
