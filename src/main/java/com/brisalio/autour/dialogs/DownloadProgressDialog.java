package com.brisalio.autour.dialogs;

import android.app.ProgressDialog;

import com.brisalio.acoustiguidemobile.S;
import com.brisalio.autour.LoaderMediator;

/**
 * A progress bar over the bytes downloaded, in kilobytes. The user can't close it; the loader
 * hides it when the download ends.
 */
public class DownloadProgressDialog extends Dialog implements IAutourDialog.Download
{
    private ProgressDialog dialog;

    public DownloadProgressDialog(DialogListener listener, String context)
    {
        super(listener, context);
    }

    @Override
    protected android.app.Dialog create()
    {
        dialog = new ProgressDialog(LoaderMediator.getActivityContext());
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialog.setMessage(S.DOWNLOADING_DOTS());
        dialog.setProgressNumberFormat(null);
        dialog.setCancelable(false);
        return dialog;
    }

    @Override
    public void setDownloaded(long downloaded, long total)
    {
        if (dialog != null)
        {
            dialog.setMax((int)(total / 1024));
            dialog.setProgress((int)(downloaded / 1024));
        }
    }
}
