/*
 * Holds the metadata for one file or directory as it moves through processing: path parts, type,
 * size, modified time, a lock handle, event data, transaction metadata and state flags. Building
 * from a File goes through setFileParameters, which splits the path and publishes filename, name,
 * extension, directory and size as event parameters. Event parameters and the API and ack header
 * values all live in an fsEventData that is created on first use. getParameterList then merges
 * headers, event parameters and transaction metadata into one case-insensitive map. Lock checks
 * are passed on to fsFileLockInt, and completion reads the event data whenever it exists.
 */
package au.com.dorrodor.Common.FileSystem;

import au.com.dorrodor.Common.Application.ConfigTokenResolver;
import au.com.dorrodor.Common.FileSystem.Locking.fsFileLockInt;
import au.com.dorrodor.Common.Java.ObjectUtilities;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressFBWarnings(value = "EI_EXPOSE_REP", justification="File meta data is consumed by trusted code")
public class fsFileInfo
{
	private static Logger logger = LoggerFactory.getLogger(fsFileInfo.class);

	private String                          Filename;
	private String                          Directory;

	private fsFileTypeEnum                  FileType;
	private Date                            ModifiedDate;
	/**
	 * True only when ModifiedDate is the file's own last-modified time, as the File constructor
	 * sets it; callers pass false for a date taken from elsewhere.
	 */
	private volatile boolean                ModifiedDateExact;
	private String                          Name;
	private String                          Extension;
	private Long                            Size;

	/**
	 * Seeded with the filename the first time setFilename runs while this is blank.
	 */
	private String                          LockId;

	private String                          PK;

	private fsFileLockInt                   LockData;
	private fsEventData                     EventData;

	/**
	 * Read by isCompleted only while EventData is null; otherwise the event data's flag is
	 * reported.
	 */
	private volatile boolean                Completed       = false;

	/**
	 * Written only through the synchronized incrementProcessAttempts; volatile lets
	 * getProcessAttempts read it without locking.
	 */
	private volatile int                    ProcessAttempts;

	/**
	 * Defaults to construction time and is replaced by setEventData only when the event data has a
	 * non-blank source id and a non-null date.
	 */
	private Date                            EventReceivedDate  = new Date();

	/**
	 * Starts non-null, but setTransactionMetaData can make it null, which getParameterList guards
	 * against.
	 */
	private fsTransactionMetaData           TransactionMetaData = new fsTransactionMetaData();

	private volatile boolean                Skipped         = false;

	public fsFileInfo()
	{

	}

	/**
	 * The event data is passed through ObjectUtilities.deepClone, while TransactionMetaData stays
	 * the same instance, shared with the source. LockData, PK, Completed, ProcessAttempts and
	 * Skipped are not copied, so the copy starts with no lock, not completed, not skipped and zero
	 * attempts.
	 */
	public fsFileInfo(fsFileInfo toClone)
	{
		this.Filename       = toClone.Filename;
		this.Directory      = toClone.Directory;
		this.FileType       = toClone.FileType;
		this.ModifiedDate   = toClone.ModifiedDate;
		this.ModifiedDateExact = toClone.ModifiedDateExact;
		this.Name           = toClone.Name;
		this.Extension      = toClone.Extension;
		this.Size           = toClone.Size;
		this.EventData      = ObjectUtilities.deepClone(toClone.EventData);
		this.TransactionMetaData = toClone.TransactionMetaData;
		this.EventReceivedDate = toClone.EventReceivedDate;
		this.LockId         = toClone.LockId;
	}

	/**
	 * The path fields are set first and the date second, so the event parameters published inside
	 * setFileParameters do not yet include modified_date; it is added when populateFileVariables
	 * runs again, for example from getParameterList.
	 */
	public fsFileInfo(File theFile)
	{
		setFileParameters(theFile);
		setModifiedDate(new Date(theFile.lastModified()), true);
	}

