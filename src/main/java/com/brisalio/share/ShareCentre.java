package com.brisalio.share;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * Gives the providers by name, through the factory the app sets, and carries a post to the share
 * screen in an intent.
 */
public final class ShareCentre {
    private static final String EXTRA_PROVIDER = "com.brisalio.share.PROVIDER";
    private static final String EXTRA_TITLE = "com.brisalio.share.TITLE";
    private static final String EXTRA_LINK = "com.brisalio.share.LINK";
    private static final String EXTRA_IMAGE = "com.brisalio.share.IMAGE";
    private static final String EXTRA_TEXT = "com.brisalio.share.TEXT";

    private static ProviderFactory providerFactory = new ProviderFactory();

    private ShareCentre() {
    }

    public static void setProviderFactory(ProviderFactory factory) {
        providerFactory = factory;
    }

    /** Null for a name that no provider has. */
    public static IShareProvider getProvider(Activity activity, String name) {
        return providerFactory.createProviderFromName(activity, name);
    }

    /**
     * Puts the provider's name and the post, as it reads for that provider, in the intent. The
     * image goes only where the post allows one.
     */
    public static void putIntentExtrasForPost(Intent intent, String providerName, IShareProvider.Post post) {
        intent.putExtra(EXTRA_PROVIDER, providerName);
        intent.putExtra(EXTRA_TITLE, post.getPostTitle(providerName));
        intent.putExtra(EXTRA_LINK, post.getPostLink(providerName));
        if (post.isPostImageAllowed(providerName)) {
            intent.putExtra(EXTRA_IMAGE, post.getPostImage(providerName));
        }
        intent.putExtra(EXTRA_TEXT, post.getPostText(providerName));
    }

    static String getProviderName(Intent intent) {
        return intent.getStringExtra(EXTRA_PROVIDER);
    }

    /** The post that putIntentExtrasForPost put in the intent, with its text replaced. */
    static IShareProvider.Post getPostFromIntent(Intent intent, String text) {
        return new StoredPost(intent.getStringExtra(EXTRA_TITLE), (Uri) intent.getParcelableExtra(EXTRA_LINK),
                (Uri) intent.getParcelableExtra(EXTRA_IMAGE), text);
    }

    static String getPostTextFromIntent(Intent intent) {
        return intent.getStringExtra(EXTRA_TEXT);
    }

    /** A post with the values it had for one provider. */
    private static class StoredPost implements IShareProvider.Post {
        private final String title;
        private final Uri link;
        private final Uri image;
        private final String text;

        StoredPost(String title, Uri link, Uri image, String text) {
            this.title = title;
            this.link = link;
            this.image = image;
            this.text = text;
        }

        @Override public String getPostTitle(String provider) { return title; }
        @Override public Uri getPostLink(String provider) { return link; }
        @Override public boolean isPostImageAllowed(String provider) { return image != null; }
        @Override public Uri getPostImage(String provider) { return image; }
        @Override public String getPostText(String provider) { return text; }
    }
}
