/*
 * A bare Entry with a translated "Modification" type and no wrapped event, so its sort key rests
 * on its date alone.
 */
package com.bramelia.apps.mm.model;

import com.bramelia.apps.mm.MedicalApp;
import com.bramelia.comps.data.json.HealthCareEvent;

/**
 * A modification entry.
 */
public class Modification extends Entry {
	public String getType() {
		return MedicalApp.i18n.translate("Modification");
	}

	@Override
	public HealthCareEvent getWrapped() {
		return null;
	}
}
