/*
 * Supplies five field names, in cell order, to mdffGenericObject.
 */
package au.com.dorrodor.Pdr.Loader.Processor;

class mdff500 extends mdffGenericObject {
  public mdff500() {
    super("RecordIndicator,TransCode,RetServiceOrder,ReadDateTime,IndexRead");
  }
}
