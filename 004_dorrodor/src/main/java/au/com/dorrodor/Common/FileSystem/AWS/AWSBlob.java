package au.com.dorrodor.Common.FileSystem.AWS;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.util.Date;

/**
 * Internal class for deserialising AWS XML response into blob/s
 *
 */
@XStreamAlias("Contents")
class AWSBlob
{
    /**
     * Filled only for CommonPrefixes entries; blank means the entry is an object, not a folder.
     */
    public String Prefix;
    public Date   LastModified;
    public String Key;
    public long   Size;
}
