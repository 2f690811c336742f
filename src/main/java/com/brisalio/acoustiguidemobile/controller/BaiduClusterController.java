/*
 * Places tour stops and ads as clustered markers on a Baidu map, and answers taps on them with
 * camera moves and info bubbles. setUpClusterer must be called before the other methods: it builds
 * the cluster manager and renderer and hooks them to the map's listeners. It then adds either
 * every item of the tour or only the stop named by stopId, and gathers their positions into the
 * bounds that getPerimeter returns. Item data and pin bitmaps come from
 * GoogleMapMyClusterController and are wrapped here as BaiduItem and BitmapDescriptor. updateStops
 * and onVisitedChanged walk the markers currently drawn and refresh the icons of single items and
 * clusters whose stops changed.
 */
package com.brisalio.acoustiguidemobile.controller;

import android.content.Context;
import android.view.View;

import com.baidu.mapapi.clusterutil.clustering.Cluster;
import com.baidu.mapapi.clusterutil.clustering.ClusterItem;
import com.baidu.mapapi.clusterutil.clustering.ClusterManager;
import com.baidu.mapapi.clusterutil.clustering.view.DefaultClusterRenderer;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;
import com.brisalio.acoustiguidemobile.data.TourData;
import com.brisalio.acoustiguidemobile.views.BaiduMapView;
import com.brisalio.acoustiguidemobile.views.MapUtil;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.Stop;
import com.brisalio.autour.db.Tour;

import java.util.ArrayList;
import java.util.Collection;

