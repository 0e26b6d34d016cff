/*
 * Starts two local HTTP hub servers, an IDX hub and an e-hub, and queues on them the messages that
 * other participants would send. It also writes the files the Batcher is to send, then starts the
 * Batcher once for the whole class, giving it both hub URLs as -D settings. Tests wait for the
 * files the Batcher writes, read back what it queued on the hubs through the hubs' queue reports,
 * or change hub state (stopped participants, acknowledged transactions) to release held work. Log
 * output is collected in LOGGED across calls, because each Monitor read returns only the entries
 * that are new.
 */
package au.com.dorrodor.Pdr.Batcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.http.EHubStub;
import stubs.http.IdxHubStub;

/**
 * AppPdrBatcher started once with batcher/hubapi.properties against the IDX hub and e-hub
 * stand-ins: IDX_SEND / IDX_RECEIVE and ASEXML_SEND_API / ASEXML_RECEIVE_API with their
 * acknowledgements, flow control (stopped participants, watermarks), the error folder, and a
 * CONSUMER that takes e-hub messages as they are.
 */
class AppPdrBatcherHubTest
{
	@TempDir
	static Path home;

	static IdxHubStub idx;
	static EHubStub ehub;
	static BatcherRun b;
	/**
	 * Holds every Monitor log read so far, so a test also sees entries that an earlier test's read
	 * took.
	 */
	static final StringBuilder LOGGED = new StringBuilder();

	/**
	 * Builds an IDX JSON message. The tests break one by dropping the market field (B2) or by
	 * giving an empty sender (B3).
	 */
	static String idxMessage(String theId, String theFunction, String theFrom, String theTo)
	{
		return "{\"data\":{\"header\":{\"messageId\":\"" + theId + "\",\"initiatingParticipantId\":\"" + theFrom + "\",\"receivingParticipantId\":\"" + theTo
				+ "\",\"messageDateTime\":\"2024-01-01T10:00:00.000+10:00\",\"businessFunctionId\":\"" + theFunction
				+ "\",\"businessFunctionResourceId\":\"R1\",\"priority\":\"MEDIUM\",\"market\":\"NEM\"},\"transactions\":[{\"n\":1}]}}";
	}

	static HttpURLConnection open(String theMethod, String theUrl, String theKey) throws Exception
	{
		// Every call sends the hub key in the x-api-key header, the header name both hubs were
		// created with.
		HttpURLConnection con = (HttpURLConnection) URI.create(theUrl).toURL().openConnection();
		con.setRequestMethod(theMethod);
		con.setRequestProperty("x-api-key", theKey);
		return con;
	}

	/** Queues a message on a hub as another participant would. */
	static void post(String theUrl, String theKey, String theBody, String theParticipant) throws Exception
	{
		HttpURLConnection con = open("POST", theUrl, theKey);
		// Bodies that start with a brace are sent as JSON; anything else goes as XML, which is how
		// aseXML reaches the e-hub.
		con.setRequestProperty("Content-Type", theBody.startsWith("{") ? "application/json" : "application/xml");
		// participantId tells the hub which participant is queueing the message.
		con.setRequestProperty("participantId", theParticipant);
		con.setDoOutput(true);
		con.getOutputStream().write(theBody.getBytes(StandardCharsets.UTF_8));
		// Queueing must succeed, otherwise the set-up fails before the Batcher starts.
		assertEquals(200, con.getResponseCode());
	}

	static String get(String theUrl, String theKey) throws Exception
	{
		HttpURLConnection con = open("GET", theUrl, theKey);
		// Any status other than 200 gives an empty string, which the tests use to see that a
		// message has left the hub.
		return con.getResponseCode() == 200 ? new String(con.getInputStream().readAllBytes(), StandardCharsets.UTF_8) : "";
	}

	/** All messages queued on a hub path, read one by one through the queue report. */
	static String queued(String theUrl, String theKey) throws Exception
	{
		StringBuilder all = new StringBuilder();
		// Picks each message context ID out of the report, from either the JSON field or the XML
		// element; capitals and hyphens are allowed before the digits, as in MC1 or CTX-0003.
		Matcher id = Pattern.compile("(?:messageContextId\":\"|<MessageContextID>)([A-Z-]*\\d+)").matcher(get(theUrl, theKey));
		while (id.find())
			all.append(get(theUrl + "/" + id.group(1), theKey)).append('\n');
		return all.toString();
	}

