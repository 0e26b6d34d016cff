/*
 * Request body serialised to JSON for the GraphQL endpoint; the shown callers set only query,
 * leaving variables empty.
 */
package au.com.dorrodor.Common.FileSystem;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.HashMap;
import java.util.Map;

@SuppressFBWarnings(value = "URF_UNREAD_PUBLIC_OR_PROTECTED_FIELD", justification = "Properties are used in web service API call")
public class fsGraphQLPayload {
	public String operationName;
	public String query;
	public Map<String, String> variables = new HashMap<>();
}
