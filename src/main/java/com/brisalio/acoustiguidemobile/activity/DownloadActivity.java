/*
 * Shows one tour's title, image and description together with a download button. It listens to the
 * shared tour downloader while it exists. Once the tour's download set for the current language is
 * complete, it returns RESULT_OK with DOWNLOAD_RESULT 1 and the tour and stop ids. Pressing back
 * returns DOWNLOAD_RESULT 0 instead. The tour comes from the tour id extra when present, otherwise
 * from the stop id.
 */
package com.brisalio.acoustiguidemobile.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.brisalio.acoustiguidemobile.R;
import com.brisalio.acoustiguidemobile.data.AMConfig;
import com.brisalio.acoustiguidemobile.data.TourData;
import com.brisalio.acoustiguidemobile.data.TourDownloader;
import com.brisalio.acoustiguidemobile.views.TourDownloadButton;
import com.brisalio.autour.AutourApp;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.Tour;
import com.brisalio.network.DownloadSet;
import com.brisalio.util.StringUtils;
import com.brisalio.util.Util;
import com.brisalio.widget.FileImageView;
import com.brisalio.widget.TristanTextView;

public class DownloadActivity extends ActivityBase implements TourDownloader.Listener {

    /**
     * The tour id travels as a string and the stop id as a long; both are echoed back in the
     * success result.
     */
    public final static String EXTRA_TOURID = "tourid";
    public final static String EXTRA_STOPID = "stopid";

    public final static int GET_DOWNLOAD_REQUEST_CODE = 1;
    public final static String DOWNLOAD_RESULT = "DOWNLOAD_RESULT";

    private Tour tour;
    private long stopId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.layout_download);

        String tourId = getIntent().getStringExtra(EXTRA_TOURID);
        // The stop id defaults to 0 when absent, and it is only used for the lookup when no tour
        // id was passed.
        stopId = getIntent().getLongExtra(EXTRA_STOPID, 0);

        if (tourId == null) {
            // Without a tour id, the tour is found through the stop it contains.
            tour = TourData.tourByStop(Datastore.getStopById(stopId));
        } else {
            tour = Datastore.getTour(Long.valueOf(tourId));
        }

        int tourColor = TourData.tourColorByTour(tour);
        TristanTextView tourTitle = (TristanTextView) findViewById(R.id.tour_title);
        tourTitle.setBackgroundColor(tourColor);
        Tour.TourByLanguage localeTour = Util.byLanguage(tour.i18n);
        // The title is wrapped with a directional mark for mixed-direction text, and left empty
        // when the localized title is null.
        tourTitle.setText(localeTour.title != null ? AMConfig.htmlLight(StringUtils.stringWithDirectionalMark(localeTour.title).toString()) : "");

        FileImageView tourImage = (FileImageView) findViewById(R.id.tour_image);
        tourImage.setFile(Datastore.getFileSupplier(tour.imageId));
        // A null or empty description hides its whole container; otherwise paragraph marks are
        // added and the text is trimmed before rendering.
        if (localeTour.description == null || localeTour.description.length() == 0) {
            findViewById(R.id.descriptionContainer).setVisibility(View.GONE);
        } else {
            String desc = StringUtils.stringWithParagraphDirectionalMarks(localeTour.description).toString().trim();
            ((TristanTextView) findViewById(R.id.description)).setText(AMConfig.htmlLight(desc));
        }

        ViewGroup viewGroup = (ViewGroup) findViewById(R.id.download_container);
        // Clears the container so it holds exactly the one download button added below.
        viewGroup.removeAllViews();

        // Create download button
        TourDownloadButton downloadButton = new TourDownloadButton(this, tour, Datastore.get_language());
        viewGroup.addView(downloadButton);

        // Registered here and removed in onDestroy, so the shared downloader stops calling back,
        // and holding a reference to, an activity that is gone.
        AutourApp.getTourDownloader().addListener(this);
    }

    @Override
    protected void onDestroy() {
        AutourApp.getTourDownloader().removeListener(this);
        super.onDestroy();
    }

    /**
     * Reports 0 with RESULT_OK so the caller can tell a plain back from a finished download.
     */
    public void onBack(View view) {

        Intent intent = new Intent();
        intent.putExtra(DOWNLOAD_RESULT, 0);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    @Override
    public void onTourDownloadStateUpdated(TourDownloader tourDownloader) {

        // Only the set for the current language counts; null means no download exists yet for that
        // tour and language.
        DownloadSet set = tourDownloader.getDownloadSet(tour.uid, Datastore.get_language());
        if (set != null && set.isDownloadComplete()) {

            Intent intent = new Intent();
            intent.putExtra(DOWNLOAD_RESULT, 1);
            intent.putExtra(EXTRA_TOURID, String.valueOf(tour.uid));
            intent.putExtra(EXTRA_STOPID, stopId);

            setResult(Activity.RESULT_OK, intent);
            finish();
        }
    }
}
