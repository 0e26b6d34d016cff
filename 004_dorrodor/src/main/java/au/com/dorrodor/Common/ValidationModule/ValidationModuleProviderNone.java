/*
 * Provider that performs no checks. The factory registers it as NONE and returns a new one when a
 * rule id cannot be resolved and skipping is allowed.
 */
package au.com.dorrodor.Common.ValidationModule;

public class ValidationModuleProviderNone implements ValidationModuleProviderInt, ValidationModuleInt{

    
    @Override
    public String getId() {
        return "NONE";
    }

    @Override
    public void validate(ValidationLibraryConfig c) throws Exception {
        /*
         * Nothing to do
         */
    }
    
    @Override
    public void config(ValidationLibraryConfig theConfig, String theSchemaId, String theSubSchema, String theRulesConfigId) throws Exception {
      /*
       * Nothing to do
       */
    }
    
    @Override
    public void config(ValidationLibraryConfig c) {
    	/*
    	 * Nothing to do
    	 */
    }

    @Override
    public ValidationModuleResult validatePayload(ValidationPayload thePayload) throws Exception {
        // With no events added, completedValidation turns UNKNOWN into VALID, so every payload
        // passes.
        ValidationModuleResult result = new ValidationModuleResult(thePayload); 
        result.completedValidation();
        return result;
    }
}
