/*
 * Builds the tour map's pins from a tour's stops and map ads, groups nearby pins into clusters on
 * a Google map, and redraws their icons as visit and trigger state changes. setUpClusterer must
 * run first: it stores the tour, creates the cluster manager and the renderer, wires camera,
 * marker and info window listeners, and adds one cluster item per stop or ad. Icons come from the
 * static helpers, which combine tour colour, visit state and trigger state. onVisitedChanged and
 * updateStops then walk the rendered markers and replace stale icons. Cluster clicks either zoom
 * in or open a bubble listing the cluster's items.
 */
package com.brisalio.acoustiguidemobile.controller;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.common.base.Function;
import com.google.common.collect.Collections2;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.brisalio.acoustiguidemobile.data.AMAdModel;
import com.brisalio.acoustiguidemobile.data.AMConfig;
import com.brisalio.acoustiguidemobile.data.LocationPopupManager;
import com.brisalio.acoustiguidemobile.data.TourData;
import com.brisalio.acoustiguidemobile.views.BaseOnlineMapView;
import com.brisalio.acoustiguidemobile.views.MapClusterBubbleView;
import com.brisalio.acoustiguidemobile.views.MapPinView;
import com.brisalio.acoustiguidemobile.views.MapUtil;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.Stop;
import com.brisalio.autour.db.Tour;
import com.brisalio.component.GeoUtil;
import com.brisalio.util.Util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

