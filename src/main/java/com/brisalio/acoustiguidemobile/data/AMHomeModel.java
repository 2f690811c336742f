/*
 * Models the home screen: a list of items, each pointing at a tour, a stop, an internal HTML page,
 * an external URL or an advertisement, plus background and header image ids for each language.
 * get() takes the first home model stored in the Datastore and otherwise falls back to loadJson(),
 * which reads the bundled home.json. allItems() keeps only items whose target resolves and has
 * text in the current language, or builds one tour item per sorted tour when the list is empty.
 * register() maps the "am_homescreen" type name to this class so the Datastore can deserialize it.
 */
package com.brisalio.acoustiguidemobile.data;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.brisalio.acoustiguidemobile.activity.HtmlActivity;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.FileVersion;
import com.brisalio.autour.db.Model;
import com.brisalio.autour.db.Stop;
import com.brisalio.autour.db.Tour;
import com.brisalio.util.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.type.TypeReference;

public class AMHomeModel extends AMVersionedModel<AMHomeModel.ByLanguage> {
	public static class ByLanguage {
		public long getBackgroundImageId() {
			// An absent id is returned as 0 instead of null, so callers always get a primitive
			// long.
			return this.backgroundImage == null ? 0 : this.backgroundImage;
		}
		
		public long getHeadImageId() {
			return this.headerImage == null ? 0 : this.headerImage;
		}

		@JsonProperty("scroll_background_image")
		private Long backgroundImage;

		@JsonProperty("scroll_header_image")
		private Long headerImage;
	}

	public AMHomeModel() {
		super(ByLanguage.class);

		// Starts with an empty list, so a model built without JSON, such as the loadJson()
		// fallback, never has null items.
		if (this.items == null)
			this.items = Lists.newArrayList();
	}

	/**
	 * toString() gives the string used in the JSON "type" field, which getType() matches
	 * case-insensitively.
	 */
	public enum Type {
		InternalLink("internal_link"),
		ExternalLink("external_link"),
		Tour("tour"),
		Stop("stop"),
		Advertisement("advertisement");

		private Type(String type) {
			this.type = type;
		}

		@Override
		public String toString() {
			return this.type;
		}

		private final String type;
	}

	public static class AMHomeItem extends AMVersionedModel<AMHomeItem.ByLanguage> {
		public static class ByLanguage {
			public String getTitle() {
				return this.title;
			}

			public String getSubtitle() {
				return this.subtitle;
			}

			public Long getImageId() {
				return this.imageId;
			}

			public FileVersion getInternalHtml() {
				return this.htmlId == null ? null : Datastore.get_file(this.htmlId);
			}

			public String getExternalUrl() {
				return this.url;
			}

			@JsonProperty
			private String title;

			@JsonProperty
			private String subtitle;

			@JsonProperty("image_id")
			private Long imageId;

			@JsonProperty("html_id")
			private Long htmlId;

			@JsonProperty
			private String url;
		}

		public AMHomeItem() {
			super(ByLanguage.class);
		}

		// Jackson 1.9 resolves the inherited i18n field of a model nested in another model with
		// the outer model's language type; a setter with the concrete type keeps this one's.
		@JsonProperty("i18n")
		private void setI18n(Map<String, ByLanguage> i18n) {
			this.i18n = i18n;
		}

		public Type getType() {
			for (Type type : Type.values())
				if (type.toString().equalsIgnoreCase(this.type))
					return type;

			// A missing or unknown type is inferred: for example, "banner" with tour_id 5 becomes
			// Tour, and "banner" without a tour_id becomes InternalLink.
			return this.tourId != null ? Type.Tour : Type.InternalLink;
		}

		public HtmlActivity.Style getStyle() {
			final Map<String, HtmlActivity.Style> uriActions = HtmlActivity.getUriActions();
			// An absent style, or one that is not a key of HtmlActivity's URI actions, defaults to
			// InfoPage.
			return this.style == null || !uriActions.containsKey(this.style) ? HtmlActivity.Style.InfoPage : uriActions.get(this.style);
		}

