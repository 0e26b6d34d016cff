/*
 * Extends Properties so that reading a value expands ${...} tokens through
 * ConfigurationValueResolver, with unprefixed token names looked up as other keys of this same
 * object. Loading a stream also merges other properties files named by include and includeOptional
 * keys. getProperty starts resolution at level 0 and each nested key lookup adds one, so the
 * resolver's depth limit ends reference cycles. load reads the stream, gathers include paths, then
 * loads each path as its own XProperties and copies its keys in, throwing IOException when a
 * required file is missing or a key clashes.
 */
package au.com.dorrodor.Common.Application;

import au.com.dorrodor.Common.Logging.Util_Logger;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class XProperties extends Properties
    {
    private static final long serialVersionUID = 20250323135222L;
    /**
     * Key names, compared trimmed and case-insensitively, whose values name further properties
     * files to merge after load; a missing include file is an error, a missing includeOptional
     * file is only logged.
     */
    private static final String INCLUDE = "include";
    private static final String INCLUDE_OPTIONAL = "includeOptional";

    private static Logger logger = LoggerFactory.getLogger(XProperties.class);

    public XProperties()
        {
        super();
        }

    public XProperties(Properties defaults)
        {
        super(defaults);
        }

    @Override
    public String getProperty(String key)
        {
        return getProperty(key, 0);
        }
    
    /**
     * level counts how deep the key-to-key lookups have gone; once the resolver is called at its
     * depth limit, the fetched value comes back with its tokens unexpanded.
     */
    private String getProperty(String key, int level)
        {
        String value = super.getProperty(key);
    
        if (value != null)
            {
            value = new ConfigurationValueResolver()
                {
                /**
                 * Remap back to the Properties getProperty method in order to
                 * honor the defaults chain
                 */
                @Override
                public String resolveExternalVariable(String value, int level)
                    {
                    // Tokens with no known prefix land here, e.g. with url=${host}:8080 and
                    // host=db, the token host is fetched at level+1 and url resolves to db:8080.
                    return getProperty(value, level+1);
                    }
                }
                .resolveValue(value, true, level);
            }

        return value;
        }
    
    public String getPropertySecure(String key)
        {
        String value = super.getProperty(key);
        // A raw value holding an ${encrypted:...} token is returned untouched, so it is never
        // decrypted; any other value gets full token resolution.
        if (value != null && !value.contains("{encrypted"))
            {
            value = getProperty(key);
            }
        
        return value;
        }

    @Override
    public synchronized void load(InputStream inStream) throws IOException
        {
        super.load(inStream);
        
        // Collect the included properties files to merge
        List<Path> includes = new ArrayList<>();

        boolean ok = true;
        for (String name : this.stringPropertyNames())
            {
            if (name.trim().equalsIgnoreCase(INCLUDE))
                {
                // The include value is token-expanded first, so it may use ${env:...} or another
                // key, before ConfigTokenResolver.process; a null result skips the directive
                // without marking failure.
                String include = getProperty(name);
                String resolved = null;
                
                try
                    {
                    resolved = ConfigTokenResolver.process(include);
                    }
                catch (Exception ex)
                    {
                    Util_Logger.errorNoRaise(logger, ex, "Unable to resolve property include [%s] : %s" ,
                        include,
                        ex.getMessage());
                    ok = false;
                    }

                if (resolved == null)
                    {
                    continue;
                    }
                                    
                Path path = Path.of(resolved);
                if (Files.exists(path))
                    {
                    includes.add(path);
                    }
                else
                    {
                    Util_Logger.errorNoRaise(logger,
                        "Failed to locate included properties file [%s]", path.toString());
                    // Scanning continues after a failure so every bad directive is logged before
                    // the single IOException.
                    ok = false;
                    }
                }
            else if (name.trim().equalsIgnoreCase(INCLUDE_OPTIONAL))
                {
                String include = getProperty(name);
                String resolved = null;
                
                try
                    {
                    resolved = ConfigTokenResolver.process(include);
                    }
                catch (Exception ex)
                    {
                    Util_Logger.errorNoRaise(logger, ex, "Unable to resolve property include [%s] : %s" ,
                        include,
                        ex.getMessage());
                    ok = false;
                    }

                if (resolved == null)
                    {
                    continue;
                    }

                Path path = Path.of(resolved);
                if (Files.exists(path))
                    {
                    includes.add(path);
                    }
                else
                    {
                    Util_Logger.info(logger,
                        "Omitting optional include properties file [%s]", path.toString());
                    }
                }
            }
        
        // Nothing is merged unless every required include was found and resolved.
        if (ok)
            {
            for (Path include : includes)
                {
                try (InputStream inStream2 = new FileInputStream(include.toFile()))
                    {
                    boolean mergeOk = true;

                    XProperties props = new XProperties();
                    // Loading through XProperties makes the included file process its own include
                    // directives first; their directive keys are skipped below, but the keys they
                    // merged come across.
                    props.load(inStream2);
                    for (String key : props.stringPropertyNames())
                        {
                        if (key.trim().equalsIgnoreCase(INCLUDE) || key.trim().equalsIgnoreCase(INCLUDE_OPTIONAL))
                            {
                            // Ignore further include key statements
                            continue;
                            }
                        
                        // A key already present, from this file or an earlier include, counts as a
                        // clash: the existing value is kept and merging goes on, so keys copied
                        // before the throw stay in this object.
                        if (this.containsKey(key))
                            {
                            Util_Logger.errorNoRaise(logger,
                                "Detected property name clash for [%s] from incldued file [%s]", key, include.toString());
                            mergeOk = false;
                            ok = false;
                            }
                        else
                            {
                            this.put(key, props.get(key));
                            }
                        }
                    
                    if (mergeOk)
                        {
                        Util_Logger.info(logger,
                            "Successfully merged included properties file [%s]", include.getFileName());
                        ok = ok && mergeOk;
                        }
                    }
                }
            
            if (!ok)
                {
                // Raised after all includes are tried, so ConfigurationManager.configure sees
                // clashes as one load failure.
                throw new IOException("Detected conflicting properties from included properties file");
                }
            }
        else
            {
            throw new IOException("Detected missing properties file from include directive");
            }
        }
    }