	@SuppressFBWarnings(value = "NP_NULL_ON_SOME_PATH_FROM_RETURN_VALUE", justification="The input file will always exist and always have a parent (directory)")
	public void setFileParameters(File theFile)
	{
		// Making the path absolute gives a relative name such as "a.txt" a parent directory. A
		// path with no parent, such as a filesystem root, makes getParent return null and this
		// line throws.
		Path filePath = theFile.toPath().toAbsolutePath();
		setDirectory(filePath.getParent().toString());
		setFilename(filePath.getFileName().toString());

		//
		//  Determine whether an existing path is a file or a directory
		if (theFile.exists())
		{
			if (theFile.isFile())
			{
				setFileType(fsFileTypeEnum.FILE);
			}
			else
			{
				setFileType(fsFileTypeEnum.DIRECTORY);				
			}
		}
		// File.length gives 0 for a missing path, so Size is 0, not null, and "filesize" is still
		// published.
		setSize(theFile.length());
		// A null prefix publishes the plain names, such as "filename" and "directory".
		populateFileVariables(null);
	}
	
	/**
	 * @return the Filename
	 */
	public String getFilename()
	{
		return Filename;
	}

	/**
	 * @param Filename the Filename to set
	 */
	public void setFilename(String Filename)
	{
		this.Filename = Filename;
		// The split is at the last dot. "report.tar.gz" gives Name "report.tar" and Extension
		// "gz", "README" gives Extension null, ".profile" gives an empty Name, and "file." gives
		// an empty Extension. A null Filename throws here.
		int lastDot = Filename.lastIndexOf(".");
		if (lastDot < 0)
		{
			this.Name = Filename;
			this.Extension = null;
		}
		else
		{
			this.Name = Filename.substring(0, lastDot);
			this.Extension = Filename.substring(lastDot+1, Filename.length());
		}
		// Only the first filename becomes the lock id; later setFilename calls keep the earlier id
		// unless it is cleared to blank first.
		if (Util.isBlank(getLockId()))
		{
			setLockId(Filename);
		}
	}

	public String getLockId()
	{
		return LockId;
	}

	public void setLockId(String UniqueId)
	{
		this.LockId = UniqueId;
	}

	public void setFileType(fsFileTypeEnum FileType)
	{
		this.FileType = FileType;
	}

	public boolean isDirectory()
	{
		return (this.FileType == fsFileTypeEnum.DIRECTORY);
	}

	/**
	 * @return the ModifiedDate
	 */
	public Date getModifiedDate()
	{
		return ModifiedDate;
	}

	public boolean getModifiedDateExact()
	{
		return ModifiedDateExact;
	}

	/**
	 * @param theModifiedDate the ModifiedDate to set
	 * @param isExact whether theModifiedDate is exactly when the file was modified
	 */
	public void setModifiedDate(Date theModifiedDate, boolean isExact)
	{
		this.ModifiedDate = theModifiedDate;
		this.ModifiedDateExact = isExact;
	}

	/**
	 * @return the Directory
	 */
	public String getDirectory()
	{
		return Directory;
	}

	/**
	 * @param Directory the Directory to set
	 */
	public void setDirectory(String Directory)
	{
		this.Directory = Directory;
	}

	public String getExtension()
	{
		return this.Extension;
	}

	public String getName()
	{
		return this.Name;
	}

	public Long getSize()
	{
		return Size;
	}

	/**
	 * @param size the Size to set
	 */
	public void setSize(Long size)
	{
		Size = size;
	}

	/**
	 * Always joins with "/", whatever the platform separator, and returns the bare filename when
	 * the directory is blank.
	 */
	public String getPath()
	{
		if (Util.isBlank(this.Directory))
		{
			return this.Filename;
		}
		else
		{
			return this.Directory + "/" + this.Filename;			
		}
	}
	
	public fsFileLockInt getLockData()
	{
		return LockData;
	}

