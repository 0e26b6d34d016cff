package au.com.dorrodor.Pdr.Batcher.Translation;

import au.com.dorrodor.Common.FileSystem.fsFileInfo;
import au.com.dorrodor.Common.Zip.ZipUtilities;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * <p>File translation for compressing the file as a ZIP file</p>
 * <p>Calling this translation will use the following parameters</p>
 * <ul>
 * <li>type = The type to compress the file. Valid options are: zip (default if not specified), tgz and GZ (for gzip)</li>
 * </ul>
 */
public class pdrFileTranslationZip extends pdrFileTranslationBase implements pdrFileTranslationInt {
    /**
     * Settings parameters
     */
    private static final String PARAM_COMPRESSION_TYPE = "type";

    public pdrFileTranslationZip() {
        super("ZIP");
        super.registerParam("t", PARAM_COMPRESSION_TYPE, false,"The compression type. Valid values are zip (default), 7z and tgz");
    }

    @Override
    public boolean acceptFile(fsFileInfo theFile) {
        // Files that already end in .zip, .7z, .gz or .tgz (any case) are skipped, so compressed
        // output is not compressed again.
        return !(theFile.getFilename().toUpperCase().endsWith(".ZIP") || theFile.getFilename().toUpperCase().endsWith(".7Z") || theFile.getFilename().toUpperCase().endsWith(".GZ") || theFile.getFilename().toUpperCase().endsWith(".TGZ"));
    }

    @Override
    public boolean getChangesPayload() {
        return true;
    }

    @Override
    public boolean getChangesFilename() { return (true); }
    /**
     * Return the compression type to use.
     * @return Compression type to return. Valid values are zip, 7z and tgz
     */
    private String getCompressionType() {
        // The value falls back to "zip" when the type parameter is not set.
        return(this.getParam(PARAM_COMPRESSION_TYPE, "zip"));
    }

    @Override
    protected List<fsFileInfo> translateFileAction(fsFileInfo theFile, String theWorkingDirectory, int theThreadId) throws Exception {
        List<fsFileInfo> results = new ArrayList<>();

        String compressionFormat = this.getCompressionType();
        String inputFile = theWorkingDirectory + "/" + theFile.getFilename();
        // The compression type becomes the extension as given. For GZ the full filename is kept,
        // so "a.csv" gives "a.csv.GZ". Other types replace the name, so "zip" gives getName() +
        // ".zip".
        String newFilename = theFile.getName() + "." + compressionFormat;
        if (compressionFormat.equalsIgnoreCase("GZ")) {
            newFilename = theFile.getFilename() + "." + compressionFormat;
        }
        String tmpFilename = theWorkingDirectory + "/" + newFilename;

        // Issue the compression
        ZipUtilities.zip(tmpFilename, inputFile, false);

        // The compressed file is returned as the result. The input file is not deleted here.
        File transFile = new File(tmpFilename);

        fsFileInfo newInfo = new fsFileInfo(theFile);
        newInfo.setFileParameters(transFile);
        results.add(newInfo);

        return results;
    }

    @Override
    public String getDescription() {
        return("Compress to " + this.getCompressionType() + " file");
    }
}
