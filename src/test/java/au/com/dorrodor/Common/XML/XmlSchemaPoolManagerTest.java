/*
 * Configures the schema pool from properties that name one configuration, METER, whose schema
 * files come from the test data folder. It then validates a good and a bad sample through
 * XmlUtilities. The good file validates, records VALID on its result and parses into a DOM. The
 * bad one throws, leaves SCHEMA_INVALID on its result and cannot be parsed either. Asking for a
 * configuration that was never set up also throws.
 */
package au.com.dorrodor.Common.XML;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.ValidationModule.ValidationModuleResult;
import au.com.dorrodor.Common.ValidationModule.ValidationModuleStatusEnum;
import au.com.dorrodor.Common.ValidationModule.ValidationPayload;

import java.io.File;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.Test;

/** XSD validation through the schema pool, as the Batcher's aseXML parser and file validators use it. */
class XmlSchemaPoolManagerTest {

	@Test
	void validDocumentPassesAndInvalidOneIsRecordedAndRefused() throws Exception {
		Path dir = Path.of(getClass().getResource("/data/xml").toURI());
		Properties p = new Properties();
		// xml_schema_configurations lists the configuration names; each name then keys its own
		// base_cache folder and files properties.
		p.setProperty("xml_schema_configurations", "METER");
		p.setProperty("xml_schema_METER_base_cache", dir.toString());
		p.setProperty("xml_schema_METER_files", "meter.xsd");
		XmlSchemaPoolManager pool = XmlSchemaPoolManager.getInstance();
		pool.configureSchemas(XmlSchemaPoolManager.loadConfigFromProperties(p));
		// METER was configured but meter is found, so lookups match regardless of case.
		assertTrue(pool.hasConfig("meter"));
		assertFalse(pool.hasConfig("OTHER"));

		File valid = dir.resolve("meter_valid.xml").toFile();
		File invalid = dir.resolve("meter_invalid.xml").toFile();

		// Each validation gets its own result object, because validateSchema writes its status
		// into it.
		ValidationModuleResult ok = new ValidationModuleResult(ValidationPayload.of("x", null));
		assertTrue(XmlUtilities.validateSchema(valid, "METER", ok));
		assertEquals(ValidationModuleStatusEnum.VALID, ok.getValidationStatus());
		assertEquals("NMI1234567", XmlUtilities.createDocument(valid, "METER").getElementsByTagName("NMI").item(0).getTextContent());

		// the NMI type comes from the included types.xsd
		ValidationModuleResult bad = new ValidationModuleResult(ValidationPayload.of("x", null));
		// The failure both throws and leaves its status on the result, so a caller that catches
		// the exception can still read why it failed.
		assertThrows(ApplicationException.class, () -> XmlUtilities.validateSchema(invalid, "METER", bad));
		assertEquals(ValidationModuleStatusEnum.SCHEMA_INVALID, bad.getValidationStatus());
		assertThrows(Exception.class, () -> XmlUtilities.createDocument(invalid, "METER"));
		assertThrows(ApplicationException.class, () -> pool.getValidator("OTHER"));
	}
}
