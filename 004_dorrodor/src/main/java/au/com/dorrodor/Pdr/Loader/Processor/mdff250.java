/*
 * Supplies twenty-three field names, in cell order, to mdffGenericObject; while no field is set as
 * a collection, each takes one cell, so parseData needs at least twenty-three cells.
 */
package au.com.dorrodor.Pdr.Loader.Processor;

class mdff250 extends mdffGenericObject {
  public mdff250() {
    super("RecordIndicator,NMI,NMIConfiguration,RegisterID,NMISuffix,MDMDataStreamIdentifier,MeterSerialNumber,DirectionIndicator,PreviousRegisterRead,PreviousRegisterReadDateTime,PreviousQualityMethod,PreviousReasonCode,PreviousReasonDescription,CurrentRegisterRead,CurrentRegisterReadDateTime,CurrentQualityMethod,CurrentReasonCode,CurrentReasonDescription,Quantity,UOM,NextScheduledReadDate,UpdateDateTime,MSATSLoadDateTime");
  }
}
