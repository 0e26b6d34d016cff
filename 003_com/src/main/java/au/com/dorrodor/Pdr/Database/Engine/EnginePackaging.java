package au.com.dorrodor.Pdr.Database.Engine;

import au.com.dorrodor.Common.Files.FileUtilities;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dorrodor.Common.XML.XmlUtilities;
import au.com.dorrodor.Pdr.Database.Config.Artefact;
import au.com.dorrodor.Pdr.Database.Config.ArtefactType;
import au.com.dorrodor.Pdr.Database.Config.Change;
import au.com.dorrodor.Pdr.Database.Config.Check;
import au.com.dorrodor.Pdr.Database.Config.CheckAction;
import au.com.dorrodor.Pdr.Database.Config.CheckType;
import au.com.dorrodor.Pdr.Database.Config.Column;
import au.com.dorrodor.Pdr.Database.Config.ColumnType;
import au.com.dorrodor.Pdr.Database.Config.ConfigManager;
import au.com.dorrodor.Pdr.Database.Config.DatabaseSchemaConfig;
import au.com.dorrodor.Pdr.Database.Config.DatabaseType;
import au.com.dorrodor.Pdr.Database.Config.Schema;
import au.com.dorrodor.Pdr.Database.Config.Script;
import au.com.dorrodor.Pdr.Database.Config.Table;
import au.com.dorrodor.Pdr.PowerDesigner.PDColumnWrapper;
import au.com.dorrodor.Pdr.PowerDesigner.PDKeyWrapper;
import au.com.dorrodor.Pdr.PowerDesigner.PDModelWrapper;
import au.com.dorrodor.Pdr.PowerDesigner.PDPackageWrapper;
import au.com.dorrodor.Pdr.PowerDesigner.PDTableWrapper;
import au.com.dorrodor.Pdr.PowerDesigner.PowerDesignerManager;

import com.thoughtworks.xstream.XStream;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds release packages, minor or major, from data model files.
 */
public class EnginePackaging extends EngineBase {

  /** The logger */
  private static Logger logger = LoggerFactory.getLogger(EnginePackaging.class);

  /**
   * Null-tolerant comparison of the old and new values. Both null counts as a match, and so does
   * old set with new null; only null becoming a value counts as a change.
   */
  private boolean compareForMatch(Integer OLDval, Integer NEWval) {
    boolean result = true;

    if (OLDval != null && NEWval != null)
      result = OLDval.intValue() == NEWval.intValue();
    else if (OLDval == null && NEWval != null)
      result = false;

    return result;
  }

  /**
   * Same null rules as the Integer form, with a case-insensitive text comparison.
   */
  private boolean compareForMatch(String OLDval, String NEWval) {
    boolean result = true;

    if (OLDval != null && NEWval != null)
      result = OLDval.equalsIgnoreCase(NEWval);
    else if (OLDval == null && NEWval != null)
      result = false;

    return result;
  }

  /**
   * Converts a model table into a config Table at the given order.
   */
  private Table prepareTable(PDTableWrapper InTable, int order) {
    Table t = new Table();
    t.Name = InTable.Name;
    t.Comment = InTable.Comment;
    t.Order = order;
    t.Tablespace = InTable.PhysicalOptions;

    PDKeyWrapper pk = InTable.getPrimaryKey();
    if (pk != null) {
      t.NamePK = pk.ConstraintName;
      t.TablespacePK = pk.PhysicalOptions;
    }

    for (PDColumnWrapper InColumn : InTable.Columns) {
      Column c = new Column();
      c.Name = InColumn.Name;
      c.Comment = InColumn.Comment;

      String base_type = InColumn.DataType;
      // Strips any size suffix before the enum lookup, so "VARCHAR2(20)" gives VARCHAR2. A "(" at
      // index 0 is not stripped.
      if (base_type.indexOf("(") > 0) {
        base_type = InColumn.DataType.substring(0, InColumn.DataType.indexOf("("));
      }

      // valueOf throws if the base type has no ColumnType constant, which aborts the whole
      // release.
      c.Type = ColumnType.valueOf(base_type.toUpperCase());
      c.Length = InColumn.Length;
      c.Scale = InColumn.Precision;
      c.PK = InColumn.isPK;

      t.Columns.add(c);
    }

    return t;
  }

