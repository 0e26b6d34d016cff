package au.com.dorrodor.Pdr.Batcher.Processor;

import au.com.dorrodor.Common.FileSystem.fsFileInfo;
import au.com.dorrodor.Common.ValidationModule.ValidationModuleResult;

/**
 * Local copy of a file together with its validation result
 *
 */
public class LocalFileDetails {
    /**
     * The copy of the file held locally.
     */
    public fsFileInfo localFile;
    public ValidationModuleResult validationStatus;
}
