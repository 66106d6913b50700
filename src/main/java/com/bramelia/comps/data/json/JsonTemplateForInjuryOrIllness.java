/*
 * Shared base for injury and illness templates. It adds a short name, diagnostic code, tags and an
 * external flag to the generic template. The name shown is chosen by length, and display text
 * prefixes the diagnostic code. Search matches a term as a substring of the name, short name, code
 * or any tag, and a list of terms matches only when each term does. Tags are lowercased once into
 * a cache that Gson skips.
 */
package com.bramelia.comps.data.json;

import com.google.gson.annotations.SerializedName;

public abstract class JsonTemplateForInjuryOrIllness extends JsonGenericTemplate {

	public JsonTemplateForInjuryOrIllness() {
	}

	public JsonTemplateForInjuryOrIllness(String name) {
		super(name);
	}

	@SerializedName("sn")
	public String shortName;

	@SerializedName("dc")
	public String diagnosticCode;

	@SerializedName("t")
	public String[] tags;

	@SerializedName("x")
	public boolean external;

	/**
	 * Marked transient, so Gson neither writes nor reads it, and it starts false after
	 * deserialization.
	 */
	public transient boolean usedBefore;

	/**
	 * Built once on first use, so matches does not see tags assigned after that.
	 */
	private transient String[] lowercaseTags;

	public String getNameThatMightBeShortened() {
		// The short name is used only when the name is over 50 characters and shortName is
		// non-empty. A 60-character name with shortName "ACL" yields "ACL", while a 50-character
		// name is returned as is.
		if (name != null && name.length() > 50 && shortName != null && !shortName.isEmpty()) {
			return shortName;
		}
		return name;
	}

	@Override
	public String toString() {
		String n = getNameThatMightBeShortened();
		if (diagnosticCode == null) {
			// String.valueOf makes a null name display as "null" instead of throwing.
			return String.valueOf(n);
		} else {
			return diagnosticCode + " " + n;
		}
	}

	private String[] getLowercaseTags() {
		if (lowercaseTags == null) {
			lowercaseTags = new String[tags == null ? 0 : tags.length];
			for (int i = 0; i < lowercaseTags.length; i++) {
				lowercaseTags[i] = tags[i] == null ? null : tags[i].toLowerCase();
			}
		}
		return lowercaseTags;
	}

	/**
	 * Terms are combined with AND: one term that fails rejects the template. A null or empty list
	 * matches everything.
	 */
	public boolean matches(String[] searchTerms) {
		if (searchTerms == null || searchTerms.length == 0) {
			return true;
		}
		for (String term : searchTerms) {
			if (!matches(term)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Fields and tags are lowercased, but searchTerm is used as given. A term with uppercase
	 * letters therefore never matches, so callers must lowercase it first.
	 */
	public boolean matches(String searchTerm) {
		if (name != null && name.toLowerCase().contains(searchTerm)) {
			return true;
		}
		if (shortName != null && shortName.toLowerCase().contains(searchTerm)) {
			return true;
		}
		if (diagnosticCode != null && diagnosticCode.toLowerCase().contains(searchTerm)) {
			return true;
		}

		for (String tag : getLowercaseTags()) {
			if (tag != null && tag.contains(searchTerm)) {
				return true;
			}
		}
		return false;
	}
}
