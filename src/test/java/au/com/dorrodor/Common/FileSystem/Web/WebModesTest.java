/*
 * Configures FilesystemManager once with five data sources under the fstest prefix: two WEBHOOK,
 * one WEB and two API. Each pair of the same mode differs only in its credential, one right and
 * one wrong. The webhook and WEB sources share one WebSiteStub, so files posted in the webhook
 * test are what the WEB source later lists and fetches. The API sources share a RestApiStub that
 * keeps the posted JSON and returns it under a name built from the filename mask. Connections come
 * from each data source's factory, and uploads go through fsFileInfo objects made from temporary
 * local files.
 */
package au.com.dorrodor.Common.FileSystem.Web;

import static org.junit.jupiter.api.Assertions.*;

import au.com.dorrodor.Common.FileSystem.FilesystemManager;
import au.com.dorrodor.Common.FileSystem.fsConnectionFileFilter;
import au.com.dorrodor.Common.FileSystem.fsConnectionInt;
import au.com.dorrodor.Common.FileSystem.fsFileInfo;
import au.com.dorrodor.Common.FileSystem.fsProcessStatus;
import au.com.dorrodor.Common.FileSystem.fsProcessStatusEnum;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.http.RestApiStub;
import stubs.http.WebSiteStub;

/**
 * WEBHOOK (POST with Basic auth), WEB (HTML directory listing and GET) and API (JSON REST with an
 * API key) data sources against local stand-ins of the remote web services.
 */
class WebModesTest
{
	/**
	 * Property prefix; every key has the form P_<source>_<setting>.
	 */
	private static final String P = "fstest";

	@TempDir
	static Path tmp;
	static WebSiteStub site;
	static RestApiStub api;

	@BeforeAll
	static void configure() throws Exception
	{
		// Both servers are built with the credentials that the hook and api sources carry, while
		// badhook and badapi are given other values.
		site = new WebSiteStub("hookuser", "hookpass");
		api = new RestApiStub("x-api-key", "key-1");
		Properties p = new Properties();
		p.setProperty(P + "_data_sources", "hook,badhook,site,api,badapi");
		for (String ds : new String[] {"hook", "badhook"})
		{
			p.setProperty(P + "_" + ds + "_mode", "WEBHOOK");
			p.setProperty(P + "_" + ds + "_url", site.getUrl());
			p.setProperty(P + "_" + ds + "_auth_provider", "BASIC");
			p.setProperty(P + "_" + ds + "_basic_auth_username", "hookuser");
		}
		p.setProperty(P + "_hook_basic_auth_password", "hookpass");
		p.setProperty(P + "_badhook_basic_auth_password", "wrong");
		p.setProperty(P + "_site_mode", "WEB");
		p.setProperty(P + "_site_url", site.getUrl());
		p.setProperty(P + "_site_dir", "inbox");
		for (String ds : new String[] {"api", "badapi"})
		{
			p.setProperty(P + "_" + ds + "_mode", "API");
			p.setProperty(P + "_" + ds + "_url", api.getUrl() + "/");
			p.setProperty(P + "_" + ds + "_auth_provider", "APIKEY");
			p.setProperty(P + "_" + ds + "_api_key_name", "x-api-key");
			// false keeps the key out of the URL, so it is sent under the name set in
			// api_key_name.
			p.setProperty(P + "_" + ds + "_api_key_url", "false");
			// For v1/records the mask yields records_v1.json, the single name the API test expects
			// in the listing.
			p.setProperty(P + "_" + ds + "_filename_mask", "{report_type}_v{api_version}.json");
		}
		p.setProperty(P + "_api_api_key_value", "key-1");
		p.setProperty(P + "_badapi_api_key_value", "key-2");
		FilesystemManager fm = FilesystemManager.getInstance();
		// configure must come before start; both run once for the whole class, since tmp and the
		// servers are static.
		fm.configure("fstest", "1.0", FilesystemManager.loadConfigFromProperties(p, P));
		fm.start();
	}

	@AfterAll
	static void stop()
	{
		site.stop();
		api.stop();
	}

	private static fsConnectionInt connect(String ds) throws Exception
	{
		return FilesystemManager.getInstance().getDataSourceFactoryForSource(ds).getConnection(ds);
	}

	private static fsFileInfo local(String theName, String theContent) throws Exception
	{
		Path dir = Files.createDirectories(tmp.resolve("src"));
		Files.writeString(dir.resolve(theName), theContent);
		fsFileInfo f = new fsFileInfo(dir.resolve(theName).toFile());
		// Sets 200 as the accepted API business response code for this file's upload.
		f.getEventData().setAPIBusinessResponseCodes(List.of(200));
		return f;
	}

