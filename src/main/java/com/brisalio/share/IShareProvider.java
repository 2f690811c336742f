package com.brisalio.share;

import android.net.Uri;

/**
 * A service that a post can be shared to (Twitter, Facebook, e-mail). ShareCentre gives the
 * provider for a name; LoginAndPostActivity signs in to it and posts through it.
 */
public interface IShareProvider {

    /**
     * What to share. Each value may depend on the provider it is posted to (by provider name).
     */
    interface Post {
        String getPostTitle(String provider);
        Uri getPostLink(String provider);
        boolean isPostImageAllowed(String provider);
        Uri getPostImage(String provider);
        String getPostText(String provider);
    }

    boolean isLoggedIn();

    /** Starts the sign-in; the listener hears when it ends. */
    IShareOperation login(IShareOperation.Listener listener);

    /** Posts, signed in; the listener hears when it ends. */
    IShareOperation post(Post post, IShareOperation.Listener listener);
}
