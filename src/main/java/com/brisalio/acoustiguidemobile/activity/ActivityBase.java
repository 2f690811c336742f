package com.brisalio.acoustiguidemobile.activity;

import android.app.Activity;

import com.brisalio.acoustiguidemobile.controller.AMScrapbookSyncService;
import com.brisalio.acoustiguidemobile.data.AMScrapbook;
import com.brisalio.autour.AutourActivityBase;

/**
 * Base of the app's screens: an AutourActivityBase (locale, loader, Flurry) that also knows the
 * screen in front and saves the scrapbook.
 */
public class ActivityBase extends AutourActivityBase {

    /**
     * The screen in front, or null while none is resumed.
     */
    public static Activity getActivity() {
        return getForegroundActivity();
    }

    /**
     * Stores the scrapbook; with sync, also queues it for upload to the share server and starts
     * the queue.
     */
    public void saveScrapbook(AMScrapbook scrapbook, boolean sync) {
        AMScrapbook.saveScrapbook(scrapbook);
        if (sync) {
            AMScrapbook.saveQueuedScrapbook(scrapbook);
            AMScrapbookSyncService.getInstance().queueScrapbookSync(this);
        }
    }
}