	/** What the Batcher has logged so far, as the Monitor reads it (each read takes the new entries). */
	static String logged() throws Exception
	{
		// Synchronised, so two reads cannot interleave their appends.
		synchronized (LOGGED)
		{
			return LOGGED.append(b.get("/api/monitor/logger")).toString();
		}
	}

	@BeforeAll
	static void start() throws Exception
	{
		idx = new IdxHubStub("x-api-key", "idx-key");
		ehub = new EHubStub("x-api-key", "ehub-key");
		b = new BatcherRun(home, 18350);
		// The hub URLs are added to the Batcher's -D settings before start, so the run knows where
		// both hubs listen.
		b.settings.add("-Dbatcher.idx=" + idx.getUrl());
		b.settings.add("-Dbatcher.ehub=" + ehub.getUrl());
		for (String d : new String[] {"holding", "error", "perf", "idxsendack", "asesendack"})
			Files.createDirectories(home.resolve(d));

		// A1 goes to PARTB. A2 goes to PARTD, which the IDX hub marks as stopped for ORDER on the
		// next line, so A2 is held.
		b.write("idxsend/ORDER_PARTA_1.json", idxMessage("A1", "ORDER", "PARTA", "PARTB"));
		b.write("idxsend/ORDER_PARTA_2.json", idxMessage("A2", "ORDER", "PARTA", "PARTD"));
		idx.setStopped("PARTD", "ORDER", true);
		// B1 is a valid ORDER from PARTB. B2 has its market field removed, and the tests expect it
		// to be rejected with Missing Market.
		post(idx.getUrl() + "/Outbox/ORDER", "idx-key", idxMessage("B1", "ORDER", "PARTB", "PARTA"), "PARTB");
		post(idx.getUrl() + "/Outbox/ORDER", "idx-key", idxMessage("B2", "ORDER", "PARTB", "PARTA").replace("\"market\":\"NEM\"", "\"x\":1"), "PARTB");
		// NOTICE is fire and forget: no acknowledgement, a bad message goes to the error folder
		post(idx.getUrl() + "/Outbox/NOTICE", "idx-key", idxMessage("B3", "NOTICE", "", "PARTA"), "PARTB");

		// Reuses the aseXML test's message builder; here the files are plain XML and not zipped.
		b.write("asesend/PARTA/SORDH_PARTA_PARTB_0001.xml", AppPdrBatcherAseXMLTest.xml("PARTA", "PARTB", "A1", true));
		b.write("asesend/PARTA/SORDH_PARTA_PARTD_0002.xml", AppPdrBatcherAseXMLTest.xml("PARTA", "PARTD", "A2", true));
		ehub.setStopped("PARTD", true);
		b.write("asesend/PARTC/SORDH_PARTC_PARTB_0020.xml", AppPdrBatcherAseXMLTest.xml("PARTC", "PARTB", "C20", true));
		// PARTC has two transactions still active on the hub: its high watermark
		post(ehub.getUrl() + "/queues/submit", "ehub-key", AppPdrBatcherAseXMLTest.xml("PARTC", "PARTB", "C97", true), "PARTC");
		post(ehub.getUrl() + "/queues/submit", "ehub-key", AppPdrBatcherAseXMLTest.xml("PARTC", "PARTB", "C98", true), "PARTC");
		// E1, and E2 without a MessageDate, go to PARTB's queue; F1 and F2 go to PARTF's queue,
		// which the CONSUMER drains. The tests rely on the e-hub numbering contexts in posting
		// order: C97 and C98 are CTX-0001 and CTX-0002, E1 and E2 are CTX-0003 and CTX-0004, and
		// F1 and F2 are CTX-0005 and CTX-0006.
		post(ehub.getUrl() + "/queues/PARTB", "ehub-key", AppPdrBatcherAseXMLTest.xml("PARTE", "PARTB", "E1", true), "PARTE");
		post(ehub.getUrl() + "/queues/PARTB", "ehub-key", AppPdrBatcherAseXMLTest.xml("PARTE", "PARTB", "E2", false), "PARTE");
		post(ehub.getUrl() + "/queues/PARTF", "ehub-key", AppPdrBatcherAseXMLTest.xml("PARTE", "PARTF", "F1", true), "PARTE");
		post(ehub.getUrl() + "/queues/PARTF", "ehub-key", AppPdrBatcherAseXMLTest.xml("PARTE", "PARTF", "F2", true), "PARTE");
		// Started only after every message is queued and every file is written.
		b.start("batcher/hubapi.properties");
	}

