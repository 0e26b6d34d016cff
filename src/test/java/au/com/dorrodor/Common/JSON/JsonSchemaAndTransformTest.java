/*
 * Covers two JSON paths. The first test configures JsonSchemaManager from properties, with schema
 * files taken from a local cache folder, and validates documents against a schema that refers to a
 * second one, with outcome and events kept on a ValidationModuleResult. The other three run
 * JsonUtilities.transformJson with __XFORM_ specs whose forEach blocks pick array items by
 * JSONPath or by field name, copy item and ancestor fields, rename and convert fields, and nest
 * one forEach inside another. Each transform test calls JsonUtilities.init first.
 */
package au.com.dorrodor.Common.JSON;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import au.com.dorrodor.Common.ValidationModule.ValidationModuleResult;
import au.com.dorrodor.Common.ValidationModule.ValidationModuleStatusEnum;
import au.com.dorrodor.Common.ValidationModule.ValidationPayload;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.nio.file.Path;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.Test;

/** JSON schema validation through JsonSchemaManager, and the JSON transform of the Batcher's JSON_TRANSFORM step. */
class JsonSchemaAndTransformTest {

	@Test
	void schemaValidationPassesAndFailsWithCrossReferencedSchema() throws Exception {
		Properties p = new Properties();
		p.setProperty("json_schema_configurations", "TEST");
		// The cache is the data/json folder of the test resources, located through the class path.
		p.setProperty("json_schema_TEST_base_cache", Path.of(getClass().getResource("/data/json").toURI()).toString());
		p.setProperty("json_schema_TEST_base_url", "http://schemas.test/json/");
		// The key names schema Meter at version V1; the lookups below use the name Meter alone.
		p.setProperty("json_schema_TEST_Meter_V1_schema", "Meter_V1.json");
		JsonSchemaManager.getInstance().configureSchemas(JsonSchemaManager.loadConfigFromProperties(p));
		// Configuration names are matched without regard to case.
		assertTrue(JsonSchemaManager.getInstance().hasConfig("test"));
		assertTrue(JsonUtilities.hasSchema("TEST", "Meter"));

		ValidationModuleResult ok = new ValidationModuleResult(ValidationPayload.of("x", null));
		// Passing validation returns true; the status becomes VALID only once completedValidation
		// settles it.
		assertTrue(JsonUtilities.validateSchema("{\"nmi\":\"NMI1234567\",\"reads\":[1.5,2]}", "TEST", "Meter", ok));
		ok.completedValidation();
		assertEquals(ValidationModuleStatusEnum.VALID, ok.getValidationStatus());

		// the nmi pattern comes from the referenced Common_V1.json
		ValidationModuleResult bad = new ValidationModuleResult(ValidationPayload.of("x", null));
		// Failing validation sets SCHEMA_INVALID straight away; the short nmi and the negative
		// read each raise an event, hence at least two.
		assertFalse(JsonUtilities.validateSchema("{\"nmi\":\"short\",\"reads\":[-1]}", "TEST", "Meter", bad));
		assertEquals(ValidationModuleStatusEnum.SCHEMA_INVALID, bad.getValidationStatus());
		assertTrue(bad.getEvents().size() >= 2, bad.getSummary());
	}

	@Test
	void transformCopiesParentFieldsAndConvertsDates() throws Exception {
		JsonUtilities.init();
		JsonObject input = JsonUtilities.getJsonObjectFromString(
				"{\"site\":\"NMI1234567\",\"meters\":[{\"serial\":\"M1\",\"readDate\":\"20240301\"},{\"serial\":\"M2\",\"readDate\":\"20240302\"}]}");
		JsonObject spec = JsonUtilities.getJsonObjectFromString(
				"{\"__XFORM_reads\":{\"forEach\":{\"from\":\"$.meters[*]\",\"to\":\"Readings\",\"includeParentFields\":true,\"includeAllFields\":true,"
				+ "\"fieldset\":[{\"from\":\"readDate\",\"to\":\"ReadDate\",\"via\":{\"type\":\"date\",\"sourceFormat\":\"yyyyMMdd\"}}]}}}");

		// The third argument passes named values, here the source file name, into the transform.
		JsonObject out = new JsonUtilities().transformJson(input, spec, Map.of("filename", "reads.json"));

		JsonArray reads = out.getAsJsonArray("Readings");
		assertEquals(2, reads.size());
		JsonObject second = reads.get(1).getAsJsonObject();
		assertEquals("NMI1234567", second.get("site").getAsString());
		assertEquals("M2", second.get("serial").getAsString());
		// The date conversion turns a yyyyMMdd value into that day's midnight in the system
		// default zone, written with its zone offset.
		String expected = LocalDate.of(2024, 3, 2).atStartOfDay(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssXXX"));
		assertEquals(expected, second.get("ReadDate").getAsString());
		// A field named in fieldset is moved to its new name, not copied, so the old name is gone
		// even with includeAllFields on.
		assertFalse(second.has("readDate"));
		// The element ID the transform uses to index items does not reach the output.
		assertFalse(second.has(JsonUtilities.JSON_ELEMENT_ID));
		// the caller's input is left without indexing attributes
		assertFalse(input.getAsJsonArray("meters").get(0).getAsJsonObject().has(JsonUtilities.JSON_ELEMENT_ID));
	}

	@Test
	void transformParentFieldsTakeTheNearestAncestorsValue() throws Exception {
		JsonUtilities.init();
		JsonObject input = JsonUtilities.getJsonObjectFromString(
				"{\"name\":\"ROOT\",\"sites\":[{\"name\":\"SITE1\",\"meters\":[{\"serial\":\"M1\"}]}]}");
		JsonObject spec = JsonUtilities.getJsonObjectFromString(
				"{\"__XFORM_reads\":{\"forEach\":{\"from\":\"$.sites[*].meters[*]\",\"to\":\"Meters\",\"includeParentFields\":true,\"includeAllFields\":true}}}");

		JsonObject out = new JsonUtilities().transformJson(input, spec, Map.of("filename", "sites.json"));

		// Root and site both hold a name field; the meter takes the site's value, from its nearest
		// ancestor.
		assertEquals("SITE1", out.getAsJsonArray("Meters").get(0).getAsJsonObject().get("name").getAsString());
	}

	@Test
	void transformNestedForEachByArrayNameListsEachItemOnce() throws Exception {
		JsonUtilities.init();
		JsonObject input = JsonUtilities.getJsonObjectFromString(
				"{\"sites\":[{\"site\":\"NMI1234567\",\"meters\":[{\"serial\":\"M1\"},{\"serial\":\"M2\"}]}]}");
		// The inner forEach names its array by the plain field meters, resolved against each site
		// item rather than the document root.
		JsonObject spec = JsonUtilities.getJsonObjectFromString(
				"{\"__XFORM_sites\":{\"forEach\":{\"from\":\"$.sites[*]\",\"to\":\"Sites\",\"includeAllFields\":true,"
				+ "\"fieldset\":[{\"forEach\":{\"from\":\"meters\",\"to\":\"Meters\",\"includeAllFields\":true}}]}}}");

		JsonObject out = new JsonUtilities().transformJson(input, spec, Map.of("filename", "sites.json"));

		JsonArray meters = out.getAsJsonArray("Sites").get(0).getAsJsonObject().getAsJsonArray("Meters");
		// Two meters, each listed once and not repeated by the outer and inner loops.
		assertEquals(2, meters.size(), meters.toString());
		assertEquals("M2", meters.get(1).getAsJsonObject().get("serial").getAsString());
	}
}
