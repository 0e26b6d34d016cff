/*
 * Supplies a single field name, so parseData reads only the first cell.
 */
package au.com.dorrodor.Pdr.Loader.Processor;

class mdff900 extends mdffGenericObject {
  public mdff900() {
    super("RecordIndicator");
  }
}
