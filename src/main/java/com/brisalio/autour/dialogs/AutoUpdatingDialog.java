package com.brisalio.autour.dialogs;

import android.app.ProgressDialog;

import com.brisalio.acoustiguidemobile.S;
import com.brisalio.autour.LoaderMediator;

/**
 * Shown while the content updates by itself; the loader hides it when the update is done.
 */
public class AutoUpdatingDialog extends Dialog
{
    public AutoUpdatingDialog(DialogListener listener, String context)
    {
        super(listener, context);
    }

    @Override
    protected android.app.Dialog create()
    {
        ProgressDialog dialog = new ProgressDialog(LoaderMediator.getActivityContext());
        dialog.setIndeterminate(true);
        dialog.setMessage(S.DOWNLOADING_DOTS());
        dialog.setCancelable(false);
        return dialog;
    }
}
