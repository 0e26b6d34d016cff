/*
 * Supplies five comma-separated field names, in cell order, to mdffGenericObject.
 */
package au.com.dorrodor.Pdr.Loader.Processor;

class mdff100 extends mdffGenericObject {
  public mdff100() {
    super("RecordIndicator,VersionHeader,DateTime,FromParticipant,ToParticipant");
  }
}
