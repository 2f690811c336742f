/*
 * Loads and saves an annotation record: an image, a link, a parent map id, a z-order, two 2D
 * points and four string maps. prop_load and prop_save move these to and from a JSONObject, each
 * after the superclass's own step. The nested Point keeps a point as "x,y" text, and its Jackson
 * serializer and deserializer give the offset and position fields that same text form.
 */
package com.brisalio.autour.db;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.DeserializationContext;
import org.codehaus.jackson.map.JsonDeserializer;
import org.codehaus.jackson.map.JsonSerializer;
import org.codehaus.jackson.map.SerializerProvider;
import org.codehaus.jackson.map.annotate.JsonDeserialize;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.json.JSONException;
import org.json.JSONObject;

public class Annotation extends VersionedModel
{
	public static class Point
	{
		public Point()
		{
			x = 0.0f;
			y = 0.0f;
		}
		
		public Point(float x, float y)
		{
			this.x = x;
			this.y = y;
		}
		
		public float x;
		public float y;
		
		/**
		 * Always starts from (0,0), so bad input leaves zeros. "3" or "1,2,3" gives (0,0).
		 * "1.5,abc" gives x 1.5 and y 0, because x is set before the second parse throws.
		 */
		public void parse(String as_string)
		{
			x = 0.0f;
			y = 0.0f;
			String[] components = as_string.split(",");
			if(components.length == 2)
			{
				try
				{
					x = Float.parseFloat(components[0]);
					y = Float.parseFloat(components[1]);
				}
				catch(NumberFormatException nfe)
				{
				}
			}
		}
		
		@Override
		public String toString()
		{
			// Locale.US keeps a period as the decimal mark, so parse can read the text back with
			// Float.parseFloat; (1.5, 2) becomes "1.500000,2.000000".
			return String.format(Locale.US, "%f,%f", x, y);
		}

	    public static class PointDeserializer extends JsonDeserializer<Point>
		{
			public PointDeserializer() {}
	
			@Override
			public Point deserialize(JsonParser jp, DeserializationContext ctxt)
				throws IOException, JsonProcessingException
			{
				return deserialize(jp, ctxt, new Point());
			}
	
			/**
			 * Parses the current token's text into the given Point in place, so Jackson can fill
			 * an existing instance rather than a new one.
			 */
			@Override
			public Point deserialize(JsonParser jp, DeserializationContext ctxt, Point point)
				throws IOException, JsonProcessingException
			{
				point.parse(jp.getText());
				return point;
			}
		}

		public static class PointSerializer extends JsonSerializer<Point>
		{
			public PointSerializer() {}

			@Override
			public void serialize(Point value, JsonGenerator jgen, SerializerProvider provider)
				throws IOException, JsonProcessingException
			{
				jgen.writeString(value.toString());
			}
		}
	}
	
	@Override
	public void prop_load(JSONObject properties)
	{
		// A null object is ignored entirely, so no field changes, the superclass's included.
		if(properties != null)
		{
			super.prop_load(properties);
			image = string_for_key(properties, "image");
			link = string_for_key(properties, "link");
			// The "map" key holds the parent id, and prop_save writes parent back under that same
			// key.
			parent = int64_for_key(properties, "map");
			// The stored long is narrowed to int, so a value outside the int range wraps.
			zorder = (int)int64_for_key(properties, "zorder");
			// offset and position are parsed into their existing Point objects rather than
			// replaced.
			offset.parse(string_for_key(properties, "offset"));
			position.parse(string_for_key(properties, "position"));
			text = map_string_for_key(properties, "text");
			title = map_string_for_key(properties, "title");
			subtext = map_string_for_key(properties, "subtext");
			footer = map_string_for_key(properties, "footer");
		}
	}
	
	@Override
	public JSONObject prop_save(boolean deep_copy)
	{
		// Starts from the superclass's object so its keys sit alongside the ones added here.
		JSONObject p = super.prop_save(deep_copy);
		
		// A JSONException skips the remaining puts, but the object is still returned with the keys
		// already added.
		try
		{
			p.put("footer", map_string_to_json(footer));
			p.put("image", image);
			p.put("link", link);
			p.put("offset", offset.toString());
			p.put("position", position.toString());
			p.put("map", parent);
			p.put("subtext", map_string_to_json(subtext));
			p.put("text", map_string_to_json(text));
			p.put("title", map_string_to_json(title));
			p.put("zorder", zorder);
		}
		catch(JSONException e) {}
		
		return p;
	}
	
	public String image;
	public String link;
	@JsonDeserialize(using = Point.PointDeserializer.class)
	@JsonSerialize(using = Point.PointSerializer.class)
	public Point offset = new Point();
	@JsonDeserialize(using = Point.PointDeserializer.class)
	@JsonSerialize(using = Point.PointSerializer.class)
	public Point position = new Point();
	public Map<String, String> text = new HashMap<String, String>();
	public Map<String, String> title = new HashMap<String, String>();
	public Map<String, String> subtext = new HashMap<String, String>();
	public Map<String, String> footer = new HashMap<String, String>();
	public long parent;
	public int zorder;
	/**
	 * selected and the four long fields below are not read or written by prop_load or prop_save.
	 */
	public boolean selected;
	
	public long disclosureNormal;
	public long disclosureHighlighted;
	public long backgroundNormal;
	public long backgroundHighlighted;
}
