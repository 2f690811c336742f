package com.brisalio.share;

import android.view.View;

/**
 * A sign-in or a post under way with a provider.
 */
public interface IShareOperation {

    /** After a cancel the listener hears nothing more of the operation. */
    void cancel();

    /**
     * Shows the views an operation needs (a sign-in page) and hears how it ends.
     */
    interface Listener {
        void showViewForShareOperation(IShareOperation operation, View view);
        void hideViewForShareOperation(IShareOperation operation, View view);
        void shareOperationSucceeded(IShareOperation operation);
        /** The message is for the user; null when the provider gives none. */
        void shareOperationFailed(IShareOperation operation, String message);
    }
}
