/*
 * Versioned model of a stored file: its content lives at a path built from uid, version_id and the
 * extension of name. Its content key, language, type and mandatory flag round-trip through JSON
 * with prop_load and prop_save.
 */
package com.brisalio.autour.db;

import com.brisalio.util.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class FileVersion extends VersionedModel {
	/**
	 * Gets the relative path to the file content
	 */
	public String get_path() {
		// E.g. uid 12 and version_id 3 give "files/12_3" followed by whatever StringUtils derives
		// from name.
		return "files/" + uid + "_" + version_id + StringUtils.getExtensionString(name);
	}
	
	public String key = "";
	public String content_language = "";
	public String content_type;
	public boolean mandatory;

	@Override
	public void prop_load(JSONObject properties) {
		if (properties == null)
			return;
		super.prop_load(properties);
		key = string_for_key(properties, "content");
		content_language = string_for_key(properties, "content_language");
		content_type =  string_for_key(properties, "content_type");
		Object m = properties.opt("mandatory");
		// Accepts mandatory as a number, where any nonzero value is true, or as a JSON boolean.
		mandatory = m instanceof Number ? ((Number) m).longValue() != 0 : boolean_for_key(properties, "mandatory");
	}

	@Override
	public JSONObject prop_save(boolean deep_copy) {
		JSONObject p = super.prop_save(deep_copy);
		try {
			p.put("content", key);
			p.put("content_language", content_language);
			p.put("content_type", content_type);
			// Written as 1 or 0, which prop_load reads back through its Number branch.
			p.put("mandatory", new Long(mandatory == true ? 1 : 0));
		} catch (JSONException e) { }
		return p;
	}

	@Override
	public JSONObject prop_save() {
		return prop_save(true);
	}
}
