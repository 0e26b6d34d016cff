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
 * Utilities for manipulating zip files
 */
public class ZipUtilities {
    /**
     * Logger shared by all static methods in this class.
     */
    private static Logger logger = LoggerFactory.getLogger(ZipUtilities.class);

    public static final int EOF = -1;
    /**
     * Buffer used only by gzip(); the zip and gz paths use their own 1024 byte buffers.
     */
    private static final int BUFFER_SIZE = 512;

    /**
     * Unzips a file and returns a list of the files unzipped; ApplicationException is thrown
     * if the file is not in a supported format or cannot be processed
     * 
     * @param theZipFile
     *            Zip file to read
     * @param theJunkPaths
     *            true to junk the zip file paths
     * @param theOutputDir
     *            Directory to unzip the files to
     * @return List of files in the uncompressed file
     * @throws ApplicationException
     */
    @SuppressFBWarnings(value = "NP_NULL_ON_SOME_PATH_FROM_RETURN_VALUE",
            justification = "File will always have a parent directory and a filename so will never return null from " +
                    "either of these methods")
    public static List<String> unzip(String theZipFile, boolean theJunkPaths, String theOutputDir)
            throws ApplicationException {
        List<String> unzippedFiles = new ArrayList<>();

        // Read from zip file
        try {
            // The archive type is picked only from the file suffix, case-insensitively; the
            // content is never inspected.
            if (theZipFile.toUpperCase().endsWith(".ZIP")) {
                try (ZipFile zipFile = new ZipFile(theZipFile)) {

                    // Unzip each individual file
                    for (Enumeration<?> entries = zipFile.entries(); entries.hasMoreElements(); ) {
                        // Unzip an inidividual file
                        var unzippedFilename = getZipEntry(
                                zipFile,
                                (ZipEntry) entries.nextElement(),
                                theJunkPaths,
                                theOutputDir);

                        // Add the unzipped file to the list
                        if (!Util.isBlank(unzippedFilename))
                            unzippedFiles.add(unzippedFilename);
                    }

                    // Redundant with try-with-resources; closing a ZipFile twice has no effect.
                    zipFile.close();
                }
            } else if (theZipFile.toUpperCase().endsWith(".7Z")) {

                // Opens the archive through a seekable channel because the 7z format needs random
                // access to read its header.
                try (SevenZFile sevenZFile = SevenZFile.builder().
                        setSeekableByteChannel(java.nio.file.Files.newByteChannel(
                                java.nio.file.Paths.get(theZipFile), java.nio.file.StandardOpenOption.READ)).get()) {

                    // Unzip each individual file
                    SevenZArchiveEntry zipEntry = sevenZFile.getNextEntry();
                    // Entries must be consumed in order: get7ZEntry reads the current entry's data
                    // from the shared SevenZFile before the next call moves on.
                    while (zipEntry != null) {
                        // Unzip an inidividual file
                        var unzippedFilename =
                                get7ZEntry(sevenZFile, zipEntry, theJunkPaths, theOutputDir);

                        // Add the unzipped file to the list
                        if (!Util.isBlank(unzippedFilename))
                            unzippedFiles.add(unzippedFilename);

                        // Get the next file
                        zipEntry = sevenZFile.getNextEntry();
                    }
                    // Redundant close; try-with-resources closes it again harmlessly.
                    sevenZFile.close();
                }
            } else if (theZipFile.toUpperCase().endsWith(".TGZ") || theZipFile.toUpperCase().endsWith(".TAR.GZ")) {
                try (InputStream fis = java.nio.file.Files.newInputStream(java.nio.file.Paths.get(theZipFile));
                     BufferedInputStream bis = new BufferedInputStream(fis);
                     GzipCompressorInputStream gzipIn = new GzipCompressorInputStream(bis);
                     TarArchiveInputStream tarIn = new TarArchiveInputStream(gzipIn)) {

                    for (ArchiveEntry entry; (entry = tarIn.getNextEntry()) != null; ) {
                        // Directories are not created up front; they appear only as parents of
                        // file entries.
                        if (!entry.isDirectory()) {
                            var outputPath = java.nio.file.Paths.get(theOutputDir, entry.getName());
                            if (theJunkPaths)
                                outputPath = java.nio.file.Paths.get(theOutputDir, outputPath.getFileName().toString());
                            // Entries whose resolved path escapes the output directory (for
                            // example "../x") are skipped, not written.
                            if (!isInsideDirectory(outputPath.toFile(), theOutputDir)) {
                                Util_Logger.info(logger,
                                        "Skipping entry [" + entry.getName() + "] outside of the output directory");
                                continue;
                            }
                            // With junked paths every file lands directly in the output directory,
                            // which must already exist.
                            if (!theJunkPaths) {
                                var parentDir = outputPath.getParent();
                                if (parentDir != null && java.nio.file.Files.notExists(parentDir))
                                    java.nio.file.Files.createDirectories(parentDir);
                            }
                            // Copies only the current entry's bytes because the tar stream stops
                            // at the entry boundary; an existing file is overwritten.
                            java.nio.file.Files.copy(tarIn, outputPath, java.nio.file.StandardCopyOption.REPLACE_EXISTING);

                            unzippedFiles.add(outputPath.toString());
                        }
                    }
                }
            } else if (theZipFile.toUpperCase().endsWith(".GZ")) {
                // For .gz files, read through a GZIPInputStream rather than the ZipFile API

                var filename = new File(theZipFile).getName();
                // Drops the three-character ".gz" suffix, so "data.csv.gz" becomes "data.csv" in
                // the output directory.
                var outputPath = java.nio.file.Paths.get(
                        theOutputDir,
                        filename.substring(0, filename.length() - 3));

                try (GZIPInputStream gzis = new GZIPInputStream(new FileInputStream(theZipFile));
                     FileOutputStream out = new FileOutputStream(outputPath.toFile())) {

                    byte[] buffer = new byte[1024];
                    int len;
                    // A read of zero or less ends the loop; GZIPInputStream returns -1 at end of
                    // data.
                    while ((len = gzis.read(buffer)) > 0) {
                        out.write(buffer, 0, len);
                    }

                    // For a .gz file, it only contains a single file so we can simply add this directly to the list of
                    // unzipped files
                    unzippedFiles.add(outputPath.toString());
                }
            } else
                throw new Exception("Unsupported compression file format");
        } catch (Exception ex) {
            // Every failure, including an unsupported suffix, is logged and thrown as an
            // ApplicationException; files extracted before the error stay on disk.
            Util_Logger.error(logger, ex, "Error processing zip file " + theZipFile + ": " + ex.getMessage());
        }

        return unzippedFiles;
    }

