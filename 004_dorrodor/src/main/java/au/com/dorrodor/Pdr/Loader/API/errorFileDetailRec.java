/*
 * One failed-load file, with its id, file name and modification time; errorFileSummary uses the
 * time to choose the period the file falls in.
 */
package au.com.dorrodor.Pdr.Loader.API;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Date;

@SuppressFBWarnings(value = "URF_UNREAD_PUBLIC_OR_PROTECTED_FIELD", justification="Fields are accessed by JSON serialisation")
class errorFileDetailRec {
	public String FileId;
	public String Filename;
	public Date ModifiedDateTime;
}
