package com.brisalio.util;

/**
 * Reads the tags string of content models. Tags are separated by commas or blanks; a tag is a
 * bare name ("gps") or a name with a value ("gps_trigger_radius=50", "color=0xFF0000"). Names
 * compare without case. For each kind of value the caller gives what to answer when the tag is
 * present without a value and when it is absent.
 */
public class TagParser {
	/** What a lookup found: absent, present without a value (value null), or present with one. */
	private boolean found;
	private String value;

	private void find(String tags, String tag) {
		found = false;
		value = null;
		if (tags == null || tag == null) return;
		for (String item : tags.split("[,\\s]+")) {
			if (item.isEmpty()) continue;
			final int eq = item.indexOf('=');
			final String name = eq < 0 ? item : item.substring(0, eq);
			if (name.equalsIgnoreCase(tag)) {
				found = true;
				value = eq < 0 || eq == item.length() - 1 ? null : item.substring(eq + 1);
				return;
			}
		}
	}

	/** @return The tag's value, else ifNoValue when it has none, else ifAbsent; ifNoTags when tags is null or blank. */
	public String valueForTag(String tags, String tag, String ifNoValue, String ifAbsent, String ifNoTags) {
		if (tags == null || tags.trim().isEmpty()) return ifNoTags;
		find(tags, tag);
		if (!found) return ifAbsent;
		return value != null ? value : ifNoValue;
	}

	/** @return The tag's value, or defaultValue when the tag is absent or has no value. */
	public String valueForTag(String tags, String tag, String defaultValue) {
		return valueForTag(tags, tag, defaultValue, defaultValue, defaultValue);
	}

	/** A bare tag is true; a value reads true unless it is "false", "no", "off" or "0"; an absent tag is false. */
	public boolean boolValueForTag(String tags, String tag) {
		return boolValueForTag(tags, tag, true, false);
	}

	public boolean boolValueForTag(String tags, String tag, boolean ifNoValue, boolean ifAbsent) {
		find(tags, tag);
		if (!found) return ifAbsent;
		if (value == null) return ifNoValue;
		return !(value.equalsIgnoreCase("false") || value.equalsIgnoreCase("no")
				|| value.equalsIgnoreCase("off") || value.equals("0"));
	}

	/** @return The tag's whole-number value; 0 when it is absent, has no value, or isn't a number. */
	public int intValueForTag(String tags, String tag) {
		return intValueForTag(tags, tag, 0, 0);
	}

	/** @return The tag's whole-number value, else ifNoValue when it has none (or not a number), else ifAbsent. */
	public int intValueForTag(String tags, String tag, int ifNoValue, int ifAbsent) {
		find(tags, tag);
		if (!found) return ifAbsent;
		if (value == null) return ifNoValue;
		try {
			return Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			return ifNoValue;
		}
	}
}
