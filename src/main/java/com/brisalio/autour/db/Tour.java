package com.brisalio.autour.db;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonProperty;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A tour: its stops in order, texts per language, cover image, quizzes and other items. Read both
 * through Jackson and through prop_load from the same JSON; quizzes and items stay null when the
 * JSON has no such key.
 */
public class Tour extends VersionedModel {
	public List<Long> stops = new ArrayList<Long>();
	public Map<String, TourByLanguage> i18n = new HashMap<String, TourByLanguage>();
	@JsonProperty("image")
	public long imageId;
	public List<Long> quizzes;
	public List<ItemRef> items;

	public static class TourByLanguage {
		public String title = "";
		public String subtitle = "";
		public String description = "";
	}

	/** A reference to another model of the tour, e.g. type "quiz" and its id. */
	public static class ItemRef {
		public String type = "";
		public long object_id;
	}

	@Override
	public void prop_load(JSONObject properties) {
		if (properties == null)
			return;
		super.prop_load(properties);
		stops = longs_for_key(properties, "stops");
		imageId = int64_for_key(properties, "image");
		quizzes = properties.has("quizzes") ? longs_for_key(properties, "quizzes") : null;
		items = null;
		if (properties.has("items")) {
			items = new ArrayList<ItemRef>();
			JSONArray array = list_object_for_key(properties, "items");
			for (int i = 0; i < array.length(); i++) {
				JSONObject o = array.optJSONObject(i);
				if (o == null)
					continue;
				ItemRef ref = new ItemRef();
				ref.type = string_for_key(o, "type");
				ref.object_id = int64_for_key(o, "object_id");
				items.add(ref);
			}
		}
		i18n = new HashMap<String, TourByLanguage>();
		JSONObject languages = map_object_for_key(properties, "i18n");
		Iterator<String> it = languages.keys();
		while (it.hasNext()) {
			String language = it.next();
			JSONObject o = map_object_for_key(languages, language);
			TourByLanguage t = new TourByLanguage();
			t.title = string_for_key(o, "title");
			t.subtitle = string_for_key(o, "subtitle");
			t.description = string_for_key(o, "description");
			i18n.put(language, t);
		}
	}

	static List<Long> longs_for_key(JSONObject properties, String key) {
		JSONArray array = list_object_for_key(properties, key);
		List<Long> values = new ArrayList<Long>(array.length());
		for (int i = 0; i < array.length(); i++)
			values.add(long_for_index(array, i));
		return values;
	}
}
