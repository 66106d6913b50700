/*
 * Injury classification template. Each call to createDefaultData builds two new named entries, New
 * and Recurrent, through the JsonGenericTemplate name constructor.
 */
package com.bramelia.comps.data.json;

public class JsonTemplateForInjuryClassification extends JsonGenericTemplate {

	public JsonTemplateForInjuryClassification() {
	}

	public JsonTemplateForInjuryClassification(String name) {
		super(name);
	}

	public static JsonTemplateForInjuryClassification[] createDefaultData() {
		return new JsonTemplateForInjuryClassification[] {
				new JsonTemplateForInjuryClassification("New"),
				new JsonTemplateForInjuryClassification("Recurrent")
		};
	}
}
