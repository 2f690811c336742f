/*
 * Shows a tour's stops on a Baidu map within the shared online-map view, and keeps the camera, the
 * user's location dot and a popup info window in step with location, trigger and visited updates.
 * addMapViewToParent must run first, because it creates the MapView and the cluster controller
 * that most other methods use. Location updates move the built-in location dot and, when the debug
 * trigger overlay was drawn, a circle around the user. Trigger and visited changes are passed on
 * to the cluster controller, and a remembered info-window creator lets the open popup be rebuilt.
 */
package com.brisalio.acoustiguidemobile.views;

import android.content.Context;
import android.location.Location;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.Circle;
import com.baidu.mapapi.map.CircleOptions;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MyLocationConfiguration;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.Stroke;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;
import com.brisalio.acoustiguidemobile.controller.BaiduClusterController;
import com.brisalio.acoustiguidemobile.controller.GoogleMapMyClusterController;
import com.brisalio.acoustiguidemobile.controller.ILocationUpdater;
import com.brisalio.acoustiguidemobile.data.AMConfig;
import com.brisalio.acoustiguidemobile.data.LocationPopupManager;
import com.brisalio.acoustiguidemobile.data.TourData;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.Stop;

import java.util.List;
import java.util.Set;

public class BaiduMapView extends BaseOnlineMapView implements ILocationUpdater.Delegate {
  protected BaiduClusterController clusterController;
  protected MapView mapView;
  /**
   * Set only when the debug trigger-radius overlay is drawn and null otherwise, so
   * onLocationChanged checks it before moving it.
   */
  protected Circle userCircle;

  public interface IInfoWindowCreator {
    InfoWindow createInfoWindow();
  }

  /**
   * Creator of the popup now on screen, or null when none is shown; kept so refreshInfoWindow can
   * build it again with fresh content.
   */
  protected IInfoWindowCreator currentInfoWindow;

  public BaiduMapView(Context context, long tourID, ImageView tourBack, LocationPopupManager locationPopupManager, ILocationUpdater locationUpdater) {
    super(context, tourID, tourBack, locationPopupManager, locationUpdater);
  }

  public BaiduMapView(Context context, long tourID, long stopID, ILocationUpdater locationUpdater) {
    super(context, tourID, stopID, locationUpdater);
  }

  public BaiduMap getMap() {
    return this.mapView.getMap();
  }

  /**
   * The creator is stored, not just the window, so a later refresh can rebuild the same popup.
   */
  public void showInfoWindow(IInfoWindowCreator creator) {
    this.currentInfoWindow = creator;
    getMap().showInfoWindow(creator.createInfoWindow());
  }

  /**
   * Does nothing when no popup is open; otherwise replaces it with a newly built window.
   */
  public void refreshInfoWindow() {
    if (this.currentInfoWindow != null) {
      getMap().showInfoWindow(this.currentInfoWindow.createInfoWindow());
    }
  }

  public void hideInfoWindow() {
    getMap().hideInfoWindow();
    this.currentInfoWindow = null;
  }

  /**
   * Left empty, so this map never turns on a compass.
   */
  @Override
  protected void turnOnCompassOnMap() {
  }

  @Override
  public void moveToMyLocation(Location location, boolean isAnimated) {
    // Never zooms out: a current zoom of 18 stays 18, while a zoom of 12 becomes 16.
    float zoomLevel = Math.max(16f, this.mapView.getMap().getMapStatus().zoom);
    updateMapStatus(MapStatusUpdateFactory.newLatLngZoom(
            new LatLng(location.getLatitude(), location.getLongitude()), zoomLevel), isAnimated);
  }

  @Override
  public void moveToMyLocationWithBearing(Location location, boolean isAnimated) {
    // The bearing is ignored, so this behaves the same as a plain move.
    moveToMyLocation(location, isAnimated);
  }

  @Override
  public void zoomMapToShowAllMarkers() {
    // Skipped until addMapViewToParent has created the controller.
    if (this.clusterController != null) {
      updateMapStatus(MapStatusUpdateFactory.newLatLngBounds(this.clusterController.getPerimeter()), true);
    }
  }

  @Override
  public void zoomMapToFitCluster(List<? extends GoogleMapMyClusterController.ItemBase> clusterItems) {
    LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
    for (final GoogleMapMyClusterController.ItemBase item : clusterItems) {
      boundsBuilder.include(new LatLng(item.getCoordinate().latitude, item.getCoordinate().longitude));
    }
    updateMapStatus(MapStatusUpdateFactory.newLatLngBounds(boundsBuilder.build()), true);
  }

  private int bottomPadding() {
    // A single-stop view (stopId above 0) gets no bottom padding; the tour view reserves 50 dp at
    // the bottom.
    return this.stopId > 0L ? 0 : dpToPx(50);
  }

