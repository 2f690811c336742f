/*
 * Keeps a cache of DownloadSet objects keyed by tour id and language, builds those sets from each
 * tour's optional bundles, and tells registered listeners about changes on the main thread.
 * prime() clears the cache and visits each datastore tour that has text in the current datastore
 * language, building and storing one set per tour. Completion and progress callbacks on each set
 * schedule listener notifications, and completion also drops idle or finished entries and rebuilds
 * missing ones on a worker thread. deleteTours removes entries, deletes bundle files, then
 * rebuilds the same way. The map is shared between caller and worker threads and every access
 * locks on it; listeners are held weakly.
 */
package com.brisalio.acoustiguidemobile.data;

import android.os.Handler;
import android.os.Looper;
import android.util.Pair;

import com.flurry.android.FlurryAgent;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.brisalio.acoustiguidemobile.S;
import com.brisalio.acoustiguidemobile.loader.AGMMessageDialog;
import com.brisalio.acoustiguidemobile.loader.GrowingBackgroundDialog;
import com.brisalio.autour.LoaderMediator;
import com.brisalio.autour.db.Bundle;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.Pack;
import com.brisalio.autour.db.Tour;
import com.brisalio.autour.dialogs.DialogListener;
import com.brisalio.autour.dialogs.IAutourDialog;
import com.brisalio.network.DownloadSet;
import com.brisalio.network.WebConnectionManager;
import com.brisalio.util.ScheduleOnceTask;
import com.brisalio.util.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.WeakHashMap;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.type.TypeReference;

public class TourDownloader {

    /**
     * Map key pairing a tour id with a language. Equality and hashing come from android.util.Pair,
     * so two Guides with the same id and equal language strings hit the same map entry. A null
     * language throws NullPointerException from checkNotNull.
     */
    private static class Guide extends android.util.Pair<Long, String> {
        public Guide(long id, String language) {
            super(id, Preconditions.checkNotNull(language));
        }
        public long getId() {
            return first;
        }
        public String getLanguage() {
            return second;
        }
    }

    public interface Listener {
        void onTourDownloadStateUpdated(TourDownloader instance);
    }
    public static final String DOWNLOAD_STATUS_COMPLETE = "Complete";
    public static final String DOWNLOAD_STATUS_FAILED = "Failed";

    /**
     * Notifications go through this task, whose scheduleTask posts to a Handler on the main
     * looper, so onTourDownloadStateUpdated runs on the UI thread whichever thread calls
     * schedule().
     */
    private final ScheduleOnceTask notifyListenerTask;
    private final Set<Listener> listeners;
    private final Map<Guide, DownloadSet> guide_to_downloadset;

    public TourDownloader() {
        super();
        final Handler handler = new Handler(Looper.getMainLooper());
        this.notifyListenerTask = new ScheduleOnceTask() {
            @Override
            public void run() {
                notifyListeners();
            }

            @Override
            protected void scheduleTask(Runnable runnable) {
                handler.post(runnable);
            }
        };
        // Backed by a WeakHashMap, so a listener that nothing else references strongly can drop
        // out without removeListener. The set is not thread-safe by itself, hence every access
        // locks on it.
        this.listeners = Collections.newSetFromMap(new WeakHashMap<Listener, Boolean>());
        this.guide_to_downloadset = new HashMap<Guide, DownloadSet>();
    }

    public void addListener(Listener listener) {
        synchronized(listeners) {
            listeners.add(listener);
        }
    }
    public void removeListener(Listener listener) {
        synchronized(listeners) {
            listeners.remove(listener);
        }
    }

    /**
     * Returns null for tour id 0, when downloadable tours are disabled, or when no set is cached
     * yet for the pair, for example while a worker thread is still building it. A null language
     * only throws after both early checks pass.
     */
    public DownloadSet getDownloadSet(long tourId, String language) {
        if ((tourId == 0) || (!AMConfig.isDownloadableToursEnabled()))
            return null;
        Guide guide = new Guide(tourId, language);
        synchronized(guide_to_downloadset) {
            return guide_to_downloadset.get(guide);
        }
    }

    public static List<Bundle> bundlesForTour(Tour tour, String language) {
        return bundlesForTour(tour.uid, language);
    }

    /**
     * Picks from Bundle.availableOptionalBundles() those whose "tour" field equals tourID and
     * whose languages include the given one. Bundles without a "tour" field are skipped, and no
     * match gives an empty list rather than null.
     */
    public static List<Bundle> bundlesForTour(long tourID, String language) {
        List<Bundle> result = new ArrayList<Bundle>();
        for (Bundle bundle : Bundle.availableOptionalBundles()) {
            JsonNode tour = bundle.get("tour");
            if (tour == null)
                continue;
            if (tour.getLongValue() != tourID)
                continue;
            if (!bundle.getLanguages().contains(language))
                continue;
            result.add(bundle);
        }
        return result;
    }

