package au.com.dorrodor.Common.FileSystem;

import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.Files.FileNameTokenResolver;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class represents the meta data associated with an individual file.
 */
@SuppressFBWarnings(value = "EI_EXPOSE_REP", justification = "File meta data is consumed by trusted code")
public class fsFileInfo
{
    
    /**
     * Instance logger
     */
    private static Logger logger = LoggerFactory.getLogger(fsFileInfo.class);
    
    
  /**
   * The name of the file.
   */
  private String Filename;

  /**
   * The directory in which the file was found.
   */
  private String Directory;

  /**
   * The type of file object.
   */
  private fsFileTypeEnum FileType;

  /**
   * The file modified date.
   */
  private Date ModifiedDate;

  
  /**
   * Whether the modified date is exact.
   */
  private boolean ModifiedDateExact;
    
  
  /**
   * The name portion of the filename.
   */
  private String Name;

  /**
   * The extension portion of the filename.
   */
  private String Extension;

  /**
   * The size of the file.
   */
  private Long Size;

  
  /**
   * Unique file id. Defaults to the filename unless set explicitly.
   */
  private String UniqueId;
  
  
  // File lock meta data
  private fsFileLockInt LockData;
  
  /**
   * fsEventData object encapsulates event meta data
   *
   */
  private fsEventData EventData;
  

  /**
   * Volatile flag set when processing of the file is complete.
   */
  private volatile boolean Completed = false;
  
  /**
   * Number of processing attempts made for this file.
   */
  private volatile int ProcessAttempts;
  
  
  // Tracks the date on which the fsEventData was initially received by the file system
  private Date EventReceivedDate = new Date();

  /**
   * Transaction meta data
   */
  private fsTransactionMetaData TransactionMetaData = new fsTransactionMetaData();

  
  /**
   * Constructor
   */
  public fsFileInfo()
  {
  }

  
  /**
   * Copy constructor
   */
  public fsFileInfo(fsFileInfo toClone)
  {
      // Lock data, completion state and process attempts are not copied, and the event data and
      // transaction metadata objects are shared with the source.
      this.Filename = toClone.Filename;
      this.Directory = toClone.Directory;
      this.FileType = toClone.FileType;
      this.ModifiedDate = toClone.ModifiedDate;
      this.ModifiedDateExact = toClone.ModifiedDateExact;
      this.Name = toClone.Name;
      this.Extension = toClone.Extension;
      this.Size = toClone.Size;
      this.EventData = toClone.EventData;
      this.TransactionMetaData = toClone.TransactionMetaData;
      this.EventReceivedDate = toClone.EventReceivedDate;
      this.UniqueId = toClone.UniqueId;
  }

  
  /**
   * Constructor
   * 
   * @param theFile
   */
  public fsFileInfo(File theFile)
  {
      // For a path with no parent directory, the directory is null and getPath() returns just the
      // filename.
      this.setDirectory(theFile.getParent());
      
      this.setFilename(theFile.getName());
      
      // A file that does not exist keeps a null file type, so it is not a directory; its size and
      // modified time are 0, the values File returns for a missing file.
      if (theFile.exists())
      {
          if (theFile.isFile())
          {
              this.setFileType(fsFileTypeEnum.FILE);
          }
          else
          {
              this.setFileType(fsFileTypeEnum.DIRECTORY);
          }
      }
      
      this.setSize(theFile.length());
      this.setModifiedDate(new Date(theFile.lastModified()), true);
  }


  /**
   * Filename accessor
   *
   * @return String filename
   */
  public String getFilename()
  {
      return Filename;
  }

  /**
   * File setter
   *
   * @param Filename
   */
  public void setFilename(String Filename)
  {
      this.Filename = Filename;

      // The split is on the last dot, e.g. "a.tar.gz" gives name "a.tar" and extension "gz"; a
      // name ending in a dot gets an empty extension.
      int pos = Filename.lastIndexOf(".");
      if (pos < 0)
      {
          this.Name = Filename;
          this.Extension = null;
      }
      else
      {
          this.Name = Filename.substring(0, pos);
          this.Extension = Filename.substring(pos+1, Filename.length());
      }
      
      // We also set the unique id to the filename if it isnt already set explicitly
      if (Util.isBlank(this.getUniqueId()))
      {
          this.setUniqueId(Filename);
      }
  }

  /**
   * Unique file identifier. By default it is the same as the filename.
   *
   * @return String
   */
  public String getUniqueId()
  {
      return UniqueId;
  }

  /**
   * Setter
   *
   * @param uniqueId
   */
  public void setUniqueId(String uniqueId)
  {
    this.UniqueId = uniqueId;
  }

  
    /**
     * FileType setter
     * 
     * @param theValue
     */
    public void setFileType(fsFileTypeEnum theValue)
    {
        this.FileType = theValue;
    }

  /**
   * Whether this entry is a directory.
   *
   * @return boolean
   */
  public boolean isDirectory()
  {
    return (this.FileType == fsFileTypeEnum.DIRECTORY);
  }

