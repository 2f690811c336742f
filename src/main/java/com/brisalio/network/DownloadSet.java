/*
 * Builds the list of what a snapshot or bundle still lacks, keyed by item uid and version, with a
 * byte total, and fetches it on one background thread. fromSnapshot, fromBundle and appendSet all
 * go through add, which drops what is already stored and counts sizes once per item and kind.
 * queueDownloads hands download to the shared executor, which fetches each entry's model before
 * its file, advances progress and finally marks the set complete or failed. Getters read the
 * counters under the object's lock, while listeners are called outside it.
 */
package com.brisalio.network;

import com.brisalio.autour.Hosts;
import com.brisalio.autour.db.Annotation;
import com.brisalio.autour.db.Bundle;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.FileVersion;
import com.brisalio.autour.db.SiteMap;
import com.brisalio.autour.db.Snapshot;
import com.brisalio.autour.db.SnapshotItem;
import com.brisalio.util.Platform;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The content still to fetch for a snapshot or a bundle: the model JSON of items that have no
 * version row yet, and the bytes of files that are not on disk. queueDownloads fetches them one
 * after another on a background thread, storing models through Datastore and files under their
 * FileVersion paths; the listeners are called on that thread.
 */
public class DownloadSet {
    public interface IDownloadPred {
        boolean shouldDownload(SnapshotItem item);
    }

    public interface IOnDownloadCompleteListener {
        void onDownloadComplete();
    }

    public interface IOnDownloadProgressListener {
        void onDownloadProgress(long bytesDownloaded, long bytesTotal);
    }

    private static final int PAGE = 500;
    /**
     * Static and single-threaded, so the downloads of all sets run one after another in the order
     * they were queued.
     */
    private static final ExecutorService downloader = Executors.newSingleThreadExecutor();

    /**
     * model means the item's JSON must be fetched and stored, file means its bytes must be written
     * to disk; every entry in the map has at least one set, as add returns early otherwise.
     */
    private static class Entry {
        final SnapshotItem item;
        boolean model;
        boolean file;

        Entry(SnapshotItem item) {
            this.item = item;
        }
    }

    /**
     * Keyed by uid_version so an item met twice merges into one entry; insertion order is download
     * order.
     */
    private final Map<String, Entry> entries = new LinkedHashMap<String, Entry>();
    /**
     * Bytes of all wanted models (item.size) plus files (item.content_size); progress counts the
     * same bytes as download passes each entry.
     */
    private long size;
    private long progress;
    private boolean queued;
    private boolean complete;
    private boolean failed;
    private IOnDownloadCompleteListener completeListener;
    private IOnDownloadProgressListener progressListener;

    /** Items of the snapshot: models that modelPred wants and aren't stored, files that filePred wants and aren't on disk. */
    public static DownloadSet fromSnapshot(Snapshot snapshot, IDownloadPred modelPred, IDownloadPred filePred) {
        DownloadSet set = new DownloadSet();
        if (snapshot == null)
            return set;
        // Pages until a short page: with 1200 items the reads at offsets 0, 500 and 1000 return
        // 500, 500 and 200 and the loop stops; with exactly 1000 a third read returns nothing and
        // ends it.
        for (int offset = 0; ; offset += PAGE) {
            List<SnapshotItem> items = Datastore.get_snapshot_items(snapshot.uid, offset, PAGE);
            for (SnapshotItem item : items)
                set.add(item, !item.cached && modelPred.shouldDownload(item), filePred.shouldDownload(item));
            if (items.size() < PAGE)
                break;
        }
        return set;
    }

    /**
     * The bundle's items in the language (all languages when null): every model, and the files
     * when cacheFiles is set, else only the mandatory ones.
     */
    public static DownloadSet fromBundle(Bundle bundle, boolean cacheFiles, String language) {
        DownloadSet set = new DownloadSet();
        for (SnapshotItem item : Bundle.snapshotItemsForBundleId(bundle.getPackID(), bundle.getBundleID())) {
            if (item == null)
                continue;
            // Items with no language, or an empty one, are kept for every language; the others
            // only when they match.
            if (language != null && item.content_language != null && item.content_language.length() > 0
                    && !item.content_language.equals(language))
                continue;
            set.add(item, !Datastore.exists_model(item.uid, item.version_id), cacheFiles || item.mandatory != 0);
        }
        return set;
    }

    private synchronized void add(SnapshotItem item, boolean model, boolean file) {
        // Only file-type items have bytes, and a file already at its FileVersion path is not
        // fetched again.
        file = file && item.type == SnapshotItem.TYPE_FILE && !fileOnDisk(item);
        // A file whose model isn't stored needs the model first, for its path.
        model = model || (file && !Datastore.exists_model(item.uid, item.version_id));
        if (!model && !file)
            return;
        String key = item.uid + "_" + item.version_id;
        Entry entry = entries.get(key);
        if (entry == null) {
            entry = new Entry(item);
            entries.put(key, entry);
        }
        // Each kind is counted once per entry, so adding the same item again, directly or by
        // appendSet, does not grow size; an item added first for its model and later for its file
        // adds item.size, then item.content_size.
        if (model && !entry.model) {
            entry.model = true;
            size += item.size;
        }
        if (file && !entry.file) {
            entry.file = true;
            size += item.content_size;
        }
    }

