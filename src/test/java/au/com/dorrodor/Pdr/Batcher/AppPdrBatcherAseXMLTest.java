/*
 * Builds a temporary home with per-participant hub folders and zipped aseXML messages, then starts
 * the Batcher once for the whole class. Each test waits for the files the running Batcher moves or
 * writes, or reads its state through the app API. All inputs are placed before start. Where a case
 * needs it, a test deletes or adds a file to change what the Batcher sees next. The tests share
 * one run and one set of folders, so each checks only the files named for its own case.
 */
package au.com.dorrodor.Pdr.Batcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * AppPdrBatcher started once with batcher/asexml.properties: aseXML files sent to and received
 * from a hub of per-participant Inbox/Outbox/Stopbox folders, with schema and participant
 * validation, acknowledgements, flow-control watermarks and stop files, and ASEXML_PROCESS_ACK.
 */
class AppPdrBatcherAseXMLTest
{
	@TempDir
	static Path home;

	/**
	 * The single Batcher run that all tests share; it is started in start and stopped in stop.
	 */
	static BatcherRun b;

	/**
	 * Builds a minimal aseXML message whose header carries the given sender, receiver and message
	 * ID. With withDate false, MessageDate is left out, and that is what makes the file fail
	 * schema validation in every case that uses it.
	 */
	static String xml(String theFrom, String theTo, String theMessageId, boolean withDate)
	{
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<ase:aseXML xmlns:ase=\"urn:aseXML:r38\">\n<Header><From>" + theFrom + "</From><To>" + theTo
				+ "</To><MessageID>" + theMessageId + "</MessageID>" + (withDate ? "<MessageDate>2024-01-01T10:00:00+10:00</MessageDate>" : "")
				+ "<TransactionGroup>SORD</TransactionGroup><Priority>High</Priority><Market>NEM</Market></Header>\n"
				+ "<Transactions><Transaction transactionID=\"T1\"><ServiceOrderRequest/></Transaction></Transactions>\n</ase:aseXML>\n";
	}

	/** A zip named like the hub expects (group, priority, parties) holding one XML of the same name. */
	static void zip(String theRelPath, String theXml) throws IOException
	{
		Path f = home.resolve(theRelPath);
		Files.createDirectories(f.getParent());
		// The entry takes the zip's own name with .xml; for example, SORDH_PARTA_PARTB_0001.zip
		// holds SORDH_PARTA_PARTB_0001.xml.
		String name = f.getFileName().toString().replace(".zip", ".xml");
		// Closing the stream writes the zip's central directory; until then the archive is not
		// readable.
		try (ZipOutputStream z = new ZipOutputStream(Files.newOutputStream(f)))
		{
			z.putNextEntry(new ZipEntry(name));
			z.write(theXml.getBytes(StandardCharsets.UTF_8));
			z.closeEntry();
		}
	}

	@BeforeAll
	static void start() throws Exception
	{
		b = new BatcherRun(home);
		// Folders that no file below is written into are made here; the zip helper creates the
		// parents of the files it writes.
		for (String d : new String[] {"holding", "error", "sendack", "hub/PARTA/Inbox", "hub/PARTC/Outbox", "hub/PARTC/Stopbox", "pa/ack"})
			Files.createDirectories(home.resolve(d));
		// 0001 is valid, 0002 and 0005 lack a MessageDate, 0003 claims to come from PARTX while
		// sitting in PARTA's folder, and 0004 is addressed to PARTD, whose stop file follows.
		zip("send/PARTA/SORDH_PARTA_PARTB_0001.zip", xml("PARTA", "PARTB", "A1", true));
		zip("send/PARTA/SORDH_PARTA_PARTB_0002.zip", xml("PARTA", "PARTB", "A2", false));
		zip("send/PARTA/SORDH_PARTA_PARTB_0003.zip", xml("PARTX", "PARTB", "A3", true));
		zip("send/PARTA/SORDH_PARTA_PARTD_0004.zip", xml("PARTA", "PARTD", "A4", true));
		zip("send/PARTA/SORDH_PARTA_PARTB_0005.zip", xml("PARTA", "PARTB", "A5", false));
		// The stop file's name starts with PARTD, the participant the status API later reports as
		// stopped.
		b.write("hub/PARTA/Stopbox/PARTD_20240101.stop", "");
		zip("send/PARTC/SORDH_PARTC_PARTB_0020.zip", xml("PARTC", "PARTB", "C20", true));
		// Two files already sit in PARTC's hub Inbox, which is its high mark of 2, so PARTC's 0020
		// has to wait until the hub takes them.
		zip("hub/PARTC/Inbox/SORDH_PARTC_PARTB_0097.zip", xml("PARTC", "PARTB", "C97", true));
		zip("hub/PARTC/Inbox/SORDH_PARTC_PARTB_0098.zip", xml("PARTC", "PARTB", "C98", true));
		// Files from PARTB to PARTA waiting on the hub: 0010 is valid and 0011 has no MessageDate.
		zip("hub/PARTA/Outbox/SORDH_PARTB_PARTA_0010.zip", xml("PARTB", "PARTA", "B10", true));
		zip("hub/PARTA/Outbox/SORDH_PARTB_PARTA_0011.zip", xml("PARTB", "PARTA", "B11", false));
		// Both zips in pa/out were sent, but only 0030 has an ack in pa/ack, so the test expects
		// 0030 to be removed and 0031 kept.
		zip("pa/out/SORDH_PARTA_PARTB_0030.zip", xml("PARTA", "PARTB", "P30", true));
		zip("pa/out/SORDH_PARTA_PARTB_0031.zip", xml("PARTA", "PARTB", "P31", true));
		b.write("pa/ack/SORDH_PARTA_PARTB_0030.ack", "<ack/>");
		// Started last, so every input is in place before the first poll.
		b.start("batcher/asexml.properties");
	}