  /**
   * Modified date accessor
   *
   * @return Date modified date
   */
  public Date getModifiedDate()
  {
      return ModifiedDate;
  }

  
  /**
   * Whether the modified date is exact.
   * 
   * @return boolean
   */
  public boolean getModifiedDateExact()
  {
      return ModifiedDateExact;
  }
  
  
  /**
   * Modified date setter
   *
   * @param modifiedDate
   */
  public void setModifiedDate(Date modifiedDate, boolean isExact)
  {
      this.ModifiedDate = modifiedDate;
      this.ModifiedDateExact = isExact;
  }

  /**
   * Directory accessor
   *
   * @return String directory
   */
  public String getDirectory()
  {
      return Directory;
  }

  /**
   * Directory setter
   *
   * @param directory
   */
  public void setDirectory(String directory)
  {
      this.Directory = directory;
  }

  /**
   * Extension accessor
   *
   * @return String extension
   */
  public String getExtension()
  {
      return Extension;
  }

  /**
   * Name accessor
   *
   * @return String name
   */
  public String getName()
  {
      return Name;
  }


  /**
   * Size accessor
   *
   * @return Long size
   */
  public Long getSize()
  {
      return Size;
  }


  /**
   * Size setter
   *
   * @param size
   */
  public void setSize(Long size)
  {
      this.Size = size;
  }

  
  /**
   * Accessor method for the fullpath name of the file (minus the root directory of
   * the file system)
   *
   * @return String
   */
  public String getPath()
  {
      if (Util.isBlank(Directory))
      {
          return Filename;
      }
      else
      {
          // A forward slash is always used as the separator, whatever the platform.
          return Directory + "/" + Filename;
      }
  }


  /**
   * Accessor method for the LockData property.
   */
  public fsFileLockInt getLockData()
  {
      return LockData;
  }
  
  /**
   * LockData setter
   * 
   * @param theValue
   */
  public void setLockData(fsFileLockInt theValue)
  {
      this.LockData = theValue;
  }
  
  
  /**
   * EventData accessor
   * 
   * @return fsEventData
   */
  public fsEventData getEventData()
  {
      return EventData;
  }
  
  /**
   * EventData setter, also updates the event received date.
   * 
   * @param theValue
   */
  public void setEventData(fsEventData theValue)
  {
      EventData = theValue;
      
      // Replacing or clearing the event data also replaces the received date, which becomes null
      // when the event data is null.
      EventReceivedDate = (EventData != null ? EventData.getEventDate() : null);
  }
  

  /**
   * Completed accessor
   * 
   * @return boolean
   */
  public boolean isCompleted()
  {
      return Completed;
  }
  
  /**
   * Setter for completed flag
   *
   * @param completed
   */
  public void setCompleted(boolean completed)
  {
      // Completion is passed on to the event data when there is some, so the event side sees the
      // file as completed too.
      Completed = completed;
      
      if (this.EventData != null)
      {
          EventData.setCompleted();
      }
  }

  
    public boolean hasLock()
    {
        return (this.LockData != null);
    }
    
  
  /**
   * Whether this file holds a valid lock.
   *
   * @return boolean
   */
  public boolean hasValidLock()
  {
      boolean ret = false;
      
      if (this.hasLock())
      {
          ret = LockData.isValid();
      }
      
      return ret;
  }


  /**
   * A lock only has to be valid when its lock data says it implements locking; with no lock data,
   * processing needs no lock.
   */
  public boolean processWithLock()
  {
      boolean ret = false;
      
      if (LockData != null)
      {
          ret = LockData.implementsLock();
      }
      return ret;
  }
  
  /**
   * Whether the file can be processed with respect to its lock.
   *
   * @return boolean
   */
  public boolean canProcessLockCheck()
  {
      // We can process the file is it is not locked, or if locked we detect a valid lock file
      boolean ret = true;
      
      if (this.processWithLock())
      {
          ret = this.hasValidLock();
      }

      return ret;
  }


  /**
   * Method to release the lock (if any) associated with this object.
   */
  public void releaseLock()
  {
      if (this.LockData != null)
      {
          this.LockData.release();
          // The lock is dropped after release so a second call does nothing.
          this.LockData = null;
      }
  }


  /**
   * ProcessAttempts accessor method
   *
   * @return int
   */
  public int getProcessAttempts()
  {
      return ProcessAttempts;
  }


  /**
   * Increment method for the ProcessAttempts counter
   */
    @SuppressFBWarnings(value = "VO_VOLATILE_INCREMENT", justification = "Only one thread will ever be processing and increment this.ProcessAttempts")
    public void incrementProcessAttempts()
    {
        ProcessAttempts++;
    }

    
    /**
     * TransactionMetaData accessor
     * 
     * @return fsTransactionMetaData
     */
    public fsTransactionMetaData getTransactionMetaData()
    {
        return TransactionMetaData;
    }

    /**
     * TransactionMetaData setter
     * 
     * @param theValue
     */
    public void setTransactionMetaData(fsTransactionMetaData theValue)
    {
        TransactionMetaData = theValue;
    }
  
