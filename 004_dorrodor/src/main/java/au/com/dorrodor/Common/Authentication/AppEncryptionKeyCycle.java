/*
 * Rotates the key that protects the `${encrypted:...}` values in an application configuration
 * file. `main` validates the file and algorithm options, configures the crypt provider and loads
 * the current key through `KeyManager`. It then collects the unique encrypted values and decrypts
 * them all with the old key. Next it installs a freshly generated key, re-encrypts each value and
 * rewrites the file after taking a timestamped backup. Last, it stores the new key. The process
 * exit code is 0 when this completes, or when the file holds no encrypted values, and 1 otherwise.
 */
package au.com.dorrodor.Common.Authentication;

import au.com.dorrodor.Common.Cryptography.Crypt;
import au.com.dorrodor.Common.Cryptography.CryptProviderFactory;
import au.com.dorrodor.Common.Cryptography.CryptographyConfig;
import au.com.dorrodor.Common.Files.FileUtilities;
import au.com.dorrodor.Common.Java.TimeManager;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.LogMarker;
import au.com.dorrodor.Common.Logging.Util_Logger;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class to cycle the key used to encrypt configuration parameters
 */
public class AppEncryptionKeyCycle
{
    /**
     * Shared by every method here; all messages are written under the SECURITY log marker.
     */
    private static Logger logger = LoggerFactory.getLogger(AppEncryptionKeyCycle.class);

    private static List<encryptedParameter> getEncyptedParameters(String theConfigFile) throws Exception
    {
        // Lines whose trimmed text begins with # are dropped before matching, so commented-out
        // parameters are never collected.
        String wFileContent = Files
                .lines(Paths.get(theConfigFile))
                    .filter(textLine -> !textLine.trim().startsWith("#"))
                        .collect(Collectors.joining(System.lineSeparator()));

       // Captures the run of non-whitespace between `${encrypted:` and the closing brace. For
       // example, `${encrypted:abc}` gives the full match `${encrypted:abc}` and the value `abc`.
       Matcher m = Pattern.compile("\\$\\{encrypted:(?<value>[\\S]+)\\}").matcher(wFileContent);
       // Keyed by the encrypted value, so a value repeated in the file yields one entry, kept in
       // the position where it first appeared.
       Map<String, encryptedParameter> wParamList = new LinkedHashMap<String, encryptedParameter>();

       while(m.find())
       {
           encryptedParameter ep = new encryptedParameter();
           ep.original = m.group();
           ep.value = m.group(1);

           wParamList.put(ep.value, ep);
       }

       return new ArrayList<>(wParamList.values());
    }

    private static void decodeEncryptedParameters(List<encryptedParameter> epl) throws Exception
    {
        //
        // Decode all encrypted properties
        //
        for(encryptedParameter ep : epl)
        {
            Util_Logger.info(LogMarker.SECURITY, logger, "Detected encrypted parameter [%s]", ep.original);
            // Decrypts with whatever key `Crypt` currently holds, so this must run before `main`
            // installs the new key.
            ep.valuePlainText  = Crypt.getInstance().decrypt(ep.value);
        }
    }

    private static void convertEncryptedParameters(List<encryptedParameter> epl) throws Exception
    {
        //
        // Now re-encrypt with the new key
        //
        for(encryptedParameter ep : epl)
        {
            // Wraps the new ciphertext in the same `${encrypted:...}` marker, so later runs of
            // this tool can find it again.
            ep.replacement = "${encrypted:" +  Crypt.getInstance().encrypt(ep.valuePlainText) + "}";
        }

    }

    private static void updateConfig(String theConfigFile, List<encryptedParameter> epl) throws Exception
    {
        // Reads the whole file, including # lines. `String.replace` below swaps every literal
        // occurrence of each original, wherever it appears.
        String configXml = Files.readString(Path.of(theConfigFile));

        for(encryptedParameter ep : epl)
        {
            Util_Logger.info(LogMarker.SECURITY, logger, "Replacing [%s] with [%s]", ep.original, ep.replacement);
            configXml = configXml.replace(ep.original, ep.replacement);
        }

        //
        // Backup the current config file
        //
        String backupFile = theConfigFile + "." + Util.dateToStr(new Date() ,"yyyyMMddHHmmss");

        // The copy is taken before the file is overwritten, so the pre-rotation values survive.
        // The backup name is the config path with a yyyyMMddHHmmss timestamp appended.
        FileUtilities.copy(new File(theConfigFile), new File(backupFile));
        Util_Logger.info(LogMarker.SECURITY, logger, "Config file backed up to " +backupFile);

        //
        // Overwrite config file
        //
        Files.writeString(Path.of(theConfigFile), configXml);
        Util_Logger.info(LogMarker.SECURITY, logger, "Config file [%s] updated", theConfigFile);
    }

