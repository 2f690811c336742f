/*
 * Works out which bundles of a pack still need work, fetches or relates them in parallel, then
 * builds a DownloadSet for the pack. run reads the complete bundles from the bundle table, split
 * into this pack and others, and the hashes of every fetched row. It then picks bundles from two
 * pack lookups and queues each unfetched one on the shared thread pool. Every queued operation
 * registers with one BundleDownloadToken, which counts outstanding work and keeps the first
 * failure. run waits on that token and reports either the failure or the finished set to the
 * delegate.
 */
package com.brisalio.autour.loader;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import com.brisalio.autour.db.Application;
import com.brisalio.autour.db.BinarySnapshotV3;
import com.brisalio.autour.db.Bundle;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.Pack;
import com.brisalio.autour.db.SnapshotItem;
import com.brisalio.network.DownloadSet;
import com.brisalio.network.WebConnection;
import com.brisalio.threading.ThreadUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * Operation to calculate a download set for the given pack.
 * Any bundles not downloaded yet are downloaded and inserted into the database before it creates the DownloadSet.
 */
public class CalculateDownloadOperation extends Operation {
    private Application application;
    private Pack pack;
    private String language;

    private Delegate delegate;

    public CalculateDownloadOperation(Application application, Pack pack, String language) {
        this.application = application;
        this.pack = pack;
        this.language = language;
    }

    /**
     * Results arrive through success; failure codes arrive through the inherited failed method.
     */
    public interface Delegate extends NetworkOperation.Delegate {
        void success(DownloadSet downloadSet);
    }

    public void setDelegate(Delegate delegate) {
        this.delegate = delegate;
    }

    @Override
    public void run() {
        // A null pack reports ResponseFormatError at once and starts no work.
        if (pack == null) {
            if (delegate != null) delegate.failed(NetworkOperation.FailureCode.ResponseFormatError);
            return;
        }

        SQLiteDatabase db = Datastore.sharedConnection();

        // map of bundle name to bundle hash
        HashMap<String, String> downloadedBundlesInPack = new HashMap<String, String>();
        // any completed bundle on the device not in the current pack
        HashMap<String, String> downloadedBundles = new HashMap<String, String>();
        // Only complete rows with a non-empty name and hash are kept. Rows from this pack are
        // keyed by name, so a later row with the same name replaces an earlier one.
        Cursor cursor = db.rawQuery("SELECT bundle_hash, name, pack_id FROM bundle WHERE complete = 1", null);
        try {
            while (cursor.moveToNext()) {
                String bundleHash = cursor.getString(0),
                        bundleName = cursor.getString(1);
                long packId = cursor.getLong(2);
                if (TextUtils.isEmpty(bundleName)) continue;
                if (TextUtils.isEmpty(bundleHash)) continue;

                if (pack.getPackID() == packId) {
                    downloadedBundlesInPack.put(bundleName, bundleHash);
                } else {
                    downloadedBundles.put(bundleName, bundleHash);
                }
            }
        } finally {
            cursor.close();
        }

        // fetched bundle hashes
        ArrayList<String> fetchedBundles = new ArrayList<String>();
        // Hashes of fetched rows from any pack. A bundle whose hash is listed here can reuse
        // stored entries instead of being downloaded.
        cursor = db.rawQuery("SELECT bundle_hash FROM bundle WHERE fetched = 1", null);
        try {
            while (cursor.moveToNext()) {
                String bundleHash = cursor.getString(0);
                if (!TextUtils.isEmpty(bundleHash))
                    fetchedBundles.add(bundleHash);
            }
        } finally {
            cursor.close();
        }

        final ArrayList<Bundle> bundles = new ArrayList<Bundle>();
        final ArrayList<Bundle> downloadBundles = new ArrayList<Bundle>();
        // First pass: a bundle in the device language whose hash is not already complete in this
        // pack is both processed (bundles) and added to the final set (downloadBundles).
        for (Bundle bundle : pack.lookupBundles(true)) {
            if (bundle.getLanguages().contains(Datastore.get_language())
                    && !TextUtils.isEmpty(bundle.getHash())) {
                if (downloadedBundlesInPack.containsValue(bundle.getHash())) continue;

                downloadBundles.add(bundle);
                bundles.add(bundle);
            }
        }
        for (Bundle bundle : pack.lookupBundles(false)) {
            // Second pass: a bundle outside the device language is skipped unless the application
            // caches everything.
            if (!application.shouldCacheAll() && !bundle.getLanguages().contains(Datastore.get_language())) continue;

            // if we have a bundle with the same name but different hash in our current pack
            // then it is included in the download set
            if (!TextUtils.isEmpty(bundle.getName()) &&
                    downloadedBundlesInPack.containsKey(bundle.getName()) &&
                    !TextUtils.isEmpty(bundle.getHash()) &&
                    !(bundle.getHash().equals(downloadedBundlesInPack.get(bundle.getName())))) {
                // Example: this pack holds complete bundle "a" with hash h1, and the pack now
                // lists "a" with h2. Then "a" joins downloadBundles, and because h2 is not a
                // complete hash in the pack it also joins bundles below.
                downloadBundles.add(bundle);
            }

            // if we've already fetched the bundle, we don't need to any work to "download" it for this pack
            if (TextUtils.isEmpty(bundle.getHash()) || downloadedBundlesInPack.containsValue(bundle.getHash())) continue;
            bundles.add(bundle);
        }

        // Each sub-operation's constructor calls opBegin, so the count is raised before the task
        // reaches the pool. With no tasks the count stays 0 and isComplete is true at once.
        BundleDownloadToken token = new BundleDownloadToken();
        Executor threadpool = ThreadUtil.threadpool;
        for (Bundle bundle : bundles) {
            // Bundles already marked fetched need no work.
            if (bundle.isFetched()) continue;
            Runnable op;
            // A hash that matches a fetched row is related locally; any other hash is downloaded
            // from the bundle URL.
            if (fetchedBundles.contains(bundle.getHash())) {
                op = new BundleRelateOperation(bundle, token);
            } else {
                op = new BundleDownloadOperation(bundle, token);
            }
            threadpool.execute(op);
        }

        // The loop ends when the last opComplete wakes the notifier, or on cancel. After a cancel
        // with work still outstanding, isComplete is false and no delegate callback is made.
        while (!token.isComplete() && !isCancelled()) {
            waitAndCheckComplete();
        }

        if (token.isComplete()) {
            // The first failure recorded by any sub-operation aborts with that code.
            if (token.getBundleCode() != NetworkOperation.FailureCode.OK) {
                if (delegate != null) delegate.failed(token.getBundleCode());
                return;
            }
            // Base set from the pack snapshot. The first predicate accepts every item and the
            // second rejects every item.
            DownloadSet set = DownloadSet.fromSnapshot(Datastore.get_snapshot(pack.getPackID()),
                    new DownloadSet.IDownloadPred() {
                        @Override
                        public boolean shouldDownload(SnapshotItem item) {
                            return true;
                        }
                    }, new DownloadSet.IDownloadPred() {
                @Override
                public boolean shouldDownload(SnapshotItem item) {
                    return false;
                }
            });

            for (Bundle bundle : downloadBundles) {
                // Each changed bundle adds its own set. When caching everything the language
                // passed is null, otherwise it is the operation's language; null results are
                // skipped.
                DownloadSet bundleSet = bundle.calculateDownloadSet(application.shouldCacheAll() ? null : language);
                if (bundleSet != null) {
                    set.appendSet(bundleSet);
                }
            }

            if (delegate != null) delegate.success(set);
        }
    }

