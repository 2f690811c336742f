/*
 * Adapts LoaderMediator to this app's dialogs. Message, progress and option dialogs are built
 * lazily through DialogCreator, with titles chosen from the context tag. The
 * GrowingBackgroundDialog is shown, switched to a wait layout or destroyed as loader dialogs come
 * and go and as the activity pauses. The class also resets rental devices on charging, flags
 * purchase support on pack list requests, forwards application record updates to the activity on
 * its UI thread, and pops in-app alerts after a resume from sleep.
 */
package com.brisalio.acoustiguidemobile.loader;

import android.text.TextUtils;

import com.google.common.collect.ImmutableMap;
import com.brisalio.acoustiguidemobile.R;
import com.brisalio.acoustiguidemobile.S;
import com.brisalio.acoustiguidemobile.controller.AGMLoaderMediatorDelegate;
import com.brisalio.acoustiguidemobile.data.InAppAlerts;
import com.brisalio.acoustiguidemobile.data.PermissionUtil;
import com.brisalio.autour.Autour;
import com.brisalio.autour.AutourActivityBase;
import com.brisalio.autour.AutourApp;
import com.brisalio.autour.LoaderMediator;
import com.brisalio.autour.db.Application;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.dialogs.IAutourDialog;
import com.brisalio.autour.dialogs.OptionDialogParams;

import java.util.Map;

public class AGMLoaderMediator extends LoaderMediator {

    /**
     * Maps a context tag to a dialog title. Unknown tags get null. The three language tags also
     * get null while the datastore language is null or empty.
     */
    protected String titleFromContext(String context) {
        if ("admin-dialog".equals(context))
            return S.DIALOG_TITLE_SELECT_PACK();
        else if ("confirm-dialog-mandatory".equals(context) || "confirm-dialog-optional".equals(context))
            return S.DIALOG_TITLE_DOWNLOAD();
        else if ("retry-dialog".equals(context))
            return S.DIALOG_TITLE_FAILED();
        else if (!TextUtils.isEmpty(Datastore.get_language()) &&
                ("language-dialog".equals(context)
                        || "language-change-optional-dialog".equals(context)
                        || "language-change-mandatory-dialog".equals(context)))
            return S.DIALOG_TITLE_LANGUAGE();
        else
            return null;
    }

    @Override
    protected void showMessageDialog(final String context, final String text, final String... buttons) {
        showDialog(new DialogCreator(context) {
            @Override
            protected IAutourDialog doCreate() {
                IAutourDialog dialog = new AGMMessageDialog(AGMLoaderMediator.this,
                        context, titleFromContext(context), text, buttons);
                return dialog;
            }
        });
    }

    @Override
    public void showDownloadProgressDialog() {
        // The progress dialog always uses the fixed tag "progress-dialog" rather than a
        // caller-supplied one.
        showDialog(new DialogCreator("progress-dialog") {
            @Override
            protected IAutourDialog doCreate() {
                return new AGMDownloadProgressDialog(AGMLoaderMediator.this, context);
            }
        });
    }

    @Override
    public void setLoadingDialogVisible(boolean visible) {
    }

    @Override
    public void showOptionDialog(final OptionDialogParams params, final String context) {
        showDialog(new DialogCreator(context) {
            @Override
            protected IAutourDialog doCreate() {
                IAutourDialog dialog = new AGMOptionDialog(params, AGMLoaderMediator.this,
                        titleFromContext(context), context);
                return dialog;
            }
        });
    }

    @Override
    protected void onLoaderDialogsComplete() {
        GrowingBackgroundDialog.destroy();
    }

    @Override
    protected void onLoaderDialogShown() {
    }

    /**
     * When a loader dialog hides, the background stays and shows the wait layout; nothing happens
     * if the background is already gone.
     */
    @Override
    protected void onLoaderDialogHidden() {
        GrowingBackgroundDialog d = GrowingBackgroundDialog.get();
        if (d != null)
            d.showContent(R.layout.dialog_wait, null);
    }

    @Override
    protected void hideAutoUpdate() {
    }

    /**
     * Brings up the background for the current activity, then reuses the wait layout from
     * onLoaderDialogHidden.
     */
    @Override
    protected void showAutoUpdate() {
        GrowingBackgroundDialog.ensureVisible(getActivityContext());
        onLoaderDialogHidden();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The background dialog is torn down as soon as the activity pauses, after the parent's
        // pause handling.
        GrowingBackgroundDialog.destroyImmediate();
    }

    @Override
    protected void chargeStateChanged(boolean isPlugged) {
        // Only a rental device that is plugged in while an activity is present triggers the reset.
        if (isPlugged && Datastore.get_active_device().is_rental() && getActivityContext() != null) {
            // a rental device that starts charging is reset
            AutourApp.resetRentalApp();
        }
    }

    @Override
    public Map<String, String> loaderExtraPacklistRequestParameters() {
        // Sent with each pack list request to signal that this app handles purchases.
        return ImmutableMap.of("supports_purchases", "true");
    }

    @Override
    public synchronized void applicationRecordWasUpdated(Application application) {
        final AutourActivityBase activity = getActivityContext();
        // The delegate call is posted to the activity's UI thread, while the parent update runs at
        // once on the calling thread, so the delegate may run after this method returns.
        if (activity instanceof AGMLoaderMediatorDelegate) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((AGMLoaderMediatorDelegate) activity).applicationRecordWasUpdated();
                }
            });
        }
        super.applicationRecordWasUpdated(application);
    }

    @Override
    protected void onResume(AutourActivityBase context) {
        // must check for resume-from-sleep before calling parent's onResume so that value is intact
        final boolean wasSleep = isResumeFromSleep();
        super.onResume(context);

        // The alert pops only when the app has started, the resume followed sleep, and the alert
        // permissions are granted.
        if(Autour.getActivityContext().isAppStarted() && wasSleep
                && PermissionUtil.checkSelfPermissions(Autour.getActivityContext(), PermissionUtil.Type.Alerts)) {
            InAppAlerts.popAlert(Autour.getActivityContext());
        }
    }
}
