package au.com.dorrodor.Common.Database;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names the table column a field maps to when the field name differs from it
 * (read by DbHandlerMetadataManager.getMapper).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface DbColumnMapping
{
	/**
	 * The column name. RUNTIME retention is needed because the annotation is read by reflection.
	 */
	String value();
}
