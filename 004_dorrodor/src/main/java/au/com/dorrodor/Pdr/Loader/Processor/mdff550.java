/*
 * Supplies five field names, in cell order, to mdffGenericObject.
 */
package au.com.dorrodor.Pdr.Loader.Processor;

class mdff550 extends mdffGenericObject {
  public mdff550() {
    super("RecordIndicator,PreviousTransCode,PreviousRetServiceOrder,CurrentTransCode,CurrentRetServiceOrder");
  }
}
