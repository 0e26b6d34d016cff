/*
 * Validation modes chosen per parameter and switched on by the typed validators.
 */
package au.com.dorrodor.Common.Web;

public enum WebParamValidationEnum {
	NONE,
	PASSTHROUGH,
	DATE,
	DATETIME,
	STR_FILEMASK,
	STR_FILENAME,
	STR_COMMA_DELIMITED_LIST,
	STR_OBJECT_ID,
	STR_HEX_KEY,
	STR_CUSTOM,
	STR_HOSTNAME,
	POSITIVE,
	ZERO_OR_GREATER,
	BOOLEAN;
}
