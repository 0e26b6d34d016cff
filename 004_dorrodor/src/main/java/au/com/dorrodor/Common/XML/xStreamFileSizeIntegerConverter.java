/*
 * Lets XStream read human-readable size text from XML into an Integer byte count, and write values
 * back out as their plain string form. It registers for String-typed classes, and reading goes
 * through the shared size parser in Util.
 */
package au.com.dorrodor.Common.XML;

import au.com.dorrodor.Common.Java.Util;

import com.thoughtworks.xstream.converters.ConversionException;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

/**
 * Class definition to allow for xml human readable file size conversion to Integer
 */
public class xStreamFileSizeIntegerConverter implements Converter {
    
    /**
     * Class constructor method
     */
    public xStreamFileSizeIntegerConverter(){
        // Class constructor
    }

    @SuppressWarnings("rawtypes")
    @Override
    public boolean canConvert(Class clazz) {
        // Claims any String or String subclass, so once registered it handles every String field,
        // not just size fields.
        return String.class.isAssignableFrom(clazz);
    }

    @Override
    public void marshal(Object value, HierarchicalStreamWriter writer,
            MarshallingContext context) {
        // Set the supplied value
        writer.setValue(value.toString());
    }

    /**
     * Blank text yields null; anything else is parsed by Util.convertHumanReadableToBytes and cast
     * down to int.
     */
    @Override
    public Object unmarshal(HierarchicalStreamReader reader,
            UnmarshallingContext context) {
        Integer factoredValue = null;
        try {
            // Get the string
            String stringValue=reader.getValue();
            // Check the string
            if (!Util.isBlank(stringValue)) factoredValue=(int)Util.convertHumanReadableToBytes(stringValue);
            // So done
            return factoredValue;
        } catch (Exception e) {
            // Any parse failure is rethrown as XStream's ConversionException so the failure is
            // reported through XStream.
            throw new ConversionException(e.getMessage(), e);
        }
    }
}
