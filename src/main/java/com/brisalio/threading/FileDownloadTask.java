/*
 * Fetches the file behind a FileVersion into its local path when that path does not exist yet, as
 * a MailboxTask whose result is the File. The version comes straight from the caller or is looked
 * up in Datastore by uid or name. setupEvent requests the blob address, tagged with the local
 * path, and returns the mailbox that will receive the response. onMailReceived then resolves the
 * file, runs the subclass hook and completes the future.
 */
package com.brisalio.threading;

import android.os.Handler;
import android.util.Log;

import com.brisalio.autour.Hosts;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.FileVersion;
import com.brisalio.network.WebConnection;
import com.brisalio.network.WebConnectionManager;
import com.brisalio.util.Platform;

import java.io.File;

public abstract class FileDownloadTask extends MailboxTask<WebConnection.Response, File> {
    protected abstract void onFileDownloaded(File f);

    private FileVersion fileVersion;
    private File file;

    public FileDownloadTask(Handler handler, FileVersion fv) {
        super(handler);
        fileVersion = fv;
    }

    public FileDownloadTask(Handler handler, long uid) {
        super(handler);
        fileVersion = Datastore.get_file(uid);
    }

    public FileDownloadTask(Handler handler, String name) {
        super(handler);
        fileVersion = Datastore.get_file(name);
    }

    @Override
    protected Mailbox<WebConnection.Response> setupEvent(Notifier notifier) {
        if (fileVersion != null) {
            file = Platform.getFile(fileVersion.get_path());
        }
        // A null path result, or a file already on disk, skips the download and yields a null
        // mailbox.
        if (file != null && !file.exists()) {
            // Cleared so that a failed or empty response leaves the hook and the future with null
            // rather than the missing file.
            file = null;
            Mailbox<WebConnection.Response> mailbox = new Mailbox<WebConnection.Response>(notifier);
            String fileUrl = Hosts.address_for_blob(fileVersion.uid, fileVersion.version_id);
            WebConnection.Request req = new WebConnection.Request(mailbox, fileUrl);
            req.setFilename(fileVersion.get_path());
            Log.i("download", "fetching " + fileVersion.name + " -> " + fileVersion.get_path());
            if (!WebConnectionManager.sendRequest(req)) {
                return null;
            }

            return mailbox;
        }
        return null;
    }

    @Override
    protected boolean onMailReceived(WebConnection.Response mail) {
        if (mail != null && mail.getResult() == WebConnection.ConnectionStatus.SUCCESS) {
            Log.i("download", "fetched successfully!");
            if (fileVersion != null) {
                file = Platform.getFile(fileVersion.get_path());
            }
        }
        onFileDownloaded(file);
        future.set(file);
        return true;
    }
}
