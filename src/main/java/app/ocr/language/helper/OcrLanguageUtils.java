package app.ocr.language.helper;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * OCR language names and the character lists given to the engine.
 */
public class OcrLanguageUtils {
	/** The default character blacklist of a language: nothing is excluded. */
	public static String prepareLanguage(String languageCode) {
		// The language code is ignored; every language gets the same default.
		return "";
	}

	/** The default character whitelist: ticket numbers are digits. */
	public static String getDefaultWhitelist(String languageCode) {
		return "0123456789";
	}

	public static String getLanguageName(Context context, String languageCode) {
		// The name is in English whatever the device locale.
		return new java.util.Locale(languageCode).getDisplayLanguage(java.util.Locale.ENGLISH);
	}

	public static String getCharacterBlacklist(SharedPreferences prefs, String languageCode) {
		// The preference key holds no language code, so a saved value applies to every language.
		return prefs.getString("preference_character_blacklist", prepareLanguage(languageCode));
	}

	public static String getCharacterWhitelist(SharedPreferences prefs, String languageCode) {
		return prefs.getString("preference_character_whitelist", getDefaultWhitelist(languageCode));
	}
}
