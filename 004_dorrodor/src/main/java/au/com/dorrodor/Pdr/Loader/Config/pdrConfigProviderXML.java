/*
 * Reads the loader configuration from one XML file and can write it back. loadConfig parses the
 * file into a DOM document, lets XStream bind it into a private wrapper that holds four lists,
 * then rekeys the lists into the maps pdrConfig expects, nesting report records by report key and
 * destination table. Market configuration and audit summaries are not part of this format, so a
 * config loaded here leaves them unset. saveConfig runs the other way: it flattens the maps into a
 * new wrapper and overwrites the file. The path comes from setDefaultManagementSchema, and the two
 * per-record save methods do nothing.
 */
package au.com.dorrodor.Pdr.Loader.Config;

import au.com.dorrodor.Common.Database.DbHandler;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dorrodor.Common.XML.XmlUtilities;
import au.com.dorrodor.Pdr.Loader.Transforms.pdrFieldTxNone;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.io.xml.DomReader;
import com.thoughtworks.xstream.io.xml.PrettyPrintWriter;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.File;
import java.io.FileWriter;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;

/** This class manages the loading of all DDC configuration from an XML file
 */
public class pdrConfigProviderXML implements pdrConfigProviderInt
{
private static Logger logger=LoggerFactory.getLogger(pdrConfigProviderXML.class);
/**
 * Path of the XML file; set by setDefaultManagementSchema and used for both reading and writing.
 */
private String itsConfigFile;

//XML data classes
@SuppressFBWarnings(value = "SIC_INNER_SHOULD_BE_STATIC",
		justification = "Cannot be a static class")
@XStreamAlias("pdrLoader")
private class pdrLoaderConfigWrapper
{
	/**
	 * XStream uses these field names as the child element names under the pdrLoader root, and each
	 * list holds one kind of entry.
	 */
	public List<pdrReportTypeConfig> Files=new ArrayList<pdrReportTypeConfig>();
	public List<pdrReportRecord> Reports=new ArrayList<pdrReportRecord>();
	
