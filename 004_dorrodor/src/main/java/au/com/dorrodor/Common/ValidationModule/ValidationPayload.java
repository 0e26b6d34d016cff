/*
 * Wraps the input to a validation step, which is either an in-memory string or a file described by
 * fsFileInfo, built only through the two of factories. Exactly one of stringValue and fileInfo
 * ends up non-null, since each constructor dereferences its argument. isString and isFileInfo tell
 * the kinds apart, and asString and asFileInfo throw IllegalStateException on the wrong kind.
 * Filename, size and parameters are filled for both kinds.
 */
package au.com.dorrodor.Common.ValidationModule;

import au.com.dorrodor.Common.FileSystem.fsFileInfo;

import java.util.Map;

public class ValidationPayload {
  private final String stringValue;
  private Map<String, String> parameters;
  private final fsFileInfo fileInfo;
  private final String filename;
  private long size;

  private ValidationPayload(String value, Map<String, String> theParameters) {
    stringValue = value;
    parameters = theParameters;
    fileInfo = null;
    // String payloads all report this fixed filename.
    filename = "IN_MEMORY_OBJECT";
    // Size is the character count, not the byte count; a null value throws here.
    size = value.length();
  }

  private ValidationPayload(fsFileInfo info) {
    fileInfo = info;
    parameters = null;
    // Parameters stay null unless the file has event data carrying parameters.
    if (info.getEventData() != null) {
      if (info.getEventData().getEventParameters() != null) {
        parameters = info.getEventData().getEventParameters();
      }
    }

    stringValue = null;
    filename = info.getFilename();
    // Size stays 0 when the file size is unknown.
    if (info.getSize() != null) {
      size = info.getSize();
    }
  }

  public static ValidationPayload of(String value, Map<String, String> theParameters) {
    return new ValidationPayload(value, theParameters);
  }

  public static ValidationPayload of(fsFileInfo value) {
    return new ValidationPayload(value);
  }

  public boolean isString() {
    return stringValue != null;
  }

  public boolean isFileInfo() {
    return fileInfo != null;
  }

  public String asString() {
    if (!isString()) {
      throw new IllegalStateException("Validation payload is not a String");
    }
    return stringValue;
  }

  public fsFileInfo asFileInfo() {
    if (!isFileInfo()) {
      throw new IllegalStateException("Validation payload is not fsFileInfo");
    }
    return fileInfo;
  }

  public Map<String, String> getParameters() {
    return parameters;
  }

  public String getFilename() {
    return filename;
  }

  public long getSize() {
    return size;
  }

}
