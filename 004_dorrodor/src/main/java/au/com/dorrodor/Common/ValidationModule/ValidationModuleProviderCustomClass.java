/*
 * Provider that hands validation to a class named in the library configuration. validate checks
 * that the class loads and implements ValidationModuleInt. The four-argument config creates and
 * configures an instance of that class, and validatePayload forwards each payload to it.
 */
package au.com.dorrodor.Common.ValidationModule;

import au.com.dorrodor.Common.Java.Util;

public class ValidationModuleProviderCustomClass implements ValidationModuleProviderInt, ValidationModuleInt{

    private ValidationModuleInt ValidationModule;
    
    @Override
    public String getId() {
        return "CUSTOM_CLASS";
    }

    @Override
    public void validate(ValidationLibraryConfig c) throws Exception {
    	
    	/*
    	 * Make certain there is a custom class declared
    	 */
        if(Util.isBlank(c.getCustomClass())) {
            throw new Exception("Invalid Validation configuration [" + c.getId() + "] is missing custom class definition");
        }
        
        /*
         * Check custom class can be loaded as we are expecting
         */
        Class customClassType = Class.forName(c.getCustomClass());
        // Class.forName throws if the class cannot be loaded, so only a loadable class reaches
        // this type check.
        if(!ValidationModuleInt.class.isAssignableFrom(customClassType)) {
            throw new Exception("Invalid Validation configurtion [" + c.getId() + "], custom class [" + c.getCustomClass() + "] does not implement interface ValidationModuleInt");
        }
    }
    
    @Override
    public void config(ValidationLibraryConfig theConfig, String theSchemaId, String theSubSchema, String theRulesConfigId) throws Exception {
		// Schema and rule ids are ignored. The named class needs an accessible no-argument
		// constructor, and validatePayload cannot work until this has run.
		ValidationModule = (ValidationModuleInt)Class.forName(theConfig.getCustomClass()).getDeclaredConstructor().newInstance();
		ValidationModule.config(theConfig);
	}
	@Override
	public void config(ValidationLibraryConfig c) {
	}
	@Override
	public ValidationModuleResult validatePayload(ValidationPayload thePayload)	throws Exception {
		return ValidationModule.validatePayload(thePayload);
	}
}
