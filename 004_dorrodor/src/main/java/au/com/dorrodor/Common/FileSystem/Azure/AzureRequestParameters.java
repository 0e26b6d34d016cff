/*
 * Mutable holder for the parts of one Azure request: the method, standard header values, the
 * resource, and extra headers and parameters.
 */
package au.com.dorrodor.Common.FileSystem.Azure;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Map;
import java.util.TreeMap;

@SuppressFBWarnings({"UUF_UNUSED_PUBLIC_OR_PROTECTED_FIELD", "UWF_UNWRITTEN_PUBLIC_OR_PROTECTED_FIELD"})
class AzureRequestParameters
{
    public String method;
    public String content_encoding;
    public String content_language;
    public String content_length;
    public String md5;
    public String content_type;
    public String legacy_date;
    public String if_modified_since;
    public String if_match;
    public String if_none_match;
    public String if_unmodified_since;
    public String range;
    public String resource;
    // TreeMap keeps both maps sorted by key, so iteration is in name order and a repeated key
    // overwrites the earlier value.
    public Map<String,String> headers = new TreeMap<String,String>();
    public Map<String,String> parameters = new TreeMap<String,String>();
}
