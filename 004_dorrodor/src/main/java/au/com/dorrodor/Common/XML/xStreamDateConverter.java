package au.com.dorrodor.Common.XML;

import com.thoughtworks.xstream.converters.ConversionException;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Class definition to allow for xml date conversion to java date
 */
public class xStreamDateConverter implements Converter {
    
    /**
     * Dataformat instance
     */
    private SimpleDateFormat formatter;
    /**
     * Flag to indicate if we are going to use the unix timestamp representation.
     */
    private boolean unixTimestamp;
    
    /**
     * The trim length of the date string
     */
    private int trimLength;

    /**
     * Class constructor method with default date format
     */
    public xStreamDateConverter(){
        // Call the main method with default format
        this("dd/MM/yyyy HH:mm:ss");
    }
    
    /**
     * Class constructor method. 
     * @param theDateFormat - the date format string
     */
    public xStreamDateConverter(String theDateFormat){
        // Construct the date formater
        this.formatter = new SimpleDateFormat(theDateFormat);
        // Dates are formatted and parsed in the JVM's default zone, so results depend on the host
        // setting.
        this.formatter.setTimeZone(TimeZone.getDefault());
        // Set the flag to false
        this.unixTimestamp=false;
        // Set the trim length of the date string
        this.trimLength=theDateFormat.length();
    }

    /**
     * Class constructor method with option to use unix timestamp convention 
     */
    public xStreamDateConverter(boolean useUnixTimestamp) {
        this();
        // Set the local unix timestamp format indicator
        this.unixTimestamp=useUnixTimestamp;
    }

    /**
     * Handles java.util.Date and its subclasses, such as java.sql.Timestamp.
     */
    @SuppressWarnings("rawtypes")
    @Override
    public boolean canConvert(Class clazz) {
        return Date.class.isAssignableFrom(clazz);
    }

    @Override
    public void marshal(Object value, HierarchicalStreamWriter writer,
            MarshallingContext context) {
        // Set the date object
        Date date = (Date) value;
        // In unix mode the value is epoch milliseconds, e.g. 1000 for one second after the epoch.
        if (unixTimestamp){
            // Uses unix timestamp
            writer.setValue(Long.toString(date.getTime()));
        } else {
            // Use the local formatter
            writer.setValue(formatter.format(date));
        }
    }

    @Override
    public Object unmarshal(HierarchicalStreamReader reader,
            UnmarshallingContext context) {

        // SimpleDateFormat is not thread-safe, so one converter instance must not be shared by
        // concurrent readers.
        try {
            // Check for unix timestamp
            if (unixTimestamp){
                return new Date(Long.parseLong(reader.getValue()));
            } else {
                // Check if we need to trim
                String partialValue = reader.getValue();
                // Input longer than the pattern is cut to the pattern's length. With the default
                // pattern, 19 characters are kept, which drops any trailing fraction.
                if (partialValue.length()>trimLength)
                    partialValue = partialValue.substring(0, trimLength);
                // Use local formatter
                return formatter.parse(partialValue);
            }
            
        } catch (ParseException e) {
            // A malformed number gives NumberFormatException, which is not caught here.
            throw new ConversionException(e.getMessage(), e);
        }
    }
}
