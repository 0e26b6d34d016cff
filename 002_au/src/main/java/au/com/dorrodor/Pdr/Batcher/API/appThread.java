/*
 * A plain thread summary row whose public fields are written out by JSON serialisation.
 */
package au.com.dorrodor.Pdr.Batcher.API;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

@SuppressFBWarnings(value = "URF_UNREAD_PUBLIC_OR_PROTECTED_FIELD", justification = "Data is exposed via JSON serialisation")
class appThread
{
  public int Id;
  public String Name;
  public String Description;
  public String Mode;
}
