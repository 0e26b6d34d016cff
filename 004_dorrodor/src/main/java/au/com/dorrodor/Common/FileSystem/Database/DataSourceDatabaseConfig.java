/*
 * Holds the settings for a data source whose files live as rows in a database table: connection
 * settings in a nested DatabaseConfig, plus the table name and its column names.
 * loadFromPropertiesExtension fills both from a Properties object, then calls setDefaultValues.
 * Each key is built as the id plus a fixed suffix and looked up through the inherited getConfig
 * together with the prefix. The table name serves as both the base and the test directory. Objects
 * read back by XStream pass through readResolve, which runs the same setDefaultValues step.
 */
package au.com.dorrodor.Common.FileSystem.Database;

import au.com.dorrodor.Common.Database.DatabaseConfig;
import au.com.dorrodor.Common.FileSystem.DataSourceConfigBase;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.io.ObjectStreamException;
import java.util.Properties;

@XStreamAlias("Database")
public class DataSourceDatabaseConfig extends DataSourceConfigBase
{
    /**
     * Element name used for the nested connection settings when the config is read from or written
     * to XML.
     */
    @XStreamAlias("Connection")
    public DatabaseConfig DatabaseConfig;
    public String SourceTable;
    public String SourceTableColCreationDate;
    public String SourceTableColFilename;
    public String SourceTableColFileData;
    public String SourceTableColUpdate;
    public String SourceTableColSequence;
    public String SourceTableProcessAttemptCount;
    public String SourceTableMaxProcessAttemptCount;


    @Override
    public String getProtocol()
    {
        return "DATABASE";
    }

    @Override
    public String getTestDir() throws Exception
    {
        // There is no separate test location; the test directory and the base directory are both
        // the source table.
        return this.SourceTable;
    }

    @Override
    public String getBaseDir() throws Exception
    {
        return this.SourceTable;
    }


    @Override
    public void loadFromPropertiesExtension(Properties p, String theConfigPrefix, String theId) throws Exception
    {
        // Load connection properties
        DatabaseConfig = new DatabaseConfig();

        // Keys are the data source id plus a suffix; for example, id "in1" reads "in1_db_url".
        DatabaseConfig.URL = getConfig(p, theConfigPrefix, theId + "_db_url");
        DatabaseConfig.DbProps = getConfig(p, theConfigPrefix, theId + "_db_properties", null);
        DatabaseConfig.setUser(getConfig(p, theConfigPrefix, theId + "_db_user", null));
        DatabaseConfig.setPassword(getConfig(p, theConfigPrefix, theId + "_db_password", null));
        DatabaseConfig.DbHandler = getConfig(p, theConfigPrefix, theId + "_db_handler");
        DatabaseConfig.Driver = getConfig(p, theConfigPrefix, theId + "_db_driver");
        DatabaseConfig.JavaDateFormat = getConfig(p, theConfigPrefix, theId + "_java_date_format");
        DatabaseConfig.JavaTimestampFormat = getConfig(p, theConfigPrefix, theId + "_java_timestamp_format");
        DatabaseConfig.DbDateFormat = getConfig(p, theConfigPrefix, theId + "_db_date_format");
        DatabaseConfig.DbTimestampFormat = getConfig(p, theConfigPrefix, theId + "_db_timestamp_format", null);

        // Setup source table properties
        SourceTable = getConfig(p, theConfigPrefix, theId + "_dir");
        SourceTableColCreationDate = getConfig(p, theConfigPrefix, theId + "_db_table_col_creation_date", null);
        SourceTableColFilename = getConfig(p, theConfigPrefix, theId + "_db_table_col_filename");
        SourceTableColFileData = getConfig(p, theConfigPrefix, theId + "_db_table_col_filedata");
        SourceTableColUpdate = getConfig(p, theConfigPrefix, theId + "_db_table_col_update");
        SourceTableColSequence = getConfig(p, theConfigPrefix, theId + "_db_table_sequence", null);
        SourceTableProcessAttemptCount = getConfig(p, theConfigPrefix, theId + "_db_table_col_process_attempts", null);
        // Both attempt settings are kept as strings, exactly as read from the properties.
        SourceTableMaxProcessAttemptCount = getConfig(p, theConfigPrefix, theId + "_db_table_col_max_process_attempts", null);

        // Runs last so that any defaults are applied on top of the loaded values; here the method
        // body is empty.
        setDefaultValues();
    }


    @Override
    public void setDefaultValues()
    {
    }

    /**
     * XStream calls readResolve after deserializing, so configs loaded from XML go through the
     * same defaults step as configs loaded from properties.
     */
    protected Object readResolve() throws ObjectStreamException
    {
        setDefaultValues();
        return this;
    }

}
