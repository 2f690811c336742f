/*
 * Wraps a map supplied by a subclass inside a touch-spy layer and lays find-me, expand and
 * offline-label controls over it. The find-me and expand buttons keep their current mode in their
 * view tags ("default", "find_me" or "compass_on", and "expand_off" or "expand_on"). Click
 * handlers, map touches and location callbacks all branch on those tags. Header insets set the top
 * and bottom offsets that fullScreenMode uses to slide the buttons; the animations are built there
 * and started only on the next onLayout. Attaching registers a connectivity receiver plus the
 * trigger and location delegates, and detaching removes them; cluster bubbles are added to the
 * activity's content root until tapped or closed.
 */
package com.brisalio.acoustiguidemobile.views;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.location.Location;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.brisalio.acoustiguidemobile.R;
import com.brisalio.acoustiguidemobile.S;
import com.brisalio.acoustiguidemobile.controller.AMActivityDelegate;
import com.brisalio.acoustiguidemobile.controller.AnnotationsMapDelegate;
import com.brisalio.acoustiguidemobile.controller.GoogleMapMyClusterController;
import com.brisalio.acoustiguidemobile.controller.ILocationUpdater;
import com.brisalio.acoustiguidemobile.data.LocationPopupManager;
import com.brisalio.acoustiguidemobile.data.TourData;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.Tour;
import com.brisalio.network.WebConnectionManager;
import com.brisalio.util.Platform;
import com.brisalio.widget.IContentInsetListener;
import com.brisalio.widget.TranslucentHeaderLayout;
import com.brisalio.widget.TristanTextView;

import java.util.List;

public abstract class BaseOnlineMapView extends FrameLayout implements AnnotationsMapDelegate, ILocationUpdater.Delegate, TouchSpyView.Delegate, IContentInsetListener {

    protected long tourID;
    /**
     * Stays -1 when the second constructor is used, since only the first one assigns it.
     */
    protected long stopId = -1;
    protected Tour tour;

    protected ImageView tourBack;

    /**
     * Both offsets start at -1 and onContentInsetsChanged only ever raises them through Math.max,
     * so they hold the largest inset seen so far.
     */
    protected int buttonsPositionFromTop = -1;
    protected int buttonsPositionFromBottom = -1;
    /**
     * Guards updateButtonsMargin so it is applied only on the first inset callback.
     */
    protected boolean hasInitLayoutSet = false;

    protected TristanTextView mapOffline = null;

    protected BroadcastReceiver networkStateReceiver = null;

    protected int tourColor;

    protected ImageView findMe;
    protected ImageView mapExpand;

    protected LocationPopupManager triggerManager;
    protected ILocationUpdater locationUpdater;

    /**
     * Last applied find-me rotation; the pre-API-11 path in setFindMeRotation uses it as the start
     * angle of the next RotateAnimation.
     */
    private float currentAngle = 0;
    private MapClusterBubbleView bubbleView;

    /**
     * With this constructor triggerManager and tourBack stay null, so attaching skips trigger
     * registration and the cluster bubble leaves no back view to hide.
     */
    public BaseOnlineMapView(Context context, long tourId, long stopId, ILocationUpdater locationUpdater) {
        super(context);

        this.tourID = tourId;
        this.stopId = stopId;
        this.tourBack = null;
        this.locationUpdater = locationUpdater;

        init(context);
    }

    /**
     * stopId keeps its -1 default here.
     */
    public BaseOnlineMapView(Context context, long tourId, ImageView tourBack, LocationPopupManager tourTriggerManager, ILocationUpdater locationUpdater) {
        super(context);

        this.tourID = tourId;
        this.tourBack = tourBack;
        this.triggerManager = tourTriggerManager;
        this.locationUpdater = locationUpdater;

        init(context);
    }

    /**
     * Returns the trigger manager controlling triggers
     */
    public LocationPopupManager getTriggerManager() {
        return triggerManager;
    }

