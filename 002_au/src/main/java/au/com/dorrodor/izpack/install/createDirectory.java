package au.com.dorrodor.izpack.install;

import com.izforge.izpack.panels.process.AbstractUIProcessHandler;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.logging.Logger;

/**
 * Create a directory. Call from the command line as follows
 * java -cp <someJar> au.com.dorrodor.izpack.install.createDirectory <directory1> <directory2>
 */
public class createDirectory {
    private static final Logger logger = Logger.getLogger(createDirectory.class.getName());

    /**
     * Run the task
     *
     * @param handler Handler to use to report progress
     * @param params  The install parameters
     * @return True if we were successful that is the directory was created or it already exists
     */
    public boolean run(AbstractUIProcessHandler handler, String[] params) {
        boolean status = false;
        UIProcessHandlerWithLogging proc = new UIProcessHandlerWithLogging(handler, logger);

        try {
            proc.startProcess("Create directory");

            // createDirectories also creates missing parents and does not fail when the directory
            // already exists. Processing stops at the first failure, and folders created before it
            // remain.
            for (String directory : params) {
                proc.logOutput("Creating folder [" + directory + "]");
                Files.createDirectories(Path.of(directory));
            }
            // This is reached only when every directory was created or already existed.
            status = true;
        } catch (Exception ex) {
            proc.logOutput("Error creating folders: " + ex.getMessage(), ex);
        } finally {
            // finishProcess runs on both success and failure.
            proc.finishProcess();
        }

        return (status);
    }

    /**
     * When run from the command line the handler is null, each argument is one directory, and the
     * result is discarded.
     */
    public static void main(String[] args) throws Exception {
        createDirectory test = new createDirectory();
        test.run(null, args);
    }
}
