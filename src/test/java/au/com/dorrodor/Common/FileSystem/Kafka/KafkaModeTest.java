/*
 * Runs a KAFKA data source against a single-node broker that is also its own controller, started
 * in the test JVM. Setup writes the broker properties to a file, formats the log directory with
 * the storage tool, starts the broker, and configures one source on the fs-files topic. The test
 * puts two files as records, polls listings until both appear, and fetches and deletes each. It
 * then checks that a file without record data can't be deleted and that rename is refused.
 * Teardown stops the connector factory before the broker.
 */
package au.com.dorrodor.Common.FileSystem.Kafka;

import static org.junit.jupiter.api.Assertions.*;

import au.com.dorrodor.Common.FileSystem.FilesystemManager;
import au.com.dorrodor.Common.FileSystem.fsConnectionFileFilter;
import au.com.dorrodor.Common.FileSystem.fsConnectionInt;
import au.com.dorrodor.Common.FileSystem.fsFileInfo;

import java.io.PrintStream;
import java.io.ByteArrayOutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import kafka.server.KafkaConfig;
import kafka.server.KafkaRaftServer;
import kafka.tools.StorageTool;

import org.apache.kafka.common.utils.Time;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** KAFKA data source against an in-process single-node KRaft broker from the Kafka jars. */
class KafkaModeTest
{
	private static final String P = "fstest";

	@TempDir
	static Path tmp;
	static KafkaRaftServer broker;

	private static int freePort() throws Exception
	{
		// Port 0 finds a free port; the socket closes before the broker binds it.
		try (ServerSocket s = new ServerSocket(0)) { return s.getLocalPort(); }
	}

	@BeforeAll
	static void startBrokerAndConfigure() throws Exception
	{
		int port = freePort();
		int controller = freePort();
		Properties b = new Properties();
		// One process as both broker and its own single controller voter, node 1.
		b.setProperty("process.roles", "broker,controller");
		b.setProperty("node.id", "1");
		b.setProperty("controller.quorum.voters", "1@127.0.0.1:" + controller);
		b.setProperty("listeners", "PLAINTEXT://127.0.0.1:" + port + ",CONTROLLER://127.0.0.1:" + controller);
		b.setProperty("advertised.listeners", "PLAINTEXT://127.0.0.1:" + port);
		b.setProperty("controller.listener.names", "CONTROLLER");
		b.setProperty("listener.security.protocol.map", "PLAINTEXT:PLAINTEXT,CONTROLLER:PLAINTEXT");
		b.setProperty("log.dirs", tmp.resolve("kafka-logs").toString());
		// With one broker, internal topics need replication factor 1; a zero rebalance delay lets
		// the consumer join its group without waiting.
		b.setProperty("offsets.topic.replication.factor", "1");
		b.setProperty("offsets.topic.num.partitions", "1");
		b.setProperty("transaction.state.log.replication.factor", "1");
		b.setProperty("transaction.state.log.min.isr", "1");
		b.setProperty("group.initial.rebalance.delay.ms", "0");
		Path cfg = tmp.resolve("server.properties");
		try (var w = Files.newBufferedWriter(cfg)) { b.store(w, null); }
		ByteArrayOutputStream formatOut = new ByteArrayOutputStream();
		// KRaft storage must be formatted with a cluster id before startup; the tool's output
		// becomes the failure message if it doesn't exit 0.
		assertEquals(0, StorageTool.execute(new String[] {"format", "-t", "q1Sh-9_ISia_zwGINzRvyQ", "-c", cfg.toString()}, new PrintStream(formatOut)), formatOut.toString());
		broker = new KafkaRaftServer(KafkaConfig.fromProps(b, false), Time.SYSTEM);
		broker.startup();

		Properties p = new Properties();
		p.setProperty(P + "_data_sources", "kf");
		p.setProperty(P + "_kf_mode", "KAFKA");
		p.setProperty(P + "_kf_topic", "fs-files");
		p.setProperty(P + "_kf_bootstrap.servers", "127.0.0.1:" + port);
		p.setProperty(P + "_kf_group.id", "fstest");
		// earliest lets the new group read records produced before it had a committed offset.
		p.setProperty(P + "_kf_auto.offset.reset", "earliest");
		FilesystemManager fm = FilesystemManager.getInstance();
		fm.configure("fstest", "1.0", FilesystemManager.loadConfigFromProperties(p, P));
		fm.start();
	}

	@AfterAll
	static void stopBroker()
	{
		// Stops the connector factory before the broker it talks to.
		fsConnectionFactoryKafka.getInstance().stop();
		broker.shutdown();
		broker.awaitShutdown();
	}

	@Test
	void putListGetAndCommit() throws Exception
	{
		fsConnectionInt c = FilesystemManager.getInstance().getDataSourceFactoryForSource("kf").getConnection("kf");
		Path src = Files.createDirectories(tmp.resolve("src"));
		Path out = Files.createDirectories(tmp.resolve("out"));
		Files.writeString(src.resolve("a.txt"), "alpha");
		Files.writeString(src.resolve("b.txt"), "bravo");
		c.putFile(new fsFileInfo(src.resolve("a.txt").toFile()), "fs-files", false, null);
		c.putFile(new fsFileInfo(src.resolve("b.txt").toFile()), "fs-files", false, null);

		// each record is a file named by the output mask from its key; the consumer joins its group first
		fsConnectionFileFilter filter = new fsConnectionFileFilter();
		filter.setOutputFilenameMask("{key}");
		Map<String, fsFileInfo> listed = new TreeMap<>();
		// Polls for up to 60 s, merging each listing; the TreeMap sorts keys, so the check below
		// compares names in order.
		long until = System.currentTimeMillis() + 60000;
		while (listed.size() < 2 && System.currentTimeMillis() < until)
			listed.putAll(c.listFiles("fs-files", filter, null));
		assertEquals(List.of("a.txt", "b.txt"), List.copyOf(listed.keySet()));
		for (fsFileInfo f : listed.values())
		{
			c.getFile(f, out.toString());
			c.deleteFile(f);
		}
		assertEquals("alpha", Files.readString(out.resolve("a.txt")));
		assertEquals("bravo", Files.readString(out.resolve("b.txt")));

		// deleting a record commits its offset; a file without its record cannot be deleted
		fsFileInfo local = new fsFileInfo(src.resolve("a.txt").toFile());
		local.setEventData(null);
		assertThrows(Exception.class, () -> c.deleteFile(local));
		// Rename is expected to throw too.
		assertThrows(Exception.class, () -> c.renameFile("fs-files", "a.txt", "fs-files", "c.txt"));
	}
}
