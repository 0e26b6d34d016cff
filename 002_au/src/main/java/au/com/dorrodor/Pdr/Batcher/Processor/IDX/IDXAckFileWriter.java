/*
 * Builds a JSON acknowledgment for one incoming IDX document and writes it to the named file,
 * replacing any earlier content. generateAck reads the validation flags and header fields of an
 * IDXDocumentInfo and fills the nested IDXMessage, IDXAck, IDXMessageHeader,
 * IDXMessageAcknowledgement and IDXMessageError objects. It then serializes them with
 * JsonUtilities and returns the generated message ID. Exceptions raised inside are caught and
 * logged, and the method then returns null.
 */
package au.com.dorrodor.Pdr.Batcher.Processor.IDX;

import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.JSON.JsonUtilities;
import au.com.dorrodor.Common.Java.TimeManager;
import au.com.dorrodor.Common.Logging.Util_Logger;

import java.io.File;
import java.io.FileWriter;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generates acknowledgment files for IDX
 */
public class IDXAckFileWriter
{
	private static Logger logger = LoggerFactory.getLogger(IDXAckFileWriter.class);

	private String itsDataSource;

	/**
	 * Constructor
	 * 
	 * @param theDataSource name of data source
	 */
	public IDXAckFileWriter(String theDataSource)
	{
		itsDataSource = theDataSource;
	}

	/**
	 * Create an acknowledgment for the supplied document info
	 * 
	 * @param theFilename - filename of the acknowledgment
	 * @param di - document info to acknowledge
	 * @return message ID of the ack file or null if error occurs
	 * @throws ApplicationException
	 */
	public String generateAck(String theFilename, IDXDocumentInfo di) throws ApplicationException
	{
		String messageId = null;
		File f = new File(theFilename);
		try
		{
			// The file is created if absent; if creation returns false, the exception thrown below
			// lands in the catch block and the method returns null.
			if (f.exists() || f.createNewFile())
			{
				boolean isAccepted = false;
				String errorMessage = null;
				String ackMessageId;
				// Passing false truncates an existing file instead of appending to it.
				try (FileWriter writer = new FileWriter(f.getAbsolutePath(), false);) {
					OffsetDateTime now = TimeManager.getCurrOffsetDateTime();
					// The ID is "GW-", the market, the business function and 16 digits from the
					// pattern: four for the year, two each for month, day, hour, minute and
					// second, and two for the fraction of the second.
					ackMessageId = "GW-"+di.getMarket()+"-"+di.getBusinessFunctionId()+"-"+now.format(DateTimeFormatter.ofPattern("yyyyMMddHHmmssSS"));

					// Generate acknowledgment
					IDXMessage ackMessage = new IDXMessage();
					IDXMessageAcknowledgement acknowledgment = new IDXMessageAcknowledgement();
					// The acknowledgment is added before it is filled in; later assignments change
					// the same object, so they still appear in the output.
					ackMessage.data.acknowledgements.add(acknowledgment);
					// Only the header flag decides acceptance; the zip and schema flags are read
					// only on the rejection path.
					if (di.isHeaderValid()) // positive acknowledgment
					{
						ackMessage.data.status = 200;
						ackMessage.data.detail = "Success";
						isAccepted = true;

						ackMessage.data.header.businessFunctionId = di.getBusinessFunctionId();
						ackMessage.data.header.businessFunctionResourceId = di.getBusinessFunctionResourceId();
						ackMessage.data.header.initiatingParticipantId = di.getInitiatingParticipantId();
						ackMessage.data.header.market = di.getMarket();
						ackMessage.data.header.messageDateTime = now;
						ackMessage.data.header.messageId = ackMessageId;
						ackMessage.data.header.priority = di.getPriority();
						ackMessage.data.header.receivingParticipantId = di.getReceivingParticipantIdList();

						acknowledgment.initiatingMessageID = di.getMessageId();
						acknowledgment.receiptDate = now;
						acknowledgment.status = "Accept";
					}
					else // negative acknowledgment
					{
						// Rejection reasons are tested in order: zip (code 5), then schema (code
						// 2), then header (code 7). Only the first that applies produces an error
						// entry.
						if (!di.isZipValid())
						{
							acknowledgment.status = "Reject";
							IDXMessageError lError = new IDXMessageError();
							lError.code = 5;
							// The chained assignment keeps the same text for the warning logged
							// after the file is written.
							errorMessage = lError.detail = "Invalid zip file: "+di.getErrorMessage();
							ackMessage.addError(lError);
						}
						else if (!di.isSchemaValid())
						{
							acknowledgment.status = "Reject";
							IDXMessageError lError = new IDXMessageError();
							lError.code = 2;
							errorMessage = lError.detail = "Schema validation failure: "+di.getErrorMessage();
							ackMessage.addError(lError);
						}
						else // header invalid
						{
							acknowledgment.status = "Reject";
							IDXMessageError lError = new IDXMessageError();
							lError.code = 7;
							errorMessage = lError.detail = "Header Incorrect: "+di.getErrorMessage();
							ackMessage.addError(lError);
						}
					}
					
					writer.write(JsonUtilities.toJson(ackMessage)); 
					writer.flush();						
				}
				// Derives the related zip name for logging by substituting the extension; for
				// example "ABC.ack" gives "ABC.zip".
				String theZipFileName = f.getName().replaceAll(".ack", ".zip");
				if (isAccepted)
					Util_Logger.info(logger, "Generated positive acknowledgment to file [%s]", theZipFileName);
				else
				{
					Util_Logger.warning(logger, "Generated negative acknowledgment to file [%s], reason [%s]", theZipFileName, errorMessage);
				}
				// The ID is only returned once the writer has been closed, so a failed write
				// leaves the result null.
				messageId = ackMessageId;
			}
			else
			{
				throw new Exception("Creation of ack file failed "+theFilename);
			}
		}
		catch (Exception e)
		{
			Util_Logger.error(logger, e, "Fail to generate Ack ["+theFilename+"] : "+e.getMessage());
		}
		
		return messageId;
	}

	/**
	 * Top-level JSON object; errors stays null until addError is first called.
	 */
	class IDXMessage
	{
		public IDXAck data;
		public List<IDXMessageError> errors;
		
		public IDXMessage()
		{
			data = new IDXAck();
		}
		
		public void addError(IDXMessageError err)
		{
			if (errors == null)
				errors = new ArrayList<>();
			
			errors.add(err);
		}
	}
	
	/**
	 * The constructor pre-creates the header and the list so that generateAck can assign into them
	 * without null checks.
	 */
	class IDXAck
	{
		public String type;
		public String title;
		public int status;
		public String detail;
		public String traceabilityId;
		public IDXMessageHeader header;
		public List<IDXMessageAcknowledgement> acknowledgements;

		public IDXAck()
		{
			header = new IDXMessageHeader();
			acknowledgements = new ArrayList<>();
		}
	}

	class IDXMessageHeader
	{
		public String initiatingParticipantId;
		public List<String> receivingParticipantId;
		public String messageId;
		public OffsetDateTime messageDateTime;
		public String businessFunctionId;
		public String businessFunctionResourceId;
		public String priority;
		public String market;
	}
	
	class IDXMessageAcknowledgement
	{
		public String initiatingMessageID;
		public OffsetDateTime receiptDate;
		public String status;
		
		public IDXMessageAcknowledgement()
		{
		}
	}
	
	class IDXMessageError
	{
		public int code;
		public String detail;
		public String fields;
		
		public IDXMessageError()
		{
		}
	}
}
