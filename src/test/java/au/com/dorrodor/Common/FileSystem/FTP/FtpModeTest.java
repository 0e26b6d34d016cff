/*
 * Runs FTP data sources through the commons-net connector against an Apache FtpServer started in
 * the test JVM. Setup finds a free port and starts the server with one writable user whose home
 * holds an in directory. It then configures two sources on that port that differ only in password.
 * One test moves files through the good source and waits for the pool's evictor to close the idle
 * login; the other expects the connection check to fail for the wrong password.
 */
package au.com.dorrodor.Common.FileSystem.FTP;

import static org.junit.jupiter.api.Assertions.*;

import au.com.dorrodor.Common.FileSystem.FilesystemManager;
import au.com.dorrodor.Common.FileSystem.fsConnectionFactoryInt;
import au.com.dorrodor.Common.FileSystem.fsConnectionFileFilter;
import au.com.dorrodor.Common.FileSystem.fsConnectionInt;
import au.com.dorrodor.Common.FileSystem.fsFileInfo;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * FTP data sources through the commons-net provider (chosen by the prefix-wide ftp_provider key)
 * against an in-process Apache FtpServer.
 */
class FtpModeTest
{
	private static final String P = "fstest";

	@TempDir
	static Path tmp;
	static FtpServer server;

	@BeforeAll
	static void startServerAndConfigure() throws Exception
	{
		// The user's home is the parent of in, so sources reach this folder as /in.
		Path home = Files.createDirectories(tmp.resolve("home/in"));
		int port;
		// Opens and closes a socket on port 0 only to learn a free port for the listener.
		try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }

		FtpServerFactory sf = new FtpServerFactory();
		ListenerFactory lf = new ListenerFactory();
		lf.setPort(port);
		lf.setServerAddress("127.0.0.1");
		sf.addListener("default", lf.createListener());
		BaseUser user = new BaseUser();
		user.setName("fsuser");
		user.setPassword("secret");
		user.setHomeDirectory(home.getParent().toString());
		// WritePermission lets the user upload, rename and delete; the test needs all three.
		user.setAuthorities(List.of(new WritePermission()));
		sf.setUserManager(new PropertiesUserManagerFactory().createUserManager());
		sf.getUserManager().save(user);
		server = sf.createServer();
		server.start();

		Properties p = new Properties();
		p.setProperty(P + "_data_sources", "ftpsrc,badftp");
		// Set once for the prefix rather than per source; it names the connector class to use.
		p.setProperty(P + "_ftp_provider", FtpConnectionIntApache.class.getName());
		for (String ds : new String[] {"ftpsrc", "badftp"})
		{
			p.setProperty(P + "_" + ds + "_mode", "FTP");
			p.setProperty(P + "_" + ds + "_host", "127.0.0.1");
			p.setProperty(P + "_" + ds + "_port", Integer.toString(port));
			p.setProperty(P + "_" + ds + "_username", "fsuser");
			p.setProperty(P + "_" + ds + "_ftp_max_wait", "5");
			// An eviction cycle and timeout of 1 let the pool close the idle login well inside the
			// test's 15 second wait.
			p.setProperty(P + "_" + ds + "_ftp_eviction_cycle", "1");
			p.setProperty(P + "_" + ds + "_ftp_eviction_timeout", "1");
		}
		// The sources differ only here; the wrong password is what makes badftp's login fail.
		p.setProperty(P + "_ftpsrc_password", "secret");
		p.setProperty(P + "_badftp_password", "wrong");

		FilesystemManager fm = FilesystemManager.getInstance();
		fm.configure("fstest", "1.0", FilesystemManager.loadConfigFromProperties(p, P));
		fm.start();
	}

	@AfterAll
	static void stopServer()
	{
		server.stop();
	}

	private static int serverLogins()
	{
		// Logins currently open on the server, including ones the pool keeps idle.
		return ((DefaultFtpServer) server).getServerContext().getFtpStatistics().getCurrentLoginNumber();
	}

	@Test
	void putListGetRenameDeleteThenIdleConnectionIsEvicted() throws Exception
	{
		FilesystemManager fm = FilesystemManager.getInstance();
		assertTrue(fm.checkDataSourceConnections("props", P, List.of("ftpsrc")));

		fsConnectionFactoryInt f = fm.getDataSourceFactoryForSource("ftpsrc");
		fsConnectionInt c = f.getConnection("ftpsrc");
		Path src = Files.createDirectories(tmp.resolve("src"));
		Path out = Files.createDirectories(tmp.resolve("out"));
		Files.writeString(src.resolve("a.txt"), "alpha");
		Files.writeString(src.resolve("b.txt"), "bravo");
		c.putFile(new fsFileInfo(src.resolve("a.txt").toFile()), "/in", false, null);
		c.putFile(new fsFileInfo(src.resolve("b.txt").toFile()), "/in", false, null);

		// An empty filter lists every file in /in.
		Map<String, fsFileInfo> listed = c.listFiles("/in", new fsConnectionFileFilter(), null);
		assertEquals(List.of("a.txt", "b.txt"), List.copyOf(listed.keySet()));
		c.getFile(listed.get("a.txt"), out.toString());
		c.getFile(listed.get("b.txt"), out.toString());
		assertEquals("alpha", Files.readString(out.resolve("a.txt")));
		assertEquals("bravo", Files.readString(out.resolve("b.txt")));

		c.renameFile("/in", "a.txt", "/in", "c.txt");
		assertTrue(c.exists("/in", "c.txt"));
		c.deleteFile("/in", "b.txt");
		assertFalse(c.exists("/in", "b.txt"));
		// A copy of the b.txt entry; b.txt was just deleted, so fetching it must throw.
		fsFileInfo missing = new fsFileInfo(listed.get("b.txt"));
		assertThrows(Exception.class, () -> c.getFile(missing, out.toString()));
		f.freeConnection(c);

		// the returned connection is idle; the pool's evictor closes it after the eviction timeout
		assertTrue(serverLogins() > 0);
		// Polls every 200 ms for up to 15 s.
		long until = System.currentTimeMillis() + 15000;
		while (serverLogins() > 0 && System.currentTimeMillis() < until)
			Thread.sleep(200);
		assertEquals(0, serverLogins());
	}

	@Test
	void refusedLoginFailsTheConnectionCheck() throws Exception
	{
		// A refused login is reported as false, not thrown.
		assertFalse(FilesystemManager.getInstance().checkDataSourceConnections("props", P, List.of("badftp")));
	}
}
