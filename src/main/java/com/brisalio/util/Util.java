package com.brisalio.util;

import com.brisalio.autour.db.Datastore;

import java.text.Normalizer;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

public abstract class Util {
	private static final Pattern COMBINING_MARKS = Pattern.compile("\\p{M}+");

	/**
	 * Returns the entry of a model's i18n map for the current content language
	 * (Datastore.get_language()), or null when the map is missing or has no entry for that
	 * language; callers skip content that has no text in the current language.
	 */
	public static <T> T byLanguage(Map<String, T> i18n) {
		if (i18n == null) return null;
		final String language = Datastore.get_language();
		return language == null ? null : i18n.get(language);
	}

	/** Parses a decimal int, ignoring surrounding blanks; text that is not a number gives 0. */
	public static int parseInt32(String s) {
		if (s == null) return 0;
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** "Café Über" gives "Cafe Uber": letters lose their accents and other combining marks. */
	public static String removeAccents(String s) {
		return COMBINING_MARKS.matcher(Normalizer.normalize(s, Normalizer.Form.NFD)).replaceAll("");
	}

	/**
	 * The name of a content language in that language, capitalized, for the language pickers.
	 * The content's own Chinese codes are named here: "zh" simplified, "zt" traditional,
	 * "tw" Taiwan, "hk" Hakka.
	 */
	public static String getLocalizedLanguage(Locale locale) {
		final String code = locale.getLanguage();
		if ("zh".equals(code)) return "\u7b80\u4f53\u4e2d\u6587";
		if ("zt".equals(code)) return "\u7e41\u9ad4\u4e2d\u6587";
		if ("tw".equals(code)) return "\u4e2d\u6587 (\u53f0\u7063)";
		if ("hk".equals(code)) return "\u5ba2\u5bb6\u8a71";
		final String name = locale.getDisplayLanguage(locale);
		if (name == null || name.isEmpty()) return code;
		return name.substring(0, 1).toUpperCase(locale) + name.substring(1);
	}
}
