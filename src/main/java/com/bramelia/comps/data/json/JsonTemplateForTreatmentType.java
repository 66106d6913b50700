/*
 * Treatment type template with three default names. It also has a shared placeholder entry whose
 * display text is a translated add prompt.
 */
package com.bramelia.comps.data.json;

import com.bramelia.comps.util.MedicalUtils;

public class JsonTemplateForTreatmentType extends JsonGenericTemplate {

	/**
	 * A single shared instance with no name. Its only behavior is the text it displays, the
	 * translated Add_Treatment key followed by "...".
	 */
	public static final JsonTemplateForTreatmentType FAKE_ADD = new JsonTemplateForTreatmentType() {
		@Override
		public String toString() {
			return MedicalUtils.translate("Add_Treatment") + "...";
		}
	};

	public JsonTemplateForTreatmentType() {
	}

	public JsonTemplateForTreatmentType(String name) {
		super(name);
	}

	public static JsonTemplateForTreatmentType[] createDefaultData() {
		return new JsonTemplateForTreatmentType[] {
				new JsonTemplateForTreatmentType("Physical Therapy"),
				new JsonTemplateForTreatmentType("Medication"),
				new JsonTemplateForTreatmentType("Massage")
		};
	}
}