public class BaiduClusterController implements ClusterManager.OnClusterClickListener<BaiduClusterController.BaiduItem>,
		ClusterManager.OnClusterItemClickListener<BaiduClusterController.BaiduItem> {
	private ClusterManager<BaiduItem> clusterManager;
	private BaiduMapView mapView;
	private Tour tour;
	private BaiduItemRenderer itemRenderer;
	private LatLngBounds perimeter;
	private long stopId;
	private Context context;

	public BaiduClusterController(BaiduMapView mapView) {
		this.context = mapView.getContext();
		this.mapView = mapView;
	}

	/**
	 * Returns true if a stop is encompassed in this view (i.e., NOT viewing the entire tour on the map)
	 */
	protected boolean isShowOnMap() {
		// A stopId of 0 or less selects whole-tour mode; a positive id selects single-stop mode.
		return stopId > 0;
	}

	public void setUpClusterer(Tour tour, long stopId) {
		this.tour = tour;
		this.stopId = stopId;

		// The renderer is created after this line because its constructor passes the
		// clusterManager field to its superclass.
		clusterManager = new ClusterManager<BaiduItem>(context, mapView.getMap());

		itemRenderer = new BaiduItemRenderer();
		clusterManager.setRenderer(itemRenderer);
		// The map forwards marker taps and camera changes to the cluster manager, which is what
		// lets it regroup markers as the zoom changes.
		mapView.getMap().setOnMarkerClickListener(clusterManager);
		mapView.getMap().setOnMapStatusChangeListener(clusterManager);
		clusterManager.setOnClusterClickListener(this);
		clusterManager.setOnClusterItemClickListener(this);

		LatLngBounds.Builder mapBoundsBuilder = new LatLngBounds.Builder();

		BaiduItem itemToClick = null;

		// Whole-tour mode adds every base item of the tour; null entries are skipped by
		// addBaseItem.
		if (!isShowOnMap()) {

			for (GoogleMapMyClusterController.ItemBase baseItem : GoogleMapMyClusterController.baseItemsForTour(tour)) {
				addBaseItem(mapBoundsBuilder, baseItem);
			}

		} else {
			Stop stop = Datastore.getStopById(stopId);
			// If baseItemForStop returns null, addBaseItem adds nothing and returns null, so no
			// bubble is opened below.
			BaiduItem item = addBaseItem(mapBoundsBuilder, GoogleMapMyClusterController.baseItemForStop(tour, stop));
			itemToClick = item;
		}

		// The perimeter is the smallest bounds holding every added position, which is one point in
		// single-stop mode.
		perimeter = mapBoundsBuilder.build();
		
		if (itemToClick != null) {
			// In single-stop mode the stop's bubble opens at once, as though the pin had been
			// tapped.
			onClusterItemClick(itemToClick);
		}
	}

	/**
	 * Adds a base item to the cluster manager based on data in the Tour/Stop database. If the base item is null, it is not added.
	 */
	protected BaiduItem addBaseItem(LatLngBounds.Builder mapBoundsBuilder, GoogleMapMyClusterController.ItemBase baseItem) {
		BaiduItem item = null;
		if (baseItem != null) {
			// Tour ids are shown on items only in whole-tour mode.
			item = new BaiduItem(baseItem, !isShowOnMap());
			
			mapBoundsBuilder.include(item.getPosition());
			clusterManager.addItem(item);
		}
		return item;
	}

	public void updateStops(Collection<Long> stopIDs) {
		// The first loop covers items drawn as single markers; clusters are covered by the second
		// loop.
		for (Marker marker : clusterManager.getMarkerCollection().getMarkers()) {
			BaiduItem item = itemRenderer.getClusterItem(marker);
			if (stopIDs.contains(item.getStopId())) {
				marker.setIcon(iconFromItem(item));
			}
		}

		for (Marker marker : clusterManager.getClusterMarkerCollection().getMarkers()) {
			Cluster<BaiduItem> cluster = itemRenderer.getCluster(marker);
			for (BaiduItem item : cluster.getItems()) {
				// One matching stop is enough to redraw the cluster icon, so the break avoids
				// rebuilding the same icon again.
				if (stopIDs.contains(item.getStopId())) {
					marker.setIcon(iconFromItems(cluster));
					break;
				}
			}
		}
	}

	/**
	 * Handles TourData.stopVisitedIds changes by updating the map pin.
	 */
	public void onVisitedChanged() {

		for (Marker marker : clusterManager.getMarkerCollection().getMarkers()) {
			BaiduItem clusterItem = itemRenderer.getClusterItem(marker);
			// Only pins of visited stops get a new icon; the others keep the icon they have.
			if (TourData.wasStopVisited(clusterItem.getStopId())) {
				BitmapDescriptor update = iconFromItem(clusterItem);
				marker.setIcon(update);
			}
		}

		for (Marker marker : clusterManager.getClusterMarkerCollection().getMarkers()) {
			Cluster<BaiduItem> cluster = itemRenderer.getCluster(marker);
			if (GoogleMapMyClusterController.visitedFromItems(cluster.getItems())) {
				BitmapDescriptor update = iconFromItems(cluster);
				marker.setIcon(update);
			}
		}
	}

	public LatLngBounds getPerimeter() {
		return perimeter;
	}

	private BitmapDescriptor iconFromItem(BaiduItem item) {
		return BitmapDescriptorFactory.fromBitmap(GoogleMapMyClusterController.iconFromItem(context, mapView.getTriggerManager(), tour, item));
	}

	protected BitmapDescriptor iconFromItems(Cluster<BaiduItem> cluster) {
		return BitmapDescriptorFactory.fromBitmap(GoogleMapMyClusterController.iconFromItems(context, mapView.getTriggerManager(), tour, cluster.getItems()));
	}

	@Override
	public boolean onClusterClick(final Cluster<BaiduItem> cluster) {
		// Large clusters are zoomed into until max zoom is reached; for example, 12 items below
		// max zoom fit the view to the cluster, while 5 items, or any cluster at max zoom, are
		// centered and listed in a bubble.
		if ((mapView.getMap().getMapStatus().zoom < mapView.getMap().getMaxZoomLevel()) && (cluster.getSize() > 10)) {
			mapView.zoomMapToFitCluster(new ArrayList<BaiduItem>(cluster.getItems()));
		} else {
			MapStatusUpdate cameraUpdate = MapStatusUpdateFactory.newLatLng(cluster.getPosition());
			mapView.getMap().animateMapStatus(cameraUpdate, 300);

			// The 300 ms delay matches the camera animation, so the list opens once the cluster is
			// centered.
			mapView.postDelayed(new Runnable() {
				@Override
				public void run() {
					mapView.showClusterInfoWindow(new ArrayList<BaiduItem>(cluster.getItems()));
				}
			}, 300);
		}
		return false;
	}

	@Override
	public boolean onClusterItemClick(final BaiduItem item) {
		mapView.getMap().animateMapStatus(MapStatusUpdateFactory.newLatLng(item.getPosition()), 300);
		mapView.postDelayed(new Runnable() {
			@Override
			public void run() {
				mapView.showInfoWindow(new BaiduMapView.IInfoWindowCreator() {
					@Override
					public InfoWindow createInfoWindow() {
						View infoWindow;
						if (item.isAd()) {
							infoWindow = GoogleInfoWindowAdapter.createInfoWindow(context, item.getAd(), tour.uid);
						} else {
							// The runnable handed to the bubble reruns this click handler for the
							// same item.
							infoWindow = GoogleInfoWindowAdapter.createInfoWindow(context, tour, item.getStopId(), item.getTitle(), item.getSnippet(), new Runnable() {
								@Override
								public void run() {
									BaiduClusterController.this.onClusterItemClick(item);
								}
							});
						}

						// When showing the whole tour, tapping the bubble visits the stop.
						if (!isShowOnMap()) {
							infoWindow.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									GoogleInfoWindowAdapter.visitStopByTappingBubble(context, tour.uid, item.getStopId());
								}
							});
						}
						// A negative y offset lifts the bubble above the point; ads and pins use
						// different offsets because their icons are anchored differently.
						return new InfoWindow(infoWindow, item.getPosition(), item.isAd() ? -MapUtil.getBubbleYOffsetAboveAdLocation(context)
								: -MapUtil.getBubbleYOffsetAboveMapLocation(context));
					}
				});
			}
		}, 300);
		return false;
	}

	private class BaiduItemRenderer extends DefaultClusterRenderer<BaiduItem> {
		public BaiduItemRenderer() {
			super(context, mapView.getMap(), clusterManager);
		}

		private void fixupMarker(BaiduItem item, MarkerOptions markerOptions) {
			// The icon must already be set on markerOptions, since pin anchoring divides by its
			// bitmap height.
			BitmapDescriptor icon = markerOptions.getIcon();

			float pinOffset = MapUtil.getMarkerYOffsetFromImageBottom(mapView.getContext());
			if ((item != null) && item.isAd()) {
				markerOptions.anchor(0.5f, 0.5f);
			} else {
				// Pins are anchored at the height of their tip above the bitmap bottom; for
				// example, a 6 px offset on a 60 px bitmap gives anchor y 0.9.
				markerOptions.anchor(0.5f, 1.0f - (pinOffset / icon.getBitmap().getHeight()));
			}
			// Southern markers get a higher z-index and are drawn over northern ones; latitude 40
			// gives 50000, and latitude 10 gives 80000.
			markerOptions.zIndex((int) ((90.0 - markerOptions.getPosition().latitude) * 1000));
		}

		@Override
		protected void onBeforeClusterItemRendered(BaiduItem clusterItem, MarkerOptions markerOptions) {
			fixupMarker(clusterItem, markerOptions);
		}

		@Override
		protected void onBeforeClusterRendered(Cluster<BaiduItem> cluster, MarkerOptions markerOptions) {
			// The cluster icon is set before fixupMarker, because fixupMarker reads the icon's
			// height; the null item selects pin anchoring.
			BitmapDescriptor update = iconFromItems(cluster);
			markerOptions.icon(update);
			fixupMarker(null, markerOptions);
		}

		@Override
		protected boolean shouldRenderAsCluster(Cluster cluster) {
			// Any group of two or more items is drawn as a cluster, and a lone item as its own
			// pin.
			return cluster.getSize() > 1;
		}
	}

	public class BaiduItem extends GoogleMapMyClusterController.ItemBase implements ClusterItem {

		public BaiduItem(GoogleMapMyClusterController.ItemBase baseItem, boolean showTourIds) {
			super(baseItem, showTourIds);
		}

		@Override
		public LatLng getPosition() {
			// Builds a Baidu LatLng from the stored coordinate on each call.
			return new LatLng(coordinate.latitude, coordinate.longitude);
		}

		@Override
		public BitmapDescriptor getBitmapDescriptor() {
			return iconFromItem(this);
		}
	}

}
