/*
 * Abstract base for batcher handlers that use the IDX protocol. The constructor registers each
 * data source configured with the IDX protocol with the shared IDXConfigManager. It then picks one
 * of them as the hub, whose settings supply the JSON schema config and the fire-and-forget
 * business functions, and it can resolve a filesystem factory for keeping local copies of ack
 * files. Subclasses list files in per-participant source and destination directories, where a
 * ParticipantId token is substituted and a subdirectory is swapped, and they copy parsed header
 * fields into a file's transaction metadata.
 */
package au.com.dorrodor.Pdr.Batcher.Processor.IDX;

import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.Application.ConfigTokenResolver;
import au.com.dorrodor.Common.Application.ConfigurationManager;
import au.com.dorrodor.Common.FileSystem.FilesystemManager;
import au.com.dorrodor.Common.FileSystem.fsConnectionFactoryInt;
import au.com.dorrodor.Common.FileSystem.fsConnectionInt;
import au.com.dorrodor.Common.FileSystem.fsDataSourceStatus;
import au.com.dorrodor.Common.FileSystem.fsFileInfo;
import au.com.dorrodor.Common.FileSystem.fsTransactionMetaData;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dorrodor.Pdr.Batcher.Processor.pdrBatcherHandlerBase;
import au.com.dorrodor.Pdr.Batcher.Processor.pdrBatcherHandlerConfig;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class pdrBatcherHandlerIDXBase extends pdrBatcherHandlerBase {
    public static final String STATE_ZIP = "zip";
    public static final String STATE_NACK = "nack";
    public static final String STATE_RESEND = "resend";
    public static final String STATE_ACK = "ack";
    public static final String POSITIVE_ACK = "Positive";
    public static final String NEGATIVE_ACK = "Negative";
    public static final String RESEND_ACK = "Resend";

    private static Logger logger = LoggerFactory.getLogger(pdrBatcherHandlerIDXBase.class);

    /**
     * Null unless an ack local copy data source is configured; when one is, it is chosen by that
     * data source's protocol.
     */
    protected fsConnectionFactoryInt itsAckFileLocalCopyDataSourceFactory;
    protected String itsAckFileLocalCopyDataSource;
    /**
     * Read from configuration without any check here, so it may be null.
     */
    protected String itsAckFileLocalCopyDir;
    /**
     * Name of the hub data source; the constructor guarantees it is one of the IDX-protocol data
     * sources, because it throws otherwise.
     */
    private String itsIDXHubDataSource;

    /**
     * The config's ThreadId scopes every property read here, e.g. thread 3 reads
     * batcher_thread_3_idx_hub_data_source. Construction throws when the hub is missing or is not
     * an IDX source, or when the ack copy source is unknown to FilesystemManager.
     */
    @SuppressFBWarnings(value="CT_CONSTRUCTOR_THROW", justification="Abstract class used by trusted internal classes")
    public pdrBatcherHandlerIDXBase(pdrBatcherHandlerConfig theConfig) throws Exception {
        super(theConfig);

        // Initialise configuration manager for all data sources of the IDX protocol
        IDXConfigManager configManager = IDXConfigManager.getInstance();
        List<String> idxDataSourceList = this.getIDXDataSources();
        // With no IDX data sources only an error is logged here, but construction still fails
        // below: the hub default stays null, and no configured name can be found in the empty
        // list.
        if (idxDataSourceList.isEmpty()) {
            Util_Logger.error(logger, "%s message exchange pattern requires a defined IDX data source", this.getOperation());
        } else {
            for (String idxDataSource : idxDataSourceList) {
                configManager.registerDataSource(idxDataSource);

                // Health is checked after each registration rather than once after the loop.
                if (!configManager.getAllOK()) {
                    Util_Logger.error(logger, "Error initialising IDXConfigManager");
                }
            }
        }

        // Determine IDXHub data source
        String defaultIdxDataSource = null;
        // A default hub exists only when exactly one IDX source is present; with two or more
        // sources the property must be set.
        if (idxDataSourceList.size() == 1) {
            defaultIdxDataSource = idxDataSourceList.get(0);
        }
        String propName = "batcher_thread_" + theConfig.ThreadId + "_idx_hub_data_source";
        itsIDXHubDataSource = ConfigurationManager.getInstance().getProperty(propName, defaultIdxDataSource);
        if (Util.isBlank(itsIDXHubDataSource)) {
            throw new Exception("Missing configuration for [" + propName + "]");
        }
        // Membership is an exact, case-sensitive string match against the names returned by
        // FilesystemManager.
        if (!idxDataSourceList.contains(itsIDXHubDataSource)) {
            throw new Exception("Invalid configuration for [" + propName + "], this must be a data source with IDX protocol");
        }

        // Get ack archive details
        itsAckFileLocalCopyDataSource = ConfigurationManager.getInstance().getProperty("batcher_thread_" + theConfig.ThreadId + "_ack_file_local_copy_data_source", null);
        itsAckFileLocalCopyDir = ConfigurationManager.getInstance().getProperty("batcher_thread_" + theConfig.ThreadId + "_ack_file_local_copy_dir", null);
        if (!Util.isBlank(itsAckFileLocalCopyDataSource)) {
            // Determine correct factory
            FilesystemManager dataSourceManager = FilesystemManager.getInstance();
            fsDataSourceStatus status = dataSourceManager.getDataSourceStatus(itsAckFileLocalCopyDataSource);
            // A null status means FilesystemManager does not know this data source name.
            if (status == null) {
                throw new Exception("Invalid configuration for ack_file_local_copy_data_source [" + itsAckFileLocalCopyDataSource + "]");
            }
            itsAckFileLocalCopyDataSourceFactory = dataSourceManager.getDataSourceFactoryForProtocol(status.getProtocol());
        }
    }

    protected String getIDXDataSource() {
        return itsIDXHubDataSource;
    }

    /**
     * Returns the schema config name that IDXConfigManager holds for the hub data source.
     */
    protected String getJsonSchemaConfig() {
        String idxHubDatasSource = this.getIDXDataSource();
        return IDXConfigManager.getInstance().getJsonSchemaConfig(idxHubDatasSource);
    }

    /**
     * Scans all data sources and keeps those whose configured protocol equals "IDX" ignoring case,
     * in the order that getDataSources returns them.
     */
    private List<String> getIDXDataSources() {
        List<String> ret = new ArrayList<String>();

        FilesystemManager dataSourceList = FilesystemManager.getInstance();
        for (String itemDataSource : dataSourceList.getDataSources()) {
            if (dataSourceList.getDataSourceConfig(itemDataSource).Protocol.equalsIgnoreCase("IDX")) {
                ret.add(itemDataSource);
            }
        }

        return ret;
    }

    /**
     * Reads the ParticipantId event parameter that both listing methods below add to every file
     * they return.
     */
    protected String getParticipantId(fsFileInfo theFile) {
        return theFile.getEventParameter("ParticipantId");
    }

    protected String getBusinessFunctionId(fsFileInfo theFile) {
        return theFile.getEventParameter("businessFunctionId");
    }

    /**
     * Throws when the file carries no businessFunctionId event parameter; otherwise the answer
     * comes from the hub data source's configuration.
     */
    protected boolean isFireAndForget(fsFileInfo theFile) throws Exception {
        String businessFunctionId = this.getBusinessFunctionId(theFile);

        if (Util.isBlank(businessFunctionId)) {
            throw new Exception("Unable to determine businessFunctionId for [" + theFile.getFilename() + "]");
        }

        return IDXConfigManager.getInstance().isBusinessFunctionFireAndForget(this.getIDXDataSource(), businessFunctionId);
    }

    /**
     * Replaces only the last extension, e.g. "doc.json.zip" with "ack" becomes "doc.json.ack". The
     * filename must contain a dot, because a position of -1 makes substring throw.
     */
    protected String calcFilename(fsFileInfo theFile, String theNewExtension) {
        int dotPos = theFile.getFilename().lastIndexOf(".");
        return theFile.getFilename().substring(0, dotPos) + "." + theNewExtension;
    }

    /**
     * First substitutes ParticipantId into the configured source dir, then replaces the first
     * case-insensitive match of theSubDir. theSubDir is treated as a regex and theNewSubDir as a
     * replacement string, so characters such as '.', '$' or '\' act specially. Example:
     * "/root/P1/inbox" with "inbox" and "ack" gives "/root/P1/ack".
     */
    private String resolveSourceDir(String theParticipantId, String theSubDir, String theNewSubDir) throws Exception {
        String baseDir = this.getSourceDir();

        Map<String, String> parameterList = new HashMap<String, String>();
        parameterList.put("ParticipantId", theParticipantId);

        String resolvedDir = ConfigTokenResolver.process(baseDir, parameterList);
        return resolvedDir.replaceFirst("(?i)" + theSubDir, theNewSubDir);
    }

    protected Map<String, fsFileInfo> getSourceListing(String theParticipantId, String theSubDir, String theNewSubDir, Map<String, String> theParameterList) {
        // Keys are case-insensitive, so file names that differ only in case share one entry, and
        // the later one from fileList wins.
        Map<String, fsFileInfo> ret = new TreeMap<String, fsFileInfo>(String.CASE_INSENSITIVE_ORDER);
        fsConnectionInt transportConnection = null;

        try {
            // Dynamic source dir takes participant_id and subdir replacement
            String sourceDir = this.resolveSourceDir(theParticipantId, theSubDir, theNewSubDir);

            transportConnection = this.getSourceConnection();

            // The handler's file filter, built from theParameterList, decides which names are
            // listed.
            Map<String, fsFileInfo> fileList = transportConnection.listFiles(sourceDir, this.getFileFilter(theParameterList), null);

            if (fileList != null) {
                for (fsFileInfo itemFileInfo : fileList.values()) {
                    if (!itemFileInfo.isDirectory()) {
                        // Tags each file so that getParticipantId works on it later in processing.
                        itemFileInfo.addEventParameter("ParticipantId", theParticipantId);

                        ret.put(itemFileInfo.getFilename(), itemFileInfo);
                    }
                }
            }
        } catch (Exception ex) {
            // On failure the connection is disconnected before the finally block frees it. The
            // method then returns whatever entries were gathered, possibly none, instead of
            // throwing.
            try {
                if (transportConnection != null) {
                    transportConnection.disconnect();
                }
            } catch (Exception innerEx) {
                // Ignore
            }

            Util_Logger.errorNoRaise(logger, ex, "Detected exception processing aseXML files: " + ex.getMessage());
        } finally {
            this.freeSourceConnection(transportConnection);
        }

        return ret;
    }

    protected String resolveDestinationDir(String theParticipantId) throws Exception {
        // Only the first configured destination dir is used; its ParticipantId token is resolved
        // the same way as for the source dir.
        String destinationDirRaw = this.getDestinationDir(null).get(0);

        Map<String, String> parameterList = new HashMap<String, String>();
        parameterList.put("ParticipantId", theParticipantId);

        return ConfigTokenResolver.process(destinationDirRaw, parameterList);
    }

    private String resolveDestinationDir(String theParticipantId, String theSubDir, String theNewSubDir) throws Exception {
        // Applies the same case-insensitive regex replacement as resolveSourceDir, but to the
        // resolved destination dir.
        return this.resolveDestinationDir(theParticipantId).replaceFirst("(?i)" + theSubDir, theNewSubDir);
    }

    protected Map<String, fsFileInfo> getDestinationListing(String theParticipantId, String theSubDir, String theNewSubDir, Map<String, String> theParameterList) throws ApplicationException {
        return this.getDestinationListing(theParticipantId, theSubDir, theNewSubDir, theParameterList, true);
    }

    /**
     * Mirrors getSourceListing against the destination connection, and passes theUseSourceFileMask
     * on to getFileFilter. Failures are logged through Util_Logger.error rather than errorNoRaise.
     */
    protected Map<String, fsFileInfo> getDestinationListing(String theParticipantId, String theSubDir, String theNewSubDir, Map<String, String> theParameterList, boolean theUseSourceFileMask) throws ApplicationException {
        Map<String, fsFileInfo> ret = new TreeMap<String, fsFileInfo>(String.CASE_INSENSITIVE_ORDER);
        fsConnectionInt transportConnection = null;

        try {
            String destinationDir = this.resolveDestinationDir(theParticipantId, theSubDir, theNewSubDir);

            transportConnection = this.getDestinationConnection();

            Map<String, fsFileInfo> fileList = transportConnection.listFiles(destinationDir, this.getFileFilter(theParameterList, theUseSourceFileMask), null);

            if (fileList != null) {
                for (fsFileInfo itemFileInfo : fileList.values()) {
                    if (!itemFileInfo.isDirectory()) {
                        itemFileInfo.addEventParameter("ParticipantId", theParticipantId);

                        ret.put(itemFileInfo.getFilename(), itemFileInfo);
                    }
                }
            }
        } catch (Exception ex) {
            try {
                if (transportConnection != null) {
                    transportConnection.disconnect();
                }
            } catch (Exception innerEx) {
                // Ignore
            }

            Util_Logger.error(logger, ex, "Detected exception processing aseXML files: " + ex.getMessage());
        } finally {
            this.freeDestinationConnection(transportConnection);
        }

        return ret;
    }

    /**
     * Call this only with a document whose header passed validation, because String.join throws on
     * a null receiver list. Receivers are joined with commas, e.g. [P1, P2] becomes "P1,P2", and
     * the business function id becomes the transaction group.
     */
    protected void populateTransactionData(fsFileInfo theFile, IDXDocumentInfo theIdxDocumentInfo) {
        fsTransactionMetaData transactionMetaData = theFile.getTransactionMetaData();
        transactionMetaData.setMessageId(theIdxDocumentInfo.getMessageId());
        transactionMetaData.setInitiatingMessageId(theIdxDocumentInfo.getInitiatingMessageId());
        transactionMetaData.setParticipantIdFrom(theIdxDocumentInfo.getInitiatingParticipantId());
        transactionMetaData.setParticipantIdTo(String.join(",", theIdxDocumentInfo.getReceivingParticipantIdList()));
        transactionMetaData.setMarket(theIdxDocumentInfo.getMarket());
        transactionMetaData.setPriority(theIdxDocumentInfo.getPriority());
        transactionMetaData.setTransactionGroup(theIdxDocumentInfo.getBusinessFunctionId());
    }

    @Override
    public List<AbstractMap.SimpleEntry<String, String>> reportSupplementalConfiguration(){
        ArrayList<AbstractMap.SimpleEntry<String, String>> ret = new ArrayList<>();
        AbstractMap.SimpleEntry<String, String> addIt;
        if (!this.getParticipantIdList().isEmpty()) {
            addIt = new AbstractMap.SimpleEntry<String, String>("ActiveParticipantList", String.join(",", this.getParticipantIdList()));
            ret.add(addIt);
        }
        if (!this.getBusinessFunctionList().isEmpty()) {
            addIt = new AbstractMap.SimpleEntry<String, String>("ActiveBusinessFunctions", String.join(",", this.getBusinessFunctionList()));
            ret.add(addIt);
        }
        return ret;
    }
}