	public List<pdrReportRowFilter> RowFilters=new ArrayList<pdrReportRowFilter>(); 
	public List<pdrReportColumnTransform> ColumnTransforms=new ArrayList<pdrReportColumnTransform>();
}

@Override
public String getId()
{ 
	return "XML"; 
}

@Override
public void setDefaultManagementSchema(String theSchema, String theConfigFile)
{
	// The schema argument is ignored; only the file path is kept.
	itsConfigFile=theConfigFile; 
}

/** Provide a description of the configuration source */
@Override
public String getSourceDescription()
{
	return this.getId()+", "+itsConfigFile;
}

@Override
public boolean getSourceIsDatabase()
{
	return false;
}

/** Load entire config */
@Override
public pdrConfig loadConfig(Connection theConnection, DbHandler db)
{
	pdrConfig config=null;
	try
	{
		Util_Logger.info(logger,"Loading configuration data from: "+itsConfigFile);
		pdrLoaderConfigWrapper config_x=new pdrLoaderConfigWrapper();
        
        //Load configuration document
        DocumentBuilderFactory builderFactory = XmlUtilities.getDocumentBuilderFactory();
        DocumentBuilder builder = builderFactory.newDocumentBuilder();
        Document oDocument = builder.parse(new File(itsConfigFile));
        
        //XStream handles the binding from XML to pojo
        XStream oDocumentStream = XmlUtilities.getConverter();
        // The root alias is registered directly because processAnnotations is not called for the
        // wrapper class; this lets the pdrLoader element map to the wrapper.
        oDocumentStream.alias("pdrLoader",pdrLoaderConfigWrapper.class);

        oDocumentStream.processAnnotations(pdrReportTypeConfig.class);
        oDocumentStream.processAnnotations(pdrReportRecord.class);
        oDocumentStream.processAnnotations(pdrReportRecordMapping.class);
        oDocumentStream.processAnnotations(pdrReportRowFilter.class);
        oDocumentStream.processAnnotations(pdrReportColumnTransform.class);
        // Unmarshalling into the existing config_x fills that instance rather than creating a new
        // one.
        oDocumentStream.unmarshal(new DomReader(oDocument),config_x);

		Util_Logger.info(logger,"Loaded "+config_x.Files.size()+" file definitions");
		Util_Logger.info(logger,"Loaded "+config_x.Reports.size()+" report definitions");
		Util_Logger.info(logger,"Loaded "+config_x.RowFilters.size()+" row filter definitions");
		Util_Logger.info(logger,"Loaded "+config_x.ColumnTransforms.size()+" column transform definitions");
		
		//Build the configuration
		config=new pdrConfig();
		
		//Load report config
		Map<String,pdrReportTypeConfig> files=new HashMap<String,pdrReportTypeConfig>(); 
		// Keyed by report type; a duplicate keeps the last entry in file order.
		for (pdrReportTypeConfig rtc:config_x.Files)
		{
			files.put(rtc.getReportType(),rtc); 
		}
		config.setReportTypeConfig(files);
		
		//Load report record config
		Map<String,Map<String,pdrReportRecord>> rrMapX=new HashMap<String,Map<String,pdrReportRecord>>(); 
		for (pdrReportRecord rr:config_x.Reports)
		{
			// Each mapping without a transform type gets a pdrFieldTxNone, so every mapping of a
			// loaded record carries a transform object.
			if (rr.getColumnMapping()!=null)
			{
				for (pdrReportRecordMapping ril:rr.getColumnMapping())
				{
					if (Util.isBlank(ril.getTransformType()))
					{
						ril.setTransform(new pdrFieldTxNone());
					}
				}
			}

			//Add by report key
			String rKey=pdrConfigManager.getInstance().buildReportRecordKey(rr.getReportName(), rr.getReportSubType(), rr.getVersion()); 
			// Same two-level layout as the database provider: report key first, then destination
			// table.
			Map<String,pdrReportRecord> rrMap=rrMapX.get(rKey);  
			if (rrMap==null)
			{
				rrMap=new HashMap<String,pdrReportRecord>(); 
				rrMapX.put(rKey, rrMap); 
			}
			//Add by destination table name
			rrMap.put(rr.getDestinationTable(),rr);
		}
		config.setReportRecordConfig(rrMapX);

		//Load row filter config
		Map<String,pdrReportRowFilter> row_filters=new HashMap<String,pdrReportRowFilter>(); 
		for (pdrReportRowFilter rf:config_x.RowFilters)
		{
			row_filters.put(rf.getType(),rf); 
		}
		config.setRowFilter(row_filters);

		//Load column transform config
		Map<String,pdrReportColumnTransform> col_transforms=new HashMap<String,pdrReportColumnTransform>(); 
		for (pdrReportColumnTransform ct:config_x.ColumnTransforms)
		{
			col_transforms.put(ct.getType(),ct); 
		}
		config.setColumnTransforms(col_transforms);
	}
	catch (Exception e) 
	{
		// Any failure, including a missing or malformed file, returns null.
		Util_Logger.errorNoRaise(logger, e, "Error loading configuration from "+itsConfigFile+": "+e.getMessage()); 
		config=null;
	}
	return config;
}

/**
 * No-op; changes are saved here only when saveConfig rewrites the whole file.
 */
@Override
public void saveReportRecord(String theReportType, pdrReportRecord rr) 
{
}

@Override
public void saveReportTypeConfig(pdrReportTypeConfig rtc) 
{
}

/** Write config back to file */
public void saveConfig(pdrConfig theConfig)
{
	try
	{
		pdrLoaderConfigWrapper config_x=new pdrLoaderConfigWrapper();
		// Records from every report key are flattened into one list; the map keys are not written,
		// because loadConfig rebuilds them from each record's fields.
		config_x.Files.addAll(theConfig.getReportTypeConfig().values()); 
		for (Map<String,pdrReportRecord> rrMap:theConfig.getReportRecordConfig().values())
		{
			config_x.Reports.addAll(rrMap.values()); 
		}
		config_x.RowFilters.addAll(theConfig.getRowFilter().values());
		config_x.ColumnTransforms.addAll(theConfig.getColumnTransforms().values()); 

		// Opening with false truncates the existing file, so the whole configuration is rewritten
		// each time.
		try(FileWriter oXMLFile = new FileWriter(itsConfigFile,false))
		{
			PrettyPrintWriter oWriter = new PrettyPrintWriter(oXMLFile, PrettyPrintWriter.XML_1_1);
	        XStream xstream = XmlUtilities.getConverter();
			xstream.alias("pdrLoader",pdrLoaderConfigWrapper.class);
			xstream.processAnnotations(pdrReportTypeConfig.class);
			xstream.processAnnotations(pdrReportRecord.class);
			xstream.processAnnotations(pdrReportRecordMapping.class);
			xstream.processAnnotations(pdrReportRowFilter.class);
			xstream.processAnnotations(pdrReportColumnTransform.class);
	        xstream.marshal(config_x, oWriter);
		}
	}
   catch(Exception e)
   {
      Util_Logger.errorNoRaise(logger, e, "Error saving configuration to "+itsConfigFile+": "+e.getMessage());
      // Unlike loadConfig, a failed save is rethrown as an unchecked exception so the caller sees
      // it.
      throw new RuntimeException("Error saving configuration to "+itsConfigFile, e);
   }

}


}
