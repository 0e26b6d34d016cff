package au.com.dorrodor.Common.FileSystem.Google;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Date;

@SuppressFBWarnings({"UUF_UNUSED_PUBLIC_OR_PROTECTED_FIELD","UWF_UNWRITTEN_PUBLIC_OR_PROTECTED_FIELD"})

//--------------------------------------------------------------------------
// Description
//--------------------------------------------------------------------------
// JSON Wrapper used to process data returned from a Google List File request
// Following GSON conventions all fields must be public
//--------------------------------------------------------------------------

class GoogleBlob
{
   // Field names must match the JSON keys of the listing response for GSON to fill them.
   public String id;
   public String name;
   public String selfLink;
   public Date timeCreated;
   public Date updated;
   public String contentType;
   // A primitive, so a missing size reads as 0 rather than null.
   public long size;
}
