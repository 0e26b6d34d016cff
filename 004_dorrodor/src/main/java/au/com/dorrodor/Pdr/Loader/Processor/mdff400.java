/*
 * Supplies six field names, in cell order, to mdffGenericObject.
 */
package au.com.dorrodor.Pdr.Loader.Processor;

class mdff400 extends mdffGenericObject {
  public mdff400() {
    super("RecordIndicator,StartInterval,EndInterval,QualityMethod,ReasonCode,ReasonDescription");
  }
}
