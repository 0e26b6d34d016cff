package au.com.dorrodor.Common.FileSystem.AWS;

import java.util.ArrayList;
import java.util.List;

/**
 * Internal class representing a collection of AWS blob retrieved by the web
 * services interface.
 */
class AWSDirectoryWrapper
{
    /**
     * Holds both Contents and CommonPrefixes elements through the implicit collection set up in
     * listFiles.
     */
    public List<AWSBlob> Blobs = new ArrayList<>();
    public boolean IsTruncated;
    public String NextContinuationToken;
}