	@AfterAll
	static void stop() throws Exception
	{
		// The Batcher is stopped first, while both hubs are still answering.
		b.stop();
		idx.stop();
		ehub.stop();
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
		BatcherRun.waitFor(theRelPath, () -> exists(theRelPath));
	}

	@Test
	void idxSendPostsMessagesToTheHubAndKeepsItsAcknowledgement() throws Exception
	{
		waitFor("idxsendack/ORDER_PARTA_1.json");
		// A sent file leaves idxsend once its acknowledgement has been stored.
		assertFalse(exists("idxsend/ORDER_PARTA_1.json"));
		// The hub's response is kept beside the file, with _RESPONSE added to the name.
		assertTrue(read("idxsendack/ORDER_PARTA_1_RESPONSE.json").contains("messageContextId"));
		assertTrue(queued(idx.getUrl() + "/Inbox/ORDER", "idx-key").contains("\"messageId\":\"A1\""));
	}

	@Test
	void idxSendHoldsMessagesToAParticipantTheHubHasStopped() throws Exception
	{
		// A1's acknowledgement shows the send thread has run; two more seconds pass, and A2 must
		// still be waiting.
		waitFor("idxsendack/ORDER_PARTA_1.json");
		Thread.sleep(2000);
		assertTrue(exists("idxsend/ORDER_PARTA_2.json"));
		// Clearing PARTD's stop on the hub lets a later pass send A2.
		idx.setStopped("PARTD", "ORDER", false);
		waitFor("idxsendack/ORDER_PARTA_2.json");
		assertTrue(queued(idx.getUrl() + "/Inbox/ORDER", "idx-key").contains("\"messageId\":\"A2\""));
	}

	@Test
	void idxReceiveDeliversValidMessagesAndAcknowledgesEveryMessage() throws Exception
	{
		waitFor("idxreceived/MC1.json");
		assertTrue(read("idxreceived/MC1.json").contains("\"messageId\":\"B1\""));
		// An empty answer means MC1, which is B1, is no longer on the hub Outbox.
		BatcherRun.waitFor("B1 taken off the hub", () -> get(idx.getUrl() + "/Outbox/ORDER/MC1", "idx-key").isEmpty());
		// Waits for B2's reject to arrive before reading all the acks at once.
		BatcherRun.waitFor("acks in the hub Inbox", () -> queued(idx.getUrl() + "/Inbox/ORDER", "idx-key").contains("Missing Market"));
		String acks = queued(idx.getUrl() + "/Inbox/ORDER", "idx-key");
		assertTrue(acks.lines().anyMatch(a -> a.contains("\"initiatingMessageID\":\"B1\"") && a.contains("\"status\":\"Accept\"")), acks);
		assertTrue(acks.contains("\"status\":\"Reject\""), acks);
		// B2, queued as MC2, is rejected and never delivered.
		assertFalse(exists("idxreceived/MC2.json"));
	}

	@Test
	void idxReceiveMovesABadFireAndForgetMessageToTheErrorFolder() throws Exception
	{
		waitFor("error/MC3.json");
		assertTrue(read("error/MC3.json").contains("\"messageId\":\"B3\""));
		// B3 is taken off the hub even though it fails, and no acknowledgement is queued for it.
		BatcherRun.waitFor("B3 taken off the hub", () -> idx.pending("/Outbox/NOTICE") == 0);
		assertFalse(queued(idx.getUrl() + "/Inbox/NOTICE", "idx-key").contains("B3"));
		assertFalse(exists("idxreceived/MC3.json"));
	}