	@Test
	void webhookPostsAndWebListsAndGets() throws Exception
	{
		Path ack = Files.createDirectories(tmp.resolve("ack"));
		fsConnectionInt hook = connect("hook");
		// The server's reply goes to the ack folder as a_RESPONSE.txt and names inbox/1.txt, the
		// first file stored there.
		fsProcessStatus st = hook.putFile(local("a.txt", "alpha"), "inbox", false, ack.toString());
		assertEquals(fsProcessStatusEnum.SUCCESS, st.getProcessStatus());
		assertEquals("{\"stored\":\"inbox/1.txt\"}", Files.readString(ack.resolve("a_RESPONSE.txt")));
		hook.putFile(local("b.txt", "bravo"), "inbox", false, ack.toString());
		assertThrows(Exception.class, () -> connect("badhook").putFile(local("c.txt", "charlie"), "inbox", false, ack.toString()));
		// A lone 0xE9 byte is not valid UTF-8, so comparing bytes shows that the upload was sent
		// unchanged rather than re-encoded.
		byte[] latin1 = {'c', 'a', 'f', (byte) 0xE9};
		fsFileInfo l1 = local("d.csv", "");
		// The file is created empty and then overwritten with raw bytes, since writeString would
		// encode the content as text.
		Files.write(Path.of(l1.getDirectory(), l1.getFilename()), latin1);
		hook.putFile(l1, "latin", false, ack.toString());
		assertArrayEquals(latin1, site.getFiles().get("latin/1.csv"));

		fsConnectionInt web = connect("site");
		Map<String, fsFileInfo> listed = web.listFiles("inbox", new fsConnectionFileFilter(), null);
		// Exactly two names, so the rejected badhook post stored nothing in inbox.
		assertEquals(List.of("1.txt", "2.txt"), List.copyOf(listed.keySet()));
		fsConnectionFileFilter only2 = new fsConnectionFileFilter();
		// The mask is a regular expression, hence the escaped dot.
		only2.setSourceFileMask("2\\.txt");
		assertEquals(List.of("2.txt"), List.copyOf(web.listFiles("inbox", only2, null).keySet()));
		Path out = Files.createDirectories(tmp.resolve("out"));
		web.getFile(listed.get("1.txt"), out.toString());
		web.getFile(listed.get("2.txt"), out.toString());
		assertEquals("alpha", Files.readString(out.resolve("1.txt")));
		assertEquals("bravo", Files.readString(out.resolve("2.txt")));
		// A copy of a listed entry with a name the site does not have must make getFile throw.
		fsFileInfo missing = new fsFileInfo(listed.get("1.txt"));
		missing.setFilename("9.txt");
		assertThrows(Exception.class, () -> web.getFile(missing, out.toString()));
	}

	@Test
	void webGetsAListedFileWhoseNameHasASpace() throws Exception
	{
		// Placed straight on the site rather than posted, so the listing itself must carry a name
		// with a space that getFile can fetch again.
		site.putFile("docs/my report.txt", "delta".getBytes());
		fsConnectionInt web = connect("site");
		Path out = Files.createDirectories(tmp.resolve("docsout"));
		web.getFile(web.listFiles("docs", null, null).get("my report.txt"), out.toString());
		assertEquals("delta", Files.readString(out.resolve("my report.txt")));
	}

	@Test
	void apiPostsListsAndGetsWithItsKey() throws Exception
	{
		fsConnectionInt c = connect("api");
		// Each post goes to v1/records with no ack folder.
		assertEquals(fsProcessStatusEnum.SUCCESS, c.putFile(local("a.json", "{\"a\":1}"), "v1/records", false, null).getProcessStatus());
		assertEquals(fsProcessStatusEnum.SUCCESS, c.putFile(local("b.json", "{\"b\":2}"), "v1/records", false, null).getProcessStatus());

		Map<String, fsFileInfo> listed = c.listFiles("v1/records", null, null);
		assertEquals(List.of("records_v1.json"), List.copyOf(listed.keySet()));
		Path out = Files.createDirectories(tmp.resolve("apiout"));
		c.getFile(listed.get("records_v1.json"), out.toString());
		// Both posted bodies come back as one JSON array, in the order they were posted.
		assertEquals("[{\"a\":1},{\"b\":2}]", Files.readString(out.resolve("records_v1.json")));

		// The wrong key on badapi must fail to fetch an entry that was listed with the right key.
		assertThrows(Exception.class, () -> connect("badapi").getFile(listed.get("records_v1.json"), out.toString()));
	}
}
