/*
 * Masks personal contact fields in JSON text unless the app runs as a debug build. Each of four
 * patterns finds one quoted field, and replaceByXs overwrites the letters and digits inside that
 * field's value with x, working in a buffer copied from the input.
 */
package com.cynenia.phone.diagnostics;

import com.cynenia.phone.CyneniaApp;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DebugUtils {

	private static final Pattern FIRSTNAME_PATTERN = Pattern.compile("\"firstname\":\"[^\"\\\\]*(?:\\\\.[^\"\\\\]*)*\"");
	private static final Pattern LASTNAME_PATTERN = Pattern.compile("\"lastname\":\"[^\"\\\\]*(?:\\\\.[^\"\\\\]*)*\"");
	private static final Pattern CONTACT_VALUE_PATTERN = Pattern.compile("\"contactValue\":\"[A-Za-z0-9\\-_@\\.\\+ \\(\\)]*\"");
	private static final Pattern NORMALIZED_CONTACT_VALUE_PATTERN = Pattern.compile("\"contactValueNormalized\":\"[A-Za-z0-9\\-_@\\.\\+ \\(\\)]*\"");

	/**
	 * Each shift is the length of the matched prefix up to the value's opening quote. For example,
	 * "firstname":" is 13 characters, so start + 13 is the first character of the value.
	 */
	private static final int FIRSTNAME_SHIFT = 13;
	private static final int LASTNAME_SHIFT = 12;
	private static final int CONTACT_VALUE_SHIFT = 16;
	private static final int NORMALIZED_CONTACT_VALUE_SHIFT = 26;

	public static boolean isDebug() {
		return CyneniaApp.isDebug();
	}

	public static String cleanupContactsString(String src) {
		if (!DebugUtils.isDebug()) {
			// Matching runs on the unchanged src while edits go to res. Each edit swaps one
			// character for one character, so indices found in src stay valid in res.
			StringBuffer res = new StringBuffer(src);

			Matcher matcher = FIRSTNAME_PATTERN.matcher(src);
			while (matcher.find()) {
				// end - 1 leaves out the closing quote, so "firstname":"Ann" becomes
				// "firstname":"xxx".
				replaceByXs(res, matcher.start() + FIRSTNAME_SHIFT, matcher.end() - 1);
			}

			matcher = LASTNAME_PATTERN.matcher(src);
			while (matcher.find()) {
				replaceByXs(res, matcher.start() + LASTNAME_SHIFT, matcher.end() - 1);
			}

			matcher = CONTACT_VALUE_PATTERN.matcher(src);
			while (matcher.find()) {
				replaceByXs(res, matcher.start() + CONTACT_VALUE_SHIFT, matcher.end() - 1);
			}

			matcher = NORMALIZED_CONTACT_VALUE_PATTERN.matcher(src);
			while (matcher.find()) {
				replaceByXs(res, matcher.start() + NORMALIZED_CONTACT_VALUE_SHIFT, matcher.end() - 1);
			}

			src = res.toString();
		}

		return src;
	}

	private static void replaceByXs(StringBuffer str, int from, int to) {
		for (int i = from; i < to; ++i) {
			// Punctuation such as @, +, - and spaces is kept, so a masked value keeps its shape
			// and length.
			if (Character.isLetterOrDigit(str.charAt(i))) {
				str.replace(i, i+1, "x");
			}
		}
	}
}
