/*
 * Plain data holder for one folder's limits, file count and flow-control flag.
 */
package au.com.dorrodor.Pdr.Batcher.Processor.FlowControl;

public class ProcessWatermarkStats {

	public String dataSourceId;
	public String participantId;
	public String folder;
	public int lowMark;
	public int highMark;
	public int fileCount;
	public boolean flowControlActive;
}
