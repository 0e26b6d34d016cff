/*
 * One blob entry from a listing, holding its name and property values.
 */
package au.com.dorrodor.Common.FileSystem.Azure;

import com.thoughtworks.xstream.annotations.XStreamAlias;

@XStreamAlias("Blob")
class AzureBlob
{
    public String Name;
    public AzureBlobProperties Properties;
}