    /**
     * Finds the tour by searching the map for this set, so a set already removed from the map logs
     * nothing. Lock order is this object, then the map. The language parameter is the current
     * datastore language, not the guide's.
     */
    private synchronized void logFlurryEvent(DownloadSet downloadset) {
        Tour tour = null;
        synchronized (guide_to_downloadset) {
            for (Map.Entry<Guide, DownloadSet> entry : guide_to_downloadset.entrySet()) {
                if(entry.getValue().equals(downloadset))
                    tour = Datastore.getVersionById(entry.getKey().getId(), Tour.class);
            }
        }

        if(tour != null) {
            Tour.TourByLanguage localeTour = Util.byLanguage(tour.i18n);
            ImmutableMap<String, String> mp = new ImmutableMap.Builder<String, String>()
                    .put(Flurry.FLURRY_EVENT_DOWNLOAD_TOUR_PARAM_ID, String.valueOf(tour.uid))
                    .put(Flurry.FLURRY_EVENT_DOWNLOAD_TOUR_PARAM_NAME, null != localeTour ? localeTour.title : "")
                    .put(Flurry.FLURRY_EVENT_DOWNLOAD_TOUR_PARAM_LANGUAGE, Datastore.get_language())
                    .build();
            FlurryAgent.logEvent(Flurry.FLURRY_EVENT_DOWNLOAD_TOUR, mp);
        }
    }

    /**
     * Order matters here: entries are removed and listeners notified first, then the bundle files
     * are deleted, then sets are rebuilt so they reflect the deleted files. Rebuilding only covers
     * tours in the current datastore language.
     */
    public void deleteTours(List<Long> tour_ids, String language) {
        synchronized (guide_to_downloadset) {
            for (long tour_id : tour_ids) {
                guide_to_downloadset.remove(new Guide(tour_id, language));
            }
        }
        notifyListenerTask.schedule();

        // Do the actual deletion. A tour downloaded since the app started is marked complete
        // first, as only complete bundles have their files removed.
        Bundle.updateCompleteBundles(Pack.activePackID());
        // The TreeSet merges bundle ids shared by several tours, so each id reaches
        // deleteFilesForBundleIDs once.
        TreeSet<Long> bundle_ids = new TreeSet<Long>();
        for (long tour_id : tour_ids) {
            for (Bundle bundle : bundlesForTour(tour_id, language)) {
                bundle_ids.add(bundle.getBundleID());
            }
        }
        Bundle.deleteFilesForBundleIDs(bundle_ids);

        recache_all_not_downloading();
    }

    /**
     * The first bundle's set becomes the result and later bundles are appended into it. With
     * bundles A and B, the result is A's set plus B's entries. Returns null when no bundle
     * matches, which updateDownloadset treats as nothing to cache.
     */
    public static DownloadSet buildDownloadSet(Tour tour, String language) {
        DownloadSet downloadset = null;
        for (Bundle bundle : bundlesForTour(tour, language)) {
            if (downloadset == null) {
                downloadset = bundle.calculateDownloadSet(language);
            } else {
                downloadset.appendSet(bundle.calculateDownloadSet(language));
            }
        }
        return downloadset;
    }

    /**
     * Drops the cached set for one guide and rebuilds it on a new thread.
     */
    private void recache(final Guide guide) {
        synchronized (guide_to_downloadset) {
            guide_to_downloadset.remove(guide);
        }
        new Thread() {
            @Override
            public void run() {
                updateDownloadset(guide);
            }
        }.start();
    }

    /**
     * Keeps only sets that are mid-download, meaning progress is neither zero nor complete. A set
     * at zero progress is dropped and rebuilt fresh, while a half-done set stays in place with its
     * callbacks still attached.
     */
    private void recache_all_not_downloading() {
        synchronized (guide_to_downloadset) {
            for (Iterator<Map.Entry<Guide, DownloadSet>> it = guide_to_downloadset.entrySet().iterator();it.hasNext();) {
                Map.Entry<Guide, DownloadSet> entry = it.next();
                if (entry.getValue().getDownloadProgress() == 0 || entry.getValue().isDownloadComplete())
                    it.remove();
            }
        }
        // Listeners are notified right after the removal, while getDownloadSet returns null for
        // removed pairs. The worker schedules another notification for each set it adds.
        notifyListenerTask.schedule();
        new Thread() {
            @Override
            public void run() {
                updateMissingDownloadsets();
            }
        }.start();
    }

