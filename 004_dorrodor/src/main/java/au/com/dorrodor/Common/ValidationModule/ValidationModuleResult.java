/*
 * Collects the events and rules from validating one payload, and keeps an overall status that only
 * moves up the status scale as events arrive. Validation code adds events and then calls
 * completedValidation, after which isValid and getSummary report the outcome. appendEvents merges
 * another result's events through the same ranking.
 */
package au.com.dorrodor.Common.ValidationModule;

import java.util.ArrayList;
import java.util.List;

public class ValidationModuleResult {

    private String                  sourceFile;
    private ValidationModuleStatusEnum  status;
    private List<ValidationModuleEvent> events;
    private List<ValidationRuleInt> rules;
    public ValidationModuleResult(ValidationPayload thePayload) {
        sourceFile  = thePayload.getFilename();
        status      = ValidationModuleStatusEnum.UNKNOWN;
        events      = new ArrayList<ValidationModuleEvent>();
        rules       = new ArrayList<ValidationRuleInt>();
    }
    
    public String getSourceFile() {
        return sourceFile;
    }
    public ValidationModuleStatusEnum getValidationStatus() {
        return status;
    }
    public boolean isValid() {
        return status == ValidationModuleStatusEnum.VALID;
    }
    public void addRule(ValidationRuleInt theRule) {
        rules.add(theRule);
    }
    public List<ValidationRuleInt> getRules() {
        return rules;
    }
    public void addEvent(ValidationModuleEvent e) {
        // Status keeps the highest status id seen. For example, a DATA WARNING (2) after a FORMAT
        // ERROR (6) leaves FORMAT_INVALID, and an INFO event alone sets VALID.
        events.add(e);
        
        /*
         * Adjust status if more severe
         */
        ValidationModuleStatusEnum vmse = e.convertToStatus();
        if(vmse.getStatusId() > status.getStatusId()) {
            status = vmse;
        }
    }
    public void completedValidation() {
        // Only a result that no event has raised is still UNKNOWN, so this never overrides a
        // warning or error.
        if(status == ValidationModuleStatusEnum.UNKNOWN ) {
            status = ValidationModuleStatusEnum.VALID;
        }
    }
    public List<ValidationModuleEvent> getEvents() {
        return events;
    }
    
    private String getSummaryForStatus(ValidationModuleStatusEnum theStatus) {
        // Counts only events whose own status equals the given one, so lower-ranked events are not
        // mentioned. For example, two DATA ERROR events give "detected 2 issues, first is"
        // followed by the first event's description.
        List<ValidationModuleEvent> list = new ArrayList<ValidationModuleEvent>();
        for(ValidationModuleEvent e: events) {
            if(e.convertToStatus() == theStatus) {
                list.add(e);
            }
        }
        
        if(list.isEmpty()) {
            return "reason not reported";
        }
        else {
            if(list.size() == 1) {
                return "issue is " + list.get(0).getDescription();
            }
            else {
                return "detected " + list.size() + " issues, first is " + list.get(0).getDescription();
            }
        }
    }
    public String getSummary() {
        // UNKNOWN falls to the default and throws, so completedValidation must run before this.
        switch(getValidationStatus()) {
            case VALID:
                return "Valid";
            case DATA_WARNINGS:
                return "Valid with data warnings, " + getSummaryForStatus(getValidationStatus());
            case DATA_ERROR:
                return "Invalid with data errors, " + getSummaryForStatus(getValidationStatus());
            case SCHEMA_WARNING:
                return "Valid with schema warnings, " + getSummaryForStatus(getValidationStatus());
            case SCHEMA_INVALID:
                return "Invalid with schema errors, " + getSummaryForStatus(getValidationStatus());
            case FORMAT_INVALID:
                return "Invalid data format, " + getSummaryForStatus(getValidationStatus());
            default:
                throw new RuntimeException("Unhandled schema validation module status [" + getValidationStatus().toString() + "]");
        }
    }
    public void appendEvents(ValidationModuleResult vmr) {
        // Events are re-ranked through addEvent; the other result's rules and source file are not
        // copied.
        if(vmr.events != null) {
            for(ValidationModuleEvent vme: vmr.events) {
                addEvent(vme);
            }
        }
    }
}
