/*
 * Plain data holder carrying a single string Id for JSON output.
 */
package au.com.dorrodor.Pdr.Loader.API;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

@SuppressFBWarnings(value = "URF_UNREAD_PUBLIC_OR_PROTECTED_FIELD", justification="Fields are accessed by JSON serialisation")
class diFile {
	public String Id;
}
