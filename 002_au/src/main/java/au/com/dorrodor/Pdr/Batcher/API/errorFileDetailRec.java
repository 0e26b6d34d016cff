/*
 * One error-folder file: its derived file id, its filename, and the modified time that selects its
 * summary bucket.
 */
package au.com.dorrodor.Pdr.Batcher.API;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Date;

@SuppressFBWarnings(value = "URF_UNREAD_PUBLIC_OR_PROTECTED_FIELD",
    justification = "Fields are accessed by JSON serialisation")
class errorFileDetailRec
{
  public String FileId;
  public String Filename;
  public Date   ModifiedDateTime;
}