    /**
     * EventReceivedDate accessor
     * 
     * @return Date
     */
    public Date getEventReceivedDate()
    {
        return EventReceivedDate;
    }

    /**
     * API header values of the event data, or null if there is no event data.
     * 
     * @return java.util.Map<String, String>
     */
    public Map<String, String> getAPIHeaderValues()
    {
        Map<String, String> ret = null;
        
        if (EventData != null)
        {
            ret = EventData.getAPIHeaderValues();
        }
        return ret;
    }
    
    /**
     * Method to determine if the event data for this file flags the given response code
     * as a business response code.
     * 
     * @param theResponseCode
     * @return boolean
     */
    public boolean isBusinessResponseCode(int theResponseCode)
    {
        boolean ret = false;
        if (EventData != null)
        {
            ret = EventData.isBusinessResponseCode(theResponseCode);
        }
    
       return ret;
    }

    /**
     * Method to decode a number of input key:value pairs as event meta data and
     * add to the fsFileInfo instance.
     * 
     * Format is : name1:<value>, name2:<value> ...
     * 
     * @param theAPIHeaderValues
     *
     * @throws ApplicationException
     */
    public void addAPIHeaderValues(String theAPIHeaderValues) throws ApplicationException
    {
        if (!Util.isBlank(theAPIHeaderValues))
        {
            // The list is split on commas first, so a header value cannot itself contain a comma.
            for (String name : Util.getList(theAPIHeaderValues, ','))
            {
                if (!Util.isBlank(name))
                {
                    // Find first occurrence of the name:xxxx delimiter
                    int pos = name.indexOf(":");
                    if (pos > 0)
                    {
                        fsEventData eventData = this.getEventData();
                        if (eventData == null)
                        {
                            eventData = new fsEventData();
                            this.setEventData(eventData);
                        }
                        
                        String headerName = name.substring(0, pos);
                        // The value may contain filename tokens, which are resolved against this
                        // file.
                        String headerValue = FileNameTokenResolver.process(name.substring(pos+1), this);
                        Util_Logger.debug(logger, "Resolved API header value [" + headerName + "] to [" + headerValue + "]");
                        
                        eventData.addAPIHeaderValues(headerName, headerValue);
                    }
                    else
                    {
                        Util_Logger.error(logger, "Detected invalid API header value specification [" + name + "]");
                    }
                }
            }
        }
    }
    
    /**
     * Adds an event parameter, creating the event data if needed.
     * 
     * @param theName
     * @param theValue
     */
    public void addEventParameter(String theName, String theValue)
    {
        fsEventData eventData = this.getEventData();
        if (eventData == null)
        {
            eventData = new fsEventData();
            this.setEventData(eventData);
        }
        eventData.addEventParameter(theName, theValue);
    }


    /**
     * Break apart the input filename mask expression and look for any attached group names. The method will then
     * use the group name as the variable name, and apply the filename mask to the input filename to determine the
     * corresponding value and apply a new event parameter
     *  
     * @param theFilenameMask
     */
    public void processFilenameMask(String theFilenameMask)
    {
        if (!Util.isBlank(theFilenameMask))
        {
            // Case insensitive pattern
            Pattern pattern = Pattern.compile(theFilenameMask, Pattern.CASE_INSENSITIVE);
            
            // Break apart the input filename mask and look for any attached group names. A group name begins with  '?<' and then terminates with '>'.
            List<String> groupNames = new ArrayList<String>();
            // Named groups are read from the mask text itself, e.g. "(?<date>\d{8})_.*\.csv"
            // yields the group name "date".
            Matcher matcher = Pattern.compile("\\(\\?<(.+?)>.*?\\)").matcher(pattern.pattern());
            while (matcher.find())
            {
                for (int i=1; i<=matcher.groupCount();i++)
                {
                    // Be sure to add this name as a variable... we can reference later to retrieve the correct group value
                    groupNames.add(matcher.group(i));
                }
            }
            
            // Event data is created even when the filename does not match, so getEventData() is
            // not null after this call.
            fsEventData eventData = this.getEventData();
            if (eventData == null)
            {
                eventData = new fsEventData();
                this.setEventData(eventData);
            }
            
            // Get the groups (if any) identified in the input filename mask
            Matcher filenameMatcher = pattern.matcher(getFilename());
            // The whole filename must match the mask, ignoring case; a partial match adds no
            // parameters.
            if (filenameMatcher.matches())
            {
                // It does. Process each group found in the mask and store a corresponding event parameter if found in the input filename
                for (String theName : groupNames)
                {
                    // A named group that did not take part in the match gives a null value.
                    String theValue = filenameMatcher.group(theName);
                    Util_Logger.debug(logger, "Adding variable [" + theName + "] = [" + theValue + "] derived from input filename mask");
                    eventData.addEventParameter(theName, theValue);
                }
            }
            else
            {
                Util_Logger.info(logger, "Input file [" + getFilename() + "] does not match input filename mask, skipping variable evaluation");
            }
        }
    }


}
