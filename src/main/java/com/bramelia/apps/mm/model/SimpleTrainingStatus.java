/*
 * Pairs a severity with a status text. toString shows the severity name in upper case, or the
 * translated "Available" in upper case when the severity is null; it never includes the status
 * text.
 */
package com.bramelia.apps.mm.model;

import com.bramelia.apps.mm.MedicalApp;
import com.bramelia.comps.data.json.JsonTemplateForTrainingStatus.Severity;

public class SimpleTrainingStatus {
	public final Severity severity;
	public final String status;
	
	public SimpleTrainingStatus(Severity s, String status) {
		this.severity = s;
		this.status = status;
	}
	
	public String toString() {
		return severity == null ? MedicalApp.i18n.translate("Available").toUpperCase() : severity.toString().toUpperCase();
	}
}