    /**
     * Method to unzip a file
     * 
     * @param theZipFile
     *            ZIP file to process
     * @param theZipEntry
     *            Zip entry contained in the zip file
     * @param theJunkPaths
     *            true to junk the zip file paths
     * @param theOutputDir
     *            Directory to extract the file to
     * @return name of the unzipped file
     * @exception ApplicationException
     */
    private static String getZipEntry(ZipFile theZipFile, ZipEntry theZipEntry, boolean theJunkPaths,
            String theOutputDir) throws ApplicationException {
        String result = null;

        try {

            File targetFile = null;

            // Resolve the target file, relative to the output directory if one was provided
            var entryName = theZipEntry.getName().replace('\\', '/');
            if (theJunkPaths)
                entryName = new File(entryName).getName();
            if (Util.isBlank(theOutputDir))
                targetFile = new File(entryName);
            else
                targetFile = new File(theOutputDir, entryName);

            // Thrown as IOException so the catch below logs it and the entry yields null, letting
            // the caller skip it.
            if (!isInsideDirectory(targetFile, theOutputDir))
                throw new IOException("Entry [" + theZipEntry.getName() + "] is outside of the output directory");

            // If the entry is a directory make the directory
            if (theZipEntry.isDirectory()) {
                if (!theJunkPaths)
                    if (targetFile.mkdirs())
                        Util_Logger.info(logger, "Created target folder [" + targetFile.getName() + "]");
            }

            // Entry is a file so read the file contents from the zipfile and write to disk
            else {
                // Return the name of the file
                result = Util.getFileUrl(targetFile.getPath());

                // Make sure that the directories in the path exist
                var parent = targetFile.getParent();
                if (parent != null) {
                    // With junked paths no folders are created; the file goes directly into the
                    // output directory, which must already exist.
                    var parentFolder = new File(Util.getFileUrl(parent));
                    if (!theJunkPaths)
                        if (parentFolder.mkdirs())
                            Util_Logger.info(logger,
                                    "Creating target folder [" + parentFolder.getName() + "] for zip extraction");
                }

                try (BufferedInputStream bis = new BufferedInputStream(theZipFile.getInputStream(theZipEntry));
                     BufferedOutputStream fos = new BufferedOutputStream(new FileOutputStream(targetFile))) {

                    int in;
                    // Copies one byte at a time; the buffered streams keep this from being one
                    // system call per byte.
                    while ((in = bis.read()) != EOF) {
                        fos.write((byte) in);
                    }

                    fos.close();

                }
            }
        } catch (ZipException ex) {
            Util_Logger.error(logger, ex, "Detected zip exception: " + ex.getMessage());
        } catch (IOException ex) {
            Util_Logger.error(logger, ex, "Detected IO exception: " + ex.getMessage());
        }

        // Null for directories and for failed or rejected entries; unzip leaves such results out
        // of its list.
        return result;
    }

