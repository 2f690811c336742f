package com.brisalio.share;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

/**
 * Shares by e-mail: the post goes to the device's mail app, with its title as the subject. Needs
 * no sign-in.
 */
class EmailProvider implements IShareProvider {
    static final String NAME = "Email";

    private final Activity activity;

    EmailProvider(Activity activity) {
        this.activity = activity;
    }

    @Override
    public boolean isLoggedIn() {
        return true;
    }

    @Override
    public IShareOperation login(IShareOperation.Listener listener) {
        IShareOperation operation = newOperation();
        listener.shareOperationSucceeded(operation);
        return operation;
    }

    @Override
    public IShareOperation post(Post post, IShareOperation.Listener listener) {
        IShareOperation operation = newOperation();
        Intent intent = ShareUtil.intentSend(post.getPostText(NAME),
                post.isPostImageAllowed(NAME) ? post.getPostImage(NAME) : null);
        intent.putExtra(Intent.EXTRA_SUBJECT, post.getPostTitle(NAME));
        // Only mail apps answer.
        intent.setSelector(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")));
        try {
            activity.startActivity(intent);
            listener.shareOperationSucceeded(operation);
        } catch (ActivityNotFoundException e) {
            listener.shareOperationFailed(operation, null);
        }
        return operation;
    }

    /** Ends at once, so there is nothing to cancel. */
    private static IShareOperation newOperation() {
        return new IShareOperation() {
            @Override
            public void cancel() {
            }
        };
    }
}
