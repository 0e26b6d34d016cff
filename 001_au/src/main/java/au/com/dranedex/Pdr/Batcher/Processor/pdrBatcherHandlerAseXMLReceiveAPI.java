/*
 * Receive handler that discovers incoming aseXML messages through a hub queue report API instead
 * of a directory listing. For each configured participant it fetches a report into the holding
 * directory, parses its HubQueueReport element with XStream, and turns each listed message that
 * has a context id into a file entry named after that id, carrying transaction metadata and the
 * participant id. The other overrides keep the source file, download it locally, skip the
 * destination listing, reset flow control at the end of each poll cycle and give acknowledgements
 * an .xml name.
 */
package au.com.dranedex.Pdr.Batcher.Processor;

import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.FileSystem.fsConnectionInt;
import au.com.dorrodor.Common.FileSystem.fsFileInfo;
import au.com.dorrodor.Common.FileSystem.fsTransactionMetaData;
import au.com.dorrodor.Common.Files.FileNameTokenResolver;
import au.com.dorrodor.Common.Files.FileUtilities;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dorrodor.Common.XML.XmlUtilities;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.annotations.XStreamAlias;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class pdrBatcherHandlerAseXMLReceiveAPI extends pdrBatcherHandlerAseXMLReceiveBase {

	private static Logger logger = LoggerFactory.getLogger(pdrBatcherHandlerAseXMLReceiveAPI.class);

	public pdrBatcherHandlerAseXMLReceiveAPI(pdrBatcherHandlerConfig theConfig) throws ApplicationException {
		super(theConfig);
	
		// With no participants, pollSourceConnection has nothing to query.
		if (getParticipantIdList().size() == 0) {
			Util_Logger.error(logger, "Missing configuration for [batcher_thread_" + theConfig.ThreadId + "_participant_list]");
		}

	}

	protected String getSchemaDefinitionDataSource() {
		return getDataSourceId();
	}

	protected boolean requiresDestinationDirectoryListing() {
		return false;
	}
	protected boolean removeSourceFileAfterProcessing() {
		// return false to keep the source file after processing
		return false;
	}

	@Override
	protected boolean downloadSourceFile() {
		// return true to copy the source into a local file for processing
		return true;
	}

	protected void completePollCycle(String theDirectory) {
		resetFlowControl();
	}

	@Override
	protected String getOutboxFileExtensionForProcessing() {
		return "xml";
	}

	@Override
	protected String getAckFilename(fsFileInfo theLocalFile, boolean isValid) {
		// Same base name as the local file with an .xml extension, lower-cased, e.g. "ABC.tmp"
		// gives "abc.xml".
		return calcFilename(theLocalFile, "xml");
	}
	
	@SuppressFBWarnings(value = "SIC_INNER_SHOULD_BE_STATIC", justification = "Class cannot be static")
	@XStreamAlias("MessageMetaData")
	private class MessageMetaData {
		@SuppressWarnings("unused")
		public String TransactionGroup;
		@SuppressWarnings("unused")
		public String Priority;
		@SuppressWarnings("unused")
		public String FromParticipantID;
		@SuppressWarnings("unused")
		public String MessageID;
		@SuppressWarnings("unused")
		public String MessageType;
		@SuppressWarnings("unused")
		public String MessageContextID;
		@SuppressWarnings("unused")
		public Date ReceivedDateTime;
	}

	@SuppressFBWarnings(value = "SIC_INNER_SHOULD_BE_STATIC", justification = "Class cannot be static")
	@XStreamAlias("HubQueueReport")
	private class HubQueueReport {
		@SuppressWarnings("unused")
		public int ResultCount;
		@SuppressWarnings("unused")
		public
		List<MessageMetaData> MessageDetails = new ArrayList<MessageMetaData>();
	}

	@Override
	protected Map<String, fsFileInfo> pollSourceConnection(fsConnectionInt theSourceConnection, String theDirectory) throws Exception {
		Map<String, fsFileInfo> result = new HashMap<String, fsFileInfo>();
		// One try covers every participant, so an exception stops the loop for the rest, but the
		// entries gathered so far are still returned.
		try {

			for (String ParticipantId : getParticipantIdList()) {
				fsFileInfo f = new fsFileInfo();
				
				f.addEventParameter(PARAM_ParticipantID, ParticipantId);
				
				// The list URL's tokens are resolved from f, so the ParticipantId parameter set
				// just above selects that participant's queue.
				f.setDirectory(FileNameTokenResolver.process(getSourceDirListURL(), f));

				f.addAPIHeaderValues(getSourceAPIHeaderValues());
			
				// Downloads the report into the holding directory; the returned file info gives
				// the local path parsed next.
				f = theSourceConnection.getFile(f, getHoldingDir());
				
				// Only the first HubQueueReport element in the document is converted.
				String xmlString = XmlUtilities.xmlNodeToString(XmlUtilities.fileToDocument(f.getPath()).getElementsByTagName("HubQueueReport").item(0));
	
				XStream xstream = XmlUtilities.getConverter();
				xstream.processAnnotations(MessageMetaData.class);
				xstream.processAnnotations(HubQueueReport.class);
				HubQueueReport report = (HubQueueReport)xstream.fromXML(xmlString);
	
				if ((report != null) && (report.MessageDetails != null)) {
					for (MessageMetaData mmd : report.MessageDetails) {
						// Entries without a context id are skipped, since the id forms the
						// filename.
						if (!Util.isBlank(mmd.MessageContextID)) {
							fsFileInfo fileInfo = new fsFileInfo();
			
							fileInfo.setDirectory(getSourceDir());
							fileInfo.setFilename(mmd.MessageContextID + ".xml");
							fileInfo.processFilenameMask(getSourceFilenameMask());
						
							fileInfo.setModifiedDate(mmd.ReceivedDateTime, true);
			
							fsTransactionMetaData tmd = new fsTransactionMetaData();
			
							tmd.setTransactionGroup(mmd.TransactionGroup);
							tmd.setParticipantIdFrom(mmd.FromParticipantID);
							tmd.setPriority(mmd.Priority);
							tmd.setMessageId(mmd.MessageID);
							tmd.setMessageContextId(mmd.MessageContextID);
			
							fileInfo.setTransactionMetaData(tmd);

				    		fileInfo.addEventParameter(PARAM_ParticipantID, ParticipantId);
				
							// Keyed by lower-cased filename like the base class listings; a
							// context id reported for two participants keeps only the later entry.
							result.put(fileInfo.getFilename().toLowerCase(), fileInfo);
						}
					}
				}

				// The downloaded report is removed once its entries are read.
				FileUtilities.deleteFile(f);
			}
		} catch (Exception e) {
			Util_Logger.error(logger, "Detected exception calling HubQueueReport API: " + e.getMessage(), e);
		}
		
		// Counts distinct filenames, not raw report entries.
		Util_Logger.info(logger, "Detected [" + result.size() + "] messages in hub queue");

		return result;
	}	
}
