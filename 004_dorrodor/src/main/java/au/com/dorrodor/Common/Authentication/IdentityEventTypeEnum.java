/*
 * Kinds of identity event; recordUserEvent stores the constant's name as the audit EventType.
 */
package au.com.dorrodor.Common.Authentication;

public enum IdentityEventTypeEnum {
	LOGIN,
	PASSWORD_CHANGE,
	LOGOUT,
	TIMEOUT
}
