/*
 * Checks how a minor release compares an update model with the base model. Each test applies exact
 * text edits to the bundled base.pdm, writes the result into a temporary folder and runs
 * EnginePackaging.processMinorRelease on the two files. The first test loads the package it
 * returns through the ConfigManager singleton and reads the tables of the first artefact of the
 * first change. The second attaches a logback ListAppender to the packager's logger to check that
 * every rejected key change is logged before the release fails.
 */
package au.com.dorrodor.Pdr.PowerDesigner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import au.com.dorrodor.Pdr.Database.Config.ConfigManager;
import au.com.dorrodor.Pdr.Database.Config.Table;
import au.com.dorrodor.Pdr.Database.Engine.EnginePackaging;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.LoggerFactory;

/** The rules by which a minor release diffs the update model against the base model. */
class ModelDiffTest {

	@TempDir
	Path tmp;

	/**
	 * Turns the resource URL into a file path, which works only while the resource is a plain file
	 * rather than inside a jar.
	 */
	static Path base() throws Exception {
		return Paths.get(ModelDiffTest.class.getResource("/datamodel/base.pdm").toURI());
	}

	/** The base model with each pair of texts replaced, as the update model. */
	Path update(String... theReplacements) throws Exception {
		String model = Files.readString(base());
		// Pairs are applied in order, each to the result of the one before. Every search text must
		// be present, and replace changes all of its occurrences, not just the first.
		for (int i = 0; i < theReplacements.length; i += 2) {
			assertEquals(true, model.contains(theReplacements[i]), theReplacements[i]);
			model = model.replace(theReplacements[i], theReplacements[i + 1]);
		}
		return Files.writeString(tmp.resolve("update.pdm"), model);
	}

	@Test
	void columnsMatchByNameIgnoringCaseAndOnlyRealChangesArePackaged() throws Exception {
		Path update = update(
				// a wider key column: packaged
				"<a:DataType>NUMBER(3,0)</a:DataType>\n<a:Length>3</a:Length>", "<a:DataType>NUMBER(4,0)</a:DataType>\n<a:Length>4</a:Length>",
				// the same column under a lower-case code: unchanged
				"<a:Code>REGIONID</a:Code>", "<a:Code>regionid</a:Code>",
				// a column comment removed: not a change
				"<a:Comment>Regional reference price</a:Comment>\n", "");

		String zip = new EnginePackaging().processMinorRelease("5.1", "Diff", "CN-1", tmp.toString(), base().toString(), update.toString());

		ConfigManager.getInstance().loadConfig(zip, tmp.resolve("work").toString());
		// ConfigManager is a shared singleton, so this reads back the configuration that the
		// previous line loaded.
		List<Table> tables = ConfigManager.getInstance().getConfig().Changes.get(0).Artefacts.get(0).Schema.Tables;
		assertEquals(List.of("TRADINGPRICE"), tables.stream().map(t -> t.Name).toList());
		// Only RUNNO appears, as NUMBER with length 4, scale 0 and still in the key. The case-only
		// code change and the removed comment produce no entries.
		assertEquals(List.of("RUNNO NUMBER 4 0 true"), tables.get(0).Columns.stream().map(c -> c.Name + " " + c.Type + " " + c.Length + " " + c.Scale + " " + c.PK).toList());
	}

	@Test
	void primaryKeyChangesAreRefusedAndAllReported() throws Exception {
		Path update = update(
				// a new column that joins the key
				"</c:Columns>", "<o:Column Id=\"o16\">\n<a:Code>INTERVAL</a:Code>\n<a:DataType>NUMBER(3,0)</a:DataType>\n<a:Length>3</a:Length>\n<a:Precision>0</a:Precision>\n</o:Column>\n</c:Columns>",
				// an existing column that leaves it
				"<o:Column Ref=\"o13\"/>", "<o:Column Ref=\"o16\"/>");

		// Started and attached before the release runs, so the ERROR events logged before the
		// throw are kept for the checks below.
		ListAppender<ILoggingEvent> log = new ListAppender<>();
		log.start();
		((Logger) LoggerFactory.getLogger(EnginePackaging.class)).addAppender(log);
		try {
			Exception e = assertThrows(Exception.class,
					() -> new EnginePackaging().processMinorRelease("5.1", "Diff", "CN-1", tmp.toString(), base().toString(), update.toString()));
			assertEquals("Model updates failed validation", e.getMessage());
		} finally {
			((Logger) LoggerFactory.getLogger(EnginePackaging.class)).detachAppender(log);
		}

		List<String> errors = log.list.stream().filter(e -> e.getLevel().toString().equals("ERROR")).map(ILoggingEvent::getFormattedMessage).toList();
		// Both key changes are reported in this order, so validation covers every column before
		// the release fails rather than stopping at the first.
		assertEquals(List.of("Packaging method cannot support primary key changes to modified column [TRADINGPRICE.REGIONID]",
				"Packaging method cannot support adding column [TRADINGPRICE.INTERVAL] to primary key"), errors);
		try (var files = Files.list(tmp)) {
			// Only the update model remains in the folder: a refused release leaves no package
			// behind.
			assertEquals(List.of("update.pdm"), files.map(p -> p.getFileName().toString()).toList());
		}
	}
}
