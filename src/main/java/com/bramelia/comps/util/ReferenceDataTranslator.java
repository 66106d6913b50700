/*
 * Maps a public name to its displayed form; MedicalUtils.translate calls it with spaces replaced
 * by underscores.
 */
package com.bramelia.comps.util;

public interface ReferenceDataTranslator {
	String translate(String publicName);
}
