/*
 * Runtime-visible parameter annotation declaring a handler argument's source, validator class
 * (none by default), validation mode, mandatory flag, default value and regex, matching the
 * settings WebParamValidationConfig holds.
 */
package au.com.dorrodor.Common.Web;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface WebParam {
	public String source() default "";
	public Class<? extends WebParamValidatorTypeInt> validator() default WebParamValidatorTypeNone.class;
	public WebParamValidationEnum validatorParam() default WebParamValidationEnum.NONE;
	public boolean mandatory() default false;
	public String defaultValue() default "";
	public String regex() default "";
}