		public /* @Nullable */ Tour getTour() {
			// tour_id takes precedence over stop_id; with only a stop, the tour is looked up from
			// that stop through TourData. The result is null when neither id resolves.
			if (this.tourId != null)
				return Datastore.getTour(this.tourId);

			if (this.stopId != null) {
				final Stop stop = Datastore.getStopById(this.stopId);
				if (stop != null)
					return TourData.tourByStop(stop);
			}

			return null;
		}

		public /* @Nullable */ Stop getStop() {
			return this.stopId != null ? Datastore.getStopById(this.stopId) : null;
		}

		@JsonProperty
		private String type;

		@JsonProperty
		private String style;

		@JsonProperty("tour_id")
		private Long tourId;

		@JsonProperty("stop_id")
		private Long stopId;
	}

	public static void register() {
		Datastore.registerTypeNameOverride("am_homescreen", new TypeReference<AMHomeModel>() { });
	}

	public static AMHomeModel loadJson() {
		AMHomeModel model;
		// Only the failure fallback is cached in instance, so a successful parse is repeated on
		// every call until reset() or a failed read.
		if (instance == null) {
			final File jsonFile = Datastore.getFile("assets/json/home.json");

			try {
				model = Model.objectmapper.readValue(jsonFile, AMHomeModel.class);
			} catch (Exception e) {
				instance = new AMHomeModel();
				model = instance;
			}
		} else {
			model = instance;
		}

		return model;
	}

	public static void reset() {
		instance = null;
	}

	/* @NoNull */ public static AMHomeModel get() {
		// A model stored in the Datastore takes precedence over the bundled JSON file.
		final Iterator<AMHomeModel> models = Datastore.iterate(new TypeReference<AMHomeModel>() { }).iterator();
		return models.hasNext() ? models.next() : loadJson();
	}

	public /* @NoNull */ Collection<AMHomeModel.AMHomeItem> allItems() {
		// The root element contains whole architecture of items.
		final AMHomeModel model = AMHomeModel.get();

		final Collection<AMHomeItem> ret = new ArrayList<AMHomeItem>();
		
		// Only show items that match the types we know how to deal with.
		// If there are no items, show all the tours.
		if (model.items == null || model.items.size() == 0) {
			int index = 0;
			for (Tour t : TourData.sortedTours()) {
				final AMHomeItem item = new AMHomeItem();
				// The pre-increment numbers the synthesized items 1, 2, 3 and so on, in sorted
				// tour order.
				item.uid = ++index;
				item.tourId = t.uid;
				item.type = Type.Tour.toString();
				// Each generated item has a single empty text entry under the current language, so
				// its title, subtitle and image are null.
				item.i18n = ImmutableMap.of(Datastore.get_language(), new AMHomeItem.ByLanguage());

				ret.add(item);
			}
		} else {
			for (AMHomeItem item : model.items) {
				// Tour and stop items are dropped when their target is missing or Util.byLanguage
				// finds nothing for its i18n. The other types are kept only when hasLanguage()
				// passes.
				switch (item.getType()) {
					case Tour: {
						final Tour tour = item.getTour();
						if (tour != null && Util.byLanguage(tour.i18n) != null)
							ret.add(item);
						} break;

					case Stop: {
						final Stop stop = item.getStop();
						if (stop != null && Util.byLanguage(stop.i18n) != null)
							ret.add(item);

						} break;

					case InternalLink:
					case ExternalLink:
					case Advertisement:
						if (item.hasLanguage())
							ret.add(item);
						break;
				}
			}
		}

		return ret;
	}

	/* @Nullable */ @JsonProperty
	private List<AMHomeItem> items;

	/**
	 * Set only by the loadJson() fallback and cleared by reset().
	 */
	private static AMHomeModel instance = null;
}
