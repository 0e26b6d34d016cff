/*
 * Starts one embedded Apache FtpServer for the whole class, with a single user whose home folder
 * holds "inbox", and runs testFtpConnection through IzPack's ProcessPanelWorker$ExecutableClass by
 * reflection. The job's arguments are variable references that run resolves against a Variables
 * set built per call, so only the password differs between the two tests. A recording Handler
 * collects what the job logs and what it reports as errors, and the tests assert on both lists.
 * The server is stopped after all tests.
 */
package au.com.dorrodor.izpack.install;

import static org.junit.jupiter.api.Assertions.*;

import com.izforge.izpack.api.data.Variables;
import com.izforge.izpack.core.data.DefaultVariables;
import com.izforge.izpack.panels.process.AbstractUIProcessHandler;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The installer's FTP check, run the way IzPack's process panel runs a class (its ExecutableClass
 * job, arguments taken from installer variables), against a local FTP server. The class gives no
 * port, so the server listens on the standard FTP port of this machine.
 */
class testFtpConnectionTest
{
	@TempDir
	static Path home;
	static FtpServer server;

	@BeforeAll
	static void startServer() throws Exception
	{
		Files.createDirectories(home.resolve("inbox"));
		FtpServerFactory sf = new FtpServerFactory();
		ListenerFactory lf = new ListenerFactory();
		lf.setServerAddress("127.0.0.1");
		lf.setPort(21);
		sf.addListener("default", lf.createListener());
		BaseUser user = new BaseUser();
		user.setName("installer");
		user.setPassword("secret");
		user.setHomeDirectory(home.toString());
		sf.setUserManager(new PropertiesUserManagerFactory().createUserManager());
		sf.getUserManager().save(user);
		server = sf.createServer();
		server.start();
	}

	@AfterAll
	static void stopServer()
	{
		server.stop();
	}

	/** Records what the class reports to the installer. */
	static class Handler implements AbstractUIProcessHandler
	{
		final List<String> output = new ArrayList<>();
		final List<String> errors = new ArrayList<>();

		/**
		 * The stderr flag is ignored, so output holds normal and error lines in the order they
		 * were logged.
		 */
		public void logOutput(String text, boolean stderr) { output.add(text); }
		public void startProcessing(int jobs) {}
		public void startProcess(String name) {}
		public void finishProcess() {}
		public void finishProcessing(boolean unlockPrev, boolean unlockNext) {}
		public void emitNotification(String message) {}
		public boolean emitWarning(String title, String message) { return true; }
		public void emitError(String title, String message) { errors.add(title + ": " + message); }
		/**
		 * Every question is answered yes, so no prompt can stop the job.
		 */
		public int askQuestion(String title, String question, int choices) { return ANSWER_YES; }
		public int askQuestion(String title, String question, int choices, int defaultChoice) { return ANSWER_YES; }
		public int askWarningQuestion(String title, String question, int choices, int defaultChoice) { return ANSWER_YES; }
	}

	/** Runs the class as a process panel job with the arguments ${ftp.host} ${ftp.user} ${ftp.password} ${ftp.dir}. */
	private static boolean runJob(Handler handler, String password) throws Exception
	{
		// The job type is a nested class loaded by its binary name; setAccessible lets the
		// constructor and run be called whatever their visibility.
		Class<?> job = Class.forName("com.izforge.izpack.panels.process.ProcessPanelWorker$ExecutableClass");
		Constructor<?> c = job.getConstructor(String.class, List.class);
		c.setAccessible(true);
		Object executable = c.newInstance(testFtpConnection.class.getName(),
				List.of("${ftp.host}", "${ftp.user}", "${ftp.password}", "${ftp.dir}"));
		Method run = job.getMethod("run", AbstractUIProcessHandler.class, Variables.class);
		run.setAccessible(true);
		Variables vars = new DefaultVariables();
		vars.set("ftp.host", "127.0.0.1");
		vars.set("ftp.user", "installer");
		vars.set("ftp.password", password);
		vars.set("ftp.dir", "inbox");
		// run returns the job's result as a Boolean, which is the value the tests assert.
		return (Boolean) run.invoke(executable, handler, vars);
	}

	@Test
	void rightCredentialsConfirmTheConnection() throws Exception
	{
		Handler handler = new Handler();
		assertTrue(runJob(handler, "secret"));
		// A good login logs exactly one line and raises no error.
		assertEquals(List.of("Confirmed FTP connection"), handler.output);
		assertTrue(handler.errors.isEmpty(), handler.errors.toString());
	}

	@Test
	void wrongPasswordIsReportedAsTheConnectionError() throws Exception
	{
		Handler handler = new Handler();
		assertFalse(runJob(handler, "wrong"));
		// A rejected password yields one error, titled "FTP server connection error", and the
		// first logged line carries the failure prefix.
		assertEquals(List.of("FTP server connection error: Unable to connect FTP server, please check credentials"), handler.errors);
		assertTrue(handler.output.get(0).startsWith("Error checking FTP connection: "), handler.output.toString());
	}
}
