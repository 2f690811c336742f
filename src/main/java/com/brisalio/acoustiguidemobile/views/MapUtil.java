/*
 * Builds a pannable, zoomable site map and fills it with stop and ad pins, cluster pins, a detail
 * bubble and a user-location marker. loadMapImage picks a raster or vector view for a site map's
 * file. Stop location strings of the form "name: x,y" are parsed with reLocation, and Delegate
 * turns those numbers into content pixels by GPS projection, vector fractions or raw pixels.
 * Delegate feeds the annotation layout and regroups pins into MapClusters on each recalc, while
 * Config tells the layout where each view anchors. All annotation indexes share one space, with
 * stops first and ads after them, and selectedStop is the selection state that Delegate's methods
 * read and write.
 */
package com.brisalio.acoustiguidemobile.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.Pair;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brisalio.acoustiguidemobile.R;
import com.brisalio.acoustiguidemobile.activity.HomeActivity;
import com.brisalio.acoustiguidemobile.activity.TourIntroActivity;
import com.brisalio.acoustiguidemobile.controller.TourDownloadDelegate;
import com.brisalio.acoustiguidemobile.data.AMAdModel;
import com.brisalio.acoustiguidemobile.data.AMConfig;
import com.brisalio.acoustiguidemobile.data.ImageDownloader;
import com.brisalio.acoustiguidemobile.data.MapClusters;
import com.brisalio.acoustiguidemobile.data.TourData;
import com.brisalio.acoustiguidemobile.theme.ThemedTextView;
import com.brisalio.autour.AutourApp;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.FileVersion;
import com.brisalio.autour.db.SiteMap;
import com.brisalio.autour.db.Stop;
import com.brisalio.autour.db.Tour;
import com.brisalio.component.GeoUtil;
import com.brisalio.network.DownloadSet;
import com.brisalio.util.BitmapCache;
import com.brisalio.util.Platform;
import com.brisalio.util.StringUtils;
import com.brisalio.util.Util;
import com.brisalio.util.ViewUtils;
import com.brisalio.widget.AnnotationConfig;
import com.brisalio.widget.AnnotationDelegate;
import com.brisalio.widget.AnnotationLayout;
import com.brisalio.widget.FileImageView;
import com.brisalio.widget.MapView;
import com.brisalio.widget.PanZoomDelegate;
import com.brisalio.widget.PanZoomView;
import com.brisalio.widget.PanZoomableImageView;
import com.brisalio.widget.VectorView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class MapUtil {
	private MapUtil() {}

	/**
	 * Returns null when sitemap is null, when its image id string is empty, when no file record
	 * exists for that id, or when a vector map fails to load.
	 */
	public static PanZoomDelegate loadMapImage(Context context, SiteMap sitemap) {
		if (sitemap == null) return null;
		FileVersion file = sitemap.getImage().isEmpty() ? null : Datastore.get_file(Long.parseLong(sitemap.getImage()));
		if (file == null) {
			return null;
		}
		// Any content type containing "image" takes the raster path; every other type is treated
		// as a vector map.
		if (file.content_type.contains("image")) {
    		// jpg, gif, png etc.
			PanZoomableImageView imgView = new PanZoomableImageView(context);
			imgView.setZoomFactor(AMConfig.getMaxMapZoomFactor());
			// The bitmap is read straight from the file without going through the cache.
			Bitmap b = BitmapCache.get().loadUncached(Platform.getFile(file.get_path()), 0, 0, false);
			imgView.setImageBitmap(b);

			return imgView;
    	} else {
    		// vector
    		VectorView vectView = new VectorView(context);
    		try {
    			vectView.loadMap(Platform.getFile(file.get_path()));
    			// The vector view uses the same maximum zoom factor from AMConfig as the raster
    			// view, with no initial or dynamic padding.
    			vectView.setDelegate(new VectorView.VectorViewDelegate() {
					@Override
					public float getZoomMultiplier() {
						return AMConfig.getMaxMapZoomFactor();
					}
					@Override
					public int getInitialPadding() {
						return 0;
					}
					@Override
					public int getDynamicPadding() {
						return 0;
					}
				});
    			return vectView;
    		} catch (Exception ex) {
    			// After a load failure the trace is printed and the method falls through to return
    			// null, just as for a missing file.
    			ex.printStackTrace();
    		}
    		return null;
    	}
	}

	/**
	 * Group 1 is the map name before the colon, and groups 2 and 3 are the two numbers; only one
	 * optional whitespace is allowed after the colon and none after the comma. For example, "Main
	 * Hall: 120,45.5" gives "Main Hall", "120" and "45.5". The number groups can also match text
	 * such as "" or "-".
	 */
	public static Pattern reLocation = Pattern.compile("^(.+):\\s?((?:-{0,1})(?:|0|[1-9]\\d*)(?:\\.{0,1})(?:\\d*)),((?:-{0,1})(?:|0|[1-9]\\d*)(?:\\.{0,1})(?:\\d*))$");
	/**
	 * The first number becomes the coordinate's first (longitude or x) component and the second
	 * becomes the latitude or y component, matching how coordinateToPosition builds a Coordinate;
	 * returns null when the string does not match the pattern.
	 */
	public static GeoUtil.Coordinate getCoordinateFromStopLocation(String location) {
		Matcher m = reLocation.matcher(location);
		if (m.matches()) {
			return new GeoUtil.Coordinate(Double.parseDouble(m.group(2)), Double.parseDouble(m.group(3)));
		} else {
			return null;
		}
	}
	
	// Height of the clustered annotation image
	public static int googleMapClusterAnnotationIconHeight(Context context) {
		// The cast requires map_multi to resolve to a BitmapDrawable; the value is the bitmap's
		// height in pixels, which selectStop uses as the cluster bubble's bottom margin.
		BitmapDrawable outsideDrawable = (BitmapDrawable)context.getResources().getDrawable(R.drawable.map_multi);
		Bitmap outsideBitmap = outsideDrawable.getBitmap();
		return outsideBitmap.getHeight();
	}
	
	/**
	 * Renders a MapPinView off screen into a new bitmap of the pin's natural size; the caller
	 * receives the bitmap and the pin view is not kept.
	 */
	public static Bitmap googleMapAnnotationIcon(
			  Context context,
			  int color,
			  String text,
			  boolean viewed,
			  boolean cluster,
				boolean ad,
				MapPinView.TriggerState triggerState,
				long iconId ) {
	  MapPinView pv = new MapPinView( context );
	  pv.color = color;
	  pv.text = text;
	  pv.viewed = viewed;
	  pv.cluster = cluster;
	  pv.triggered = triggerState;
	  pv.ad = ad;
	  pv.annotationIconId = iconId;

	  // update must run before measuring so the measured size reflects the fields just set.
	  pv.update();

	  // Passing the UNSPECIFIED mode with zero size lets the pin report its own preferred size,
	  // and layout at the origin gives it bounds so that draw renders at that size.
	  pv.measure( View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED );
	  pv.layout( 0, 0, pv.getMeasuredWidth(), pv.getMeasuredHeight() );

	  Bitmap bm = Bitmap.createBitmap( pv.getMeasuredWidth(), pv.getMeasuredHeight(), Bitmap.Config.ARGB_8888 );
	  Canvas canvas = new Canvas( bm );
	  pv.draw( canvas );

	  return bm;
	}

	/**
	 * True only for the VectorView branch of loadMapImage; raster views and null give false.
	 */
	public static boolean isVector(PanZoomDelegate dg) {
		return dg instanceof VectorView;
	}

	/**
	 * Returns the trimmed name part of the stop's location, so "Main Hall : 1,2" gives "Main
	 * Hall"; returns null for a null stop or a location that does not match.
	 */
	public static String mapNameFromStop(Stop stop) {
		if (stop != null) {
			Matcher m = reLocation.matcher(stop.location);
			if (m.matches()) {
				return m.group(1).trim();
			}
		}
		return null;
	}
	
	/**
	 * One row of the cluster bubble list, built either for an ad (ad constructor) or for a stop;
	 * the visited flag is captured once, when the item is created.
	 */
	public static class MyAnnotationItem implements MapClusterBubbleView.IClusterItem {
		private final String title;
		private final String snippet;
		private final String code;
		private final long stopId;
		private final long tourId;
		private final int color;
		private final Long annotationIconId;
		private boolean visited;
		private Stop stop = null;
		private AMAdModel ad = null;

		/**
		 * Ad items have null text, colour 0 and stop id 0, which the constructor copies from
		 * annotationIconId, and visited stays false.
		 */
		public MyAnnotationItem(AMAdModel ad, long tourId) {
			this.ad = ad;
			code = null;
			snippet = null;
			title = null;
			annotationIconId = 0L;
			stopId = annotationIconId;
			this.tourId = tourId;
			color = 0;
		}

		public MyAnnotationItem(String title, String snippet, String code, int color, long stopId, long tourId, Long annotationIconId) {
			this.title = title;
			this.snippet = snippet;
			this.code = code;
			this.color = color;
			this.stopId = stopId;
			this.tourId = tourId;
			// The visited state is a snapshot; visits made after construction show only when the
			// item is rebuilt.
			this.visited = TourData.wasStopVisited(stopId);
			this.annotationIconId = annotationIconId;
		}

		/**
		 * Loads the Stop for stopId into the private stop field; the constructors do not do this.
		 */
		public void init() {
			stop = Datastore.getStopById(stopId);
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
		public String getTitle() {
			return title;
		}

		@Override
		public String getSnippet() {
			// When the stop-code info-window option is off the snippet is withheld as null, even
			// though it was stored.
			return AMConfig.isMapInfoWindowStopCodeEnabled()
				? snippet
			    : null;
		}

		@Override
		public AMAdModel getAd() {
			return ad;
		}

		public boolean getVisited() {
			return visited;
		}

		public String getCode() {
			return code;
		}

		public Long getAnnotationIconId(){
			return annotationIconId;
		}
	}

	/**
	 * Tells the annotation layout which point of each view sits on the map location, and moves the
	 * bubble when it would be off screen.
	 */
	public static class Config extends AnnotationConfig {
		private MapClusters clusters;
		private int stopCount;
		private Delegate delegate;

		public Config(MapClusters clusters, int stopCount) {
			this(clusters, stopCount, null);
		}

		public Config(MapClusters clusters, int stopCount, Delegate delegate) {
			this.clusters = clusters;
			this.stopCount = stopCount;
			this.delegate = delegate;
		}

		/**
		 * The returned point is in view coordinates. For the bubble, y lies below the view's
		 * bottom edge, so the bubble floats above the location. For example, at density 2 a
		 * 200px-high stop bubble gets y = 200 + 80 = 280.
		 */
		@Override
		public PointF annotationCenterPoint(int type, int index, View view) {
			if (type == TYPE_BUBBLE) {
				// Reads the delegate's selection; an index past the stops resolves to an ad, and
				// ad bubbles use the smaller 10dp offset.
				if (delegate != null && delegate.indexToAd(delegate.selectedStop) != null) {
					return new PointF(
							view.getMeasuredWidth() / 2.0f,
							view.getMeasuredHeight() + getBubbleYOffsetAboveAdLocation(view.getContext()));
				} else {
					return new PointF(
							view.getMeasuredWidth() / 2.0f,
							view.getMeasuredHeight() + getBubbleYOffsetAboveMapLocation(view.getContext()));
				}
			} else if (type == TYPE_ANNOTATION) {
				// Stops, the no-clusters case, and pins whose cluster size is not 1 anchor 4dp
				// above their bottom edge. Only a non-stop (ad) pin standing alone, or any ad pin
				// when the cluster list is null, is centred vertically. For example, with 5 stops,
				// index 6 in a one-member cluster is centred.
				if (index < stopCount || clusters == null || (clusters.getClusters() != null && clusters.getClusters().get(index).size() != 1)) {
					return new PointF(view.getMeasuredWidth() / 2.0f, view.getMeasuredHeight() - getMarkerYOffsetFromImageBottom(view.getContext()));
				} else {
					return new PointF(view.getMeasuredWidth() / 2.0f, (view.getMeasuredHeight() / 2.0f));
				}
			}
			return super.annotationCenterPoint(type, index, view);
		}

		@Override
		public AnnotationPlacement annotationUpdateOffscreenPlacement(int type, int index, View view, AnnotationPlacement placement, int dxOffscreen,
																	  int dyOffscreen) {
			// Only the bubble is moved; other types keep the placement they were given.
			if (type == TYPE_BUBBLE) {
				MapBubbleView mbv = (MapBubbleView)view;
				mbv.setOffscreenOffset(dxOffscreen, dyOffscreen < 0);
				// When dyOffscreen is negative, the centre moves by the bubble height plus 50dp
				// toward smaller y, and the bubble is told through setOffscreenOffset. For
				// example, a height of 300 at density 2 gives dy = 400, so yCenter 500 becomes
				// 100.
				int dy = dyOffscreen < 0
						? placement.height + Platform.pxFromDp(50, view.getContext())
						: 0;
				placement = new AnnotationPlacement(placement.width, placement.height, placement.xCenter + dxOffscreen, placement.yCenter - dy);
			}
			return placement;
		}

		@Override
		public Rect screenPlacementRect(AnnotationLayout annotationLayout) {
			// Uses the base class helper that takes the parent's padding into account.
			return screenPlacementRectParentPadding(annotationLayout);
		}
	}

	/**
	 * Supplies views, positions and refresh logic for every annotation on a MapView. Indexes 0 to
	 * stops.size()-1 are stops, and the following ads.size() indexes are ads. Subclasses decide
	 * through showTourInBubble whether the bubble names the tour.
	 */
	public static abstract class Delegate implements TourDownloadDelegate, AnnotationDelegate, PanZoomView.OnRecalcListener {
		private MapClusterBubbleView bubbleView;
		private boolean isMapActivity;

		private ImageView tourBack;

		public final List<Stop> stops;
		protected final List<Pair<AMAdModel, AMAdModel.MapLocation>> ads;
		protected final boolean isVector;
		protected final GeoUtil.Coordinate mapCoordinateTopLeft;
		protected final GeoUtil.Coordinate mapCoordinateBottomRight;
		protected final boolean isGps;
		protected final MapView mapView;
		/**
		 * -1 means nothing is selected. prevSelectedStop lets updateAnnotationView skip refilling
		 * the bubble when the selection has not changed.
		 */
		protected int selectedStop = -1;
		private int prevSelectedStop = -1;
		/**
		 * Stays at the origin until setUserPoint is called.
		 */
		private Point userPoint = new Point(0,0);
		public MapClusters clusters;
		private long tourID = -1;
		/**
		 * Collects stops, ads and map mode. For a GPS site map the corner coordinates are fetched;
		 * if that throws they stay null, and coordinateToPosition then returns the -99,-99 point.
		 */
		public Delegate(List<Stop> stops, List<Pair<AMAdModel, AMAdModel.MapLocation>> ads, boolean isVector, MapView mapView, SiteMap sitemap, long tourID) {
			this.stops = stops;
			this.ads = ads;
			this.isVector = isVector;
			this.mapView = mapView;
			boolean isGps = false;
			GeoUtil.Coordinate tl = null;
			GeoUtil.Coordinate br = null;
			clusters = new MapClusters();
			this.tourID = tourID;
			if (TourData.isGPSMap(sitemap)) {
				isGps = true;
 				// init GPS
				try {
					tl = TourData.getMapTopLeftCoordiante( sitemap );
					br = TourData.getMapBottomRightCoordiante( sitemap );
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			this.isGps = isGps;
			this.mapCoordinateTopLeft = tl;
			this.mapCoordinateBottomRight = br;
		}

		/**
		 * Null counts as on the map. The bounds include the content edges, so with a content width
		 * of 1000, x = 1000 is on the map and x = 1001 is off it.
		 */
		public boolean isPointOffMapArea(Point point) {
			if(point != null) {
				if(point.x < 0 || point.y < 0 || point.x > mapView.contentWidth() || point.y > mapView.contentHeight()) {
					return true;
				}
			}
			return false;
		}
		
		public Stop indexToStop(int which) {
			return which >= 0 && which < stops.size() ? stops.get( which ) : null;
		}

		/**
		 * Subtracts the stop count first. With 3 stops and 2 ads, index 3 gives ads[0], 4 gives
		 * ads[1], and 5 or any index below 3 gives null.
		 */
		public Pair<AMAdModel, AMAdModel.MapLocation> indexToAd(int which) {
			return (which -= stops.size()) >= 0 && which < ads.size() ? ads.get(which) : null;
		}

		/**
		 * GPS maps project with Mercator between the two corner coordinates onto the content size.
		 * Vector maps treat the values as fractions of the content size, so (0.25, 0.5) on 800x600
		 * becomes (200, 300). Raster maps take the values as pixels. Every result is truncated to
		 * int.
		 */
		public Point coordinateToPosition(double lon, double lat) {
			Point pt;
			if (isGps) {
				if(mapCoordinateTopLeft != null && mapCoordinateBottomRight != null) { 
				    GeoUtil.Coordinate coord = new GeoUtil.Coordinate(lon, lat );
				    PointF ptp = coord.mercatorToPixels(
				      mapCoordinateTopLeft,
				      mapCoordinateBottomRight,
				      mapView.contentWidth(),
				      mapView.contentHeight() );
	
				    pt = new Point( (int)ptp.x, (int)ptp.y );
				} else { 
					// A GPS map whose corners could not be read puts points at -99,-99, outside
					// the content, so isPointOffMapArea reports them as off the map.
					pt = new Point( -99, -99 ); 
				}
			} else if (isVector) {
				pt = new Point( (int)(lon*mapView.contentWidth()), (int)(lat*mapView.contentHeight()) );
			} else {
				pt = new Point( (int)lon, (int)lat );
			}

			return pt;
		}

		/**
		 * Returns null when the stop is null, has no entry for the current language, or has an
		 * empty or unparseable location. The snippet uses the uppercased stop number from the true
		 * flag, and the code uses the number from the false flag.
		 */
		public MapUtil.MyAnnotationItem generateMyItem(Tour t, Stop stop) {
			MapUtil.MyAnnotationItem item = null;
			if (stop != null) {
				Stop.StopByLanguage s = Util.byLanguage(stop.i18n);
				if (s != null && !TextUtils.isEmpty(stop.location)) {
					GeoUtil.Coordinate coord = MapUtil.getCoordinateFromStopLocation(stop.location);
					if( coord != null) {
						item = new MapUtil.MyAnnotationItem(
								s.title,
								AMConfig.stopNumberMap(t, stop, true).toUpperCase(),
								AMConfig.stopNumberMap(t, stop, false),
								TourData.tourColorByTour(t),
								stop.uid, t.uid, stop.annotation_icon_id);
					}
				}
			}
			return item;
		}

		public void setTourBack(ImageView v) {
			this.tourBack = v;
		}

		public void setIsMapActivity(boolean isMapActivity) {
			this.isMapActivity = isMapActivity;
		}

		/**
		 * Looks up the cluster at which when clusters have been computed. A cluster of two or more
		 * members opens a full-screen list overlay and returns false without touching
		 * selectedStop. Otherwise which, including -1 to clear, becomes the selection, the bubble
		 * is refreshed, and the method returns true.
		 */
		public boolean selectStop(int which) {
			if((which != -1 ) && (clusters != null && clusters.getClusters() != null)) {
				List<Integer> cluster = clusters.getClusters().get(which);
				ArrayList<MyAnnotationItem> clusteredStops = new ArrayList<MyAnnotationItem>();
				if(cluster.size() > 1) {
					for(int i=0; i < cluster.size(); i++) {
						
						int index = cluster.get(i);
						Stop st = indexToStop(index);
						if(st != null) 
						{
							Tour t = null;
							// A delegate bound to one tour always uses that tour; otherwise each
							// stop's own tour is looked up.
							if(tourID != -1) {
								t = Datastore.getTour(tourID);
							} else {
								t = TourData.mapTourForStopId(st.uid);
							}
							MyAnnotationItem item = generateMyItem(t, st);
							clusteredStops.add(item);
						} 
						else 
						{
							// Cluster members that are not stops are ads and get ad rows.
							Pair<AMAdModel, AMAdModel.MapLocation> pAd = indexToAd(index);
							if (pAd != null) {
								clusteredStops.add(new MyAnnotationItem(pAd.first, tourID));
							}
						}
					}
					bubbleView = new MapClusterBubbleView(mapView.getContext(), clusteredStops);
					final LinearLayout annotationWrapper = (LinearLayout)bubbleView.findViewById(R.id.annotation_wrapper);
					annotationWrapper.setOnTouchListener(new View.OnTouchListener() {
						@Override
						public boolean onTouch(View v, MotionEvent event) {
							// Any touch on the wrapper closes the overlay. The listener then
							// removes itself so that later events of the same gesture do not run
							// the close path again, and returning true consumes the event.
							onClusterFinishedClick();
							annotationWrapper.setOnTouchListener(null);
							return true;
						}
					});
					ImageView clusterCancelImage = (ImageView)annotationWrapper.findViewById(R.id.annotation_close);
					clusterCancelImage.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							onClusterFinishedClick();
						}
					});
					// set the close image gravity (right on the map activity, left otherwise)
					FrameLayout.LayoutParams flparams = (FrameLayout.LayoutParams)clusterCancelImage.getLayoutParams();
					flparams.gravity = (isMapActivity) ? Gravity.RIGHT : Gravity.LEFT;
					clusterCancelImage.setLayoutParams(flparams);

					FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
					 	FrameLayout.LayoutParams.MATCH_PARENT,
					  	FrameLayout.LayoutParams.MATCH_PARENT
					);
					params.gravity = Gravity.CENTER;

					// pass annotation height as bottom margin of the container view
					int clusterHt = googleMapClusterAnnotationIconHeight(mapView.getContext());
					RelativeLayout containerView = (RelativeLayout)annotationWrapper.findViewById(R.id.annotation_container);
					FrameLayout.LayoutParams flParams = (FrameLayout.LayoutParams)containerView.getLayoutParams();
					// The container's params object is changed in place; the margin is read when
					// the overlay is laid out after being added below.
					flParams.setMargins(0, 0, 0, clusterHt);
					
					
					if(tourBack != null) {
						tourBack.setVisibility(View.GONE);
					}
					// Requires the map view's context to be an Activity; the overlay is added over
					// the whole content view, centred and matching the parent.
					ViewGroup vg2 =  (ViewGroup)((Activity) mapView.getContext()).getWindow().getDecorView().findViewById(android.R.id.content);
					vg2.addView(bubbleView, params);
					return false;
				} 
			}
			selectedStop = which;
			mapView.getAnnotationLayout().updateAnnotations(TYPE_BUBBLE);
			return true;
		}

		/**
		 * Refreshes the visit markers of an open cluster overlay; does nothing when none is shown.
		 */
		public void onClusterVisitedChanged() {
			if( bubbleView != null ) {
				bubbleView.updateVisitMarkers();
			}
		}

		public void onClusterFinishedClick() {
			// Removes the overlay from the same content view that selectStop added it to, clears
			// the reference, and shows the tour back button again.
			ViewGroup vg2 =  (ViewGroup)((Activity) mapView.getContext()).getWindow().getDecorView().findViewById(android.R.id.content);
			vg2.removeView(bubbleView);
			bubbleView = null;
			if(tourBack != null) {
				tourBack.setVisibility(View.VISIBLE);
			}
		}

		public void setUserPoint(Point userPoint) {
			this.userPoint = userPoint;
		}

		/**
		 * Subclass should override to show the tour name below stop title
		 * @return true to show, false to hide
		 */
		protected abstract boolean showTourInBubble();

		/**
		 * Defaults to true; a subclass returns false to keep stop codes off pins even when
		 * AMConfig enables them.
		 */
		protected boolean showStopCode(){
			return true;
		}

		/**
		 * Fills the bubble annotation with the selected stop or ad.
		 */
		private void updateBubbleAnnotationView(int type, int index, View view) {
			// bgLayout holds the stop content as child 0 and an AdView as child 1; shownIndex
			// chooses which child stays visible, and -1 hides all of them.
			ViewUtils.viewop(view).setVisible(selectedStop > -1);
			if (selectedStop != -1) {
				ViewGroup bgLayout = (ViewGroup)view.findViewById(R.id.annotation_background);
				int shownIndex = -1;
				Stop s = indexToStop(selectedStop);
				if (s != null) {
					shownIndex = 0;
					FileImageView img = null;
					Tour t;
					if(tourID != -1) {
						t = Datastore.getTour(tourID);
					} else {
						t = TourData.mapTourForStopId(s.uid);
					}
					// Quiz and question stops replace every child of bgLayout with a single info
					// view, which then becomes child 0 and is shown by shownIndex 0.
					if(TourData.isQuizStop(s)) {
						bgLayout.removeAllViews();
						QuizInfoView infoView = new QuizInfoView(bgLayout.getContext(), t ,s,"map");
						FrameLayout.LayoutParams quizViewlp = new FrameLayout.LayoutParams(Platform.pxFromDp(270, bgLayout.getContext()),
								FrameLayout.LayoutParams.MATCH_PARENT);
						infoView.getChildAt(0).setLayoutParams(quizViewlp);
						bgLayout.addView(infoView);
					} else if(TourData.isQuestionStop(s)) {
						bgLayout.removeAllViews();
						QuestionInfoView infoView = new QuestionInfoView(bgLayout.getContext(), t ,s,"map");
						img = (FileImageView)infoView.findViewById(R.id.questionImage);
						img.setMaxWidth(Platform.pxFromDp(85, bgLayout.getContext()));
						img.setMaxHeight(Platform.pxFromDp(85, bgLayout.getContext()));
						bgLayout.addView(infoView);
					}  else {
						DownloadSet ds = null;
						if (t != null) {
							ds = AutourApp.getTourDownloader().getDownloadSet(t.uid, Datastore.get_language());
						}
						// A tour that is still downloading or needs purchase shows the download
						// indicator, and a tap on the bubble then opens the tour intro instead of
						// the stop.
						if ((ds != null && !ds.isDownloadComplete() )|| TourData.isTourNeedPurchase(t)) {
							final Tour finalTour = t;
							TourData.tourColorByTour(t);
							TourDownloadIndicator download_button = (TourDownloadIndicator)view.findViewById(R.id.download_button);
							download_button.setTour(t, "map");
							download_button.setDelegate(this);
							view.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									DownloadSet ds = AutourApp.getTourDownloader().getDownloadSet(finalTour.uid, Datastore.get_language());
									// Download and purchase state is checked again at tap time
									// because it can change after the bubble was filled; request
									// code 1 is passed to startActivityForResult.
									if ((ds != null && !ds.isDownloadComplete() )|| TourData.isTourNeedPurchase(finalTour)) {
										Intent intent = new Intent(v.getContext(), TourIntroActivity.class);
										intent.putExtra("tourid", finalTour.uid);
										((Activity) v.getContext()).startActivityForResult(intent, 1);
									} else {
										HomeActivity.goToStop(v.getContext(), s.uid, null );
									}
								}
							});
						} else {
							TextView v = (TextView)view.findViewById(R.id.subtitle);
							// A tour that is ready to use lets the subtitle wrap to two lines.
							v.setMaxLines(2);
						}

						img = (FileImageView)view.findViewById(R.id.image);
						Stop.StopByLanguage sl = Util.byLanguage(s.i18n);

						((ThemedTextView)view.findViewById(R.id.title)).setHtml(sl != null 
								? StringUtils.stringWithDirectionalMark(sl.title).toString()
										: null );
						// The subtitle is HTML: the bold tour title when the subclass allows it,
						// then " / " and the uppercase stop code when both are present, for
						// example "<b>Old Town</b> / A12".
						SpannableStringBuilder sb = new SpannableStringBuilder();
						if (t != null && showTourInBubble()) {
							Tour.TourByLanguage tl = Util.byLanguage(t.i18n);
							if (tl != null) {
								sb.append("<b>");
								sb.append( StringUtils.stringWithDirectionalMark( tl.title ));
								sb.append("</b>");
							}
						}

						if(AMConfig.isMapInfoWindowStopCodeEnabled()){
							String col2 = AMConfig.stopNumberMap(t, s, true).toUpperCase();
							if( !TextUtils.isEmpty( col2 )) {
								if( sb.length() > 0 ) sb.append(" / ");
								sb.append( col2 );
							}
						}
						((ThemedTextView)view.findViewById(R.id.subtitle)).setHtml(sb.toString());
						
						ImageView mark = (ImageView)view.findViewById(R.id.visit_marker);

						// Visited stops show the viewed mark untinted; unvisited stops tint the
						// unviewed mark with the tour colour using MULTIPLY.
						if (TourData.wasStopVisited(s.uid)) {
							mark.setImageResource(R.drawable.viewed);
							mark.clearColorFilter();
						} else {
							mark.setImageResource(R.drawable.unviewed);
							mark.setColorFilter(TourData.tourColorByTour(t), PorterDuff.Mode.MULTIPLY);
						}
					}
					// The image is hidden when no file record exists. A record whose file is not
					// on disk yet is fetched in the background straight into the view.
					if (img != null) {
						long imgId = StopGridView.getFirstAvilableImageIdForStop(s);
						File f = Datastore.getFile(imgId);
						if (f == null) {
							img.setVisibility( View.GONE );
						} else {
							img.setVisibility( View.VISIBLE );
							if(f.exists()) {
								img.setFile(f);
							} else {
								new ImageDownloader(imgId, img).start();
							}
						}
					}
				} else {
					Pair<AMAdModel, AMAdModel.MapLocation> ad = indexToAd(selectedStop);
					if (ad != null) {
						shownIndex = 1;
						// The ad view is expected to be the second child of bgLayout.
						AdView adView = (AdView)bgLayout.getChildAt(1);
							adView.setAd(ad.first, AMAdModel.Place.MAP);
					}
				}
				// Makes exactly the chosen child visible and hides the rest.
				for (int i = 0; i < bgLayout.getChildCount(); ++ i) {
					bgLayout.getChildAt(i).setVisibility(i == shownIndex ? View.VISIBLE : View.GONE);
				}
			}
		}

		@Override
		public void tourDownloaded() {
			if (mapView != null) {
				mapView.getAnnotationLayout().updateAnnotations(TYPE_ANNOTATION);
			}
		}

		@Override
		public void tourDownloadSizeChanged() {
		}

		/**
		 * The bubble is refilled only when the selection changed since the last call, and it is
		 * hidden when the selection was cleared. Pins get their visited state, cluster look and
		 * colour recomputed before update.
		 */
		@Override
		public void updateAnnotationView(int type, int index, View view) {
			if (type == TYPE_BUBBLE && selectedStop != prevSelectedStop) {
				if (selectedStop >= 0) {
					updateBubbleAnnotationView(type, index, view);
				}
				if (selectedStop == -1) {
					view.setVisibility(View.GONE);
				}
				prevSelectedStop = selectedStop;
			} else if (type == TYPE_ANNOTATION) {
				MapPinView pv = (MapPinView)view;
				Stop s = indexToStop(index);
				boolean viewed = s != null && TourData.wasStopVisited(s.uid);
				if (clusters != null && clusters.getClusters() != null) {
					List<Integer> cluster = clusters.getClusters().get(index);
					pv.cluster = cluster.size() > 1;
					// An empty cluster means the pin has been absorbed into another cluster, so it
					// is hidden; a cluster of 3 shows the text "+3".
					pv.setVisibility(cluster.size() == 0 ? View.GONE : View.VISIBLE);
					if (cluster.size() > 1) {
						// cluster pin shows the number of clustered annotations
						pv.text = String.format("+%d", cluster.size());
						viewed = true;
						int color = pv.color;
						// After this loop, viewed is true only if every stop in the cluster was
						// visited, and color takes the value of the last stop in the cluster. Ad
						// members leave them as they were.
						for (int i = 0; i < cluster.size(); i++) {
							s = indexToStop(cluster.get(i));
							if (s != null) {
								viewed = viewed && TourData.wasStopVisited(s.uid);
								Tour t;
								if (tourID != -1) {
									t = Datastore.getTour(tourID);
								} else {
									t = TourData.tourByStop(s);
								}
								color = TourData.tourColorByTour(t);
							}
						}
						pv.color = color;
					} else if (s != null) {
						Tour t;
						if (tourID != -1) {
							t = Datastore.getTour(tourID);
						} else {
							t = TourData.tourByStop(s);
						}
						pv.color = TourData.tourColorByTour(t);
						pv.text = AMConfig.stopNumberMap(t, s, false);
						DownloadSet ds = AutourApp.getTourDownloader().getDownloadSet(t.uid, Datastore.get_language());
						// A pin counts as downloaded only when its download set is complete or
						// absent and no purchase is needed.
						if ((ds != null && !ds.isDownloadComplete() )|| TourData.isTourNeedPurchase(t)) {
							pv.downloaded = false;
						} else {
							pv.downloaded = true;
						}
					}
				}
				if (viewed != pv.viewed) {
					pv.viewed = viewed;
				}
				// update runs on every call, whether or not viewed changed.
				pv.update();
			}
		}

		@Override
		public void onRecalc(PanZoomView pz) {
				// A valid selection zooms to the maximum on the bubble's position; otherwise the
				// map zooms fully out at the origin.
				if((selectedStop >= 0) && (selectedStop < stops.size() + ads.size())) {
					mapView.maxZoomToContentPoint(getAnnotationPosition(TYPE_BUBBLE, 0));
				} else {
					mapView.zoomToContentPoint(mapView.minZoomScale(), 0,0);
				}
				
			// Points are added in annotation index order, stops then ads, so cluster lists line up
			// with annotation indexes. A stop whose location does not parse adds null.
			ArrayList<Point> points = new ArrayList<Point>(stops.size() + ads.size());
			for (Stop s : stops) {
				Point pt = getStopLocation(s.location);
				points.add(pt);
			}
			for (Pair<AMAdModel, AMAdModel.MapLocation> ad : ads) {
				AMAdModel.MapLocation loc = ad.second;
				Point pt = coordinateToPosition(loc.x, loc.y);
				points.add(pt);
			}

			// Each pin is treated as a 32dp square anchored at its bottom centre (16dp, 32dp) when
			// grouping overlaps.
			clusters.setAnnotationPoints(points,
					new Rect(0,0, Platform.pxFromDp(32, mapView.getContext()), Platform.pxFromDp(32, mapView.getContext())),
					new Point(Platform.pxFromDp(16, mapView.getContext()), Platform.pxFromDp(32, mapView.getContext())));
			clusters.setZoom( mapView.zoomScale());
		}


		/**
		 * Regroups the existing points for a new zoom level without recomputing them, so onRecalc
		 * must have run first.
		 */
		public void clustersUpdateZoom(float zoomLevel) {
			clusters.setZoom(zoomLevel);
		}

		@Override public int getNumberOfAnnotationTypes() {
			return TYPE_COUNT;
		}

		/**
		 * There is one bubble slot and no user marker; TYPE_CLUSTER_BUBBLE and unknown types fall
		 * to zero.
		 */
		@Override public int getNumberOfAnnotations(int type) {
			switch (type) {
				case TYPE_ANNOTATION:
					return stops.size() + ads.size();
				case TYPE_BUBBLE:
					return 1;
				case TYPE_USER:
					return 0;
				default:
					return 0;
			}
		}

		@Override public View getAnnotationView(int type, int index) {
			View view = null;
			switch (type) {
				case TYPE_ANNOTATION: {
					MapPinView pv = new MapPinView(mapView.getContext());
					Stop s = indexToStop(index);
					view = pv;
					if (s != null){
						Tour t;
						if(tourID != -1) {
							t = Datastore.getTour(tourID);
						} else {
							t = TourData.tourByStop(s);
						}
						int color = TourData.tourColorByTour(t);
						pv.color = color;
						pv.viewed = TourData.wasStopVisited(s.uid);
						// The stop code is drawn only when both the AMConfig option and
						// showStopCode allow it.
						if (AMConfig.isMapMarkerStopCodeEnabled() && showStopCode()) {
							String stopNumber = AMConfig.stopNumberMap(t, s, false);
							pv.text = stopNumber;
						}
						DownloadSet ds = AutourApp.getTourDownloader().getDownloadSet(t.uid, Datastore.get_language());
						if ((ds != null && !ds.isDownloadComplete() )|| TourData.isTourNeedPurchase(t)) {
							pv.downloaded = false;
						}
						pv.annotationIconId = s.annotation_icon_id;
					}else{
						Tour t = null;
						if (tourID != -1){
							t = Datastore.getTour(tourID);
						}
						// An ad pin takes its colour from the delegate's tour, or else from the
						// first tour listed in the ad's map location.
						if (t == null) {
							Pair<AMAdModel, AMAdModel.MapLocation> ad = indexToAd(index);
							if (ad != null) {
								t = Datastore.getTour(ad.second.tour_ids.get(0).longValue());
							}
						}
						pv.ad = true;
						pv.color = TourData.tourColorByTour(t);
					}
					pv.update();
					break;
				}
				case TYPE_BUBBLE: {
					MapBubbleView bv = new MapBubbleView(mapView.getContext());
					view = bv;
					// A new bubble is filled immediately from the current selection.
					updateBubbleAnnotationView(type, index, bv);
					break;
				}
				case TYPE_USER: {
					ImageView v = new ImageView(mapView.getContext());
					view = v;
					v.setImageResource(R.drawable.map_current_location);
					v.setScaleType(ImageView.ScaleType.CENTER);
					break;
				}

				default:
					break;
			}
			return view;
		}

		@Override public Point getAnnotationPosition(int type, int index) {
			Point pt = null;
			switch (type) {
				case TYPE_USER: {
					pt = userPoint;
					break;
				}
				default: {
					// Pins use their own index, while the bubble and any type other than the user
					// marker follow selectedStop.
					int which = type == TYPE_ANNOTATION ? index : selectedStop;
					Stop s = indexToStop(which);
					if (s != null) {
						pt = getStopLocation(s.location);
					} else {
						Pair<AMAdModel, AMAdModel.MapLocation> ad = indexToAd(which);
						if (ad != null) {
							AMAdModel.MapLocation loc = ad.second;
							pt = coordinateToPosition(loc.x, loc.y);
						}
					}
					if (pt == null) {
						pt = new Point(-1000, -1000); // Hide annotations without a position.
					}
					break;
				}
			}
			return pt;
		}

		/**
		 * Parses a "name: x,y" location and converts it to content pixels; returns null when it
		 * does not match.
		 */
		public Point getStopLocation(String strLocation) {
			Matcher m = reLocation.matcher(strLocation);
			if (m.matches()) {
				try {
					return coordinateToPosition(Double.parseDouble(m.group(2)), Double.parseDouble(m.group(3)));
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			return null;
		}
	}

	/**
	 * Counts the four type constants below.
	 */
	private static final int TYPE_COUNT = 4;

	public static final int TYPE_ANNOTATION = 0;
	public static final int TYPE_BUBBLE = 1;
	public static final int TYPE_CLUSTER_BUBBLE = 2;
	public static final int TYPE_USER = 3;

	/**
	 * Get Y offset (in pixels) from the bottom of a Marker image, used when placing the marker on its location.
	 */
	public static int getMarkerYOffsetFromImageBottom(Context context){
		// For example, at density 3 this is 12 pixels.
		return Platform.pxFromDp(4, context);
	}

	/**
	 * Used by Config for stop bubbles; ad bubbles use the 10dp value below.
	 */
	public static int getBubbleYOffsetAboveMapLocation(Context context){
		return Platform.pxFromDp(40, context);
	}

	public static int getBubbleYOffsetAboveAdLocation(Context context){
		return Platform.pxFromDp(10, context);
	}

}
