/*
 * Builds release packages with the release manager's main in this JVM and reads each one back
 * through ConfigManager to check the parsed model. A minor release comes from comparing two sample
 * models and must hold only what the update adds. A major release wraps the per-database scripts
 * of a source folder together with its prerequisite checks. Both tests use the ConfigManager
 * singleton, so load must be called right before each getConfig.
 */
package au.com.dorrodor.Pdr.Database;

import static org.junit.jupiter.api.Assertions.assertEquals;

import au.com.dorrodor.Pdr.Database.Config.Artefact;
import au.com.dorrodor.Pdr.Database.Config.Check;
import au.com.dorrodor.Pdr.Database.Config.ConfigManager;
import au.com.dorrodor.Pdr.Database.Config.DatabaseSchemaConfig;
import au.com.dorrodor.Pdr.Database.Config.DatabaseType;
import au.com.dorrodor.Pdr.Database.Config.Table;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The release manager's two jobs; each package is read back by the data-model manager's loader, which validates it. */
class AppPdrReleaseManagerTest {

	/**
	 * Output folder of main, and parent of the work folder that the loader unpacks into.
	 */
	@TempDir
	Path tmp;

	static String resource(String theName) throws Exception {
		// Turns a /datamodel/ class path resource into a file system path because the managers
		// take paths; this works only while the resource is a plain file on disk.
		return Paths.get(AppPdrReleaseManagerTest.class.getResource("/datamodel/" + theName).toURI()).toString();
	}

	DatabaseSchemaConfig load(String theZip) throws Exception {
		// Unpacks the zip into tmp/work and parses it; getConfig then returns that package as the
		// last one loaded.
		ConfigManager.getInstance().loadConfig(tmp.resolve(theZip).toString(), tmp.resolve("work").toString());
		return ConfigManager.getInstance().getConfig();
	}

	static List<String> columns(Table theTable) {
		// One string per column: name, type, length, scale, key flag and comment. Unset fields
		// print as null, e.g. "SETTLEMENTDATE DATE null null true null".
		return theTable.Columns.stream().map(c -> c.Name + " " + c.Type + " " + c.Length + " " + c.Scale + " " + c.PK + " " + c.Comment).toList();
	}

	@Test
	void minorReleaseHoldsTheAddedTableAndColumn() throws Exception {
		AppPdrReleaseManager.main(new String[] { "-mi", "-b", resource("base.pdm"), "-u", resource("update.pdm"), "-o", tmp.toString(),
				"-v", "5.1", "-d", "Sample minor release", "-cn", "CN-123" });

		DatabaseSchemaConfig config = load("database_update_package_v5.1.zip");
		assertEquals("MMSDM", config.Package.Data_Model);
		assertEquals("TRADINGPRICE", config.Package.Prerequisites.get(0).Table);
		Artefact artefact = config.Changes.get(0).Artefacts.get(0);
		List<Table> tables = artefact.Schema.Tables;
		// Exactly two tables, in this order: the added DISPATCHLOAD, then the changed
		// TRADINGPRICE.
		assertEquals(List.of("DISPATCHLOAD", "TRADINGPRICE"), tables.stream().map(t -> t.Name).toList());

		Table added = tables.get(0);
		assertEquals(List.of("PSDATA", "DISPATCHLOAD_PK", "PSINDX"), List.of(added.Tablespace, added.NamePK, added.TablespacePK));
		assertEquals(List.of("SETTLEMENTDATE DATE null null true null", "DUID VARCHAR2 10 null true null",
				"TOTALCLEARED NUMBER 15 5 false Target in MW"), columns(added));

		// only the new column of the changed table
		assertEquals(List.of("RAISEREGRRP NUMBER 15 5 false Price of raise regulation"), columns(tables.get(1)));
	}

	@Test
	void majorReleasePackagesTheScriptOfEachDatabase() throws Exception {
		AppPdrReleaseManager.main(new String[] { "-mj", "-s", resource("Electricity"), "-o", tmp.toString(),
				"-v", "5.2", "-d", "Sample major release", "-cn", "CN-200" });

		DatabaseSchemaConfig config = load("database_update_package_v5.2.zip");
		Artefact artefact = config.Changes.get(0).Artefacts.get(0);
		assertEquals(List.of(DatabaseType.ORACLE, DatabaseType.SQLSERVER, DatabaseType.MYSQL, DatabaseType.POSTGRESQL, DatabaseType.SNOWFLAKE),
				artefact.Scripts.stream().map(s -> s.Database).toList());
		// Scripts.get(1) is the SQLSERVER entry by the order just checked, so its file must equal
		// the script in the source's MSSQLSERVER folder.
		assertEquals(Files.readString(Paths.get(resource("Electricity/MSSQLSERVER/alter_mms_data_model.sql"))),
				Files.readString(Paths.get(config.getConfigFolder(), artefact.Scripts.get(1).Name)));

		// earlier versions must be installed, this one must not
		List<String> checks = artefact.Prerequisites.stream().map((Check c) -> c.Type + " " + c.Table + "." + c.Column).toList();
		assertEquals(List.of("EXISTS DISPATCHLOAD.null", "DOES_NOT_EXIST TRADINGPRICE.LOWERREGRRP"), checks);
	}
}
