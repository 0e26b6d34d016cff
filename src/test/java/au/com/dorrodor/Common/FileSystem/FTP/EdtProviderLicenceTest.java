package au.com.dorrodor.Common.FileSystem.FTP;

import static org.junit.jupiter.api.Assertions.*;

import au.com.dorrodor.Common.FileSystem.FilesystemManager;
import au.com.dorrodor.Common.FileSystem.fsConnectionFactoryInt;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * FTP, FTPS and SFTP data sources with no ftp_provider setting use the EnterpriseDT connectors.
 * These register placeholder licence details, which the library's licence check refuses before
 * any connection is opened; the connector reports the refusal as its error.
 */
class EdtProviderLicenceTest
{
	private static final String P = "edttest";

	private static ServerSocket server;
	private static final AtomicInteger accepted = new AtomicInteger();

	@BeforeAll
	static void configure() throws Exception
	{
		// a local listener that only counts connections, standing for the three servers
		server = new ServerSocket(0, 10, InetAddress.getLoopbackAddress());
		// The accept loop ends once close() makes accept throw and isClosed turn true; as a daemon
		// thread it cannot keep the JVM running.
		Thread t = new Thread(() -> {
			while (!server.isClosed())
			{
				// Each socket is closed at once; only the count matters.
				try (Socket s = server.accept()) { accepted.incrementAndGet(); }
				catch (Exception e) { /* closed */ }
			}
		});
		t.setDaemon(true);
		t.start();

		Properties p = new Properties();
		// Each data source is named after its mode, so the loop uses one string for both.
		p.setProperty(P + "_data_sources", "FTP,FTPS,SFTP");
		for (String mode : new String[] {"FTP", "FTPS", "SFTP"})
		{
			p.setProperty(P + "_" + mode + "_mode", mode);
			p.setProperty(P + "_" + mode + "_host", "127.0.0.1");
			p.setProperty(P + "_" + mode + "_port", Integer.toString(server.getLocalPort()));
			p.setProperty(P + "_" + mode + "_username", "edtuser");
			p.setProperty(P + "_" + mode + "_password", "secret");
			p.setProperty(P + "_" + mode + "_ftp_max_wait", "2");
		}
		// the SFTP settings demand a key file; the licence check comes before it is read
		p.setProperty(P + "_SFTP_ftp_key_file", "id_edt_unused");
		FilesystemManager fm = FilesystemManager.getInstance();
		fm.configure("edttest", "1.0", FilesystemManager.loadConfigFromProperties(p, P));
		fm.start();
	}

	@AfterAll
	static void stop() throws Exception
	{
		server.close();
	}

	@ParameterizedTest
	@ValueSource(strings = {"FTP", "FTPS", "SFTP"})
	void defaultProviderIsRefusedByTheLicenceCheck(String dataSource) throws Exception
	{
		fsConnectionFactoryInt f = FilesystemManager.getInstance().getDataSourceFactoryForSource(dataSource);
		// The pool wraps the licence refusal in a RuntimeException whose message begins with the
		// pool's own text.
		RuntimeException e = assertThrows(RuntimeException.class, () -> f.getConnection(dataSource));
		assertTrue(e.getMessage().startsWith("Unable to borrow FTP connection from object pool: Unable to read license file"),
				e.getMessage());
		// The counter is shared by all three runs, so a connection made in one run also fails the
		// runs after it.
		assertEquals(0, accepted.get(), "the licence check runs before the client connects");
	}
}
