package au.com.dorrodor.Common.XML;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.util.ArrayList;
import java.util.List;

/**
 * XML Schema pool config object
 */
@XStreamAlias("XMLSchemaPoolConfig")
public class XmlSchemaPoolConfig {
    
    /**
     * The List of SChema configuration objects
     */
    public List<XmlSchemaConfig> SchemaConfig;

    /**
     * Constructor method
     */
    public XmlSchemaPoolConfig() {
        // Starts with an empty list so a pool file with no entries gives no configs rather than
        // null.
        super();
        SchemaConfig = new ArrayList<XmlSchemaConfig>();
    }

}
