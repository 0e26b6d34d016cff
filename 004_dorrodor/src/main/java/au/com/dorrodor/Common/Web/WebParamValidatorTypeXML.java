package au.com.dorrodor.Common.Web;

import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dorrodor.Common.XML.XmlUtilities;

import com.thoughtworks.xstream.XStream;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A parameter validator that deserialises XML into the requested type.
 * 
 * The parameter is validated according to the validationParam and the instance is returned to
 * the calling method.
 * 
 *
 */
public class WebParamValidatorTypeXML extends WebParamValidatorTypeBase {

	private static Logger logger = LoggerFactory.getLogger(WebParamValidatorTypeXML.class);

	/**
	 * Return the supported types.  Type does not include primatives (eg String, not string), so that
	 * we have type visibility to all types of objects.
	 * 
	 * @return
	 */
	@Override
	public List<String> getTypes() {
		// This is a custom type
		return null;
	}

	
	/**
	 * Validate the parameter.
	 * 
	 * @param theValue the object to pass
	 * @param theValidator the configuration for the validator
	 * @return the object. if null, the object is not mandatory and you should check before calling the getter.
	 * @throws WebParamException
	 */
	@Override
	public Object validate(String theValue, WebParamValidationConfig theValidator) throws WebParamException, IllegalArgumentException {

		// The base class applies the mandatory rule before any XML is parsed.
		String rawValue = (String)super.validate(theValue, theValidator);
		Object result = null;
		
		// Validate Parameter	
		if (!Util.isBlank(rawValue)) {
			try {
				if (logger.isDebugEnabled()) Util_Logger.debug(logger, "Deserialising XML from: " + rawValue);
				XStream xs = XmlUtilities.getConverter();
				// Restrict deserialisation to the requested type and its package
				Class<?> type = theValidator.getType();
				// The default security rules go on first, then only the requested type hierarchy
				// and its package tree are allowed.
				XStream.setupDefaultSecurity(xs);
				xs.allowTypeHierarchy(type);
				// Classes in the default package have no Package object, so the wildcard rule is
				// skipped for them.
				if (type.getPackage() != null) {
					// ".**" also matches subpackages, so nested model classes in the same package
					// tree can be deserialised.
					xs.allowTypesByWildcard(new String[] { type.getPackage().getName() + ".**" });
				}
				// Enable annotations
				xs.processAnnotations(type);
				// Deserialise to class
				result = xs.fromXML(rawValue);
			} catch (Exception ex) {
				// Any parse or security rejection is reported as a request error; the cause is not
				// kept.
				throw new WebParamException("Invalid XML POST with value ["+ rawValue +"], aborting request");
			}
		}
		return result;

	}



}
