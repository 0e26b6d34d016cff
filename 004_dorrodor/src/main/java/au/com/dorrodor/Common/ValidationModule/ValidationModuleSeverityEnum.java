/*
 * How serious an event is; convertToStatus ranks it by kind.
 */
package au.com.dorrodor.Common.ValidationModule;

public enum ValidationModuleSeverityEnum {
	ERROR, WARNING, INFO
}
