/*
 * Mutable holder for the parts of a Google request: method, content fields, resource, and maps of
 * headers and query parameters. Both maps start empty and keep their keys sorted, so entries can
 * be added without null checks.
 */
package au.com.dorrodor.Common.FileSystem.Google;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Map;
import java.util.TreeMap;

@SuppressFBWarnings(value="UUF_UNUSED_PUBLIC_OR_PROTECTED_FIELD", justification = "Prefer to capture the entire request structure for possible future use")
class GoogleRequestParameters
{
   public String method;
   public String content_encoding;
   public String content_length;
   public String content_type;
   public String resource;

   public Map<String, String> headers = new TreeMap<String, String>();
   public Map<String, String> parameters = new TreeMap<String, String>();
}
