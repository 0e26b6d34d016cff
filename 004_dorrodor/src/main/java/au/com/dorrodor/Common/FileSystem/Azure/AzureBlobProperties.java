/*
 * Carries a blob's modification time, content type and byte length; the aliases match hyphenated
 * element names.
 */
package au.com.dorrodor.Common.FileSystem.Azure;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.util.Date;

class AzureBlobProperties
{
    @XStreamAlias("Last-Modified")
    public Date LastModified;

    @XStreamAlias("Content-Type")
    public String ContentType;

    @XStreamAlias("Content-Length")
    public long ContentLength;
}
