/*
 * Keeps one user's scrapbook of stop, photo and quiz entries, split into a grid list and a list
 * list, along with profile details and identifiers. Stored state is read and written through the
 * Pref interface. Items hold only a uid, and photos also a file path; the Stop or QuizModel is
 * fetched from the Datastore when it is needed. serialize() first turns each item into a map,
 * dropping nulls, and caches the maps in transient fields; Jackson then writes the object to JSON
 * and reads those caches through annotated private getters. Whole scrapbooks are also
 * Java-serialized to Base64 strings in a queued set, and e-mails are queued as JSON strings; both
 * queues are matched by internalId or email and written back as sets.
 */
package com.brisalio.acoustiguidemobile.data;

import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.brisalio.autour.Autour;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.Stop;
import com.brisalio.autour.db.VersionedModel;
import com.brisalio.util.Debug;
import com.brisalio.util.Preferences;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.codehaus.jackson.type.TypeReference;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @brief Data we're storing about a user's scrapbook, intended to be
 * archived to local storage.
 *
 * Also holds static helpers for the queued scrapbooks and e-mails.
 */
public class AMScrapbook implements Serializable
{
	/**
	 * Stored Base64 scrapbooks carry this value; after a change, decoding them fails and
	 * fromSerialized returns null.
	 */
	private static final long serialVersionUID = 2;
	/**
	 * Single store for the current scrapbook, both queues and the uploaded photo ids, which are
	 * keyed by file path.
	 */
	private static final Pref pref = Preferences.create(Pref.class);

    public static final ObjectMapper objectmapper = new ObjectMapper();

	/**
	 * Base entry holding only a uid; subclasses look up their model on demand, and serialize
	 * returns the upload map or null to leave the entry out.
	 */
	public abstract static class Item implements Serializable
	{
		private static final long serialVersionUID = 2;
		/**
		 * The meaning depends on the subclass: stop uid, quiz uid, or for photos the linked stop
		 * id or 0.
		 */
		private final long uid;

		Item(long uid)
		{
			this.uid = uid;
		}

        public long getUid() {
            return uid;
        }

        /**
         * Called by removeGridItem(Item) after a photo is removed; it does nothing by default.
         */
        public void onDelete() {}

        public abstract Map<?, ?> serialize();
    }
	
	public static class StopItem extends Item
	{

        public StopItem(Stop stop) {
            super(stop.uid);
        }

        public Stop getStop()
        {
            return Datastore.getVersionById(getUid(), Stop.class);
        }

        @Override
        public Map<?, ?> serialize() {
            // Null when favourites are disabled, and the outer serialize filters nulls out, so
            // stop entries are simply omitted.
            return !AMConfig.areFavouritesEnabled() ? null : ImmutableMap.of("type", "stop", "stop_id", getUid());
        }
	}
	
	public static class PhotoItem extends Item
	{
		private static final long serialVersionUID = 2;
		/**
		 * Identifies the photo in removeGridItem and serves as the key for the uploaded-photo-id
		 * lookup.
		 */
		private final String filePath;

		public PhotoItem(File photoFile) {
            // Passes 0 as the uid, so no stop id is recorded for this photo.
            super(0);
			filePath = photoFile.getPath();
		}
		
		public PhotoItem(File photoFile, long stopId) {
            super(stopId);
			filePath = photoFile.getPath();
		}

        public PhotoItem(File photoFile, Stop stop) {
            super(stop.uid);
            filePath = photoFile.getPath();
        }

        public Stop getStop()
        {
            return Datastore.getVersionById(getUid(), Stop.class);
        }

		public File getFile()
		{
			return new File(filePath);
		}

        public String getFilePath() {
            return filePath;
        }

		
		@Override
		public void onDelete()
		{
            super.onDelete();
			// Also deletes the image file from disk.
			getFile().delete();
		}

