/*
 * Injury mechanism template that adds no fields, only a constructor passing the name to
 * JsonGenericTemplate and a factory for the default list.
 */
package com.bramelia.comps.data.json;

public class JsonTemplateForInjuryMechanism extends JsonGenericTemplate {


	public JsonTemplateForInjuryMechanism() {
	}

	public JsonTemplateForInjuryMechanism(String name) {
		super(name);
	}

	/**
	 * Each call returns a new array of sixteen entries in the order written here: alphabetical,
	 * except that Other comes last. Callers receive that order unchanged, and nothing here sorts
	 * it.
	 */
	public static JsonTemplateForInjuryMechanism[] createDefaultData() {
		return new JsonTemplateForInjuryMechanism[] {
				new JsonTemplateForInjuryMechanism("Being tackled"),
				new JsonTemplateForInjuryMechanism("Collision"),
				new JsonTemplateForInjuryMechanism("Collision with player"),
				new JsonTemplateForInjuryMechanism("Conditioning"),
				new JsonTemplateForInjuryMechanism("Contact with object"),
				new JsonTemplateForInjuryMechanism("Jump Landing"),
				new JsonTemplateForInjuryMechanism("Kicking"),
				new JsonTemplateForInjuryMechanism("Landing"),
				new JsonTemplateForInjuryMechanism("Resistance Training"),
				new JsonTemplateForInjuryMechanism("Rotation about a planted foot"),
				new JsonTemplateForInjuryMechanism("Running"),
				new JsonTemplateForInjuryMechanism("Sidestep"),
				new JsonTemplateForInjuryMechanism("Skills-non contact"),
				new JsonTemplateForInjuryMechanism("Sprinting"),
				new JsonTemplateForInjuryMechanism("Tackling"),
				new JsonTemplateForInjuryMechanism("Other")
		};
	}
}
