package au.com.dorrodor.Common.ValidationModule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.Test;

/** A validation module named by configuration, as the Batcher and Loader look it up per payload. */
class ValidationModuleFactoryTest {

	/** A plug-in module that rejects payloads holding the word configured as its samples folder. */
	public static class Rejecting implements ValidationModuleInt {
		private String word;

		@Override
		public void config(ValidationLibraryConfig c) {
			// The samples folder setting is reused as the word to reject.
			word = c.getSamplesFolder();
		}

		@Override
		public ValidationModuleResult validatePayload(ValidationPayload p) {
			ValidationModuleResult r = new ValidationModuleResult(p);
			if (p.asString().contains(word)) {
				r.addEvent(new ValidationModuleEvent("WORD", "BAD", ValidationModuleSeverityEnum.ERROR, ValidationModuleEventTypeEnum.DATA, "holds " + word));
			}
			// With no events the status becomes VALID; the ERROR event of type DATA makes it
			// DATA_ERROR.
			r.completedValidation();
			return r;
		}
	}

	@Test
	void customClassModuleGetsItsConfigurationAndValidates() throws Exception {
		Properties p = new Properties();
		p.setProperty("app_validation_modules", "WORDS");
		// getName gives the nested class's binary name (with $), the form a lookup by class name
		// needs.
		p.setProperty("app_validation_module_WORDS_custom_class", Rejecting.class.getName());
		p.setProperty("app_validation_module_WORDS_samples_folder", "forbidden");
		// read as mandatory in properties form, though a custom class does not use them
		p.setProperty("app_validation_module_WORDS_provider", "CUSTOM_CLASS");
		p.setProperty("app_validation_module_WORDS_rules_base_folder", "rules");
		p.setProperty("app_validation_module_WORDS_rule_lookup_expression", "{name}");
		ValidationModuleFactory f = ValidationModuleFactory.getInstance();
		f.configure(ValidationModuleFactory.loadConfigFromProperties(p, "app"));
		// validate runs after configure and before any provider lookup.
		f.validate();

		// Module names are matched ignoring case: "words" finds WORDS.
		assertEquals(ValidationModuleStatusEnum.VALID,
				f.getValidationProvider("words", ValidationPayload.of("fine", Map.of())).validatePayload(ValidationPayload.of("fine", Map.of())).getValidationStatus());
		ValidationPayload bad = ValidationPayload.of("a forbidden text", Map.of());
		assertEquals(ValidationModuleStatusEnum.DATA_ERROR, f.getValidationProvider("WORDS", bad).validatePayload(bad).getValidationStatus());
		// An unconfigured module name throws rather than returning null.
		assertThrows(Exception.class, () -> f.getValidationProvider("OTHER", bad));
	}
}
