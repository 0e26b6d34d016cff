package au.com.dorrodor.Common.Application;

import au.com.dorrodor.Common.Cryptography.Crypt;
import au.com.dorrodor.Common.DataVault.ApplicationDataVaultManager;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;

import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Replaces ${prefix:key} tokens in a value with text from the environment, system properties, the
 * data vault, dates or a subclass; unresolved tokens stay in place.
 */
public class ConfigurationValueResolver
    {
    private static Logger logger = LoggerFactory.getLogger(ConfigurationValueResolver.class);

    private static final String START_CONST = "${";
    private static final String END_CONST = "}";
    private static final String PREFIX_ENV = "env:";
    private static final String PREFIX_SYS = "sys:";
    private static final String PREFIX_VAULT = "vault:";
    private static final String PREFIX_DATE = "date:";
    private static final String PREFIX_ENCRYPTED = "encrypted:";
    /**
     * Tokens are no longer expanded once level + 1 goes past this, which limits nested lookups
     * through resolveExternalVariable.
     */
    private static final int MAX_SUBST_DEPTH = 5;
    
    /** Environment variables */
    private static final Map<String, String> ENV = System.getenv();

    /**
     * @param value <String> the string value to resolve
     * @param useDataVault <boolean> Resolve any data vault values
     *
     * @return <String> The resolved string
     */
    public String resolveValue(String value, boolean useDataVault)
        {
        return resolveValue(value, useDataVault, 0);
        }

    /**
     * Override me to resolve values external to this scope.
     */
    public String resolveExternalVariable(String value, int level)
        {
        // Returning null leaves the token and the rest of the value unresolved.
        return null;
        }
    
    /**
     * @param value <String> the string value to resolve
     * @param useDataVault <boolean> Resolve any data vault values
     *
     * @return <String> The resolved string
     */
    public String resolveValue(String value, boolean useDataVault, int level)
        {
        int lStartPos;
        if (value != null)
            {
            // Start searching from beginning of the value
            lStartPos = value.indexOf(START_CONST, 0);
            
            // Loop through property looking for start tokens
            while (lStartPos != -1)
                {
                // If we have exceeded our configured max depth, stop
                if ((level + 1) > MAX_SUBST_DEPTH)
                    {
                    // At the depth limit the value is returned with its remaining tokens
                    // unexpanded.
                    break;
                    }
                
                // Look for the end token starting from the last start token found
                int lEndPos = value.indexOf(END_CONST, lStartPos);
                
                // If we have no end token, just return the value
                if (lEndPos == -1)
                    {
                    // The search uses the first "}" after "${", so nested braces such as ${a{b}}
                    // are not matched as a unit.
                    break;
                    }

                // Extract the token start and return values
                String lTokenValue = value.substring(lStartPos + START_CONST.length(), lEndPos);
                String lResolvedValue = null;
                boolean decrypt = false;

                // Resolve environment variables if prefixed
                if (lTokenValue.startsWith(PREFIX_ENV))
                    {
                    // Remove the prefix
                    String lEnvKey = lTokenValue.substring(PREFIX_ENV.length());
                    
                    // Check for environment variable optional parameters
                    int lOpPos = lEnvKey.indexOf(":");
                    // Requires a non-empty operation before the colon; "env::X" keeps the leading
                    // colon as part of the key.
                    if (lOpPos > 0)
                        {
                        // Parse out the operation to perform
                        String lEnvKeyOp = lEnvKey.substring(0, lOpPos);

                        // Parse out any variable specific values
                        if (lEnvKeyOp.equalsIgnoreCase("decrypt"))
                            {
                            decrypt = true;
                            }
                        else
                            {
                            Util_Logger.warning(logger, "Unsupported operation [" + lEnvKeyOp + "] detected for variable " + lTokenValue + ". Only supported option is decrypt");
                            }
                        
                        // An unknown operation is still stripped, so ${env:foo:HOME} looks up HOME
                        // without decrypting it.
                        lEnvKey = lEnvKey.substring(lOpPos+1);
                        }
                    
                    // Lookup the environment property using the key
                    lResolvedValue = ENV.get(lEnvKey);
                    }
                
                // Resolve system properties if prefixed
                else if (lTokenValue.startsWith(PREFIX_SYS))
                    {
                    // Remove the prefix
                    String lPropKey = lTokenValue.substring(PREFIX_SYS.length());
                    
                    // Check for system property optional parameters
                    int lOpPos = lPropKey.indexOf(":");
                    if (lOpPos > 0)
                        {
                        // Parse out the operation to perform
                        String lPropKeyOp = lPropKey.substring(0, lOpPos);

                        // Parse out any variable specific values
                        if (lPropKeyOp.equalsIgnoreCase("decrypt"))
                            {
                            decrypt = true;
                            }
                        else
                            {
                            Util_Logger.warning(logger, "Unsupported operation [" + lPropKeyOp + "] detected for variable " + lTokenValue + ". Only supported option is decrypt");
                            }

                        lPropKey = lPropKey.substring(lOpPos+1);
                        }
                    
                    lResolvedValue = System.getProperty(lPropKey);
                    }

                // Resolve data vault variables if prefixed
                else if (lTokenValue.startsWith(PREFIX_VAULT))
                    {
                    // resolve only if the use data vault flag is set true
                    if (useDataVault)
                        {
                        // Remove the prefix
                        String lKey = lTokenValue.substring(PREFIX_VAULT.length());
                        
                        // Resolve the value from the context
                        lResolvedValue = ApplicationDataVaultManager.getInstance().getValue(lKey);
                        }
                    }

                // Resolve date based variables if prefixed
                else if (lTokenValue.startsWith(PREFIX_DATE))
                    {
                    // Remove the prefix
                    String lKey = lTokenValue.substring(PREFIX_DATE.length());
                    
                    // The text after the first colon is the date pattern, e.g.
                    // ${date:today:yyyyMMdd}.
                    int lOpPos = lKey.indexOf(":");
                    if (lOpPos > 0)
                        {
                        Date date = null;

                        String lOperation = lKey.substring(0, lOpPos).toLowerCase();
                        if (lOperation.equalsIgnoreCase("today"))
                            {
                            date = new Date();
                            }
                        else if (lOperation.equalsIgnoreCase("tomorrow"))
                            {
                            date = Util.dateOffset(new Date(), 1, Calendar.DATE);
                            }
                        else if (lOperation.equalsIgnoreCase("yesterday"))
                            {
                            date = Util.dateOffset(new Date(), -1, Calendar.DATE);
                            }
                        else if (lOperation.startsWith("today"))
                            {
                            // "today+2" or "today-3" give day offsets; any other suffix throws
                            // NumberFormatException out of resolveValue.
                            int offset = Integer.parseInt(lOperation.substring("today".length()));
                            date = Util.dateOffset(new Date(), offset, Calendar.DATE);
                            }
                        else
                            {
                            Util_Logger.warning(logger, "Unsupported date [" + lOperation + "] detected for variable " + lTokenValue);
                            }

                        if (date != null)
                            {
                            lResolvedValue = Util.dateToStr(date, lKey.substring(lOpPos+1));
                            }
                        }
                    else
                        {
                        Util_Logger.warning(logger, "Missing date format detected for variable " + lTokenValue);
                        }
                    }
                
                // This variable is already encrypted
                else if (lTokenValue.startsWith(PREFIX_ENCRYPTED))
                    {
                    // Just return the value after the identifier
                    lResolvedValue = lTokenValue.substring(PREFIX_ENCRYPTED.length());
                    
                    // Ensure we decrypt this value
                    decrypt = true;
                    }
                
                // Call subclass to resolve external variable
                else
                    {
                    // Any unprefixed token goes to the subclass with a depth one higher.
                    lResolvedValue = resolveExternalVariable(lTokenValue, level+1);
                    }

                // Stop processing if we have no resolved value.
                if (lResolvedValue == null)
                    {
                    // The first unresolvable token stops all processing, so tokens after it are
                    // left unexpanded too.
                    return value;
                    }
                
                // Decrypt the variable if flagged
                if (decrypt)
                    {
                    try
                        {
                        lResolvedValue = Crypt.getInstance().decrypt(lResolvedValue);
                        }
                    catch (Exception e)
                        {
                        Util_Logger.errorNoRaise(logger, e, "Unable to decrypt variable " + lTokenValue + ": " + e.getMessage());
                        
                        // Return the unresolved value
                        return value;
                        }
                    }
                
                // Substitute value
                String lSubstValue = ((lStartPos > 0) ? value.substring(0, lStartPos) : "");
                lSubstValue += lResolvedValue;
                // Searching resumes after the inserted text, so tokens inside a resolved value are
                // not expanded again, e.g. "a${env:X}b" with X="${y}" gives "a${y}b".
                lStartPos = lSubstValue.length();
                lSubstValue += value.substring(lEndPos+1);
                value = lSubstValue;
                
                // Search for next substitute value looking beyond the substituted value
                lStartPos = value.indexOf(START_CONST, lStartPos);
                }
            }
            
        return value;
        }
    }
