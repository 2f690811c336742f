/*
 * Holds a site map: an image reference, titles, per-language overrides and clickable rectangles
 * with links, loaded from and saved to JSON on top of the VersionedModel base. Touch regions live
 * in JSON as one string of "(x,y,w,h,link)" tuples; parseTouchRegionList reads that string for
 * both prop_load and the Jackson deserializer, and prop_save writes the same format back. getImage
 * prefers the per-language image id over the default image.
 */
package com.brisalio.autour.db;

import com.brisalio.util.Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.DeserializationContext;
import org.codehaus.jackson.map.JsonDeserializer;
import org.codehaus.jackson.map.annotate.JsonDeserialize;
import org.json.JSONException;
import org.json.JSONObject;

public class SiteMap extends VersionedModel {
	public String image;
	
	@JsonDeserialize(using=TouchRegionDeserializer.class)
	public List<TouchRegion> touch_regions; // special object which gets loaded differently
	
	public Map<String, String> title;
	public Map<String, SiteMapByLanguage> i18n;
	
	private JSONObject i18n_ref;
	
	public SiteMap() {
		this.touch_regions = new ArrayList<TouchRegion>();
		this.title = new HashMap<String, String>();
		this.i18n = new HashMap<String, SiteMapByLanguage>();
	}
	
	public static class TouchRegion {
		public float x, y, w, h;
		public String link = "";
	}
	
	public static class SiteMapByLanguage {
		public String title = "";
		public long image = 0;
		SiteMapByLanguage() {}
	}

	public static class TouchRegionDeserializer extends JsonDeserializer<List<TouchRegion>> {
		public List<TouchRegion> deserialize(JsonParser jp, DeserializationContext ctx) throws IOException, JsonProcessingException {
			// For a string value, skipChildren does not move the parser, so getText returns the
			// whole tuple string.
			jp.skipChildren();
			
			return parseTouchRegionList(jp.getText());
		}
	}
	
	/**
	 * Every "(...)" pair adds exactly one region. For example, "(0.1,0.2,0.5,0.5,hall)" gives
	 * x=0.1, y=0.2, w=0.5, h=0.5 and link "hall". A tuple without exactly five comma-separated
	 * parts still adds a region with zero coordinates and an empty link. Parsing stops at an
	 * unclosed "(".
	 */
	public static List<TouchRegion> parseTouchRegionList(String touch) {
		List<TouchRegion> touch_regions = new ArrayList<TouchRegion>();
		
		int start = 0, end = 0;
		while (start >= 0)  {
			// The search resumes at the previous ")", so tuples are read left to right.
			start = touch.indexOf("(", end);
			if (start < 0) break;
			end = touch.indexOf(")", start);
			if (end < 0) break;
			
			String[] tokens = touch.substring(start + 1, end).split(",");
			
			TouchRegion r = new TouchRegion();
			if (tokens.length == 5) {
				try {
					// The link is set before the numbers, so on a bad number it stays, as do any
					// coordinates parsed before the failure.
					r.link = tokens[4].trim();
					r.x = Float.parseFloat(tokens[0]);
					r.y = Float.parseFloat(tokens[1]);
					r.w = Float.parseFloat(tokens[2]);
					r.h = Float.parseFloat(tokens[3]);
				}
				catch (NumberFormatException e) {}
			}
			touch_regions.add(r);
		}
		
		return touch_regions;
	}
	
	public TouchRegion newTouchRegion(){
		return new TouchRegion();
	}
	
	public String getImage(){
		String ret_val = this.image;
		SiteMapByLanguage siteMapI18n = Util.byLanguage( this.i18n );

		// An image id of 0 means the language has no image of its own, so the default image is
		// kept.
		if( siteMapI18n != null && ( siteMapI18n.image != 0 ) ){
			ret_val = String.valueOf( siteMapI18n.image );
		}
		
		return ret_val;
	}
	
	@Override
	public void prop_load(JSONObject properties) {
		// A null object leaves every field as it was.
		if (properties == null) return;
		
		super.prop_load(properties);
		
		image = string_for_key(properties, "image");
		String touch = string_for_key(properties, "touch_regions");
		touch_regions = parseTouchRegionList(touch);
		
		title = map_string_for_key(properties, "title");
				
		// Languages are put into the existing i18n map, so entries already there and absent from
		// properties remain.
		i18n_ref = map_object_for_key(properties, "i18n");
		Iterator<String> it = i18n_ref.keys();
		
		// A JSONException stops the loop; languages loaded before it stay in the map.
		try {
			while(it.hasNext()){
				String language = it.next();
				JSONObject sitemap_by_language_ref = i18n_ref.getJSONObject(language);
				SiteMapByLanguage sitemap_by_language = new SiteMapByLanguage();
				sitemap_by_language.title = string_for_key(sitemap_by_language_ref, "title");
				sitemap_by_language.image = int64_for_key(sitemap_by_language_ref, "image");
				i18n.put(language, sitemap_by_language);
			}
		} catch (JSONException e){ }
	}
	
	@Override
	public JSONObject prop_save(boolean deep_copy) {
		
		JSONObject p = super.prop_save(deep_copy);
		
		try {
			p.put("image", image);
			p.put("title", map_string_to_json(title));
			
			// Writes the same tuple format that parseTouchRegionList reads, so a saved map loads
			// back into the same regions.
			StringBuilder regions = new StringBuilder();
			for (int i = 0; i < touch_regions.size(); ++i) {
				TouchRegion r = touch_regions.get(i);
				
				regions.append("(").append(r.x).append(",").append(r.y).append(",")
					.append(r.w).append(",").append(r.h).append(",").append(r.link).append(")");
			}
			p.put("touch_regions", regions.toString());
			
			JSONObject _i18n = new JSONObject();
			Iterator<Map.Entry<String, SiteMapByLanguage>> it = i18n.entrySet().iterator();
			while(it.hasNext()){
				Map.Entry<String, SiteMapByLanguage> pair = it.next();
				String language = pair.getKey();
				SiteMapByLanguage sitemap_by_language_ref = (SiteMapByLanguage)pair.getValue();
				JSONObject sitemap_by_language = new JSONObject();
				sitemap_by_language.put("title", sitemap_by_language_ref.title);
				sitemap_by_language.put("image", sitemap_by_language_ref.image);
				_i18n.put(language, sitemap_by_language);
			}
			p.put("i18n", _i18n);
		} catch (JSONException e) { }
		
		return p;
	}

}
