/*
 * Root model of schema.xml, mapped to the Database element, holding the package header and its
 * ordered changes. Folder and date fields are set by code, not by the XML. The output path is
 * built from the configuration folder and the generated timestamp, so setConfigFolder and
 * setGeneratedDate both need to run before getOutputFolder is used.
 */
package au.com.dorrodor.Pdr.Database.Config;

import au.com.dorrodor.Common.Java.Util;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@XStreamAlias("Database")
@SuppressFBWarnings(
	value   = { "UWF_UNWRITTEN_PUBLIC_OR_PROTECTED_FIELD" },
	justification = "Fields are populated by XML serialisation" 
)

public class DatabaseSchemaConfig
{	
	@XStreamAsAttribute
	public String Version;
	
	private Date    GeneratedDate;
	private String  GeneratedDateStr;
	
	public Package       Package  = new Package();
	public List<Change>  Changes  = new ArrayList<Change>();
	
	public String TablespaceDir;

	public String SchemaManagementTables;
	public String SchemaDataModelTables;
	
	private String SourcePackageFile;
	private String OutputFolder;	
	private String ConfigFolder;
	
	public DatabaseSchemaConfig() 
	{  
	}

	public String getSourcePackageFile()
	{
		return SourcePackageFile;
	}

	public void setSourcePackageFile(String theSourcePackageFile)
	{
		SourcePackageFile = theSourcePackageFile;
	}

	public String getConfigFolder()
	{
		return ConfigFolder;
	}

	public void setConfigFolder(String theOutputFolder)
	{
		ConfigFolder = theOutputFolder;
		
		// Resets the output base to an output subfolder; this overwrites any earlier
		// setOutputFolder value.
		OutputFolder = ConfigFolder + File.separatorChar + "output";
	}
	
	public void setOutputFolder(String theOutputFolder)
	{
		OutputFolder = theOutputFolder;
	}

	@SuppressFBWarnings(
		value   = { "EI_EXPOSE_REP" },
		justification = "Method is called by trusted code" 
	)	
	public void setGeneratedDate(Date theGeneratedDate)
	{
		GeneratedDate    = theGeneratedDate;
		// The stamp uses the yyyyMMddHHmmss pattern, giving 14 digits that sort in time order and
		// become the name of the per-run output folder.
		GeneratedDateStr = Util.dateToStr(GeneratedDate, "yyyyMMddHHmmss");
	}

	public String getOutputFolder()
	{
		// For example, configuration folder /data/pkg gives /data/pkg/output/ followed by the
		// 14-digit stamp.
		return OutputFolder + File.separatorChar + GeneratedDateStr;
	}
	
	@SuppressFBWarnings(
		value   = { "EI_EXPOSE_REP" },
		justification = "Method is called by trusted code" 
	)		
	public Date getGeneratedDate()
	{
		return GeneratedDate;
	}
	
	public String getGeneratedDateStr()
	{
		return GeneratedDateStr;
	}
}
