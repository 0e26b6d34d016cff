/*
 * Loads per-data-source batcher settings from ConfigurationManager once, when the singleton is
 * first requested, and serves them by data source name. init reads the comma-separated
 * batcher_data_sources list, which defaults to remote,local, and fills the maps only for sources
 * whose hub flag is true. For each such source it also registers inbox and outbox watermarks with
 * FlowControlManager. AckFileParser and AckFileWriter then fetch a parser, the schema namespace
 * and location, B2B file types and ack header values through the getters. allOK reports whether
 * loading finished.
 */
package au.com.dorrodor.Pdr.Batcher.Processor.aseXML;

import au.com.dorrodor.Common.Application.ConfigurationManager;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dorrodor.Pdr.Batcher.Processor.FlowControl.FlowControlManager;
import au.com.dorrodor.Pdr.Batcher.Processor.FlowControl.ProcessWatermark;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Initialise and provide DOMParser, schema, etc, based on data source
 *
 */

public class BatcherDOMParserFactory {

    private static Logger logger = LoggerFactory.getLogger(BatcherDOMParserFactory.class);
    
	/**
	 * Set to true only after every data source has loaded; an exception partway through leaves it
	 * false, with the maps holding whatever was stored before the failure.
	 */
	private boolean allOK = false;
	// All maps are keyed by data source
	private Map<String, String> itsXmlSchemaConfig;
	private Map<String, String> itsAckSchemaNamespace;
	private Map<String, String> itsAckSchemaLocation;
	private Map<String, List<String>> itsB2BFileTypes;
    private Map<String, Boolean> itsValidateSchema;
    private Map<String, Boolean> itsValidateParticipantId;
    private Map<String, Boolean> itsParticipantAutoConfigure;
    private Map<String, String> itsAckTransactionPriority;
    private Map<String, String> itsAckTransactionGroup;
    private Map<String, String> itsInboxDirectory;
    private Map<String, String> itsOutboxDirectory;
    private Map<String, String> itsStopboxDirectory;
	
	// ********************************************************************************
	// Start Singleton pattern
	// ********************************************************************************
	// Thread-safe initialisation-on-demand holder
	private static class SingletonHolder {
		/**
		 * Created when SingletonHolder is first used, which is the first getInstance call; class
		 * initialisation runs this only once.
		 */
		private static BatcherDOMParserFactory instance = new BatcherDOMParserFactory(); 
	}
	public static BatcherDOMParserFactory getInstance() {
		return SingletonHolder.instance;
	}
	private BatcherDOMParserFactory() {
		init() ;
	}
	// ********************************************************************************
	// End Singleton pattern
	// ********************************************************************************	
	
	public void init() {
		// Public, so it can be called again; a second call replaces every map with a new one, so
		// settings are re-read and data sources removed from the configuration disappear.
		try {
			itsXmlSchemaConfig = new HashMap<String, String>();
			itsAckSchemaNamespace = new HashMap<String, String>();
			itsAckSchemaLocation = new HashMap<String, String>();
			itsB2BFileTypes = new HashMap<String, List<String>>();
            itsValidateSchema = new HashMap<String, Boolean>();
            itsValidateParticipantId = new HashMap<String, Boolean>();	
            itsParticipantAutoConfigure = new HashMap<String, Boolean>();
            itsAckTransactionGroup = new HashMap<String, String>();
            itsAckTransactionPriority = new HashMap<String, String>();
            itsInboxDirectory = new HashMap<String, String>();
            itsOutboxDirectory = new HashMap<String, String>();
            itsStopboxDirectory = new HashMap<String, String>();
			
			ConfigurationManager aCM = ConfigurationManager.getInstance() ;
			FlowControlManager aFCM = FlowControlManager.getInstance() ;

			String dataSourceStr = aCM.getProperty("batcher_data_sources", "remote,local");
			if (!Util.isBlank(dataSourceStr)) {
			    String[] dataSources = Util.getColumns(dataSourceStr, ',');
			    
				for (String ds : dataSources) {
					// Only put if hub flag is true
					if (aCM.getProperty("batcher_" + ds + "_hub", "false").equalsIgnoreCase("true")) {
						String xmlSchemaConfig = aCM.getProperty("batcher_" + ds + "_xml_schema_config");
						itsXmlSchemaConfig.put(ds, xmlSchemaConfig);

						String str = aCM.getProperty("batcher_" + ds + "_ackschemanamespace");
						itsAckSchemaNamespace.put(ds, str);
						
						str = aCM.getProperty("batcher_" + ds + "_ackschemalocation");
						itsAckSchemaLocation.put(ds, str);
						
						str = aCM.getProperty("batcher_" + ds + "_b2bfiletypes");
						// B2B types are stored upper case with blanks dropped, so AckFileWriter's
						// upper-cased transaction group matches whatever case was configured; for
						// example cats,Dog gives CATS and DOG.
						List<String> b2BFileTypesList = new ArrayList<String>();
						if (!Util.isBlank(str)) {
						    String[] cols = Util.getColumns(str, ',');
						    for (String eachStr : cols) {
						        if (!Util.isBlank(eachStr)) {
						            b2BFileTypesList.add(eachStr.toUpperCase());
						        }
						    }
						}
						
						itsB2BFileTypes.put(ds, b2BFileTypesList);
						
						// The default is true
                        String validateSchema = aCM.getProperty("batcher_" + ds + "_schemavalidation", "true");
                        // Any value other than true, ignoring case, turns the option off.
                        itsValidateSchema.put(ds, (validateSchema.equalsIgnoreCase("true"))) ;
                        
                        String validateIdOption = aCM.getProperty("batcher_" + ds + "_participantidvalidation", "true");
                        itsValidateParticipantId.put(ds, (validateIdOption.equalsIgnoreCase("true"))) ;	
                        
                        String participantAutoOption = aCM.getProperty("batcher_" + ds + "_participantautoconfigure", "true");
                        itsParticipantAutoConfigure.put(ds, (participantAutoOption.equalsIgnoreCase("true"))) ;
                        
                        // Group and priority are stored only when non-blank, so an unset value
                        // leaves no key and the getter returns null.
                        str = aCM.getProperty("batcher_" + ds + "_acktransactiongroup", null);
                        if (!Util.isBlank(str)) {
                            itsAckTransactionGroup.put(ds, str);
                        }
                        
                        str = aCM.getProperty("batcher_" + ds + "_acktransactionpriority", null);
                        if (!Util.isBlank(str)) {
                            itsAckTransactionPriority.put(ds, str);
                        }                        
                        
                        str = aCM.getProperty("batcher_" + ds + "_inbox_dir", "Inbox");
                        itsInboxDirectory.put(ds, str);

                        str = aCM.getProperty("batcher_" + ds + "_outbox_dir", "Outbox");
                        itsOutboxDirectory.put(ds, str);	
                        
                        str = aCM.getProperty("batcher_" + ds + "_stopbox_dir", "Stopbox");
                        itsStopboxDirectory.put(ds, str);
                        
						// Inbox defaults are high 30 and low 5, and outbox defaults are 500 and
						// 100. A non-numeric value makes parseInt throw, which ends init and
						// leaves allOK false.
						ProcessWatermark aProcessWatermark = new ProcessWatermark();
						aProcessWatermark.setInboxHighMark(getWaterMark(ds, "inboxhighmark", "30"));
						aProcessWatermark.setInboxLowMark(getWaterMark(ds, "inboxlowmark", "5"));
						
						aProcessWatermark.setOutboxHighMark(getWaterMark(ds, "outboxhighmark", "500"));
						aProcessWatermark.setOutboxLowMark(getWaterMark(ds, "outboxlowmark", "100"));

						aFCM.setProcessWatermark(ds, aProcessWatermark);
					}					
				}
			}
						
			allOK = true;
		} catch (Exception e) {
		    Util_Logger.errorNoRaise(logger, e, "Error initialising BatcherDOMParserFactory: " +e.getMessage());
		}
	}
	
