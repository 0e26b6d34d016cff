/*
 * Supplies eight field names, in cell order, for mdffGenericObject to parse.
 */
package au.com.dorrodor.Pdr.Loader.Processor;

class mdff300 extends mdffGenericObject {
  public mdff300() {
    super("RecordIndicator,IntervalDate,IntervalValue,QualityMethod,ReasonCode,ReasonDescription,UpdateDateTime,MSATSLoadDateTime");
  }
}