        @Override
        public Map<?, ?> serialize() {
            // An empty id means the photo has no recorded upload, so it is skipped until
            // setScrapbookPhotoUploaded records one; if the uid resolves to a stop, the entry is a
            // "game" entry with stop_id, otherwise a plain "photo" entry.
            final String photoId = pref.isScrapbookPhotoUploaded(null, getFilePath());
            return TextUtils.isEmpty(photoId) ? null : getStop() != null ? ImmutableMap.of("type", "game", "photo_id", photoId, "stop_id", getUid()) : ImmutableMap.of("type", "photo", "photo_id", photoId);
        }
	}
	
	public static class QuizItem extends Item
	{
		public QuizItem(QuizModel quiz) {
            super(quiz.uid);
        }

        public QuizModel getQuiz() {
            return Datastore.getVersionById(getUid(), QuizModel.class);
        }

        @Override
        public Map<?, ?> serialize() {
            if (!AMConfig.isScrapbookScorekeepingEnabled()) return null;
            // ImmutableMap.of throws NullPointerException for null values, so getQuizResult must
            // supply correct_answered, total_answered and score.
            final Map<String, Integer> quizResult = getQuiz().getQuizResult();
            return ImmutableMap.of("type", "quiz", "quiz_id", getUid(), "correct_questions", quizResult.get("correct_answered"), "total_questions", quizResult.get("total_answered"), "score", quizResult.get("score"));
        }
	}

    /**
     * Written as "list_items" and returns the cache built by serialize(), so it is null or stale
     * unless serialize() ran first; the same holds for getGItems.
     */
    @JsonProperty("list_items")
    private List<Map<?, ?>> getLItems() {
        return mListItems;
    }

    @JsonProperty("grid_items")
    private List<Map<?, ?>> getGItems() {
        return mGridItems;
    }

	@JsonProperty("profile_user")
	private String profileUser;

    @JsonProperty("profile_location")
    private String profileLocation;

	private String internalId = null;
	private String publicId = "";
	private String privateId = "";
	private String shareUrl = "";
	private File profileImageFile = null;
	/**
	 * The grid holds stop items and standalone photos, and the list holds quiz items and
	 * stop-linked game photos; both keep insertion order.
	 */
	private final LinkedList<Item> gridItems;
	private final LinkedList<Item> listItems;

    /**
     * Transient, so toSerialized leaves these caches out, and a decoded scrapbook has them null
     * until serialize() runs.
     */
    private transient ImmutableList<Map<?, ?>> mGridItems;
    private transient ImmutableList<Map<?, ?>> mListItems;
	/**
	 * A new scrapbook gets a fresh id and immediately takes in all current favourites and answered
	 * quizzes.
	 */
	public AMScrapbook()
	{
		gridItems = new LinkedList<Item>();
		listItems = new LinkedList<Item>();
		generateInternalId();

        loadAllFavorites();
		loadAllQuizzes();
	}

	public static void resetScrapbook()
	{
		// Clears every key in the SharedPreferences returned by pref.get(); apply writes
		// asynchronously.
		pref.get().edit().clear().apply();
	}
	
	public void generateInternalId()
	{
		internalId = UUID.randomUUID().toString();
	}

    /**
     * Only adds entries: stops that are no longer favourites stay in the grid; the result is true
     * if anything was added, so callers know to save.
     */
    public boolean loadAllFavorites() {
        boolean anyNew = false;
        for (final Stop stop : Favorites.listFavorites(Stop.class)) {
            if (!gridContains(stop)) {
                addStopItem(stop);
                anyNew = true;
            }
        }
        return anyNew;
    }

	public boolean loadAllQuizzes() {
        boolean anyNew = false;

        // Adds each answered quiz whose uid is not yet in the list; unanswered quizzes are picked
        // up by a later call once answered.
        for (final QuizModel quiz : Datastore.iterate(new TypeReference<QuizModel>() { })) {
            if (quiz.isAnswered() && !listContains(quiz)) {
				addQuizItem(quiz);
                anyNew = true;
			}
		}
	return anyNew;}
	