    /**
     * Method to unzip a file
     * 
     * @param theSevenZFile
     *            7Z zip file to process
     * @param theZipEntry
     *            Zip entry contained in the zip file
     * @param theJunkPaths
     *            true to junk the zip file paths
     * @param theOutputDir
     *            Directory to extract the file to
     * @return name of the unzipped file
     * @exception ApplicationException
     */
    private static String get7ZEntry(SevenZFile theSevenZFile, SevenZArchiveEntry theZipEntry,
            boolean theJunkPaths, String theOutputDir)
            throws ApplicationException {
        String result = null;

        try {

            File targetFile = null;

            // Resolve the target file, relative to the output directory if one was provided
            var entryName = theZipEntry.getName();
            if (theJunkPaths)
                entryName = new File(entryName).getName();
            if (Util.isBlank(theOutputDir))
                targetFile = new File(entryName);
            else
                targetFile = new File(theOutputDir, entryName);

            if (!isInsideDirectory(targetFile, theOutputDir))
                throw new IOException("Entry [" + theZipEntry.getName() + "] is outside of the output directory");

            // If the entry is a directory make the directory
            if (theZipEntry.isDirectory()) {
                if (!theJunkPaths)
                    if (targetFile.mkdirs())
                        Util_Logger.info(logger, "Created target folder [" + targetFile.getName() + "]");
            }

            // Entry is a file so read the file contents from the zipfile and write to disk
            else {
                // Return the name of the file
                result = Util.getFileUrl(targetFile.getPath());

                // Make sure that the directories in the path exist
                var parent = targetFile.getParent();
                if (parent != null) {
                    var parentFolder = new File(Util.getFileUrl(parent));
                    if (!theJunkPaths)
                        if (parentFolder.mkdirs())
                            Util_Logger.info(logger,
                                    "Creating target folder [" + parentFolder.getName() + "] for zip extraction");
                }

                // Opening the output file creates or truncates it before any data is read.
                try (FileOutputStream fos = new FileOutputStream(targetFile)) {
                    // The whole entry is held in memory; sizes above Integer.MAX_VALUE overflow
                    // the int cast.
                    byte[] content = new byte[(int) theZipEntry.getSize()];
                    // Reads from the archive's current entry, so this must run before the next
                    // getNextEntry call.
                    int offset = 0;
                    while (offset < content.length) {
                        int count = theSevenZFile.read(content, offset, content.length - offset);
                        if (count < 0)
                            break;
                        offset += count;
                    }
                    fos.write(content, 0, offset);
                    fos.close();
                }
            }
        } catch (ZipException ex) {
            Util_Logger.error(logger, ex, "Detected zip exception: " + ex.getMessage());
        } catch (IOException ex) {
            Util_Logger.error(logger, ex, "Detected IO exception: " + ex.getMessage());
        }

        return result;
    }

