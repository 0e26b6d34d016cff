package au.com.dorrodor.Common.Zip;

import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.Files.FileUtilities;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.Deflater;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZFile;
import org.apache.commons.compress.archivers.sevenz.SevenZOutputFile;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Contains helper functions to manage zip files
 */
public class ZipUtilities {

    /**
     * The standard application logger
     **/
    private static Logger logger = LoggerFactory.getLogger(ZipUtilities.class);

    /** End of stream marker **/
    public static final int EOF = -1;

    // -------------------------------------------------------------------
    // Extraction Methods
    // -------------------------------------------------------------------

    /**
     * Extracts the contents of the specified zip file.
     *
     * @param  theZipFile The zip file to extract, with full path
     * @param  junkPaths If true the folder structure within the archive is not recreated
     * @param  theOutputDir The output directory (nullable)
     *
     * @return The list of extracted files
     *
     * @throws ApplicationException If an error occurs during zip extraction
     */
    @SuppressFBWarnings(value = "NP_NULL_ON_SOME_PATH_FROM_RETURN_VALUE", justification = "File will always have a parent directory and a filename so will never return null from either of these methods")
    public static List<String> unzip(String theZipFile,
                                     boolean junkPaths,
                                     String theOutputDir) throws ApplicationException {
        List<String> outFiles = new ArrayList<>();

        try {
            // 7Zip
            if (theZipFile.toUpperCase().endsWith(".7Z")) {
                // The archive is picked by file suffix, compared in upper case, so ".7z" and ".7Z"
                // both match. Entries are read one after another from the channel; get7ZEntry must
                // consume exactly the current entry's bytes before getNextEntry is called.
                try (SevenZFile sevenZFile = SevenZFile.builder().setSeekableByteChannel(Files.newByteChannel(Paths.get(theZipFile), StandardOpenOption.READ)).get()) {
                    SevenZArchiveEntry entry = sevenZFile.getNextEntry();
                    while (entry != null) {
                        // Extract the entry and record its filename
                        String outFileName = get7ZEntry(sevenZFile, entry, junkPaths, theOutputDir);
                        // Directory entries and skipped entries return null or blank, so only
                        // written files end up in the result list.
                        if (!Util.isBlank(outFileName)) {
                            outFiles.add(outFileName);
                        }
                        entry = sevenZFile.getNextEntry();
                    }

                    sevenZFile.close();
                }
            } 
            // TGZ
            else if (theZipFile.toUpperCase().endsWith(".TGZ") ||
                     theZipFile.toUpperCase().endsWith(".TAR.GZ")){
                // The streams are closed in reverse order of opening, so the tar reader is closed
                // before the gzip, buffer and file streams underneath it.
                try (InputStream fi = Files.newInputStream(Paths.get(theZipFile)); 
                        BufferedInputStream bi = new BufferedInputStream(fi); 
                        GzipCompressorInputStream gzi = new GzipCompressorInputStream(bi); 
                        TarArchiveInputStream ti = new TarArchiveInputStream(gzi);){
                    ArchiveEntry entry;
                    while ((entry = ti.getNextEntry()) != null) {
                        // Directory entries are never written here; their folders are only created
                        // as the parents of files inside them.
                        if (!entry.isDirectory()) {
                            // If theOutputDir is blank, entries are resolved against the current
                            // directory.
                            Path newPath = Paths.get(Util.isBlank(theOutputDir) ? "" : theOutputDir, entry.getName());
                            if (junkPaths){
                                // With junkPaths, only the last name element is kept, so two
                                // entries with the same file name in different folders map to the
                                // same output path.
                                newPath = Paths.get(Util.isBlank(theOutputDir) ? "" : theOutputDir, newPath.getFileName().toString());
                            }
                            // The check runs on the final path, after any junking, so entries such
                            // as "../x" that normalise to a location outside the output folder are
                            // skipped.
                            if (!isWithinFolder(theOutputDir, newPath)) {
                                Util_Logger.warning(logger, "Skipping entry [" + entry.getName() + "] located outside the output folder");
                                continue;
                            }
                            if (!junkPaths){
                                Path dir = newPath.getParent();
                                if(dir != null && Files.notExists(dir)){
                                    Files.createDirectories(dir);
                                }
                            }
                            
                            // Files.copy reads only the current tar entry, because the tar stream
                            // reports end of data at the entry boundary. It throws if newPath
                            // already exists, which aborts the rest of the archive.
                            Files.copy(ti, newPath);
                            
                            outFiles.add(newPath.toString());
                        }
                    }
                }
            }
            // GZIP
            else if (theZipFile.toUpperCase().endsWith(".GZ")){
                File f = new File(theZipFile);
                String outName = f.getName();
                // remove the .gz suffix
                outName = outName.substring(0, outName.length()-3);

                Path outPath = Paths.get(Util.isBlank(theOutputDir) ? "" : theOutputDir, outName);
                
                try (GZIPInputStream gzipIn = new GZIPInputStream(new FileInputStream(theZipFile));
                     FileOutputStream fos = new FileOutputStream(outPath.toFile())){
                    byte[] buffer = new byte[1024];
                    int read = 0;
                    // A read of 0 bytes would also end the loop; the GZIP stream returns -1 at end
                    // of data.
                    while ((read = gzipIn.read(buffer)) > 0) {
                        fos.write(buffer, 0, read);
                    }
                    outFiles.add(outPath.toString());
                }
                
            }
            // Zip
            else if (theZipFile.toUpperCase().endsWith(".ZIP")) {
                try (ZipFile zipFile = new ZipFile(theZipFile)) {
                    Enumeration<? extends ZipEntry> entries = zipFile.entries();

                    while (entries.hasMoreElements()) {
                        ZipEntry entry = (ZipEntry) entries.nextElement();

                        // Extract the entry and record its filename
                        String outFileName = getZipEntry(zipFile, entry, junkPaths, theOutputDir);
                        if (!Util.isBlank(outFileName)) {
                            outFiles.add(outFileName);
                        }
                    }

                    zipFile.close();
                }
            }
            else {
                // This exception is caught just below and rethrown as an ApplicationException, so an
                // unsupported suffix is an error for the caller, not an empty list.
                throw new Exception("Unsupported compression file format");
            }
        } catch (Exception ex) {
            // Every failure is logged and Util_Logger.error then throws the ApplicationException in
            // the signature, so no list is returned; files extracted before it stay on disk.
            Util_Logger.error(logger, "Error processing zip file " + theZipFile + ": " + ex.getMessage(), ex);
        }

        return outFiles;
    }

