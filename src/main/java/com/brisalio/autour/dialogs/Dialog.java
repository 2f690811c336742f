package com.brisalio.autour.dialogs;

import android.content.DialogInterface;

/**
 * An IAutourDialog drawn as a plain Android dialog, which a subclass builds in create(). The
 * listener hears of each dismissal by the user; hide() dismisses without telling it.
 */
public abstract class Dialog implements IAutourDialog
{
    protected final DialogListener listener;
    protected final String context;
    private android.app.Dialog dialog = null;

    protected Dialog(DialogListener listener, String context)
    {
        this.listener = listener;
        this.context = context;
    }

    protected abstract android.app.Dialog create();

    @Override
    public void show()
    {
        if (dialog == null)
        {
            final android.app.Dialog created = create();
            created.setOnDismissListener(new DialogInterface.OnDismissListener()
            {
                @Override
                public void onDismiss(DialogInterface d)
                {
                    // hide() clears the field first, so only the user's dismissal gets here with
                    // the dialog still current.
                    if (dialog == created)
                    {
                        dialog = null;
                        listener.dialogWasDismissed(Dialog.this);
                    }
                }
            });
            dialog = created;
        }
        dialog.show();
    }

    @Override
    public void hide()
    {
        android.app.Dialog d = dialog;
        dialog = null;
        if (d != null)
        {
            d.dismiss();
        }
    }

    @Override
    public boolean isVisible()
    {
        return dialog != null && dialog.isShowing();
    }

    @Override
    public String getContext()
    {
        return context;
    }
}
