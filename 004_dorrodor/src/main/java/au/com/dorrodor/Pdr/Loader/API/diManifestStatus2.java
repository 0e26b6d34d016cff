/*
 * Same shape as diManifestStatus, but keyed by FileId instead of Market and without the
 * unrecoverable count.
 */
package au.com.dorrodor.Pdr.Loader.API;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Date;

@SuppressFBWarnings(value = {"URF_UNREAD_PUBLIC_OR_PROTECTED_FIELD", "SIC_INNER_SHOULD_BE_STATIC"})
class diManifestStatus2 {
	public String Status;
	public String FileId;
	public int Count;
	public Date StatusDateMin;
	public Date StatusDateMax;
}
