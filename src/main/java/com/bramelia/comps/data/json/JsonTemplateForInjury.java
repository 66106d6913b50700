/*
 * Injury template that inherits naming and search behavior from JsonTemplateForInjuryOrIllness,
 * with two new default entries built per call.
 */
package com.bramelia.comps.data.json;

public class JsonTemplateForInjury extends JsonTemplateForInjuryOrIllness {

	public JsonTemplateForInjury() {
	}

	public JsonTemplateForInjury(String name) {
		super(name);
	}

	public static JsonTemplateForInjury[] createDefaultData() {
		return new JsonTemplateForInjury[] {
				new JsonTemplateForInjury("Dislocated shoulder"),
				new JsonTemplateForInjury("Concussion")
		};
	}
}
