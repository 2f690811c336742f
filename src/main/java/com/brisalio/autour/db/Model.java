/*
 * Abstract base for JSON-backed models: subclasses implement prop_load and prop_save. The static
 * helpers read typed values from org.json objects and fall back to 0, false, "" or an empty
 * collection instead of throwing when a key is missing or unconvertible. The class also holds one
 * shared Jackson ObjectMapper, configured to ignore unknown properties, which Bundle and Pack use
 * to parse stored raw JSON.
 */
package com.brisalio.autour.db;

import com.brisalio.util.Platform;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.io.SegmentedStringWriter;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Jackson skips unrecognised JSON properties when binding subclasses.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public abstract class Model {
	protected static long int64_for_key(JSONObject obj, String key) {
		long value = 0;
		try {
			value = obj.getLong(key);
		} catch (JSONException e) { }
		return value;
	}

	protected static boolean boolean_for_key(JSONObject obj, String key) {
		boolean value = false;
		try {
			value = obj.getBoolean(key);
		} catch (JSONException e) { }
		return value;
	}

	protected static String string_for_key(JSONObject obj, String key) {
		String value = "";
		try {
			value = obj.getString(key);
		} catch (JSONException e) { }
		return value;
	}

	/**
	 * If an element fails partway, the strings already added are kept and returned.
	 */
	protected static List<String> vector_string_for_key(JSONObject dict,
			String key) {
		List<String> values = new ArrayList<String>();
		try {
			JSONArray array = dict.getJSONArray(key);
			if (array != null) {
				for (int i = 0; i < array.length(); i++) {
					values.add(array.getString(i));
				}
			}
		} catch (JSONException e) { }
		return values;
	}

	/**
	 * Always returns a non-null array, empty when the key is missing or not an array.
	 */
	protected static JSONArray list_object_for_key(JSONObject dict, String key) {
		JSONArray jsonArray;
		try {
			jsonArray = dict.getJSONArray(key);
			if (jsonArray == null)
				jsonArray = new JSONArray();
		} catch (JSONException e) {
			jsonArray = new JSONArray();
		}
		return jsonArray;
	}

	protected static long long_for_index(JSONArray list, int index) {
		long value = 0;
		try {
			value = list.getLong(index);
		} catch (JSONException e) { }
		return value;
	}

	/**
	 * A failure on one value stops the copy, keeping entries already added.
	 */
	protected static Map<String, String> map_string_for_key(JSONObject dict,
			String key) {
		Map<String, String> map = new HashMap<String, String>();
		try {
			JSONObject jsonObject = dict.getJSONObject(key);
			if (jsonObject != null) {
				Iterator<String> keys = jsonObject.keys();
				while (keys.hasNext()) {
					String k = keys.next();
					map.put(k, jsonObject.getString(k));
				}
			}
		} catch (JSONException e) { }
		return map;
	}

	/**
	 * A failing put stops the copy, leaving the entries already written.
	 */
	protected static JSONObject map_string_to_json(Map<String, String> map) {
		JSONObject o = new JSONObject();
		try {
			for (Map.Entry<String, String> kvp : map.entrySet()) {
				o.put(kvp.getKey(), kvp.getValue());
			}
		} catch (JSONException e) { }
		return o;
	}

	/**
	 * Always returns a non-null object, empty when the key is missing or not an object.
	 */
	protected static JSONObject map_object_for_key(JSONObject dict, String key) {
		JSONObject jsonObject;
		try {
			jsonObject = dict.getJSONObject(key);
			if (jsonObject == null)
				jsonObject = new JSONObject();
		} catch (JSONException e) {
			jsonObject = new JSONObject();
		}
		return jsonObject;
	}

	/**
	 * Returns null when ref is not a decimal long, e.g. "abc". It returns an empty object when no
	 * FileVersion has that id, and otherwise the file's saved properties, e.g. "42" looks up file
	 * 42.
	 */
	protected static JSONObject obj_for_fileref(String ref, boolean deep_copy) {
		JSONObject obj = null;
		long fileref;
		try { fileref = Long.parseLong(ref); }
		catch(NumberFormatException e) { return obj; }
		
		FileVersion file = Datastore.get_file(fileref);
		obj = file != null ? file.prop_save(deep_copy) : new JSONObject();
		return obj;
	}

	/**
	 * Same lookup with deep_copy set to true.
	 */
	protected static Object obj_for_fileref(String ref) {
		return obj_for_fileref(ref, true);
	}

	public Model() {
	}

	public abstract void prop_load(JSONObject properties);
	public abstract JSONObject prop_save();
	public abstract JSONObject prop_save(boolean deep_copy);

	
	public static final JsonFactory jsonfactory = new JsonFactory();
	public static final ObjectMapper objectmapper;
	static {
		objectmapper = new ObjectMapper(jsonfactory);
		objectmapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		objectmapper.setDateFormat(Platform.dateTimeFormatter());
	}
	
	public static SegmentedStringWriter getStringWriter() {
		// New writers share the factory's buffer recycler.
		return new SegmentedStringWriter(jsonfactory._getBufferRecycler());
	}
}
