/*
 * Training status template paired with a nullable Severity level. The three default statuses share
 * their names with the severity translation keys. toString uses that overlap to avoid repeating
 * the label. compareTo orders statuses by severity before falling back to the generic template
 * order.
 */
package com.bramelia.comps.data.json;

import com.bramelia.comps.util.MedicalUtils;

import org.apache.commons.lang3.StringUtils;

public class JsonTemplateForTrainingStatus extends JsonGenericTemplate {

	/**
	 * Declaration order gives the ordinals Green 0, Orange 1 and Red 2, which compareTo relies on
	 * for sorting. toString shows the translated key rather than the constant name.
	 */
	public enum Severity {
		Green, Orange, Red;

		@Override
		public String toString() {
			return MedicalUtils.translate(getTranslationKey());
		}

		public String getTranslationKey() {
			if (this == Green) {
				return "Available";
			} else if (this == Orange) {
				return "Modified";
			} else if (this == Red) {
				return "Unavailable";
			} else {
				return name();
			}
		}
	}

	/**
	 * Stays null unless it is set by the two-argument constructor or assigned directly. A null
	 * severity makes toString show the name alone and compareTo skip severity.
	 */
	public Severity severity;

	public JsonTemplateForTrainingStatus() {
	}

	public JsonTemplateForTrainingStatus(String name) {
		super(name);
	}

	public JsonTemplateForTrainingStatus(String name, Severity severity) {
		super(name);
		this.severity = severity;
	}

	public static JsonTemplateForTrainingStatus[] createDefaultData() {
		JsonTemplateForTrainingStatus g = new JsonTemplateForTrainingStatus("Available");
		JsonTemplateForTrainingStatus o = new JsonTemplateForTrainingStatus("Modified");
		JsonTemplateForTrainingStatus r = new JsonTemplateForTrainingStatus("Unavailable");
		g.severity = Severity.Green;
		o.severity = Severity.Orange;
		r.severity = Severity.Red;
		return new JsonTemplateForTrainingStatus[] {g, o, r};
	}

	@Override
	public String toString() {
		String n = name;
		String s = severity == null ? null : severity.toString();
		// The name goes through translation only when institution is null. Otherwise it is shown
		// exactly as stored.
		if (institution == null) {
			n = MedicalUtils.translate(name);
		}
		// For example, the default "Available" with Green yields "Available", not "Available
		// (Available)". Without a severity the name stands alone.
		if (s == null || StringUtils.equals(n, s)) {
			return n;
		}
		return n + " (" + s + ")";
	}

	@Override
	public int compareTo(JsonGenericTemplate other) {
		// Severity is compared only when both sides are training statuses with a severity set.
		// Green against Red gives 0 - 2 = -2, which places Green first. A tie, a missing severity
		// or another type falls back to the superclass order.
		if (other instanceof JsonTemplateForTrainingStatus && this.severity != null && ((JsonTemplateForTrainingStatus)other).severity != null) {
			int ret = this.severity.ordinal() - ((JsonTemplateForTrainingStatus)other).severity.ordinal();
			if (ret != 0) {
				return ret;
			}
		}
		return super.compareTo(other);
	}


	public Severity getSeverity() {
		return severity;
	}

	public boolean isModified() {
		return severity != null && severity == Severity.Orange;
	}
}
