package au.com.dorrodor.Pdr.Batcher;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * AppPdrBatcher started with batcher/event.properties against the local RabbitMQ: a POLL thread
 * publishes a local file to an AMQP exchange, and the EVENT thread (whose poll is an hour away)
 * takes it when the AMQP event source reports it, also when the event comes while it is busy.
 */
class AppPdrBatcherEventTest
{
	@TempDir
	Path home;

	@Test
	void eventThreadTakesTheFileWhenItsEventArrives() throws Exception
	{
		BatcherRun b = new BatcherRun(home);
		// received is not created here, so a file appearing there can only come from the Batcher.
		for (String d : new String[] {"holding", "error", "publish"})
			Files.createDirectories(home.resolve(d));
		b.start("batcher/event.properties");
		try
		{
			// after start-up, so only the event can bring it; the second event comes a second later
			b.write("publish/e1.txt", "hello");
			b.write("publish/e2.txt", "again");
			// e2 is written while the thread may still be taking e1, so waiting for it covers the
			// event that arrives during work.
			BatcherRun.waitFor("received/e2.txt", () -> Files.exists(home.resolve("received/e2.txt")));
			BatcherRun.waitFor("received/e1.txt", () -> Files.exists(home.resolve("received/e1.txt")));
			assertEquals("hello", Files.readString(home.resolve("received/e1.txt")));
		}
		finally
		{
			// Stopped even when a wait fails, so a running Batcher is not left behind for the next
			// test.
			b.stop();
		}
	}
}
