/*
 * Writes an unpacked package folder with schema.xml and one Oracle script, loads it, and checks
 * which parameters EngineProcessing finds and how the Oracle provider substitutes them. Parameters
 * come both from the change's Variables and from the &NAME. markers in the script, so INDEX_TS is
 * found even though no variable declares it. The two steps read the same parsed config and Script
 * entry.
 */
package au.com.dorrodor.Pdr.Database;

import static org.junit.jupiter.api.Assertions.assertEquals;

import au.com.dorrodor.Pdr.Database.Config.ConfigManager;
import au.com.dorrodor.Pdr.Database.Config.DatabaseSchemaConfig;
import au.com.dorrodor.Pdr.Database.Config.Parameter;
import au.com.dorrodor.Pdr.Database.Config.Script;
import au.com.dorrodor.Pdr.Database.Engine.EngineProcessing;
import au.com.dorrodor.Pdr.Database.Providers.DbProviderOracle;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** How the parameters of a package's scripts are found, named and defaulted before the run checks that each is given. */
class ScriptParametersTest {

	@Test
	void parametersTakeTheirNameAndDefaultFromTheirOwnVariable(@TempDir Path dir) throws Exception {
		Files.writeString(dir.resolve("schema.xml"), """
				<Database Version="1.0">
				  <Package><Type>Install</Type><Data_Model>MMSDM</Data_Model><Description>Parameters</Description></Package>
				  <Changes>
				    <Change Order="1" Id="1.0" ReleaseDate="01/07/2024" ChangeNotice="CN-1">
				      <Description>Parameters</Description>
				      <Variables>
				        <Variable Script="OWNER" Param="SCHEMA_OWNER" Default="PDR"/>
				        <Variable Script="DATA_TS"/>
				      </Variables>
				      <Artefacts>
				        <Artefact Order="1" Type="DDL" UserPack="Data Model" Description="Tables">
				          <Scripts><Script Order="1" Name="oracle.sql" Database="ORACLE"/></Scripts>
				        </Artefact>
				      </Artefacts>
				    </Change>
				  </Changes>
				</Database>
				""");
		Files.writeString(dir.resolve("oracle.sql"), "CREATE TABLE &OWNER..TRADINGPRICE (RRP NUMBER(15,5)) TABLESPACE &DATA_TS.;\n"
				+ "CREATE INDEX TRADINGPRICE_IX ON &OWNER..TRADINGPRICE (RRP) TABLESPACE &INDEX_TS.;\n");
		// A folder path and no work folder, so the package is read where it was written.
		ConfigManager.getInstance().loadConfig(dir.toString(), null);
		DatabaseSchemaConfig config = ConfigManager.getInstance().getConfig();
		DbProviderOracle oracle = new DbProviderOracle();

		// A TreeMap keeps names sorted for the failure message; the equality check with Map.of
		// does not depend on order.
		Map<String, Boolean> hasDefault = new TreeMap<>();
		// The empty map gives no values in advance, so HasDefault can come only from the package
		// itself.
		for (Parameter p : new EngineProcessing().identifyParameters(config, oracle, new HashMap<>())) {
			hasDefault.put(p.Name, p.HasDefault);
		}
		// OWNER is asked for under the legacy alias's current name, with the default of its own variable
		assertEquals(Map.of("DATABASE_USER", true, "DATA_TS", false, "INDEX_TS", false), hasDefault);

		// each &NAME. is replaced by its value
		Script script = config.Changes.get(0).Artefacts.get(0).Scripts.get(0);
		// Traced: "&OWNER..TRADINGPRICE" becomes "PDR.TRADINGPRICE", because the first dot ends
		// the name and the second is kept. The line break between the two statements is absent
		// from the result. Messages written to the PrintWriter are kept in a StringWriter that is
		// never read.
		assertEquals("CREATE TABLE PDR.TRADINGPRICE (RRP NUMBER(15,5)) TABLESPACE PSDATA;CREATE INDEX TRADINGPRICE_IX ON PDR.TRADINGPRICE (RRP) TABLESPACE PSINDX;",
				oracle.processScript(dir.toString(), script, Map.of("OWNER", "PDR", "DATA_TS", "PSDATA", "INDEX_TS", "PSINDX"), new PrintWriter(new StringWriter())));
	}
}
