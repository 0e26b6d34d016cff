package au.com.dorrodor.Common.Web;

import au.com.dorrodor.Common.Java.ObjectUtilities;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class wraps web API handler classes and provides reflection
 * and validation logic to assist the modular and consistent development
 * of web APIs. 
 * <br><br>This class optionally accepts the following annotation and fields:
 * <ul>
 * <li><b>WebPath</b>: defines a common class level URL path fragment, ie <b>common/path</b> (will be prepended to GET/POST/DELETE method level paths)
 * <li><b>URL</b>: optionally capture class incoming URL, String
 * <li><b>Params</b>: optionally capture class incoming URL parameters, Map&lt;String,String&gt;
 * <li><b>UUID</b>: optionally capture request UUID, String
 * <li><b>SessionKey</b>: optionally capture authenticated session key, String
 * </ul>
 * 
 * This class requires implementations of WebHandlerAPI to implement compliant methods
 * in the following formats. Methods must use the following annotations:
 * <ul>
 * <li><b>WebPOST</b>: for HTTP POST methods
 * <li><b>WebGET</b>: for HTTP GET methods
 * <li><b>WebDELETE</b>: for HTTP DELETE methods
 * </ul>
 * 
 */
public final class WebHandlerAPIWrapper {

    private static Logger logger = LoggerFactory.getLogger(WebHandlerAPIWrapper.class);

    public Class<?>                                     Handler;
    
    public Field                                        fieldURL;               // optional String field for getting incoming request URL    
    public Field                                        fieldParams;            // optional Map<String,String> field for getting captured URL parameters    
    public Field                                        fieldUUID;              // optional String field for getting request UUID   
    public Field                                        fieldSessionKey;        // optional String field for getting authenticated session key

    // method caches
    private Map<String, WebHandlerAPIWrapperMethod>     getMethods = new HashMap<>();
    private Map<String, WebHandlerAPIWrapperMethod>     postMethods = new HashMap<>();
    private Map<String, WebHandlerAPIWrapperMethod>     deleteMethods = new HashMap<>();