  /**
   * New config whose only prerequisite requires the data model's marker table, so the package
   * fails with an error on the wrong kind of database.
   */
  private DatabaseSchemaConfig createDatabaseSchemaConfig(boolean IsMMS) {
    DatabaseSchemaConfig schemaConfig = new DatabaseSchemaConfig();

    au.com.dorrodor.Pdr.Database.Config.Package pkgConfig = new au.com.dorrodor.Pdr.Database.Config.Package();
    pkgConfig.Data_Model = IsMMS ? TYPE_MMSDM : TYPE_GASDM;
    pkgConfig.Description = pkgConfig.Data_Model + " Data Model";
    schemaConfig.Package = pkgConfig;

    // Add a check that confirms the installation is the correct data model
    Check check = new Check();
    check.Type = CheckType.EXISTS;
    check.Action = CheckAction.ERROR;
    check.Table = IsMMS ? MMSDM_TABLE_CHECK : GASDM_TABLE_CHECK;
    check.Description = "Valid " + pkgConfig.Data_Model + " database installation";
    pkgConfig.Prerequisites.add(check);

    return schemaConfig;
  }

  /**
   * Process the input model XML, create a set of configuration files to support the generation of
   * "patch" releases, i.e. a minor version increment.
   *
   * @param theReleaseVersion the release version
   * @param theReleaseDescription an optional release description
   * @param theReleaseChangeNotice an optional change notice number
   * @param packageOutputDir the path to the directory to publish packaged releases to
   * @param thePowerdesignerBaseFile the base model file for comparison
   * @param thePowerdesignerUpdateFile the update model file
   * @throws Exception If the build process fails
   */
  public String processMinorRelease(String theReleaseVersion, String theReleaseDescription, String theReleaseChangeNotice,
      String packageOutputDir, String thePowerdesignerBaseFile, String thePowerdesignerUpdateFile) throws Exception {

    // PD Processing

    PDModelWrapper modelBase = PowerDesignerManager.loadPowerDesignerDefinitions(thePowerdesignerBaseFile);
    // Base is the released model and update is the target; differences between them become the
    // patch.
    PDModelWrapper modelUpdate = PowerDesignerManager.loadPowerDesignerDefinitions(thePowerdesignerUpdateFile);

    List<String> validationErrors = new ArrayList<String>();
    List<PDTableWrapper> newTables = new ArrayList<PDTableWrapper>();
    List<PDTableWrapper> changedTables = new ArrayList<PDTableWrapper>();

    // Get the update model, and process
    for (PDPackageWrapper UpdatePKG : modelUpdate.Packages) {
      for (PDTableWrapper tableUpdate : UpdatePKG.Tables) {
        // Check to see if the table exists
        PDTableWrapper tableOld = modelBase.getTable(tableUpdate.Name);
        if (tableOld == null) {
          // New table definition
          newTables.add(tableUpdate);
          Util_Logger.info(logger, "Detected new table [" + tableUpdate.Name + "]");
        } else {
          // New or modified columns?
          PDTableWrapper tableChanged = new PDTableWrapper();
          tableChanged.Name = tableUpdate.Name;
          tableChanged.Comment = tableUpdate.Comment;

          boolean hasTableChanged = !compareForMatch(tableOld.Comment, tableUpdate.Comment);
          if (hasTableChanged)
            Util_Logger.info(logger, "Detected comment update on [" + tableUpdate.Name + "]");

          for (PDColumnWrapper columnUpdate : tableUpdate.Columns) {
            PDColumnWrapper columnOld = null;

            // Columns are matched by name case-insensitively, so a change of case alone is not
            // treated as a new column.
            for (PDColumnWrapper oldCol : tableOld.Columns) {
              if (columnUpdate.Name.equalsIgnoreCase(oldCol.Name)) {
                columnOld = oldCol;
                break;
              }
            }

            if (columnOld == null) {
              // New column
              if (!columnUpdate.isPK) {
                tableChanged.Columns.add(columnUpdate);
                Util_Logger.info(logger, "Detected new column [" + tableUpdate.Name + "." + columnUpdate.Name + "]");
              } else {
                validationErrors.add("Packaging method cannot support adding column [" + tableChanged.Name + "."
                    + columnUpdate.Name + "] to primary key");
              }
            } else {
              // Changed column
              boolean columnChanged = false;

              // The first difference found is enough; later checks are skipped once one differs.
              if (!compareForMatch(columnOld.Comment, columnUpdate.Comment))
                columnChanged = true;
              else if (!columnOld.DataType.equalsIgnoreCase(columnUpdate.DataType))
                columnChanged = true;
              else if (!compareForMatch(columnOld.Length, columnUpdate.Length))
                columnChanged = true;
              else if (!compareForMatch(columnOld.Precision, columnUpdate.Precision))
                columnChanged = true;
              else if (columnOld.isPK != columnUpdate.isPK)
                columnChanged = true;

              if (columnChanged) {
                // Changes that alter key membership are rejected rather than packaged.
                if (columnOld.isPK == columnUpdate.isPK) {
                  tableChanged.Columns.add(columnUpdate);
                  Util_Logger.info(logger, "Detected modified column [" + tableChanged.Name + "." + columnUpdate.Name + "]");
                } else {
                  validationErrors.add("Packaging method cannot support primary key changes to modified column ["
                      + tableChanged.Name + "." + columnUpdate.Name + "]");
                }
              }
            }
          }

          // Only add the table if columns or comments have changed
          if (tableChanged.Columns.size() > 0 || hasTableChanged)
            changedTables.add(tableChanged);

        }
      }
    }

    // Validation stops the release before anything is written. Every error is logged before the
    // throw.
    if (validationErrors.size() > 0) {
      for (String Err : validationErrors) {
        Util_Logger.errorNoRaise(logger, Err);
      }
      throw new Exception("Model updates failed validation");
    }

    // Prepare the config package
    boolean isMMSModel = (modelBase.getTable(MMSDM_TABLE_CHECK) != null);
    DatabaseSchemaConfig schemaConfig = createDatabaseSchemaConfig(isMMSModel);

    Change change = new Change();
    change.Id = theReleaseVersion;
    change.Description = theReleaseDescription;
    change.ChangeNotice = theReleaseChangeNotice;
    change.ReleaseDate = InstallationDate;
    // A single change with one DDL artefact; every prepared table goes into that artefact.
    change.Order = 1;
    schemaConfig.Changes.add(change);

    Artefact af = new Artefact();
    af.Order = 1;
    af.Type = ArtefactType.DDL;
    af.UserPack = schemaConfig.Package.Description;
    af.Description = theReleaseDescription;
    change.Artefacts.add(af);

    Schema tSchema = new Schema();
    af.Schema = tSchema;

    // Wait 'till all tables are prepared before committing
    List<Table> preparedTables = new ArrayList<Table>();
    // New tables are numbered before changed ones, so their order starts at 1 and runs
    // contiguously across both lists.
    int tableOrder = 1;

    for (PDTableWrapper InTable : newTables) {
      Table t = prepareTable(InTable, tableOrder++);
      preparedTables.add(t);
    }

    for (PDTableWrapper ChangedTable : changedTables) {
      Table t = prepareTable(ChangedTable, tableOrder++);
      preparedTables.add(t);
    }

    // Copy [preparedTables] to the schema
    for (Table t : preparedTables)
      tSchema.Tables.add(t);

    // Save and generate a package
    ConfigManager cm = ConfigManager.getInstance();
    // Config and package are staged in a new temp directory; saveConfig builds the output from
    // there.
    Path tempPath = Files.createTempDirectory("pdr_sb_release");
    // A null script list, since DDL for a minor release is produced from the schema tables.
    String releasePath = cm.saveConfig(schemaConfig, tempPath, null, packageOutputDir);
    Util_Logger.info(logger, "Generated output package: " + releasePath);

    return releasePath;
  }

