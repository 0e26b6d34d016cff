/*
 * Checks that ApplicationManager.init starts only the services chosen through buildStartOptions,
 * even when the sample configuration file also configures others, and that shutdown stops the
 * services it started. The first test loads pdrCommon.properties and asks for the file system
 * monitor and distributed messaging. The second loads pdrCommon.xml, asks for the web server and
 * file system manager, and probes the server over HTTP. Both tests work through singletons from
 * getInstance, so state left by one test can be seen by the other.
 */
package au.com.dorrodor.Common.Application;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import au.com.dorrodor.Common.Database.DbManager;
import au.com.dorrodor.Common.FileSystem.FilesystemManager;
import au.com.dorrodor.Common.Files.FilesystemMonitor;
import au.com.dorrodor.Common.Network.DistributedMessagingManager;
import au.com.dorrodor.Common.Web.WebServerManager;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;

import org.junit.jupiter.api.Test;

/**
 * ApplicationManager.init with the sample configurations shipped on the class path
 * (pdrCommon.properties, pdrCommon.xml) starts just the services that the start options ask for,
 * and shutdown() stops them.
 */
class ApplicationManagerTest {

	@Test
	void initPropertiesStartsOnlyRequestedServices() throws Exception {
		ApplicationManager am = ApplicationManager.getInstance();
		// The test expects a configuration section to come back null when its service was not
		// requested, even though the file configures it; the WebServer and DataSources asserts
		// below depend on this.
		AppConfiguration c = am.init("pdrCommon.properties", "CommonTest", "1.0", "app", getClass(),
				am.buildStartOptions().startFileSystemMonitor().startDistributedMessaging());

		DistributedMessagingManager dm = DistributedMessagingManager.getInstance();
		assertTrue(dm.getAgent().getLifecycleService().isRunning());
		assertEquals("pdr-common", dm.getAgent().getConfig().getClusterName());
		// With this configuration the file system monitor is expected to report exactly one status
		// entry.
		assertEquals(1, FilesystemMonitor.getInstance().getStatus().size());
		// present in the file, but not asked for
		assertEquals(null, c.WebServer);
		assertFalse(WebServerManager.getInstance().getIsEnabled());
		assertEquals(null, c.DataSources);
		assertFalse(FilesystemManager.getInstance().getIsReady());
		assertFalse(DbManager.isStarted());

		am.shutdown();
		// The same dm reference is checked after shutdown, so this reads the agent that shutdown
		// stopped.
		assertFalse(dm.getAgent().getLifecycleService().isRunning());
	}

	@Test
	void initXmlStartsWebServerAndFileSystemManagerAndShutdownStopsThem() throws Exception {
		ApplicationManager am = ApplicationManager.getInstance();
		AppConfiguration c = am.init("CommonTest", "1.0", getClass(), "pdrCommon.xml", AppConfiguration.class, null,
				am.buildStartOptions().startWebServer().startFileSystemManager());
		// A minimal application whose stop and finaliseShutdown do nothing, registered with the
		// manager before shutdown runs.
		ApplicationInt app = new ApplicationInt() {
			public String getAppName() { return "CommonTest"; }
			public String getAppVersion() { return "1.0"; }
			public void stop() { }
			public void finaliseShutdown() { }
		};
		am.register(app);

		assertTrue(FilesystemManager.getInstance().getIsReady());
		// The "local" data source from pdrCommon.xml is expected to resolve its base directory to
		// the JVM temporary directory.
		assertEquals(System.getProperty("java.io.tmpdir"), FilesystemManager.getInstance().getDataSourceConfig("local").getBaseDir());
		String url = "http://localhost:" + c.WebServer.Port + "/api/server/status";
		assertEquals(200, status(url));
		// configured in the file, but not asked for
		DistributedMessagingManager dm = DistributedMessagingManager.getInstance();
		// Passes whether no agent was ever created or one exists but is not running.
		assertTrue(dm.getAgent() == null || !dm.getAgent().getLifecycleService().isRunning());

		am.shutdown();
		// Once shutdown has run, nothing is listening on the port, so opening the URL throws
		// IOException instead of returning a status code.
		assertThrows(IOException.class, () -> status(url));
	}

	/**
	 * Returns the HTTP status of a GET on the URL. The 2 s connect and 5 s read timeouts keep a
	 * dead server from hanging the test, and disconnect in finally runs even when getResponseCode
	 * throws.
	 */
	private static int status(String theUrl) throws IOException {
		HttpURLConnection con = (HttpURLConnection) URI.create(theUrl).toURL().openConnection();
		con.setConnectTimeout(2000);
		con.setReadTimeout(5000);
		try {
			return con.getResponseCode();
		} finally {
			con.disconnect();
		}
	}
}