	@AfterAll
	static void stop() throws Exception
	{
		b.stop();
	}

	static boolean exists(String theRelPath)
	{
		return Files.exists(home.resolve(theRelPath));
	}

	static String read(String theRelPath) throws Exception
	{
		return Files.readString(home.resolve(theRelPath));
	}

	static void waitFor(String theRelPath) throws Exception
	{
		// The path doubles as the description BatcherRun reports if the file never appears.
		BatcherRun.waitFor(theRelPath, () -> exists(theRelPath));
	}

	@Test
	void sendDeliversToHubInboxAndFilesTheHubAck() throws Exception
	{
		waitFor("hub/PARTA/Inbox/SORDH_PARTA_PARTB_0001.zip");
		assertTrue(exists("send/PARTA/SORDH_PARTA_PARTB_0001.zip"), "kept until acknowledged");
		// The hub's answer is written into PARTA's Outbox under the zip's name with .ack,
		// accepting message A1.
		b.write("hub/PARTA/Outbox/SORDH_PARTA_PARTB_0001.ack", "<?xml version=\"1.0\" ?>\n<ase:aseXML xmlns:ase=\"urn:aseXML:r38\"><Header><From>PARTB</From>"
				+ "<To>PARTA</To><MessageID>H1</MessageID><MessageDate>2024-01-01T10:00:05+10:00</MessageDate><TransactionGroup>SORD</TransactionGroup>"
				+ "<Priority>High</Priority></Header><Acknowledgements><MessageAcknowledgement initiatingMessageID=\"A1\" status=\"Accept\"/>"
				+ "</Acknowledgements></ase:aseXML>\n");
		// The zip moves into sendack, with the hub ack of the same name beside it.
		waitFor("sendack/SORDH_PARTA_PARTB_0001.zip");
		assertTrue(read("sendack/SORDH_PARTA_PARTB_0001.ack").contains("initiatingMessageID=\"A1\""));
		// Removal from the hub Inbox is awaited separately from the sendack files; only after it
		// is the source file checked as gone.
		BatcherRun.waitFor("hub Inbox cleared", () -> !exists("hub/PARTA/Inbox/SORDH_PARTA_PARTB_0001.zip"));
		assertFalse(exists("send/PARTA/SORDH_PARTA_PARTB_0001.zip"));
	}

	@Test
	void sendAnswersSchemaAndParticipantErrorsWithNegativeAcks() throws Exception
	{
		waitFor("sendack/SORDH_PARTA_PARTB_0002.zip");
		// A missing MessageDate comes back as a schema failure ack.
		assertTrue(read("sendack/SORDH_PARTA_PARTB_0002.ack").contains("Schema validation failure"));
		// From PARTX in PARTA's folder
		waitFor("sendack/SORDH_PARTA_PARTB_0003.zip");
		assertTrue(read("sendack/SORDH_PARTA_PARTB_0003.ack").contains("Header Incorrect"));
		// Neither rejected file reached the hub Inbox.
		assertFalse(exists("hub/PARTA/Inbox/SORDH_PARTA_PARTB_0002.zip") || exists("hub/PARTA/Inbox/SORDH_PARTA_PARTB_0003.zip"));
	}

	@Test
	void negativeAckIsTranslatedOnce() throws Exception
	{
		// the ack translator of the thread renames this file's ack to <name>_t.ack
		waitFor("sendack/SORDH_PARTA_PARTB_0005.zip");
		assertTrue(read("sendack/SORDH_PARTA_PARTB_0005_t.ack").contains("Schema validation failure"));
	}

