/*
 * Static helpers for symbol translation through a pluggable translator, OS detection, password
 * checks, conversion between LocalDate and Date, and appending to typed arrays. Failure results
 * are underscore-joined keys, the same shape translate produces from spaced names.
 */
package com.bramelia.comps.util;

import java.lang.reflect.Array;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;

public class MedicalUtils {
	/**
	 * Stays null until set; until then translate returns its input unchanged.
	 */
	public static ReferenceDataTranslator TRANSLATOR;

	// Translate between internal symbols (in no-spaces mode) and user visible (in spaces mode)
	public static String translate(String publicName) {
		if (publicName == null || TRANSLATOR == null) return publicName;
		// Spaces become underscores before lookup, so "Password is too short" is looked up as
		// Password_is_too_short.
		return TRANSLATOR.translate(publicName.replace(" ", "_"));
	}


	public static boolean isWindows() {
		return System.getProperty("os.name").toLowerCase().contains("windows");
	}

	public static boolean isMac() {
		return System.getProperty("os.name").startsWith("Mac");
	}

	public static final int MIN_PWD_LENGTH = 8;

	/**
	 * Returns null when the password passes, otherwise the key of the first failing rule, checked
	 * in this order: trimmed length of at least 8, a letter, a digit, at least 5 distinct
	 * characters. For example aaaa1111 has 8 characters, a letter and a digit but only 2 distinct
	 * characters, so it is too simplistic; case counts, so a and A are distinct.
	 */
	public static String whyIsThisNotGoodPassword(String pwd) {
		if (pwd == null || pwd.trim().length() < MIN_PWD_LENGTH) {
			return "Password_is_too_short";
		}
		pwd = pwd.trim();

		boolean withNumber = false;
		boolean withLetter = false;
		HashSet<Character> set = new HashSet<>();

		for (char c : pwd.toCharArray()) {
			withLetter |= Character.isLetter(c);
			withNumber |= Character.isDigit(c);
			set.add(c);
		}

		if (!withLetter) {
			return "Password_must_contain_a_letter";
		}
		if (!withNumber) {
			return "Password_must_contain_a_digit";
		}
		if (set.size() < 5) {
			return "Password_is_too_simplistic";
		}

		return null;
	}


	public static Date toServerRelativeTime(LocalDate ld) {
		if (ld == null) return null;
		// Uses the start of the day in UTC, not the server's zone, so each date maps to one fixed
		// instant.
		return Date.from(ld.atStartOfDay().toInstant(ZoneOffset.UTC));
	}

	public static LocalDate toClientRelativeTime(java.util.Date d, ZoneId zone) {
		if (d == null) return null;
		// java.sql.Date.toInstant throws UnsupportedOperationException, so the value is first
		// rewrapped as a plain Date with the same milliseconds.
		if (d instanceof java.sql.Date) {
			d = new java.util.Date(d.getTime());
		}
		return d.toInstant().atZone(zone).toLocalDate();
	}


	// Returns a typed array with the item appended; creates one of the item's class if arr is null
	public static <T> T[] addToArray(T[] arr, T item) {
		// When arr is null, item must be non-null; the new array's component type is the item's
		// runtime class, not T.
		if (arr == null) {
			Object a = Array.newInstance(item.getClass(), 1);
			Array.set(a, 0, item);
			return (T[]) a;
		} else {
			ArrayList<T> l = new ArrayList(Arrays.asList(arr));
			l.add(item);
			// toArray can't fit the extra element into arr, so it allocates a new array of arr's
			// component type, one longer, and leaves arr unchanged.
			return l.toArray(arr);
		}
	}
}