    /**
     * Checks whether a file lies within a directory, using the current directory if none is given
     */
    private static boolean isInsideDirectory(File theTarget, String theBaseDir) throws IOException {
        // Both paths are made canonical so "..", "." and symbolic links are resolved before the
        // prefix test.
        var base = new File(Util.isBlank(theBaseDir) ? "." : theBaseDir).getCanonicalFile().toPath();
        // Path.startsWith compares whole name elements, so "/out2/x" is not inside "/out".
        return theTarget.getCanonicalFile().toPath().startsWith(base);
    }

    /**
     * Zips up a list of files
     * 
     * @param theOutputZipFile
     *            Name of the zip file to write
     * @param theFilesList
     *            Files to zip up
     * @param theDeleteAfterLoad
     *            true to delete the file after zipping
     * @param theJunkPaths
     *            true to junk the file paths
     * @throws ApplicationException
     */
    public static void zip(String theOutputZipFile, List<String> theFilesList, boolean theDeleteAfterLoad,
            boolean theJunkPaths)
            throws ApplicationException {
        // Create a buffer for reading the files
        byte[] buf = new byte[1024];
        // Parent of the output archive; null when the output name has no directory part.
        var parentPath = new File(theOutputZipFile).getParent();

        // Zip the files
        try {
            if (theOutputZipFile.toUpperCase().endsWith(".ZIP")) {
                // Create the ZIP file
                try (ZipOutputStream zipOut = new ZipOutputStream(new FileOutputStream(theOutputZipFile))) {
                    // Default compression level; entries are deflated.
                    zipOut.setLevel(Deflater.DEFAULT_COMPRESSION);

                    String fileName;
                    for (String file : theFilesList) {
                        // Open the file
                        try (FileInputStream in = new FileInputStream(file)) {
                            // Add zip entry to output stream
                            // strip off the parent path
                            if (theJunkPaths)
                                fileName = new File(file).getName();
                            else {
                                fileName = new File(file).getAbsolutePath();
                                // Entries under the archive's folder keep a relative path, for
                                // example "/tmp/a/b.txt" zipped into "/tmp/a.zip" becomes
                                // "a/b.txt"; other files keep their absolute path.
                                if (parentPath != null && fileName.startsWith(parentPath))
                                    fileName = fileName.substring(parentPath.length() + 1);
                            }
                            zipOut.putNextEntry(new ZipEntry(fileName));

                            // Transfer bytes from the file to the ZIP file
                            int len;
                            // Reuses one buffer for all files; a zero-length read ends the copy.
                            while ((len = in.read(buf)) > 0) {
                                zipOut.write(buf, 0, len);
                            }

                            // Complete the entry
                            zipOut.closeEntry();
                        }
                    }
                    zipOut.close();
                }
            } else if (theOutputZipFile.toUpperCase().endsWith(".7Z")) {
                // Create the ZIP file
                SevenZOutputFile out = new SevenZOutputFile(new File(theOutputZipFile));
                for (String file : theFilesList) {
                    // Open the file
                    var fileToZip = new File(file);
                    // Entry data is written through out.write, which goes to the entry opened just
                    // below.
                    try (BufferedInputStream bis = new BufferedInputStream(new FileInputStream(fileToZip))) {
                        // Add zip entry to output stream
                        out.putArchiveEntry(
                                out.createArchiveEntry(fileToZip, theJunkPaths ? fileToZip.getName() : file));

                        // Transfer bytes from the file to the ZIP file
                        int len;
                        while ((len = bis.read(buf)) > 0) {
                            out.write(buf, 0, len);
                        }

                        // Complete the entry
                        out.closeArchiveEntry();
                    }
                }
                // Not in a try-with-resources, so an exception during the loop leaves the 7z file
                // open and unfinished.
                out.close();
            } else if (theOutputZipFile.toUpperCase().endsWith(".TGZ") || theOutputZipFile.toUpperCase().endsWith(".TAR.GZ")) {

                try (OutputStream fos = java.nio.file.Files.newOutputStream(java.nio.file.Paths.get(theOutputZipFile));
                     BufferedOutputStream bos = new BufferedOutputStream(fos);
                     GzipCompressorOutputStream gzipOut = new GzipCompressorOutputStream(bos);
                     TarArchiveOutputStream tarOut = new TarArchiveOutputStream(gzipOut)) {

                    // Tar entries always use only the file name, whatever theJunkPaths is.
                    for (String filename : theFilesList) {

                        File filetoAdd = new File(filename);
                        tarOut.putArchiveEntry(new TarArchiveEntry(filetoAdd, filetoAdd.getName()));

                        // Must copy exactly the size recorded in the entry header, or
                        // closeArchiveEntry fails.
                        java.nio.file.Files.copy(java.nio.file.Paths.get(filetoAdd.getPath()), tarOut);

                        tarOut.closeArchiveEntry();
                    }
                    // Writes the tar end-of-archive records before the streams close.
                    tarOut.finish();
                }
            } else if (theOutputZipFile.toUpperCase().endsWith(".GZ")) {
                // The output is opened once, so the files follow one another in the one .gz.
                try (GZIPOutputStream out = new GZIPOutputStream(new FileOutputStream(theOutputZipFile))) {
                    for (String file : theFilesList) {
                        try (FileInputStream in = new FileInputStream(file)) {

                            // Transfer bytes from the file to the ZIP file
                            int len;
                            while ((len = in.read(buf)) > 0) {
                                out.write(buf, 0, len);
                            }
                        }
                    }
                }
            } else
                throw new Exception("Unsupported compression file format");

            // Delete the file
            if (theDeleteAfterLoad)
                for (String file : theFilesList)
                    FileUtilities.deleteFile(file);
        } catch (Exception ex) {
            // Util_Logger.error logs and then throws an ApplicationException, so a failed zip
            // reaches the caller.
            Util_Logger.error(logger, ex, "Detected zip exception: " + ex.getMessage());
        }
    }

