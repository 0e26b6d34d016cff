/*
 * Immutable record of one finding raised during validation: the rule that fired, a code, a
 * severity, the kind of check and a description. convertToStatus maps the kind and severity onto
 * the status scale that ValidationModuleResult uses to rank events. The description feeds the
 * result's summary text.
 */
package au.com.dorrodor.Common.ValidationModule;

public class ValidationModuleEvent {

    private final String                      code;
    private final String                      description;
    private final String                      ruleId;
    private final ValidationModuleEventTypeEnum       type;
    private final ValidationModuleSeverityEnum severity;

	public ValidationModuleEvent(String theRuleId, String theCode, ValidationModuleSeverityEnum theSeverity, 
	                  ValidationModuleEventTypeEnum theEventType, String theDescription) {
		ruleId      = theRuleId;
		code        = theCode;
		severity    = theSeverity;
		type        = theEventType;
		description = theDescription;
	}
	public ValidationModuleSeverityEnum getSeverity() {
		return severity;
	}
	public String getDescription() {
		return description;
	}
	public String getCode() {
		return code;
	}
	public ValidationModuleEventTypeEnum getType() {
		return type;
	}
	public ValidationModuleStatusEnum convertToStatus() {
	    // INFO of any kind maps to VALID, and ERROR maps to the kind's failing status. WARNING
	    // maps to DATA_WARNINGS or SCHEMA_WARNING, except for FORMAT, where it maps to
	    // FORMAT_INVALID just like ERROR. For example, SCHEMA with WARNING gives SCHEMA_WARNING,
	    // id 3.
	    switch(type) {
            case DATA:
                switch (severity) {
                    case ERROR:
                        return ValidationModuleStatusEnum.DATA_ERROR;
                    case INFO:
                        return ValidationModuleStatusEnum.VALID;
                    case WARNING:
                        return ValidationModuleStatusEnum.DATA_WARNINGS;
                }
                // Reached only when a severity matches none of the inner cases, which then falls
                // through to UNKNOWN below.
                break;
            case FORMAT:
                switch (severity) {
                    case ERROR:
                        return ValidationModuleStatusEnum.FORMAT_INVALID;
                    case INFO:
                        return ValidationModuleStatusEnum.VALID;
                    case WARNING:
                        return ValidationModuleStatusEnum.FORMAT_INVALID;
                }
                break;
            case SCHEMA:
                switch (severity) {
                    case ERROR:
                        return ValidationModuleStatusEnum.SCHEMA_INVALID;
                    case INFO:
                        return ValidationModuleStatusEnum.VALID;
                    case WARNING:
                        return ValidationModuleStatusEnum.SCHEMA_WARNING;
                }
                break;
            default:
                return ValidationModuleStatusEnum.UNKNOWN;
        }
        return ValidationModuleStatusEnum.UNKNOWN;
	}
    public String getRuleId() {
        return ruleId;
    }	
}
