package au.com.dorrodor.Common.Web;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Specify the MIME Content Type attributes for the data returned
 *
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface WebContent {

	/** Well known MIME content types */
	public static enum MediaType {
		TEXT_PLAIN ("text/plain"),
		TEXT_XML  ("text/xml"),
		TEXT_CSV  ("text/csv"),
		TEXT_HTML  ("text/html"),
		TEXT_CSS   ("text/css"),
		IMAGE_PNG  ("image/png"),
		IMAGE_JPG  ("image/jpeg"),
		IMAGE_SVG  ("image/svg+xml"),
		APPLICATION_ZIP ("application/zip"),
		APPLICATION_JSON  ("application/json"),
		APPLICATION_OCTET_STREAM  ("application/octet-stream"),
		APPLICATION_JAVASCRIPT  ("application/javascript"),
		APPLICATION_X_WWW_FORM_URL_ENCODED  ("application/x-www-form-urlencoded"),
		/**
		 * The label is the exact text used as the Content-Type value.
		 */
		APPLICATION_X_AMZ_JSON_1dot1  ("application/x-amz-json-1.1")
		;
		
		/** MIME type string */
		public final String label;

		/**
		 * Constructor
		 *  
		 * @param theLabel		MIME type string
		 */
		private MediaType(String theLabel) {
		    this.label = theLabel;
		} // MediaType
		
		/**
		 * Convert a string to the calling enum declaration
		 * 
		 * @param label			The string to convert
		 * @return			The enum
		 */
		public static MediaType getEnumByString(String label) {
		    // This is a linear, case-sensitive exact match on the label. It returns null when
		    // nothing matches, including for a null label.
		    for(MediaType param : MediaType.values()) {
		        if(param.label.equals(label)) {
		        	return param;
		        }
		    }
		    return null;
		}

	} // MediaType

	/**
	 * Actual Content Type used for this data response 
	 *  
	 * @return		The data's actual Content Type
	 */
	public MediaType value() default MediaType.TEXT_PLAIN;
	
} // WebContent