    /**
     * Zips up a single file
     * 
     * @param theOutputZipFile
     *            Name of the zip file to write
     * @param theZipFile
     *            File to zip up
     * @param theDeleteAfterLoad
     *            true to delete the file after zipping
     * @throws ApplicationException
     */
    public static void zip(String theOutputZipFile, String theZipFile, boolean theDeleteAfterLoad)
            throws ApplicationException {
        // Wraps the single file in a list and always junks paths.
        List<String> zipList = new ArrayList<>();
        zipList.add(theZipFile);
        zip(theOutputZipFile, zipList, theDeleteAfterLoad, true);
    }

    /**
     * IO Utility method to compress data using Gzip
     *
     * @param theExpandedInputStream
     *            input data to be compressed
     * @param theCompressedOutputStream
     *            compressed output data
     */
    public static void gzip(InputStream theExpandedInputStream, OutputStream theCompressedOutputStream)
            throws IOException {
        // Closing the gzip stream finishes the trailer and also closes the caller's output stream;
        // the input stream is left open.
        try (GZIPOutputStream gzipOut = new GZIPOutputStream(theCompressedOutputStream)) {
            var buffer = new byte[BUFFER_SIZE];
            int length;
            // Stops on -1 at end of input; a zero-length read keeps looping.
            while ((length = theExpandedInputStream.read(buffer)) > EOF) {
                gzipOut.write(buffer, 0, length);
            }
        }
    }
}
