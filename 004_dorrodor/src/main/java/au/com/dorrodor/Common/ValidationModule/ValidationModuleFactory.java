/*
 * Process-wide registry that turns validation library configurations into ready-to-use validation
 * modules. Providers are prototype objects keyed by their id, and library configurations are keyed
 * by their Id, both in case-insensitive maps. The order of use is: configure registers the
 * libraries, validate checks each library's provider and rate limit, and getValidationProvider is
 * then called per payload. That call resolves schema and rule ids from the payload's parameters
 * and returns a fresh, configured provider instance.
 */
package au.com.dorrodor.Common.ValidationModule;

import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.Application.ConfigTokenResolver;
import au.com.dorrodor.Common.Application.ConfigurationManager;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dorrodor.Common.Web.WebServerRateLimitManager;

import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ValidationModuleFactory {

    /**
     * Provider IDs
     */
    public static final String                      PROVIDER_CUSTOM_CLASS = "CUSTOM_CLASS";
    /**
     * These match the ids returned by the two built-in providers that the constructor registers.
     */
    public static final String                      PROVIDER_NONE         = "NONE";

    private static Logger logger = LoggerFactory.getLogger(ValidationModuleFactory.class);

    /**
     * Prototype provider per id; the two get methods hand out new instances of these classes,
     * never the objects themselves.
     */
    private Map<String, ValidationModuleProviderInt> itsValidatorProviders;
    /**
     * Library configurations by Id. Only configure adds entries and nothing removes them, so a
     * second configure call adds to the first call's entries and replaces any with the same Id.
     */
    private Map<String, ValidationLibraryConfig>      itsValidationConfig;

    private ValidationModulesConfig                   config;
    
    
    /**
     * Private constructor
     */
    private ValidationModuleFactory() {
        // Case-insensitive ordering makes lookups ignore case, so a config naming custom_class
        // still finds CUSTOM_CLASS.
        itsValidatorProviders = new TreeMap<String, ValidationModuleProviderInt>(String.CASE_INSENSITIVE_ORDER);
        itsValidationConfig   = new TreeMap<String, ValidationLibraryConfig>(String.CASE_INSENSITIVE_ORDER);
        
        /*
         * Register default providers
         */
        registorValidationProvider(new ValidationModuleProviderCustomClass());
        registorValidationProvider(new ValidationModuleProviderNone());
    }

    /**
     * Singleton
     */
    private static class SingletonHolder {
        /**
         * The holder class defers building the factory, and registering the built-in providers,
         * until getInstance is first called; JVM class initialisation makes that happen once.
         */
        private static ValidationModuleFactory instance = new ValidationModuleFactory();
    }

    /**
     * Singleton
     * 
     * @return the shared factory instance
     */
    public static ValidationModuleFactory getInstance() {
        return SingletonHolder.instance;
    }

    /**
     * Register a schema validation provider
     * 
     * @param theValidator
     */
    public void registorValidationProvider(ValidationModuleProviderInt theValidator) {
        // A provider whose id is already present replaces the earlier one, the built-ins included.
        itsValidatorProviders.put(theValidator.getId(), theValidator);
    }

    /**
     * Configure validation modules
     * 
     * @param vmc
     * @throws Exception
     */
    public void configure(ValidationModulesConfig vmc) throws Exception {
        /*
         * Configurations
         */
        this.config = vmc;
        // A null config is stored and registers nothing. validate must then not be called, because
        // it reads the stored config's library list.
        if(vmc != null) {
            for (ValidationLibraryConfig c : vmc.ValidationLibraries) {
                if(Util.isBlank(c.getId())) {
                    throw new Exception("Validation module is missing Id definition");
                }
                // Without a custom class, a library must name both a provider and a rule lookup
                // expression, because getValidationProvider resolves the rule id from that
                // expression for every non-custom provider.
                if (Util.isBlank(c.getCustomClass())) {
                    if (Util.isBlank(c.getProvider())) {
                        throw new Exception("Missing provider definition for validation module configuration [" + c.getId()
                                + "]");
                    }
                    if (Util.isBlank(c.getRuleLookupExpression())) {
                        throw new Exception("Missing rule lookup expression for validation module configuration ["
                                + c.getId() + "]");
                    }
                }
                else {
                    // Any configured Provider is overwritten, so the library is served by whatever
                    // provider is registered as CUSTOM_CLASS.
                    c.setProvider(PROVIDER_CUSTOM_CLASS);
                }

                /*
                 * Register configuration
                 */
                itsValidationConfig.put(c.getId(), c);
                Util_Logger.info(logger, "Registered validation module configuration [%s]", c.getId());
            }
        }
    }    
    /**
     * Must run after configure with a non-null config. It checks libraries in list order and stops
     * at the first failure with an exception naming that library.
     */
    public void validate() throws Exception {
    	
    	/*
         * Do simple validation on config
         */
    	if(config.ValidationLibraries != null) {
    		for(ValidationLibraryConfig c: config.ValidationLibraries) {
    			// Provider ids are read after configure's custom class override, so a library with
    			// a custom class is checked against CUSTOM_CLASS.
    			if(!itsValidatorProviders.containsKey(c.getProvider())){
    				throw new Exception("Invalid provider [" + c.getProvider()+ "] for validation module configuration [" + c.getId() + "]");
    			}
    			
    			/*
    			 * Check rate limit
    			 */
    			if(!Util.isBlank(c.getRequestRateLimit()) && !WebServerRateLimitManager.getInstance().hasFilter(c.getRequestRateLimit())) {
                    // Reached when a limit is named but WebServerRateLimitManager has no filter by
                    // that name. Blank limits are not checked, so named filters must be set up
                    // before validate runs.
                    throw new Exception("Invalid request rate limit [" + c.getRequestRateLimit()+ "] for validation module configuration [" + c.getId() + "]");	
    			}
    			
    			/*
    			 * Initialise provider for use
    			 */
    			ValidationModuleProviderInt vmpi = itsValidatorProviders.get(c.getProvider());
                if(vmpi == null){
                    throw new Exception("Unable to extract provider [" + c.getProvider()+ "] for validation module configuration [" + c.getId() + "]");
                }
                // The shared prototype checks the library's settings itself; for CUSTOM_CLASS this
                // loads the named class.
                vmpi.validate(c);
                
                Util_Logger.info(logger,"Completed initialisation of validation module for configuration [%s]",c.getId());
    		}
    	}
    }
    
    /**
     * Validate configuration exists for the library
     * @param theConfigId
     * @return true if a configuration is registered for the id
     */
    public boolean hasValidationProvider(String theConfigId) {
    	// Checks for a registered library configuration with that Id, ignoring case, not for a
    	// provider.
    	return (itsValidationConfig.get(theConfigId) != null);
    }
    
    /**
     * Get a validation provider by its type/ID
     * @param theId
     * @return a new instance of the registered provider
     * @throws Exception 
     */
    public ValidationModuleProviderInt getValidationProviderById(String theId) throws Exception{
    	
		ValidationModuleProviderInt vmpi = itsValidatorProviders.get(theId);
    	if(vmpi == null) {
    		throw new Exception("No validation provider registered with Id [" + theId + "]");
    	}
        // Each call creates an instance of the registered object's class through its no-argument
        // constructor, so every provider class needs one and each caller gets a separate instance.
        return (ValidationModuleProviderInt)vmpi.getClass().getDeclaredConstructor().newInstance();
    }
    
    /**
     * Extract a specific validation module by its configuration ID
     * @param theConfigId
     * @param thePayload
     * @return a configured validation module
     * @throws Exception 
     */
    public ValidationModuleInt getValidationProvider(String theConfigId, ValidationPayload thePayload) throws Exception{

    	/*
    	 * First locate the configuration
    	 */
    	ValidationLibraryConfig c = itsValidationConfig.get(theConfigId);
    	if(c == null){
    		throw new Exception("No configuration registered for validation module [" + theConfigId + "]");
    	}
		ValidationModuleProviderInt vmpi =itsValidatorProviders.get(c.getProvider());

		if(vmpi != null){
	    	/*
	    	 * Derive the sub schema for the specific document
	    	 */
	    	String schemaConfig = c.getSchemaConfig();
	    	String subSchema    = null;
	    	// Custom class providers skip the schema lookup. For other providers, a blank
	    	// expression leaves subSchema null, while schemaConfig is passed through unchanged.
	    	if(!c.getProvider().equalsIgnoreCase(PROVIDER_CUSTOM_CLASS) && !Util.isBlank(c.getSchemaLookupExpression())) {
	            subSchema = ConfigTokenResolver.process(c.getSchemaLookupExpression(),thePayload.getParameters());
	            Util_Logger.info(logger, "Derived sub schema as [%s] for [%s]",subSchema,thePayload.getFilename());
	    	}
			
			/*
			 * Derive the rules configuration id for validation
			 */
			String rulesConfigId = null;
			if(!c.getProvider().equalsIgnoreCase(PROVIDER_CUSTOM_CLASS)) {
    			try {
                    // The expression is filled from the payload's parameters; a failure is
                    // rethrown unless SkipIfNotDefined is true.
                    rulesConfigId = ConfigTokenResolver.process(c.getRuleLookupExpression(),thePayload.getParameters());
                    Util_Logger.info(logger, "Derived rule id lookup as [%s] for [%s]",rulesConfigId,thePayload.getFilename());
    			}
    			catch(Exception e) {
    			    // Null and false both rethrow; only true, which setDefaultValues supplies when
    			    // the flag is unset, reaches the fallback.
    			    if(c.getSkipIfNotDefined() == null) {
                        throw e;
    			    }
    			    else {
                        if(!c.getSkipIfNotDefined()) {
                            throw e;
                        }
    			    }
    			    
    			    /*
    			     * Use the none provider when no rules configuration has been defined
    			     */
                    return new ValidationModuleProviderNone();
    			}
			}

			/*
			 * Instantiate a new provider instance
			 */
            ValidationModuleProviderInt i = (ValidationModuleProviderInt) vmpi.getClass().getDeclaredConstructor().newInstance();
            // The new instance receives the library config, the unchanged schemaConfig, the
            // derived sub schema and the rules id; for CUSTOM_CLASS the last two are null.
            i.config(c, schemaConfig, subSchema, rulesConfigId);
            // The cast requires provider classes to implement ValidationModuleInt as well; both
            // built-in providers do.
            return (ValidationModuleInt)i;
		}
		throw new Exception("Unable to extract provider [" + c.getProvider()+ "] for validation module configuration [" + theConfigId + "]");
    }
        
    /**
     * Static helper method to config a validation library consistently
     * based on properties
     * @param p
     * @param theConfigPrefix
     * @return the loaded configuration
     * @throws ApplicationException
     */
    public static ValidationModulesConfig loadConfigFromProperties(Properties p, String theConfigPrefix) throws ApplicationException {
    	// Every key is built from the prefix. For example, with prefix app and
    	// app_validation_modules set to a,b, it reads app_validation_module_a_provider,
    	// app_validation_module_b_provider and so on.
    	ValidationModulesConfig config = new ValidationModulesConfig();
    	config.RulesCacheRefreshSecs       = ConfigurationManager.getPropertyInt(p,     theConfigPrefix + "_validation_rules_refresh_secs",null);
        config.TemplateFolder              = ConfigurationManager.getProperty(p,        theConfigPrefix + "_validation_rules_template_folder",null);

        String property = ConfigurationManager.getProperty(p, theConfigPrefix + "_validation_modules", null);
        if (!Util.isBlank(property)) {
            for (String id : Util.getColumns(property, ',')) {
                // Blank entries in the list are skipped rather than registered with an empty Id.
                if (!Util.isBlank(id)) {
                    ValidationLibraryConfig l = new ValidationLibraryConfig();
                    l.setId(id);
                    l.setProvider(ConfigurationManager.getProperty(p, theConfigPrefix + "_validation_module_" + id + "_provider"));
                    l.setRulesBaseFolder(ConfigurationManager.getProperty(p, theConfigPrefix + "_validation_module_" + id + "_rules_base_folder"));
                    l.setRulesDefinitionPrefix(ConfigurationManager.getProperty(p, theConfigPrefix + "_validation_module_" + id + "_rules_file_prefix",null));
                    l.setRuleLookupExpression(ConfigurationManager.getProperty(p, theConfigPrefix + "_validation_module_" + id + "_rule_lookup_expression"));
                    l.setSchemaConfig(ConfigurationManager.getProperty(p, theConfigPrefix + "_validation_module_" + id + "_schema_config",null));
                    l.setSchemaLookupExpression(ConfigurationManager.getProperty(p, theConfigPrefix +  "_validation_module_" + id + "_schema_lookup_expression",null));
                    l.setSkipIfNotDefined(ConfigurationManager.getPropertyBoolean(p, theConfigPrefix +  "_validation_module_" + id + "_skip_if_not_defined", null));
                    l.setCustomClass(ConfigurationManager.getProperty(p, theConfigPrefix + "_validation_module_" + id + "_custom_class",null));
                    l.setRequestRateLimit(ConfigurationManager.getProperty(p, theConfigPrefix + "_validation_module_" + id + "_request_rate_limit",null));
                    l.setSamplesFolder(ConfigurationManager.getProperty(p, theConfigPrefix + "_validation_module_" + id + "_samples_folder"));                  
                    // Defaults are applied per library, matching the XStream readResolve path, so
                    // SkipIfNotDefined becomes true unless its property supplied a value.
                    l.setDefaultValues();
                    config.ValidationLibraries.add(l);
                }
            }
        }
        config.setDefaultValues();
        return config;
    }

    /**
     * Get the last instantiated config
     * @return the last configuration passed to configure
     */
    public ValidationModulesConfig getConfiguration() {
        // Returns whatever configure last stored, or null before the first call.
        return config;
    }
}
