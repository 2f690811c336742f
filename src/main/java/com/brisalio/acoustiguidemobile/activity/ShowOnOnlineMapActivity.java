/*
 * Shows a tour's stop on an online map from Google or Baidu, chosen by AMConfig, together with the
 * location updater that matches the provider. onCreate builds the map view and inserts it at index
 * 0 of the header layout; the start, stop, resume, pause and activity-result callbacks are then
 * forwarded to the location updater. The map can ask for full-screen mode through
 * AMActivityDelegate, which hides or shows the header and refreshes the layout's insets. A timed
 * analytics event for the stop runs from onStart to onStop.
 */
package com.brisalio.acoustiguidemobile.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.flurry.android.FlurryAgent;
import com.google.common.collect.ImmutableMap;
import com.brisalio.acoustiguidemobile.R;
import com.brisalio.acoustiguidemobile.controller.AMActivityDelegate;
import com.brisalio.acoustiguidemobile.controller.BaiduLocationUpdater;
import com.brisalio.acoustiguidemobile.controller.GoogleLocationUpdater;
import com.brisalio.acoustiguidemobile.controller.ILocationUpdater;
import com.brisalio.acoustiguidemobile.data.AMConfig;
import com.brisalio.acoustiguidemobile.data.Flurry;
import com.brisalio.acoustiguidemobile.theme.ThemedTextView;
import com.brisalio.acoustiguidemobile.views.BaiduMapView;
import com.brisalio.acoustiguidemobile.views.GoogleMapView;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.Stop;
import com.brisalio.autour.db.Tour;
import com.brisalio.util.StringUtils;
import com.brisalio.util.Util;
import com.brisalio.util.ViewUtils;
import com.brisalio.widget.TranslucentHeaderLayout;

public class ShowOnOnlineMapActivity extends AudioActivityBase implements AMActivityDelegate {
    /**
     * Created in onCreate together with the map view for the configured provider; the lifecycle
     * methods below forward to it.
     */
    private ILocationUpdater locationUpdater;
    private long stopId;
    private long tourId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_show_on_googlemap);

        this.stopId = getIntent().getLongExtra("StopId", 0);
        this.tourId = getIntent().getLongExtra("TourId", 0);

        Tour tour = Datastore.getTour(tourId);
        // The header title is set only when the tour has text in the current language, and it is
        // wrapped with a directional mark before being set as HTML.
        Tour.TourByLanguage tourLanguage = Util.byLanguage(tour.i18n);

        if (tourLanguage != null) {
            ((ThemedTextView)findViewById(R.id.header_title)).setHtml(StringUtils.stringWithDirectionalMark(tourLanguage.title).toString());
        }

        TranslucentHeaderLayout headerLayout = (TranslucentHeaderLayout)findViewById(R.id.header_layout);
        View mapView = null;

        // The provider is read twice. Each branch pairs a location updater with the map view of
        // the same provider, and the map view receives that updater.
        if (AMConfig.getOnlineMapProvider() == AMConfig.OnlineMapProvider.GOOGLE) {
            locationUpdater = new GoogleLocationUpdater(this);
            mapView = new GoogleMapView(this, tourId, stopId, locationUpdater);
        } else if (AMConfig.getOnlineMapProvider() == AMConfig.OnlineMapProvider.BAIDU) {
            locationUpdater = new BaiduLocationUpdater(this);
            mapView = new BaiduMapView(this, tourId, stopId, locationUpdater);
        }

        // Index 0 places the map below the header layout's other children.
        headerLayout.addView(mapView, 0);
    }

    // Header navigation
    public void onBack(View sender) {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    private void expandContentView() {
        ViewUtils.viewop(this, R.id.header).setVisible(false, true);
    }

    private void contractContentView() {
        ViewUtils.viewop(this, R.id.header).setVisible(true, true);
    }

    @Override
    public void fullScreenMode(boolean fullScreenMode) {
        // After the header is hidden or shown, the header layout is asked for a one-shot inset
        // update so that the content reflows.
        if (fullScreenMode) {
            expandContentView();
        } else {
            contractContentView();
        }

        ((TranslucentHeaderLayout)findViewById(R.id.header_layout)).oneshotInsetUpdate(false, true, false, true);
    }

    @Override
    protected void onStop() {
        // Location updates stop before the analytics event ends and before the base class stops.
        locationUpdater.onStop();
        FlurryAgent.endTimedEvent(Flurry.FLURRY_EVENT_LOCATE_VIEWED);
        super.onStop();
    }

    @Override
    protected void onStart() {
        // The updater starts before the base class, and the locate event is then logged as timed;
        // onStop ends it.
        locationUpdater.onStart();
        super.onStart();
        Stop stop = Datastore.getStopById(stopId);
        // The name parameter falls back to "" when the stop has no text in the current language.
        Stop.StopByLanguage stopLanguage = Util.byLanguage(stop.i18n);
        ImmutableMap<String, String> eventParams = new ImmutableMap.Builder<String, String>()
                .put(Flurry.FLURRY_EVENT_LOCATE_VIEWED_PARAM_ID, String.valueOf(stopId))
                .put(Flurry.FLURRY_EVENT_LOCATE_VIEWED_PARAM_NAME, stopLanguage == null ? "" : stopLanguage.title)
                .put(Flurry.FLURRY_EVENT_LOCATE_VIEWED_PARAM_LANGUAGE, Datastore.get_language())
                .build();
        FlurryAgent.logEvent(Flurry.FLURRY_EVENT_LOCATE_VIEWED, eventParams, true);
    }

    @Override
    protected void onResume() {
        locationUpdater.onResume();
        super.onResume();
    }

    @Override
    protected void onPause() {
        locationUpdater.onPause();
        super.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result is handled by the base class first and then passed on to the location
        // updater.
        locationUpdater.onActivityResult(requestCode, resultCode, data);
    }
}
