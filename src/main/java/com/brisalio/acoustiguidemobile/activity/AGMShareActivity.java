/*
 * Keeps the share screen's dialogs in a single slot. Every request goes through showDialog, which
 * stores a Runnable that builds the dialog and runs it only while the activity is visible;
 * onResume replays the stored Runnable, so a dialog requested while paused appears once the
 * activity returns. A null Runnable tears down the GrowingBackgroundDialog instead. Bottom-state
 * changes map to a success message, a wait dialog or clearing. An error sets errorDisplayed, which
 * keeps the post button hidden and stops later state changes from clearing the error dialog until
 * it is dismissed.
 */
package com.brisalio.acoustiguidemobile.activity;

import android.view.View;

import com.brisalio.acoustiguidemobile.R;
import com.brisalio.acoustiguidemobile.S;
import com.brisalio.acoustiguidemobile.loader.AGMMessageDialog;
import com.brisalio.acoustiguidemobile.loader.GrowingBackgroundDialog;
import com.brisalio.autour.LoaderMediator;
import com.brisalio.autour.dialogs.DialogListener;
import com.brisalio.autour.dialogs.IAutourDialog;
import com.brisalio.share.IShareOperation;
import com.brisalio.share.LoginAndPostActivity;

public class AGMShareActivity extends LoginAndPostActivity {
    @Override
    protected void onResume() {
        super.onResume();
        LoaderMediator.addActivity(this);
        activityIsVisible = true;

        // Replays the last requested dialog, including one requested while the activity was paused
        // or not yet visible.
        if (dialogCreator != null) {
            dialogCreator.run();
        }
    }

    @Override
    protected void onPause() {
        // Only the dialog window is torn down here; dialogCreator stays set, so onResume can build
        // the same dialog again.
        GrowingBackgroundDialog.destroyImmediate();
        activityIsVisible = false;
        super.onPause();
    }

    @Override
    protected void onStop() {
        // Forgets the pending dialog and the error flag, so a stopped activity that comes back
        // starts with no dialog.
        dialogCreator = null;
        errorDisplayed = false;


        LoaderMediator.removeActivity(this);

        super.onStop();
    }

    @Override
    protected boolean shouldLoginBeforeEditor() { return false; }

    /**
     * Last requested dialog builder; null means no dialog should be shown.
     */
    private Runnable dialogCreator = null;
    private boolean errorDisplayed = false;
    private boolean activityIsVisible = false;

    protected void showDialog(Runnable creator) {
        dialogCreator = creator;
        // While the activity is hidden the request is only stored and waits for onResume.
        if (activityIsVisible) {
            if (dialogCreator != null) {
                dialogCreator.run();
            } else {
                GrowingBackgroundDialog.destroy();
            }
        }
    }

    @Override
    protected void setBottomState(final KBottomState bottomStateNew) {
        // Only real transitions are handled, so setting the same state again neither rebuilds the
        // dialog nor touches the post button.
        if (bottomStateNew != bottomState) {
            if (bottomStateNew == KBottomState.MESSAGE) {
                showDialog(new Runnable() {
                    @Override
                    public void run() {
                        AGMMessageDialog dialog = new AGMMessageDialog(new DialogListener() {
                            @Override
                            public void dialogWasDismissed(IAutourDialog dialog) {
                                // Dismissing the success message closes the share screen.
                                AGMShareActivity.this.finish();
                            }
                        }, "share-complete", S.LABEL_SHARING_DIALOG_SUCCESS(), S.SHARE_POST_SUCCESS(), S.LABEL_DONE());
                        dialog.show(AGMShareActivity.this);
                    }
                });
            } else if (bottomStateNew == KBottomState.WAITING) {
                showWaitDialog();
            } else if (!errorDisplayed) {
                showDialog(null);
            }
            // The post button shows only in HIDDEN with no error on screen; for example, HIDDEN
            // while errorDisplayed is true leaves it GONE.
            findViewById(R.id.share_button_post).setVisibility(
                    (bottomStateNew == KBottomState.HIDDEN && !errorDisplayed)
                        ? View.VISIBLE
                        : View.GONE);
            bottomState = bottomStateNew;
        }
    }

    protected void showWaitDialog() {
        showDialog(new Runnable() {
            @Override
            public void run() {
                GrowingBackgroundDialog.ensureVisible(AGMShareActivity.this)
                        .showContent(R.layout.dialog_wait, new GrowingBackgroundDialog.ICancellable() {
                            @Override
                            public void onCancel() {
                                AGMShareActivity.this.finish();
                            }
                        });
            }
        });
    }

    @Override
    protected void showError(final String messageText, final boolean fatal) {
        // A fatal error offers a single button; otherwise button 0 is retry and button 1 is
        // cancel, which is the index checked on dismissal.
        final String[] titles = fatal
                ? new String[]{S.SHARE_OK()}
                : new String[]{S.LABEL_RETRY(), S.CANCEL()};

        // Set before the dialog is requested, so state changes that arrive while the error is
        // pending or shown do not clear it.
        errorDisplayed = true;
        showDialog(new Runnable() {
            @Override
            public void run() {
                AGMMessageDialog dialog = new AGMMessageDialog(new DialogListener() {
                    @Override
                    public void dialogWasDismissed(IAutourDialog dialogArg) {
                        // Clearing the flag first lets the following retry or cancel change
                        // dialogs normally again.
                        errorDisplayed = false;
                        if (fatal) {
                            AGMShareActivity.this.finish();
                        } else {
                            if (((AGMMessageDialog)dialogArg).getSelectedButton() == 0) {
                                AGMShareActivity.this.post();
                            } else {
                                // On cancel the post button is shown directly, since bottomState
                                // may not change and setBottomState would then do nothing.
                                showDialog(null);
                                AGMShareActivity.this.findViewById(R.id.share_button_post).setVisibility(View.VISIBLE);
                            }
                        }
                    }
                }, "share-failed", S.SHARE_ERROR_TITLE(), messageText, titles);
                dialog.show(AGMShareActivity.this);
            }
        });
    }

    @Override
    protected void onShowLogin(boolean animated) { if (animated) showWaitDialog(); }

    @Override
    public void hideViewForShareOperation(IShareOperation operation, View view) {
        // The wait dialog covers the time the operation's view is hidden;
        // showViewForShareOperation clears it again.
        showWaitDialog();
        super.hideViewForShareOperation(operation, view);
    }

    @Override
    public void showViewForShareOperation(IShareOperation operation, View view) {
        showDialog(null);
        super.showViewForShareOperation(operation, view);
    }
}