    /**
     * Shared by all sub-operations. opCount is operations begun minus operations completed,
     * bundleCode keeps the first failure, and cancellation is read from the enclosing operation.
     */
    private class BundleDownloadToken implements NetworkOperation.Delegate {
        private int opCount; // count of outstanding operations

        private NetworkOperation.FailureCode bundleCode = NetworkOperation.FailureCode.OK;

        public boolean isCancelled() {
            return CalculateDownloadOperation.this.isCancelled();
        }

        /**
         * Return true if all operations have completed
         */
        public synchronized boolean isComplete() {
            return this.opCount <= 0;
        }

        /**
         * @return The failure code of the first failed operation, or OK
         */
        public NetworkOperation.FailureCode getBundleCode() {return bundleCode;}

        // Public operations below are thread-safe using synchronized

        public synchronized void opBegin() {
            this.opCount++;
        }

        public synchronized void opComplete() {
            this.opCount--;
            // Wakes the waiting run loop only when the count reaches exactly zero.
            if (this.opCount == 0) CalculateDownloadOperation.this.getNotifier().wakeUp();
        }

        @Override
        public synchronized void failed(NetworkOperation.FailureCode code) {
            // Later failures are ignored, so the first reported code wins.
            if (bundleCode == NetworkOperation.FailureCode.OK) {
                bundleCode = code;
            }
        }

        /**
         * Returns [param] if and only if the token has not been cancelled; else, returns false.
         */
        public boolean checkSuccess(boolean success) {
            return success && !isCancelled();
        }

    }

    /**
     * Gives a bundle the entries of another fetched row with the same hash, without a network
     * request.
     */
    private static class BundleRelateOperation extends Operation {
        private Bundle bundle;
        private BundleDownloadToken token;

        public BundleRelateOperation(Bundle bundle, BundleDownloadToken token) {
            this.bundle = bundle;
            this.token = token;

            // Counts itself on the token before being queued. The outer finally in run releases
            // the count.
            token.opBegin();
        }