	/**
	 * Reads batcher_ plus the data source, an underscore and the key, for example
	 * batcher_local_inboxhighmark, and returns null when the value is blank.
	 */
	private Integer getWaterMark(String theDataSource, String theKey, String theDefaultValue) {
		Integer waterMark = null;
		
		String str = ConfigurationManager.getInstance().getProperty("batcher_" + theDataSource + "_" + theKey, theDefaultValue);
		if (!Util.isBlank(str)) {
			waterMark = Integer.parseInt(str);
		}
		
		return waterMark;
	}
	
	public boolean getAllOK() {
		return allOK;
	}
	
	
	/**
	 * Builds a new parser on each call; an unknown data source gives a parser whose schema
	 * configuration is null.
	 */
	public BatcherDOMParser getParser(String theDataSource) {
		String xmlSchemaConfig = itsXmlSchemaConfig.get(theDataSource);
		return new BatcherDOMParser(xmlSchemaConfig);
	}
	
	public String getAckSchemaNamespace(String theDataSource) {
		return itsAckSchemaNamespace.get(theDataSource);
	}
	
	public String getAckSchemaLocation(String theDataSource) {
		return itsAckSchemaLocation.get(theDataSource);
	}
	
	/**
	 * Returns null for a data source that was not loaded; a loaded one always has a list, which
	 * may be empty.
	 */
	public List<String> getB2BFileTypes(String theDataSource) {
	    return itsB2BFileTypes.get(theDataSource);
	}
	
	/**
	 * Unboxing the stored Boolean throws NullPointerException for a data source that was not
	 * loaded, here and in the two getters below.
	 */
	public boolean getValidateSchema(String theDataSource) {
		return (itsValidateSchema.get(theDataSource)).booleanValue();
	}
	
	public boolean getValidateParticipantId(String theDataSource) {
		return (itsValidateParticipantId.get(theDataSource)).booleanValue();
	}
	
	public boolean getParticipantAutoConfigure(String theDataSource) {
		return (itsParticipantAutoConfigure.get(theDataSource)).booleanValue();
	}	

	/**
	 * Null when the data source has no non-blank ack transaction group configured.
	 */
	public String getAckTransactionGroup(String theDataSource) {
	    return itsAckTransactionGroup.get(theDataSource);
	}
	
	public String getAckTransactionPriority(String theDataSource) {
	    return itsAckTransactionPriority.get(theDataSource);
	}	
	
	public String getInboxDirectory(String theDataSource) {
	    return itsInboxDirectory.get(theDataSource);
	}
	
    public String getOutboxDirectory(String theDataSource) {
        return itsOutboxDirectory.get(theDataSource);
    }

    public String getStopboxDirectory(String theDataSource) {
        return itsStopboxDirectory.get(theDataSource);
    }		
}
