/*
 * A command-line tool that either issues or checks a JWT. It loads authentication settings from a
 * properties file, where an optional `properties` file replaces the required default one, and
 * configures the `AuthenticationManager` singleton with them. With `create`, it builds a principal
 * from the subject, comma-separated roles and expiry, then prints the signed bearer token and its
 * decoded form. With `validate`, it prints the decoded form of the supplied token. The exit code
 * is 0 on success and 1 on any error.
 */
package au.com.dorrodor.Common.Authentication;

import au.com.dorrodor.Common.Application.ConfigurationManager;
import au.com.dorrodor.Common.Java.Util;

import java.util.Date;
import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.OptionGroup;
import org.apache.commons.cli.Options;

/**
 * Command line utility that can be used to create and validate JWT tokens
 */
public class AppJWTManager
{
    public static void main(String[] args)
    {
        // Set to 1 only at the end of a completed create or validate branch; otherwise the exit
        // code is 1.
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

            options.addOption("v", "validate", true,"Validate a JWT token");
            options.addOption("c", "create", false,"Create a new JWT");
            options.addOption("r", "roles", true,"comma delimkited list of roles");
            options.addOption("e", "expiry", true,"Expiry time dd/MM/yyyy HH:mm:ss");
            options.addOption("s", "subject", true,"The subject");
            // Always required at parse time. When `properties` is also given, it takes precedence
            // over this value.
            options.addRequiredOption("dp","default_properties", true, "properties configuration file");
            options.addOption("p","properties", true, "properties configuration file");

            // Declaring the group as required makes the parser reject a command line with both
            // create and validate, or with neither.
            OptionGroup group = new OptionGroup();
            group.addOption(options.getOption("create"));
            group.addOption(options.getOption("validate"));
            group.setRequired(true);
            options.addOptionGroup(group);

            CommandLineParser parser = new DefaultParser();
            CommandLine line = null;

            try
            {
                // On failure, the parse message and usage are printed and the process exits with
                // 1, so `line` is non-null after this block.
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

                formatter.printHelp( "AppJWTManager", options );

                System.exit(1);
            }

            //
            // Load configuration
            //
            AuthenticationManager am = AuthenticationManager.getInstance();

            String configFile = line.getOptionValue("default_properties");

            if(line.hasOption("properties"))
                configFile = line.getOptionValue("properties");

            // Both the file path and the settings it holds are resolved before any token work, and
            // `am` uses these settings for create and validate alike.
            AuthenticationConfig ac = AuthenticationManager.loadConfigFromProperties(ConfigurationManager.getPropertiesObject(configFile));
            am.configure(ac);

            if(line.hasOption("create"))
            {
                //
                // Create a new token
                //
                String sSubject = line.getOptionValue("subject");
                // Subject, roles and expiry are optional at parse time but checked here. A blank
                // value throws and ends with exit code 1.
                if(Util.isBlank(sSubject))
                    throw new Exception("Missing subject parameter");

                String sRoles = line.getOptionValue("roles");
                if(Util.isBlank(sRoles))
                    throw new Exception("Missing roles parameter");

                String sExpiry = line.getOptionValue("expiry");
                if(Util.isBlank(sExpiry))
                    throw new Exception("Missing expiry parameter");

                // The expiry string must follow the dd/MM/yyyy HH:mm:ss pattern, the same one
                // shown in the option help.
                Date expiry = Util.strToDate(sExpiry, "dd/MM/yyyy HH:mm:ss");

                IdentityPrincipal idp = new IdentityPrincipal();
                idp.User_Id = sSubject;
                // The parsed expiry is stored in `CreationDate`, which is the date field
                // `createToken` receives.
                idp.CreationDate = expiry;

                // Splits on commas, so "ADMIN,USER" yields two roles. Each one is added as active
                // (`Is_Active` 1).
                List<String> roles = Util.getList(sRoles,',');

                for(String role: roles)
                {
                    IdentityRole r = new IdentityRole();
                    r.Role_Id = role;
                    r.Is_Active = 1;
                    idp.Roles.add(r);
                }

                //
                // Create the token
                //
                AuthenticationTokenInt ati  = am.createToken(idp, false);

                System.out.println("Signed Token");
                // The bearer form is printed first, then the decoded `toString` form.
                System.out.println(ati.getBearerToken());
                System.out.println("Decoded Token");
                System.out.println(ati.toString());

                successFul = 1;
            }
            else if(line.hasOption("validate"))
            {
                String token = line.getOptionValue("validate");

                // The decoded result is printed only if `validateToken` returns; any exception
                // goes to the catch below.
                AuthenticationTokenInt ati = am.validateToken(token,false);
                System.out.println(ati.toString());

                successFul = 1;
            }
            else
            {
                throw new Exception("Selected operation is not yet supported");
            }
        }
        catch(Exception e)
        {
            // Errors go to standard error with a stack trace, and the process then exits with 1.
            System.err.println("Error in JWT manager:" + e.getMessage());
            e.printStackTrace();
        }

        System.exit(successFul != 0 ? 0 : 1);
    }


}
