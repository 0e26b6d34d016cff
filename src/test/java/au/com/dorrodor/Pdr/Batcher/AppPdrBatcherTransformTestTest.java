/*
 * Runs the transform tool in a separate JVM on one input in a temporary folder and checks the file
 * it leaves next to that input. transform writes the input, runs the tool with the chosen
 * configuration, requires exit status 0 and no " ERROR " in the output, and returns the folder,
 * which the callers resolve against the expected output name. The parameterized test takes one row
 * of translations per run; the other tests cover UNZIP, SIGNATURE, XSLT and the two failure paths,
 * which run the tool directly because they expect status 1.
 */
package au.com.dorrodor.Pdr.Batcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.MethodSource;

/**
 * Each translator registered in pdrFileTranslationFactory, run by the AppPdrBatcherTransformTest
 * tool (with batcher/transform.properties) on a small input, without an error logged; the output is
 * written next to the input.
 */
class AppPdrBatcherTransformTestTest
{
	/**
	 * A fresh folder for each test, including each run of the parameterized test.
	 */
	@TempDir
	Path dir;

	/**
	 * Shared input of the three NEMCSV cases and the NEMCSV_TO_JSON|JSON_TO_NEMCSV round trip.
	 */
	static final String NEM = "C,NEMP.WORLD,DISPATCHIS,AEMO,PUBLIC,2020/08/12,05:00:14.000,42,DISPATCHIS,7\n"
			+ "I,DISPATCH,PRICE,1,SETTLEMENTDATE,RUNNO,REGIONID,RRP\nD,DISPATCH,PRICE,1,\"2020/08/12 05:05:00.000\",1,NSW1,45.5\nC,\"END OF REPORT\",4\n";

	/**
	 * One transaction with id T7, whose CSVIntervalData the ASEXML_TO_CSV case writes to in_T7.csv
	 * through the {transactionID} placeholder.
	 */
	static final String ASEXML = "<?xml version=\"1.0\"?><ase:aseXML xmlns:ase=\"urn:aseXML:r38\"><Header><From>PARTA</From><To>PARTB</To>"
			+ "<MessageID>M1</MessageID><MessageDate>2024-01-01T10:00:00+10:00</MessageDate><TransactionGroup>MTRD</TransactionGroup></Header>"
			+ "<Transactions><Transaction transactionID=\"T7\"><MeterDataNotification><CSVIntervalData>NMI,READ\nN1,5\n</CSVIntervalData>"
			+ "</MeterDataNotification></Transaction></Transactions></ase:aseXML>";