    /**
     * Extracts the provided entry to the provided output directory.
     * @param  theZipFile The zip file
     * @param  theTargetEntry The target entry
     * @param  junkPaths If true the target folders are not created
     * @param  theOutputDir The output directory (nullable)
     * @return The name of the extracted file, or null if no file extracted (was a directory)
     * @throws ApplicationException If an error occurs
     */
    private static String getZipEntry(ZipFile theZipFile, ZipEntry theTargetEntry, boolean junkPaths, String theOutputDir) throws ApplicationException {
        String outFileName = null;

        try {
            File target;
            if (Util.isBlank(theOutputDir)) {
                // Backslashes are turned into forward slashes, so archives built on Windows
                // recreate their folders instead of producing file names that contain backslashes.
                target = new File(theTargetEntry.getName().replace('\\', '/'));
            } else {
                target = new File(theOutputDir, theTargetEntry.getName().replace('\\', '/'));
            }
            if (junkPaths) {
                target = Util.isBlank(theOutputDir) ? new File(target.getName()) : new File(theOutputDir, target.getName());
            }

            // This check runs before any folder is created or file is written. With a blank output
            // directory, the current working directory is the boundary.
            if (!isWithinFolder(theOutputDir, target.toPath())) {
                Util_Logger.warning(logger, "Skipping entry [" + theTargetEntry.getName() + "] located outside the output folder");
                return null;
            }

            // Check if the target is a directory     
            if (theTargetEntry.isDirectory()) {
                if (!junkPaths){
                    // Create the target folder
                    if (target.mkdirs()) {
                        Util_Logger.info(logger, "Created target folder [" + target.getName() + "]");
                    }
                }
            } else {
                // The returned name is computed before the write. If the write then fails, the
                // IOException is caught and null is returned only if the failure happened earlier;
                // a failure during the copy still returns this name.
                outFileName = Util.getFileUrl(target.getPath());

                // Create the target folder
                String parentFolder = target.getParent();
                if (parentFolder != null) {
                    // With junkPaths, no parent folder is created; the file goes directly into
                    // the output folder, which must already exist.
                    File parentPath = new File(Util.getFileUrl(parentFolder));
                    if (!junkPaths){
                        if (parentPath.mkdirs()) {
                            Util_Logger.info(logger, "Creating target folder [" + parentPath.getName() + "] for zip extraction");
                        }
                    }
                }

                // Store the extracted entry
                try (BufferedInputStream in = new BufferedInputStream(theZipFile.getInputStream(theTargetEntry));
                     BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(target))) {
                    int b;
                    // The copy goes one byte at a time through the buffered streams; the buffering
                    // keeps this from becoming one system call per byte.
                    while ((b = in.read()) != EOF) {
                        out.write((byte) b);
                    }

                    // Clean up
                    out.close();
                }
            }
        } catch (ZipException zex) {
            Util_Logger.error(logger, "Detected zip exception: " + zex.getMessage(), zex);
        } catch (IOException ioex) {
            Util_Logger.error(logger, "Detected IO exception: " + ioex.getMessage(), ioex);
        }

