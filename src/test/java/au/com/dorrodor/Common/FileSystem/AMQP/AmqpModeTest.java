package au.com.dorrodor.Common.FileSystem.AMQP;

import static org.junit.jupiter.api.Assertions.*;

import au.com.dorrodor.Common.FileSystem.FilesystemManager;
import au.com.dorrodor.Common.FileSystem.fsConnectionFactoryInt;
import au.com.dorrodor.Common.FileSystem.fsConnectionFileFilter;
import au.com.dorrodor.Common.FileSystem.fsConnectionInt;
import au.com.dorrodor.Common.FileSystem.fsEventData;
import au.com.dorrodor.Common.FileSystem.fsEventListenerInt;
import au.com.dorrodor.Common.FileSystem.fsFileInfo;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * AMQP data source and AMQP event source against a local RabbitMQ (Debian's rabbitmq-server,
 * guest account on 127.0.0.1:5672); exchanges and queues are declared from the configuration.
 */
class AmqpModeTest
{
	private static final String P = "fstest";
	private static final String RUN = UUID.randomUUID().toString().substring(0, 8);
	private static final String EXCHANGE = "fs.files." + RUN;
	private static final String POLLED = "fs.polled." + RUN;
	private static final String PUSHED = "fs.pushed." + RUN;

	@TempDir
	static Path tmp;

	/** A consumer bound to the event source, taking only events whose filename is a.txt. */
	static class Listener implements fsEventListenerInt
	{
		final List<fsEventData> events = new CopyOnWriteArrayList<>();
		public String getDataSourceId() { return "mqev"; }
		public void notifyNewEvent() {}
		public void newEvent(fsEventData theEvent) { events.add(theEvent); }
		public String getEventConsumerId() { return "amqp-test-consumer"; }
		public boolean getDataSourceIsEventBased() { return true; }
		public String getEventDataSource() { return "mqev"; }
		public String getEventDataSourceBinding() { return "filename == 'a.txt'"; }
	}

	static final Listener LISTENER = new Listener();

	@BeforeAll
	static void configure() throws Exception
	{
		Properties p = new Properties();
		p.setProperty(P + "_data_sources", "mq,mqev");
		for (String ds : new String[] {"mq", "mqev"})
		{
			p.setProperty(P + "_" + ds + "_mode", "AMQP");
			p.setProperty(P + "_" + ds + "_amqp_uri", "amqp://guest:guest@127.0.0.1:5672");
			p.setProperty(P + "_" + ds + "_amqp_ssl", "false");
			p.setProperty(P + "_" + ds + "_filename_mask", "{filename}");
		}
		// exchange and queues are declared by the data source; exclusive queues go with the connection
		String k = P + "_mq_amqp_";
		p.setProperty(k + "exchanges", EXCHANGE);
		p.setProperty(k + "exchange_" + EXCHANGE + "_durable", "false");
		p.setProperty(k + "queues", POLLED + "," + PUSHED);
		for (String q : new String[] {POLLED, PUSHED})
		{
			p.setProperty(k + "queue_" + q + "_durable", "false");
			p.setProperty(k + "queue_" + q + "_auto_delete", "true");
			p.setProperty(k + "queue_" + q + "_bind_exchange", EXCHANGE);
		}
		p.setProperty(k + "queue_" + POLLED + "_exclusive", "true");
		p.setProperty(P + "_event_sources", "mqev");
		p.setProperty(P + "_mqev_provider", "amqp");
		p.setProperty(P + "_mqev_queue_name", PUSHED);

		FilesystemManager fm = FilesystemManager.getInstance();
		fm.configure("fstest", "1.0", FilesystemManager.loadConfigFromProperties(p, P));
		fm.start();
		fm.registerListener(LISTENER);
		fm.startEventNotificationProviders();
	}

	@Test
	void publishPollAndPushedEvents() throws Exception
	{
		FilesystemManager fm = FilesystemManager.getInstance();
		assertTrue(fm.checkDataSourceConnections("props", P, List.of("mq")));
		fsConnectionFactoryInt f = fm.getDataSourceFactoryForSource("mq");
		fsConnectionInt c = f.getConnection("mq");
		assertTrue(c.exists(POLLED, null));
		assertTrue(c.exists(EXCHANGE + ":" + PUSHED, null));

		Path src = Files.createDirectories(tmp.resolve("src"));
		Path out = Files.createDirectories(tmp.resolve("out"));
		Files.writeString(src.resolve("a.txt"), "alpha");
		Files.writeString(src.resolve("b.txt"), "bravo");
		c.putFile(new fsFileInfo(src.resolve("a.txt").toFile()), EXCHANGE, false, null);
		c.putFile(new fsFileInfo(src.resolve("b.txt").toFile()), EXCHANGE, false, null);

		// polled: the queue's messages are listed as files named by the filename mask
		Map<String, fsFileInfo> listed = c.listFiles(POLLED, new fsConnectionFileFilter(), null);
		assertEquals(List.of("a.txt", "b.txt"), List.copyOf(listed.keySet()));
		for (fsFileInfo file : listed.values())
		{
			c.getFile(file, out.toString());
			c.deleteFile(file);
		}
		assertEquals("alpha", Files.readString(out.resolve("a.txt")));
		assertEquals("bravo", Files.readString(out.resolve("b.txt")));
		f.freeConnection(c);

		// pushed: the event source hands the listener only the message its binding accepts
		long until = System.currentTimeMillis() + 10000;
		while (LISTENER.events.isEmpty() && System.currentTimeMillis() < until)
			Thread.sleep(100);
		Thread.sleep(500);
		assertEquals(1, LISTENER.events.size());
		fsConnectionInt ev = fm.getDataSourceFactoryForSource("mqev").getConnection("mqev");
		Map<String, fsFileInfo> pushed = ev.listFiles(PUSHED, null, LISTENER.events);
		assertEquals(List.of("a.txt"), List.copyOf(pushed.keySet()));
		ev.deleteFile(pushed.get("a.txt"));
		assertTrue(ev.listFiles(PUSHED, null, LISTENER.events).isEmpty());
	}

	@Test
	void missingQueueDoesNotExist() throws Exception
	{
		fsConnectionInt c = FilesystemManager.getInstance().getDataSourceFactoryForSource("mq").getConnection("mq");
		assertFalse(c.exists("no.such.queue." + RUN, null));
	}
}
