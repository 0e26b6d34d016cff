/*
 * Cloud loader data source named "AZURE", with file replacement enabled.
 */
package au.com.dorrodor.Pdr.Loader.IO;

public class pdrLoaderDataIOAzure extends pdrLoaderDataIOCloudBase {
	
	public pdrLoaderDataIOAzure() {
		super("AZURE",/*supportFileReplace*/true);
	}

}