    public static void main(String[] args)
    {
        // Stays 0 unless one of the two branches below completes; any exception leaves it 0, and
        // the process exits with 1.
        int successFul = 0;

        //
        // Decode command line
        //
        try
        {
            //
            // Parse the command line
            //
            Options options = new Options();
            options.addOption("c", "config", true,"The application configuration file");
            options.addOption("a", "algorithm", true,"The encryption algorithm. Supported values are DES and AES");
            CommandLineParser parser = new DefaultParser();
            CommandLine line = null;

            try
            {
                // On a parse failure the message and usage are printed and the process exits with
                // 1. Because of that exit, `line` is non-null from here on.
                line = parser.parse(options,args);
            }
            catch(Exception e)
            {
                //
                // Print the parse error
                //
                System.out.println( e.getMessage() );

                //
                // making a formatter for displaying the help
                //
                HelpFormatter formatter = new HelpFormatter();

                formatter.printHelp( "AppEncryptionKeyCycle", options );

                System.exit(1);
            }

            //
            // Check other inputs
            //
            String configFile = line.getOptionValue("config");
            // Any validation failure throws, is logged by the outer catch, and leads to exit code
            // 1.
            if(Util.isBlank(configFile))
                throw new Exception("Missing config file parameter");
            else if(!Files.exists(Path.of(configFile)))
                throw new Exception("Config file [" + configFile + "] not found");

            String algorithm = line.getOptionValue("algorithm");
            if(Util.isBlank(algorithm))
                throw new Exception("Missing algorithm file parameter");
            else if(!algorithm.equalsIgnoreCase("DES") && !algorithm.equalsIgnoreCase("AES"))
                throw new Exception("Invalid algorithm [" + algorithm + "] not found");

            //
            // Configure cryptograpy
            //
            CryptographyConfig cc = new CryptographyConfig();
            cc.Algorithm = algorithm;
            // The algorithm is applied before the key is loaded or any value is decrypted.
            CryptProviderFactory.getInstance().configure(cc);

            //
            // Get the current key manager
            //
            KeyManager km = KeyManager.getInstance();
            // The current key must be loaded here, because decryption uses it and its length sets
            // the size of the replacement key.
            km.loadKeyConfiguration();

            //
            // Get encrypted parameters
            //
            List<encryptedParameter> epl = getEncyptedParameters(configFile);

            // With nothing to re-encrypt, the key is left unchanged and the run still counts as a
            // success.
            if( epl.isEmpty())
            {
                Util_Logger.info(LogMarker.SECURITY, logger, "Detected no encrypted parameters in [%s]", configFile);
                successFul = 1;
            }
            else
            {
                //
                // Now decode, generate a new key and re encrypt
                //
                decodeEncryptedParameters(epl);

                // Passes four times the character length of the current key, so a 32-character key
                // gives 128.
                String newKey = KeyManager.generateKey(km.getEncryptionKey().length()*4);
                // Switches `Crypt` to the new key, stamped with the current time. Every decrypt
                // has already finished by this point.
                Crypt.getInstance().updatedKey(newKey, TimeManager.getCurrDate());

                //
                // Now can encrypt with new key
                //
                convertEncryptedParameters(epl);

                //
                // Now update the configuration file
                //
                updateConfig(configFile, epl);

                //
                // Now update the key file
                //
                km.updateEncryptionKey(newKey);

                successFul = 1;
            }
        }
        catch(Exception e)
        {
            // Logs the failure without rethrowing it, so control reaches the exit below with code
            // 1.
            Util_Logger.errorNoRaise(LogMarker.SECURITY, logger, e,"Error cycling encryption key: %s", e.getMessage());
        }

        System.exit(successFul != 0 ? 0 : 1);
    }

}
