/*
 * Illness template that inherits short name, code, tag and search handling from
 * JsonTemplateForInjuryOrIllness. Each call to createDefaultData returns three new named entries.
 */
package com.bramelia.comps.data.json;

public class JsonTemplateForIllness extends JsonTemplateForInjuryOrIllness {

	public JsonTemplateForIllness() {
	}

	public JsonTemplateForIllness(String name) {
		super(name);
	}

	public static JsonTemplateForIllness[] createDefaultData() {
		return new JsonTemplateForIllness[] {
				new JsonTemplateForIllness("Covid 19"),
				new JsonTemplateForIllness("Tuberculosis"),
				new JsonTemplateForIllness("Brain Tumor")
		};
	}
}
