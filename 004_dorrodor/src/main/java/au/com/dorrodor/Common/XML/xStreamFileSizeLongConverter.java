/*
 * Converts XStream element text to a Long byte count through Util.convertHumanReadableToBytes, and
 * writes values back as their toString text. XStream calls canConvert to choose this converter,
 * then marshal when writing and unmarshal when reading.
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
 * Converts a long xml value that may be in human readable format to a java long
 * or vice versa
 */
public class xStreamFileSizeLongConverter implements Converter {

    /*
     * (non-Javadoc)
     * 
     * @see com.thoughtworks.xstream.converters.ConverterMatcher#canConvert(java.lang.Class)
     */
    @Override
    @SuppressWarnings("rawtypes")
    public boolean canConvert(Class clazz) {
        // Only String matches, since String is final and has no subclasses.
        return String.class.isAssignableFrom(clazz);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.thoughtworks.xstream.converters.Converter#marshal(java.lang.Object,
     *      com.thoughtworks.xstream.io.HierarchicalStreamWriter,
     *      com.thoughtworks.xstream.converters.MarshallingContext)
     */
    @Override
    public void marshal(Object value, HierarchicalStreamWriter writer, MarshallingContext context) {
        // A Long is written as plain digits, not in human readable form.
        writer.setValue(value.toString());
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.thoughtworks.xstream.converters.Converter#unmarshal(com.thoughtworks.xstream.io.HierarchicalStreamReader,
     *      com.thoughtworks.xstream.converters.UnmarshallingContext)
     */
    @Override
    public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
        // Stays null when the element text is blank, so an empty element gives null rather than
        // zero.
        Long result = null;

        try {
            var data = reader.getValue();

            if (!Util.isBlank(data)) {
                result = Util.convertHumanReadableToBytes(data);
            }
        } catch (Exception ex) {
            // Whatever the conversion throws is rethrown as XStream's ConversionException, keeping
            // the original as its cause.
            throw new ConversionException(ex.getMessage(), ex);
        }

        return result;
    }
}