	public void setLockData(fsFileLockInt LockData)
	{
		this.LockData = LockData;
	}

	/**
	 * @return the EventData
	 */
	public fsEventData getEventData()
	{
		return EventData;
	}

	/**
	 * @param EventData the EventData to set
	 */
	public void setEventData(fsEventData EventData)
	{
		this.EventData = EventData;
		// If any of the three conditions fails, the event data is still stored but
		// EventReceivedDate keeps its previous value.
		if (EventData != null && !Util.isBlank(EventData.getEventSourceId()) && EventData.getEventDate() != null)
		{
			EventReceivedDate = EventData.getEventDate();
		}
	}

	/**
	 * When event data exists, its flag decides the result and the local Completed field is
	 * ignored.
	 */
	public boolean isCompleted()
	{
		if (this.EventData != null)
		{
			return this.EventData.isCompleted();
		}
		else
		{
			return this.Completed;
		}
	}

	public void setCompleted(boolean Completed)
	{
		// The local flag is always updated, but isCompleted reads it only while there is no event
		// data.
		this.Completed = Completed;
		if (this.EventData != null)
		{
			this.EventData.setCompleted();
		}
	}

	public boolean hasLock()
	{
		return (this.LockData != null);
	}

	public boolean hasValidLock()
	{
		boolean validLock = false;
		if (hasLock())
		{
			validLock = this.LockData.isValid();
		}
		return validLock;
	}

	/**
	 * Reports whether the attached lock enforces locking; with no lock data it is false.
	 */
	public boolean processWithLock()
	{
		boolean processWithLock = false;
		if (this.LockData != null)
		{
			processWithLock = this.LockData.implementsLock();
		}
		return processWithLock;
	}

	/**
	 * Processing is allowed unless an enforcing lock is attached and that lock is invalid. With no
	 * LockData the result is true; with an enforcing lock whose isValid is false it is false.
	 */
	public boolean canProcessLockCheck()
	{
		boolean canProcess = true;
		
		if (processWithLock())
		{
			canProcess = hasValidLock();
		}
		return canProcess;
	}

	public void releaseLock()
	{
		if (this.LockData != null)
		{
			// The lock is released before the reference is dropped, so a second call does nothing
			// and hasLock then reports false.
			this.LockData.release();
			this.LockData = null;
		}
	}

	public int getProcessAttempts()
	{
		return this.ProcessAttempts;
	}

	/**
	 * Synchronizing the method makes the read-increment-write atomic for callers of this method,
	 * which volatile alone would not.
	 */
	@SuppressFBWarnings(value = "VO_VOLATILE_INCREMENT", justification="Only one thread will ever be processing and increment this.ProcessAttempts")
	public synchronized void incrementProcessAttempts()
	{
		this.ProcessAttempts++;
	}

	public fsTransactionMetaData getTransactionMetaData()
	{
		return TransactionMetaData;
	}

	public void setTransactionMetaData(fsTransactionMetaData TransactionMetaData)
	{
		this.TransactionMetaData = TransactionMetaData;
	}

	public void setEventReceivedDate(Date theDate)
	{
		this.EventReceivedDate = theDate;
	}

	public Date getEventReceivedDate()
	{
		return EventReceivedDate;
	}

	/**
	 * Returns null, not an empty map, when there is no event data.
	 */
	public Map<String, String> getAPIHeaderValues()
	{
		Map<String, String> APIHeaderValues = null;
		if (EventData != null)
		{
			APIHeaderValues = EventData.getAPIHeaderValues();
		}
		return APIHeaderValues;
	}

	public String getEventParameter(String theParamName)
	{
		String eventParam = null;
		
		if (EventData != null)
		{
			eventParam = EventData.getEventParameter(theParamName);
		}
		
		return eventParam;
	}
	public boolean isBusinessResponseCode(int theResponseCode)
	{
		boolean isBusinessCode = false;
		if (EventData != null)
		{
			isBusinessCode = EventData.isBusinessResponseCode(theResponseCode);
		}
		return isBusinessCode;
	}

