package au.com.dorrodor.Common.Web;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The class level URL path of a web API handler, prepended to the paths of its GET, POST and
 * DELETE methods; "${name}" segments are path parameters.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface WebPath {
	/**
	 * RUNTIME retention keeps this annotation readable by reflection when handlers are scanned;
	 * changing it would hide the path.
	 */
	public String value();
}
