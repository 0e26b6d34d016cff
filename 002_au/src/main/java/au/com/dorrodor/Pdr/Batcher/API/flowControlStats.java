/*
 * Serialisable holder of a status date, an ackSchemaNamespace string and a list of
 * ProcessWatermarkStats entries.
 */
package au.com.dorrodor.Pdr.Batcher.API;

import au.com.dorrodor.Pdr.Batcher.Processor.FlowControl.ProcessWatermarkStats;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

class flowControlStats
{
  public Date statusDate;
  public String ackSchemaNamespace;
  public List<ProcessWatermarkStats> watermarks = new ArrayList<ProcessWatermarkStats>();
}