    /**
     * Instantiate a new API wrapper
     * @param clazz Class that implements WebHandlerAPI to be evaluated
     */
    @SuppressFBWarnings(value = "DM_EXIT", 
                 justification = "Exits if a fatal configuration error is detected")
    public WebHandlerAPIWrapper(final Class<?> clazz) {
        
        String ClassPath = "";
        boolean success = true;

        if (clazz.isAnnotationPresent(WebPath.class)) {
            ClassPath = clazz.getAnnotation(WebPath.class).value();
        }
    
        // iterate through all of the declared methods in the handler
        for (final Method m : clazz.getDeclaredMethods()) {
            
            WebHandlerAPIWrapperMethod wm = null;
            
            // for all GET methods
            if (m.isAnnotationPresent(WebGET.class)) {

                Util_Logger.debug(logger, "Detected Web API GET endpoint at method " + m.getName());

                // establish GET config for the API endpoint
                final WebGET annotation = m.getAnnotation(WebGET.class);            
                wm = new WebHandlerAPIWrapperMethod();
                wm.auth = annotation.Authentication();
                wm.AuthContext = annotation.AuthContext();
                wm.AdminAccessOnly = annotation.AdminAccessOnly();
                wm.returnCode = annotation.returnCode();
                wm.action = annotation.Action();
                wm.method = m;
                wm.clazz = clazz;
                wm.setPath(concatPath(ClassPath, annotation.Path()));
                
                if (m.isAnnotationPresent(WebContent.class)) {
                    wm.contentType = m.getAnnotation(WebContent.class).value().toString();
                }

                // check method parameters are valid configurations
                if (!checkMethodParameters(wm, clazz)) {
                    success = false;
                }  
                
                // A duplicate GET path replaces the earlier entry and is only logged; unlike POST
                // and DELETE it does not set success to false, so startup continues with the later
                // method.
                if (getMethods.put(wm.path, wm) != null) {
                    Util_Logger.errorNoRaise(logger, "Detected duplicate GET path " + wm.path + " in web handler " + clazz.getName());
                }
            }
            
            if (m.isAnnotationPresent(WebPOST.class)) {

                Util_Logger.debug(logger, "Detected Web API POST endpoint at method " + m.getName());

                // establish POST config for the API endpoint
                final WebPOST annotation = m.getAnnotation(WebPOST.class);
                wm = new WebHandlerAPIWrapperMethod();
                // setPath is called before the other fields are set, unlike the GET branch; the
                // order does not matter because setPath touches only path fields.
                wm.setPath(concatPath(ClassPath, annotation.Path()));
                wm.auth = annotation.Authentication();
                wm.AuthContext = annotation.AuthContext();
                wm.AdminAccessOnly = annotation.AdminAccessOnly();
                wm.returnCode = annotation.returnCode();
                wm.action = annotation.Action();
                wm.method = m;
                wm.clazz = clazz;
            
                if (m.isAnnotationPresent(WebContent.class)) {
                    wm.contentType = m.getAnnotation(WebContent.class).value().toString();
                }
            
                // check method parameters are valid configurations
                if (!checkMethodParameters(wm, clazz)) {
                    success = false;
                }  
    
                if (postMethods.put(wm.path, wm) != null) {
                    Util_Logger.errorNoRaise(logger, "Detected duplicate POST path " + wm.path + " in web handler " + clazz.getName());
                    success = false;
                }
            }

            if (m.isAnnotationPresent(WebDELETE.class)) {

                Util_Logger.debug(logger, "Detected Web API DELETE endpoint at method " + m.getName());

                // establish DELETE config for the API endpoint
                final WebDELETE annotation = m.getAnnotation(WebDELETE.class);            
                wm = new WebHandlerAPIWrapperMethod();
                wm.setPath(concatPath(ClassPath, annotation.Path()));
                wm.auth = annotation.Authentication();
                wm.AuthContext = annotation.AuthContext();
                wm.AdminAccessOnly = annotation.AdminAccessOnly();
                wm.returnCode = annotation.returnCode();
                wm.action = annotation.Action();
                wm.method = m;
                wm.clazz = clazz;
            
                if (m.isAnnotationPresent(WebContent.class)) {
                    wm.contentType = m.getAnnotation(WebContent.class).value().toString();
                }

                // check method parameters are valid configurations
                if (!checkMethodParameters(wm, clazz)) {
                    success = false;
                }  
    
                if (deleteMethods.put(wm.path, wm) != null) {
                    Util_Logger.errorNoRaise(logger, "Detected duplicate DELETE path " + wm.path + " in web handler " + clazz.getName());
                    success = false;
                }
            }
            
            // throw an error if number of method parameters exceeds 10
            if (wm!=null && wm.methodParams.size()>10) {
                Util_Logger.errorNoRaise(logger, "Detected method [" + m.getName() + "] in web handler [" + 
                        clazz.getName() + "] exceeds maximum number of parameters [10]. Please update WebHandlerAPI class");

                success = false;
            }
        }       
            
        // check for errors
        if (!success) {
            Util_Logger.errorNoRaise(logger, "Detected fatal error in web API handler " + clazz.getName() + ", aborting startup");
            // Any configuration error found above terminates the whole process here, so a single
            // bad handler stops the server rather than being skipped.
            System.exit(-1);
        }
            
        // check that we detected at least one GET, POST or DELETE method, otherwise log an error to the server console
        if (getMethods.size() <= 0 && postMethods.size() <= 0 && deleteMethods.size() <= 0) {
            Util_Logger.errorNoRaise(logger, "Error registering handler " + clazz.getName() + ", no GET or POST methods detected");
        }            
        else {
            
            // iterate through all the class fields to pick up optional injected fields
            for (final Field f : ObjectUtilities.getInheritedPrivateFields(clazz)) {
                
                // check for URL String field
                if (f.getName().equalsIgnoreCase("URL")) {
                    // The type must be exactly String; any other declared type is skipped with a
                    // warning instead of failing startup.
                    if (f.getType().equals(String.class)) {                            
                        fieldURL = f;
                    } else {
                        Util_Logger.warning(logger, "Detected field URL is class " + f.getType().getName() + " is not assignable from String, skipping URL variable injection");
                    }
                } 
                
                // check for Map<String,String> field
                else if (f.getName().equalsIgnoreCase("Params")) {
                    // The type must be exactly Map, not a subtype such as HashMap; generic
                    // arguments are not checked.
                    if (f.getType().equals(Map.class)) {
                        fieldParams = f;
                    } else {
                        Util_Logger.warning(logger, "Detected field Params in class " + f.getType().getName() + " is not assignable from Map, skipping Params variable injection");
                    }
                }
                
                // check for UUID field
                else if (f.getName().equalsIgnoreCase("UUID")) {
                    if (f.getType().equals(String.class)) {
                        fieldUUID = f;
                    } else {
                        Util_Logger.warning(logger, "Detected field UUID in class " + f.getType().getName() + " is not assignable from String, skipping UUID variable injection");
                    }
                }
                
                // check for SessionKey field
                else if (f.getName().equalsIgnoreCase("SessionKey")) {
                    if (f.getType().equals(String.class)) {
                        fieldSessionKey = f;
                    } else {
                        Util_Logger.warning(logger, "Detected field SessionKey in class " + f.getType().getName() + " is not assignable from String, skipping SessionKey variable injection");
                    }
                }
            }            

            Handler = clazz;
        }
    }
    
