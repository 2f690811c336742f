/*
 * Drives a DownloadSet for one pack and, once the downloads finish without failure, makes that
 * pack the only active one and switches the active snapshot to it. If nothing is left to fetch,
 * run activates the pack at once. Otherwise it shows a progress dialog, queues the downloads and
 * waits, and the completion callback then chooses success or a communication-error failure.
 */
package com.brisalio.autour.loader;

import android.database.sqlite.SQLiteDatabase;

import com.brisalio.autour.LoaderMediator;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.Pack;
import com.brisalio.network.DownloadSet;

public class BeginDownloadOperation extends Operation implements DownloadSet.IOnDownloadCompleteListener, DownloadSet.IOnDownloadProgressListener {
    public interface Delegate extends NetworkOperation.Delegate {
        void success(DownloadSet downloadSet);
    }

    private Delegate delegate;
    private DownloadSet downloadSet;
    private Pack pack;
    
    public BeginDownloadOperation(DownloadSet downloadSet, Pack pack) {
        this.downloadSet = downloadSet;
        this.pack = pack;
    }
    
    public void setDelegate(Delegate delegate) {
        this.delegate = delegate;
    }

    public void run() {
        if (downloadSet.isDownloadComplete()) {
            onSuccess();
        } else {
        	// Notify that the loader will update.
            LoaderMediator.get().loaderWillUpdate();
            LoaderMediator.get().showDownloadProgressDialog();
            // The listeners are registered before queueing, so progress and completion events from
            // the queued downloads reach this operation.
            downloadSet.setOnDownloadProgressListener(this);
            downloadSet.setOnDownloadCompleteListener(this);
            downloadSet.queueDownloads();
            
            waitAndCheckComplete();
            // The dialog is hidden only after waitAndCheckComplete returns.
            LoaderMediator.get().hideDownloadProgressDialog();
        }
    }

    @Override
    public void onDownloadComplete() {
        if (downloadSet.hasDownloadFailed()) {
            onFailure();
        } else {
            onSuccess();
        }
        // markComplete runs only after the success or failure handling has finished.
        markComplete();
    }

    @Override
    public void onDownloadProgress(long bytesDownloaded, long bytestotal) {
        LoaderMediator.get().updateDownloadProgressDialog(bytesDownloaded, bytestotal);
    }

    private void onSuccess() {
        SQLiteDatabase connection = Datastore.newConnection();
        // Both updates run in one transaction, so a half-applied switch cannot leave two active
        // packs or none.
        connection.beginTransaction();
        try {
            connection.execSQL("UPDATE pack SET active = 1 WHERE pack_id = ?", new Object[] { pack.getPackID() });
            connection.execSQL("UPDATE pack SET active = 0 WHERE pack_id != ?", new Object[] { pack.getPackID() });
            connection.setTransactionSuccessful();
        } finally {
            connection.endTransaction();
            connection.close();
        }
        Datastore.set_active_snapshot(Datastore.get_snapshot(pack.getPackID()));
        
        // Notify that the loader is updated.
        LoaderMediator.get().loaderIsUpdated();

        if (delegate != null) {
            delegate.success(downloadSet);
        }
    }

    private void onFailure() {
        if (delegate != null) {
            // Any failed download is reported as a CommunicationError, whatever its cause.
            delegate.failed(NetworkOperation.FailureCode.CommunicationError);
        }
    }
}