  @Override
  public void addMapViewToParent(ViewGroup parent) {
    this.mapView = new MapView(this.getContext());

    this.mapView.setPadding(0, 0, 0, bottomPadding());
    parent.addView(this.mapView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    // Created after the map view exists, because the controller is handed this view and reaches
    // the map through it.
    this.clusterController = new BaiduClusterController(this);
    this.clusterController.setUpClusterer(this.tour, this.stopId);

    // Trigger visuals.
    if (this.stopId <= 0L && AMConfig.isDebugTriggerRadiusEnabled() &&
            TourData.isAutoTriggerTour(tour)) {
      // Draws one circle per stop, sized to that stop's auto-trigger radius and filtered by
      // isStopTriggerable.
      List<? extends GoogleMapMyClusterController.ItemBase> items = GoogleMapMyClusterController.baseItemsForTour(this.tour);
      for (final GoogleMapMyClusterController.ItemBase item : items) {
        Stop stop = Datastore.getStopById(item.getStopId());

        if (LocationPopupManager.isStopTriggerable(stop)) {
          // Keeps the tour color's RGB and forces alpha to 0x40, so 0xFF3366CC becomes 0x403366CC;
          // a zero-width stroke leaves no outline.
          CircleOptions stopCircleOptions = new CircleOptions()
                  .fillColor(0x40000000 | (TourData.tourColorByTour(this.tour) & 0x00FFFFFF))
                  .radius((int) LocationPopupManager.getStopAutoTriggerRadius(this.tour, stop))
                  .center(new LatLng(item.coordinate.latitude, item.coordinate.longitude))
                  .stroke(new Stroke(0, 0));
          this.mapView.getMap().addOverlay(stopCircleOptions);
        }
      }

      CircleOptions userCircleOptions = new CircleOptions()
              .fillColor(0x50992299)
              .radius((int) TourData.getTourAutoTriggerRadius(this.tour))
              .stroke(new Stroke(2, 0xff992299));

      // Without a known location the circle starts at 0,0 until the first onLocationChanged moves
      // it.
      Location userLocation = this.locationUpdater != null ? this.locationUpdater.getLastLocation() : null;
      if (userLocation != null) {
        userCircleOptions.center(new LatLng(userLocation.getLatitude(), userLocation.getLongitude()));
      } else {
        userCircleOptions.center(new LatLng(0, 0));
      }

      // Kept so onLocationChanged can recenter the same overlay instead of adding new ones.
      this.userCircle = (Circle) this.mapView.getMap().addOverlay(userCircleOptions);
    }

    // The location layer must be on for setMyLocationData to show anything; NORMAL mode does not
    // make the camera follow the user.
    this.mapView.getMap().setMyLocationEnabled(true);
    this.mapView.getMap().setMyLocationConfigeration(new MyLocationConfiguration(
            MyLocationConfiguration.LocationMode.NORMAL, false, null));

    this.mapView.getMap().setOnMapLoadedCallback(new BaiduMap.OnMapLoadedCallback() {
      @Override
      public void onMapLoaded() {
        // Fits every stop once the map has loaded, then clears the callback so later loads keep
        // the user's view.
        mapView.getMap().setMapStatus(MapStatusUpdateFactory.newLatLngBounds(clusterController.getPerimeter()));
        mapView.getMap().setOnMapLoadedCallback(null);
      }
    });

    this.mapView.getMap().setOnMapClickListener(new BaiduMap.OnMapClickListener() {
      @Override
      public void onMapClick(LatLng latLng) {
        // A tap on empty map closes any popup; returning false for a POI tap leaves that event
        // unconsumed.
        hideInfoWindow();
      }

      @Override
      public boolean onMapPoiClick(MapPoi mapPoi) {
        return false;
      }
    });
  }

  /**
   * Shared by every camera move; animated moves ease there, others jump at once.
   */
  private void updateMapStatus(MapStatusUpdate status, boolean animated) {
    if (animated) {
      this.mapView.getMap().animateMapStatus(status);
    } else {
      this.mapView.getMap().setMapStatus(status);
    }
  }

  @Override
  public void onLocationChanged(Location location) {
    if (location != null) {
      // The fix's bearing becomes the dot's direction.
      MyLocationData locData = new MyLocationData.Builder()
              .latitude(location.getLatitude())
              .longitude(location.getLongitude())
              .direction(location.getBearing())
              .build();
      this.mapView.getMap().setMyLocationData(locData);
      if (this.userCircle != null) {
        this.userCircle.setCenter(new LatLng(location.getLatitude(), location.getLongitude()));
      }
    }
    // Runs after the map is updated and is also called for a null location.
    super.onLocationChanged(location);
  }

  @Override
  public void onTriggerChange(LocationPopupManager.Triggered oldTriggered,
                                     LocationPopupManager.Triggered newTriggered) {
    // Only stops whose trigger state changed are handed on, so the other markers are not redrawn.
    Set<Long> dirtyIDs = oldTriggered.getChangedIDs(newTriggered);
    if (this.clusterController != null) {
      this.clusterController.updateStops(dirtyIDs);
    }
  }

  @Override
  public void onVisitedChanged() {
    // The popup is rebuilt after the superclass handles the change and before the markers update,
    // so its content matches the new visited state.
    super.onVisitedChanged();
    refreshInfoWindow();
    if (this.clusterController != null) {
      this.clusterController.onVisitedChanged();
    }
  }

  /**
   * Left empty, so this map has nothing to resume.
   */
  @Override
  public void resumeCluster() {
  }

  @Override
  public void expand() {
    // Expanding removes the bottom padding; requestLayout makes the map lay out again with it.
    // contract restores the padding the same way.
    this.mapView.setPadding(0, 0, 0, 0);
    this.mapView.requestLayout();
    super.expand();
  }

  @Override
  public void contract() {
    this.mapView.setPadding(0, 0, 0, bottomPadding());
    this.mapView.requestLayout();
    super.contract();
  }
}
