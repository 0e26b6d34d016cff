/*
 * Holds the settings for one validation library, filled either from properties by the factory's
 * loader or from XML through XStream under the element ValidationLibrary. The factory keys
 * libraries by Id and picks a provider from Provider. It resolves the schema and rule lookup
 * expressions against each payload's parameters, and checks RequestRateLimit against the web
 * server rate limit filters. Both load paths end by applying defaults, so SkipIfNotDefined is true
 * unless it was given.
 */
package au.com.dorrodor.Common.ValidationModule;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.io.ObjectStreamException;

@XStreamAlias("ValidationLibrary")
public class ValidationLibraryConfig {
    private String Id;
    private String Provider;
    private String SchemaConfig;
    private String SchemaLookupExpression; 
    private String RulesBaseFolder;
    private String RulesDefinitionPrefix;
    private String RuleLookupExpression;
    /**
     * When true, a failure to resolve the rule lookup expression makes the factory return the
     * no-op provider instead of rethrowing; null or false rethrows.
     */
    private Boolean SkipIfNotDefined;
    /**
     * A non-blank value makes the factory overwrite Provider with CUSTOM_CLASS during configure,
     * whatever Provider held.
     */
    private String CustomClass;
    private String RequestRateLimit;
    private String SamplesFolder;
    
    public String getId() {
        return Id;
    }
    public void setId(String id) {
        Id = id;
    }
    public String getProvider() {
        return Provider;
    }
    public void setProvider(String provider) {
        Provider = provider;
    }
    public String getRulesBaseFolder() {
        return RulesBaseFolder;
    }
    public void setRulesBaseFolder(String rulesBaseFolder) {
        RulesBaseFolder = rulesBaseFolder;
    }
    public String getSchemaConfig() {
        return SchemaConfig;
    }
    public void setSchemaConfig(String rulesSchema) {
        this.SchemaConfig = rulesSchema;
    }    
    public String getRulesDefinitionPrefix() {
        return RulesDefinitionPrefix;
    }
    public void setRulesDefinitionPrefix(String rulesDefinitionPrefix) {
        RulesDefinitionPrefix = rulesDefinitionPrefix;
    }
    public String getRuleLookupExpression() {
        return RuleLookupExpression;
    }
    public void setRuleLookupExpression(String ruleLookupExpression) {
        RuleLookupExpression = ruleLookupExpression;
    }
    public String getSchemaLookupExpression() {
        return SchemaLookupExpression;
    }
    public void setSchemaLookupExpression(String schemaLookupExpression) {
        SchemaLookupExpression = schemaLookupExpression;
    }
    public Boolean getSkipIfNotDefined() {
        return SkipIfNotDefined;
    }
    public void setSkipIfNotDefined(Boolean skipIfNotDefined) {
        SkipIfNotDefined = skipIfNotDefined;
    }
    public String getCustomClass() {
        return CustomClass;
    }
    public void setCustomClass(String customClass) {
        CustomClass = customClass;
    }
    public String getRequestRateLimit() {
        return RequestRateLimit;
    }
    public void setRequestRateLimit(String requestRateLimit) {
        RequestRateLimit = requestRateLimit;
    }
    public String getSamplesFolder() {
        return SamplesFolder;
    }
    public void setSamplesFolder(String samplesFolder) {
        SamplesFolder = samplesFolder;
    }
    public void setDefaultValues() {
        // Only a null flag is filled in, so an explicit false read from the source is kept.
        if (SkipIfNotDefined == null) {
            SkipIfNotDefined = true;
        }
    }
    
    /**
     * Used for XStream to hook into object initialisation on deserialisation
     * @return this instance with default values applied
     * @throws ObjectStreamException
     */
    protected Object readResolve() throws ObjectStreamException {
        // XStream calls readResolve on each unmarshalled instance, so a missing SkipIfNotDefined
        // element still ends up true.
        this.setDefaultValues();
        return this;
    }
}
