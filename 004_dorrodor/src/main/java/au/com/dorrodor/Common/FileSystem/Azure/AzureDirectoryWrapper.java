/*
 * Collects listed blobs, starting from an empty list, alongside a next-marker string.
 */
package au.com.dorrodor.Common.FileSystem.Azure;

import java.util.ArrayList;
import java.util.List;

class AzureDirectoryWrapper
{
    public List<AzureBlob> Blobs = new ArrayList<AzureBlob>();
    public String NextMarker;
}
