/*
 * Illness classification template. Each call to createDefaultData builds two new named entries,
 * New and Old, through the JsonGenericTemplate name constructor.
 */
package com.bramelia.comps.data.json;

public class JsonTemplateForIllnessClassification extends JsonGenericTemplate {

	public JsonTemplateForIllnessClassification() {
	}

	public JsonTemplateForIllnessClassification(String name) {
		super(name);
	}

	public static JsonTemplateForIllnessClassification[] createDefaultData() {
		return new JsonTemplateForIllnessClassification[] {
				new JsonTemplateForIllnessClassification("New"),
				new JsonTemplateForIllnessClassification("Old")
		};
	}
}
