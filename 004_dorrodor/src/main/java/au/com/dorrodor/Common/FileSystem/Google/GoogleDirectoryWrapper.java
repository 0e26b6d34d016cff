package au.com.dorrodor.Common.FileSystem.Google;

import java.util.ArrayList;
import java.util.List;

//--------------------------------------------------------------------------
// Description
//--------------------------------------------------------------------------
// JSON Wrapper used to process data returned from a Google List File request
// Following GSON conventions all fields must be public
//--------------------------------------------------------------------------

class GoogleDirectoryWrapper
{
   /**
    * Lists start empty so a response without items or prefixes still yields empty lists, not null.
    */
   public List<GoogleBlob> items = new ArrayList<GoogleBlob>();
   public List<String> prefixes = new ArrayList<String>();
   public String nextPageToken;
}
//END GoogleDirectoryWrapper
