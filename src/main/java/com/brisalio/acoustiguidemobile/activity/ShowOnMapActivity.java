/*
 * Shows one stop on its offline site map, zoomed to the stop's marker, and logs a timed analytics
 * event while the screen is visible. The stop and tour ids come from the "StopId" and "TourId"
 * intent extras, which default to 0. If the stop yields no map name or the map image fails to
 * load, the layout stays without map content or title. onStart looks the stop up again by stopId
 * to fill the event, and onStop ends that event.
 */
package com.brisalio.acoustiguidemobile.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.brisalio.acoustiguidemobile.R;
import com.brisalio.acoustiguidemobile.data.Flurry;
import com.brisalio.acoustiguidemobile.views.MapUtil;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.SiteMap;
import com.brisalio.autour.db.Stop;
import com.brisalio.util.Util;
import com.brisalio.widget.MapView;
import com.brisalio.widget.PanZoomDelegate;
import com.brisalio.widget.PanZoomView;

public class ShowOnMapActivity extends AudioActivityBase {
    /**
     * Empty until onCreate replaces it with the map name derived from the stop, which may be null.
     */
    String mapName = "";
    private long stopId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_show_on_map);
        stopId = getIntent().getLongExtra("StopId", 0);
        long tourId = getIntent().getLongExtra("TourId", 0);
        Stop stop = Datastore.getStopById(stopId);

        mapName = MapUtil.mapNameFromStop(stop);
        if (mapName != null) {
            SiteMap map = Datastore.getVersionByName(mapName, SiteMap.class);
            PanZoomDelegate content =  MapUtil.loadMapImage(this, map);

            if (content != null) {
                final MapView mapView = (MapView) findViewById(R.id.map);

                // The delegate receives only this stop and an empty second list. Its overrides
                // hide the stop code and the tour in the bubble, and ignore annotation activation.
                final MapUtil.Delegate delegate = new MapUtil.Delegate(ImmutableList.of(stop), ImmutableList.of(), MapUtil.isVector(content), mapView, map, tourId) {
                    @Override
                    protected boolean showStopCode() {
                        return false;
                    }

                    @Override
                    public void onAnnotationActivated(int type, int index, View view) {

                    }

                    @Override
                    public void updateAnnotationView(int layer, int position, View view) {
                        super.updateAnnotationView(layer, position, view);

                        // Stop annotations on this map are not clickable
                        if (layer == 1) {
                            view.setClickable(false);
                        }
                    }

                    @Override
                    protected boolean showTourInBubble() {
                        return false;
                    }
                };

                mapView.setDelegate(content);
                // Content is set on the map view before the annotation layout's configuration and
                // delegate.
                mapView.getAnnotationLayout().setConfig(new MapUtil.Config(null, 1));
                mapView.getAnnotationLayout().setDelegate(delegate);

                // Index 0 is the only stop the delegate holds.
                delegate.selectStop(0);

                mapView.setOnRecalcListener(new PanZoomView.OnRecalcListener() {
                    @Override
                    public void onRecalc(PanZoomView painter) {
                        // After every recalculation, the map zooms to the position that the
                        // delegate reports for annotation (0, 0), so the stop stays in view after
                        // layout changes.
                        mapView.maxZoomToContentPoint(delegate.getAnnotationPosition(0, 0));
                    }
                });

                ((TextView)findViewById(R.id.header_title)).setText(Util.byLanguage(map.title));
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        Stop stop = Datastore.getStopById(stopId);
        // The name parameter falls back to "" when the stop has no text in the current language.
        Stop.StopByLanguage stopLanguage = Util.byLanguage(stop.i18n);
        ImmutableMap<String, String> eventParams = new ImmutableMap.Builder<String, String>()
                .put(Flurry.FLURRY_EVENT_LOCATE_VIEWED_PARAM_ID, String.valueOf(stopId))
                .put(Flurry.FLURRY_EVENT_LOCATE_VIEWED_PARAM_NAME, stopLanguage == null ? "" : stopLanguage.title)
                .put(Flurry.FLURRY_EVENT_LOCATE_VIEWED_PARAM_LANGUAGE, Datastore.get_language())
                .build();
        // Passing true makes the event timed; endTimedEvent in onStop closes it, so each start and
        // stop pair produces one timed entry.
        FlurryAgent.logEvent(Flurry.FLURRY_EVENT_LOCATE_VIEWED, eventParams, true);
    }

    @Override
    protected void onStop() {
        FlurryAgent.endTimedEvent(Flurry.FLURRY_EVENT_LOCATE_VIEWED);
        super.onStop();
    }

    // Header navigation
    public void onBack(View sender) {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        // Back only finishes this activity, with no further handling.
        finish();
    }
    @Override
    protected boolean shouldContinuePlayingOnStop() {
        // Playback continues past onStop only when the inherited goingBack flag is set.
        return goingBack;
    }
}