	@Test
	void stopFileHoldsFilesForTheStoppedParticipant() throws Exception
	{
		// Polled, because PARTD is listed only once the Batcher has scanned PARTA's Stopbox.
		BatcherRun.waitFor("stop file status", () -> b.get("/api/app/b2bstopfile/hub").contains("\"participantId\":\"PARTD\""));
		assertTrue(b.get("/api/app/b2bstopfile/hub").contains("\"isStopped\":true"));
		// the other files of the folder have had their turn
		waitFor("sendack/SORDH_PARTA_PARTB_0003.zip");
		// The pause gives the Batcher further polls in which it could have sent 0004, so its
		// absence is not just a matter of timing.
		Thread.sleep(2000);
		assertFalse(exists("hub/PARTA/Inbox/SORDH_PARTA_PARTD_0004.zip"));
		// Deleting the stop file releases the held file on a later poll.
		Files.delete(home.resolve("hub/PARTA/Stopbox/PARTD_20240101.stop"));
		waitFor("hub/PARTA/Inbox/SORDH_PARTA_PARTD_0004.zip");
	}

	@Test
	void flowControlHoldsFilesWhileTheHubInboxIsAboveItsWatermark() throws Exception
	{
		// The report shows PARTC's Inbox holding two files against a high mark of 2, so flow
		// control is on.
		BatcherRun.waitFor("flow control on", () -> b.get("/api/app/flowcontrol/hub")
				.contains("\"participantId\":\"PARTC\",\"folder\":\"Inbox\",\"lowMark\":1,\"highMark\":2,\"fileCount\":2,\"flowControlActive\":true"));
		// Thread 1's own status shows the same flow-control state.
		assertTrue(b.get("/api/app/threads/1/status").contains("Flow Control : [PARTC] Inbox Flow Control\",\"value\":\"ACTIVE"));
		assertFalse(exists("hub/PARTC/Inbox/SORDH_PARTC_PARTB_0020.zip"));
		// the hub takes one file: still above the low mark
		Files.delete(home.resolve("hub/PARTC/Inbox/SORDH_PARTC_PARTB_0097.zip"));
		Thread.sleep(3000);
		assertFalse(exists("hub/PARTC/Inbox/SORDH_PARTC_PARTB_0020.zip"));
		// Worked through: two files turned flow control on, one file equals the low mark of 1 and
		// still holds 0020, and emptying the Inbox releases it.
		Files.delete(home.resolve("hub/PARTC/Inbox/SORDH_PARTC_PARTB_0098.zip"));
		waitFor("hub/PARTC/Inbox/SORDH_PARTC_PARTB_0020.zip");
	}

	@Test
	void receiveDeliversValidFilesAndAcksEveryFile() throws Exception
	{
		// Valid 0010 lands in received, and an Accept ack from PARTA goes back into PARTA's hub
		// Inbox.
		waitFor("received/SORDH_PARTB_PARTA_0010.zip");
		waitFor("hub/PARTA/Inbox/SORDH_PARTB_PARTA_0010.ack");
		String ack = read("hub/PARTA/Inbox/SORDH_PARTB_PARTA_0010.ack");
		assertTrue(ack.contains("initiatingMessageID=\"B10\"") && ack.contains("status=\"Accept\"") && ack.contains("<From>PARTA</From>"), ack);
		// Invalid 0011 still gets an ack, carrying the schema failure, but it is not delivered to
		// received.
		waitFor("hub/PARTA/Inbox/SORDH_PARTB_PARTA_0011.ack");
		assertTrue(read("hub/PARTA/Inbox/SORDH_PARTB_PARTA_0011.ack").contains("Schema validation failure"));
		assertFalse(exists("received/SORDH_PARTB_PARTA_0011.zip"));
	}

	@Test
	void processAckRemovesZipsOnceTheirAckHasArrived() throws Exception
	{
		BatcherRun.waitFor("acknowledged zip removed", () -> !exists("pa/out/SORDH_PARTA_PARTB_0030.zip"));
		assertTrue(exists("pa/out/SORDH_PARTA_PARTB_0031.zip"));
	}

	@Test
	void ackFileWriterMainEscapesXmlText() throws Exception
	{
		// The call is expected to return 0, and the printed output must show the XML special
		// characters written as entities.
		assertEquals(0, b.run(null, "au.com.dorrodor.Pdr.Batcher.Processor.aseXML.AckFileWriter"));
		assertTrue(b.output().contains("&amp;This &lt; &gt; is the &apos;&apos;mes&gt;sage&quot; &amp; ok?"), b.output());
	}
}