	/**
	 * Takes a comma-separated list of "name:value" specs and splits each at its first colon, so
	 * values may contain further colons. "X-Id:{filename}" stores name "X-Id" with the value
	 * ConfigTokenResolver produces for this file. Specs with no colon, or a colon in first
	 * position, are logged as errors and skipped.
	 */
	public void addAPIHeaderValues(String theAPIHeaderValues) throws Exception
	{
		if (Util.isBlank(theAPIHeaderValues) == false)
		{
			for (String headerValue : Util.getList(theAPIHeaderValues, ','))
			{
				if (Util.isBlank(headerValue) == false)
				{
					int colonPos = headerValue.indexOf(":");
					if (colonPos > 0)
					{
						fsEventData EventData = getEventData();
						if (EventData == null)
						{
							EventData = new fsEventData();
							// Goes through setEventData so the EventReceivedDate rule applies to
							// the new object.
							setEventData(EventData);
						}
						String name  = headerValue.substring(0, colonPos);
						// If resolution throws, the exception leaves the method and headers added
						// from earlier specs stay in place.
						String value = ConfigTokenResolver.process(headerValue.substring(colonPos+1), this);
						Util_Logger.debug(logger, "Resolved API header value [" + name + "] to [" + value + "]");
						EventData.addAPIHeaderValues(name, value);
					}
					else
					{
						Util_Logger.error(logger, "Detected invalid API header value specification [" + headerValue + "]");
					}
				}
			}
		}
	}

	public Map<String, String> getAckAPIHeaderValues()
	{
		Map<String, String> APIHeaderValues = null;
		if (EventData != null)
		{
			APIHeaderValues = EventData.getAckAPIHeaderValues();
		}
		return APIHeaderValues;
	}

	/**
	 * Same "name:value" parsing and token resolution as addAPIHeaderValues, but the pairs are
	 * stored as acknowledgement headers.
	 */
	public void addAckAPIHeaderValues(String theAckAPIHeaderValues) throws Exception
	{
		if (Util.isBlank(theAckAPIHeaderValues) == false)
		{
			for (String headerValue : Util.getList(theAckAPIHeaderValues, ','))
			{
				if (Util.isBlank(headerValue) == false)
				{
					int colonPos = headerValue.indexOf(":");
					if (colonPos > 0)
					{
						fsEventData EventData = getEventData();
						if (EventData == null)
						{
							EventData = new fsEventData();
							setEventData(EventData);
						}
						String name  = headerValue.substring(0, colonPos);
						String value = ConfigTokenResolver.process(headerValue.substring(colonPos+1), this);
						Util_Logger.debug(logger, "Resolved Ack API header value [" + name + "] to [" + value + "]");
						EventData.addAckAPIHeaderValues(name, value);
					}
					else
					{
						Util_Logger.error(logger, "Detected invalid Ack API header value specification [" + headerValue + "]");
					}
				}
			}
		}
	}

	public void addEventParameter(String theName, String value)
	{
		fsEventData EventData = getEventData();
		// Event data is created on first use, so adding a parameter never fails for lack of it.
		if (EventData == null)
		{
			EventData = new fsEventData();
			setEventData(EventData);
		}

		EventData.addEventParameter(theName, value);
	}