	/** translator spec, input file, input content, output file, text the output holds (=: is) */
	static Stream<List<String>> translations()
	{
		// A pipe in the spec chains translators, each working on the previous one's output. For
		// example, the REPLACE row expects exactly "a,new" although its input ends with a line
		// break; the ZIP row's last field is an entry name, because zip outputs are compared by
		// their entry names; the second JSON_SPLIT row expects the first part as in_00000.json.
		return Stream.of(
				List.of("NONE", "in.csv", "a,b\n", "in.csv", "a,b"),
				List.of("RENAME -n x_{name}.txt", "in.csv", "a,b\n", "x_in.txt", "a,b"),
				List.of("REPLACE -f old -r new", "in.csv", "a,old\n", "in.csv", "=a,new"),
				List.of("INSERT -l 1 -t hdr", "in.csv", "a,b\n", "in.csv", "=hdr\na,b\n"),
				List.of("TAIL -l 2", "in.csv", "a,b\n1,2\n3,4\n", "in.csv", "=1,2\n3,4"),
				List.of("FILTER -f 3 -ft exclude", "in.csv", "a,b\n1,2\n3,4\n", "in.csv", "=a,b\n1,2"),
				List.of("ADD_CSV_COLUMN -n c -v 9", "in.csv", "a,b\n1,2\n", "in.csv", "c,a,b\n9,1,2"),
				List.of("ZIP", "in.csv", "a,b\n", "in.zip", "in.csv"),
				List.of("CSV_TO_JSON -d yyyy-MM-dd -l 10", "in.flatcsv", "a,b\n1,2020-01-02\n", "in.json", "\"a\""),
				List.of("NEMCSV_TO_JSON", "nem.csv", NEM, "nem.json", "\"REGIONID\": \"NSW1\""),
				List.of("NEMCSV_TO_XML", "nem.csv", NEM, "nem.xml", "REGIONID=\"NSW1\""),
				List.of("NEMCSV_TO_INT", "nem.csv", NEM, "dispatch_v1_price_1~20200812050014.csv", "NSW1"),
				List.of("NEMCSV_TO_JSON|JSON_TO_NEMCSV", "nem.csv", NEM, "nem.csv", "D,DISPATCH,PRICE,1,2020/08/12 05:05:00,1,NSW1,45.5"),
				List.of("JSON_SPLIT -p $.items.a", "in.json", "{\"items\":[{\"a\":1},{\"a\":2}],\"n\":\"x\"}", "in_00001.json", "{\"a\":2}"),
				List.of("JSON_SPLIT -p $.items.a", "in.json", "{\"tags\":[\"t\"],\"items\":[{\"a\":1}]}", "in_00000.json", "\"tags\":[\"t\"]"),
				List.of("JSON_TO_XML", "in.json", "{\"r\":{\"a\":1}}", "in.xml", "<r><a>1</a></r>"),
				List.of("XML_TO_JSON", "in.xml", "<r><a>1</a></r>", "in.json", "\"a\": 1"),
				List.of("JSON_VARIABLE -v1 v -p1 $.n|RENAME -n {v}.json", "in.json", "{\"n\":\"abc\"}", "abc.json", "abc"),
				List.of("XML_VARIABLE -v1 v -p1 /r/n/text()|RENAME -n {v}.xml", "in.xml", "<r><n>abc</n></r>", "abc.xml", "abc"),
				List.of("JSON_VARIABLE -v1 v -p1 $.n|ALIAS_VARIABLE -v1 w -p1 {v}|RENAME -n {w}_2.json", "in.json", "{\"n\":\"abc\"}", "abc_2.json", "abc"),
				List.of("GAS_COMPANY_ID_FROM_FILENAME -n co -d X|RENAME -n co_{co}.csv", "INT111_v5_4321.csv", "a", "co_4321.csv", "a"),
				List.of("JSON_TRANSFORM -id reads -ns test", "in.json", "{\"site\":\"S1\",\"meters\":[{\"serial\":\"M1\"}]}", "in.json", "\"Readings\""),
				List.of("ASEXML_TO_CSV -d MTRD:CSVIntervalData -n {name}_{transactionID}.csv", "in.xml", ASEXML, "in_T7.csv", "N1,5"),
				List.of("OS -l rev", "in.csv", "abc\n", "in.csv", "cba"),
				List.of("SCRIPT -l " + BatcherRun.folderOf("batcher/touch.sh").resolve("touch.sh"), "in.csv", "a", "script.out", "in.csv"));
	}

	@ParameterizedTest
	@MethodSource("translations")
	void translatorWritesItsOutput(List<String> theCase) throws Exception
	{
		// The fourth field names the output file, looked up in the same folder as the input.
		Path out = transform(theCase.get(0), theCase.get(1), theCase.get(2).getBytes(StandardCharsets.UTF_8), "transform").resolve(theCase.get(3));
		// For a zip the check runs against its sorted entry names joined by commas, as in
		// "in.csv,in.signature.json".
		String text = out.toString().endsWith(".zip") ? zipNames(out) : Files.readString(out);
		String expected = theCase.get(4);
		// A leading "=" asks for an exact match of the rest, so "=a,new" must equal "a,new"; any
		// other value need only appear in the output.
		if (expected.startsWith("="))
			assertEquals(expected.substring(1), text, theCase.get(0));
		else
			assertTrue(text.contains(expected), theCase.get(0) + " gave " + text);
	}

	@Test
	void unzipExtractsTheEntries() throws Exception
	{
		// Builds a zip in memory with one entry x.csv; closing the stream finishes the archive
		// before its bytes are taken.
		var bytes = new java.io.ByteArrayOutputStream();
		try (ZipOutputStream z = new ZipOutputStream(bytes))
		{
			z.putNextEntry(new ZipEntry("x.csv"));
			z.write("x,y".getBytes(StandardCharsets.UTF_8));
		}
		assertEquals("x,y", Files.readString(transform("UNZIP", "in.zip", bytes.toByteArray(), "transform").resolve("x.csv")));
	}

