// A stand-in for the sign-in and posting of the Twitter and Facebook SDKs (TwitterProvider,
// FacebookProvider): the sign-in page is one button, and a post is kept in POSTED instead of sent.
package com.brisalio.share;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

abstract class SignInStandIn implements IShareProvider {

    /** The posts made, by provider name. */
    public static final Map<String, List<Post>> POSTED = new HashMap<>();
    private static final Set<String> SIGNED_IN = new HashSet<>();

    private final Activity activity;
    private final String name;
    private final Handler handler = new Handler(Looper.getMainLooper());

    SignInStandIn(Activity activity, String name) {
        this.activity = activity;
        this.name = name;
    }

    @Override
    public boolean isLoggedIn() {
        return SIGNED_IN.contains(name);
    }

    /** Shows the sign-in page; its button signs in. */
    @Override
    public IShareOperation login(final IShareOperation.Listener listener) {
        final Operation operation = new Operation();
        final Button page = new Button(activity);
        page.setText("Sign in to " + name);
        page.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (operation.cancelled) return;
                listener.hideViewForShareOperation(operation, page);
                SIGNED_IN.add(name);
                listener.shareOperationSucceeded(operation);
            }
        });
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!operation.cancelled) listener.showViewForShareOperation(operation, page);
            }
        });
        return operation;
    }

    @Override
    public IShareOperation post(final Post post, final IShareOperation.Listener listener) {
        final Operation operation = new Operation();
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (operation.cancelled) return;
                if (!isLoggedIn()) {
                    listener.shareOperationFailed(operation, null);
                    return;
                }
                if (!POSTED.containsKey(name)) POSTED.put(name, new ArrayList<Post>());
                POSTED.get(name).add(post);
                listener.shareOperationSucceeded(operation);
            }
        });
        return operation;
    }

    private static class Operation implements IShareOperation {
        boolean cancelled = false;

        @Override
        public void cancel() {
            cancelled = true;
        }
    }
}
