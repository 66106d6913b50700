/*
 * Looks up user-interface texts in a property resource bundle that is chosen once and then cached.
 * A language file wins if it exists: one in the home folder on a Mac, otherwise one at a fixed
 * Windows path. Without it, the bundled translations are used, in the language read from a
 * lang_settings file if there is one, else in the default locale. The instance translate methods
 * turn spaces into underscores to form keys and fall back to readable text. The static getString
 * does the lookup and reports each missing key once on stderr. The main method scans Java sources
 * for translate literals and prints key=value lines.
 */
package com.bramelia.apps.mm;

import com.bramelia.apps.mm.datasource.DataUtils;
import com.bramelia.comps.data.servermsg.SrGetEventLog;
import com.bramelia.comps.util.MedicalUtils;
import com.bramelia.comps.util.ReferenceDataTranslator;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Locale;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class I18N implements ReferenceDataTranslator {
	private static final String BUNDLE_PATH = "com.bramelia.apps.mm.translations.mm_language";

	@Override
	public String translate(String s) {
		// For example, "Self Reporting" and "Self_Reporting" both look up key Self_Reporting and,
		// when it is missing, show "Self Reporting".
		return getString(s.replace(" ", "_"), s.replace("_", " "));
	}

	public String translate(String s, String defValue) {
		// Same key building as above, but the caller chooses the fallback text instead of the
		// de-underscored input.
		return getString(s.replace(" ", "_"), defValue);
	}

	public I18N() {
		// Registers this instance as the shared translator, so whichever I18N is constructed last
		// is the one MedicalUtils uses.
		MedicalUtils.TRANSLATOR = this;
	}

	/**
	 * Each known event log type maps to a fixed key, translated through MedicalApp's shared
	 * instance. A null type gives an empty string, and any other type is reported on stderr and
	 * shown as its String.valueOf text.
	 */
	public String translate(SrGetEventLog.EventLogType t) {
		if (t == null) {
			return "";
		}
		if (t == SrGetEventLog.EventLogType.Injuries) {
			return MedicalApp.i18n.translate("Injuries");
		}
		if (t == SrGetEventLog.EventLogType.Illnesses) {
			return MedicalApp.i18n.translate("Illnesses");
		}
		if (t == SrGetEventLog.EventLogType.Notes) {
			return MedicalApp.i18n.translate("Notes");
		}
		if (t == SrGetEventLog.EventLogType.Treatments) {
			return MedicalApp.i18n.translate("Treatments");
		}
		if (t == SrGetEventLog.EventLogType.SelfReporting) {
			return MedicalApp.i18n.translate("Self_Reporting");
		}
		System.err.println("What is " + t);
		return String.valueOf(t);
	}

	/**
	 * Cached bundle; null means the next getResourceBundle call builds it again.
	 */
	private static ResourceBundle rb;
	private static File LANG_FILE;
	private static String OVERRIDDEN_LANG;


	/**
	 * Reads the whole file as UTF-8 properties. Any read or parse failure is printed and falls
	 * back to the bundled translations for the default locale.
	 */
	private static ResourceBundle getFromFile(File f) {
		try {
			return new PropertyResourceBundle(new StringReader(DataUtils.readStringFromFile(f,"UTF-8")));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return ResourceBundle.getBundle(BUNDLE_PATH);
	}
	/**
	 * Synchronized so that concurrent first lookups build a single bundle. The order of preference
	 * is the language file, then the bundled translations in the overridden language, then the
	 * default locale.
	 */
	public static synchronized ResourceBundle getResourceBundle() {
		if (rb == null) {
			File magicalFile = MedicalUtils.isMac() ? new File(System.getProperty("user.home"), "mm_language.txt") : new File("C:\\translations\\mm_language.txt");
			if (magicalFile.exists()) {
				rb = getFromFile(magicalFile);
			} else if (getOverriddenLanguage().isEmpty()) {
				rb = ResourceBundle.getBundle(BUNDLE_PATH);
			} else {
				rb = ResourceBundle.getBundle(BUNDLE_PATH, new Locale(getOverriddenLanguage()));
			}
		}
		return rb;
	}

	/**
	 * On Windows an existing APPDATA\sideline folder is used directly. Otherwise the newest
	 * lang_settings among the listed home subfolders decides. If none exists, home/sideline is
	 * returned even though it does not exist.
	 */
	private static File getLangFileDir() {
		if (MedicalUtils.isWindows()) {
			File try1 = new File(System.getenv("APPDATA"), "sideline");
			if (try1.exists()) {
				return try1;
			}
		}
		File theShit = null;
		for (String s : new String[]{"sideline", "xpsun", ".xpsun", "xps", ".xps"}) {
			File folder = new File(System.getProperty("user.home"), s);
			if (folder.exists()) {
				File shitCandidate = new File(folder, "lang_settings");
				// Strict < means that when two folders hold files with equal modification times,
				// the one earlier in the list is kept.
				if (shitCandidate.exists() && (theShit == null || theShit.lastModified() < shitCandidate.lastModified())) {
					theShit = shitCandidate;
				}
			}
		}
		if (theShit != null) {
			return theShit.getParentFile();
		}
		return new File(System.getProperty("user.home"), "sideline");
	}

	private static final File  langFile() {
        // Resolved once per run, so folders created later are not noticed until restart.
        if(LANG_FILE == null) {
        	LANG_FILE = new File(getLangFileDir(), "lang_settings");
        }
        return LANG_FILE;
    }

	/**
	 * The file's whole content becomes the language passed to Locale. A missing or unreadable file
	 * caches an empty string, which means the default locale, so the file is read at most once per
	 * run.
	 */
	private static String getOverriddenLanguage() {
		if(OVERRIDDEN_LANG == null) {
			try {
				File f = langFile();
				if(f.exists()) {
					OVERRIDDEN_LANG =  DataUtils.readStringFromFile(f, "UTF-8");
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			if(OVERRIDDEN_LANG == null) {
				OVERRIDDEN_LANG = "";
			}
		}
		return OVERRIDDEN_LANG;
	}

	/**
	 * Only the bundle is cleared. The cached overridden language and the language file still take
	 * precedence over the new default locale when the bundle is rebuilt.
	 */
	public static void setLocale(Locale locale) {
		rb = null;
		Locale.setDefault(locale);
	}

	/**
	 * Concurrent set, so each missing key is printed once even when lookups come from several
	 * threads.
	 */
	private static final Set<String> LOGGED = ConcurrentHashMap.newKeySet();
	public static String getString(String key) {
		if(key == null) {
            return "";
        }
        // The fallback shows the key with underscores as spaces, e.g. EVENT_LOG becomes "EVENT
        // LOG".
        return getString(key, key.replace("_", " "));
	}
	public static String getString(String key, String defaultValue) {
		if(key == null) {
			return "";
		}
		try {
			// A missing key throws from getString, and so does any other failure; both land in the
			// catch and return the default value.
			return getResourceBundle().getString(key);
		} catch (Exception e) {
			if(LOGGED.add(key)) {
				System.err.println("MISSING KEY: " + key);
			}
			return defaultValue;
		}
	}

	public static void main(String[] args) throws Exception {
		findTexts();
	}

	/**
	 * Prints each distinct literal once, in the order first found, e.g. "EVENT_LOG=EVENT LOG",
	 * ready to paste into a properties file.
	 */
	private static void findTexts() throws Exception {
		File folder = new File("C:\\source\\HEAD\\medical_client\\src\\main");
		ArrayList<String> texts = new ArrayList<>();

		searchForString(folder, texts);

		for (String next : texts) {
			System.out.println(next + "=" + next.replace("_", " "));
		}
	}
	/**
	 * Recurses through directories and reads each .java file as UTF-8. Lines whose trimmed text
	 * starts with // are skipped.
	 */
	private static void searchForString(File f, ArrayList<String> putThemHere) throws Exception {
		if(f.isDirectory()) {
			File[] ch = f.listFiles();
			if(ch != null) {
				for (File c : ch) {
					searchForString(c, putThemHere);
				}
			}
		} else {
			if(f.getName().toLowerCase().endsWith(".java")) {
				BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8));
				String search = ".translate(\"";
				for (String line = br.readLine(); line != null; line = br.readLine()) {
					if(!line.trim().startsWith("//")) {
						int idx = 0;
						while (line.indexOf(search, idx) != -1) {
							// idx moves past each match, so the loop ends and several calls on one
							// line are all found. The literal runs to the next quote; with no
							// closing quote, or an empty literal, idx2 is not greater than idx and
							// nothing is added.
							idx = line.indexOf(search, idx) + search.length();
							int idx2 = line.indexOf("\"", idx);
							if(idx2 > idx) {
								String text = line.substring(idx, idx2);
								if(!putThemHere.contains(text)) {
									putThemHere.add(text);
								}
							}
						}
					}
				}
				br.close();
			}
		}
	}

	/**
	 * Appends the English text and then its translation, so the list alternates source and
	 * translated entries.
	 */
	public static void addPairToList(String english, ArrayList<String> pairs) {
		pairs.add(english);
		pairs.add(getString(english.replace(" ", "_"), english));
	}
}
