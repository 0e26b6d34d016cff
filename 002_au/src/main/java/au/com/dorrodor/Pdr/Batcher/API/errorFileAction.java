/*
 * Optional error-file filter criteria; a null or blank field sets no limit.
 */
package au.com.dorrodor.Pdr.Batcher.API;

import java.util.Date;

class errorFileAction
{
  public Date       FromDateTime;
  public Date       ToDateTime;
  public String    FileId;
  public String    FileMask;
}
