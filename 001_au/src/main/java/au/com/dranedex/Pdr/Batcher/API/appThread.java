/*
 * Plain data holder with four public fields describing a thread by id, name, description and mode;
 * it has no behaviour.
 */
package au.com.dranedex.Pdr.Batcher.API;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

@SuppressFBWarnings(value = "URF_UNREAD_PUBLIC_OR_PROTECTED_FIELD", justification = "Data is exposed via JSON serialisation")
class appThread {
	@SuppressWarnings("unused")
	public int Id;
	@SuppressWarnings("unused")
	public String Name;
	@SuppressWarnings("unused")
	public String Description;
	@SuppressWarnings("unused")
	public String Mode;
}