        @Override
        public void run() {
            // Opens its own connection, which the outer finally closes after opComplete.
            final SQLiteDatabase db = Datastore.newConnection();
            try {
                boolean bundleCompleted = false;
                long existingBundleID = -1, existingPackID = -1;
                // In SQLite the plain columns next to MAX(complete) come from the row holding the
                // maximum, so a complete source row is preferred when one exists.
                Cursor cursor = db.rawQuery("SELECT MAX(complete), bundle_id, pack_id FROM " +
                        "bundle WHERE bundle_hash = ? AND fetched = 1 AND bundle_id != ?",
                        new String[]{bundle.getHash(), String.valueOf(bundle.getBundleID())});
                if (cursor.moveToFirst()) {
                    bundleCompleted = cursor.getInt(0) > 0;
                    existingBundleID = cursor.getLong(1);
                    existingPackID = cursor.getLong(2);
                }
                cursor.close();
                // The exception still passes through the outer finally, so the token count is
                // released and the connection closed.
                if (existingBundleID < 0 || existingPackID < 0) {
                    throw new RuntimeException("No existing fetched bundle to relate for bundle: " + bundle.getHash());
                }

                // Starts as false if the operation is already cancelled.
                boolean success = token.checkSuccess(true);

                db.beginTransaction();
                try {
                    SQLiteStatement stmt = db.compileStatement("INSERT INTO bundle_entry (id, version_id, bundle_id) VALUES (?, ?, ?)");
                    // Copies each entry of the source bundle into bundle_entry under this bundle's
                    // id. A failed insert stops the copy.
                    List<SnapshotItem> items = Bundle.snapshotItemsForBundleId(db, existingPackID, existingBundleID);
                    for (SnapshotItem item : items) {
                        stmt.bindLong(1, item.uid);
                        stmt.bindLong(2, item.version_id);
                        stmt.bindLong(3, bundle.getBundleID());
                        if (stmt.executeInsert() < 0) {
                            success = false;
                            break;
                        }
                    }
                    cursor.close();
                    success = token.checkSuccess(success);
                    if (success) {
                        // Loads the copied items into this bundle's pack snapshot only if every
                        // insert succeeded and no cancel happened.
                        success = Datastore.load_snapshot_entries(bundle.getPackID(), items);
                    }

                    // The row is marked fetched, and complete only if the source was complete. If
                    // anything failed or was cancelled, endTransaction rolls back every insert.
                    if (token.checkSuccess(success)) {
                        db.execSQL("UPDATE bundle SET fetched = 1, complete = ? WHERE bundle_id = ?",
                                new Object[]{bundleCompleted ? 1 : 0, bundle.getBundleID()});
                        db.setTransactionSuccessful();
                    }
                } finally {
                    db.endTransaction();
                }
            } finally {
                token.opComplete();
                db.close();
            }
        }
    }

    /**
     * Downloads the bundle URL and stores the response as snapshot entries and bundle_entry rows.
     * The token is also its delegate, so failures during fetchURL are recorded on it.
     */
    private static class BundleDownloadOperation extends NetworkOperation {

        private Bundle bundle;
        private BundleDownloadToken token;

        public BundleDownloadOperation(Bundle bundle, BundleDownloadToken token) {
            this.bundle = bundle;
            this.token = token;
            setDelegate(token);
            token.opBegin();
        }

        @Override
        public void run() {
            try {
                fetchURL(bundle.getBundleURL());
            } finally {
                // The count drops in finally, so it is released even when fetchURL throws.
                token.opComplete();
            }
        }

        @Override
        protected FailureCode handleResponse(WebConnection.Response response) {
            // Cancellation is reported as ResponseFormatError.
            if (token.isCancelled()) return FailureCode.ResponseFormatError;

            // The response is loaded into the pack snapshot first. If that fails, no rows are
            // written and ResponseFormatError is returned.
            if (Datastore.load_snapshot_entries(bundle.getPackID(), response.data)) {
                if (token.isCancelled()) return FailureCode.ResponseFormatError;

                // The same bytes are parsed as a BinarySnapshotV3 to list each item. One
                // SnapshotItem is reused for every row.
                BinarySnapshotV3 bsnap = new BinarySnapshotV3(response.data);
                BinarySnapshotV3.ItemIterator iter = bsnap.snapshotIterator();
                SnapshotItem item = new SnapshotItem();

                SQLiteDatabase db = Datastore.newConnection();
                try {
                    db.beginTransaction();
                    SQLiteStatement stmt = db.compileStatement("INSERT INTO bundle_entry (id, version_id, bundle_id) VALUES (?, ?, ?)");
                    while (iter.hasNext()) {
                        iter.loadNext(item);
                        stmt.bindLong(1, item.uid);
                        stmt.bindLong(2, item.version_id);
                        stmt.bindLong(3, bundle.getBundleID());
                        stmt.execute();
                    }

                    // Returning here skips setTransactionSuccessful, so endTransaction in finally
                    // rolls back the inserted rows.
                    if (token.isCancelled()) return FailureCode.ResponseFormatError;

                    db.execSQL("UPDATE bundle SET fetched = 1 WHERE bundle_id = ?", new Object[]{bundle.getBundleID()});

                    db.setTransactionSuccessful();
                    return FailureCode.OK;
                } catch (Exception e) {
                    // Any exception rolls back the transaction and leads to ResponseFormatError
                    // below.
                    e.printStackTrace();
                    // we fall through to the code below
                } finally {
                    db.endTransaction();
                    db.close();
                }
            }
            return FailureCode.ResponseFormatError;
        }
    }

}
