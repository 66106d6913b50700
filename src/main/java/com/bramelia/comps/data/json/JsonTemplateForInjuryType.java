package com.bramelia.comps.data.json;

public class JsonTemplateForInjuryType extends JsonGenericTemplate {

	public JsonTemplateForInjuryType() {
	}

	public JsonTemplateForInjuryType(String name) {
		super(name);
	}

	public static JsonTemplateForInjuryType[] createDefaultData() {
		return new JsonTemplateForInjuryType[] {
				new JsonTemplateForInjuryType("Acute"),
				new JsonTemplateForInjuryType("Overuse")
		};
	}
}
