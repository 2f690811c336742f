/*
 * Hosts a QR camera view inside a modal layout and reports to its caller whether auto-triggered
 * audio should pause. onCreate builds the CameraView, bound to a tour when the "tourid" extra
 * names one, and inserts it into the header layout. onResume and onPause forward to the camera
 * view so the camera follows the activity lifecycle. onStart and onStop bracket a timed analytics
 * event. Leaving through back or close returns RESULT_OK with the pause flag.
 */
package com.brisalio.acoustiguidemobile.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.flurry.android.FlurryAgent;
import com.brisalio.acoustiguidemobile.R;
import com.brisalio.acoustiguidemobile.data.Flurry;
import com.brisalio.acoustiguidemobile.theme.Theme;
import com.brisalio.acoustiguidemobile.views.CameraView;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.Tour;
import com.brisalio.util.Accessibility;
import com.brisalio.widget.TranslucentHeaderLayout;
import com.brisalio.widget.TristanTextView;

public class QRCodeActivity extends AudioActivityBase {

    public static final int REQUEST_CODE = 3;
    private CameraView cameraView;
    /**
     * Sent to the caller under "result" by onBackPressed; stays false unless setShouldPauseAudio
     * changes it.
     */
    private boolean shouldPauseAutoTriggerAudio = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_modal);

        Tour tour = null;
        long tourId = 0l;
        // The assignment inside the condition reads the extra once; a missing extra or any id of 0
        // or below leaves tour null, so the camera view is built without a tour.
        if (0 < (tourId = getIntent().getLongExtra("tourid",0))) {
            tour = Datastore.getTour(tourId);
        }

        cameraView = new CameraView(this, tour);

        TranslucentHeaderLayout header_layout = (TranslucentHeaderLayout) findViewById(R.id.header_layout);
        // Index 0 makes the camera view the first child, ahead of the views already in the layout.
        header_layout.addView(cameraView, 0);
        header_layout.requestLayout();

        Theme.setThemeScreen(this, "qr");

        TristanTextView tv = (TristanTextView) findViewById(R.id.navbar_text);
        tv.setText(R.string.CAMERA_TITLE);

    }

    @SuppressWarnings("unused")
    public void setShouldPauseAudio(boolean shouldSuppress) {
        shouldPauseAutoTriggerAudio = shouldSuppress;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The true argument makes this a timed event, which endTimedEvent closes in onStop.
        FlurryAgent.logEvent(Flurry.FLURRY_EVENT_CAMERA_QR_VIEWED, true);
    }

    @Override
    protected void onStop() {
        FlurryAgent.endTimedEvent(Flurry.FLURRY_EVENT_CAMERA_QR_VIEWED);
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Forwarded after super, and onPause pauses the camera before super, so the camera runs
        // only while the activity is resumed.
        cameraView.onResume();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        View footer= findViewById(R.id.camera_footer_view_text);
        if (hasFocus == true) {
            // The announcement is queued only when focus is gained, so it repeats each time this
            // window regains focus.
            Accessibility.deferAnnouncement(footer, getResources().getString(R.string.CAMERA_QR_TEXT));
        }
    }

    @Override
    protected void onPause() {
        cameraView.onPause();
        super.onPause();
    }

    /**
     * Click handler that closes through onBackPressed, so the result intent is still set.
     */
    public void onClose(View v) {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        // The pause flag goes back under the key "result", always with RESULT_OK.
        intent.putExtra("result", this.shouldPauseAutoTriggerAudio);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    protected boolean shouldContinuePlayingOnStop() {
        // goingBack is inherited state; audio keeps playing past onStop only when it is true.
        return goingBack;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results other than RESULT_OK are ignored, and so is every request code except 1.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 1:
                    // Only request code 1 with DOWNLOAD_RESULT 1 opens TourActivity. The tour id
                    // comes back as a string extra and TourActivity reads a long.
                    if (data.getIntExtra("DOWNLOAD_RESULT",0) == 1) {
                        Intent tourId = new Intent(this, TourActivity.class);
                        // Long.parseLong throws NumberFormatException when the string is missing
                        // or not a number.
                        tourId.putExtra("tourid", Long.parseLong(data.getStringExtra("tourid")));
                        startActivity(tourId);
                    }
                    break;
            }
        }
    }

}