  /**
   * Generate a package wrapping the data model alteration scripts of a major release, with
   * prerequisite checks taken from the version checks file.
   *
   * @param theReleaseVersion the release version
   * @param theReleaseDescription an optional release description
   * @param theReleaseChangeNotice an optional change notice number
   * @param packageOutputDir the directory path to publish the package to
   * @param theSourceDir the directory path to the source alteration scripts
   * @throws Exception If the build process fails
   */
  public String processMajorRelease(String theReleaseVersion, String theReleaseDescription, String theReleaseChangeNotice,
      String packageOutputDir, String theSourceDir) throws Exception {

    // Load the [mmsdm_version_checks.xml] file
    XStream converter = XmlUtilities.getConverter();
    // Each annotated class must be registered so that the DM_* aliases map onto the right types.
    converter.processAnnotations(DataModelVersionConfig.class);
    converter.processAnnotations(DataModelVersion.class);
    converter.processAnnotations(DataModelCheck.class);
    // Unknown elements in the checks file are skipped instead of failing the load.
    converter.ignoreUnknownElements();

    // Major releases always read this file from the source directory root.
    File xmlVersionsFile = new File(theSourceDir, "mmsdm_version_checks.xml");
    DataModelVersionConfig versionConfig = (DataModelVersionConfig) converter.fromXML(xmlVersionsFile);

    Util_Logger.info(logger, "Loaded " + versionConfig.versions.size() + " version checks from " + xmlVersionsFile.getPath());

    List<String> validationErrors = new ArrayList<String>();

    // No validation for DDL scripts at this stage
    if (validationErrors.size() > 0) {
      for (String Err : validationErrors) {
        Util_Logger.errorNoRaise(logger, Err);
        throw new Exception("Model updates failed validation");
      }
    }

    // Prepare the config package
    boolean isMMSModel = (theSourceDir.indexOf("Electricity") >= 0);
    DatabaseSchemaConfig schemaConfig = createDatabaseSchemaConfig(isMMSModel);

    Change change = new Change();
    change.Id = theReleaseVersion;
    change.Description = theReleaseDescription;
    change.ChangeNotice = theReleaseChangeNotice;
    change.ReleaseDate = InstallationDate;
    change.Order = 1;
    schemaConfig.Changes.add(change);

    // Save and generate a package
    Path tempPath = Files.createTempDirectory("pdr_sb_release");
    // Scripts are staged under a folder named after the release id inside the temp directory.
    Path changePath = Paths.get(tempPath.toString(), change.Id);
    Files.createDirectory(changePath);

    List<String> scriptFiles = new ArrayList<String>();

    // Create an entry for the DDL alteration scripts
    Artefact af = new Artefact();
    af.Order = 1;
    af.Type = ArtefactType.DDL;
    af.UserPack = schemaConfig.Package.Description;
    af.Description = theReleaseDescription;
    af.Schema = null;

    // Add appropriate prerequisites for each check
    for (int vIdx = 0; vIdx < versionConfig.versions.size(); vIdx++) {
      DataModelVersion vSpec = versionConfig.versions.get(vIdx);

      for (DataModelCheck dmChk : vSpec.checks) {
        Check chk = new Check();

        // Every version except the last must already be installed. The last is this release, so
        // its markers must be absent, which makes a rerun fail.
        if (vIdx < (versionConfig.versions.size() - 1)) {
          // Included version of data model
          chk.Description = "Data Model v" + vSpec.VersionNo + " applied";
          chk.Type = CheckType.EXISTS;
        } else {
          // This update version i.e. should not exist
          chk.Description = "Data Model v" + vSpec.VersionNo + " (this upgrade) not already applied";
          chk.Type = CheckType.DOES_NOT_EXIST;
        }

        chk.Action = CheckAction.ERROR;
        chk.Table = dmChk.TableName;

        // A blank column name leaves the check at table level.
        if (!Util.isBlank(dmChk.ColumnName))
          chk.Column = dmChk.ColumnName;

        af.Prerequisites.add(chk);
      }
    }

    int scriptOrder = 1;

    // Individual scripts for each database that is supported
    for (DatabaseType t : DatabaseType.values()) {
      if (t == DatabaseType.UNKNOWN)
        continue;
      // For example, ORACLE gives "oracle_alter_mms_data_model.sql".
      String scriptName = t.toString().toLowerCase() + "_alter_mms_data_model.sql";

      // Create an entry into the config file
      Script s = new Script();
      s.Order = scriptOrder;
      s.Database = t;
      s.Name = change.Id + "/" + scriptName;

      af.Scripts.add(s);

      // Copy original script to the change path, for zipping
      String typeFolderName = t.toString();
      // The source folder for SQLSERVER is named MSSQLSERVER; every other type uses its enum name.
      if (typeFolderName.equalsIgnoreCase("SQLSERVER"))
        typeFolderName = "MSSQLSERVER";

      File outputScriptFile = new File(changePath.toString(), scriptName);

      FileUtilities.copy(new File(theSourceDir + "/" + typeFolderName, "alter_mms_data_model.sql"),
          new File(changePath.toString(), scriptName));
      scriptFiles.add(outputScriptFile.toString());

      // Scripts are numbered in enum declaration order, starting at 1.
      scriptOrder++;
    }

    change.Artefacts.add(af);

    // Save and generate a package
    ConfigManager cm = ConfigManager.getInstance();
    // The copied script paths are passed so that they are bundled alongside the config.
    String releasePath = cm.saveConfig(schemaConfig, tempPath, scriptFiles, packageOutputDir);
    Util_Logger.info(logger, "Generated output package: " + releasePath);

    return releasePath;
  }
}
