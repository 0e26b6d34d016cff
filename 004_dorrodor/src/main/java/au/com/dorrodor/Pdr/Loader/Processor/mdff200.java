/*
 * Supplies ten field names, in cell order, for mdffGenericObject to map cells onto.
 */
package au.com.dorrodor.Pdr.Loader.Processor;

class mdff200 extends mdffGenericObject {
  public mdff200() {
    super("RecordIndicator,NMI,NMIConfiguration,RegisterID,NMISuffix,MDMDataStreamIdentifier,MeterSerialNumber,UOM,IntervalLength,NextScheduledReadDate");
  }
}
