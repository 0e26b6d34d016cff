package au.com.dorrodor.Common.XML;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.util.ArrayList;
import java.util.List;

/**
 * XML Schema Config object
 */
@XStreamAlias("SchemaConfig")
public class XmlSchemaConfig {
    /**
     * The identifier of defining this schema config object
     */
    public String Id;
    /**
     * The root local or remote path to the folder
     */
    public String BaseURL;
    /**
     * An optional local cache path
     */
    public String BaseCache;
    /**
     * The list of XSD files
     */
    public List<String> SchemaFiles;

    /**
     * Constructor method
     */
    public XmlSchemaConfig() {
        // XStream fills the fields from XML; the list starts empty so a config with no files is
        // never null.
        super();
        SchemaFiles = new ArrayList<String>();
    }
}
