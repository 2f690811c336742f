/*
 * Base for dialogs drawn inside the shared GrowingBackgroundDialog. show makes that background
 * visible, lets the subclass fill it through ensureView, then marks this dialog visible. hide
 * clears the content but leaves the background in place.
 */
package com.brisalio.acoustiguidemobile.loader;

import android.content.Context;

import com.brisalio.autour.LoaderMediator;
import com.brisalio.autour.dialogs.DialogListener;
import com.brisalio.autour.dialogs.IAutourDialog;

public abstract class AGMDialog implements IAutourDialog {

    protected boolean visible = false;
    protected DialogListener listener;
    /**
     * A string tag naming the dialog's purpose, such as "download-failed", not an Android Context.
     */
    protected String context;

    protected AGMDialog(DialogListener listener, String context) {
        super();
        this.listener = listener;
        this.context = context;
    }

    @Override
    public void show() {
        show(LoaderMediator.getActivityContext());
    }

    public void show(Context context) {
        GrowingBackgroundDialog d = GrowingBackgroundDialog.ensureVisible(context);
        ensureView(d);
        d.show();
        visible = true;
    }

    @Override
    public void hide() {
        GrowingBackgroundDialog d = GrowingBackgroundDialog.get();
        if (d != null)
            d.hideContent();
        visible = false;
    }

    @Override
    public boolean isVisible() {
        // The flag alone is not enough; this returns false once the shared background has been
        // destroyed elsewhere.
        return (visible && (GrowingBackgroundDialog.get() != null));
    }

    @Override
    public String getContext() {
        return context;
    }

    protected abstract void ensureView(GrowingBackgroundDialog dialog);

}