    private static boolean fileOnDisk(SnapshotItem item) {
        FileVersion fv = Datastore.get_file(item.uid, item.version_id);
        return fv != null && Platform.getFile(fv.get_path()).exists();
    }

    public synchronized void appendSet(DownloadSet other) {
        if (other == null || other == this)
            return;
        List<Entry> others;
        synchronized (other) {
            others = new ArrayList<Entry>(other.entries.values());
        }
        for (Entry e : others)
            add(e.item, e.model, e.file);
    }

    public void setOnDownloadCompleteListener(IOnDownloadCompleteListener listener) {
        completeListener = listener;
    }

    public void setOnDownloadProgressListener(IOnDownloadProgressListener listener) {
        progressListener = listener;
    }

    public synchronized long getDownloadSize() {
        return size;
    }

    public synchronized long getDownloadProgress() {
        return progress;
    }

    public synchronized double getDownloadRatio() {
        // With nothing to fetch the ratio is 1.0 once a run has finished and 0.0 before; otherwise
        // e.g. 300 of 1200 bytes gives 0.25.
        return size == 0 ? (complete ? 1.0 : 0.0) : (double) progress / size;
    }

    /** True when nothing is left to fetch, or everything was fetched without a failure. */
    public synchronized boolean isDownloadComplete() {
        return entries.isEmpty() || (complete && !failed);
    }

    public synchronized boolean hasDownloadFailed() {
        return failed;
    }

    /** Starts the download once; a set already queued or complete is left alone. */
    public synchronized void queueDownloads() {
        // A failed set can be queued again: flags and progress are reset and every entry is walked
        // once more, skipping what the earlier run stored.
        if (queued && !failed)
            return;
        queued = true;
        failed = false;
        complete = false;
        progress = 0;
        downloader.execute(new Runnable() {
            @Override
            public void run() {
                download();
            }
        });
    }

    private void download() {
        List<Entry> todo;
        synchronized (this) {
            // Entries appended after this copy are counted in size but not fetched by this run.
            todo = new ArrayList<Entry>(entries.values());
        }
        Datastore store = new Datastore();
        boolean ok = true;
        try {
            for (Entry entry : todo) {
                SnapshotItem item = entry.item;
                // The model goes first because the file's path comes from its stored FileVersion
                // row, read just below.
                if (entry.model && !Datastore.exists_model(item.uid, item.version_id))
                    ok &= fetchModel(store, item);
                // Progress advances by the counted size whether the model was fetched, already
                // present or failed, so after a run with no appends progress equals size.
                if (entry.model)
                    advance(item.size);
                if (entry.file) {
                    FileVersion fv = Datastore.get_file(item.uid, item.version_id);
                    // Without a FileVersion row, e.g. after a failed model fetch, there is no path
                    // to write to, so the set fails.
                    if (fv == null)
                        ok = false;
                    else if (!Platform.getFile(fv.get_path()).exists())
                        ok &= WebConnection.fetch(Hosts.address_for_blob(item.uid, item.version_id),
                                Platform.getFile(fv.get_path())).getResult() == WebConnection.ConnectionStatus.SUCCESS;
                    advance(item.content_size);
                }
            }
        } finally {
            store.finish();
        }
        // Flags are set before the listener runs, so it already sees isDownloadComplete and
        // hasDownloadFailed updated.
        synchronized (this) {
            failed = !ok;
            complete = true;
        }
        IOnDownloadCompleteListener listener = completeListener;
        if (listener != null)
            listener.onDownloadComplete();
    }

    private void advance(long bytes) {
        long done, total;
        synchronized (this) {
            progress += bytes;
            done = progress;
            total = size;
        }
        IOnDownloadProgressListener listener = progressListener;
        if (listener != null)
            listener.onDownloadProgress(done, total);
    }

    /** Fetches one item's JSON and stores it in the table of its type. */
    private static boolean fetchModel(Datastore store, SnapshotItem item) {
        WebConnection.Response response = WebConnection.fetch(Hosts.address_for_version(item.uid, item.version_id), null);
        if (response.getResult() != WebConnection.ConnectionStatus.SUCCESS)
            return false;
        boolean stored = false;
        store.beginTransaction();
        try {
            JSONObject json = new JSONObject(new String(response.data, "UTF-8"));
            // The type field picks the table: file, map and annotation have their own loaders; any
            // other type, or none, goes to put_version.
            String type = json.optString("type");
            if ("file".equals(type)) {
                FileVersion file = new FileVersion();
                file.prop_load(json);
                stored = store.put_file(file);
            } else if ("map".equals(type)) {
                SiteMap map = new SiteMap();
                map.prop_load(json);
                stored = store.put_map(map);
            } else if ("annotation".equals(type)) {
                Annotation annotation = new Annotation();
                annotation.prop_load(json);
                stored = store.put_annotation(annotation);
            } else {
                stored = store.put_version(json);
            }
        } catch (JSONException e) {
            stored = false;
        } catch (UnsupportedEncodingException e) {
            stored = false;
        } finally {
            // Commits only when the put reported success; a parse error or a false put rolls the
            // transaction back.
            if (stored)
                store.commitTransaction();
            else
                store.rollbackTransaction();
        }
        return stored;
    }
}
