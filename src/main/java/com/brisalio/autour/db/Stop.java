package com.brisalio.autour.db;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A stop of a tour: its keypad code, map location ("map name: position"), type and texts, sections
 * and images per language. Read through Jackson.
 */
public class Stop extends VersionedModel {
	public String code = "";
	public String location = "";
	public String stop_type = "";
	public String html_style = "";
	public String keywords = "";
	public long quiz_id;
	public long quiz_question_id;
	public long annotation_icon_id;
	/** The stop's own image (a file id), 0 when none. */
	public long image;
	public Map<String, StopByLanguage> i18n = new HashMap<String, StopByLanguage>();

	public long getImageId() {
		return image;
	}

	public static class StopByLanguage {
		public String title = "";
		public String subtitle = "";
		public String description = "";
		public String url = "";
		public String button_title = "";
		public long image_id;
		public long thumbnail_id;
		public long html_id;
		public List<StopSectionByLanguage> sections = new ArrayList<StopSectionByLanguage>();
	}

	public static class StopSectionByLanguage {
		/** 1 audio, 2 video. */
		public int type;
		public long media;
		public long secondary_media;
		public String title = "";
		public String subtitle = "";
		public String description = "";
		public List<StopSectionByLanguage_Images> images = new ArrayList<StopSectionByLanguage_Images>();
		public Fields fields = new Fields();

		/** True when every image of the section has a start time. */
		public boolean hasTimedSlideshow() {
			if (images == null || images.isEmpty())
				return false;
			for (StopSectionByLanguage_Images image : images)
				if (image.getTime() < 0)
					return false;
			return true;
		}
	}

	public static class Fields {
		public String text1 = "";
		public String text2 = "";
	}

	public static class StopSectionByLanguage_Images {
		public long image_id;
		public long thumbnail_id;
		public String title = "";
		public String subtitle = "";
		public String description = "";
		/** Start time in a timed slideshow: seconds, "m:ss" or "h:mm:ss"; empty when untimed. */
		public String time = "";

		/** The start time in seconds, or -1 when the image has none (or it does not parse). */
		public int getTime() {
			if (time == null || time.trim().length() == 0)
				return -1;
			int seconds = 0;
			try {
				for (String part : time.trim().split(":"))
					seconds = seconds * 60 + Integer.parseInt(part.trim());
			} catch (NumberFormatException e) {
				return -1;
			}
			return seconds;
		}
	}
}
