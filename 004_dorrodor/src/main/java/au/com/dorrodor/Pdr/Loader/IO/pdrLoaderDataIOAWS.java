/*
 * Cloud loader data source named "AWS", with file replacement enabled.
 */
package au.com.dorrodor.Pdr.Loader.IO;

public class pdrLoaderDataIOAWS extends pdrLoaderDataIOCloudBase {

	public pdrLoaderDataIOAWS() {
		super("AWS",/*supportFileReplace*/true);
	}


}
