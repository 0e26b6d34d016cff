package au.com.dranedex.Pdr.Batcher.Translation;

import au.com.dorrodor.Common.FileSystem.fsFileInfo;
import au.com.dorrodor.Common.Logging.Util_Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
* This class implements a translator that calls a local operating system script.
* The processor accepts all files, and executes the script passing the filename
* as an argument.
* The script is responsible for managing the file itself, including responsning
* to any errors that may occur.
* The script should take the input filename passed as an argument, and
* output a file that is located in the same directory as the input file, with
* the same name. The script might create another file thru some manipulation of
* the input file. The translator checks afterwards whether the original file
* is still there.
* 
*/
public class pdrFileTranslationOSScript extends pdrFileTranslationBase
     implements pdrFileTranslationInt
{
    /** The class logger */
    private static Logger logger = LoggerFactory.getLogger(pdrFileTranslationOSScript.class);

    // The known parameters
    private static final String PARAM_NAME = "name";
    /**
     * The delete option only changes how a missing file is reported afterwards: a warning instead
     * of an error.
     */
    private static final String PARAM_DELETE = "delete";
    
    /**
    * Default constructor.
    *
    * Constructs this instance setting the operating system script specific short name and parameters
    */
    public pdrFileTranslationOSScript()
    {
        super("SCRIPT");
        
        // Specify the parameter specifications
        super.registerParam("l",PARAM_NAME,true,"Operating system script file to execute");
        super.registerOption("d",PARAM_DELETE,"Set this option if the external script can remove the input file (e.g. virus scan)");
    }
    
    /**
    * Indicate whether this translator instance will operate on the specified file.
    *
    * We therefore accept any file passed to this translator.
    *
    * @param theFile the file to examine
    */
    @Override
    public boolean acceptFile(fsFileInfo theFile)
    {       
        // Accept any file
        return true;
    }

    /** 
     * This method invokes the operating system script through the command shell,
     * passing the filename as an argument.
     *
     * @param theFile the file to translate
     * @param theWorkingDirectory the working directory where the file is, and should be written
     * @param theThreadId the number of the processing thread
     * @return list of translated file(s)
     * @exception Exception if the operating system script cannot be started
    */
    @Override
    public List<fsFileInfo> translateFile(fsFileInfo theFile, String theWorkingDirectory, int theThreadId)
        throws java.lang.Exception
    {
        List<fsFileInfo> list = new ArrayList<>();

        // Perform the parameter validation
        String fName = super.getParam(PARAM_NAME);
        // hasParam is used because delete is a flag option with no value, so getParam would not
        // tell whether it was set.
        boolean hasd = super.hasParam(PARAM_DELETE);
        // Without a script name the file passes through unchanged rather than failing the chain.
        if(fName == null)
        {
            Util_Logger.warning(logger,"Missing parameter " + PARAM_NAME + " in " + super.getId() + " translator, ignoring action");
            list.add(theFile);
        }
        else
        {
            // Calculate the operating system flavour
            boolean in_msdos = System.getProperty("os.name").toLowerCase().startsWith("windows");
        
            // Construct the operating system command line
            if(logger.isDebugEnabled())
            {
                Util_Logger.debug(logger,"Command: " + fName.toString());                    
            }
          
            // The script name goes in as the single command string of the shell, so it may carry
            // its own arguments, and the filename follows as the next argument to that shell.
            List<String> params = new ArrayList<>();
            if(in_msdos)
            {
                // Run the command as an argument to command shell      
                params.add("cmd");
                // With cmd /c the filename becomes part of the command line, so it is quoted; with
                // bash -c it is bound to $0, which the script string passes on to the script.
                params.add("/c");
            }
            else
            {
                // Assume bash        
                params.add("/bin/bash");
                params.add("-c");
            }
            params.add(in_msdos ? fName : fName + " \"$0\"");

            // Construct the filename
            String tFile = theWorkingDirectory + "/" + theFile.getFilename();
            if(in_msdos)
            {
                // Needs a '\' directory delimiter
                params.add("\"" + tFile.replace('/', '\\') + "\"");
            }
            else
            {
                params.add(tFile);
            }
          
            // Run the process
            ProcessBuilder pb = new ProcessBuilder();
            pb.command(params);
            pb.redirectErrorStream(true);
            // The wait has no timeout, so a script that never exits blocks this processing thread.
            Process conv = pb.start();
            // The merged output is drained before waiting, so a script that writes a lot of output
            // cannot fill the pipe and stall before exiting.
            StringBuilder sb = new StringBuilder();
            Scanner scan = new Scanner(conv.getInputStream());
            while(scan.hasNextLine())
            {
                   String l = scan.nextLine();
                   if(sb.length() > 0)
                   {
                       sb.append("\r\n");
                   }
                   sb.append(l);
            }
            conv.waitFor();

            // Check the result
            if(conv.exitValue() != 0)
            {
                // The script output is only logged after a non-zero exit, and a non-zero exit is
                // only logged; the outcome is still judged by whether the file exists.
                // There was a problem executing the script
                Util_Logger.error(logger,"Error processing OS script translation: " + sb.toString());
            }

            // Check whether the script worked somehow
            File script_file = new File(tFile);

            // The file is returned with its new size only if it still exists at the same path;
            // otherwise an empty list drops it from the rest of the chain.
            if(script_file.exists())
            {
                // Append the file, and we're done
                fsFileInfo fi = new fsFileInfo(theFile);
                // Adjust the directory
                fi.setDirectory(theWorkingDirectory);
                // Adjust the filesize
                fi.setSize(script_file.length());
            
                // Add the file to the file list
                list.add(fi);            
            }
            else
            {
                // Determine if the failure to find the file is an error or what.
                if(hasd)
                {
                    // This is reported as a warning
                    Util_Logger.warning(logger,"Input file [" + theFile.getFilename() + "] removed following OS script [" + fName + "] translation");
                }
                else
                {
                    // Let the operator know that the file has disappeared
                    Util_Logger.error(logger,"Detected file [" + theFile.getFilename() + "] no longer available following OS script [" + fName + "] translation");
                }
            }
        }
        // The list holds no entries when the file was removed, one entry when it survived, and the
        // original entry when the parameter was missing.
        return list;
    }      
}
