/*
 * Kind of check that raised an event, used by convertToStatus.
 */
package au.com.dorrodor.Common.ValidationModule;

public enum ValidationModuleEventTypeEnum {
    FORMAT, SCHEMA, DATA
}