	/**
	 * The prefix is joined with no separator, so "in_" gives "in_filename", and null gives plain
	 * names. Blank or null fields are skipped, so values published earlier for them stay as they
	 * were.
	 */
	public void populateFileVariables(String thePrefix)
	{
		if (Util.isBlank(getFilename()) == false)
		{
			addEventParameter(Util.noNull(thePrefix) + "filename" , getFilename());
		}
		if (Util.isBlank(getName()) == false)
		{
			addEventParameter(Util.noNull(thePrefix) + "name" , getName());
		}
		if (Util.isBlank(getExtension()) == false)
		{
			addEventParameter(Util.noNull(thePrefix) + "extension" , getExtension());
		}
		if (Util.isBlank(getDirectory()) == false)
		{
			addEventParameter(Util.noNull(thePrefix) + "directory" , getDirectory());
		}
		if (getModifiedDate() != null)
		{
			// ISO-8601 with milliseconds and zone offset.
			addEventParameter(Util.noNull(thePrefix) + "modified_date" , Util.dateToStr(getModifiedDate(), "yyyy-MM-dd'T'HH:mm:ss.SSSXXX"));
		}
		if (getSize() != null)
		{
			addEventParameter(Util.noNull(thePrefix) + "filesize" , getSize().toString());
		}

	}

	/**
	 * Copies every event parameter of theFile into this one, without checking for existing names
	 * as mergeEventParameters does. A non-blank prefix is joined with "_", so prefix "src" and key
	 * "name" give "src_name".
	 */
	public void addEventParameters(fsFileInfo theFile, String thePrefix)
	{
		if (theFile != null)
		{
			fsEventData EventData = theFile.getEventData();
			if (EventData != null)
			{
				Map<String, String> eventParms = EventData.getEventParameters();
				if (eventParms != null)
				{
					Util_Logger.debug(logger, "Adding parameters from [%s] to [%s] with prefix [%s}", theFile.getFilename(), this.getFilename(), thePrefix);
					for (Map.Entry<String,String> parm : eventParms.entrySet())
					{
						if (Util.isBlank(thePrefix))
						{
							this.addEventParameter(parm.getKey(), parm.getValue());
						}
						else
						{
							this.addEventParameter(thePrefix + "_" + parm.getKey(), parm.getValue());
						}
					}
					
				}
			}
		}
		
	}

	/**
	 * Adds only those of theFile's parameters whose prefixed name is not already present here. The
	 * prefix is joined without "_". If this file has "name" and theFile has "name" and "size", a
	 * null prefix adds only "size".
	 */
	public void mergeEventParameters(fsFileInfo theFile, String thePrefix)
	{
		if (theFile != null)
		{
			fsEventData EventData = theFile.getEventData();
			if (EventData != null)
			{
				Map<String, String> eventParms = EventData.getEventParameters();
				if (eventParms != null)
				{
					// Keyed case-insensitively, so source keys that differ only in case collapse
					// to one entry.
					Map<String, String> parmsToAdd = new ConcurrentSkipListMap<>(String.CASE_INSENSITIVE_ORDER);

					//  Ensure EventData is non-null
					if (this.EventData == null)
					{
						// Assigned directly, not through setEventData, so EventReceivedDate is
						// left unchanged.
						this.EventData = new fsEventData();
					}
					
					//  Iterate through each theFile parameters, check whether it exists in the base file, and add when appropriate
					for (Map.Entry<String,String> parm : eventParms.entrySet())
					{
						String parmName = Util.noNull(thePrefix) + parm.getKey();
						if (this.EventData.getEventParameters() == null)
						{
							parmsToAdd.put(parmName, parm.getValue());
						}
						if (this.EventData.getEventParameters() != null)
						{
							if (this.EventData.getEventParameters().containsKey(parmName) == false)
							{
								parmsToAdd.put(parmName, parm.getValue());
							}							
						}
					}
					
					if (parmsToAdd.size() > 0)
					{
						Util_Logger.debug(logger, "Merging parameters from [%s] to [%s]", theFile.getFilename(), this.getFilename());
						addEventParameters(parmsToAdd);						
					}
					
					
				}
			}
		}
		
	}

	public void addEventParameters(Map<String, String> theParameters)
	{
		if (theParameters != null)
		{
			for (Map.Entry<String,String> entry : theParameters.entrySet())
			{
				addEventParameter(entry.getKey(), entry.getValue());
			}
		}
	}

