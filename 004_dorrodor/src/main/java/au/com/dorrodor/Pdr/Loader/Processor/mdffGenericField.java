/*
 * Holds one field's name and how many consecutive cells it consumes when parsed.
 */
package au.com.dorrodor.Pdr.Loader.Processor;

class mdffGenericField {
    public String name;
    public int    collectionSize;

    public mdffGenericField(String theName) {
      name = theName;
    }
}
