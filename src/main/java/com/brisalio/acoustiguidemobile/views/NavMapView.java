/*
 * Shows a pannable, zoomable site map with stop pins and ad markers, and lets the user switch,
 * through a slide-out footer menu, between the maps that hold stops of the given tour. The
 * constructor builds the map list with getMaps, adds one menu item per map and calls loadMap(0).
 * loadMap drops the previous delegate, gathers the new map's visible stops and ads, and installs
 * either a plain or a GPS-aware delegate that feeds the annotation layer. The paused flag, driven
 * by onResume and onPause, controls location updates and LocationPopupManager registration, and
 * loadMap runs between a pause and a resume so that switching delegates stops the old location
 * updater. Flurry timed events are opened and closed for each map through logFlurryEvent.
 */
package com.brisalio.acoustiguidemobile.views;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.location.Location;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.flurry.android.FlurryAgent;
import com.google.common.collect.ImmutableMap;
import com.brisalio.acoustiguidemobile.R;
import com.brisalio.acoustiguidemobile.S;
import com.brisalio.acoustiguidemobile.activity.HomeActivity;
import com.brisalio.acoustiguidemobile.activity.TourActivity;
import com.brisalio.acoustiguidemobile.controller.AnnotationsMapDelegate;
import com.brisalio.acoustiguidemobile.data.AMAdModel;
import com.brisalio.acoustiguidemobile.data.Flurry;
import com.brisalio.acoustiguidemobile.data.LocationPopupManager;
import com.brisalio.acoustiguidemobile.data.TourData;
import com.brisalio.acoustiguidemobile.theme.AMTheme;
import com.brisalio.acoustiguidemobile.theme.Theme;
import com.brisalio.acoustiguidemobile.theme.ThemedTextView;
import com.brisalio.acoustiguidemobile.theme.ThemedTranslucentHeaderLayout;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.LookupHandler;
import com.brisalio.autour.db.SiteMap;
import com.brisalio.autour.db.Stop;
import com.brisalio.autour.db.Tour;
import com.brisalio.component.GeoUtil;
import com.brisalio.component.LocationUpdater;
import com.brisalio.util.Debug;
import com.brisalio.util.StringUtils;
import com.brisalio.util.Util;
import com.brisalio.util.ViewUtils;
import com.brisalio.widget.MapView;
import com.brisalio.widget.PanZoomDelegate;
import com.brisalio.widget.PanZoomDelegateWrapper;
import com.brisalio.widget.PanZoomView;
import com.brisalio.widget.SlideoutLayout;
import com.brisalio.widget.TranslucentHeaderLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.codehaus.jackson.type.TypeReference;

public class NavMapView extends ThemedTranslucentHeaderLayout implements AnnotationsMapDelegate {
	private static final int MAX_VISIBILE_MENU_ITEMS = 3;

	/**
	 * Sentinel tour id for showing all tours. getMaps then keeps every map with a translated
	 * title, and loadMap shows every translated stop that belongs to some tour. No ads are shown,
	 * because each ad location must list the current tour id.
	 */
	public static final long NO_TOUR_FILTER = -1;
	
	private MapClusterBubbleView bubbleView;
	private MapUtil.Delegate mapDelegate;

	public ImageView tourBack;
	private boolean isMapActivity;
	private ImageView gpsIconView;
	private LocationPopupManager triggerManager;

	/**
	 * Index into maps of the map on screen. It stays -1 until the first successful loadMap, which
	 * is how loadMap knows whether a previous timed analytics event must be ended.
	 */
	private int selectedMap = -1;
	/**
	 * Written by GpsMapDelegate.getAnnotationPosition each time the user-position annotation is
	 * placed. It is true when the user's projected point lies outside the map area.
	 */
	public boolean isOffMap = true;
	
	// the list of maps we can display given the tourID
	private List<SiteMap> maps;
	// the current displayed map
	private SiteMap map;
	// the map view displaying the map instance
	private MapView mapView;

	private long tourID;
	/**
	 * Starts true, so the onResume(false) call that loadMap makes during construction does nothing
	 * until the host calls onResume(true).
	 */
	private boolean paused = true;
	/**
	 * Largest top inset seen so far, used as the base top margin of the GPS button; -1 until the
	 * first insets arrive.
	 */
	private int buttonsPositionFromTop = -1;
	private boolean hasInitLayoutSet = false;
	private static final int LOCATION_UPDATE_INTERVAL = 1000 * 5; // 5 seconds
	