	public String serialize()
	{
		String j;

        try {
            // For example, with favourites enabled, a grid of two stops and one photo with no
            // upload yields two stop maps, because the photo's serialize returns null and is
            // filtered out.
            mGridItems = ImmutableList.<Map<?, ?>>builder().addAll(
                    FluentIterable.from(getGridItems()).transform(new Function<Item, Map<?, ?>>() {
                        @Override
                        public Map<?, ?> apply(Item item) {
                            return item == null ? null : item.serialize();
                        }
                    }).filter(Predicates.notNull()).toList()).build();
            mListItems = ImmutableList.<Map<?, ?>>builder().addAll(
                    FluentIterable.from(getListItems()).transform(new Function<Item, Map<?, ?>>() {
                        @Override
                        public Map<?, ?> apply(Item item) {
                            return item == null ? null : item.serialize();
                        }
                    }).filter(Predicates.notNull()).toList()).build();
            // Jackson picks up the item caches, profile_user, profile_location, application_id and
            // profile_image_id; if writing fails, Debug.throwIfDebug is called and null is
            // returned.
            j = objectmapper.writeValueAsString(this);
        } catch (IOException e) {
            Debug.throwIfDebug(e);
            j = null;
        }
		return j;
	}

	public static void saveScrapbook(AMScrapbook s)
	{
		// Stores this as the current scrapbook; the id and share-URL setters call it themselves,
		// but item and profile changes need an explicit save.
		pref.setScrapbook(s);
	}

    /**
     * "First" is whatever the set's iteration order yields first; the result is null when the
     * queue is empty or that entry fails to decode.
     */
    public static AMScrapbook getfirstQueuedScrapbook() {
        AMScrapbook s = null;
        final Set<String> scrapbooks = pref.queuedScrapbooks();
        if (scrapbooks != null && scrapbooks.size() > 0) {
           s = AMScrapbook.fromSerialized(new ArrayList<String>(scrapbooks).get(0));
        }
        return s;
    }

    /**
     * The map holds the email and public_id keys written by saveQueuedEmail; the result is null
     * when the queue is empty or the JSON does not parse.
     */
    public static Map<String, Object> getFirstQueuedEmail() {
        Map<String, Object> q = null;
        final Set<String> emails = pref.queuedEmails();
        if (emails != null && emails.size() > 0) {
            List<String> subscribers = new ArrayList<String>(emails);
            try {
                q = AMScrapbook.jsonToMap(subscribers.get(0));
            } catch (JSONException e) { }
        }
        return q;
    }

    /**
     * Copies only the top-level keys; nested values stay JSONObject or JSONArray, and malformed
     * input throws JSONException.
     */
    public static Map<String, Object> jsonToMap(String jsonString) throws JSONException {

        Map<String, Object> retMap = new HashMap<String, Object>();

        JSONObject json = new JSONObject(jsonString);

        Iterator keysToCopyIterator = json.keys();
        while(keysToCopyIterator.hasNext()) {
            String key = (String) keysToCopyIterator.next();
            Object value = json.get(key);

            retMap.put(key, value);
        }

        return retMap;
    }

    public static void setScrapbookPhotoUploaded(String photoId, String filepath) {
        pref.setIsScrapbookPhotoUploaded(photoId, filepath);
    }

    public static boolean isScrapbookPhotoUploaded(String filepath) {
        return !TextUtils.isEmpty(pref.isScrapbookPhotoUploaded(null, filepath));
    }

