package au.com.dorrodor.Pdr.Loader.IO;

/**
 *  <p>
 *   Google implementation of pdrLoaderDataIOInt interface. 
 *  </p>
 */
public class pdrLoaderDataIOGoogle extends pdrLoaderDataIOCloudBase {

  public pdrLoaderDataIOGoogle() {
    // Every remote file is requeued through the shared cloud polling and archive logic; only the
    // protocol name differs.
    super("GOOGLE", true);
  }
}