	/**
	 * Order matters here: maps must be filled before the menu items are created and before
	 * loadMap(0). The menu is shown only when there are at least two maps. With an empty list,
	 * loadMap(0) fails its range check, so mapView and mapDelegate stay null.
	 */
	public NavMapView(Context context, long tourID, ImageView tourBack, boolean isMapActivity) {
		super(context, "map", "content_background", true, false);
		inflate(context, R.layout.nav_map_view, this);

	    this.tourID = tourID;
	    this.tourBack = tourBack;
	    this.isMapActivity = isMapActivity;
	    
	    this.setBackgroundColor(this.getContext().getResources().getColor(R.color.am_white));
	    
	    this.getThemer().updateTheme();
	
	    // setup list of maps
	    maps = getMaps(tourID);
	    
	    // setup menu
        ViewUtils.viewop(this, R.id.map_menu).setVisible(maps.size() > 1);
	    
        // setup menu buttons
	    final ViewGroup buttons = (ViewGroup)findViewById(R.id.map_buttons);
	    
	    // setup user location indicator
	    gpsIconView = (ImageView)findViewById(R.id.gps_icon);
        // Hidden at first; a GpsMapDelegate shows it once the user's position falls inside the
        // map.
        gpsIconView.setVisibility(View.GONE);

	    
	    // setup button listeners
	    OnClickListener itemListener = new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The tag is the map index set in the loop below, so it matches the position in
                // maps.
                int imap = (Integer)view.getTag();
                loadMap(imap);
                // close the menu
                toggleMenu();
            }
	    };
        // Items are added in the sorted order of maps, so child index equals map index; loadMap
        // relies on this when it restyles the buttons.
        for(int imap=0; imap<maps.size(); imap++) {
            MenuItem item = new MenuItem(context);
            item.setTag(imap);
            item.setOnClickListener(itemListener);
            buttons.addView(item);
        }
        
        findViewById(R.id.footer_container).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleMenu();
            }
        });

	    // display the first map
	    loadMap(0);
	}

	/**
	 * Constructor for the tour screen. It registers this view with the trigger manager so that
	 * changes in visited state reload the annotations. The chained constructor has already run
	 * loadMap while triggerManager was still null.
	 */
	public NavMapView(TourActivity tourActivity, long uid, LocationPopupManager triggerManager, ImageView tourBack) {
		this(tourActivity, uid, tourBack, false);
		this.triggerManager = triggerManager;
		if(triggerManager != null) {
			triggerManager.addDelegate(this);
		}
	}
	
	/**
	 * Keeps each stored map whose title has a translation for the current language. When a tour id
	 * is given, a map is kept only if at least one of its translated stops belongs to that tour.
	 * The result is sorted with Datastore.TaggedOrdinalComparator. Example: map A has stop s1 in
	 * tours 5 and 7; with tourID 7, A is kept; with tourID 9, it is dropped.
	 */
	public static List<SiteMap> getMaps(long tourID) {
		List<SiteMap> maps = new ArrayList<SiteMap>();
	    for(SiteMap map : Datastore.iterate(new TypeReference<SiteMap>() {})) {
	    	// Skip maps with no translations
	    	if(Util.byLanguage(map.title) != null) {
	    		boolean addMap = true;
	    		if(tourID != NO_TOUR_FILTER) {
	    			// check if the tour has any stops with this map
	    			addMap = false;
	    			List<Stop> stops = LookupHandler.fetch_field("map", map.name, Stop.class);
	    			for(Stop stop : stops) {
	    				List<Tour> tours = Datastore.toursFromStopId(stop.uid);
		    			for(Tour tour : tours) {
		    				if(Util.byLanguage(stop.i18n) != null) {
		    					if(tour.uid == tourID) {
		    						addMap = true;
		    						break;
		    					}
		    				}
		    			}
		    			// One matching stop is enough, so the remaining stops are not scanned.
		    			if(addMap){
		    				break;
		    			}
	    			}
	    		}
	    		if(addMap) {
	    			maps.add(map);
	    		}
	    	}
	    }
	    Collections.sort(maps, new Datastore.TaggedOrdinalComparator());
	    return maps;		
	}
	
	@Override
	public void onContentInsetsChanged(TranslucentHeaderLayout layout, Rect insetsOld, Rect insetsNew) {
		// The header size might change over time.
		// This is why we update the padding with these new insets.
		buttonsPositionFromTop = Math.max(buttonsPositionFromTop, insetsNew.top);
	    
		final MapView mapView = (MapView)findViewById(R.id.map);
        // The map content is padded by the header and side insets and keeps its own bottom
        // padding; the bottom inset pads this whole layout instead.
        mapView.setPadding(insetsNew.left, insetsNew.top, insetsNew.right, mapView.getPaddingBottom());     
        setPadding(0, 0, 0, insetsNew.bottom);

        // The buttons are placed only on the first insets change
        if (!hasInitLayoutSet) {
        	hasInitLayoutSet = true;
        	// Runs only once. Later header changes update buttonsPositionFromTop but do not move
        	// the GPS button.
        	updateButtonsMargin();
        }
	}
	
	private void updateButtonsMargin() {
        FrameLayout.LayoutParams gpsIconLayoutParams = (FrameLayout.LayoutParams)gpsIconView.getLayoutParams();
        // The top margin becomes buttonsPositionFromTop plus the button's current right margin;
        // the left, right and bottom margins are kept.
        gpsIconLayoutParams.setMargins(gpsIconLayoutParams.leftMargin, buttonsPositionFromTop + gpsIconLayoutParams.rightMargin, gpsIconLayoutParams.rightMargin, gpsIconLayoutParams.bottomMargin);
        gpsIconView.setLayoutParams(gpsIconLayoutParams);
	}
	
	/**
	 * Ignores the index when it is already selected or out of range. Otherwise it pauses, builds
	 * the new delegate, wires the map view, annotation layout, recalc listener, analytics, title
	 * and menu, and then resumes. The false arguments make the pause and resume act only while the
	 * view is running, and they leave the paused flag unchanged.
	 */
	public void loadMap(int imap) {
		if(imap != selectedMap && imap >= 0 && imap < maps.size()) { 
			// changing map or loading for the first time...
			// pause the map view before we change it...
			onPause(false);
			
			map = maps.get(imap);
			// When this returns null, no delegate is created and the map view gets a null delegate
			// and an empty annotation config.
			PanZoomDelegate mapImage = MapUtil.loadMapImage(getContext(), map);
			
			// clean up map delegate...
			if(mapDelegate instanceof GpsMapDelegate) {
				((GpsMapDelegate)mapDelegate).onPause();
			}
			// Cleared here so that a map without an image leaves mapDelegate null for the
			// annotation-layout wiring below.
			mapDelegate = null;

			mapView = (MapView)findViewById(R.id.map);
		    if(mapImage != null) {
		    	// find stops on the map
            	List<Stop> stops = LookupHandler.fetch_field("map", map.name, Stop.class);
            	List<Stop> visibleStops = new ArrayList<Stop>();
            	// A stop is visible when it is translated and belongs to at least one tour, or to
            	// the filtered tour. A stop that belongs to no tour is never shown, even without a
            	// filter. The break adds a stop only once: a stop in tours 3 and 4 with tourID 4
            	// is added a single time.
            	for(int i=0; i<stops.size(); i++) {
            		Stop stop = stops.get(i);
            		List<Tour> tours = Datastore.toursFromStopId(stop.uid);
	    			for(Tour tour : tours) {
	    				if(stop != null && Util.byLanguage(stop.i18n) != null) {
	    					if(tourID == NO_TOUR_FILTER || tourID == tour.uid) {
	    						System.out.println("Visible stop " + stop.uid + "  " + stop.name);
	    						visibleStops.add(stop);
	    						break;
	    					}
	    				}
	    			}
            	}

            	// find ads on the map
                List<Pair<AMAdModel, AMAdModel.MapLocation>> visibleAds = new ArrayList<Pair<AMAdModel, AMAdModel.MapLocation>>();
                // Ads are added per location: only locations on this map whose tour_ids include
                // the current tour. One ad can therefore add several pairs, and with
                // NO_TOUR_FILTER the list stays empty.
                for(AMAdModel ad : AMAdModel.findAds(AMAdModel.Place.MAP, map.uid)) {
                   	AMAdModel.ByLanguage i18n = Util.byLanguage(ad.i18n);
                   	for(AMAdModel.MapLocation location : i18n.map.locations) {
                   		if(location.map_id == map.uid && tourID != NO_TOUR_FILTER && location.tour_ids.contains(tourID)) { // ads need to be in the current tour to show on the map
                   			visibleAds.add(new Pair<AMAdModel, AMAdModel.MapLocation>(ad, location));
                   		}
                   	}
                 }
        		
				// GPS maps get a delegate that tracks the user. initUserLocation is called after
				// construction because it relies on the delegate's mapView and on gpsIconView.
				if(TourData.isGPSMap(map)) {
					mapDelegate = new GpsMapDelegate(visibleStops, visibleAds, MapUtil.isVector(mapImage), mapView, map, tourID);
					((GpsMapDelegate)mapDelegate).initUserLocation();
				} else {
					mapDelegate = new NavMapDelegate(visibleStops, visibleAds, MapUtil.isVector(mapImage), mapView, map, tourID);
				}
				mapDelegate.setTourBack(tourBack);
				mapDelegate.setIsMapActivity(isMapActivity);
		        // Wraps the image delegate so that every pan or zoom also passes the zoom scale to
		        // mapDelegate, which groups or splits clusters. The mapDelegate field is read at
		        // call time.
		        mapView.setDelegate(new PanZoomDelegateWrapper(mapImage) {
			        @Override
			        public void onPanZoom(PanZoomView panZoomView) {
			        	super.onPanZoom(panZoomView);
			        	/**
			        	 * We need to tell the mapDelegate what the current zoom level is 
			        	 * so it can group/degroup the clusters
			        	 */
			    		mapDelegate.clustersUpdateZoom(panZoomView.zoomScale());
			        }
		        });
		        ((View) mapImage).setOnClickListener((OnClickListener)mapDelegate);
			} else {
				mapView.setDelegate(null);
			}
			
	    	if(mapDelegate != null) {
	    		// The annotation layout is configured with the new delegate's clusters and stop
	    		// count, or with an empty config when there is no delegate.
	    		mapView.getAnnotationLayout().setConfig(new MapUtil.Config(mapDelegate.clusters, mapDelegate.stops.size(), mapDelegate));
	    	} else {
	    		mapView.getAnnotationLayout().setConfig(new MapUtil.Config(null, 0));
	    	}
			mapView.getAnnotationLayout().setDelegate(mapDelegate);
			mapView.setOnRecalcListener(mapDelegate);

			// Ends the previous map's timed event before starting a new one; this is skipped on
			// the first load, while selectedMap is still -1.
			if(selectedMap != -1) {
				// Stop the tracking time for the previous map
				logFlurryEvent(false);
			}
			
			// Must be set before logFlurryEvent(true), which reads maps.get(selectedMap).
			selectedMap = imap;
			
			// Start the tracking time for this map
			logFlurryEvent(true);
			
			// change the title of the current map
            ViewUtils.viewop(this, R.id.current_map_title).setText(StringUtils.stringWithDirectionalMark(Util.byLanguage(map.title)));
            
            // change the menu
            ViewGroup buttons = (ViewGroup)findViewById(R.id.map_buttons);
            // Each child matches the map at the same index. Only the selected item gets an icon:
            // the themed "menu_item_selected" image, or footer_icon_current when the theme has
            // none; other items get 0. Every item except the last shows a divider.
            for(int ibutton=0; ibutton<buttons.getChildCount(); ibutton++) {
            	MenuItem item = (MenuItem)buttons.getChildAt(ibutton);
            	SiteMap mapItem = maps.get(ibutton);
            	
    	        int footer_icon_current = R.drawable.footer_icon_current;
		        Theme.Themable themable = AMTheme.getCurrentTheme().getThemable("map", "menu_item_selected");
		        if(themable != null && themable.image.get() != null) {
		        	footer_icon_current = themable.image.get();
		        }
		        if(ibutton != selectedMap) {
		        	// only the selected button gets the icon
		        	footer_icon_current = 0;
		        }
            	item.setIconLeft(footer_icon_current, 0);

            	item.setText(StringUtils.stringWithDirectionalMark(Util.byLanguage(mapItem.title)), ibutton == selectedMap, "map");
            	item.setDividerVisible(ibutton != buttons.getChildCount()-1);
            }
            
            onResume(false);
		}
	}

	/**
	 * Records whether a timed map-viewed event is open, so that repeated start or stop calls are
	 * ignored.
	 */
	private boolean tracking = false;
	public void logFlurryEvent(boolean start) {
		if(start != tracking) {
			tracking = start;
			if(start) {
		        SiteMap map = maps.get(selectedMap);
		        ImmutableMap<String, String> params = new ImmutableMap.Builder<String, String>()
		        .put(Flurry.FLURRY_EVENT_MAP_VIEWED_PARAM_MAP_ID, String.valueOf(map.uid))
		        .put(Flurry.FLURRY_EVENT_MAP_VIEWED_PARAM_MAP_NAME, Util.byLanguage(map.title) == null ? "" : Util.byLanguage(map.title))
		        .build();
		        // The final true makes this a timed event, which endTimedEvent closes when the map
		        // changes.
		        FlurryAgent.logEvent(Flurry.FLURRY_EVENT_MAP_VIEWED, params, true);
			} else {
		        FlurryAgent.endTimedEvent(Flurry.FLURRY_EVENT_MAP_VIEWED);
			}
		}
	}

	@Override
	public void onVisitedChanged() {
		// Both guards cover the cases of an empty map list or a map without an image.
		if(mapView != null) {
			mapView.getAnnotationLayout().reloadData();
		}
		if(mapDelegate != null) {
        	mapDelegate.onClusterVisitedChanged();
        }
	}

	@Override
	public void onTriggerChange(LocationPopupManager.Triggered oldStops, LocationPopupManager.Triggered newStops) {
		// triggers are not reflected on the map
	}
	
	/**
	 * Whether the menu is open is judged by the visibility of the buttons. When opening, the list
	 * height is capped at the map height minus one item height and one header height; if every map
	 * fits, the list is exactly that many items tall. Example: map 1000 px, item 100, header 100
	 * gives a cap of 800, so 8 items fit; 3 maps give 300 px and 12 maps give 800 px.
	 */
	private void toggleMenu() {
        final LinearLayout menuItemsContainerLayout = (LinearLayout)findViewById(R.id.footer_menu_item_container);
        final SlideoutLayout slider = (SlideoutLayout)findViewById(R.id.map_menu);
    	final ViewGroup buttons = (ViewGroup)findViewById(R.id.map_buttons);
    	if(buttons.getVisibility() ==  View.VISIBLE) {
        	SiteMap map = maps.get(selectedMap);
            ((ThemedTextView)findViewById(R.id.current_map_title)).getThemer().setId("menu_item_collapsed");
            ViewUtils.viewop(this, R.id.current_map_title).setText(StringUtils.stringWithDirectionalMark(Util.byLanguage(map.title)));
            ViewUtils.viewop(this, R.id.map_menu_more).setText(S.LABEL_MORE());
            ((Checkable) findViewById(R.id.map_menu_more_chevron)).setChecked(false);

        	// The container height and button visibility are changed in the callback handed to
        	// triggerRetract, not right away.
        	slider.triggerRetract(new Runnable() {
                @Override
                public void run() {
        	        // change layout weight
        	        menuItemsContainerLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));

        	    	// hide the buttons
        	    	buttons.setVisibility(View.GONE);
                }
        	});
    	} else {
    		((ThemedTextView)findViewById(R.id.current_map_title)).getThemer().setId("menu_title");
            ViewUtils.viewop(this, R.id.current_map_title).setText(S.MAP_LABEL_SELECT_MAP().toUpperCase());
            ViewUtils.viewop(this, R.id.map_menu_more).setText(S.LABEL_CLOSE());
            ((Checkable) findViewById(R.id.map_menu_more_chevron)).setChecked(true);
        	int numOfMaps = maps.size();
        	View xView = findViewById(R.id.map);
        	int mapMenuMaxHeight = xView.getHeight() - getResources().getDimensionPixelSize(R.dimen.map_menu_item_height) - getResources().getDimensionPixelSize(R.dimen.header_item_height);
        	int maxTableMaps = mapMenuMaxHeight/getResources().getDimensionPixelSize(R.dimen.map_menu_item_height);
        	int heightInPixels = mapMenuMaxHeight;
        	if(numOfMaps<=maxTableMaps) {
        		heightInPixels = numOfMaps * getResources().getDimensionPixelSize(R.dimen.map_menu_item_height);
        	}
        	menuItemsContainerLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, heightInPixels));
        	
	    	// set button visible
	    	buttons.setVisibility(View.VISIBLE);
	    	
    		slider.triggerExpand();
    	}
	}

	// Called when the user is resuming/pausing use of the activity
	public void onResume(boolean setResumed) {
		// With true, as the host calls it, this clears paused. With false, as loadMap calls it,
		// this acts only when the view is not paused. When it acts, it resumes any GPS location
		// updates and re-registers with the trigger manager.
		if(setResumed || !paused) {
			if(mapDelegate instanceof GpsMapDelegate) {
				((GpsMapDelegate)mapDelegate).onResume();
			}
			if(setResumed) {
				paused = false;
			}
			
			if(triggerManager != null) {
				triggerManager.addDelegate(this);
			}
		}
	}
	public void onPause(boolean setPaused) {
		// Mirrors onResume. True marks the view as paused; false, from loadMap, only stops
		// location updates and trigger registration while the view is running.
		if(setPaused || !paused) {
			if(mapDelegate instanceof GpsMapDelegate) {
				((GpsMapDelegate)mapDelegate).onPause();
			}
			if(setPaused) {
				paused = true;
			}
			
			if(triggerManager != null) {
				triggerManager.removeDelegate(this);
			}
		}
	}
	
	/**
	 * Delegate for maps without GPS. It keeps the GPS button hidden, handles taps on pins and on
	 * the bubble description, and clears the selection on taps on the map background.
	 */
	private class NavMapDelegate extends MapUtil.Delegate implements OnClickListener {
	    public NavMapDelegate(List<Stop> stops, List<Pair<AMAdModel, AMAdModel.MapLocation>> ads, boolean isVector, MapView mapView, SiteMap map, long tourID) {
	        super(stops, ads, isVector, mapView, map, tourID);
	        gpsIconView.setVisibility(View.GONE);
	    }

		protected int getGPSIconVisibility() {
			return View.GONE;
		}

		@Override
	    public void onAnnotationActivated(int type, int index, View v) {
	        Debug.print("onActivated");
	        // Type 0 is a stop pin: when selectStop accepts the index, the view zooms to maximum
	        // scale on that stop. Type 1 is the bubble description: it opens the selected stop and
	        // passes the tour id, or null when there is no tour filter.
	        if(type == 0) {
	            // tapped a stop pin
	            if(selectStop(index)) {
	                mapView.zoomToContentPoint(mapView.maxZoomScale(), getAnnotationPosition(type, index));
	            }
	        } else if(type == 1) {
	            if(selectedStop >= 0 && selectedStop <= stops.size()) {
	                // tapped the description
	            	HomeActivity.goToStop(NavMapView.this.getContext(), stops.get(selectedStop).uid, NavMapView.this.tourID != NO_TOUR_FILTER ? NavMapView.this.tourID : null);
	            }
	        }
	    }
	
	    @Override
	    public void onClick(View view) {
	        Debug.print("onClick");
	        // A tap on the map image itself clears the selected stop.
	        selectStop(-1);
	    }
	    
		@Override
        protected boolean showTourInBubble() {
			// The tour name appears in the bubble only without a tour filter and only when more
			// than one tour is stored.
			return NavMapView.this.tourID == NO_TOUR_FILTER && Datastore.iterate(new TypeReference<Tour>(){}).size() > 1 ? true : false;
		}
	}
	
	/**
	 * Adds the user-position annotation, type 3, driven by a LocationUpdater or by a fixed debug
	 * location. The position stays at 0,0 until one of them supplies a value.
	 */
	private final class GpsMapDelegate extends NavMapDelegate implements OnClickListener, LocationUpdater.Delegate {

	    private GeoUtil.Coordinate userLocation = new GeoUtil.Coordinate(0.0,0.0);
	    private ImageView userPositionView;

		private LocationUpdater locationUpdater = null;
		
	    public GpsMapDelegate(List<Stop> stops, List<Pair<AMAdModel, AMAdModel.MapLocation>> ads, boolean isVector, MapView mapView, SiteMap map, long tourID) {
			super(stops, ads, isVector, mapView, map, tourID);
		}
	    
	    /**
	     * The button is visible only while the user's projected position lies inside the map area.
	     */
	    @Override
	    protected int getGPSIconVisibility() {
	    	// show the gps icon only when the user is on the map
	    	Point pointUser = coordinateToPosition(userLocation.latitude, userLocation.longitude);
	    	return isPointOffMapArea(pointUser) ? View.GONE : View.VISIBLE;
	    }
	    
	    public void initUserLocation() {
	        // set up user position dot if using gps map
	        userPositionView = new ImageView(mapView.getContext());
	        userPositionView.setImageResource(R.drawable.map_current_location);

			// Set up debug device custom gps pattern. 
			Pattern coordinate = Pattern.compile("(.+)x(.+)");
			// The static debug location is reset for each GPS map so that a previous device
			// setting does not carry over. If the active device's custom gps center matches
			// "<lat>x<lon>", for example "45.5x-73.6", that point becomes the fixed user position
			// and no LocationUpdater is created.
			GeoUtil.DEBUG_LOCATION = null;
			if(Datastore.get_active_device() != null) {
		        Matcher matcher = coordinate.matcher(Datastore.get_active_device().custom_gps_center());
		        GeoUtil.DEBUG_LOCATION = matcher.matches() ? new GeoUtil.Coordinate(Double.parseDouble(matcher.group(1)), Double.parseDouble(matcher.group(2))) : null;
			}
	        
			if(GeoUtil.DEBUG_LOCATION == null) {
				locationUpdater = new LocationUpdater(mapView.getContext(), this);
			}
			if(GeoUtil.DEBUG_LOCATION != null) {
				userLocation = GeoUtil.DEBUG_LOCATION;
			}
			
			// Starts updates at once when an updater exists.
			resumeLocationUpdaterIfAvailable();
			
	        // setup button listeners
	        gpsIconView.setOnClickListener(new OnClickListener() {
            	@Override
            	public void onClick(View v) {
                    // The GPS button zooms to maximum scale on the user's current position.
                    mapView.maxZoomToContentPoint(coordinateToPosition(userLocation.latitude, userLocation.longitude));                	
            	}
	        });
	 	}

	    @Override
	    public Point getAnnotationPosition(int type, int index) {
	    	Point returnPoint = super.getAnnotationPosition(type, index);
	    	// the user position annotation
	    	if (type == 3) {
		    	returnPoint = coordinateToPosition(userLocation.latitude, userLocation.longitude);
	    		isOffMap = isPointOffMapArea(returnPoint);
	    		if(isOffMap) {
	    	        gpsIconView.setVisibility(View.GONE);	    			
	    		} else {
	    	        gpsIconView.setVisibility(View.VISIBLE);
	    		}
	    	}
	    	return returnPoint;
	    }

	    @Override
	    public int getNumberOfAnnotations(int type) {
	    	if(type == 3) {
	        	// At most one user-position annotation, present only when isGps is set.
	        	return isGps ? 1 : 0;
	    	}
	    	return super.getNumberOfAnnotations(type);
	    }

	    @Override
	    public void onClick(View view) {
	    	selectStop(-1);
	    }

		@Override
        protected boolean showTourInBubble() {
			return NavMapView.this.tourID == NO_TOUR_FILTER && Datastore.iterate(new TypeReference<Tour>(){}).size() > 1 ? true : false;
		}
		
		/*
		 * LocationUpdater.Delegate methods
		 */
		@Override
		public void onLocationUpdate(Location location) {
			// Stores the new position, then refreshes the button and marks the type-3 annotation
			// for redraw.
			userLocation = GeoUtil.debugCoordinate(new GeoUtil.Coordinate(location.getLatitude(), location.getLongitude()));
			onLocationUpdate();
		}
		
		private void onLocationUpdate() {
	        gpsIconView.setVisibility(getGPSIconVisibility());
	        // update user tracking position rendering
	        mapView.getAnnotationLayout().setAnnotationViewNeedsUpdate(3);
		}
		
	    public void onResume() {
	    	resumeLocationUpdaterIfAvailable();
	    }
	    public void onPause() {
	    	if(locationUpdater != null) {
	    		locationUpdater.onPause();
	    	}
	    }
	    
	    private void resumeLocationUpdaterIfAvailable() {
			if(locationUpdater != null) {
				// Requests updates every LOCATION_UPDATE_INTERVAL, which is five seconds.
				locationUpdater.onResume(LOCATION_UPDATE_INTERVAL);
			}
	    }
	}
}
