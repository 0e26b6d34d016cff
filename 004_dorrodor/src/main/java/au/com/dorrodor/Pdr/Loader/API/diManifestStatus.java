/*
 * Plain data holder for a manifest status count by market, with the earliest and latest status
 * dates. UnrecoverableCount is an Integer, so it can be null.
 */
package au.com.dorrodor.Pdr.Loader.API;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Date;

@SuppressFBWarnings(value = {"URF_UNREAD_PUBLIC_OR_PROTECTED_FIELD", "SIC_INNER_SHOULD_BE_STATIC"})
class diManifestStatus {
	public String Status;
	public String Market;
	public int Count;
	public Integer UnrecoverableCount;
	public Date StatusDateMin;
	public Date StatusDateMax;
}