    /**
     * Check properties and populate WebHandlerAPIWrapperMethod.methodParams with config
     * @param wm Populated method wrapper object
     * @param clazz Source handler class
     * @return true if valid annotations/validators detected, otherwise false
     */
    private boolean checkMethodParameters(final WebHandlerAPIWrapperMethod wm, final Class<?> clazz) {
        
        boolean success = true;
        final WebParamValidatorTypeFactory f = WebParamValidatorTypeFactory.getInstance();
        final Method m = wm.method;
        
        // get the method argument types as Class
        final Class<?>[] argumentType = m.getParameterTypes();                        
        // index keeps argumentType in step with getParameters(), which list the same parameters in
        // the same order.
        int index = 0;
        
        // iterate the methods parameters for the endpoint and validate the configuration
        for (Parameter p : m.getParameters()) {
            
            // p.getName() is the real source name only when compiled with parameter names kept;
            // otherwise it is a generated name such as arg0.
            WebParamValidationConfig config = new WebParamValidationConfig(p.getName(), argumentType[index]);

            // if there is a WebParam annotation, configure the default validation rules from the config
            if (p.isAnnotationPresent(WebParam.class)) {

                final WebParam a = p.getAnnotation(WebParam.class);
                
                // if requested validator class is null (ie WebParamValidatorTypeNone) use the default
                // validator configured for the resource parameter java class type
                Class<? extends WebParamValidatorTypeInt> validator = a.validator();
                // A WebParamValidatorTypeNone choice, or a subclass of it, means use the factory
                // default for the parameter's Java type; with no default the validator ends up
                // null and is reported below.
                if (WebParamValidatorTypeNone.class.isAssignableFrom(validator)) {
                    validator = null;
                    
                    Class<? extends WebParamValidatorTypeInt> defaultValidator = f.getValidatorClass(p.getType().getName());
                    if (defaultValidator!= null) {
                        validator = defaultValidator;
                    }
                }
                
                config = config
                        .setSource(a.source())
                        .setMandatory(a.mandatory())
                        .setDefaultValue(a.defaultValue())
                        .setValidatorParam(a.validatorParam())
                        .setRegex(a.regex())
                        .setValidator(validator);
                
                // check type/validator configuration
                if (config.getType().isPrimitive() && Util.isBlank(config.getDefaultValue()) && !config.isMandatory()) {
                    Util_Logger.errorNoRaise(logger, "Detected missing DefaultValue in WebParam annotation in method [" + 
                            m.getName() + "] for optional primitive parameter [" + 
                            p.getName() + "] in web handler " + clazz.getName());
                    success = false;
                }
            } else {
                // Every parameter must carry WebParam; the config is still added to methodParams
                // so parameter positions stay aligned with the method.
                Util_Logger.errorNoRaise(logger, "Detected missing WebParam annotation in method [" + 
                        m.getName() + "] for parameter [" + 
                        p.getName() + "] in web handler " + clazz.getName());
                success = false;
            }
            
            // check that we have a validator and that it supports the configured validator parameter
            try {
                WebParamValidatorTypeInt validator = config.getValidator();
                if (validator != null) {
                    try {
                        // force an exception if the type of validatorParam is not supported (ie IllegalArgumentException)
                        validator.validate("1", config);
                        
                    } catch (WebParamException e) {
                        // ignore this as it's the desired outcome
                        
                    } catch (IllegalArgumentException e) {
                        Util_Logger.errorNoRaise(logger, e, 
                                "Detected missing validator implementation [" + 
                                config.getValidatorParam().name() + "] for java type [" + 
                                config.getType().getName() + "] in web handler " + clazz.getName()+"."+m.getName());
                        success = false;
                    }
                } else {
                    Util_Logger.errorNoRaise(logger, "Detected missing validator in method [" + 
                            m.getName() + "] for parameter [" + 
                            p.getName() + "] with java type [" +  
                            config.getType().getName() + "] in web handler " + clazz.getName());
                    success = false;
                }
            } catch (Exception e) {
                Util_Logger.errorNoRaise(logger, e, 
                        "Detected error in validator constructor implementation [" + 
                        config.getValidatorParam().name() + "] for java type [" + 
                        config.getType().getName() + "]");
                success = false;
            }
            
            // add config to method config array
            wm.methodParams.add(config);                

            index++;
        }
        
        return success;
    }
    
    /**
     * Build base path URL
     * @param BasePath Optional base path fragment (from WebPath annotation)
     * @param ResourcePath Resource path fragment
     * @return Combined path
     */
    private String concatPath(final String BasePath, final String ResourcePath) {
        
        StringBuilder sb = new StringBuilder();
        if (!Util.isBlank(BasePath)) {
            sb.append(BasePath);
        }
        
        if (!Util.isBlank(ResourcePath)) {
            
            // A slash is added only when neither side supplies one, e.g. "common/path" + "items"
            // gives "common/path/items"; if both supply one, "a/" + "/b" gives "a//b".
            if ((sb.length() > 0) && !BasePath.endsWith("/") && !ResourcePath.startsWith("/")) {
                sb.append("/");
            }
            sb.append(ResourcePath);
        }
        
        return sb.toString();
    }

    /**
     * Returns a copy, so callers cannot change the caches; an unknown request type returns null,
     * not an empty list.
     */
    public List<WebHandlerAPIWrapperMethod> getMethods(final String RequestType) {
                                
        if (RequestType.equalsIgnoreCase("GET")) {
            return new ArrayList<>(getMethods.values());
        }
        
        else if (RequestType.equalsIgnoreCase("POST")) {            
            return new ArrayList<>(postMethods.values());
        }

        else if (RequestType.equalsIgnoreCase("DELETE")) {            
            return new ArrayList<>(deleteMethods.values());
        }

        else return null;
    }
}
