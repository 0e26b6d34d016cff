/*
 * Writes two small CSV files, compresses them together through ZipUtilities.zip with the flags
 * false and true, and reads the result back through GZIPInputStream. The decompressed text must be
 * both files' contents joined in list order, so this output holds their concatenation rather than
 * separate entries.
 */
package au.com.dorrodor.Common.Zip;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Compressing a list of files with ZipUtilities.zip. */
class ZipUtilitiesTest {

	@Test
	void gzipOfTwoFilesKeepsBoth(@TempDir Path dir) throws Exception {
		Files.writeString(dir.resolve("a.csv"), "a,1\n");
		Files.writeString(dir.resolve("b.csv"), "b,2\n");
		String gz = dir.resolve("out.gz").toString();
		ZipUtilities.zip(gz, List.of(dir.resolve("a.csv").toString(), dir.resolve("b.csv").toString()), false, true);
		try (GZIPInputStream in = new GZIPInputStream(new FileInputStream(gz))) {
			assertEquals("a,1\nb,2\n", new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}
}
