/*
 * Helpers for text shown in the UI: byte-size labels, lowercase-to-small-capital mapping, HTML
 * styling, right-to-left detection with Unicode directional marks, US-locale formatting shortcuts,
 * file-name extensions, and string resources with %@ placeholders. The direction checks go through
 * isLocaleRightToLeft on the default locale, and the mark helpers add marks only from Jelly Bean
 * up.
 */
package com.brisalio.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.text.Html;

import com.google.common.base.Strings;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class StringUtils {
    private static final int MB = 1024 * 1024;
    private static final int kB = 1024;

	public static String byteSize(int b) {
		// Integer division truncates. 0 and anything from 1 MB up print in MB, the rest in kB, so
		// 1536 gives "1kB", 500 gives "0kB" and 3 * MB + 1 gives "3MB".
		if (b == 0 || b >= MB) {
			return String.format(getNumberDisplayLocale(), "%dMB", b / MB);
		} else {
			return String.format(getNumberDisplayLocale(), "%dkB", b / kB);
		}
	}
	
	/**
	 * There is one entry per letter a to z, indexed by the letter minus 'a'.
	 */
	private static final char[] smallCaps = new char[]{
		'\u1d00', '\u0299', '\u1d04', '\u1d05', '\u1d07', '\ua730', '\u0262', '\u029c', '\u026a', '\u1d0a',
		'\u1d0b', '\u029f', '\u1d0d', '\u0274', '\u1d0f', '\u1d18', '\uef0c', '\u0280', '\ua731', '\u1d1b',
		'\u1d1c', '\u1d20', '\u1d21', '\uef11', '\u028f', '\u1d22'
	};

	public static String smallCaps(String original) {
		char[] smallCaps = original.toCharArray();
		
		for (int i = 0; i < smallCaps.length; i++) {
			// Only ASCII 'a' to 'z' are mapped; capitals, digits and all other characters stay as
			// they are.
			if (smallCaps[i] >= 'a' && smallCaps[i] <= 'z') {
				smallCaps[i] = StringUtils.smallCaps[smallCaps[i] - 'a'];
			}
		}
		
		return String.valueOf(smallCaps);
	}

	public static CharSequence spanCSS(CharSequence text, String css) {
		// The text is formatted with %s, so it goes in as its toString() and any spans it carried
		// are dropped before Html.fromHtml parses the markup.
		return Html.fromHtml(String.format(Locale.US, "<span style='%s'>%s</span>", css, text));
	}

    /**
     * Hebrew and Yiddish are listed under both codes because Java's Locale.getLanguage may report
     * the old ones, "iw" and "ji".
     */
    private static String[] RIGHT_TO_LEFT_LANGUAGES = new String[] { "he", "iw", "yi", "ji", "ar", "fa", "ur" };
	
	public static boolean isLocaleRightToLeft() {
		return isLocaleRightToLeft(Locale.getDefault());
	}
	
	public static boolean isLocaleRightToLeft(Locale locale) {
		// Only the language is checked, ignoring country and script, and it is compared with
		// startsWith.
		String code = locale.getLanguage();
		
		for (int i = 0; i < RIGHT_TO_LEFT_LANGUAGES.length; i++) {
			if (code.startsWith(RIGHT_TO_LEFT_LANGUAGES[i])) {
				return true;
			}
		}
		
		return false;
	}
	
	public static Locale getNumberDisplayLocale() {
        Locale locale = Locale.getDefault();
        
        // Arabic falls back to Locale.US, so numbers formatted through it use US digits and
        // separators. Every other default locale is returned unchanged.
        if ("ar".equals(locale.getLanguage())) {
            return Locale.US;
        } else {
            return locale;
        }
    }
	
	/**
	 * Adds one mark at the front unless the text already starts with either mark: U+200F
	 * (right-to-left mark) for a right-to-left locale, U+200E (left-to-right mark) otherwise.
	 * Below Jelly Bean the text comes back as a plain String with no mark.
	 */
	public static CharSequence stringWithDirectionalMark(CharSequence string) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            return string.toString();
        } else {
            if (string == null) {
                return null;
            } else if (string.length() == 0) {
                return "";
            } else {
            	char firstChar = string.charAt(0);

            	if (firstChar == 0x200e || firstChar == 0x200f) {
            		return string.toString();
            	} else if (isLocaleRightToLeft()) {
                    return "\u200F" + string;
                } else {
                    return "\u200E" + string;
                }
            }
        }
    }
	
	public static CharSequence stringWithParagraphDirectionalMarks(CharSequence string) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            return string.toString();
        } else {
            if (string == null) {
                return null;
            } else if (string.length() == 0) {
                return "";
            } else {
            	char directionalMark;
            	
                if (isLocaleRightToLeft()) {
                    directionalMark = 0x200f;
                } else {
                    directionalMark = 0x200e;
                }
                
                StringBuilder sb = new StringBuilder(string);
                int index = 0;
            	while (index >= 0 && index < sb.length()) {
					char firstChar = sb.charAt(index);
					
					// No mark is inserted where one is already present. After an insertion, index
					// moves past the mark so the search starts in the paragraph text.
					if (firstChar != 0x200e && firstChar != 0x200f) {
						sb.insert(index, directionalMark);
						index++;
					}
					
					// After the pair, index points at the next paragraph. A trailing "\n\n" leaves
					// index at the length, which ends the loop without a mark, and "\n\n\n" puts a
					// mark before the third newline.
					index = sb.indexOf("\n\n", index);
					
					if (index >= 0) {
						index += 2;
					}
            	}
            	
            	return sb.toString();
            }
        }
    }
	
	/**
	 * A small helper method to avoid having to pass US every time.
	 */
	public static String strf(String format, Object args) {
		// A single Object is wrapped as the only format argument, even when it holds an array at
		// run time.
		return String.format(Locale.US, format, args);
	}

	public static String strf(String format, Object... args) {
		return String.format(Locale.US, format, args);
	}
    
    /**
     * Captures the text after the last dot of the last path segment: "dir/a.tar.gz" gives "gz" and
     * "a." gives "", while "dir.x/file" and "noext" do not match.
     */
    private static final Pattern FILENAME_EXTENSION = Pattern.compile("^(?:.*/)?[^/]*\\.([^/\\.]*)$");
    
    public static String getExtension(String fileName) {
        Matcher match = FILENAME_EXTENSION.matcher(fileName);

        if (!match.matches()) {
            return null;
        } else {
            return match.group(1);
        }
    }
    
    public static String getExtensionString(String fileName) {
    	String extension = getExtension(fileName);
    	// A null or empty extension becomes "", so "a." and "noext" give "" while "a.txt" gives
    	// ".txt".
    	return Strings.isNullOrEmpty(extension) ? "" : "." + extension;
    }

	/**
	 * Returns a string with each @ replaced by s (so %@ becomes %s) and the arguments formatted into it.
	 * Falls back to the English resource if formatting fails.
	 *
	 * @return A well formed string, or an empty string if something went wrong.
	 */
	@SuppressWarnings("deprecation")
	public static String getFormattedString(Context context, int resId, Object... args) {
		// Every '@' is replaced, so "%@" becomes "%s" and "%1$@" becomes "%1$s"; a literal '@'
		// elsewhere in the string changes too.
		String formatString = context.getResources().getString(resId).replace('@', 's');
		String s;
		try {
			s = String.format(Locale.US, formatString, args);
		}
		catch (Exception e) {
			// A format error in the localized string, such as a conversion that does not fit an
			// argument, falls back to the English resource with the same arguments.
			e.printStackTrace();
			try {
				// A copy of the Configuration is set to English only to load the English string,
				// and the shared assets are then put back to the app's own configuration.
				Configuration conf = new Configuration(context.getResources().getConfiguration());
				conf.locale = new Locale("en");
				Resources resources = new Resources(context.getAssets(),
						context.getResources().getDisplayMetrics(), conf);
				final String en = resources.getString(resId).replace('@', 's');
				context.getResources().updateConfiguration(context.getResources().getConfiguration(),
						context.getResources().getDisplayMetrics());
				s = String.format(Locale.US, en, args);
			}
			catch (Exception ee) {
				ee.printStackTrace();
				// If the English string fails too, an empty string is returned instead of an
				// exception.
				s = "";
			}
		}

		return s;
	}

}
