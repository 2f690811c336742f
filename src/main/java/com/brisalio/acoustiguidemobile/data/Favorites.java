package com.brisalio.acoustiguidemobile.data;

import android.content.SharedPreferences;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Sets;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.Stop;
import com.brisalio.autour.db.VersionedModel;
import com.brisalio.util.Debug;
import com.brisalio.util.Preferences;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A utility class for managing user favorites.
 */
public abstract class Favorites {

    /**
     * A Favorites listener. Register with {@code Favorites.registerListener}.
     * Note that the client registering the listener should maintain
     * a strong reference to the listener object, since a weak reference
     * is stored internally.
     */
    public interface FavoritesListener {
        /**
         * Called when a favorite's status has changed.
         * @param favorite The VersionedModel object whose favorite
         *                 status has changed.
         * @param isFavorite {@code true} if favorite was flagged as
         *                    a favorite, {@code false} if it was
         *                    removed from being a favorite.
         */
        public void onFavoriteChanged(VersionedModel favorite, boolean isFavorite);
    }

    /**
     * Weak references to the registered {@code FavoritesListener}
     * instances.
     */
    private static final Set<WeakReference<FavoritesListener>> listeners = Sets.newHashSet();
    /**
     * The same listener registered twice is stored twice, because WeakReference compares by
     * identity, so it will be called twice.
     */
    public static void registerListener(FavoritesListener listener) {
        listeners.add(new WeakReference<FavoritesListener>(listener));
    }

    /**
     * Remove a FavoritesListener from being called from future
     * favorite change events.
     * @param listener The {@code FavoritesListener} to be removed.
     */
    public static void unregisterListener(FavoritesListener listener) {
        // Removes every entry for this listener, and also prunes entries whose referents were
        // already collected.
        Iterator<WeakReference<FavoritesListener>> it = listeners.iterator();
        while (it.hasNext()) {
            FavoritesListener l = it.next().get();
            if (l == null || l == listener)
                it.remove();
        }
    }

    /**
     * Get a list of all favorites.
     * @param t The {@code VersionedModel} object class we want
     *          @{code Favorites} of.
     * @param <T> The {@code VersionedModel} type.
     * @return A list of objects representing all favorited
     *          objects.
     */
    public static <T extends VersionedModel> List<T> listFavorites(final Class<T> t) {
        return FluentIterable.from(listFavoriteIDs())
                .filter(new Predicate<Long>() {
                    @Override
                    public boolean apply(Long id) {
                        // Exact class match only, so favorites of subclasses of t are not
                        // returned.
                        return Datastore.typeFor(id) == t;
                    }
                })
                .transform(new Function<Long, T>() {
                    @Override
                    public T apply(Long id) {
                        return Datastore.getVersionById(id, t);
                    }
                })
                .toList();
    }

    /**
     * Get a list of all favorites object IDs.
     * @return A list of favorited objects.
     */
    public static List<Long> listFavoriteIDs() {
        ImmutableList.Builder<Long> builder = ImmutableList.builder();
        // The preferences hold other keys too. Only true Boolean values count, and keys starting
        // with "favorite" are excluded. Un-favorited ids stored as false are skipped.
        for (Map.Entry<String, ?> entry : pref.get().getAll().entrySet()) {
            if (entry.getValue() instanceof Boolean && (Boolean)entry.getValue() && !entry.getKey().startsWith("favorite")) {
                try {
                    // Keys are expected to be the decimal uid. Anything else is logged and
                    // skipped.
                    builder.add(Long.valueOf(entry.getKey()));
                } catch (NumberFormatException e) {
                    Debug.print("WARNING: An invalid Favorites key was found: " + entry.getKey());
                }
            }
        }
        return builder.build();
    }

    /**
     * Flag an object as a favorite if it is not, or flag
     * the object as a non-favorite if is is already.
     * @param object The object to flag as a favorite,
     *               since whether the object is a favorite
     *               is toggled.
     * @return {@code true} if the object was flagged as
     *          a favorite, {@code false} if it was flagged
     *          as not a favorite.
     */
    public static boolean toggleFavorite(VersionedModel object) {
        final boolean isNowFavorite = !isFavorite(object);

        // The preference is written before listeners run, so a listener calling isFavorite sees
        // the new state.
        pref.set(isNowFavorite, object.uid);

        // Listeners are called on the caller's thread. A copy of the set is iterated, so
        // registering or unregistering inside a callback is allowed.
        for (WeakReference<FavoritesListener> ref : ImmutableList.copyOf(listeners)) {
            FavoritesListener l = ref.get();
            if (l != null)
                l.onFavoriteChanged(object, isNowFavorite);
            else
                listeners.remove(ref);
        }

        return isNowFavorite;
    }

    /**
     * Check if an object is flagged as a favorite or not.
     * @param object The object to check favorite status.
     * @return {@code true} if the given object is flagged
     *          as a favorite, {@code false} otherwise.
     */
    public static boolean isFavorite(VersionedModel object) {
        return pref.get(false, object.uid);
    }

    /**
     * Clears the favorites (only stops).
     */
    public static void clearFavorites() {
        // Only Stop favorites are cleared, and each one notifies the listeners. listFavorites
        // returns a copy, so toggling inside the loop does not disturb it.
        for (Stop stop : listFavorites(Stop.class)) {
            Favorites.toggleFavorite(stop);
        }
    }

    /**
     * The key format used by get/set comes from this generated Pref. listFavoriteIDs depends on it
     * being the uid as a decimal string.
     */
    private static final Pref pref = Preferences.create(Pref.class);
    interface Pref {
        SharedPreferences get();
        boolean get(boolean defaultValue, long uid);
        void set(boolean favorite, long uid);
    }
}