        return outFileName;
    }

    /**
     * Extracts the provided entry to the provided output directory.
     * @param  theZipFile The 7z file
     * @param  theTargetEntry The target entry
     * @param  junkPaths If true the target folders are not created
     * @param  theOutputDir The output directory (nullable)
     * @return The name of the extracted file, or null if no file extracted (was a directory)
     * @throws ApplicationException If an error occurs
     */
    private static String get7ZEntry(SevenZFile theZipFile, SevenZArchiveEntry theTargetEntry, boolean junkPaths, String theOutputDir) throws ApplicationException {
        String outFileName = null;

        try {
            File target;
            if (Util.isBlank(theOutputDir)) {
                // Unlike the zip path, backslashes in 7z entry names are not normalised here.
                target = new File(theTargetEntry.getName());
            } else {
                target = new File(theOutputDir, theTargetEntry.getName());
            }
            if (junkPaths) {
                target = Util.isBlank(theOutputDir) ? new File(target.getName()) : new File(theOutputDir, target.getName());
            }

            if (!isWithinFolder(theOutputDir, target.toPath())) {
                Util_Logger.warning(logger, "Skipping entry [" + theTargetEntry.getName() + "] located outside the output folder");
                return null;
            }

            // Check if the target is a directory     
            if (theTargetEntry.isDirectory()) {
                if (!junkPaths){
                    // Create the target folder
                    if (target.mkdirs()) {
                        Util_Logger.info(logger, "Created target folder [" + target.getName() + "]");
                    }
                }
            } else {
                outFileName = Util.getFileUrl(target.getPath());

                // Create the target folder
                String parentFolder = target.getParent();
                if (parentFolder != null) {
                    File parentPath = new File(Util.getFileUrl(parentFolder));
                    if (!junkPaths){
                        if (parentPath.mkdirs()) {
                            Util_Logger.info(logger, "Creating target folder [" + parentPath.getName() + "] for zip extraction");
                        }
                    }
                }
                try (FileOutputStream fos = new FileOutputStream(target)) {
                    // The whole entry is held in memory. The cast to int limits an entry to about
                    // 2 GB; larger sizes wrap around.
                    byte[] bArray = new byte[(int)theTargetEntry.getSize()];
                    
                    // Read the current entry into the byte array
                    int off = 0;
                    int n;
                    while (off < bArray.length && (n = theZipFile.read(bArray, off, bArray.length - off)) != EOF) {
                        off += n;
                    }

                    // Write the array to a file
                    fos.write(bArray, 0, off);
                    // Clean up
                    fos.close();
                }
            }
        } catch (ZipException zex) {
            Util_Logger.error(logger, "Detected zip exception: " + zex.getMessage(), zex);
        } catch (IOException ioex) {
            Util_Logger.error(logger, "Detected IO exception: " + ioex.getMessage(), ioex);
        }
        
        return outFileName;
    }

    /**
     * Determines whether the provided path lies within the provided folder.
     * @param  theBaseDir The base folder (nullable, the current directory if blank)
     * @param  thePath The path to check
     * @return True if the path is located inside the base folder
     */
    private static boolean isWithinFolder(String theBaseDir, Path thePath) {
        // A blank base resolves to the absolute current directory. Both paths are normalised, so
        // "." and ".." segments are resolved before the prefix test.
        Path basePath = Paths.get(Util.isBlank(theBaseDir) ? "" : theBaseDir).toAbsolutePath().normalize();
        Path targetPath = thePath.toAbsolutePath().normalize();
        // The base folder itself counts as outside, so an entry that normalises to exactly the
        // output directory is rejected. The check compares path elements, not string prefixes, so
        // "/out2" is not inside "/out".
        return targetPath.startsWith(basePath) && !targetPath.equals(basePath);
    }

    /**********************************************************************************************************************
     * Compression Methods
     **********************************************************************************************************************/

    /**
     * Zips the provided inputFiles with the specified  zip file names.<br><br>
     * @param  theZipFileName The zip file name
     * @param  theFiles The list of files to zip up
     * @param  removeFiles Remove the source files if true
     * @param  junkPaths If true strip everything but file names.
     * @throws ApplicationException If an error occurs
     */
    public static void zip(String theZipFileName, List<String> theFiles, boolean removeFiles, boolean junkPaths) throws ApplicationException {
        byte[] buffer = new byte[1024];
        // Entry names are made relative to the folder of the archive. This is null when the
        // archive name has no folder part.
        String commonFilePath = new File(theZipFileName).getParent();
        
        try {
            if (theZipFileName.toUpperCase().endsWith(".ZIP")) {
                try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(theZipFileName))) {
                    // Set the compression level
                    out.setLevel(Deflater.DEFAULT_COMPRESSION);

                    // Iterate through each input file
                    for (String inputFile : theFiles) {
                        try (FileInputStream in = new FileInputStream(inputFile)) {
                            String zipEntryName = null;
                            if (!junkPaths){
                                zipEntryName = new File(inputFile).getAbsolutePath();
                                // If commonFilePath is null, the prefix is not stripped. With a
                                // relative archive path, an absolute input path never matches the
                                // prefix, so the full absolute path is stored as the entry name.
                                if (commonFilePath != null && zipEntryName.startsWith(commonFilePath)){
                                    // The +1 skips the separator, for example "/data/out/a/b.csv"
                                    // under "/data/out" gives "a/b.csv".
                                    zipEntryName=zipEntryName.substring(commonFilePath.length()+1);
                                }
                            }else{
                                zipEntryName = new File(inputFile).getName();
                            }
                            out.putNextEntry(new ZipEntry(zipEntryName));

                            // Transfer the bytes from one stream to the other
                            int len;
                            while ((len = in.read(buffer)) > 0) {
                                out.write(buffer, 0, len);
                            }

                            // Close the current entry
                            out.closeEntry();
                        }
                        
                        
                    }

                    out.close();
                }
            } 
            else if (theZipFileName.toUpperCase().endsWith(".7Z")) {                
                // This stream is not in a try-with-resources, so an exception partway through
                // leaves the 7z file open.
                SevenZOutputFile out = new SevenZOutputFile(new File(theZipFileName));
                for (String inputFile : theFiles) {
                    File entry = new File(inputFile);
                    SevenZArchiveEntry zipEntry;
                    try (BufferedInputStream in = new BufferedInputStream(new FileInputStream(entry))) {
                        if (junkPaths){
                            zipEntry = out.createArchiveEntry(entry, entry.getName());    
                        }
                        else{
                            // Without junkPaths, the input path string is stored exactly as given,
                            // whether it is relative or absolute.
                            zipEntry = out.createArchiveEntry(entry, inputFile);
                        }
                        
                        out.putArchiveEntry(zipEntry);

                        // Transfer the bytes from one stream to the other
                        int len;
                        while ((len = in.read(buffer)) > 0) {
                            out.write(buffer, 0, len);
                        }

                        // Close the current entry
                        out.closeArchiveEntry();
                    }
                }

                // Complete the ZIP file
                out.close();
            } 
            else if (theZipFileName.toUpperCase().endsWith(".TGZ") ||
                     theZipFileName.toUpperCase().endsWith(".TAR.GZ")){
                try (OutputStream fOut = Files.newOutputStream(Paths.get(theZipFileName));
                        BufferedOutputStream buffOut = new BufferedOutputStream(fOut);
                        GzipCompressorOutputStream gzOut = new GzipCompressorOutputStream(buffOut);
                        TarArchiveOutputStream tOut = new TarArchiveOutputStream(gzOut);) {
                    
                    for (String inputFile : theFiles) {
                        File f = new File(inputFile);
                        String fileName = f.getName();
                        java.nio.file.Path p = Paths.get(f.getPath());
                        // The tar always stores only the file name, whatever junkPaths is set to.
                        TarArchiveEntry t = new TarArchiveEntry(f, fileName);
                        tOut.putArchiveEntry(t);
                        Files.copy(p, tOut);
                        tOut.closeArchiveEntry();
                    }
                    
                    // finish writes the tar end-of-archive records before the gzip stream is
                    // closed.
                    tOut.finish();
                }
            }
            else if (theZipFileName.toUpperCase().endsWith(".GZ")){
                // for GZIP, only support one file for now
                if (theFiles.size() > 1) {
                    throw new Exception("Only one file is supported for GZIP compression");
                }
                for (String inputFile : theFiles) {
                    // The output file is opened and truncated for the input file.
                    try (GZIPOutputStream out = new GZIPOutputStream(new FileOutputStream(theZipFileName));
                            FileInputStream in = new FileInputStream(inputFile);){
                        // Transfer the bytes from one stream to the other
                        int len;
                        while ((len = in.read(buffer)) > 0) {
                            out.write(buffer, 0, len);
                        }
                    }
                    
                }
            }
            else {
                throw new Exception("Unsupported compression file format");
            }

            // Remove the source file if required
            if (removeFiles){
                for (String s: theFiles){
                    FileUtilities.deleteFile(s);
                }
            }
        } catch (Exception ex) {
            // Util_Logger.error logs and then throws an ApplicationException, so a failed archive
            // reaches the caller.
            Util_Logger.error(logger, "Detected zip exception: " + ex.getMessage(), ex);
        }
    }
    
    /**
     * Zip up one file only
     * 
     * @param theZipFileName the full path name to a zip file
     * @param theInputFile file to add to zip file
     * @param removeFile Remove the source file if true
     * @throws ApplicationException If an error occurs
     */
    public static void zip(String theZipFileName, String theInputFile, boolean removeFile) throws ApplicationException {
        
        List<String> files = new ArrayList<String>();
        files.add(theInputFile);
        
        // A single file is always stored without its folder path.
        zip(theZipFileName, files, removeFile, true);
    }

}
