/*
 * XStream single-value converter that turns text into DatabaseType constants and never fails a
 * parse.
 */
package au.com.dorrodor.Pdr.Database.Config;

import com.thoughtworks.xstream.converters.basic.AbstractSingleValueConverter;

public class xStreamDatabaseTypeConverter extends AbstractSingleValueConverter {

  // Override the canConvert method
  @SuppressWarnings("rawtypes")
  @Override
  public boolean canConvert(Class theClassType) {
    return DatabaseType.class.isAssignableFrom(theClassType);
  }

  // Override the fromString method
  @Override
  public Object fromString(String parsedText) {
    Object o = null;
    DatabaseType type = null;

    try {
      // The text is upper-cased and trimmed before lookup, so " x " is looked up as "X".
      type = DatabaseType.valueOf(parsedText.toUpperCase().trim());
    } catch (Exception e) {
      // Any failure, including an unmatched name or null text, yields UNKNOWN instead of an
      // exception.
      type = DatabaseType.UNKNOWN;
    }

    return type;
  }
}