	@Test
	void signatureZipsTheFileWithItsSignature() throws Exception
	{
		// keytool of the running JDK creates an RSA key pair under alias sig, the name passed by
		// -n, in a PKCS12 keystore in the test folder.
		Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair", "-alias", "sig",
				"-keyalg", "RSA", "-keysize", "2048", "-keystore", dir.resolve("keys.p12").toString(), "-storetype", "PKCS12",
				"-storepass", "changeit", "-keypass", "changeit", "-dname", "CN=test").inheritIO().start();
		assertEquals(0, p.waitFor());
		Path zip = transform("SIGNATURE -n sig -s -z", "in.csv", "a,b\n".getBytes(StandardCharsets.UTF_8), "signature").resolve("in.zip");
		// Sorted names, so the order of entries inside the archive does not matter.
		assertEquals("in.csv,in.signature.json", zipNames(zip));
	}

	@Test
	void xsltTransformsWithTheGivenStylesheet() throws Exception
	{
		Path xslt = BatcherRun.folderOf("batcher/names.xslt").resolve("names.xslt");
		assertEquals("a;b;", Files.readString(transform("XSLT -t " + xslt + " -e txt", "in.xml", "<r><n>a</n><n>b</n></r>".getBytes(StandardCharsets.UTF_8), "transform")
				.resolve("in.txt")));
	}

	@Test
	void xsltKeepsItsOutputWhenTheExtensionIsUnchanged() throws Exception
	{
		Path xslt = BatcherRun.folderOf("batcher/names.xslt").resolve("names.xslt");
		assertEquals("a;b;", Files.readString(transform("XSLT -t " + xslt + " -e xml", "in.xml", "<r><n>a</n><n>b</n></r>".getBytes(StandardCharsets.UTF_8), "transform")
				.resolve("in.xml")));
	}

	@Test
	void badOptionStopsTheTool() throws Exception
	{
		BatcherRun r = new BatcherRun(dir);
		Files.writeString(dir.resolve("in.csv"), "a,b\n");
		// -x is not an option of ADD_CSV_COLUMN; the tool exits with 1 and the input must stay as
		// written.
		assertEquals(1, r.run("batcher/transform.properties", AppPdrBatcherTransformTest.class.getName(), "-i", dir.resolve("in.csv").toString(), "-t",
				"ADD_CSV_COLUMN -n c -x 9"));
		assertTrue(r.output().contains("Unrecognized option: -x"), r.output());
		assertEquals("a,b\n", Files.readString(dir.resolve("in.csv")));
	}

	@Test
	void failedTranslationStopsTheToolWithStatus1() throws Exception
	{
		BatcherRun r = new BatcherRun(dir);
		// The JSON is cut short, so JSON_TO_XML fails and the tool exits with 1.
		Files.writeString(dir.resolve("in.json"), "{\"r\":");
		assertEquals(1, r.run("batcher/transform.properties", AppPdrBatcherTransformTest.class.getName(), "-i", dir.resolve("in.json").toString(), "-t",
				"JSON_TO_XML"), r.output());
	}

	/** Runs the tool on one input in the test folder and returns the folder. */
	Path transform(String theSpec, String theInput, byte[] theContent, String theConfig) throws Exception
	{
		Files.write(dir.resolve(theInput), theContent);
		BatcherRun r = new BatcherRun(dir);
		int rc = r.run("batcher/" + theConfig + ".properties", AppPdrBatcherTransformTest.class.getName(), "-i", dir.resolve(theInput).toString(), "-t", theSpec);
		String out = r.output();
		// Only the last 3000 characters of the output go into the failure message; Math.max keeps
		// the start at 0 for shorter output.
		assertEquals(0, rc, out.substring(Math.max(0, out.length() - 3000)));
		// The message shows the text from 200 characters before the first " ERROR "; when it is
		// absent indexOf gives -1 and Math.max clamps -201 to 0.
		assertTrue(!out.contains(" ERROR "), out.substring(Math.max(0, out.indexOf(" ERROR ") - 200)));
		return dir;
	}

	static String zipNames(Path theZip) throws Exception
	{
		try (ZipFile z = new ZipFile(theZip.toFile()))
		{
			return String.join(",", z.stream().map(ZipEntry::getName).sorted().toList());
		}
	}
}
