/*
 * Shows the map for the tour id in the intent inside the shared modal layout. It listens for stop
 * visits and refreshes the map when one happens. It forwards resume and pause to the map view
 * along with the Flurry event start and end, and closing simply finishes.
 */
package com.brisalio.acoustiguidemobile.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.brisalio.acoustiguidemobile.R;
import com.brisalio.acoustiguidemobile.data.TourData;
import com.brisalio.acoustiguidemobile.theme.Theme;
import com.brisalio.acoustiguidemobile.views.NavMapView;
import com.brisalio.widget.TranslucentHeaderLayout;
import com.brisalio.widget.TristanTextView;

/**
 * Displays the map for the tour passed in the intent.
 */
public class MapActivity  extends AudioActivityBase implements TourData.VisitedListener {
    private NavMapView navMapView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_modal);
        // A missing extra gives -1, which is passed straight to NavMapView.
        long tourID = getIntent().getLongExtra("tourid", -1);

        ImageView tourBack = (ImageView)findViewById(R.id.tour_back);

        navMapView = new NavMapView(this, tourID, tourBack, true);
        // Paired with the removal in onDestroy, so the listener is registered only for the
        // activity's lifetime.
        TourData.addStopVisitedListener(this);
        TranslucentHeaderLayout headerLayout = (TranslucentHeaderLayout)findViewById(R.id.header_layout);
        headerLayout.addView(navMapView, 0);
        headerLayout.requestLayout();
        Theme.setThemeScreen(this, "map");

        TristanTextView title= (TristanTextView)findViewById(R.id.navbar_text);
        title.setText(R.string.MAP_TITLE);

    }


    @Override
    public void onStopVisited(long stopId) {
        navMapView.onVisitedChanged();
    }

    @Override
    protected void onDestroy() {
        TourData.removeStopVisitedListener(this);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // logFlurryEvent(true) here and logFlurryEvent(false) in onPause bracket the time the map
        // is resumed.
        navMapView.onResume(true);
        navMapView.logFlurryEvent(true);
    }

    @Override
    protected void onPause() {
        navMapView.onPause(true);
        navMapView.logFlurryEvent(false);
        super.onPause();
    }

    public void onClose(View v) {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        finish();
    }


    @Override
    protected boolean shouldContinuePlayingOnStop() {
        // Audio keeps playing past onStop only when the inherited goingBack flag is set.
        return goingBack;
    }



}
