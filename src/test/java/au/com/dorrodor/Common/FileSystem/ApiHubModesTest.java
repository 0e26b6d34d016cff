package au.com.dorrodor.Common.FileSystem;

import static au.com.dorrodor.Common.FileSystem.FsTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.http.EHubStub;
import stubs.http.GraphQlStub;
import stubs.http.IdxHubStub;

/**
 * GRAPHQL (schema discovery and report queries), IDX and EHUB (message hub queues) and the IDX_POLL
 * event source against local stand-ins.
 */
class ApiHubModesTest
{
	@TempDir
	static Path tmp;
	static GraphQlStub graphql;
	static IdxHubStub hub;
	static EHubStub ehub;

	static final List<fsEventData> EVENTS = new CopyOnWriteArrayList<>();

	@BeforeAll
	static void configure() throws Exception
	{
		graphql = new GraphQlStub()
				.addList("meters", "Meter", List.of(Map.of("id", "M1", "reading", "12.5"), Map.of("id", "M2", "reading", "7.25")))
				.addList("sites", "Site", List.of(Map.of("code", "S1", "name", "North")));
		hub = new IdxHubStub("x-api-key", "hub-key");
		ehub = new EHubStub("x-api-key", "ehub-key");
		Path reports = tmp.resolve("reports.xml");
		Files.writeString(reports, "<GraphQL><Reports>"
				+ "<Report Id=\"meters\" Filename=\"{report_id}_v{version}.json\"><Query>{ meters { #Meter# } }</Query></Report>"
				+ "<Report Id=\"sites\" Filename=\"{report_id}_v{version}.json\"><Query>{ sites { #Site# } }</Query></Report>"
				+ "</Reports></GraphQL>");

		Properties p = props(PREFIX + "_data_sources", "gql,idx,idxbad,ehub",
				PREFIX + "_ehub_mode", "EHUB",
				PREFIX + "_ehub_url", ehub.getUrl(),
				PREFIX + "_ehub_hub_mgnt_api_url", ehub.getUrl() + "/management",
				PREFIX + "_ehub_hub_mgnt_api_header_values", "participantId:P1",
				PREFIX + "_ehub_hub_flow_ctrl_api_url", ehub.getUrl() + "/flow",
				PREFIX + "_ehub_hub_flow_ctrl_api_header_values", "participantId:P1",
				PREFIX + "_ehub_auth_provider", "APIKEY",
				PREFIX + "_ehub_api_key_name", "x-api-key",
				PREFIX + "_ehub_api_key_value", "ehub-key",
				PREFIX + "_ehub_api_key_url", "false",
				PREFIX + "_gql_mode", "GRAPHQL",
				PREFIX + "_gql_url", graphql.getUrl() + "/graphql/v1",
				PREFIX + "_gql_graphql_config", reports.toString(),
				PREFIX + "_event_sources", "idxpoll",
				PREFIX + "_idxpoll_provider", "IDX_POLL",
				PREFIX + "_idxpoll_data_source", "idx",
				PREFIX + "_idxpoll_polling_interval", "1",
				PREFIX + "_idxpoll_bf_list", "bf1",
				PREFIX + "_idxpoll_participant_list", "P1",
				PREFIX + "_idxpoll_api_header_values", "participantId:{ParticipantId}");
		for (String ds : new String[] {"idx", "idxbad"})
		{
			p.setProperty(PREFIX + "_" + ds + "_mode", "IDX");
			p.setProperty(PREFIX + "_" + ds + "_url", hub.getUrl());
			p.setProperty(PREFIX + "_" + ds + "_flow_control_url", hub.getUrl() + "/flow");
			p.setProperty(PREFIX + "_" + ds + "_flow_control_header_values", "participantId:P1");
			p.setProperty(PREFIX + "_" + ds + "_filename_mask", "{messageContextId}");
			p.setProperty(PREFIX + "_" + ds + "_auth_provider", "APIKEY");
			p.setProperty(PREFIX + "_" + ds + "_api_key_name", "x-api-key");
			p.setProperty(PREFIX + "_" + ds + "_api_key_url", "false");
			p.setProperty(PREFIX + "_" + ds + "_api_key_value", ds.equals("idx") ? "hub-key" : "other-key");
		}
		FilesystemManager fm = start(p);
		fm.registerListener(new fsEventListenerInt() {
			public String getDataSourceId() { return "idx"; }
			public void notifyNewEvent() {}
			public void newEvent(fsEventData theEvent) { EVENTS.add(theEvent); }
			public String getEventConsumerId() { return "idx-test-consumer"; }
			public boolean getDataSourceIsEventBased() { return true; }
			public String getEventDataSource() { return "idxpoll"; }
			public String getEventDataSourceBinding() { return null; }
		});
		fm.startEventNotificationProviders();
	}

