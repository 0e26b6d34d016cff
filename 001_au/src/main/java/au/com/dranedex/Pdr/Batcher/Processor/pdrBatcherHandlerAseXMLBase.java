/*
 * Shared base for aseXML handlers. It loads the participant ids a thread serves from properties,
 * lists source and destination directories with the participant-id token and a sub-directory name
 * substituted, lower-cases listing keys, derives filenames with a new extension and copies parsed
 * document fields into a file's transaction metadata. Both listing methods open a connection, list
 * with the handler's file filter and free the connection in a finally block, returning an empty
 * map when the listing fails.
 */
package au.com.dranedex.Pdr.Batcher.Processor;

import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.FileSystem.fsConnectionInt;
import au.com.dorrodor.Common.FileSystem.fsFileInfo;
import au.com.dorrodor.Common.FileSystem.fsTransactionMetaData;
import au.com.dorrodor.Common.Files.FileNameTokenResolver;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dranedex.Pdr.Batcher.Processor.aseXML.BatcherDOMParserFactory;
import au.com.dranedex.Pdr.Batcher.Processor.aseXML.aseXMLDocumentInfo;
import au.com.dranedex.Pdr.Batcher.pdrBatcher;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class pdrBatcherHandlerAseXMLBase extends pdrBatcherHandlerBase {
	
	public static final String INBOX = "INBOX";
	public static final String OUTBOX = "OUTBOX";
	public static final String STOPBOX = "STOPBOX";

	public static final String STATE_TMP = "TMP";
	public static final String STATE_ZIP = "ZIP";
	public static final String STATE_SENDING = "SENDING";
	public static final String STATE_SENT = "SENT";
	public static final String STATE_DONE = "DONE";
	public static final String STATE_NACK = "nack";
	public static final String STATE_RESEND = "RESEND";
	public static final String STATE_ACK = "ack";
	
	public static final String POSITIVE_ACK = "Positive";
	public static final String NEGATIVE_ACK = "Negative";
	public static final String RESEND_ACK = "Resend";
	
	/**
	 * Key for the participant id both in a file's event parameters and in the token dictionary
	 * used to resolve directories.
	 */
	public static final String PARAM_ParticipantID = "ParticipantId";

	private static Logger logger = LoggerFactory.getLogger(pdrBatcherHandlerAseXMLBase.class);

	private List<String> itsParticipantIdList;

	@SuppressFBWarnings(value = "CT_CONSTRUCTOR_THROW", justification = "Abstract class used by trusted internal classes")
	public pdrBatcherHandlerAseXMLBase(pdrBatcherHandlerConfig theConfig) throws ApplicationException {
		super(theConfig);
	
		if (!BatcherDOMParserFactory.getInstance().getAllOK()) {	
			Util_Logger.error(logger, "Error initialising BatcherDOMParserFactory");
		}
	
		String list_source = Util.getProperty(pdrBatcher.PROPERTIES_FILE, "batcher_" + getDataSourceId() + "_participant_list", null);
		// The thread-level property overrides the data-source one and falls back to it when
		// absent; e.g. with data source "X" and thread 3, batcher_thread_3_participant_list wins
		// over batcher_X_participant_list.
		list_source = Util.getProperty(pdrBatcher.PROPERTIES_FILE, "batcher_thread_" + theConfig.ThreadId + "_participant_list", list_source);
		// A blank or missing value gives an empty list, never null.
		if (!Util.isBlank(list_source)) {
			itsParticipantIdList = Util.getList(list_source, ',');
		} else {
			itsParticipantIdList = new ArrayList<String>();
		}
	}

	protected List<String> getParticipantIdList() {
		return itsParticipantIdList;
	}
	
	protected abstract String getSchemaDefinitionDataSource();
	
	/**
	 * Returns null when the file has no event parameters or none under PARAM_ParticipantID;
	 * getEventData() itself must not be null.
	 */
	protected String getParticipantId(fsFileInfo theFile) {
		String participantId = null;
		
		if (theFile.getEventData().getEventParameters() != null) {
			participantId = theFile.getEventData().getEventParameters().get(PARAM_ParticipantID);
		}
		
		return participantId;
	}

	/**
	 * Swaps the text after the last dot for ext and lower-cases the whole name, e.g. "Report.XML"
	 * with "ack" gives "report.ack"; the filename is expected to contain a dot.
	 */
	protected String calcFilename(fsFileInfo theLocalFile, String ext) {
		int dotIdx = theLocalFile.getFilename().lastIndexOf(".");
		
		return (theLocalFile.getFilename().substring(0, dotIdx) + "." + ext).toLowerCase();
	}
	
	/**
	 * Lower-cases keys so lookups by lower-case filename match whatever case the listing returned;
	 * null input gives an empty map, and keys that differ only in case collapse into one entry.
	 */
	private Map<String, fsFileInfo> fixDirectoryListingKeys(Map<String, fsFileInfo> inListing) {
		Map<String, fsFileInfo> outListing = new HashMap<String, fsFileInfo>();
		if (inListing != null) {
			for (Map.Entry<String, fsFileInfo> e : inListing.entrySet()) {
				outListing.put(e.getKey().toLowerCase(), e.getValue());
			}
		}

		return outListing;
	}
	
	private String resolveSourceDir(String theParticipantId, String theSubDir, String theNewSubDir) throws Exception {
		// Upper-casing happens before token substitution, so the participant id keeps its own case
		// while theSubDir must be upper case to match; replace swaps every occurrence.
		String directory = getSourceDir().toUpperCase();
		
		Map<String, String> dictionary = new HashMap<String, String>();
		dictionary.put(PARAM_ParticipantID, theParticipantId);
		
		return FileNameTokenResolver.process(directory, dictionary).replace(theSubDir, theNewSubDir);
	}
	
	protected Map<String, fsFileInfo> getSourceListing(String theParticipantId, String theSubDir, String theNewSubDir) {
		Map<String, fsFileInfo> listing = null;
		
		fsConnectionInt fsci = null;
		try {
			String directory = resolveSourceDir(theParticipantId, theSubDir, theNewSubDir);
			
			fsci = getSourceConnection();
			listing = fsci.listFiles(directory, getFileFilter(), null);
		} catch (Exception e) {
			try {
				if (fsci != null) {
					// Cleanup errors are dropped so the original exception is the one logged.
					fsci.disconnect();
				}
			} catch (Exception e2) {
				// ignore exceptions in cleanup
			}
			
			// The listing stays null here and fixDirectoryListingKeys turns it into an empty map.
			Util_Logger.errorNoRaise(logger, "Detected exception processing aseXML files: " + e.getMessage(), e);
		} finally {
			freeSourceConnection(fsci);
		}
		
		return fixDirectoryListingKeys(listing);
	}

	protected String resolveDestinationDir(String theParticipantId) throws Exception {
		// Only the first configured destination directory is used.
		String directory = getDestinationDir(null).get(0);
		
		Map<String, String> dictionary = new HashMap<String, String>();
		dictionary.put(PARAM_ParticipantID, theParticipantId);
		
		return FileNameTokenResolver.process(directory, dictionary);
	}
	
	private String resolveDestinationDir(String theParticipantId, String theSubDir, String theNewSubDir) throws Exception {
		// Unlike the source path, upper-casing here comes after token substitution, so the
		// participant id is upper-cased too; theSubDir again must be upper case.
		return resolveDestinationDir(theParticipantId).toUpperCase().replace(theSubDir, theNewSubDir);
	}
	
	protected Map<String, fsFileInfo> getDestinationListing(String theParticipantId, String theSubDir, String theNewSubDir) throws ApplicationException {
		Map<String, fsFileInfo> listing = null;
		
		fsConnectionInt fsci = null;
		try {
			String directory = resolveDestinationDir(theParticipantId, theSubDir, theNewSubDir);
			
			fsci = getDestinationConnection();
			listing = fsci.listFiles(directory, getFileFilter(), null);
		} catch (Exception e) {
			try {
				if (fsci != null) {
					fsci.disconnect();
				}
			} catch (Exception e2) {
				// ignore exceptions in cleanup
			}
			Util_Logger.error(logger, "Detected exception processing aseXML files: " + e.getMessage(), e);
		} finally {
			freeDestinationConnection(fsci);
		}
		
		return fixDirectoryListingKeys(listing);
	}
	
	/**
	 * Copies the document's group, ids, participants, market and priority onto theFile's existing
	 * transaction metadata, which must not be null.
	 */
	protected void populateTransactionData(fsFileInfo theFile, aseXMLDocumentInfo zfi) {
		fsTransactionMetaData tmd = theFile.getTransactionMetaData();
		
		tmd.setFileId(zfi.getTransGroup());
		tmd.setMessageId(zfi.getMsgId());
		tmd.setInitiatingMessageId(zfi.getInitMsgId());
		tmd.setParticipantIdFrom(zfi.getFromName());
		tmd.setParticipantIdTo(zfi.getToName());
		tmd.setMarket(zfi.getMarket());
		tmd.setPriority(zfi.getPriority());
	}
}
