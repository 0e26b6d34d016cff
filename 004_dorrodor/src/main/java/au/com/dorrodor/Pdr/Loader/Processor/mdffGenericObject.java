/*
 * Maps a row of string cells onto a named field layout given as a comma-separated list. The
 * constructor builds the ordered field list, setCollection can then widen any field to take
 * several consecutive cells, and parseData walks the fields in order. It stores single values and
 * lists under lower-cased names. getValue and getValueList look those names up case-insensitively
 * and return null when nothing was stored. Any setCollection call must come before parseData,
 * because the cell offsets are fixed while parsing.
 */
package au.com.dorrodor.Pdr.Loader.Processor;

import au.com.dorrodor.Common.Java.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class mdffGenericObject {
  public List<mdffGenericField> fields = new ArrayList<mdffGenericField>();

  private Map<String,String> fieldValues = new HashMap<String,String>();

  private Map<String,List<String>> fieldValueCollections = new HashMap<String,List<String>>();

  public mdffGenericObject(String theFields) {
    for (String fieldName: Util.getColumns(theFields, ',')) {
      fields.add(new mdffGenericField(fieldName));
    }
  }

  public void setCollection(String theFieldName, int theCollectionSize){
    for (mdffGenericField field : fields) {
      if (field.name.equalsIgnoreCase(theFieldName)) {
        field.collectionSize = theCollectionSize;
      }
    }

  }


  /**
   * Cells past the last field are ignored, and too few cells throw ArrayIndexOutOfBoundsException.
   * For example, with fields A and B, B's collection size 2, and cells [x,y,z], A gets x and B
   * gets [y,z].
   */
  public void parseData(String[] theCells){
    int cellPointer = 0;

    for (mdffGenericField field : fields) {
      if (field.collectionSize > 0) {
        List<String> values = new ArrayList<String>();

        for (int i = 0; i < field.collectionSize; i++) {
          values.add(theCells[cellPointer++]);
        }

        fieldValueCollections.put(field.name.toLowerCase(), values);

      } else {
        // Blank single cells are not stored, so getValue returns null for them as it does for
        // unknown names, but the pointer still advances. Collections keep blank cells.
        if ( ! Util.isBlank(theCells[cellPointer])) {
          fieldValues.put(field.name.toLowerCase(), theCells[cellPointer]);
        }

        cellPointer++;
      }
    }

  }

  public String getValue(String theFieldName) {
    String val = null;

    if (theFieldName != null) {
      val = fieldValues.get(theFieldName.toLowerCase());
    }

    return(val);
  }


  public List<String> getValueList(String theFieldName) {
    List<String> val = null;

    if (theFieldName != null) {
      val = fieldValueCollections.get(theFieldName.toLowerCase());
    }

    return(val);
  }
}
