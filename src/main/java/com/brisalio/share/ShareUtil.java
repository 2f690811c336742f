package com.brisalio.share;

import android.content.Intent;
import android.net.Uri;

public final class ShareUtil {

    private ShareUtil() {
    }

    /**
     * The system share intent: the text, and the image when there is one.
     */
    public static Intent intentSend(String text, Uri image) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        if (image != null) {
            intent.putExtra(Intent.EXTRA_STREAM, image);
            intent.setType("image/*");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            intent.setType("text/plain");
        }
        return intent;
    }
}