	/**
	 * The mask must match the whole filename, ignoring case. Each named group becomes an event
	 * parameter: mask "(?<id>\d+)_(?<kind>\w+)\.txt" on "42_orders.txt" adds id=42 and
	 * kind=orders. An invalid mask makes Pattern.compile throw.
	 */
	public void processFilenameMask(String theFilenameMask)
	{
		if (Util.isBlank(theFilenameMask) == false)
		{
			Pattern filenameMaskPattern = Pattern.compile(theFilenameMask, Pattern.CASE_INSENSITIVE);
			List<String> variables = new ArrayList<>();

			// Reads the group names from the mask text itself, since Matcher offers no list of
			// named groups; this pattern has one group, so each find adds one name.
			Matcher filenameMaskRegexMatcher = Pattern.compile("\\(\\?<(.+?)>.*?\\)").matcher(filenameMaskPattern.pattern());
			while (filenameMaskRegexMatcher.find())
			{
				for (int j = 1; j <= filenameMaskRegexMatcher.groupCount(); j++)
				{
					variables.add(filenameMaskRegexMatcher.group(j));
				}
			}

			// Event data is created even when the filename later fails to match.
			fsEventData EventData = getEventData();
			if (EventData == null)
			{
				EventData = new fsEventData();
				setEventData(EventData);
			}

			Matcher filenameMaskMatcher = filenameMaskPattern.matcher(getFilename());

			if (filenameMaskMatcher.matches())
			{
				for (String variableName : variables)
				{
					// A named group that took no part in the match gives null here.
					String variableValue = filenameMaskMatcher.group(variableName);
					Util_Logger.debug(logger, "Adding variable [" + variableName + "] = [" + variableValue + "] derived from input filename mask");
					EventData.addEventParameter(variableName, variableValue);
				}
			}
			else
			{
				Util_Logger.info(logger, "Input file [" + getFilename() + "] does not match input filename mask, skipping variable evaluation");
			}
		}
	}

	public String getPK()
	{
		return PK;
	}

	public void setPK(String pK)
	{
		PK = pK;
	}

	public boolean isSkipped()
	{
		return Skipped;
	}

	public void setSkipped()
	{
		// The flag is also published as the parameter "process_skipped", so it shows up in
		// getParameterList.
		this.Skipped = true;
		addEventParameter("process_skipped", "true");
	}

	/**
	 * Populating the file variables first changes this object's own event parameters. Because
	 * later sources overwrite earlier ones, a header and an event parameter both named "filename"
	 * leave the event parameter's value.
	 */
	public Map<String, String> getParameterList()
	{
		Map<String, String> allParameters = new ConcurrentSkipListMap<>(String.CASE_INSENSITIVE_ORDER);

		//  Populate input file variables, like "filename", "directory", "extension", "modified_date"
		populateFileVariables(null);

		fsEventData eventData = getEventData();
		if (eventData != null)
		{
			if (eventData.getAPIHeaderValues() != null)
			{
				//  API Headers are added first, so event parameters with the same name take precedence
				for (Map.Entry<String, String> entry : eventData.getAPIHeaderValues().entrySet())
				{
					//  Only add the header value if it is completely resolved
					if (entry.getValue().contains("{") == false && entry.getValue().contains("}") == false)
					{
						allParameters.put(entry.getKey(), entry.getValue());
					}
				}	
			}
			if (eventData.getEventParameters() != null)
			{
				allParameters.putAll(eventData.getEventParameters());				
			}
		}
		fsTransactionMetaData transactionMD = getTransactionMetaData();
		if (transactionMD != null)
		{
			// Transaction metadata goes in last, so keys such as "MessageId" override a header or
			// parameter with the same name in any case.
			allParameters.putAll(transactionMD.getTransactionMetaData());
		}
		
		return allParameters;
	}

}
