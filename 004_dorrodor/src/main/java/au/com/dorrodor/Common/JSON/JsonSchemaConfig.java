/*
 * Describes one schema set: its id, the local folder holding its files, the base URL served from
 * that folder, and its resource/version/file entries in the order they were added.
 */
package au.com.dorrodor.Common.JSON;

import java.util.ArrayList;
import java.util.List;

public class JsonSchemaConfig
{
	public String Id;
	public String BaseCache;
	public String BaseURL;
	public List<JsonSchemaFile> Files = new ArrayList<JsonSchemaFile>();

	public void addSchemaFile(String theResource, String theVersion, String theFile)
	{
		this.Files.add(new JsonSchemaFile(theResource, theVersion, theFile));
	}

	/**
	 * One schema file entry; JsonSchemaManager expects entries for the same Resource to be
	 * adjacent in Files.
	 */
	static class JsonSchemaFile
	{
		public String Resource;
		public String Version;
		public String File;

		public JsonSchemaFile(String theResource, String theVersion, String theFile)
		{
			Resource = theResource;
			Version = theVersion;
			File = theFile;
		}
	}
}