	@AfterAll
	static void stop()
	{
		graphql.stop();
		hub.stop();
		ehub.stop();
	}

	@Test
	void graphqlReportsAreListedAndQueriedWithDiscoveredFields() throws Exception
	{
		fsConnectionInt c = connect("gql");
		Path out = Files.createDirectories(tmp.resolve("gqlout"));
		for (String report : new String[] {"meters", "sites"})
		{
			Map<String, fsFileInfo> listed = c.listFiles(report, null, null);
			assertEquals(List.of(report + "_v1.json"), List.copyOf(listed.keySet()));
			c.getFile(listed.get(report + "_v1.json"), out.toString());
		}
		assertEquals("{\"data\":{\"meters\":[{\"id\":\"M1\",\"reading\":\"12.5\"},{\"id\":\"M2\",\"reading\":\"7.25\"}]}}".length(),
				Files.readString(out.resolve("meters_v1.json")).length());
		assertTrue(Files.readString(out.resolve("sites_v1.json")).contains("\"name\":\"North\""));
		assertThrows(Exception.class, () -> c.listFiles("nosuchreport", null, null));
	}

	@Test
	void idxQueuePolledListedFetchedAndAcknowledged() throws Exception
	{
		fsConnectionInt c = connect("idx");
		for (String name : new String[] {"a.csv", "b.json", "c.xml"})
		{
			fsFileInfo f = localFile(tmp.resolve("src"), name, "{\"file\":\"" + name + "\"}");
			f.getEventData().setAPIBusinessResponseCodes(List.of(200));
			assertEquals(fsProcessStatusEnum.SUCCESS, c.putFile(f, "bf1", false, null).getProcessStatus());
		}
		fsConnectionFileFilter filter = new fsConnectionFileFilter();
		filter.setAPIHeaderValues("participantId:P1");
		assertEquals(List.of("MC1", "MC2", "MC3"), List.copyOf(c.listFiles("bf1", filter, null).keySet()));
		assertThrows(Exception.class, () -> connect("idxbad").listFiles("bf1", filter, null));

		// the poller raises one event a queued message; the events map to files that are fetched and acknowledged
		long until = System.currentTimeMillis() + 10000;
		while (EVENTS.size() < 3 && System.currentTimeMillis() < until)
			Thread.sleep(100);
		Map<String, fsFileInfo> work = c.listFiles("bf1", filter, EVENTS);
		assertEquals(List.of("MC1", "MC2", "MC3"), List.copyOf(work.keySet()));
		Path out = Files.createDirectories(tmp.resolve("idxout"));
		for (fsFileInfo f : work.values())
		{
			c.getFile(f, out.toString());
			c.deleteFile(f);
		}
		// the hub answers each message with its type of the kind (application/csv, application/json, application/xml), which names the file
		assertEquals("{\"file\":\"a.csv\"}", Files.readString(out.resolve("MC1.csv")));
		assertEquals("{\"file\":\"b.json\"}", Files.readString(out.resolve("MC2.json")));
		assertEquals("{\"file\":\"c.xml\"}", Files.readString(out.resolve("MC3.xml")));
		assertEquals(0, hub.pending("/bf1"));
		assertThrows(FileNotFoundException.class, () -> c.getFile(work.get("MC1"), out.toString()));
	}

	@Test
	void ehubQueueListedFetchedInTurnAndAcknowledged() throws Exception
	{
		fsConnectionInt c = connect("ehub");
		for (String name : new String[] {"a.xml", "b.xml"})
		{
			fsFileInfo f = localFile(tmp.resolve("ehubsrc"), name, "<Transaction>" + name + "</Transaction>");
			f.getEventData().setAPIBusinessResponseCodes(List.of(200));
			assertEquals(fsProcessStatusEnum.SUCCESS, c.putFile(f, "queues/inbox", false, null).getProcessStatus());
		}
		fsConnectionFileFilter filter = new fsConnectionFileFilter();
		filter.setAPIHeaderValues("participantId:P1");
		Map<String, fsFileInfo> listed = c.listFiles("queues/inbox", filter, null);
		assertEquals(List.of("ctx-0001.xml", "ctx-0002.xml"), List.copyOf(listed.keySet()));
		Path out = Files.createDirectories(tmp.resolve("ehubout"));
		// the hub hands out its oldest message with its docId header; acknowledging it brings the next one up
		for (fsFileInfo queued : listed.values())
		{
			c.getFile(queued, out.toString());
			c.deleteFile(queued);
		}
		assertTrue(Files.readString(out.resolve("CTX-0001.xml")).contains("<Message><Transaction>a.xml</Transaction></Message>"));
		assertTrue(Files.readString(out.resolve("CTX-0002.xml")).contains("<Message><Transaction>b.xml</Transaction></Message>"));
		assertEquals(0, ehub.pending("/queues/inbox"));
	}
}
