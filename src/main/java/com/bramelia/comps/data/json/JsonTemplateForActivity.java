/*
 * Activity template whose default set is two new named entries, Match and Practice, created
 * through the JsonGenericTemplate name constructor on each call.
 */
package com.bramelia.comps.data.json;

public class JsonTemplateForActivity extends JsonGenericTemplate {

	public JsonTemplateForActivity() {
	}

	public JsonTemplateForActivity(String name) {
		super(name);
	}

	public static JsonTemplateForActivity[] createDefaultData() {
		return new JsonTemplateForActivity[] {
				new JsonTemplateForActivity("Match"),
				new JsonTemplateForActivity("Practice")
		};
	}
}
