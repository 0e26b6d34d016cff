/*
 * Contract for providers: an id for lookup, a settings check, and per-payload configuration.
 */
package au.com.dorrodor.Common.ValidationModule;

public interface ValidationModuleProviderInt {

	public String getId();
	public void validate(ValidationLibraryConfig c) throws Exception;
	public void config(ValidationLibraryConfig c, String theSchemaId, String theSubSchema, String theRulesConfigId) throws Exception;
}