    /**
     * Clears the map, then runs prime on a new thread, which clears it again before rebuilding.
     */
    private void recache_all() {
        synchronized (guide_to_downloadset) {
            guide_to_downloadset.clear();
        }
        new Thread() {
            @Override
            public void run() {
                prime();
            }
        }.start();
    }

    /**
     * The first check skips the costly build when a set already exists. The build runs unlocked,
     * so another thread may store a set for the same guide meanwhile. The second check before put
     * keeps the first stored set and discards this one.
     */
    private void updateDownloadset(final Guide guide) {
        synchronized(guide_to_downloadset) {
            if (guide_to_downloadset.containsKey(guide))
                return;  // we already have a downloadset
        }
        Tour tour = Datastore.getTour(guide.getId());
        final DownloadSet downloadset = buildDownloadSet(tour, guide.getLanguage());
        if (downloadset != null) {
            // On failure a dialog is posted to the main thread; otherwise an analytics event is
            // logged. Either way, recache_all_not_downloading drops sets with zero progress or a
            // complete download, then rebuilds the missing sets.
            downloadset.setOnDownloadCompleteListener(new DownloadSet.IOnDownloadCompleteListener() {
                @Override
                public void onDownloadComplete() {
                    if (downloadset.hasDownloadFailed()) {
                        Handler     mainHandler = new Handler(Looper.getMainLooper());
                        Runnable myRunnable = new Runnable() {
                            @Override
                            public void run() {
                                String title = S.DIALOG_TITLE_FAILED();
                                String message = S.DOWNLOAD_FAILED();
                                // With no network the dialog uses the no-connection title and a
                                // message that includes the set's formatted download size.
                                if (!WebConnectionManager.hasNetworkConnection()) {
                                    title = S.DOWNLOAD_FAILED_NO_CONNECTION_TITLE();
                                    String size_str = LoaderMediator.formatDownloadSize("%1.0f%s", downloadset.getDownloadSize());
                                    message = String.format(Locale.US, S.DOWNLOAD_FAILED_NO_CONNECTION_MESSAGE(), size_str);
                                }
                                IAutourDialog dialog = new AGMMessageDialog(new DialogListener() {
                                    @Override
                                    public void dialogWasDismissed(IAutourDialog dialog) {
                                        // Dismissing the failure dialog tears down the shared
                                        // background dialog.
                                        GrowingBackgroundDialog.destroy();
                                    }
                                }, "download-failed",
                                        title, message,
                                        S.LABEL_OK());
                                dialog.show();
                            }
                        };
                        mainHandler.post(myRunnable);
                    }
                    else {
                        logFlurryEvent(downloadset);
                    }
                    recache_all_not_downloading();
                    notifyListenerTask.schedule();
                }
            });
            // Each progress callback only schedules a notification; the byte counts are ignored
            // here.
            downloadset.setOnDownloadProgressListener(new DownloadSet.IOnDownloadProgressListener() {
                @Override
                public void onDownloadProgress(long bytesDownloaded, long bytestotal) {
                    notifyListenerTask.schedule();
                }
            });
            synchronized(guide_to_downloadset) {
                if (guide_to_downloadset.containsKey(guide))
                    return;
                guide_to_downloadset.put(guide, downloadset);
            }
            notifyListenerTask.schedule();
        }
    }

    /**
     * Rebuilds synchronously on the calling thread, blocking it until each tour in the datastore
     * has been visited.
     */
    public void prime() {
        synchronized(guide_to_downloadset) {
            guide_to_downloadset.clear();
        }
        updateMissingDownloadsets();
    }

    /**
     * Tours whose i18n map lacks the current datastore language are never cached by this path.
     */
    private void updateMissingDownloadsets() {
        for (Tour tour : Datastore.iterate(new TypeReference<Tour>() {})) {
            if (!tour.i18n.containsKey(Datastore.get_language()))
                continue;
            updateDownloadset(new Guide(tour.uid, Datastore.get_language()));
        }
    }

    /**
     * Copies the set under its lock and calls listeners outside it. A listener can then add or
     * remove listeners during the callback without modifying the set being iterated.
     */
    private void notifyListeners() {
        List<Listener> notifyList;
        synchronized(listeners) {
            notifyList = new ArrayList<Listener>(listeners);
        }
        for (Listener listener : notifyList) {
            listener.onTourDownloadStateUpdated(this);
        }
    }

}