    // layout and views related handlers

    public void init(Context context) {

        // find subviews
        inflate(context, R.layout.layout_onlinemap, this);
        // Runs after the inflate so the layout exists, and before the button lookups; the tour's
        // colour is kept for subclasses.
        tour = Datastore.getTour(tourID);
        tourColor = TourData.tourColorByTour(tour);


        findMe = (ImageView) findViewById(R.id.find_me_button);
        // "default" is the find-me-off state that toggleFindMeMode, turnOff and onLocationChanged
        // compare against.
        findMe.setTag("default");


        mapExpand = (ImageView) findViewById(R.id.map_expand_button);
        mapExpand.setTag("expand_off");


        mapOffline = (TristanTextView) findViewById(R.id.map_offline_text);
        // Sets the offline label from the connectivity at construction; later changes arrive
        // through the receiver registered in onAttachedToWindow.
        showHideMapOffline();

        ((TouchSpyView)findViewById(R.id.map_spy)).setDelegate(this);

        //setup click listeners
        findViewById(R.id.find_me_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleFindMeMode(v);
            }
        });

        findViewById(R.id.map_expand_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toogleMapExpand(v);
            }
        });

        // The subclass puts its map inside map_spy, so touches on the map reach onTouchHandled
        // through the TouchSpyView delegate set above.
        addMapViewToParent((ViewGroup)findViewById(R.id.map_spy));
    }

    /**
     * Adds the map view inside the parent
     *
     * @param parent : the view we need to add the map inside
     */
    public abstract void addMapViewToParent(ViewGroup parent);

    /**
     * Shows the localized offline label while WebConnectionManager reports no connection and
     * collapses it (GONE) otherwise.
     */
    protected void showHideMapOffline() {
        if (!WebConnectionManager.hasNetworkConnection()){
            mapOffline.setText(S.LABEL_MAP_OFFLINE());
            mapOffline.setVisibility(View.VISIBLE);
        }
        else mapOffline.setVisibility(View.GONE);
    }



    /**
     * Updates buttons margins
     */
    protected void updateButtonsMargin(){
        // Pushes the top buttons down by the header inset and lifts the offline label by the
        // bottom inset. Example: with buttonsPositionFromTop 80 px and a find-me right margin of
        // 10 px, find-me gets a top margin of 90 px.
        FrameLayout.LayoutParams paramsFindMe = (FrameLayout.LayoutParams) findMe.getLayoutParams();
        paramsFindMe.setMargins(paramsFindMe.leftMargin,buttonsPositionFromTop + paramsFindMe.rightMargin,paramsFindMe.rightMargin,paramsFindMe.bottomMargin);
        findMe.setLayoutParams(paramsFindMe);

        FrameLayout.LayoutParams paramsExpand = (FrameLayout.LayoutParams) mapExpand.getLayoutParams();
        paramsExpand.setMargins(paramsExpand.leftMargin,buttonsPositionFromTop + paramsExpand.leftMargin,paramsExpand.rightMargin,paramsExpand.bottomMargin);


        FrameLayout.LayoutParams paramsMapOffline = (FrameLayout.LayoutParams) mapOffline.getLayoutParams();
        paramsMapOffline.setMargins(paramsMapOffline.leftMargin, paramsMapOffline.topMargin, paramsMapOffline.rightMargin,buttonsPositionFromBottom);
        mapOffline.setLayoutParams(paramsMapOffline);
    }

    /**
     * Converts dp to pixels for this view's context; fullScreenMode uses it for the 10 dp button
     * spacing.
     */
    public int dpToPx(int dp) {
        return Platform.pxFromDp(dp, getContext());
    }

    /**
     * Pending animations built by fullScreenMode; onLayout starts and clears them.
     */
    protected TranslateAnimation animation;
    protected TranslateAnimation mapOfflineAnimation;
    /**
     * Both branches first place the buttons at the animation's start position, then animate, and
     * the end listener moves the real margins to the final spot and clears the animation so
     * nothing jumps. Example entering full screen with a top inset of 80 px and 10 dp = 30 px: the
     * buttons sit at 110 px, slide up 80 px, and end with a 30 px top margin.
     */
    protected void fullScreenMode(boolean doFullScreen) {

        final FrameLayout.LayoutParams paramsFindMe = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        final FrameLayout.LayoutParams paramsExpand = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);

        if (doFullScreen) {

            animation = new TranslateAnimation(0, 0, 0, -buttonsPositionFromTop);
            animation.setDuration(200);
            animation.setInterpolator(new AccelerateInterpolator());
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mapExpand.setImageResource(R.drawable.map_contract);
                    
                    // Setup for Up animation
                    paramsExpand.setMargins(dpToPx(10),dpToPx(10), 0,0);
                    paramsExpand.gravity = Gravity.LEFT;
                    mapExpand.setLayoutParams(paramsExpand);
                    mapExpand.clearAnimation();
                    
                    paramsFindMe.setMargins(0,dpToPx(10), dpToPx(10),0);
                    paramsFindMe.gravity = Gravity.RIGHT;
                    findMe.setLayoutParams(paramsFindMe);
                    findMe.clearAnimation();

                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
                
            });
            expand();
            // Keeps the buttons at their inset position while the upward animation runs; expand()
            // above has changed the tag and asked the activity for full screen, which triggers the
            // layout that starts the animation.
            paramsExpand.setMargins(dpToPx(10),buttonsPositionFromTop + dpToPx(10), 0,0);
            paramsExpand.gravity = Gravity.LEFT;
            mapExpand.setLayoutParams(paramsExpand);
            
            paramsFindMe.setMargins(0,buttonsPositionFromTop + dpToPx(10), dpToPx(10),0);
            paramsFindMe.gravity = Gravity.RIGHT;
            findMe.setLayoutParams(paramsFindMe);
            
            // The offline label moves only once a bottom inset is known. It slides down by that
            // inset, and on end its bottom margin drops to 0.
            if (buttonsPositionFromBottom > 0) {
            	// Offline button
            	mapOfflineAnimation = new TranslateAnimation(0, 0, 0, buttonsPositionFromBottom);
            	mapOfflineAnimation.setDuration(200);
                mapOfflineAnimation.setInterpolator(new AccelerateInterpolator());
            	mapOfflineAnimation.setAnimationListener(new Animation.AnimationListener() {
					
					@Override
					public void onAnimationStart(Animation animation) {
					}
					
					@Override
					public void onAnimationRepeat(Animation animation) {
					}
					
					@Override
					public void onAnimationEnd(Animation animation) {
						FrameLayout.LayoutParams paramsOffline = (FrameLayout.LayoutParams) mapOffline.getLayoutParams();
	                    paramsOffline.setMargins(paramsOffline.leftMargin,paramsOffline.topMargin,paramsOffline.rightMargin,0);
	                    mapOffline.setLayoutParams(paramsOffline);
	                    mapOffline.clearAnimation();
					}
				});
            }
        } else {
        	// Reverse path: the buttons start at the full-screen margin of 10 dp and slide down by
        	// the top inset with a decelerating curve. The end listener then restores the
        	// inset-based margins.
        	animation = new TranslateAnimation(0, 0, 0, buttonsPositionFromTop);
            animation.setDuration(200);
            animation.setInterpolator(new DecelerateInterpolator());
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                	mapExpand.setImageResource(R.drawable.map_expand);
                	
                	paramsExpand.setMargins(dpToPx(10),buttonsPositionFromTop + dpToPx(10), 0,0);
                	paramsExpand.gravity = Gravity.LEFT;
                	mapExpand.setLayoutParams(paramsExpand);
                	mapExpand.clearAnimation();

                	paramsFindMe.setMargins(0,buttonsPositionFromTop + dpToPx(10), dpToPx(10),0);
                	paramsFindMe.gravity = Gravity.RIGHT;
                	findMe.setLayoutParams(paramsFindMe);
                	
                    findMe.clearAnimation();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            contract();
            paramsExpand.setMargins(dpToPx(10),dpToPx(10), 0,0);
            paramsExpand.gravity = Gravity.LEFT;
            mapExpand.setLayoutParams(paramsExpand);
            
            paramsFindMe.setMargins(0,dpToPx(10), dpToPx(10),0);
            paramsFindMe.gravity = Gravity.RIGHT;
            findMe.setLayoutParams(paramsFindMe);
            
            // The offline label slides back up by the bottom inset, and its bottom margin is
            // restored to buttonsPositionFromBottom when the animation ends.
            if (buttonsPositionFromBottom > 0) {
            	// Offline button
            	mapOfflineAnimation = new TranslateAnimation(0, 0, 0, -buttonsPositionFromBottom);
            	mapOfflineAnimation.setDuration(200);
                mapOfflineAnimation.setInterpolator(new AccelerateInterpolator());
                mapOfflineAnimation.setAnimationListener(new Animation.AnimationListener() {
					
					@Override
					public void onAnimationStart(Animation animation) {
					}
					
					@Override
					public void onAnimationRepeat(Animation animation) {
					}
					
					@Override
					public void onAnimationEnd(Animation animation) {
						FrameLayout.LayoutParams paramsOffline = (FrameLayout.LayoutParams) mapOffline.getLayoutParams();
						paramsOffline.setMargins(paramsOffline.leftMargin,paramsOffline.topMargin,paramsOffline.rightMargin,buttonsPositionFromBottom);
						mapOffline.setLayoutParams(paramsOffline);
						mapOffline.clearAnimation();
					}
				});
            }
        }
    }
    /**
     * A "compass_on" tag matches neither case, so a click in compass mode does nothing.
     */
    protected void toggleFindMeMode(View view) {
        switch (findMe.getTag().toString()) {
            case "default":
                turnOnFindMe();
                break;
            case "find_me":
                turnOff();
                break;
        } 
    }

    /**
     * Tags are switched by expand() and contract(), which fullScreenMode calls, so repeated clicks
     * alternate between the two modes.
     */
    protected void toogleMapExpand(View view) {
        switch (mapExpand.getTag().toString()) {
        case "expand_off":
        	fullScreenMode(true);
            break;
        case "expand_on":
        	fullScreenMode(false);
            break;
    } 
}
    
    /**
     * Starts pending animations at the next layout, after fullScreenMode has set the new params,
     * then nulls them so later layouts don't replay them. One TranslateAnimation instance drives
     * both top buttons.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
    	if (animation != null) {
    		mapExpand.startAnimation(animation);
            findMe.startAnimation(animation);
            animation = null;
    	}
    	if( mapOfflineAnimation != null) {
    		mapOffline.startAnimation(mapOfflineAnimation);
    		mapOfflineAnimation = null;
    	}
    	super.onLayout(changed, l, t, r, b);
    }

    /**
     * Math.max keeps the largest inset seen, so a smaller later inset never pulls the buttons back
     * up.
     */
    @Override
    public void onContentInsetsChanged(TranslucentHeaderLayout insetsLayout, Rect oldInsets, Rect newInsets) {

        buttonsPositionFromTop = Math.max(buttonsPositionFromTop, newInsets.top);
       
        // Example: a bottom inset of 60 px with 3 dp = 9 px gives a 51 px offset.
        buttonsPositionFromBottom = Math.max(buttonsPositionFromBottom, newInsets.bottom - dpToPx(3));

        if (!hasInitLayoutSet) {
            hasInitLayoutSet = true;
            updateButtonsMargin();
        }
    }
    
    /**
     * Any touch-down on the map drops find-me or compass following back to default, so the user
     * can pan freely.
     */
    @Override
    public void onTouchHandled(TouchSpyView touchSpyView, MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
        	turnOff();
        }
    }

    // findme related handlers

    public void turnOnFindMe() {

        // After the tag becomes "find_me", the last known location is pushed straight through
        // onLocationChanged so the map moves without waiting for the next fix.
        if (findMe != null) {
            findMe.setImageResource(R.drawable.map_find_me);
            findMe.setTag("find_me");
        }

        // Get last location from the location updater
        onLocationChanged(locationUpdater.getLastLocation());
    }

    /**
     * The Handler binds to the calling thread's looper, and turnOff runs 1000 ms later.
     */
    public void scheduleTurnOff() {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                turnOff();
            }
        }, 1000);
    }

    // compass related handlers




    public void turnOnCompass() {

        // Compass mode and the subclass hook are entered only when the button exists, but the last
        // location is still replayed either way.
        if (findMe != null) {
            findMe.setImageResource(R.drawable.map_compass);
            findMe.setTag("compass_on");

            turnOnCompassOnMap();
        }

        // Get last location from the location updater
        onLocationChanged(locationUpdater.getLastLocation());
    }

    protected abstract void turnOnCompassOnMap();

    //********** DEFAULT  **********//

    public void turnOff() {
        // Resets rotation to 0 before swapping to the off icon and the "default" tag.
        if (findMe != null) {
            setFindMeRotation(0);
            findMe.setImageResource(R.drawable.map_find_me_off);
            findMe.setTag("default");
        }
    }

    //********** EXPAND  **********//
    public void setFindMeRotation(float angle) {
        // setRotation exists only from API 11. Older devices use a 100 ms RotateAnimation from
        // currentAngle with fillAfter so the final angle stays shown, e.g. 0 to 90 degrees.
        if (Build.VERSION.SDK_INT < 11) {
            RotateAnimation ra = new RotateAnimation(
                    currentAngle,
                    angle);
            ra.setDuration(100);
            ra.setFillAfter(true);
            findMe.startAnimation(ra);
        } else {
            findMe.setRotation(angle);
        }
        // Recorded on both paths so the next RotateAnimation starts from where this one ended.
        currentAngle = angle;
    }

    /**
     * Only the tag changes here; the actual full-screen switch is done by the activity, and only
     * when the context implements AMActivityDelegate.
     */
    public void expand() {
        if (mapExpand != null) {
            mapExpand.setTag("expand_on");
            // full screen mode where mapview is full screen
            if (getContext() instanceof AMActivityDelegate) {
                ((AMActivityDelegate) getContext()).fullScreenMode(true);
            }
        }
    }

    /**
     * Looks up the delegate through mapExpand's context rather than this view's.
     */
    public void contract() {
        if (mapExpand != null) {
            mapExpand.setTag("expand_off");
            // leave full screen mode
            if (mapExpand.getContext() instanceof AMActivityDelegate) {
                ((AMActivityDelegate) mapExpand.getContext()).fullScreenMode(false);
            }
        }
    }

    //********** ILocationUpdater.Delegate  **********//

    @Override
    public void onLocationChanged(Location location) {

        // Null locations are ignored. With the "find_me" tag the map re-centres, with "compass_on"
        // it also applies bearing, and with "default" nothing moves. Without a find-me button it
        // always re-centres.
        if (location != null) {
            // Get user location
            if (findMe != null) {
                if (findMe.getTag().toString().equals("find_me")) {
                    moveToMyLocation(location, true);
                }
                if (findMe.getTag().toString().equals("compass_on")) {
                    moveToMyLocationWithBearing(location, true);
                }
            } else {
                moveToMyLocation(location, true);
            }
        }
    }

    public abstract void moveToMyLocation(Location myLocation, boolean showMarker);

    public abstract void moveToMyLocationWithBearing(Location myLocation, boolean coreLocation);

    public abstract void zoomMapToFitCluster(List<? extends GoogleMapMyClusterController.ItemBase> clusterItems);

    public abstract void resumeCluster();

    /**
     * When location becomes unavailable, find-me mode is dropped after the 1 s delay from
     * scheduleTurnOff.
     */
    @Override
    public void onLocationAvailabilityChanged(ILocationUpdater locationUpdater) {
        if (!locationUpdater.isLocationAvailable()) {
            scheduleTurnOff();
        }
    }

    /**
     * Zoom map to fit markers
     */
    public abstract void zoomMapToShowAllMarkers();

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // A new receiver is built on each attach, and every matching broadcast re-evaluates the
        // offline label.
        networkStateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                showHideMapOffline();
            }
        };

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        intentFilter.addAction(ConnectivityManager.EXTRA_NO_CONNECTIVITY);
        getContext().registerReceiver(networkStateReceiver, intentFilter);

        // Register to trigger notifications
        if (triggerManager != null) {
            triggerManager.addDelegate(this);
        }

        // Register to location updates
        if (locationUpdater != null) {
            locationUpdater.addDelegate(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Unregisters the receiver instance from the matching attach.
        getContext().unregisterReceiver(networkStateReceiver);

        // Remove delegate so we don't get notifications
        if (triggerManager != null) {
            triggerManager.removeDelegate(this);
        }

        // Remove delegate so we stop getting location updates
        if (locationUpdater != null) {
            locationUpdater.removeDelegate(this);
        }
    }

    public void showClusterInfoWindow(List<? extends MapClusterBubbleView.IClusterItem> item) {

        // The bubble is kept in a field so getIsClusterClicked and onVisitedChanged can see that
        // one is open.
        bubbleView = new MapClusterBubbleView(getContext(), item);

        final LinearLayout annotationWrapper = (LinearLayout) bubbleView.findViewById(R.id.annotation_wrapper);
        // Any touch on the wrapper dismisses the bubble. The listener then removes itself so the
        // remaining events of that gesture don't dismiss again.
        annotationWrapper.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                onClusterFinishedClick();
                annotationWrapper.setOnTouchListener(null);
                return true;
            }
        });

        ImageView close = (ImageView) annotationWrapper.findViewById(R.id.annotation_close);
        close.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                onClusterFinishedClick();
            }
        });

        FrameLayout.LayoutParams mapParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        mapParams.gravity = Gravity.CENTER;

        // Used as a bottom margin on the container so the bubble sits above the cluster icon
        // rather than covering it.
        int annotationHeight = MapUtil.googleMapClusterAnnotationIconHeight(getContext());

        // keep the bubble above the cluster annotation icon
        RelativeLayout annotationContainer = (RelativeLayout) annotationWrapper.findViewById(R.id.annotation_container);
        FrameLayout.LayoutParams relativeParams = (LayoutParams) annotationContainer.getLayoutParams();
        relativeParams.setMargins(0, 0, 0, annotationHeight);

        // The tour back view is hidden while the bubble covers the screen; onClusterFinishedClick
        // shows it again.
        if (tourBack != null) tourBack.setVisibility(View.GONE);

        ViewGroup rootView = (ViewGroup) ((Activity)getContext()).getWindow().getDecorView().findViewById(android.R.id.content);
        rootView.addView(bubbleView, mapParams);
    }

    /**
     * Detaches the bubble from the activity content root it was added to, and clears the field.
     */
    public void onClusterFinishedClick() {
        ((ViewGroup)bubbleView.getParent()).removeView(bubbleView);
        bubbleView = null;

        if (tourBack != null) tourBack.setVisibility(View.VISIBLE);
    }

    /**
     * True only between showClusterInfoWindow and onClusterFinishedClick.
     */
    public boolean getIsClusterClicked() {
        return bubbleView != null;
    }

    @Override
    public void onVisitedChanged() {
        // Refreshes the visited markers only while a bubble is open.
        if (bubbleView != null) {
            bubbleView.updateVisitMarkers();
        }
    }
}
