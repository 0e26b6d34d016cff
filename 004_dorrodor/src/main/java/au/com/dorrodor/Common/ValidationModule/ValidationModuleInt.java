package au.com.dorrodor.Common.ValidationModule;

public interface ValidationModuleInt {
	
	/**
	 * Providers built by the factory are set up through the four-argument provider config instead;
	 * this overload may do nothing.
	 */
	public abstract void config(ValidationLibraryConfig c);
	
	/**
	 * Validates a payload
	 * @param thePayload
	 * @return the validation result
	 * @throws Exception
	 */
	public abstract ValidationModuleResult validatePayload(ValidationPayload thePayload) throws Exception;
}