public class GoogleMapMyClusterController implements
        ClusterManager.OnClusterClickListener<GoogleMapMyClusterController.GoogleClusterItem>,
        ClusterManager.OnClusterInfoWindowClickListener<GoogleMapMyClusterController.GoogleClusterItem>,
        ClusterManager.OnClusterItemClickListener<GoogleMapMyClusterController.GoogleClusterItem>,
        ClusterManager.OnClusterItemInfoWindowClickListener<GoogleMapMyClusterController.GoogleClusterItem> {

    private GoogleMap googleMap = null;
    private ClusterManager<GoogleClusterItem> clusterManager;
    private GoogleItemRenderer itemRenderer;
    private GoogleInfoWindowAdapter infoWindowAdapter;

    private Tour tour;
    private LocationPopupManager triggerManager = null;

    private BaseOnlineMapView mapView;
    private Context context;

    public GoogleMapMyClusterController(BaseOnlineMapView mapView, GoogleMap googleMap, LocationPopupManager triggerManager) {
        this.mapView    = mapView;
        this.googleMap  = googleMap;
        this.context    = mapView.getContext();

        this.triggerManager = triggerManager;
    }

    /**
     * True only if every item's stop was visited; an empty collection gives true. Ad items carry
     * stop id 0, so their visited state is looked up for stop 0.
     */
    public static boolean visitedFromItems(Collection<? extends ItemBase> items) {
        for (ItemBase item : items) {
            if (!TourData.wasStopVisited(item.getStopId())) {
                return false;
            }
        }

        return true;
    }

    public static Bitmap iconFromItem(Context context, LocationPopupManager triggerManager, Tour tour, ItemBase item) {
        // Without a trigger manager the pin is drawn as not triggered.
        MapPinView.TriggerState triggerState = MapPinView.TriggerState.NOT_TRIGGERED;
        if (triggerManager != null) {
            triggerState = triggerManager.getTriggered().getTriggerState(item.getStopId());
        }

        int tourColor = TourData.tourColorByTour(tour);

        return MapUtil.googleMapAnnotationIcon(context, tourColor, item.getCode(), TourData.wasStopVisited(item.getStopId()), false, item.isAd(), triggerState, item.getAnnotationIconId());
    }

    /**
     * Draws one pin for a whole cluster, labelled with its size: five items give "+5".
     */
    public static Bitmap iconFromItems(Context context, LocationPopupManager triggerManager, Tour tour, Collection<? extends ItemBase> items) {
        MapPinView.TriggerState triggerState = MapPinView.TriggerState.NOT_TRIGGERED;
        // Collections2.transform returns a lazy view, so stop ids are read from the items when the
        // trigger state is computed, not copied here.
        final Collection<Long> stopIDs = Collections2.transform(items, new Function<ItemBase, Long>() { @Override public Long apply(ItemBase myItem) { return myItem.getStopId(); } });
        if (triggerManager != null) {
            triggerState = triggerManager.getTriggered().getTriggerState(stopIDs);
        }
        String idx = String.format("+%d", items.size());
        int tourColor = TourData.tourColorByTour(tour);

        // Cluster icons pass true for the cluster flag, false for the ad flag and 0 for the
        // annotation icon id. They count as visited only when every member was visited.
        return MapUtil.googleMapAnnotationIcon(context, tourColor, idx, visitedFromItems(items), true, false, triggerState, 0L);
    }

    /**
     * Stops come first, in the tour's stop order, then ads. Stops without a localized entry, a
     * location or a parseable coordinate are left out, as is a stop id the datastore cannot
     * resolve.
     */
    public static List<ItemBase> baseItemsForTour(Tour tour) {
        List<ItemBase> items = new ArrayList<>();
        for (Long stopUid : tour.stops) {
            Stop stop = Datastore.getStopById(stopUid);
            ItemBase item = baseItemForStop(tour, stop);
            if (item != null) items.add(item);
        }
        for (AMAdModel ad : AMAdModel.findAds(AMAdModel.Place.MAP, tour.uid)) {
            AMAdModel.MapItem mapitem = Util.byLanguage(ad.i18n).map;
            for (AMAdModel.MapLocation location : mapitem.locations) {
                // Only ad locations with map_id 0 that list this tour's uid are shown on this map.
                if (location.map_id == 0
                        && location.tour_ids != null && location.tour_ids.contains(tour.uid)) {
                    ItemBase item = baseItemForAd(tour, ad, location);
                    if (item != null) items.add(item);
                }
            }
        }
        return items;
    }

    public static ItemBase baseItemForStop(Tour tour, Stop stop) {
        if (stop != null) {
            Stop.StopByLanguage localizedStop = Util.byLanguage(stop.i18n);
            // Both a localized entry and a non-empty location string are needed before a
            // coordinate is parsed.
            if (localizedStop != null && !TextUtils.isEmpty(stop.location)) {
                GeoUtil.Coordinate coordinate = MapUtil.getCoordinateFromStopLocation(stop.location);
                if (coordinate != null) {
                    String wrappedTitle = localizedStop.title;
                    // idx becomes the item's code, the label drawn on the pin. The upper-cased
                    // second form becomes the snippet shown in the info window.
                    String idx =AMConfig.stopNumberMap(tour, stop, false);
                    String stopId = AMConfig.stopNumberMap(tour, stop, true).toUpperCase();

                    return new ItemBase(coordinate, wrappedTitle, stopId, idx, stop.uid, tour.uid, stop.annotation_icon_id, null);
                }
            }
        }
        return null;
    }

    public static ItemBase baseItemForAd(Tour tour, AMAdModel ad, AMAdModel.MapLocation location) {
        GeoUtil.Coordinate coordinate = new GeoUtil.Coordinate(location.x, location.y);

        // Ad items have no title, snippet, code or stop (id 0), so isAd is the only thing that
        // marks them.
        return new ItemBase(coordinate, null, null, null, 0, tour.uid, 0, ad);
    }



    /**
     * Needs clusterManager to exist, so it is only safe after setUpClusterer has created it. The
     * manager then reclusters on camera moves and routes marker taps to the listeners set on it.
     */
    public void setupCameraListener() {
        googleMap.setOnCameraChangeListener(clusterManager);
        googleMap.setOnMarkerClickListener(clusterManager);
    }

    private BitmapDescriptor iconFromItem(GoogleClusterItem item) {
        return BitmapDescriptorFactory.fromBitmap(iconFromItem(context, triggerManager, tour, item));
    }

    protected BitmapDescriptor iconFromItems(Cluster<GoogleClusterItem> cluster) {
        return BitmapDescriptorFactory.fromBitmap(iconFromItems(context, triggerManager, tour, cluster.getItems()));
    }

    public void onVisitedChanged() {
        // Recreate the icons of visited items and fully visited clusters
        for (Marker marker : clusterManager.getMarkerCollection().getMarkers()) {
            GoogleClusterItem item = itemRenderer.getClusterItem(marker);
            if (TourData.wasStopVisited(item.getStopId())) {
                BitmapDescriptor descriptor = iconFromItem(item);
                marker.setIcon(descriptor);
            }
            // A marker's info window is drawn as a snapshot, so it is shown again to redraw the
            // window still open for the clicked item.
            if (item == infoWindowAdapter.getClickedClusterItem())
                marker.showInfoWindow();
        }
        for (Marker marker : clusterManager.getClusterMarkerCollection().getMarkers()) {
            Cluster<GoogleClusterItem> cluster = itemRenderer.getCluster(marker);
            // A cluster only changes icon once all its items are visited. A partly visited cluster
            // keeps its current icon.
            if (visitedFromItems(cluster.getItems())) {
                marker.setIcon(iconFromItems(cluster));
            }
        }
    }

    /**
     * Redraws each single pin whose stop is in stopIDs. Each cluster pin is redrawn once if any
     * member is in the set; break stops a second redraw.
     */
    public void updateStops(Set<Long> stopIDs) {
        for (Marker marker : clusterManager.getMarkerCollection().getMarkers()) {
            GoogleClusterItem item = itemRenderer.getClusterItem(marker);
            if (stopIDs.contains(item.getStopId())) {
                marker.setIcon(iconFromItem(item));
            }
        }
        for (Marker marker : clusterManager.getClusterMarkerCollection().getMarkers()) {
            Cluster<GoogleClusterItem> cluster = itemRenderer.getCluster(marker);
            for (GoogleClusterItem item : cluster.getItems()) {
                if (stopIDs.contains(item.getStopId())) {
                    marker.setIcon(iconFromItems(cluster));
                    break;
                }
            }
        }
    }

    public void setUpClusterer(Tour tour) {
        // The tour must be set before items are added, because the renderer reads it to colour
        // every icon.
        this.tour = tour;

        // The cluster manager is created before the renderer, whose constructor passes this field
        // to the library.
        clusterManager = new ClusterManager<>(context, googleMap);
        itemRenderer   = new GoogleItemRenderer();

        clusterManager.setRenderer(itemRenderer);

        setupCameraListener();

        // Info Windows
        infoWindowAdapter = new GoogleInfoWindowAdapter(context, true, tour);
        // Info window clicks go to the adapter, not to this class's info window callbacks, which
        // stay empty.
        googleMap.setOnInfoWindowClickListener(infoWindowAdapter);
        googleMap.setInfoWindowAdapter(infoWindowAdapter);
        clusterManager.setOnClusterClickListener(this);
        clusterManager.setOnClusterItemClickListener(this);

        // A fresh cluster manager is made on each call, so calling again rebuilds all items
        // instead of adding to the old set.
        for (ItemBase item: baseItemsForTour(tour)) {
            GoogleClusterItem marker = new GoogleClusterItem(item);
            clusterManager.addItem(marker);
        }
    }

    @Override
    public boolean onClusterClick(final Cluster<GoogleClusterItem> cluster) {
        // Zoom to fit clusters of more than 10 items unless already at max zoom; otherwise show the cluster's info window
        if (googleMap.getCameraPosition().zoom < googleMap.getMaxZoomLevel() && cluster.getItems().size() > 10) {
            mapView.zoomMapToFitCluster(new ArrayList<>(cluster.getItems()));
        }
        else {
            // Clearing the clicked item stops onVisitedChanged from reopening a single pin's info
            // window while the bubble is shown.
            infoWindowAdapter.setClickedClusterItem(null);
            CameraPosition position = googleMap.getCameraPosition();
            CameraPosition.Builder builder = new CameraPosition.Builder(position);
            builder.target(cluster.getPosition());
            googleMap.animateCamera(
                    CameraUpdateFactory.newCameraPosition(builder.build()),
                    400,
                    new GoogleMap.CancelableCallback() {
                        public void onFinish() { showClusterInfoWindow(cluster); }
                        public void onCancel() { showClusterInfoWindow(cluster); }
                    }
            );
        }

        // Returning true consumes the tap, so the map's default marker handling is skipped for
        // cluster pins.
        return true;
    }

    private void showClusterInfoWindow(Cluster<GoogleClusterItem> cluster) {
        mapView.showClusterInfoWindow(new ArrayList<>(cluster.getItems())); // Send it the items, so it doesn't have to reload them from the database
    }

    @Override
    public void onClusterInfoWindowClick(Cluster<GoogleClusterItem> cluster) {

    }

    @Override
    public boolean onClusterItemClick(GoogleClusterItem item) {
        // Records the item so onVisitedChanged can reopen its info window. Returning false lets
        // the map run its default handling, which opens that window.
        infoWindowAdapter.setClickedClusterItem(item);
        return false;
    }

    @Override
    public void onClusterItemInfoWindowClick(GoogleClusterItem item) {}

    /**
     * An inner class, so its icons use the outer controller's context, tour and trigger manager.
     */
    private class GoogleItemRenderer extends DefaultClusterRenderer<GoogleClusterItem> {

        public GoogleItemRenderer() {
            super(context, googleMap, clusterManager);
        }

        @Override
        protected void onBeforeClusterItemRendered(GoogleClusterItem item, MarkerOptions markerOptions) {
            markerOptions
                    .title(item.getTitle())
                    .snippet(item.getSnippet())
                    .position(item.getPosition())
                    .icon(iconFromItem(item));
        }

        @Override
        protected void onBeforeClusterRendered(Cluster<GoogleClusterItem> cluster, MarkerOptions markerOptions) {
            markerOptions.icon(iconFromItems(cluster));
        }

        @Override
        protected boolean shouldRenderAsCluster(Cluster cluster) {
            // Any group of two or more items is drawn as one cluster pin; only lone items get
            // their own pin.
            return cluster.getSize() > 1;
        }
    }

    /**
     * Copies the item with its code kept, and exposes the coordinate as a LatLng for the
     * clustering library.
     */
    public static class GoogleClusterItem extends ItemBase implements ClusterItem {

        public GoogleClusterItem(ItemBase item) {
            super(item);
        }

        @Override
        public LatLng getPosition() {
            return new LatLng(coordinate.latitude, coordinate.longitude);
        }

    }

    /**
     * Immutable pin data shared by stops and ads; the ad field is null for stops.
     */
    public static class ItemBase implements MapClusterBubbleView.IClusterItem {

        public final GeoUtil.Coordinate coordinate;
        protected final String title;
        protected final String snippet;
        protected final String code;
        protected final long stopId;
        protected final long tourId;
        protected final long annotationIconId;

        protected final AMAdModel ad;

        public ItemBase(ItemBase item) {
            this(item, true);
        }

        public ItemBase(ItemBase item, boolean showCodeIcon) {
            this.coordinate = item.coordinate;
            this.title      = item.title;
            this.snippet    = item.snippet;
            // With showCodeIcon false the copy drops the code, so its pin has no number label.
            this.code       = showCodeIcon ? item.code : null;
            this.stopId     = item.stopId;
            this.tourId     = item.tourId;
            this.annotationIconId = item.annotationIconId;
            this.ad         = item.ad;
        }

        public ItemBase(GeoUtil.Coordinate coordinate, String title, String snippet, String numericIcon, long stopId, long tourId, long annotationIconId, AMAdModel ad) {
            this.coordinate = coordinate;
            this.title      = title;
            this.snippet    = snippet;
            this.code       = numericIcon;
            this.stopId     = stopId;
            this.tourId     = tourId;
            this.annotationIconId = annotationIconId;
            this.ad         = ad;
        }

        @Override
        public long getStopId() {
            return stopId;
        }

        @Override
        public long getTourId() {
            return tourId;
        }

        @Override
        public String getTitle() { return title; }

        @Override
        public String getSnippet() { return AMConfig.isMapInfoWindowStopCodeEnabled() ? snippet : null; }

        public String getCode() { return code; }

        public long getAnnotationIconId() { return  annotationIconId; }

        public GeoUtil.Coordinate getCoordinate() { return coordinate; }

        public boolean isAd() { return ad != null; }

        @Override
        public AMAdModel getAd() { return ad; }
    }
}
