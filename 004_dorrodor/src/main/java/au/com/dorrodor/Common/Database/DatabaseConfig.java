package au.com.dorrodor.Common.Database;

import au.com.dorrodor.Common.Application.ConfigTokenResolver;
import au.com.dorrodor.Common.Application.ConfigTokenResolverParams;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.ObjectStreamException;
import java.io.Serializable;

@XStreamAlias("Database")
@SuppressFBWarnings(value = "PA_PUBLIC_PRIMITIVE_ATTRIBUTE", justification = "Configuration class consumed by trusted code, encapsulation of properties is not really required")
public class DatabaseConfig implements Serializable {

    /**
     * Changing this value breaks deserialisation of previously serialised instances.
     */
    private static final long serialVersionUID = 20250323134528L;

    // The user and password
    public String User;
    public String Password;
    // Set false by callers that hand in a plain password; getPassword resolves ${encrypted:...} tokens either way
    public boolean PasswordEncrypted;
    // The driver
    public String Driver;
    // The DB connection string
    public String URL;
    // The connection URL database name regex to extract and alias it as dbname
    public String URLRegex;
    // The default schema
    public String DefaultSchema;
    // The database handler to use
    public String DbHandler;

    // Any date formats which may be required for the database. The java ones default to something sensible if not
    // provided
    public String DbDateFormat;
    public String DbTimestampFormat;
    /**
     * The defaults are set both here and in setDefaultValues; keep the two in step.
     */
    public String JavaDateFormat = "yyyy/MM/dd HH:mm:ss";
    public String JavaTimestampFormat = "yyyy/MM/dd HH:mm:ss.SSS";

    // The insert mode - safe (default) or unsafe
    public String InsertMode = "safe";

    // Any properties and init SQL

    public String DbProps;
    public String DbConnInitSQL;

    // List of tablespaces to report on
    public String[] DbTablespacesToReport;

    // Connection pool settings

    public Integer DbPoolMaxWaitForConnectionSecs;
    public Integer DbPoolMinEvictableIdleTimeSecs;
    public Integer DbPoolMinConnections;
    public Integer DbPoolMaxConnections;
    public Integer DbPoolTimeBetweenEvictionRunsSecs;

    // Optional primary key SQL error code override
    public String PrimaryKeySQLErrorCode;

    // Default constructor
    public DatabaseConfig() {
        // Set any defaults
        setDefaultValues();
    }

    // Handle resolving token for user login
    public String getUser() throws Exception {
        // Process a potential token for the user
        return ConfigTokenResolver.process(new ConfigTokenResolverParams(User).setLogAtTrace());
    }

    // Handle resolving token for password
    public String getPassword() throws Exception {
        // Process a potential token for the password
        return ConfigTokenResolver.process(new ConfigTokenResolverParams(Password).setLogAtTrace());
    }

    public void setUser(String theUser) {
        User = theUser;
    }

    public void setPassword(String thePassword) {
        Password = thePassword;
    }

    // Set up required default value for mandatory parameters
    private void setDefaultValues() {
        if (JavaDateFormat == null) {
            JavaDateFormat = "yyyy/MM/dd HH:mm:ss";
        }
        if (JavaTimestampFormat == null) {
            JavaTimestampFormat = "yyyy/MM/dd HH:mm:ss.SSS";
        }
        if (InsertMode == null) {
            InsertMode = "safe";
        }
        if (DbPoolMaxWaitForConnectionSecs == null) {
            // Default - 1 minute
            DbPoolMaxWaitForConnectionSecs = 60;
        }
        if (DbPoolMinEvictableIdleTimeSecs == null) {
            // Default - 1800 seconds i.e. 30 minutes
            DbPoolMinEvictableIdleTimeSecs = 30 * 60;
        }
        if (DbPoolMinConnections == null) {
            // Default
            DbPoolMinConnections = 3;
        }
        if (DbPoolMaxConnections == null) {
            // Default
            DbPoolMaxConnections = 15;
        }
        if (DbPoolTimeBetweenEvictionRunsSecs == null) {
            // Default to 2 minutes
            DbPoolTimeBetweenEvictionRunsSecs = 2 * 60;
        }
    }

    // To ensure required defaults are set under all circumstances we override this such that it defaults required
    // parameters if they don't exist.
    // This covers the case where a new element was introduced to the object after a previous version
    // of the object was serialised. This prevents null pointer exceptions from occurring when the not null parameter
    // doesn't exist.
    protected Object readResolve() throws ObjectStreamException {
        setDefaultValues();
        return this;
    }

}
