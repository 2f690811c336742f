/*
 * Shows a number keypad for a tour inside the shared modal layout and jumps to the stop the user
 * picks. The tour id extra picks the tour. KeypadView handles digit taps and tags its result view
 * with the matching Stop, which tappedKeypadResult reads. Closing returns RESULT_OK with a
 * "result" boolean holding the pause-audio flag. A timed Flurry event runs from onStart to onStop.
 */
package com.brisalio.acoustiguidemobile.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.brisalio.acoustiguidemobile.R;
import com.brisalio.acoustiguidemobile.data.Flurry;
import com.brisalio.acoustiguidemobile.theme.Theme;
import com.brisalio.acoustiguidemobile.views.KeypadView;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.Stop;
import com.brisalio.autour.db.Tour;
import com.brisalio.widget.TranslucentHeaderLayout;
import com.brisalio.widget.TristanTextView;

/**
 * Allows a user to manually select a stop by number at their own pace.
 * The current screen is updated (via overview page jump) to display the information
 * associated with the entered stop number.
 */
public class KeypadActivity extends AudioActivityBase implements View.OnClickListener {
    public static final int REQUEST_CODE = 2;
    private KeypadView keypadView;
    private boolean downloadModeEnabled = false;
    /**
     * Sent back to the caller as the "result" extra when the activity closes.
     */
    private boolean shouldPauseAutoTriggerAudio = false;

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.layout_modal);
        // A missing or non-positive id leaves tour null, and KeypadView receives null.
        long tourId = getIntent().getLongExtra("tourid", 0);
        Tour tour = null;
        if (tourId > 0)
            tour = Datastore.getTour(tourId);

        keypadView = new KeypadView(this, tour);

        TranslucentHeaderLayout headerLayout = (TranslucentHeaderLayout)findViewById(R.id.header_layout);
        // Index 0 places the keypad before the header layout's other children.
        headerLayout.addView(keypadView, 0);
        headerLayout.requestLayout();
        Theme.setThemeScreen(this, "keypad");

        TristanTextView title= (TristanTextView)findViewById(R.id.navbar_text);
        title.setText(R.string.KEYPAD_TITLE);
    }

    public void setShouldPauseAudio(boolean shouldPauseAutoTriggerAudio) {
        this.shouldPauseAutoTriggerAudio = shouldPauseAutoTriggerAudio;
    }



    public void tappedKeypadNumber(View view) {
        keypadView.tappedKeypadNumber((TextView)view);
    }


    public void tappedKeypadResult(View view) {
        // The result view's tag carries the matched Stop. A null tag means there was no match, so
        // nothing happens.
        Stop stop = (Stop) view.getTag();
        if (stop != null) {
            HomeActivity.goToStop(this, stop.uid, null);
        }
    }


    @Override
    protected void onStart() {
        super.onStart();
        FlurryAgent.logEvent(Flurry.FLURRY_EVENT_KEYPAD_VIEWED, true);
    }

    @Override
    protected void onStop() {
        FlurryAgent.endTimedEvent(Flurry.FLURRY_EVENT_KEYPAD_VIEWED);
        super.onStop();
    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    public void onClose(View v) {
        // Routed through onBackPressed so the close button and the back key return the same
        // result.
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        Intent resultIntent = new Intent();
        resultIntent.putExtra("result", shouldPauseAutoTriggerAudio);
        setResult(Activity.RESULT_OK, resultIntent);
        finish();
    }

    @Override
    protected boolean shouldContinuePlayingOnStop() {
        // Returns the inherited goingBack flag, so audio carries on past onStop only when
        // navigating back.
        return goingBack;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 1 with a DOWNLOAD_RESULT of 1 counts. In that case the result button
        // is wired to onClick and the returned stop id is opened.
        if (resultCode == Activity.RESULT_OK && requestCode == 1 &&
                data.getIntExtra("DOWNLOAD_RESULT", 0) == 1) {
            keypadView.findViewById(R.id.result_button).setOnClickListener(this);
            HomeActivity.goToStop(this, data.getLongExtra("stopid", 0), null);
        }
    }

    @Override
    public void onClick(View view) {
        tappedKeypadResult(view);
    }
}