	@Test
	void aseXmlSendApiPostsFilesToTheHubAndKeepsItsAcknowledgement() throws Exception
	{
		waitFor("asesendack/SORDH_PARTA_PARTB_0001.xml");
		// The sent file leaves asesend once the hub's response has been stored beside the ack
		// copy.
		assertFalse(exists("asesend/PARTA/SORDH_PARTA_PARTB_0001.xml"));
		String ack = read("asesendack/SORDH_PARTA_PARTB_0001_RESPONSE.xml");
		assertTrue(ack.contains("initiatingMessageID=\"A1\"") && ack.contains("status=\"Accept\""), ack);
		assertTrue(queued(ehub.getUrl() + "/queues/submit", "ehub-key").contains("<MessageID>A1</MessageID>"));
	}

	@Test
	void aseXmlSendApiHoldsFilesWhileTheSenderIsAboveItsHubWatermark() throws Exception
	{
		BatcherRun.waitFor("flow control on", () -> b.get("/api/app/threads/3/status").contains("Flow Control : [PARTC] Inbox Flow Control\",\"value\":\"ACTIVE"));
		assertTrue(exists("asesend/PARTC/SORDH_PARTC_PARTB_0020.xml"));
		// the hub finishes one transaction: still above the low mark
		get(ehub.getUrl() + "/queues/submit/acknowledgeMessage/CTX-0001", "ehub-key");
		Thread.sleep(3000);
		assertTrue(exists("asesend/PARTC/SORDH_PARTC_PARTB_0020.xml"));
		get(ehub.getUrl() + "/queues/submit/acknowledgeMessage/CTX-0002", "ehub-key");
		waitFor("asesendack/SORDH_PARTC_PARTB_0020.xml");
	}

	@Test
	void aseXmlSendApiHoldsFilesToAParticipantTheHubHasStopped() throws Exception
	{
		waitFor("asesendack/SORDH_PARTA_PARTB_0001.xml");
		Thread.sleep(2000);
		assertTrue(exists("asesend/PARTA/SORDH_PARTA_PARTD_0002.xml"));
		// Holding a file for a stopped receiver must log no error naming it; logged() also
		// includes entries read by earlier tests.
		assertFalse(logged().contains("SORDH_PARTA_PARTD_0002.xml in thread ID"), "a held file is no error");
		ehub.setStopped("PARTD", false);
		waitFor("asesendack/SORDH_PARTA_PARTD_0002.xml");
	}

	@Test
	void consumerTakesEachHubMessageOnceAndAcknowledgesIt() throws Exception
	{
		// No messages left pending for PARTF means the CONSUMER acknowledged both.
		BatcherRun.waitFor("both messages acknowledged", () -> ehub.pending("/queues/PARTF") == 0);
		// Exactly two files in ehubin: one per message, with no duplicates.
		BatcherRun.waitFor("two files", () -> Files.list(home.resolve("ehubin")).count() == 2);
		// each file holds the message the hub handed out (after the queue report): two different ones
		String m5 = read("ehubin/SORDHigh_PARTE_CTX-0005.xml"), m6 = read("ehubin/SORDHigh_PARTE_CTX-0006.xml");
		// Only the part from <Message> on is compared, so two copies of the same message would
		// show up as equal.
		assertNotEquals(m5.substring(m5.indexOf("<Message>")), m6.substring(m6.indexOf("<Message>")));
	}

	@Test
	void aseXmlReceiveApiDeliversValidMessagesAndAcknowledgesEveryMessage() throws Exception
	{
		waitFor("asereceived/SORDHigh_PARTE_CTX-0003.xml");
		assertTrue(read("asereceived/SORDHigh_PARTE_CTX-0003.xml").contains("<MessageID>E1</MessageID>"));
		// Waits for E2's schema reject to appear before reading all the acks at once.
		BatcherRun.waitFor("acks on the hub", () -> queued(ehub.getUrl() + "/queues/acks", "ehub-key").contains("Schema validation failure"));
		String acks = queued(ehub.getUrl() + "/queues/acks", "ehub-key");
		// The pattern allows other attributes between the message ID and the status.
		assertTrue(Pattern.compile("initiatingMessageID=\"E1\"[^>]*status=\"Accept\"").matcher(acks).find(), acks);
		// No error posting the ack for CTX-0003 may appear in the log.
		assertFalse(logged().contains("Error posting SORDHigh_PARTE_CTX-0003_RESPONSE.xml"), "the hub took the acknowledgement");
		// E2, queued as CTX-0004, fails schema validation and is not delivered.
		assertFalse(exists("asereceived/SORDHigh_PARTE_CTX-0004.xml"));
	}
}