    /**
     * Decodes each entry to compare internalIds and drops the first match; entries that fail to
     * decode are kept, and the set is written back even when nothing matched.
     */
    public static void removeQueuedScrapbook(AMScrapbook scrapbook) {

		//remove the scrapbook from the saved queue
		final Set<String> scrapbooks = pref.queuedScrapbooks();
		List<String> scrapbookStrings = new ArrayList<String>();
		if (scrapbooks != null && scrapbooks.size() > 0) {
			scrapbookStrings = new ArrayList<String>(scrapbooks);
			for (int j = 0; j < scrapbookStrings.size(); ++j)
			{
				AMScrapbook qs = AMScrapbook.fromSerialized(scrapbookStrings.get(j));
                if (qs != null && qs.getInternalId().equals(scrapbook.getInternalId())) {
					scrapbookStrings.remove(j);
					break;
				}
			}
		}
		final Set<String> scrapbookstrings = new HashSet<String>(scrapbookStrings);
		pref.setQueuedScrapbooks(scrapbookstrings);
    }

    /**
     * An entry that fails to parse or lacks "email" throws JSONException inside the loop; the
     * exception is caught and the entry kept; only the first match is removed.
     */
    public static void removeQueuedEmail(String email) {
        final Set<String> emails = pref.queuedEmails();
        List<String> emailStrings = new ArrayList<String>();
        if (emails != null && emails.size() > 0) {
            emailStrings = new ArrayList<String>(emails);
            for (int j = 0; j < emailStrings.size(); ++j) {
                try {
                    JSONObject jo = new JSONObject(emailStrings.get(j));
                    if (jo != null && jo.get("email").equals(email)) {
                        emailStrings.remove(j);
                        break;
                    }
                } catch (JSONException e) { }
            }
        }
        final Set<String> emailset = new HashSet<String>(emailStrings);
        pref.setQueuedEmails(emailset);
    }

    /**
     * Upserts by internalId: an existing entry for this scrapbook is replaced with a fresh
     * snapshot, otherwise one is appended; identical strings collapse once the list becomes a
     * HashSet.
     */
    public static void saveQueuedScrapbook(AMScrapbook scrapbook) {
		
		//add the scrapbook to the saved queue
		final Set<String> scrapbooks = pref.queuedScrapbooks();
		List<String> scrapbookStrings = new ArrayList<String>();
		String sbstr = toSerialized(scrapbook);
		Boolean replaced = false;
		if (scrapbooks != null && scrapbooks.size() > 0) {
			scrapbookStrings = new ArrayList<String>(scrapbooks);
			for (int j = 0; j < scrapbookStrings.size(); ++j)
			{
				AMScrapbook qs = AMScrapbook.fromSerialized(scrapbookStrings.get(j));
                                if (qs != null && qs.getInternalId().equals(scrapbook.getInternalId())) {
					scrapbookStrings.set(j, sbstr);
					replaced = true;
					break;
				}
			}
		}
		if (!replaced)
			scrapbookStrings.add(sbstr);
		final Set<String> scrapbookstrings = new HashSet<String>(scrapbookStrings);
		pref.setQueuedScrapbooks(scrapbookstrings);
	}
    
    /**
     * Upserts by email: queuing e-mail "A" with id "1" and then again with "2" leaves one entry
     * whose public_id is "2".
     */
    public static void saveQueuedEmail(String email, String publicId) {
        final Set<String> emails = pref.queuedEmails();
        List<String> emailStrings = new ArrayList<String>();
        
        final JSONObject jo = new JSONObject();
        try {
            jo.put("email", email);
            jo.put("public_id", publicId);
        } catch (JSONException e) { return; }
		
		String estr = jo.toString();
		Boolean replaced = false;
		if (emails != null && emails.size() > 0) {
			emailStrings = new ArrayList<String>(emails);
			for (int j = 0; j < emailStrings.size(); ++j) {
                try {
                    JSONObject c = new JSONObject(emailStrings.get(j));
                    if (c != null && c.get("email").equals(email)) {
                        emailStrings.set(j, estr);
                        replaced = true;
                        break;
                    }
                } catch (JSONException e) { }
			}
		}
        if (!replaced)
            emailStrings.add(estr);
        final Set<String> emailset = new HashSet<String>(emailStrings);
        pref.setQueuedEmails(emailset);
    }

