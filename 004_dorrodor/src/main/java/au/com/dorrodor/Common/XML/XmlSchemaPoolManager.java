package au.com.dorrodor.Common.XML;

import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import javax.xml.XMLConstants;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Pool of compiled XML schemas, one per schema configuration id. A compiled Schema is shared; each
 * getValidator call gives a new Validator, as validators are not thread safe.
 */
public class XmlSchemaPoolManager {
    /**
     * Logger definition
     */
    private static Logger logger = LoggerFactory.getLogger(XmlSchemaPoolManager.class);

    /**
     * The compiled schemas, keyed by config id ignoring case
     */
    private Map<String, Schema> schemas = new TreeMap<String, Schema>(String.CASE_INSENSITIVE_ORDER);

    /**
     * Private, so getInstance gives the only instance.
     */
    private XmlSchemaPoolManager() {
    }

    /**
     * The holder class is loaded, and the instance built, on the first getInstance call; class
     * loading makes that creation happen once across threads.
     */
    private static class SingletonHolder {
        private static XmlSchemaPoolManager instance = new XmlSchemaPoolManager();
    }

    public static XmlSchemaPoolManager getInstance() {
        return SingletonHolder.instance;
    }

    /**
     * Builds one schema config per id in xml_schema_configurations.
     * Example: xml_schema_configurations=ASEXML
     * Example: xml_schema_ASEXML_base_url=http://www.example.com/aseXML/r38
     * Example: xml_schema_ASEXML_base_cache=$APP_INSTALL/Config/Schemas/aseXML
     * Example: xml_schema_ASEXML_files=aseXML_r38.xsd
     *
     * @param p - the application properties
     * @return the schema pool configuration
     */
    public static XmlSchemaPoolConfig loadConfigFromProperties(Properties p) {
        XmlSchemaPoolConfig config = new XmlSchemaPoolConfig();

        String ids = p.getProperty("xml_schema_configurations");
        if (!Util.isBlank(ids)) {
            // Blank ids, as in "A,,B", are skipped and the rest trimmed, so property names are
            // built from the trimmed id.
            for (String id : Util.getColumns(ids, ',')) {
                if (!Util.isBlank(id)) {
                    XmlSchemaConfig sc = new XmlSchemaConfig();
                    sc.Id = id.trim();
                    // A missing property leaves null here; configureSchemas rejects a config with
                    // neither base.
                    sc.BaseURL = p.getProperty("xml_schema_" + sc.Id + "_base_url");
                    sc.BaseCache = p.getProperty("xml_schema_" + sc.Id + "_base_cache");

                    String files = p.getProperty("xml_schema_" + sc.Id + "_files");
                    if (!Util.isBlank(files)) {
                        // File names are trimmed and blank ones dropped, so "a.xsd, ,b.xsd" gives
                        // two files.
                        for (String file : Util.getColumns(files, ',')) {
                            if (!Util.isBlank(file)) {
                                sc.SchemaFiles.add(file.trim());
                            }
                        }
                    }
                    config.SchemaConfig.add(sc);
                }
            }
        }

        return config;
    }

    /**
     * Compiles the schema files of each config and replaces the pool. The files are read from
     * BaseCache when it is set, otherwise from BaseURL (a folder or a URL); imports and includes
     * resolve relative to the same place.
     *
     * @param theConfig - the schema pool configuration
     * @throws ApplicationException when a schema cannot be loaded
     */
    public void configureSchemas(XmlSchemaPoolConfig theConfig) throws ApplicationException {
        // The pool is built apart and swapped in whole at the end, so getSchema sees the old set
        // until every config has been tried.
        Map<String, Schema> pool = new TreeMap<String, Schema>(String.CASE_INSENSITIVE_ORDER);

        for (XmlSchemaConfig config : (theConfig.SchemaConfig == null) ? new ArrayList<XmlSchemaConfig>() : theConfig.SchemaConfig) {
            // A failing config is logged and left out, so one bad schema does not stop the others
            // from loading.
            try {
                // BaseCache wins when both are set, so a local copy overrides the URL.
                String base = Util.isBlank(config.BaseCache) ? config.BaseURL : config.BaseCache;
                if (Util.isBlank(base)) {
                    throw new Exception("Missing base folder or URL");
                }

                Source[] sources = new Source[config.SchemaFiles.size()];
                for (int i = 0; i < sources.length; i++) {
                    sources[i] = new StreamSource(resolve(base, config.SchemaFiles.get(i)));
                }

                SchemaFactory factory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
                // Ids ignore case, so "ASEXML" and "asexml" share one entry and the later config
                // replaces the earlier.
                pool.put(config.Id, factory.newSchema(sources));

                Util_Logger.info(logger, "Loaded XML schema [%s] with [%d] files from %s", config.Id, sources.length, base);
            } catch (Exception e) {
                Util_Logger.error(logger, e, "Failed to load XML schema [%s]: %s", config.Id, e.getMessage());
            }
        }

        // After the swap a config that failed this time is absent, even if an earlier call had
        // loaded it.
        schemas = pool;
    }

    /**
     * Gives the system id of a schema file under a base that is either a URL or a folder.
     */
    private static String resolve(String theBase, String theFile) {
        String base = theBase.endsWith("/") ? theBase : theBase + "/";
        if (base.matches("^[a-zA-Z][a-zA-Z0-9+.-]+:/.*")) {
            return URI.create(base).resolve(theFile).toString();
        }
        return new File(theBase, theFile).toURI().toString();
    }

    public boolean hasConfig(String theConfig) {
        // The null check is needed because a TreeMap with CASE_INSENSITIVE_ORDER throws on a null
        // key.
        return theConfig != null && schemas.containsKey(theConfig);
    }

    public Schema getSchema(String theConfig) throws ApplicationException {
        // A null or unknown id both give the same ApplicationException.
        Schema schema = (theConfig == null) ? null : schemas.get(theConfig);
        if (schema == null) {
            throw new ApplicationException("Undefined XML schema [" + theConfig + "]");
        }
        return schema;
    }

    public Validator getValidator(String theConfig) throws ApplicationException {
        // Each call gives a new Validator; one must not be shared between threads.
        return getSchema(theConfig).newValidator();
    }
}
