/*
 * Shows a tour's stops on a Google Map hosted in a fragment, in one of two modes chosen by stopId:
 * a single stop centred with its info window open, or every stop in the tour fitted on screen with
 * clustering. addMapViewToParent attaches the fragment and requests the map; onMapReady then
 * stores it and builds marker options with generateMarker, which also records them in
 * markersOptions. In whole-tour mode the first camera change sets isMapReady, fits the camera to
 * all recorded positions and creates the cluster controller. Visited and trigger changes redraw
 * icons of markers held in markersData, and a debug circle can follow the user's location.
 */
package com.brisalio.acoustiguidemobile.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.brisalio.acoustiguidemobile.activity.HomeActivity;
import com.brisalio.acoustiguidemobile.controller.GoogleInfoWindowAdapter;
import com.brisalio.acoustiguidemobile.controller.GoogleMapMyClusterController;
import com.brisalio.acoustiguidemobile.controller.ILocationUpdater;
import com.brisalio.acoustiguidemobile.data.AMConfig;
import com.brisalio.acoustiguidemobile.data.LocationPopupManager;
import com.brisalio.acoustiguidemobile.data.TourData;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.Stop;
import com.brisalio.autour.db.Tour;
import com.brisalio.component.GeoUtil;
import com.brisalio.util.Util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GoogleMapView extends BaseOnlineMapView implements OnMapReadyCallback {

    /**
     * Map markers added by this view, keyed to their stop uid. onVisitedChanged, onTriggerChange
     * and the info window click and adapter look stops up here; in this class only the single-stop
     * marker is put.
     */
    final Map<Marker, Long> markersData = new HashMap<>();
    /**
     * Every MarkerOptions built by generateMarker, keyed to its stop uid. zoomMapToShowAllMarkers
     * builds its bounds from these positions.
     */
    final Map<MarkerOptions, Long> markersOptions = new HashMap<>();
    /**
     * Null until onMapReady runs, so the methods that use it need the map to have been delivered
     * first.
     */
    private GoogleMap googleMap;
    private GoogleMapMyClusterController googleMapMyClusterController;
    /**
     * Set only by the first camera change in whole-tour mode; until then zoomMapToShowAllMarkers
     * does nothing.
     */
    private boolean isMapReady = false;
    /**
     * Inset in pixels passed to newLatLngBounds, so markers at the edge of the bounds are not
     * drawn flush against the map border.
     */
    private int padding = 200;
    /**
     * Created only when the debug trigger radius is on for an auto-trigger tour; otherwise it
     * stays null and onLocationChanged skips it.
     */
    private Circle userCircle = null;

    public GoogleMapView(Context context, long tourID, long stopID, ILocationUpdater locationUpdater) {
        super(context, tourID, stopID, locationUpdater);
    }

    public GoogleMapView(Context context, long tourID, ImageView tourBack, LocationPopupManager triggerManager,
                         ILocationUpdater locationUpdater) {
        super(context, tourID, tourBack, triggerManager, locationUpdater);
    }

    @Override
    public void addMapViewToParent(ViewGroup parent) {
        SupportMapFragment fragment = new SupportMapFragment();
        // The context must be a FragmentActivity, otherwise this cast throws ClassCastException.
        FragmentManager fmanager = ((FragmentActivity) getContext()).getSupportFragmentManager();
        fmanager.beginTransaction().add(parent.getId(), fragment).commit();
        // The map arrives later through onMapReady on this object, not during this call.
        fragment.getMapAsync(this);
    }

    @Override
    public void resumeCluster() {
        // The controller exists only after the first camera change in whole-tour mode, so before
        // that and in single-stop mode this is a no-op.
        if (googleMapMyClusterController != null) {
            googleMapMyClusterController.setupCameraListener();
        }
    }

    @Override
    protected void turnOnCompassOnMap() {
        googleMap.getUiSettings().setCompassEnabled(true);
    }

    @Override
    public void moveToMyLocation(Location location, boolean isAnimated) {
        if (location != null) {
            Log.v("Debug", "moveToMyLocation");
            CameraPosition position = googleMap.getCameraPosition();
            LatLng target = new LatLng(location.getLatitude(), location.getLongitude());
            CameraPosition.Builder builder = new CameraPosition.Builder();
            // Zooms in to at least 15 but never zooms out: a current zoom of 12 becomes 15, a
            // current zoom of 17 stays 17.
            builder.zoom(Math.max(position.zoom, 15));
            builder.target(target);

            if (isAnimated) {
                googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(builder.build()));
            } else {
                googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(builder.build()));
            }

        }
    }

    @Override
    public void moveToMyLocationWithBearing(Location location, boolean isAnimated) {
        if (location != null) {
            Log.v("Debug", "moveToMyLocationWithBearing");
            CameraPosition position = googleMap.getCameraPosition();
            LatLng target = new LatLng(location.getLatitude(), location.getLongitude());
            CameraPosition.Builder builder = new CameraPosition.Builder();
            builder.zoom(Math.max(position.zoom, 15));
            builder.target(target);
            // Bearing is set only when the fix carries one; otherwise it stays at the builder's
            // default. The same heading is passed to setFindMeRotation.
            if (location.hasBearing()) {
                builder.bearing(location.getBearing());
                setFindMeRotation(location.getBearing());
            }

            if (isAnimated) {
                googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(builder.build()));
            } else {
                googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(builder.build()));
            }
        }
    }

    @Override
    public void zoomMapToShowAllMarkers() {

        // Both checks are needed: LatLngBounds.Builder.build throws IllegalStateException when no
        // point was included, and newLatLngBounds with padding requires the map to have been laid
        // out.
        if (isMapReady && !markersOptions.isEmpty()) {
            // Create the builder to collect all essential markers for the map
            LatLngBounds.Builder builder = new LatLngBounds.Builder();

            // Include the position of every marker
            for (MarkerOptions markerOptions : markersOptions.keySet()) {
                builder.include(markerOptions.getPosition());
            }

            // Get the bounds by building it
            LatLngBounds bounds = builder.build();

            // Move the camera to the bounds
            CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, padding);
            googleMap.moveCamera(cu);
        }
    }

    /**
     * clusterItems must hold at least one item, because build throws when no point was included.
     * Unlike zoomMapToShowAllMarkers, the camera change here is animated.
     */
    @Override
    public void zoomMapToFitCluster(List<? extends GoogleMapMyClusterController.ItemBase> clusterItems) {
        // Create the builder to collect all essential markers for the map
        LatLngBounds.Builder builder = new LatLngBounds.Builder();

        // Include each point in the collection
        for (GoogleMapMyClusterController.ItemBase clusterItem : clusterItems) {
            builder.include(new LatLng(clusterItem.getCoordinate().latitude, clusterItem.getCoordinate().longitude));
        }

        // Create the bounds
        LatLngBounds bounds = builder.build();

        // Animate the zoom in
        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, padding);
        googleMap.animateCamera(cameraUpdate);
    }

    @Override
    public void onMapReady(GoogleMap map) {
        this.googleMap = map;
        // The map type comes from AMConfig's configured type, mapped to its Google constant.
        googleMap.setMapType(AMConfig.getMapType().getGoogleType());


        // enable the my-location layer
        googleMap.setMyLocationEnabled(true);

        // Hide the built-in my-location button and the map toolbar
        googleMap.getUiSettings().setMyLocationButtonEnabled(false);
        googleMap.getUiSettings().setMapToolbarEnabled(false);

        // A stopId of -1 selects whole-tour mode; any other value shows only that stop.
        if (stopId != -1L) {
            MarkerOptions options = generateMarker(stopId);
            if (options == null) {
                // When the stop cannot be turned into a marker, setup stops here and no listener
                // or adapter is installed.
                return;
            }
            final Marker marker = googleMap.addMarker(options);
            markersData.put(marker, stopId);

            // The empty-provider Location only carries the marker's coordinates so
            // moveToMyLocation can be reused. The move is not animated, so the view opens on the
            // stop.
            Location location = new Location("");
            location.setLatitude(marker.getPosition().latitude);
            location.setLongitude(marker.getPosition().longitude);
            moveToMyLocation(location, false);
            // Calls showInfoWindow on every camera change, so the stop's info window stays open as
            // the user pans or zooms.
            googleMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                @Override
                public void onCameraChange(CameraPosition cameraPosition) {
                    marker.showInfoWindow();
                }
            });

            // The adapter receives markersData so it can map the shown marker back to its stop.
            GoogleMap.InfoWindowAdapter myInfoWindowAdapter = new GoogleInfoWindowAdapter(getContext(),markersData, tour);
            googleMap.setInfoWindowAdapter(myInfoWindowAdapter);
        } else {
            googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                                                       @Override
                                                       public void onInfoWindowClick(Marker marker) {
                                                           // Goto to Stop Detail view
                                                           HomeActivity.goToStop(getContext(), markersData.get(marker), tourID);
                                                       }
                                                   }
            );
            // Options are only built and recorded here, not added to the map.
            for (Long stopUid : tour.stops) {
                MarkerOptions options = generateMarker(stopUid);
                if (options != null) {
                    if (AMConfig.isDebugTriggerRadiusEnabled() && (TourData.isAutoTriggerTour(tour))) {
                        Stop stop = Datastore.getStopById(stopUid);
                        if (LocationPopupManager.isStopTriggerable(stop)) {
                            // Keeps the RGB of the tour colour and replaces its alpha with 0x40,
                            // so 0xFF3366CC becomes 0x403366CC. The radius is in metres, as
                            // CircleOptions expects.
                            CircleOptions circle = new CircleOptions()
                                    .fillColor((TourData.tourColorByTour(tour) & 0xFFFFFF) | 0x40000000)
                                    .radius(LocationPopupManager.getStopAutoTriggerRadius(tour, stop))
                                    .center(options.getPosition())
                                    .strokeWidth(0);
                            googleMap.addCircle(circle);
                        }
                    }
                }
            }

            if (AMConfig.isDebugTriggerRadiusEnabled() && TourData.isAutoTriggerTour(tour)) {
                // The circle starts at 0,0 and is moved on each location update, which is why this
                // view registers itself as a delegate of locationUpdater.
                CircleOptions userCircleOptions = new CircleOptions()
                        .fillColor(0x50992299)
                        .radius(TourData.getTourAutoTriggerRadius(tour))
                        .strokeWidth(1)
                        .center(new LatLng(0.0, 0.0));
                userCircle = googleMap.addCircle(userCircleOptions);
                locationUpdater.addDelegate(this);
            }

            // The listener clears itself, so this block runs once, on the first camera change.
            // Only then does the bounds fit run and the cluster controller get created.
            googleMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                        @Override
                        public void onCameraChange(CameraPosition cameraPosition) {
                            isMapReady = true;
                            zoomMapToShowAllMarkers();
                            googleMap.setOnCameraChangeListener(null);
                            googleMapMyClusterController = new GoogleMapMyClusterController(GoogleMapView.this, googleMap, triggerManager);
                            googleMapMyClusterController.setUpClusterer(tour);
                        }
                    }
            );
        }
    }

    /**
     * Returns null when the stop is missing, has no entry for the current language, has an empty
     * location or an unparseable coordinate. On success the options are also stored in
     * markersOptions.
     */
    private MarkerOptions generateMarker(Long stopUid) {
        MarkerOptions options = null;
        Stop stop = Datastore.getStopById(stopUid);
        if (stop != null) {

            Stop.StopByLanguage localizedStop = Util.byLanguage(stop.i18n);
            if ((localizedStop != null) && !TextUtils.isEmpty(stop.location)) {
                GeoUtil.Coordinate gpsCoordinate = MapUtil.getCoordinateFromStopLocation(stop.location);
                if (gpsCoordinate != null) {
                    String title = localizedStop.title;
                    // The snippet holds the stop number text from AMConfig for this tour and stop.
                    String snippet = AMConfig.stopNumberMap(tour, stop, true);
                    options = new MarkerOptions()
                            .title(title)
                            .snippet(snippet)
                            .position(new LatLng(gpsCoordinate.latitude, gpsCoordinate.longitude));

                    BitmapDescriptor icon = getMarkerIconFromStop(stop);
                    if (icon != null) {
                        options.icon(icon);
                    }
                    markersOptions.put(options, stopUid);
                }
            }
        }
        return options;
    }

    public BitmapDescriptor getMarkerIconFromStop(Stop stop) {
        // The last flag is true in single-stop mode, which makes createMarkerIcon leave out the
        // number label.
        Bitmap icon = createMarkerIcon(getContext(),
                tour, stop, tourColor, stopId != -1L, triggerManager);

        return BitmapDescriptorFactory.fromBitmap(icon);
    }

    /**
     * The trigger state defaults to NOT_TRIGGERED when there is no trigger manager. The visited
     * flag is read from TourData for the stop's uid.
     */
    public static Bitmap createMarkerIcon(Context context, Tour tour, Stop stop, int tourColor, boolean isShowOnMap, LocationPopupManager triggerManager) {
        MapPinView.TriggerState triggered = MapPinView.TriggerState.NOT_TRIGGERED;
        if (triggerManager != null) {
            triggered = triggerManager.getTriggered().getTriggerState(stop.uid);
        }
        return MapUtil.googleMapAnnotationIcon(context, tourColor, isShowOnMap ? null : AMConfig.stopNumberMap(tour, stop, false),
                TourData.wasStopVisited(stop.uid), false, false,
                triggered, stop.annotation_icon_id);
    }

    @Override
    public void onVisitedChanged() {
        super.onVisitedChanged();

        if (googleMapMyClusterController != null) {
            googleMapMyClusterController.onVisitedChanged();
        }

        // Only markers whose info window is open are redrawn. showInfoWindow is called again after
        // the new icon is set.
        for (Marker marker : markersData.keySet()) {
            if (marker.isInfoWindowShown()) {
                Stop stop = Datastore.getStopById(markersData.get(marker));
                marker.setIcon(getMarkerIconFromStop(stop));
                marker.showInfoWindow();
            }
        }
    }

    @Override
    public void onTriggerChange(LocationPopupManager.Triggered oldStops, LocationPopupManager.Triggered newStops) {
        // Collects the stop IDs whose trigger state differs between the two snapshots. The cluster
        // controller updates its own items, then matching markers here get new icons.
        Set<Long> dirtyStopIDs = oldStops.getChangedIDs(newStops);
        if (googleMapMyClusterController != null) {
            googleMapMyClusterController.updateStops(dirtyStopIDs);
        }

        for (Marker marker : markersData.keySet()) {
            // Unboxes the stored uid, so each marker in markersData must have a non-null value.
            long stopID = markersData.get(marker);
            if (dirtyStopIDs.contains(stopID)) {
                marker.setIcon(getMarkerIconFromStop(Datastore.getStopById(stopID)));
            }
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        super.onLocationChanged(location);
        // Null unless the debug circle was created in onMapReady.
        if (userCircle != null) {
            userCircle.setCenter(new LatLng(location.getLatitude(), location.getLongitude()));
        }
    }
}