	/**
	 * Base64 flag 0 is DEFAULT; any failure, such as bad Base64, a class mismatch or an object of
	 * another type, yields null.
	 */
	public static AMScrapbook fromSerialized(String serialized)
	{
		AMScrapbook sb = null;
        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(Base64.decode(serialized, 0));
            ObjectInputStream ois = new ObjectInputStream(bais);
            sb = (AMScrapbook) ois.readObject();
        } catch(Exception ex) { }
		return sb;
	}

	/**
	 * The inverse of fromSerialized; it returns null if writing fails.
	 */
	public static String toSerialized(AMScrapbook scrapbook)
	{
		String serializedScrapbook = null;
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(baos);
            oos.writeObject(scrapbook);
            serializedScrapbook = Base64.encodeToString(baos.toByteArray(), 0);
        } catch(Exception ex) { }
        return serializedScrapbook;
	}
	
	/**
	 * Returns the saved scrapbook or creates and saves a new one so its internalId persists; it
	 * saves again after each merge that added entries.
	 */
	public static AMScrapbook currentScrapbook()
	{
		AMScrapbook s = pref.scrapbook();
		if (s == null) {
			s = new AMScrapbook();
			saveScrapbook(s);
        } else {
            if (s.loadAllFavorites())
                saveScrapbook(s);
            if (s.loadAllQuizzes())
                saveScrapbook(s);
        }

		return s;
	}
	
	/**
	 * Sent as "application_id" and taken from the Autour config.
	 */
	@JsonProperty("application_id")
	public String getCleanLastName()
	{
		return String.valueOf(Autour.getConfig().getApplicationId());
	}

	@JsonProperty("profile_image_id")
    @JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
	public String getProfileImageId() {
        // The lookup uses the absolute path, so the upload must have been recorded under that same
        // string; the NON_NULL setting omits the key when the value is null.
        return profileImageFile != null ? pref.isScrapbookPhotoUploaded(null, profileImageFile.getAbsolutePath()) : null;
	}

	@JsonIgnore
	public String getInternalId()
	{
		return internalId;
	}

	@JsonIgnore
	public List<Item> getGridItems()
	{
		return gridItems;
	}
	
	@JsonIgnore
	public List<Item> getListItems()
	{
		return listItems;
	}
	
	public void addStopItem(Stop stop)
	{
		// Stops are de-duplicated by uid against every grid entry.
		if (!gridContains(stop)) {
			addToGrid(new StopItem(stop));
		}
	}
	
	/**
	 * Scans only the list, from newest to oldest, so only game photos count; it returns null if
	 * there are none.
	 */
	public File lastSavedPhoto() {
		File lastPhoto = null;
		for (int i = listItems.size()-1;i >= 0;i--) {
			Item lastItem = listItems.get(i);
			if (lastItem instanceof PhotoItem) {
				lastPhoto = ((PhotoItem)lastItem).getFile();
				break;
			}
		}
		return lastPhoto;
	}

	public void addPhotoItem(File photoFile)
	{
			// Standalone photos go to the grid, and photos tied to a stop go to the list.
			addToGrid(new PhotoItem(photoFile));
	}
	
	public void addGamePhotoItem(File photoFile, long stopId)
	{
			addToList(new PhotoItem(photoFile, stopId));
	}
	
	public void addQuizItem(final QuizModel quiz)
	{
		// Quizzes are de-duplicated by uid against every list entry.
		if (!listContains(quiz)) {	
			addToList(new QuizItem(quiz));
		}
	}

    /**
     * Stop items match on stop uid and photos on file path; any other kind is never removed.
     * The break right after remove avoids a
     * ConcurrentModificationException from the for-each iterator.
     */
    public void removeGridItem(Item rItem)
    {
        for (Item item : gridItems) {
            if (item instanceof StopItem && rItem instanceof StopItem) {
                if (item.getUid() == rItem.getUid()) {
                    gridItems.remove(item);
                    break;
                } else
                    continue;
            }
            else if (item instanceof PhotoItem && rItem instanceof PhotoItem) {
                if (((PhotoItem) item).getFilePath().equals(((PhotoItem) rItem).getFilePath())) {
                    gridItems.remove(item);
                    // Only photo removal calls onDelete, so a removed photo's file is deleted too.
                    item.onDelete();
                    break;
                } else
                    continue;
            }
        }
    }

    /**
     * Removes only the first StopItem with the stop's uid; photos with the same uid are left
     * alone.
     */
    public void removeGridItem(final Stop stop)
    {
        for (Item item : gridItems) {
            if (item instanceof StopItem) {
                if (item.getUid() == stop.uid) {
                    gridItems.remove(item);
                    break;
                }
            }
        }
    }

	public void addToGrid(Item item)
	{
		gridItems.add(item);
	}
	
	public void addToList(final Item item)
	{
		listItems.add(item);
	}
	
	public boolean gridContains(final VersionedModel object)
	{
        // Matches by uid regardless of item kind and skips null entries; listContains works the
        // same way on the list.
        return FluentIterable.from(gridItems).anyMatch(new Predicate<Item>() {
            @Override
            public boolean apply(Item input) {
                return input != null && input.getUid() == object.uid;
            }
         });
	}

    public boolean listContains(final VersionedModel object)
	{
        return FluentIterable.from(listItems).anyMatch(new Predicate<Item>() {
            @Override
            public boolean apply(Item input) {
                return input != null && input.getUid() == object.uid;
            }
         });
	}

	public void setProfileImageFile(File file)
	{
		profileImageFile = file;
	}
	
	@JsonIgnore
	public File getProfileImageFile()
	{
		return profileImageFile;
	}
	
	/**
	 * Saves the whole scrapbook at once, as setPrivateId and setShareUrl also do; setProfileUser
	 * and setProfileLocation do not save.
	 */
	public void setPublicId(String id)
	{
		publicId = id;
		AMScrapbook.saveScrapbook(this);
	}
	
	@JsonIgnore
	public String getPublicId()
	{
		return publicId;
	}
	
	public void setPrivateId(String id)
	{
		privateId = id;
		AMScrapbook.saveScrapbook(this);
	}

	@JsonIgnore
	public String getPrivateId()
	{
		return privateId;
	}
	
	public void setProfileUser(String authorName)
	{
		profileUser = authorName;
	}
	
	@JsonIgnore
	public String getProfileUser()
	{
		return profileUser;
	}

    public void setProfileLocation(String authorLocation)
	{
		profileLocation = authorLocation;
	}

	@JsonIgnore
	public String getProfileLocation()
	{
		return profileLocation;
	}

	public void setShareUrl(String url)
	{
		shareUrl = url;
		AMScrapbook.saveScrapbook(this);
	}

	@JsonIgnore
	public String getShareUrl()
	{
		return shareUrl;
	}

	/**
	 * Typed accessors over the stored preferences, created once through Preferences.create into
	 * the pref field.
	 */
	interface Pref
	{
		SharedPreferences get();

        Set<String> queuedScrapbooks();

		/**
		 * Returns the recorded photo id for a path, and callers treat an empty value as not
		 * uploaded; every caller here passes null as the first argument.
		 */
		String isScrapbookPhotoUploaded(String photoId, String filepath);

		void setIsScrapbookPhotoUploaded(String photoId, String filepath);

        void setQueuedScrapbooks(Set<String> indexes);

        Set<String> queuedEmails();

        void setQueuedEmails(Set<String> indexes);

		AMScrapbook scrapbook();

		void setScrapbook(AMScrapbook scrapbook);
	}
}
