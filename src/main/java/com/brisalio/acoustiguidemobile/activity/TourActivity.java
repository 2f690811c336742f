/*
 * Shows one tour's stops in list, grid, near-me and map views that sit in a ViewAnimator and are
 * switched from footer buttons. Each stop becomes a StopDetails entry whose distance comes either
 * from GPS fixes or from the beacon ranging results held in beaconDistances.
 * createOrUpdateStopDetails refreshes those distances, and a scheduled task repeats it for beacon
 * tours sorted by distance. Search text and sort choices run updateLists, which rebuilds, filters
 * and sorts the stops off the main thread and pushes them to every SortListener view. onStart sets
 * up Bluetooth and restores the saved sort and tab; onStop saves them and tears Bluetooth down.
 */
package com.brisalio.acoustiguidemobile.activity;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.flurry.android.FlurryAgent;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.radiusnetworks.ibeacon.BleNotAvailableException;
import com.radiusnetworks.ibeacon.IBeacon;
import com.radiusnetworks.ibeacon.IBeaconConsumer;
import com.radiusnetworks.ibeacon.IBeaconManager;
import com.radiusnetworks.ibeacon.RangeNotifier;
import com.radiusnetworks.ibeacon.Region;
import com.brisalio.acoustiguidemobile.R;
import com.brisalio.acoustiguidemobile.S;
import com.brisalio.acoustiguidemobile.controller.AGMLoaderMediatorDelegate;
import com.brisalio.acoustiguidemobile.controller.AMActivityDelegate;
import com.brisalio.acoustiguidemobile.controller.AnnotationsMapDelegate;
import com.brisalio.acoustiguidemobile.controller.BaiduLocationUpdater;
import com.brisalio.acoustiguidemobile.controller.GoogleLocationUpdater;
import com.brisalio.acoustiguidemobile.controller.ILocationUpdater;
import com.brisalio.acoustiguidemobile.data.AMAdModel;
import com.brisalio.acoustiguidemobile.data.AMConfig;
import com.brisalio.acoustiguidemobile.data.AMConfig.TourDefaultViews;
import com.brisalio.acoustiguidemobile.data.AMSearchDb;
import com.brisalio.acoustiguidemobile.data.Beacon;
import com.brisalio.acoustiguidemobile.data.Flurry;
import com.brisalio.acoustiguidemobile.data.LocationPopupManager;
import com.brisalio.acoustiguidemobile.data.TourData;
import com.brisalio.acoustiguidemobile.data.TourData.VisitedListener;
import com.brisalio.acoustiguidemobile.theme.IThemedView;
import com.brisalio.acoustiguidemobile.theme.Theme;
import com.brisalio.acoustiguidemobile.theme.ThemedButton;
import com.brisalio.acoustiguidemobile.theme.ThemedImageView;
import com.brisalio.acoustiguidemobile.theme.ThemedTextView;
import com.brisalio.acoustiguidemobile.views.AdView;
import com.brisalio.acoustiguidemobile.views.BaiduMapView;
import com.brisalio.acoustiguidemobile.views.BaseOnlineMapView;
import com.brisalio.acoustiguidemobile.views.GoogleMapView;
import com.brisalio.acoustiguidemobile.views.ListItemView;
import com.brisalio.acoustiguidemobile.views.ListItemView.ListType;
import com.brisalio.acoustiguidemobile.views.LocationAlertsView;
import com.brisalio.acoustiguidemobile.views.NavMapView;
import com.brisalio.acoustiguidemobile.views.QuestionInfoView;
import com.brisalio.acoustiguidemobile.views.QuizInfoView;
import com.brisalio.acoustiguidemobile.views.SearchBar;
import com.brisalio.acoustiguidemobile.views.StopBaseView;
import com.brisalio.acoustiguidemobile.views.StopGridView;
import com.brisalio.autour.Autour;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.SiteMap;
import com.brisalio.autour.db.Stop;
import com.brisalio.autour.db.Tour;
import com.brisalio.component.GeoUtil;
import com.brisalio.component.GeoUtil.Coordinate;
import com.brisalio.util.Platform;
import com.brisalio.util.StringUtils;
import com.brisalio.util.Util;
import com.brisalio.util.ViewUtils;
import com.brisalio.widget.CheckableImageView;
import com.brisalio.widget.IContentInsetListener;
import com.brisalio.widget.SlideoutLayout;
import com.brisalio.widget.TranslucentHeaderLayout;
import com.brisalio.widget.TristanTextView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.codehaus.jackson.type.TypeReference;

/**
 * Callbacks from the beacon service, the location updater, visited-stop events and every search
 * bar all arrive on this one object. They all feed the same shared state: stopDetailsList,
 * stopDetailsGrid and beaconDistances, plus the child views of animatorContainer.
 */
public class TourActivity
        extends AudioActivityBase
        implements IBeaconConsumer,
                   AGMLoaderMediatorDelegate,
                   AMActivityDelegate,
                   ILocationUpdater.Delegate,
                   VisitedListener,
                   SearchBar.Listener {
    private static final String TAG = "TourActivity";

    public static final String EXTRA_TOURID = "tourid";
    public static final double INVALID_DISTANCE = Double.MAX_VALUE;

    /**
     * Read once when the class loads. A value of zero or less makes distanceValid accept any
     * measured distance except Double.MAX_VALUE. Otherwise only distances strictly between 0 and
     * this threshold count as near.
     */
    private static double DISTANCE_THRESHOLD = AMConfig.getBLEBeaconAccuracyThreshold();
    /**
     * Config seconds converted to milliseconds; a beacon reading older than this counts as expired
     * in timestampValid. For example, 5.5 seconds becomes 5500 ms, and the int cast drops any
     * fraction of a millisecond.
     */
    private static int BEACON_CLEANUP_TIMEOUT = (int) (AMConfig.getBLECleanupTime() * 1000);
    /**
     * Period in milliseconds of the repeating refresh set up in scheduleSortRefresh, converted
     * from config seconds in the same way as the cleanup timeout.
     */
    private int BEACON_UI_REFRESH_TIME = (int) (AMConfig.getBLEUIRefreshTime() * 1000);

    private Tour tour;
    private Tour.TourByLanguage localeTour;
    /**
     * Set in onCreate. A tour counts as GPS only when it is not beacon-enabled, so at most one of
     * isBeaconTour and isGPSTour is true, and many branches below test them in that order.
     */
    private boolean isBeaconTour;
    private boolean isGPSTour;
    private List<SiteMap> mapsForTour;
    /**
     * Assigned only when the offline NavMapView is created. Lifecycle calls and map analytics
     * events are forwarded to it, and it stays null when an online map is used.
     */
    private NavMapView mv = null;
    /**
     * Holds every stop view and the map view. Tabs are selected by view id through
     * setAnimatorDisplayChild, so the order in which children are added does not decide which tab
     * shows.
     */
    ViewAnimator animatorContainer;
    private int tourColor;
    private View nearMeOverlay;
    private View nearMeErrorOverlay;

    /** true if sort container slides out */
    private boolean sortContainerExpand = false;

    /**
     * Created only for GPS tours; for beacon tours it stays null and every lifecycle forward below
     * is skipped.
     */
    private ILocationUpdater locationUpdater = null;
    private IBeaconManager beaconManager = null;
    private LocationPopupManager popupManager = null;
    private Animation rotateAnimation;
    /**
     * onCreate replaces this with GeoUtil.DEBUG_LOCATION, which is null unless the active device
     * supplies a custom centre. onLocationChanged uses null to mean that no fix has arrived yet.
     */
    private Coordinate userLocation = new Coordinate(0, 0);

    /**
     * The running updateLists task. A new call cancels it, and the task clears this field on
     * completion only if it is still the current one, so a stale task never erases its successor.
     */
    private AsyncTask<Void, Void, Void> task;
    /**
     * Every stop view created in onCreate. All stop-data updates, whether from a search, a sort or
     * the beacon refresh, fan out through this list.
     */
    private List<SortListener> sortListeners = new ArrayList<SortListener>();
    private List<SearchBar> searchBars = new ArrayList<SearchBar>();
    /**
     * Built once by createOrUpdateStopDetails and later replaced by the filtered, sorted result of
     * updateLists.
     */
    private List<StopDetails> stopDetailsList;
    /**
     * A separate copy taken at the first build and never filtered by search, so the near-me grid
     * always starts from the full set of stops.
     */
    private List<StopDetails> stopDetailsGrid;
    private Order currentOrderType = Order.ByStop;
    private TourDefaultViews tourDefaultView;
    private TourDefaultViews currentSelectedTab;
    private static final String KEY_SORT_TYPE = "SortType";
    private static final String KEY_SELECTED_TAB = "SelectedTab";
    /**
     * Set when the user agrees to enable Bluetooth from the sort dialog. The adapter-on broadcast
     * then applies distance sorting once and clears the flag.
     */
    private boolean sortByNearOnBTEnablement = false;
    /**
     * A single worker thread, so refresh runs never overlap. onDestroy shuts it down, and
     * scheduleSortRefresh checks isShutdown before scheduling.
     */
    private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
    private ScheduledFuture<?> refreshTask;
    /**
     * The current search text; an empty string means filterStopsAndAds keeps every stop and ad.
     */
    private String filter = "";
    private View searchOverlay;
    private static final int METERS_IN_KILOMETER = 1000;
    private boolean keyPadAndQRButtonClicked = false;
    /**
     * Keyed by each listener's tab. Each value records whether the last updateLists left that
     * view's filtered ad list empty; the tab handlers use it to decide whether the search overlay
     * may show.
     */
    EnumMap<TourDefaultViews, Boolean> empties = new EnumMap<AMConfig.TourDefaultViews, Boolean>(TourDefaultViews.class);
    private static final int LOCATION_UPDATE_TIME_INTERVAL = 5000;
	/**
	 * Stays false until logFlurryEvent first runs from onStart. Before that, the tab switches made
	 * during onCreate neither end nor start a timed event and leave currentSelectedTab unchanged.
	 */
	private boolean hasTrackingYet=false;
	/**
	 * Name of the last timed analytics event started, reused to end that same event when the tab
	 * changes or the screen stops.
	 */
	private String lastFlurryEvent;

    /**
     * Loaded lazily by loadStopsToBeaconMap and then kept for the activity's lifetime.
     */
    private Map<Long, Collection<Beacon>> stopsToBeaconMap = null;
    /**
     * Quiz question ids collected during the first stop build; the list and grid views read them
     * through getQuestionIds.
     */
    private List<Long> questionIDs = null;

    /**
     * Reacts to Bluetooth adapter state changes.
     */
    private final BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
                // A missing extra yields Integer.MIN_VALUE, which matches neither branch, so
                // transitional states such as turning on or turning off are ignored.
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, Integer.MIN_VALUE);
                if (state == BluetoothAdapter.STATE_OFF) {
                    // Teardown nulls beaconManager, which lets setupBluetooth bind again once the
                    // adapter comes back on.
                    teardownBluetooth();
                    showNearMeErrorOverlay(NearMeErrorType.NearMeErrorBluetoothDisabled);
                }
                else if (state == BluetoothAdapter.STATE_ON) {
                    // setupBluetooth binds only while beaconManager is null, and the STATE_OFF
                    // path above guarantees that. If the user asked for near-me sorting from the
                    // dialog, the sort is applied here now that ranging can start.
                    setupBluetooth();
                    if (sortByNearOnBTEnablement) {
                        sortByNearOnBTEnablement = false;
                        currentOrderType = Order.ByDistance;
                        createOrUpdateStopDetails();
                        sortStopDetailsListAndUpdateView(getViewByOrderType(currentOrderType), currentOrderType);
                        scheduleSortRefresh();
                    }

                    Log.i(TAG, "Bluetooth enabled");
                }
            }
        }
    };

    /**
     * Latest ranging result for one beacon, keyed in beaconDistances by beaconIdentifier. The
     * ranging callback updates distance and timestamp in place, and readers check both fields
     * before treating the beacon as near.
     */
    public class BeaconDistance {
        public double distance;
        public long timestamp;
    };

    /**
     * Written from the beacon library's ranging callback and read on the UI thread. The
     * synchronized wrapper guards single calls, and onResume holds the map's own lock while
     * iterating, as Collections.synchronizedMap requires.
     */
    private Map<String, BeaconDistance> beaconDistances = Collections.synchronizedMap(new HashMap<String,BeaconDistance>());
    /**
     * No identifiers are given to the region, so ranging is not narrowed to one beacon. The same
     * instance is used both to start and to stop ranging.
     */
    private Region beaconRegion = new Region("autour", null, null, null);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_tour);

        // Starts listening to BT Adapter changes to react if it changes.
        IntentFilter f = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        // Paired with unregisterReceiver in onDestroy, so adapter changes are handled for the
        // whole life of the screen, even while it is stopped.
        registerReceiver(bluetoothReceiver, f);

        // A missing extra falls back to tour id 0.
        tour = Datastore.getTour(getIntent().getLongExtra(EXTRA_TOURID, 0));
        tourColor = TourData.tourColorByTour(tour);
        localeTour = Util.byLanguage(tour.i18n);
        setTitle(AMConfig.htmlLight(StringUtils.stringWithDirectionalMark(localeTour.title).toString()));
        isBeaconTour = TourData.isBeaconifiedTour(tour);
        isGPSTour = (! isBeaconTour) && TourData.isGPSTour(tour);

        // The saved preference defaults to ByStop's name when nothing is stored.
        currentOrderType = Order.fromString(getSavedSortPreferences());
        // currentSelectedTab starts as the configured default; onStart later replaces it with
        // getSavedSelectedTab.
        currentSelectedTab = tourDefaultView = getTourDefaultView();
        // Stop data must exist before the stop views are constructed below, because they receive
        // stopDetailsList directly.
        createOrUpdateStopDetails();

        if (HomeActivity.isEnhancedCameraEnabled(this))
            HomeActivity.rebuildCameraButton(this, shouldShowFooter());
        // The overlays must exist before setupBluetooth runs, because that call may show the error
        // overlay straight away.
        createNearMeOverlays();
        setupBluetooth();
        // Reset before the active device is checked, so a device without a custom centre leaves no
        // earlier debug location behind.
        GeoUtil.DEBUG_LOCATION = null;

        showUpdateIcon(true);

        // The active device may define a custom GPS center as "<lat>x<lon>"
        Pattern customGPSPattern = Pattern.compile("(.+)x(.+)");
        // For a value such as "48.5x2.3", group 1 becomes the latitude and group 2 the longitude.
        // A value without an x separator does not match, and DEBUG_LOCATION stays null.
        if (Datastore.get_active_device() != null) {
            Matcher matcher = customGPSPattern.matcher(Datastore.get_active_device().custom_gps_center());
            GeoUtil.DEBUG_LOCATION = matcher.matches() ? new Coordinate(Double.parseDouble(matcher.group(1)), Double.parseDouble(matcher.group(2))) : null;
        }

        //Location listener
        locationUpdater = null;
        // Only GPS tours get a location updater; the configured online map provider picks the
        // implementation, and every provider other than BAIDU uses the Google updater.
        if (isGPSTour) {
            switch (AMConfig.getOnlineMapProvider()) {
                case BAIDU:
                    locationUpdater = new BaiduLocationUpdater(this);
                    break;
                default:
                    locationUpdater = new GoogleLocationUpdater(this);
                    break;
            }
        }
        if (locationUpdater != null) {
            locationUpdater.addDelegate(this);
        }
        // Even for GPS tours this starts as the debug location or null, until the first fix
        // replaces it.
        userLocation = GeoUtil.DEBUG_LOCATION;

        TristanTextView title = (TristanTextView) findViewById(R.id.tour_title);
        title.setText(localeTour != null ? StringUtils.stringWithDirectionalMark(localeTour.title):null);
        title.setContentDescription(localeTour != null ? localeTour.title : null);

        // Only GPS tours show the sort control.
        findViewById(R.id.sort_button).setVisibility(isGPSTour ? View.VISIBLE : View.GONE);
        findViewById(R.id.sort_button_close).findViewWithTag("close_chevron").setSelected(true);

        ((TristanTextView) findViewById(R.id.tour_title)).setText(localeTour != null ? StringUtils.stringWithDirectionalMark(localeTour.title):null);
        findViewById(R.id.tour_title_layout).setBackgroundColor(tourColor);

        LinearLayout footerContainer = (LinearLayout) findViewById(R.id.tour_footer_container);
        // Clears any buttons in the layout so that the footer holds exactly the tabs chosen below.
        footerContainer.removeAllViews();

        if (shouldShowFooter()) {
            List<String> buttons = new ArrayList<String>();
                           boolean enableListTab = false, enableMapTab = false, enableGridTab = false, enableNearMeTab = false;

            // The map tab appears in three cases: an online map for a GPS tour without an offline
            // map, an online setup whose tour has an offline map, or no online map but at least
            // one stored map for the tour.
            if (AMConfig.isTourMapEnabled()) {
                if ((AMConfig.isOnlineMapEnabled() && isGPSTour && ! TourData.isOfflineMapEnabled(tour)) ||
                    (AMConfig.isOnlineMapEnabled() && TourData.isOfflineMapEnabled(tour)) ||
                    (! AMConfig.isOnlineMapEnabled() && NavMapView.getMaps(tour.uid).size() > 0))
                    enableMapTab = true;
            }
            if (AMConfig.isTourListEnabled()) {
                enableListTab = true;
            }
            if (AMConfig.isTourGridEnabled()) {
                // Near-me is offered only for beacon tours. The plain grid is offered for all
                // other tours, and for beacon tours only when the near-me grid option is on.
                if (isBeaconTour)
                    enableNearMeTab = true;
                if (!isBeaconTour || (isBeaconTour && AMConfig.isTourNearMeGridEnabled()))
                    enableGridTab = true;
            }

            /* We want to have the list before the grid if possible, we want to send the default tab as first if possible. */

            if ((tourDefaultView != TourDefaultViews.GRID) && enableListTab)
                buttons.add("tour_button_list");
            if (enableMapTab) {
                // When the map is the default it is moved to the front; otherwise it follows the
                // list.
                if (tourDefaultView == TourDefaultViews.MAP)
                    buttons.add(0, "tour_button_map");
                else
                    buttons.add("tour_button_map");
            }
            if (enableGridTab || enableNearMeTab) {
                // Example with every tab enabled on a beacon tour whose default is GRID: the list
                // is skipped at first, and the map gives [map]. Grid goes to the front, giving
                // [grid, map], then near-me gives [near_me, grid, map]. With three entries the
                // list goes in at index 2: [near_me, grid, list, map].
                if (tourDefaultView == TourDefaultViews.GRID) {
                    if (enableGridTab)
                        buttons.add(0, "tour_button_grid");
                    if (enableNearMeTab)
                        buttons.add(0, "tour_button_near_me");
                    if (enableListTab) {
                        if (buttons.size() >= 3)
                            buttons.add(2, "tour_button_list");
                        else
                            buttons.add("tour_button_list");
                    }
                }
                else {
                    if (enableGridTab)
                        buttons.add("tour_button_grid");
                    if (enableNearMeTab)
                        buttons.add("tour_button_near_me");
                }
            }

            // Each id string selects its label, its tag and its click handler, and it also serves
            // as the theme id for the button's icon and text.
            for (String buttonId : buttons) {
                LinearLayout footerbutton = (LinearLayout) getLayoutInflater().inflate(R.layout.layout_tour_footer_button, null);

                ThemedImageView footerButtonIcon = (ThemedImageView) footerbutton.findViewById(R.id.tour_footer_button_icon);
                ThemedTextView footerButtonText = (ThemedTextView) footerbutton.findViewById(R.id.tour_footer_button_text);

                LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
                // Equal weights split the footer width evenly among the buttons.
                params.weight = 1;

                // With four or more buttons on a phone, the icon is stacked above its text and the
                // text's left margin is replaced by a 5 dp bottom margin.
                if ((buttons.size() >= 4) && (! Platform.isTabletDevice(Autour.getAndroidApplication()))) { // With four or more buttons on a phone, lay out vertically
                    int margin = Platform.pxFromDp(5, this);

                    footerbutton.setOrientation(LinearLayout.VERTICAL);
                    LinearLayout.LayoutParams paramsIcon = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                    paramsIcon.weight = 1;
                    footerButtonIcon.setLayoutParams(paramsIcon);
                    footerButtonIcon.setScaleType(ScaleType.CENTER);

                    LinearLayout.LayoutParams textLayoutParams = (LinearLayout.LayoutParams)footerButtonText.getLayoutParams();
                    textLayoutParams.leftMargin = 0;
                    textLayoutParams.bottomMargin = margin;
                    footerButtonText.setLayoutParams(textLayoutParams);
                }

                footerbutton.setLayoutParams(params);

                if (buttonId.equals("tour_button_near_me")) {
                    footerbutton.setContentDescription(getString(R.string.LABEL_NEAR_ME));
                    // The tag lets the tab-restore code below find this button with
                    // findViewWithTag.
                    footerbutton.setTag(AMConfig.TourDefaultViews.NEAR_ME);

                    footerButtonText.setText(R.string.LABEL_NEAR_ME);
                    footerbutton.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            TourActivity.this.onNearMe(v);
                        }
                    });
                } else if (buttonId.equals("tour_button_grid")) {
                    footerbutton.setContentDescription(getString(R.string.LABEL_SALON));
                    footerbutton.setTag(AMConfig.TourDefaultViews.GRID);

                    footerButtonText.setText(R.string.LABEL_SALON);
                    footerbutton.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            TourActivity.this.onSalon(v);
                        }
                    });
                } else if (buttonId.equals("tour_button_list")) {
                    footerbutton.setContentDescription(getString(R.string.LABEL_LIST));
                    footerbutton.setTag(AMConfig.TourDefaultViews.LIST);

                    footerButtonText.setText(R.string.LABEL_LIST);
                    footerbutton.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            TourActivity.this.onList(v);
                        }
                    });
                } else if (buttonId.equals("tour_button_map")) {
                    footerbutton.setContentDescription(getString(R.string.MAP_LABEL_SELECT_MAP));
                    footerbutton.setTag(AMConfig.TourDefaultViews.MAP);

                    footerButtonText.setText(R.string.LABEL_MAP);
                    footerbutton.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            TourActivity.this.onMap(v);
                        }
                    });
                }

                // Setting the themer id lets the theme choose the icon and text style for each tab
                // separately.
                footerButtonIcon.getThemer().setId(buttonId);
                footerButtonText.getThemer().setId(buttonId);

                footerContainer.addView(footerbutton);
            }
        }

        // Starts every footer button unchecked, in the tour colour scheme; the tab selected below
        // then checks one of them.
        clearFooterButtonsColor(tourColor);

        animatorContainer = (ViewAnimator) findViewById(R.id.tour_content);
        animatorContainer.removeAllViews();

        // Beacon tours sorted by distance start with empty views, because nothing has been ranged
        // yet. The scheduled refresh supplies their data later.
        boolean deferPopulation = isBeaconTour && (currentOrderType == Order.ByDistance);

        if (AMConfig.isTourGridEnabled()) {
            if (isBeaconTour) {
                // The near-me view exists only for beacon tours. Its search bar, like the others,
                // reports to this activity so the text can be mirrored across views.
                StopNearMeView sv = new StopNearMeView(this, deferPopulation ? null : stopDetailsList, tour.uid);
                sortListeners.add(sv);
                if (AMConfig.isSearchEnabled()) {
                    searchBars.add(sv.getSearchBar());
                    sv.getSearchBar().setListener(this);
                }
                sv.setId(R.id.stop_near_me_view);

                // With the enhanced camera button, the grid's bottom padding leaves room for that
                // button; otherwise half the salon padding is used.
                if (HomeActivity.isEnhancedCameraEnabled(this))
                    sv.setGridPadding(sv.getPaddingLeft(), sv.getPaddingTop(), sv.getPaddingRight(), getResources().getDimensionPixelSize(R.dimen.enhanced_camera_button_bottom_padding));
                else
                    sv.setGridPadding(sv.getPaddingLeft(), sv.getPaddingTop(), sv.getPaddingRight(), getResources().getDimensionPixelSize(R.dimen.tour_salon_half_padding));

                animatorContainer.addView(sv);
            }

            if (!isBeaconTour || (isBeaconTour && AMConfig.isTourNearMeGridEnabled())) {
                StopSalonView sv = new StopSalonView(this, deferPopulation ? null : stopDetailsList, tour.uid);
                sortListeners.add(sv);
                if (AMConfig.isSearchEnabled()) {
                    searchBars.add(sv.getSearchBar());
                    sv.getSearchBar().setListener(this);
                }
                sv.setId(R.id.stop_salon_view);

                if (HomeActivity.isEnhancedCameraEnabled(this))
                    sv.setGridPadding(sv.getPaddingLeft(), sv.getPaddingTop(), sv.getPaddingRight(), getResources().getDimensionPixelSize(R.dimen.enhanced_camera_button_bottom_padding));
                else
                    sv.setGridPadding(sv.getPaddingLeft(), sv.getPaddingTop(), sv.getPaddingRight(), getResources().getDimensionPixelSize(R.dimen.tour_salon_half_padding));

                animatorContainer.addView(sv);
            }
        }

        // The list view is also created when an online map is used without a grid, so that the map
        // is not the only view.
        if (AMConfig.isTourListEnabled() ||
            (AMConfig.isOnlineMapEnabled() && ! AMConfig.isTourGridEnabled())) {
            StopListView lv = new StopListView(this, deferPopulation ? null : stopDetailsList, tour.uid);
            sortListeners.add(lv);
            if (AMConfig.isSearchEnabled()) {
                searchBars.add(lv.getSearchBar());
                lv.getSearchBar().setListener(this);
            }
            lv.setId(R.id.stop_list_view);

            if (HomeActivity.isEnhancedCameraEnabled(this))
                lv.setGridPadding(lv.getPaddingLeft(), lv.getPaddingTop(), lv.getPaddingRight(), getResources().getDimensionPixelSize(R.dimen.enhanced_camera_button_bottom_padding));
            else {
                // Phones get twice the tablet bottom padding, matching the padding StopListView
                // sets on its own grid.
                int pad = (int) getResources().getDimension(R.dimen.tour_salon_half_padding);
                lv.setGridPadding(lv.getPaddingLeft(), lv.getPaddingTop(), lv.getPaddingRight(),
                        Platform.isTabletDevice(this) ? pad : pad * 2);
            }

            animatorContainer.addView(lv);
        }

        // Audio popup alerts container
        LocationAlertsView locationAlertsView = (LocationAlertsView) findViewById(R.id.location_alerts_container);
        // The views' wrapper reserves the footer height at the bottom only while the footer
        // slideout is shown.
        findViewById(R.id.views_container_wrapper).setPadding(0, 0, 0, findViewById(R.id.footer_slideout).getVisibility()==View.GONE ? 0 : getResources().getDimensionPixelSize(R.dimen.tour_footer_height));

        // Sets the margin for the floating button
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)locationAlertsView.getLayoutParams();
        int margin = getResources().getDimensionPixelSize(R.dimen.location_popup_view_edge_TD_margin);
        int rightMargin = getResources().getDimensionPixelOffset(R.dimen.location_popup_view_max_width);
        // The negative right margin, equal to the popup's maximum width, lets the alert container
        // reach past the right edge of its parent.
        layoutParams.setMargins(margin, margin, -rightMargin, margin);
        locationAlertsView.setLayoutParams(layoutParams);

        // Popups are managed only when the tour auto-triggers stops through the same kind of
        // positioning it uses: GPS for GPS tours, beacons for beacon tours.
        if ((TourData.isAutoTriggerTour(tour) && isGPSTour) ||
                (TourData.isBeaconAutoTriggerTour(tour) && isBeaconTour)) {
            popupManager = new LocationPopupManager(locationAlertsView, tour);
        }

        if (AMConfig.isTourMapEnabled()) {
            ImageView tourBack = (ImageView) findViewById(R.id.tour_back);
            FrameLayout mapView = null;

            //Online map creation
            if (AMConfig.isOnlineMapEnabled() && isGPSTour && ! TourData.isOfflineMapEnabled(tour)) {
                if (AMConfig.getOnlineMapProvider() == AMConfig.OnlineMapProvider.GOOGLE) {
                    mapView = new GoogleMapView(this, tour.uid, tourBack, popupManager, locationUpdater);
                }
                else if (AMConfig.getOnlineMapProvider() == AMConfig.OnlineMapProvider.BAIDU) {
                    mapView = new BaiduMapView(this, tour.uid, tourBack, popupManager, locationUpdater);
                }
            }
            //Offline map creation
            else if ((AMConfig.isOnlineMapEnabled() && TourData.isOfflineMapEnabled(tour)) || !AMConfig.isOnlineMapEnabled()) {
                mapView = mv = new NavMapView(this, tour.uid, isGPSTour ? popupManager : null, tourBack);
            }

            // When neither map branch applies, no map view is added, and the map tab falls back to
            // the first footer button during tab restore below.
            if (mapView != null) {
                mapView.setId(R.id.stop_map_view);
                animatorContainer.addView(mapView);
            }
        }

        if (shouldShowFooter()) {
            findViewById(R.id.tour_footer).setVisibility(View.VISIBLE);
            // Fade animations are installed before the first tab switch, so the restore below
            // already fades.
            initContainer();

            // A saved tab whose button is missing falls back to the first footer button, whichever
            // tab that is.
            if (getSavedSelectedTab() == TourDefaultViews.LIST) {
                View v = footerContainer.findViewWithTag(TourDefaultViews.LIST);
                if (v == null) v = footerContainer.getChildAt(0);
                onList(v);
            } else if (getSavedSelectedTab() == TourDefaultViews.GRID) {
                View v = footerContainer.findViewWithTag(TourDefaultViews.GRID);
                if (v == null) v = footerContainer.getChildAt(0);
                onSalon(v);
            } else if (getSavedSelectedTab() == TourDefaultViews.NEAR_ME) {
                View v = footerContainer.findViewWithTag(TourDefaultViews.NEAR_ME);
                if (v == null) v = footerContainer.getChildAt(0);
                onNearMe(v);
            } else {
                View v = footerContainer.findViewWithTag(TourDefaultViews.MAP);
                if (v == null) v = footerContainer.getChildAt(0);
                onMap(v);
            }
        }

        TranslucentHeaderLayout headerLayout = (TranslucentHeaderLayout)this.findViewById(R.id.header_layout);

        headerLayout.setUpdateInsets(false, false, false, true);

        // The shadow height is taken off the bottom inset so content can run under the footer
        // shadow.
        final int shadowHeight = this.getResources().getDrawable(R.drawable.footer_shadow_light).getMinimumHeight();
        final IContentInsetListener insetListener = TranslucentHeaderLayout.updateChildrenListener(animatorContainer);
        headerLayout.setContentInsetListener(new IContentInsetListener() {
            private Rect fixInsets(Rect input) {
                // For example, with a 12 px shadow a bottom inset of 60 becomes 48, while an inset
                // of 12 or less is passed on unchanged.
                return input.bottom > shadowHeight ? new Rect(input.left, input.top, input.right, input.bottom - shadowHeight) : input;
            }

            @Override
            public void onContentInsetsChanged(TranslucentHeaderLayout layout, Rect oldInsets, Rect newInsets) {
                oldInsets = fixInsets(oldInsets);
                newInsets = fixInsets(newInsets);

                insetListener.onContentInsetsChanged(layout, oldInsets, newInsets);
                // The search container is padded by the same corrected insets as the animator's
                // children, so it lines up with them.
                TranslucentHeaderLayout.updatePadding(TourActivity.this.findViewById(R.id.search_container), oldInsets, newInsets);
            }
        });
        updateHeader();

        final View activityRootView = findViewById(R.id.header_layout);
        activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // When the header layout falls below 80% of the root view's height, as when the
                // soft keyboard opens, the footer is hidden. For example, 1100 of 1920 px gives a
                // ratio of about 0.57, which hides it. A root height of 0 counts as ratio 1.
                double heightRatio = (activityRootView.getRootView().getHeight() > 0) ? (double)activityRootView.getHeight() / activityRootView.getRootView().getHeight() : 1;
                boolean visible = shouldShowFooter() && (heightRatio > 0.80);
                TourActivity.this.findViewById(R.id.tour_footer).setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        });

        ((SlideoutLayout)findViewById(R.id.header_slideout)).setRetractSize();
        ((SlideoutLayout)findViewById(R.id.footer_slideout)).setRetractSize();

        if (AMConfig.isSearchEnabled()) {
            // The search overlay starts GONE. The overlay visibility helpers only switch between
            // VISIBLE and INVISIBLE, so it stays gone until a search shows it.
            searchOverlay = getLayoutInflater().inflate(R.layout.search_overlay, null);
            searchOverlay.setVisibility(View.GONE);
            ((ViewGroup)findViewById(R.id.search_container)).addView(searchOverlay);
        }
        else {
        	searchOverlay = null;
        }
        // Paired with removeStopVisitedListener in onDestroy.
        TourData.addStopVisitedListener(this);
    }

    private void goSettings() {
    	// Opens the system Bluetooth settings screen; it is reached from the near-me error
    	// overlay's settings button.
    	Intent btSettingsIntent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
    	startActivity(btSettingsIntent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for location-settings requests go to the location updater. Keypad and QR requests
        // pause popup audio only when their result extra is true.
        if (locationUpdater != null && requestCode == GoogleLocationUpdater.REQUEST_LOCATION) {
            locationUpdater.onActivityResult(requestCode, resultCode, data);
        }
        else if ((requestCode == KeypadActivity.REQUEST_CODE
                || requestCode == QRCodeActivity.REQUEST_CODE) && data != null &&
                data.getBooleanExtra("result", false) && this.popupManager!=null) {
            this.popupManager.audioManagerSetPause(true);
        }
    }

    @Override
    protected void onDestroy() {
    	// The listener is removed before the base class tears down. shutdownNow also makes
    	// scheduleSortRefresh refuse any new schedule after this point.
    	TourData.removeStopVisitedListener(this);
        super.onDestroy();
        unregisterReceiver(bluetoothReceiver);
        scheduler.shutdownNow();
    }


    private TourDefaultViews getTourDefaultView() {
        // Maps the configured default view name onto the TourDefaultViews value used when building
        // tabs and restoring the selected tab.
        return TourDefaultViews.fromString(AMConfig.getTourDefaultView());
    }

    @Override
    public void fullScreenMode(boolean enable) {
        if (enable) {
            expandContentView();
        } else {
            contractContentView();
        }

        TranslucentHeaderLayout headerLayout = (TranslucentHeaderLayout)this.findViewById(R.id.header_layout);
        // Once the header and footer change, the insets are recomputed a single time so the
        // content padding follows.
        headerLayout.oneshotInsetUpdate(false, true, false, true);
    }

    private void expandContentView() {
        // The footer is hidden, and the camera button's margin zeroed, only when the footer has
        // finished retracting. Meanwhile the content slides down by the footer height over 200 ms.
        // At the end its bottom padding is removed and clearAnimation places it back at its
        // laid-out position.
        SlideoutLayout footerSlideout = (SlideoutLayout)findViewById(R.id.footer_slideout);
        final TourActivity _this = this;
        footerSlideout.triggerRetract(new Runnable() {

            @Override
            public void run() {
                ViewUtils.viewop(_this, R.id.tour_header).setVisible(false);
                ViewUtils.viewop(_this, R.id.footer_layout).setVisible(false);
                // Sets the margin for the floating button
                FrameLayout cameraButtonWrapper = (FrameLayout)findViewById(R.id.cameraButtonWrapper);
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)cameraButtonWrapper.getLayoutParams();
                layoutParams.setMargins(0, 0, 0, 0);
                cameraButtonWrapper.setLayoutParams(layoutParams);
            }

        });
        ((SlideoutLayout)findViewById(R.id.header_slideout)).triggerRetract(null);
        Animation anim = new TranslateAnimation(0, 0, 0, getResources().getDimensionPixelSize(R.dimen.tour_footer_height));
        anim.setDuration(200);
        anim.setInterpolator(new AccelerateInterpolator());
        anim.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}
			@Override
			public void onAnimationEnd(Animation animation) {
			    findViewById(R.id.views_container_wrapper).setPadding(0,0,0,0);
				findViewById(R.id.views_container_wrapper).clearAnimation();
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		});
        findViewById(R.id.views_container_wrapper).startAnimation(anim);
    }
    private void contractContentView() {
        // The reverse of expandContentView: the content slides up by the footer height and gets
        // its bottom padding back when the animation ends. The header and footer expand
        // immediately, and the camera button's bottom margin is set back to the footer height.
        Animation anim = new TranslateAnimation(0, 0, 0,  -getResources().getDimensionPixelSize(R.dimen.tour_footer_height));
        anim.setDuration(200);
        anim.setInterpolator(new AccelerateInterpolator());
        anim.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}
			@Override
			public void onAnimationEnd(Animation animation) {
			    findViewById(R.id.views_container_wrapper).setPadding(0, 0, 0, getResources().getDimensionPixelSize(R.dimen.tour_footer_height));
				findViewById(R.id.views_container_wrapper).clearAnimation();
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		});
        findViewById(R.id.views_container_wrapper).startAnimation(anim);

        SlideoutLayout footerSlideout = (SlideoutLayout)findViewById(R.id.footer_slideout);
        SlideoutLayout headerSlideout = (SlideoutLayout)findViewById(R.id.header_slideout);
        footerSlideout.triggerExpand();
        headerSlideout.triggerExpand();
        ViewUtils.viewop(this, R.id.tour_header).setVisible(true);
        ViewUtils.viewop(this, R.id.footer_layout).setVisible(true);
        FrameLayout cameraButtonWrapper = (FrameLayout)findViewById(R.id.cameraButtonWrapper);
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)cameraButtonWrapper.getLayoutParams();
        layoutParams.setMargins(0, 0, 0, (int)getResources().getDimension(R.dimen.tour_footer_height));
        cameraButtonWrapper.setLayoutParams(layoutParams);
    }

    private View getViewByOrderType(Order orderType) {
        // Any order other than ByDistance maps to the by-stop button, since the menu has only
        // these two entries.
        View v = findViewById(R.id.sort_by_stop_button);
        if (orderType == Order.ByDistance)
            v = findViewById(R.id.sort_by_distance_button);
        return v;
    }

    private String getSavedSortPreferences() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Falls back to ByStop's name, which Order.fromString matches case-insensitively.
        String sortPreference = sharedPreferences.getString(KEY_SORT_TYPE, Order.ByStop
                .toString());
        return sortPreference;
    }

    private String getSavedSelectedTabPreferences() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Falls back to the configured default view's name when no tab has been saved.
        return sharedPreferences.getString(KEY_SELECTED_TAB, tourDefaultView.getName());
    }

    private void savePreferences(String key, String value) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(key, value);
        // commit writes synchronously, so the saved values are on disk before onStop carries on
        // with teardown.
        editor.commit();
    }

    private boolean shouldShowFooter() {
        // True when a GPS tour has an online map, when a map is enabled together with a grid or
        // list, or when both grid and list are enabled.
        return (isGPSTour && AMConfig.isOnlineMapEnabled())
            || (AMConfig.isTourMapEnabled() && (AMConfig.isTourGridEnabled() || AMConfig.isTourListEnabled()))
            || (AMConfig.isTourGridEnabled() && AMConfig.isTourListEnabled());
    }

    @Override
    protected void onResume() {
        // Location, popups and the offline map resume before the base class resumes.
        if (locationUpdater != null) {
            locationUpdater.onResume();
        }

        if (popupManager != null) {
            popupManager.onResume();
        }

        if (mv != null) {
            mv.onResume(true);
        }
        // Cleared on every return, so a later stop only keeps popup audio playing if the keypad or
        // camera is opened again.
        keyPadAndQRButtonClicked = false;
        if (isGPSTour || isBeaconTour) {
            currentOrderType = Order.fromString(getSavedSortPreferences());
            // The search bars stay visible unless distance sorting is active outside the list tab.
            // This test uses the saved order, before the beacon override just below.
            updateSearchVisibility(currentOrderType != Order.ByDistance || currentSelectedTab == TourDefaultViews.LIST ? true : false);

            if (isBeaconTour) {
                // Beacon tours always resume with distance ordering, whatever was saved.
                currentOrderType = Order.ByDistance;
                findViewById(R.id.update_icon).setVisibility(View.INVISIBLE);
                // Backdate the timestamps of beacons already seen so that they
                // expire one second from now unless they are seen again.
                synchronized (beaconDistances) {
                    for (BeaconDistance distanceRecord:beaconDistances.values()) {
                        // Example with a 5000 ms cleanup time: the timestamp becomes now minus
                        // 4000, so timestampValid holds for roughly one more second.
                        distanceRecord.timestamp = System.currentTimeMillis()-BEACON_CLEANUP_TIMEOUT+1000;
                    }
                }
                // When Bluetooth is no longer available, the manager reference is dropped.
                // setupBluetooth and the sort dialog then treat the tour as having no manager.
                if (beaconManager == null || !beaconManager.checkAvailability()
                        ) {
                    beaconManager = null;
                }
            } else if (isGPSTour) {
                rotateAnimation = AnimationUtils.loadAnimation(
                        getBaseContext(), R.anim.rotator);
            }

            createOrUpdateStopDetails();
            // For beacon distance ordering only the menu is updated. The scheduled refresh,
            // started two seconds later, delivers the data, and updateLists is not run.
            if (isBeaconTour && (currentOrderType == Order.ByDistance)) {
                updateSortMenu(getViewByOrderType(currentOrderType), currentOrderType);
            } else {
                sortStopDetailsListAndUpdateView(getViewByOrderType(currentOrderType), currentOrderType);
            }
            scheduleSortRefresh();
        }
        // Every child is redrawn, and online maps resume their marker clustering.
        for (int i = 0; i < animatorContainer.getChildCount(); i++) {
            View v = animatorContainer.getChildAt(i);
            v.invalidate();
            if (v instanceof BaseOnlineMapView) {
                BaseOnlineMapView om = (BaseOnlineMapView) v;
                om.resumeCluster();
            }
        }
        for (SearchBar bar:searchBars) {
            bar.clearQueryFocus();
        }

        if (animatorContainer != null){
            View currentGrid = animatorContainer.getCurrentView();
            // Refreshes the tab being shown, since stops may have been visited while the screen
            // was away.
            if (currentGrid instanceof StopBaseView)
                ((StopBaseView)currentGrid).updateGridView(null);
        }

        super.onResume();
    }

    public void pauseAutoTrigger() {
        // Pauses popup audio only when auto-triggering is active for this tour.
        if (popupManager!=null)
            popupManager.pauseAudio();
    }

    @Override
    protected void onPause() {
        // cancel(false) only flags the task. onPostExecute in updateLists checks that flag and
        // drops its result.
        if (task != null)
            task.cancel(false);

        if (locationUpdater != null) {
            locationUpdater.onPause();
        }

        if (mv != null) {
            mv.onPause(true);
        }

        if (popupManager != null) {
            popupManager.onPause();
        }
        // Stops the repeating refresh so nothing updates views while the screen is paused;
        // onResume schedules it again.
        cancelSortRefresh();
        super.onPause();
    }

    private static boolean checkAvailability(IBeaconManager manager) {
        // Bluetooth LE appeared in API level 18, so older systems fail here with an exception
        // instead of an availability result.
        if (Build.VERSION.SDK_INT < 18) {
            throw new BleNotAvailableException("Bluetooth LE not supported by this operating system");
        }
        return manager.checkAvailability();
    }

    private void setupBluetooth() {
        // Acts only for beacon tours that are not yet bound. There are three outcomes: available
        // means bind and hide both overlays; unavailable shows the Bluetooth-disabled error; the
        // exception shows the unsupported error. Both failures leave beaconManager null, so a
        // later call tries again.
        if (isBeaconTour && beaconManager == null) {
            beaconManager = (isBeaconTour ? IBeaconManager.getInstanceForApplication(this) : null);
            if (beaconManager != null) {
                try {
                    if (checkAvailability(beaconManager)) {
                        beaconManager.bind(this);
                        hideNearMeOverlay();
                        hideNearMeErrorOverlay();
                    }
                    else {
                        Log.i(TAG, "BeaconManager unavailable");
                        beaconManager = null;
                        showNearMeErrorOverlay(NearMeErrorType.NearMeErrorBluetoothDisabled);
                    }
                }
                catch (BleNotAvailableException e) {
                    Log.i(TAG, "BLE Error", e);
                    beaconManager = null;
                    showNearMeErrorOverlay(NearMeErrorType.NearMeErrorBluetoothOrBLEUnsupported);
                }
            }
        }
    }

    private void teardownBluetooth() {
        if (beaconManager != null) {
            try {
                // Ranging is stopped with the same region object that started it before unbinding.
                // A RemoteException there still lets unbind and the reset to null go ahead.
                beaconManager.stopRangingBeaconsInRegion(beaconRegion);
            }
            catch (RemoteException e) {
                e.printStackTrace();
            }
            beaconManager.unBind(this);
            // Setting it to null is what lets setupBluetooth bind again on the next onStart or
            // adapter-on event.
            beaconManager = null;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Bluetooth is bound here and released in onStop, so beacon ranging runs only while the
        // screen is started.
        setupBluetooth();

        ((TextView) getViewByOrderType(Order.ByStop).findViewById(R.id.text)).setText(isBeaconTour ? S.LABEL_FILTER_SHOW_ALL() :S.LABEL_SORT_BY_STOP());
        ((TextView) getViewByOrderType(Order.ByDistance).findViewById(R.id.text)).setText(isBeaconTour ? S.LABEL_FILTER_NEAR_ME() : S.LABEL_SORT_BY_DISTANCE());
        // The saved order and tab are restored before logFlurryEvent, so the timed event that
        // starts is the one for the restored tab.
        currentOrderType = Order.fromString(getSavedSortPreferences());
        currentSelectedTab = getSavedSelectedTab();

        // Starts the timed event for the current tab and sets hasTrackingYet, which lets later tab
        // switches swap events.
        logFlurryEvent(true);
        if (locationUpdater != null) {
            locationUpdater.onStart();
        }
    }

    private TourDefaultViews getSavedSelectedTab() {
        // Trace: with nothing saved, a GRID default on a beacon tour becomes NEAR_ME. A saved
        // NEAR_ME on a non-beacon tour becomes GRID. A saved GRID on a beacon tour without the
        // near-me grid also becomes NEAR_ME.
        String tabDefault = PreferenceManager.getDefaultSharedPreferences(this).getString(KEY_SELECTED_TAB, null);
        if (TextUtils.isEmpty(tabDefault)) {
            if(this.tourDefaultView.equals(TourDefaultViews.GRID) && isBeaconTour)
                tabDefault = TourDefaultViews.NEAR_ME.getName();
            else
                tabDefault = this.tourDefaultView.getName();
        }
        TourDefaultViews savedSelectedTab = TourDefaultViews.fromString(tabDefault);
        if (!isBeaconTour && savedSelectedTab == TourDefaultViews.NEAR_ME) {
            savedSelectedTab = TourDefaultViews.GRID;
        }

        if(isBeaconTour &&
                savedSelectedTab == TourDefaultViews.GRID &&
                (savedSelectedTab == null || !AMConfig.isTourNearMeGridEnabled())) {
            savedSelectedTab = TourDefaultViews.NEAR_ME;
        }
        return savedSelectedTab;
    }

    @Override
    protected void onStop() {
        if (locationUpdater != null) {
            locationUpdater.onStop();
        }
        // Ends the timed event before the tab is saved; both use currentSelectedTab.
        logFlurryEvent(false);
        // Sort order and tab are written on every stop, and onStart and onResume read them back.
        savePreferences(KEY_SORT_TYPE, currentOrderType.toString());
        savePreferences(KEY_SELECTED_TAB, currentSelectedTab.toString());
        teardownBluetooth();
        super.onStop();
    }

    private void initContainer() {
        // Both fades last 500 ms. onNearMe waits for the out-animation's duration before showing
        // its overlays.
        Animation in = new AlphaAnimation(0.0f, 1.0f);
        in.setDuration(500);
        Animation out = new AlphaAnimation(1.0f, 0.0f);
        out.setDuration(500);

        // Set the Animation for the previous View (the one we
        // are displaying) and the next view
        animatorContainer.setInAnimation(in);
        animatorContainer.setOutAnimation(out);
    }

    public void onBackPressed() {
        View mapView = animatorContainer.getCurrentView();
        // While an online map cluster is expanded, Back collapses it instead of leaving the
        // screen.
        if (mapView instanceof BaseOnlineMapView
                && ((BaseOnlineMapView) mapView).getIsClusterClicked()) {
            ((BaseOnlineMapView) mapView).onClusterFinishedClick();
        } else {
            super.onBackPressed();
        }
    }
    
    public void onBack(View view) {
        // Popup audio is paused before finishing so it does not carry on after the tour screen
        // closes.
        pauseAutoTrigger();
        finish();
    }

    public void onNearMe(View view) {
        // The child is switched first. After that, once tracking has started, the old tab's timed
        // event is ended, the tab changed and the new event started, in that order.
        setAnimatorDisplayChild(R.id.stop_near_me_view);
        if (this.hasTrackingYet) {
            logFlurryEvent(false);
            currentSelectedTab = TourDefaultViews.NEAR_ME;
            logFlurryEvent(true);
        }
        updateSearchVisibility(false);
        // Beacon tours never show the search overlay here. Other tours show it only when the last
        // search left this tab's results empty.
        updateSearchOverlayVisibility(isBeaconTour ? false :
                ((empties.keySet().contains(currentSelectedTab) && empties.get(currentSelectedTab)) ? true : false));

        // Show the near me overlays once the previous view has animated out.
        new Handler().postDelayed(new Runnable(){
            @Override
            public void run() {
                updateNearMeVisibility(true);
            };
        }, animatorContainer.getOutAnimation().getDuration());
        findViewById(R.id.sort_button).setVisibility(isGPSTour ? View.VISIBLE : View.GONE);
        setButtonColor(view, tourColor);
        if (popupManager != null)
            popupManager.toggleAlertBlurBackground(true);
    }

    public void onSalon(View view) {
        // Follows the same steps as onNearMe, but hides the near-me overlays straight away instead
        // of showing them.
        setAnimatorDisplayChild(R.id.stop_salon_view);
        if (this.hasTrackingYet) {
            logFlurryEvent(false);
            currentSelectedTab = TourDefaultViews.GRID;
            logFlurryEvent(true);
        }
        updateSearchVisibility(false);
        updateSearchOverlayVisibility(isBeaconTour ? false :
                ((empties.keySet().contains(currentSelectedTab)  && empties.get(currentSelectedTab)) ? true : false));
        updateNearMeVisibility(false);
        findViewById(R.id.sort_button).setVisibility(isGPSTour ? View.VISIBLE : View.GONE);
        setButtonColor(view, tourColor);
        if (popupManager != null)
            popupManager.toggleAlertBlurBackground(true);
    }

    public void onList(View view) {
    	setAnimatorDisplayChild(R.id.stop_list_view);
    	if (this.hasTrackingYet) {
            logFlurryEvent(false);
            currentSelectedTab = TourDefaultViews.LIST;
            logFlurryEvent(true);
        }
    	updateSearchVisibility(true);
    	// The list lets the search overlay show for beacon tours, for a tab with no recorded
    	// result yet, or for a tab whose last result was empty. Showing only turns INVISIBLE into
    	// VISIBLE, so an overlay that is GONE stays hidden.
    	updateSearchOverlayVisibility(isBeaconTour || ((!empties.keySet().contains(currentSelectedTab)) || empties.get(currentSelectedTab)) ? true : false);
        updateNearMeVisibility(false);
    	findViewById(R.id.sort_button).setVisibility(isGPSTour ? View.VISIBLE : View.GONE);
    	setButtonColor(view, tourColor);
        if (popupManager != null)
            popupManager.toggleAlertBlurBackground(true);
    }

    public void onMap(View view) {
        setAnimatorDisplayChild(R.id.stop_map_view);
        if (this.hasTrackingYet) {
            logFlurryEvent(false);
            currentSelectedTab = TourDefaultViews.MAP;
            logFlurryEvent(true);
        }
        // The map never shows the search or near-me overlays.
        updateSearchOverlayVisibility(false);
        updateNearMeVisibility(false);
        // On GPS tours the sort button becomes INVISIBLE rather than GONE, so the header keeps its
        // layout.
        findViewById(R.id.sort_button).setVisibility(isGPSTour ? View.INVISIBLE : View.GONE);
        setButtonColor(view, tourColor);  
        View mapView = animatorContainer.getCurrentView();
        // An online map zooms to fit all markers each time its tab is opened.
        if (mapView instanceof BaseOnlineMapView)
            ((BaseOnlineMapView) mapView).zoomMapToShowAllMarkers();
        if (popupManager != null)
            popupManager.toggleAlertBlurBackground(false);
    }
    
    private void logFlurryEvent(boolean start) {
        // Set on every call, so tab switches after the first onStart also swap events.
        this.hasTrackingYet=true;
        // The list parameter names are the default; the branches below replace them to match the
        // selected tab.
        String paramID = Flurry.FLURRY_EVENT_STOP_LIST_VIEWED_PARAM_TOUR_ID;
        String paramName = Flurry.FLURRY_EVENT_STOP_LIST_VIEWED_PARAM_TOUR_NAME;
        String paramLanguage = Flurry.FLURRY_EVENT_STOP_LIST_VIEWED_PARAM_TOUR_LANGUAGE;
        
        if (currentSelectedTab == TourDefaultViews.GRID) {
            lastFlurryEvent = Flurry.FLURRY_EVENT_STOP_GRID_VIEWED;
            paramID = Flurry.FLURRY_EVENT_STOP_GRID_VIEWED_PARAM_TOUR_ID;
            paramName = Flurry.FLURRY_EVENT_STOP_GRID_VIEWED_PARAM_TOUR_NAME;
            paramLanguage = Flurry.FLURRY_EVENT_STOP_GRID_VIEWED_PARAM_TOUR_LANGUAGE;
        }
        else if (currentSelectedTab == TourDefaultViews.NEAR_ME) {
            lastFlurryEvent = Flurry.FLURRY_EVENT_NEAR_ME_VIEWED;
            paramID = Flurry.FLURRY_EVENT_NEAR_ME_VIEWED_PARAM_TOUR_ID;
            paramName = Flurry.FLURRY_EVENT_NEAR_ME_VIEWED_PARAM_TOUR_NAME;
            paramLanguage = Flurry.FLURRY_EVENT_NEAR_ME_VIEWED_PARAM_TOUR_LANGUAGE;
        }
        else if (currentSelectedTab == TourDefaultViews.LIST) {
            lastFlurryEvent = Flurry.FLURRY_EVENT_STOP_LIST_VIEWED;
            paramID = Flurry.FLURRY_EVENT_STOP_LIST_VIEWED_PARAM_TOUR_ID;
            paramName = Flurry.FLURRY_EVENT_STOP_LIST_VIEWED_PARAM_TOUR_NAME;
            paramLanguage = Flurry.FLURRY_EVENT_STOP_LIST_VIEWED_PARAM_TOUR_LANGUAGE;
        }
        else if (currentSelectedTab == TourDefaultViews.MAP) {
            lastFlurryEvent = Flurry.FLURRY_EVENT_STOP_MAP_VIEWED;
            paramID = Flurry.FLURRY_EVENT_STOP_MAP_VIEWED_PARAM_TOUR_ID;
            paramName = Flurry.FLURRY_EVENT_STOP_MAP_VIEWED_PARAM_TOUR_NAME;
            paramLanguage = Flurry.FLURRY_EVENT_STOP_MAP_VIEWED_PARAM_TOUR_LANGUAGE;
            
            // The offline map view also starts or ends its own event alongside this one.
            if (this.mv!=null)
            	this.mv.logFlurryEvent(start);
        }
        
        if (start) {
            // Example: tour uid 42 in English would log the tab event with id "42", the localized
            // title and the language code. A missing localized tour logs an empty title.
            ImmutableMap<String, String> params = new ImmutableMap.Builder<String,String>()
                    .put(paramID, String.valueOf(this.tour.uid))
                    .put(paramName, localeTour == null ? "" : localeTour.title)
                    .put(paramLanguage, Datastore.get_language())
                    .build();

            // true makes this a timed event, and endTimedEvent below ends it by the same name.
            FlurryAgent.logEvent(lastFlurryEvent, params, true);
        }
        else {
            FlurryAgent.endTimedEvent(lastFlurryEvent);
        }
    	
    }
    
    private void setAnimatorDisplayChild(int viewId) {
        // If the view is absent, indexOfChild returns -1, which ViewAnimator turns into its last
        // child.
        int viewIndex = animatorContainer.indexOfChild(findViewById(viewId));
        animatorContainer.setDisplayedChild(viewIndex);        
    }
    
    private void setButtonColor(View view, int color) {
        // All buttons are reset first, so only the tapped one ends up checked and tinted.
        clearFooterButtonsColor(color);

        TristanTextView textView = (TristanTextView) view.findViewById(R.id.tour_footer_button_text);
        textView.setTextColor(color);

        ThemedImageView imageView = (ThemedImageView) view.findViewById(R.id.tour_footer_button_icon);
        imageView.setChecked(true);
        imageView.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
    }

    private void clearFooterButtonsColor(int color) {
        ViewGroup footerContainer = (ViewGroup) findViewById(R.id.tour_footer_container);
        for (int i = 0; i < footerContainer.getChildCount(); i++) {
            LinearLayout view = (LinearLayout) footerContainer.getChildAt(i);

            ThemedTextView textView = (ThemedTextView) view.findViewById(R.id.tour_footer_button_text);

            Theme.Themable themable = textView.getThemer().getThemable();
            // Without theme colours the text falls back to transparent grey at rest and white
            // while pressed.
            Integer textInitialColor = themable.color.get() != null ? themable.color.get() : getResources().getColor(R.color.am_grey_transparent);
            Integer textInitialColorClicked = themable.color.get("on") != null ? themable.color.get("on") : getResources().getColor(R.color.white);
            // The first matching state wins, so checked text shows the tour colour even while it
            // is pressed. Pressed text uses the theme's "on" colour, and any other state uses the
            // resting colour.
            textView.setTextColor(new ColorStateList(
                    new int[][] {
                            new int[]{ android.R.attr.state_checked },
                            new int[]{ android.R.attr.state_pressed },
                            new int[]{ }
                    },
                    new int[] { color, textInitialColorClicked, textInitialColor }
            ));

            ThemedImageView imageView = (ThemedImageView) view.findViewById(R.id.tour_footer_button_icon);
            imageView.setChecked(false);
            imageView.clearColorFilter();
        }
    }

    private void setSortButtonsColor(View view) {
        // All sort entries are reset first, so only the chosen one keeps the selected theme and a
        // visible check icon.
        initSortButtonsColor();

        IThemedView textView = (IThemedView) view.findViewById(R.id.text);
        textView.getThemer().setId("menu_item_selected");

        CheckableImageView imageView = (CheckableImageView) view.findViewById(R.id.icon);
        imageView.setChecked(true);
        imageView.setVisibility(View.VISIBLE);
        // The icon is tinted with the selected text's theme colour, or black when the theme has
        // none.
        Integer color = ((ThemedTextView) view.findViewById(R.id.text)).getThemeColor();
        imageView.setColorFilter(color != null ? color : getResources().getColor(R.color.black), PorterDuff.Mode.MULTIPLY);
    }

    private void initSortButtonsColor() {    	
        LinearLayout sortLayout = (LinearLayout) findViewById(R.id.sort_buttons);

        for (int i = 0; i < sortLayout.getChildCount(); i++) {
            ViewGroup buttonView = (ViewGroup) sortLayout.getChildAt(i);

            for (int j = 0; j < buttonView.getChildCount(); j++) {
                View view = buttonView.getChildAt(j);

                if (view instanceof IThemedView && view.getId() == R.id.menu_layout) {
                    ((IThemedView) view.findViewById(R.id.text)).getThemer().setId("menu_item");
                }
                if (view instanceof TristanTextView) {
                    ((TristanTextView) view).setTextColor(tourColor);
                }
                // Check icons are unchecked, tinted with the tour colour and hidden. The update
                // icon is tinted too but keeps its visibility, since it marks location updates.
                if (view instanceof CheckableImageView) {
                    CheckableImageView checkableImageView = (CheckableImageView) view;
                    checkableImageView.setChecked(false);
                    checkableImageView.setColorFilter(tourColor, PorterDuff.Mode.MULTIPLY);
                    if (checkableImageView.getId() != R.id.update_icon)
                        checkableImageView.setVisibility(View.GONE);
                }
            }
        }
    }

    public void onNavigate(View v) {
    	// The button's tag names the destination, and the tour id goes along in the bundle so the
    	// target screen knows which tour is open.
    	String tag = (String)v.getTag();
		if ("keypad".equals(tag) || "camera".equals(tag))
			keyPadAndQRButtonClicked = true; // lets popup audio keep playing while the keypad or camera is open
    	
        Bundle bundle = new Bundle();
        bundle.putLong("tourid", tour.uid);
        HomeActivity.startActivityWithTag(this,(String) v.getTag(), bundle);
    }

    private void showHideSortMenu(boolean show) {
        // Whenever the menu is asked to close, the open label shows the current choice: Near or
        // All for beacon tours, and a generic Sort label for the others.
        if (!show) {
            ((TristanTextView) findViewById(R.id.sort_button_open_label)).setText(isBeaconTour ?
                    (currentOrderType == Order.ByDistance ? S.LABEL_NEAR() : S.LABEL_ALL()) :
                        S.LABEL_SORT());
        }

        // Does nothing when the menu is already in the requested state, so repeated close calls
        // only refresh the label.
        if (sortContainerExpand != show) {
            SlideoutLayout sortContainer = ((SlideoutLayout) findViewById(R.id.sort_container));
            if (show) {
                sortContainer.triggerExpand();
                findViewById(R.id.sort_button_open).setVisibility(View.INVISIBLE);
                findViewById(R.id.sort_button_close).setVisibility(View.VISIBLE);
                findViewById(R.id.menu_layout).setVisibility(View.VISIBLE);
                findViewById(R.id.tour_content).requestLayout();
            } else {
                findViewById(R.id.sort_button_open).setVisibility(View.VISIBLE);
                findViewById(R.id.sort_button_close).setVisibility(View.INVISIBLE);
                // The menu layout is hidden only after the retract animation finishes, and the
                // content is then laid out again without it.
                sortContainer.triggerRetract(new Runnable(){
                    @Override
                    public void run() {
                        findViewById(R.id.menu_layout).setVisibility(View.GONE);
                        findViewById(R.id.tour_content).requestLayout();
                    }
                });
            }
            sortContainerExpand = show;
        }
    }

    public void onMoreButtonClicked(View view) {
        // Toggles the menu between open and closed each time the button is pressed.
        showHideSortMenu(!sortContainerExpand);
    }

    public enum NearMeErrorType {
        /**
         * Selects the text and the settings button shown by showNearMeErrorOverlay; rental devices
         * always get NearMeErrorUnavailable.
         */
        NearMeErrorBluetoothDisabled,
        NearMeErrorBluetoothOrBLEUnsupported,
        NearMeErrorUnavailable;
    }

    private void cancelSortRefresh() {
        // Locks on the activity, the same monitor used by scheduleSortRefresh and by the
        // synchronized methods below, so cancelling never interleaves with rescheduling.
        synchronized (this) {
            if (refreshTask != null) {
                refreshTask.cancel(false);
                refreshTask = null;
            }
        }
    }

    /**
     * Only beacon tours sorted by distance get the repeating refresh, and none once onDestroy has
     * shut the scheduler down (a sort task can finish after that). The first run comes after
     * 2000 ms and then every BEACON_UI_REFRESH_TIME ms. Any earlier task is cancelled first, so at
     * most one repeats.
     */
    private void scheduleSortRefresh() {
        // The shutdown check guards against a sort task that finishes after onDestroy has shut
        // down the scheduler; the javadoc above gives the other conditions.
        if (!isBeaconTour || (currentOrderType != Order.ByDistance) || scheduler.isShutdown())
            return;

        cancelSortRefresh();
        synchronized(this) {
            refreshTask = scheduler.scheduleAtFixedRate(new Runnable() {
                        @Override
                        public void run() {
                            // The worker thread only posts to the UI thread, because the update
                            // touches views. Each run recomputes distances, pushes the lists to
                            // the views and hands the beacon distances to the popup manager.
                            TourActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    createOrUpdateStopDetails();
                                    notifySortListeners();
                                    if (TourActivity.this.popupManager != null) {
                                        TourActivity.this.popupManager.setLocation(null, beaconDistances);
                                    }
                                }
                            });
                        }
                    }, (long)2000, BEACON_UI_REFRESH_TIME, TimeUnit.MILLISECONDS);
        }
    }

    private void onSortByDistancePressed(final View view) {
        // A beacon tour without a usable manager asks to enable Bluetooth instead of sorting.
        // enable() returns before the adapter is on, so the adapter-on broadcast finishes the sort
        // using sortByNearOnBTEnablement.
        if (isBeaconTour && (beaconManager == null || !beaconManager.checkAvailability())) {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);

            dialogBuilder.setMessage(S.DIALOG_BLUETOOTH_MESSAGE())
                    .setTitle(S.DIALOG_BLUETOOTH_TITLE())
                    .setPositiveButton(S.LABEL_ENABLE(), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            BluetoothAdapter bta = BluetoothAdapter.getDefaultAdapter();
                            bta.enable();

                            sortByNearOnBTEnablement = true;
                            // Our Bluetooth change callback will handle the sorting once it's changed
                        }
                    }).setNegativeButton(S.LABEL_NO(), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // we don't need to implement this
                        }
                    });

            AlertDialog dialog = dialogBuilder.create();

            dialog.show();
        }
        else {
            // The sort entry is marked and the order set before the task runs, so the background
            // recompute already sorts by distance.
            setSortButtonsColor(view);
            currentOrderType = Order.ByDistance;

            new AsyncTask<Void, Void, Void>() {
                @Override
                protected void onPreExecute() {
                    if (isGPSTour) {
                        findViewById(R.id.update_icon).startAnimation(rotateAnimation);
                    }
                }

                @Override
                protected Void doInBackground(Void... params) {
                    if (isGPSTour) {
                        // GPS tours wait 500 ms before recomputing, so the spinner started in
                        // onPreExecute runs at least that long.
                        try { Thread.sleep(500); } catch (Exception e) {
                        }
                    }

                    // Recomputation runs in the background while holding the list's own monitor as
                    // well as the activity monitor taken by createOrUpdateStopDetails.
                    synchronized (stopDetailsList) {
                        createOrUpdateStopDetails();
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    // The update icon's animation is cleared; after that the views get the new
                    // order and the beacon refresh starts, which applies only to beacon tours.
                    findViewById(R.id.update_icon).setAnimation(null);
                    notifySortListeners();
                    scheduleSortRefresh();
                    // GPS tours close the menu once sorting is done, while beacon tours close it
                    // at the end of this method without waiting.
                    if (isGPSTour)
                        showHideSortMenu(false);
                    super.onPostExecute(result);
                }
            }.execute();
        }
        if (isBeaconTour)
            showHideSortMenu(false);
    }

    private void createAdsTable(ArrayList<AMAdModel> adsList) {
        // Appends every stored ad, unfiltered; filterStopsAndAds narrows the list afterwards.
        for (AMAdModel ad : Datastore.iterate(new TypeReference<AMAdModel>(){}))
            adsList.add(ad);
    }

    private void createStopsTable(ArrayList<StopDetails> stopDetailsList) {
        // Counts only the stops that are kept, so if the second of three ids has no stop or no
        // translation, the two kept stops get ordinals 0 and 1. Distances use the GPS position at
        // this moment.
        int ordinal = 0;
        loadStopsToBeaconMap();
        for (Long stopId : TourData.getTourStopID(tour)) {
            Stop stop = Datastore.getStopById(stopId);
            if (stop != null && Util.byLanguage(stop.i18n) != null) {
                Collection<Beacon> beacons = stopsToBeaconMap.get(stopId);

                if (beacons == null) {
                    beacons = Collections.emptyList();
                }
                Coordinate coordinate = LocationPopupManager
                        .getCoordinateFromStopLocation(stop.location);
                double distance = getDistanceToStopInKM(coordinate);
                stopDetailsList.add(new StopDetails(ordinal++, stopId, distance, stop.code, Util
                        .byLanguage(stop.i18n).title, isGPSTour, stop.location, beacons));
            }
        }
    }

    private void filterStopsAndAds(ArrayList<StopDetails> stopDetailsList, ArrayList<AMAdModel> adsList, String searchFor) {
        // An empty search keeps every stop and ad. Otherwise a single set of matching ids from the
        // full-text index filters both stops, by stopId, and ads, by uid.
        if (searchFor.length() != 0) {
            List<Long> matches = Datastore.lazyTextQuery(searchFor, AMSearchDb.ensureStopAndAdFts0(this));
            Set<Long> exists = new HashSet<Long>(matches.size());
            for (long l : matches)
                exists.add(l);
            // filter stops
            for (Iterator<StopDetails> i = stopDetailsList.iterator(); i.hasNext(); ) {
                StopDetails stop = i.next();
                if (!exists.contains(stop.stopId))
                    i.remove();
            }

            for (Iterator<AMAdModel> i = adsList.iterator(); i.hasNext(); ) {
                AMAdModel ad = i.next();
                if (!exists.contains(ad.uid))
                    i.remove();
            }
        }
    }

    private void updateLists() {
        if (task != null) {
            task.cancel(false);
        }

        // The order and filter are copied now, so changes made while the task runs do not alter
        // its result.
        final Order orderType = currentOrderType;
        final String filter = this.filter;

        // on the main thread, we create these arrays. on the background thread, we fill them up.
        // on the gui thread, we pull them out of their respective boxes. we can't cancel a
        // background thread but these arrays will help us discard their descendants.
        final ArrayList<StopDetails> list = new ArrayList<StopDetails>();
        final ArrayList<AMAdModel> filteredAds = new ArrayList<AMAdModel>();

        task = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                if (!this.isCancelled()) {
                    // Cancellation is checked between steps, but a step already running finishes.
                    createStopsTable(list);
                    createAdsTable(filteredAds);
                    if (!this.isCancelled()) {
                        filterStopsAndAds(list, filteredAds, filter);
                        if (!this.isCancelled())
                           Collections.sort(list, orderType);
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void v) {
                // A cancelled task drops its result, so only the latest search or sort reaches the
                // views.
                if (this.isCancelled())
                    return;
                // clearing the task member means we can queue another task
                if (task == this)
                    task = null;

                // Replaces the shared list; the beacon refresh then updates distances on these new
                // entries.
                stopDetailsList = list;
                updateSortListeners(stopDetailsList, filteredAds, orderType);
                showHideSortMenu(false);
                // Example: if the grid's filtered ads are empty but the list's are not, all_empty
                // is true. current_empty is true only when the grid is the current tab.
                boolean all_empty = false, current_empty = false;
                for (SortListener sl : sortListeners) {
                    List<StopDetails> ads = sl.filterAds(sl.getAds(), filteredAds);
                    empties.put(sl.getTab(), ads.isEmpty());
                    if (ads.isEmpty()) {
                        all_empty = true;
                        if (sl.getTab() == currentSelectedTab)
                            current_empty = true;
                    }
                }
                // The no-results overlay is used only when a non-empty filter removed every stop.
                // If the current tab is empty it is shown; if only another tab is empty it is set
                // INVISIBLE, so a later tab switch can reveal it. In every other case the overlay
                // is removed.
                if (stopDetailsList.size() == 0 && filter.length() > 0) {
                    if (current_empty) {
                        showNoSearchResults(true);
                    } else if (all_empty) {
                        showNoSearchResults(false);
                    }
                } else
                    hideSearchOverlay();
            };

            @Override
            protected void onCancelled(Void v) {
                // we don't do anything here because we could have started
                // cancelling we knew about a task but we started another one
                // so the task member we're checking may know about another task that wasn't cancelled
                // every cleanup happens above, not here.
            }
        };
        task.execute();
    }

    private void notifySortListeners() {
        // Near-me data always starts from the unfiltered grid copy. Under ByDistance the predicate
        // keeps only stops with a valid distance.
        List<StopDetails> gridData = Lists.newArrayList(Iterables.filter(stopDetailsGrid, currentOrderType));
        List<StopDetails> ads = new ArrayList<StopDetails>();
        for (SortListener sl : sortListeners) {
            List<StopDetails> listData = null;
            // A searchable view gets the search result in the current order, except on beacon
            // tours with a search active. In that case it gets nothing here, so the results from
            // updateLists stay in place.
            if (sl.isSearchable() && (TextUtils.isEmpty(filter) || !isBeaconTour)) {
                listData = Lists.newArrayList(Iterables.filter(stopDetailsList, currentOrderType));
            } else if (!sl.isSearchable()) {
                // Views that are not searchable get the unfiltered grid copy; the near-me view
                // also computes its nearby ads.
                listData = Lists.newArrayList(Iterables.filter(stopDetailsGrid, currentOrderType));
                if (sl.isNearMe()) {
                    ads = sl.filterAds(sl.getAds(),null);
                }
            }

            if (listData != null) {
                // Show-all views get the whole list, whatever the predicate removed.
                if (sl.isShowAll())
                    listData = stopDetailsList;
                sl.sortList(listData, null, currentOrderType);
            }
        }

        // On the near-me tab of a bound beacon tour, the searching overlay shows while no stop or
        // ad is near and hides as soon as one is.
        if (isBeaconTour && (currentSelectedTab == TourDefaultViews.NEAR_ME) && beaconManager != null) {
            if (gridData.size() == 0 &&
                ads.size() == 0)
                showNearMeOverlay();
            else {
                hideNearMeOverlay();
                hideNearMeErrorOverlay();
            }
        }
    }
    
    public static boolean timestampValid(long timestamp) {
        // Example with a 5000 ms timeout: a reading taken at t = 10000 is valid while the clock is
        // below 15000.
        return ((BEACON_CLEANUP_TIMEOUT + timestamp) > System.currentTimeMillis());
    }

    public static boolean distanceValid(double distance) {
        // Example with a threshold of 2.0: 1.5 is valid, while 0 and 2.0 are not. With a threshold
        // of 0, any distance other than Double.MAX_VALUE is valid.
        return ((DISTANCE_THRESHOLD<=0) ?
                (distance != Double.MAX_VALUE) :
                ((distance > 0) && (distance < DISTANCE_THRESHOLD)));
    }

    public Map<Long, Collection<Beacon>> loadStopsToBeaconMap(){
        // The map is built once from the tour data and then reused by every stop build.
        if (stopsToBeaconMap == null) {
            stopsToBeaconMap = TourData.createStopToBeaconMap();
        }
        return stopsToBeaconMap;
    }

    private void updateDistanceToStop(StopDetails stop) {
            // Beacon stops that are not near keep INVALID_DISTANCE, so they sort after every near
            // stop.
            double distance = INVALID_DISTANCE; // to consider when the sorting will occur: it orders
        // in ascending order the items
        if (isGPSTour) {
            Coordinate coordinate = LocationPopupManager
                    .getCoordinateFromStopLocation(stop.location);
            // GPS stops get the distance in kilometres from the current user position.
            distance = getDistanceToStopInKM(coordinate);
        } else if (isBeaconTour) {
            // A beacon stop's distance is 0 as soon as any of its beacons has a fresh, near
            // reading; otherwise it stays INVALID_DISTANCE. Distance ordering on beacon tours
            // therefore splits near from not-near, and ByStop decides the order within each group.
            for (Beacon beacon : stop.beacons) {
                String beaconIdentifier = beaconIdentifier(beacon);
                BeaconDistance distanceRecord = beaconDistances.get(beaconIdentifier);

                if (distanceRecord != null) {
                    boolean timestampValid = timestampValid(distanceRecord.timestamp);
                    boolean distanceValid = distanceValid(distanceRecord.distance);

                    if (timestampValid && distanceValid) {
                        distance = 0;
                        break;
                    } else {
                        // Stale or distant readings are removed, so a beacon has to be ranged
                        // again before it counts.
                        beaconDistances.remove(beaconIdentifier);
                    }
                }
            }
        }
        stop.distance = distance;
    }

    private synchronized void createOrUpdateStopDetails() {
        // The first call builds both lists and the quiz ids in tour order, with ordinals counting
        // only kept stops. Later calls only recompute distances on the existing entries.
        if (stopDetailsList == null) {
            stopDetailsList = new ArrayList<StopDetails>();
            this.questionIDs = new ArrayList<Long>();
            int ordinal = 0;
            loadStopsToBeaconMap();
            for (Long stopId : TourData.getTourStopID(tour)) {
                Stop stop = Datastore.getStopById(stopId);
                if (stop != null && Util.byLanguage(stop.i18n) != null) {
                    Collection<Beacon> beacons = stopsToBeaconMap.get(stopId);

                    if (beacons == null) {
                        beacons = Collections.emptyList();
                    }
                    StopDetails stopDetails = new StopDetails(ordinal++, stopId, 0, stop.code, Util
                            .byLanguage(stop.i18n).title, isGPSTour, stop.location, beacons);
                    updateDistanceToStop(stopDetails);
                    stopDetailsList.add(stopDetails);

                    // Only stops whose type is exactly "quiz_question" add their question id.
                    if (!TextUtils.isEmpty(stop.stop_type) && stop.stop_type.equals("quiz_question") )
                        this.questionIDs.add(stop.quiz_question_id);
                }
            }
            // Copied before the final sort; the initial build is already in ordinal order, so both
            // start in the same order.
            stopDetailsGrid = new ArrayList<StopDetails>(stopDetailsList);
        }
        else {
            for (StopDetails stop:stopDetailsList) {
                updateDistanceToStop(stop);
            }
            for (StopDetails stop:stopDetailsGrid)
                updateDistanceToStop(stop);
        }

        // Beacon tours keep stop order here, and proximity is applied later by the ByDistance
        // predicate in notifySortListeners. Other tours sort by the current order.
        Collections.sort(stopDetailsList, isBeaconTour ? Order.ByStop : currentOrderType);
    }
    
    private void updateSortListeners(
            List<StopDetails> stopDetailsList, List<AMAdModel> filteredAds, Order orderType) {
        // Every view gets the same list and ads; each listener applies its own presentation.
        for (SortListener sl : sortListeners) {
            sl.sortList(stopDetailsList, filteredAds, orderType);
        }
    }

    private double getDistanceToStopInKM(
            Coordinate bounds) {
        // Kilometres between the user's position and the stop coordinate, as computed by
        // LocationPopupManager.
        return LocationPopupManager.distanceInKilometers(userLocation,
                bounds);
    }

    private void updateSearchOverlayVisibility(boolean visible) {
        // Hiding turns VISIBLE into INVISIBLE, and showing turns INVISIBLE back into VISIBLE.
        // GONE, which means there is nothing to show, is left alone by both, so tab switches
        // cannot reveal an overlay that was never shown.
        if (searchOverlay != null) {
            if (!visible) {
                searchOverlay.setVisibility(
                	searchOverlay.getVisibility() != View.VISIBLE ? searchOverlay.getVisibility() : View.INVISIBLE
                );
            } else
            searchOverlay.setVisibility(searchOverlay.getVisibility() == View.INVISIBLE ? View.VISIBLE : searchOverlay.getVisibility());
        }
    }

    private void updateNearMeVisibility(boolean visible) {
    	// Applies the same VISIBLE and INVISIBLE toggling to both near-me overlays, only for
    	// beacon tours where the overlays exist. GONE, set by the hide helpers, is left untouched.
    	if (isBeaconTour && nearMeOverlay != null && nearMeErrorOverlay != null){
	        if (!visible) {
		        nearMeOverlay.setVisibility(
		        	nearMeOverlay.getVisibility() == View.VISIBLE ? View.INVISIBLE : nearMeOverlay.getVisibility()
		        );
		        nearMeErrorOverlay.setVisibility(
		        	nearMeErrorOverlay.getVisibility() != View.VISIBLE ? nearMeErrorOverlay.getVisibility() : View.INVISIBLE
		        );
		    } else { // visible
		    	nearMeOverlay.setVisibility(nearMeOverlay.getVisibility() == View.INVISIBLE ? View.VISIBLE : nearMeOverlay.getVisibility());
		    	nearMeErrorOverlay.setVisibility(nearMeErrorOverlay.getVisibility() != View.INVISIBLE ? nearMeErrorOverlay.getVisibility() : View.VISIBLE);
		    }
    	}
    }

    private void updateSearchVisibility(boolean visible) {
        // Only beacon tours hide their search bars. When they are hidden, the soft keyboard is
        // closed first, if a view has focus.
        if (isBeaconTour) {
            if (!visible && getCurrentFocus() != null) {
            	InputMethodManager inputManager =(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
            }

            for (SearchBar bar:searchBars) {
                bar.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        }
    }
    
    public void onSortMenuItemSelected(View view) {
        if (view.getId() == R.id.sort_by_distance_button) {            
            onSortByDistancePressed(view);
            updateSearchVisibility(false);
        } else {
            // Every entry other than the distance button carries its Order name as its tag, which
            // fromString resolves.
            sortStopDetailsListAndUpdateView(view, Order.fromString(view
                    .getTag().toString()));
            updateSearchVisibility(true);
        }
    }
    
    private void updateSortMenu(View view, Order orderType) {
        // Changes only the order and the menu look. Sorting happens in the callers.
        currentOrderType = orderType;
        setSortButtonsColor(view);
        showHideSortMenu(false);
    }

    private synchronized void sortStopDetailsListAndUpdateView(View view, Order orderType) {
        // The refresh is cancelled before re-sorting and is not rescheduled here; callers such as
        // the Bluetooth receiver reschedule it when needed.
        cancelSortRefresh();
        updateSortMenu(view, orderType);
        updateLists();
    }

    @Override
    public void onLocationAvailabilityChanged(ILocationUpdater client) {
    }

    @Override
    public void onLocationChanged(Location loc) {
        // True only for the first fix while distance ordering is active. That one time the stops
        // are recomputed and pushed immediately instead of waiting for the next sort.
        boolean initValue = userLocation == null
                && currentOrderType == Order.ByDistance;
        userLocation = GeoUtil.debugCoordinate(new Coordinate(loc.getLatitude(), loc.getLongitude()));
        onLocationUpdate();
        if (initValue) {
            // Recomputing and pushing the stops runs on the UI thread because it updates views.
            runOnUiThread(new Runnable() {
                public void run() {
                    createOrUpdateStopDetails();
                    notifySortListeners();
                }
            });
        }
    }

    private void onLocationUpdate() {
        showUpdateIcon(true);
        // GPS popups get the position, with no beacon distances.
        if (this.popupManager != null)
            this.popupManager.setLocation(userLocation, null);
    }

    private void showUpdateIcon(boolean b) {
        findViewById(R.id.update_icon).setVisibility(
                b ? View.VISIBLE : View.GONE);
    }

    private void animateSearchOverlay() {
        if (searchOverlay != null) {
            // While a search runs, the overlay shows a spinner and a loading title in place of the
            // no-results image.
            searchOverlay.setVisibility(View.VISIBLE);
            searchOverlay.findViewById(R.id.search_overlay_progress).setVisibility(View.VISIBLE);
            searchOverlay.findViewById(R.id.search_overlay_image).setVisibility(View.INVISIBLE);
            ((TextView) searchOverlay.findViewById(R.id.search_overlay_title)).setText(S.SEARCH_LOADING_RESULTS());
        }
    }

    private void showNoSearchResults(boolean visibile){
        if (searchOverlay != null) {
            // When false, INVISIBLE is used instead of GONE, so the overlay visibility helpers can
            // still reveal it on a tab switch.
            searchOverlay.setVisibility(visibile ? View.VISIBLE : View.INVISIBLE);
            searchOverlay.findViewById(R.id.search_overlay_progress).setVisibility(View.INVISIBLE);
            searchOverlay.findViewById(R.id.search_overlay_image).setVisibility(View.VISIBLE);
            ((TextView) searchOverlay.findViewById(R.id.search_overlay_title)).setText(S.SEARCH_SORRY_NO_RESULTS_TITLE());
        }
    }

    private void createNearMeOverlays() {
        // Only beacon tours with grids get these overlays. For all other tours both fields are
        // null, and every overlay helper then does nothing.
        if (isBeaconTour && AMConfig.isTourGridEnabled()) {
            nearMeOverlay = getLayoutInflater().inflate(R.layout.nearme_overlay, null);
            nearMeOverlay.setVisibility(View.GONE);

            ThemedTextView overlayText = (ThemedTextView) nearMeOverlay.findViewById(R.id.nearMeSearching);
            // The searching text and spinner are tinted with the tour colour.
            overlayText.setTextColor(tourColor);

            ProgressBar spinner = (ProgressBar) nearMeOverlay.findViewById(R.id.nearMeSpinner);
            spinner.getIndeterminateDrawable().setColorFilter(tourColor, PorterDuff.Mode.MULTIPLY);
            
            ((ViewGroup) findViewById(R.id.nearme_container)).addView(nearMeOverlay);
            
            nearMeErrorOverlay = getLayoutInflater().inflate(R.layout.nearme_error_overlay,null);
            nearMeErrorOverlay.setVisibility(View.GONE);
            
            ThemedImageView errorIcon = (ThemedImageView) nearMeErrorOverlay.findViewById(R.id.nearMeErrorIcon);
            Theme.Themable themable = errorIcon.getThemer().getThemable();
            errorIcon.setColorFilter(themable.color.get(), PorterDuff.Mode.MULTIPLY);

            ((ViewGroup) findViewById(R.id.nearme_container)).addView(nearMeErrorOverlay);

            nearMeErrorOverlay.findViewById(R.id.settingsButton).setOnClickListener(new OnClickListener(){
                @Override
                public void onClick(View v) {
                    goSettings();
                }
            });
        }
        else {
            nearMeOverlay = null;
            nearMeErrorOverlay = null;
        }
    }
    
    private void showNearMeErrorOverlay(NearMeErrorType type) {
    	// The searching overlay and the search overlay are hidden first, so the error is the only
    	// overlay left.
    	if (nearMeErrorOverlay != null) {
    		hideNearMeOverlay();
    		hideSearchOverlay();
	    	ThemedTextView titleTextView = (ThemedTextView) nearMeErrorOverlay.findViewById(R.id.nearMeErrorTitle);
	    	ThemedTextView contentTextView = (ThemedTextView) nearMeErrorOverlay.findViewById(R.id.nearMeErrorText);
	    	ThemedButton settingsButton = (ThemedButton) nearMeErrorOverlay.findViewById(R.id.settingsButton);
	
	    	// Rental devices always show the unavailable message without a settings button,
	    	// whatever the real cause.
	    	if (Datastore.get_active_device() != null && Datastore.get_active_device().is_rental())
	    		type = NearMeErrorType.NearMeErrorUnavailable;
	
	    	switch (type) {
	    		case NearMeErrorUnavailable:
	    			titleTextView.setText(getResources().getText(R.string.NEAR_ME_UNAVAILABLE_TITLE));
	    			contentTextView.setText(getResources().getText(R.string.NEAR_ME_UNAVAILABLE_TEXT));
	    			settingsButton.setVisibility(View.GONE);
	    			break;
	    			
	    		case NearMeErrorBluetoothDisabled:
	    			titleTextView.setText(getResources().getText(R.string.BLUETOOTH_DISABLED_TITLE));
	    			contentTextView.setText(getResources().getText(R.string.BLUETOOTH_DISABLED_TEXT_ANDROID));
	    			settingsButton.setVisibility(View.VISIBLE);
	    			break;
	    			
	    		case NearMeErrorBluetoothOrBLEUnsupported:
	    			titleTextView.setText(getResources().getText(R.string.BLUETOOTH_UNSUPPORTED_TITLE));
	    			contentTextView.setText(getResources().getText(R.string.BLUETOOTH_UNSUPPORTED_TEXT));
	    			settingsButton.setVisibility(View.GONE);
	    			break;
                default:
                    break;
	    	}

	        // Off the near-me tab the overlay is INVISIBLE rather than GONE, so
	        // updateNearMeVisibility can reveal it when that tab is opened.
	        nearMeErrorOverlay.setVisibility((currentSelectedTab != TourDefaultViews.NEAR_ME) ? View.INVISIBLE : View.VISIBLE);
    	}
    }
    
    private void showNearMeOverlay() {
        // Only acts when the overlay is not already visible. It then appears only on the near-me
        // tab and replaces the error overlay.
        if (nearMeOverlay != null && nearMeOverlay.getVisibility() != View.VISIBLE) {
        	nearMeOverlay.setVisibility((currentSelectedTab == TourDefaultViews.NEAR_ME) ? View.VISIBLE : View.INVISIBLE);
        	
        	hideNearMeErrorOverlay();
        }
    }

    private void hideSearchOverlay() {
        if (searchOverlay != null) {
            searchOverlay.setVisibility(View.GONE);
        }
    }

    private void hideNearMeOverlay() {
        if (nearMeOverlay != null) {
            nearMeOverlay.setVisibility(View.GONE);
        }
    }
    
    private void hideNearMeErrorOverlay() {
    	if (nearMeErrorOverlay != null) {
            nearMeErrorOverlay.setVisibility(View.GONE);
        }
    }

    @Override
    public void onSearchTextChanged(SearchBar searchBar, String text) {
        // The text is copied into every other bar, so all views show the same query. Because
        // setting the same text leaves the filter unchanged, the check below stops a mirrored
        // update from searching again.
        for (SearchBar bar:searchBars) {
            if (bar != searchBar) {
                bar.setText(text);
            }
        }
        if (!this.filter.equals(text)) {
            this.filter = text;
            // Empty lists clear every view, the loading overlay appears, and updateLists brings
            // the real results.
            updateSortListeners(new ArrayList<StopDetails>(), new ArrayList<AMAdModel>(), currentOrderType);
            animateSearchOverlay();
            updateLists();
        }
    }

    @Override
    public void onFocusChange(boolean hasFocus) {
        if (popupManager != null) {
            // Alerts are hidden while a search bar has focus and shown again when it loses focus.
            popupManager.toggleAlertView(!hasFocus);
        }
    }
    
    @Override
    public void onStopVisited(final long stop) {
        // Posted to the UI thread, because the child views are changed.
        this.getHandler().post(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < animatorContainer.getChildCount(); i++) {
                    View view = animatorContainer.getChildAt(i);
                    // Stop views receive the visited id; map views only get told that visited
                    // state changed. Each child is redrawn either way.
                    if (view instanceof VisitedListener)
                        ((VisitedListener)view).onStopVisited(stop);
                    else if (view instanceof AnnotationsMapDelegate)
                        ((AnnotationsMapDelegate)view).onVisitedChanged();
                    view.invalidate();
                }
            }
        });
    }

    /**
     * One-column view of stops, ads and quiz entries. The list type follows the current order, so
     * distance ordering switches items to their GPS-or-beacon layout.
     */
    private class StopListView extends StopBaseView {
        public StopListView(Context context, List<StopDetails> data, long tourID) {
            super(context, data, tourID);
            // Phones double the grid's bottom padding and tablets keep it; the top padding is
            // removed.
            grid.setPadding(grid.getPaddingLeft(), 0, grid.getPaddingRight(), Platform.isTabletDevice(getContext()) ? grid.getPaddingBottom() : grid.getPaddingBottom() * 2);
        }

        @Override
        public int getGridCount() {
            return 1;
        }

        @Override
        public View getGridView(StopDetails stopDetails) {
            // An ad row wraps the ad view in the list item layout, so ads share the stop rows'
            // frame.
            if (stopDetails.ad != null) {
            	View r = inflate(getContext(), R.layout.list_item_view, null);
    			AdView adView = new AdView(getContext(), stopDetails.ad, AMAdModel.Place.STOP_LIST, "tour_nav", TourActivity.this.tour.uid);
            	ViewGroup contents = (ViewGroup)r.findViewById(R.id.list_item_contents);
            	contents.addView(adView);
            	return r;
            }
            else {
            	Stop stop = Datastore.getStopById(stopDetails.stopId);
            	if (TourData.isQuizStop(stop))
            	{
            		// Quiz stops show a quiz info view without a divider
                    View r = inflate(getContext(), R.layout.list_item_view, null);
                    r.findViewById(R.id.divider).setVisibility(View.GONE);

            		QuizInfoView button = new QuizInfoView(this.getContext(), TourActivity.this.tour, stop, "tour_nav");
            		button.setTag("InfoView");
            		ViewGroup contents = (ViewGroup)r.findViewById(R.id.list_item_contents);
            		contents.setPadding(0, 0, 0, 0);
            		contents.addView(button);
            		return r;
            	}
            	else {
                    ListType listType = ListType.TOUR;
                    // Distance ordering uses the GPS-or-beacon list layout, and every other order
                    // uses the plain tour layout.
                    if (TourActivity.this.currentOrderType == Order.ByDistance)
                        listType = ListType.GPS_OR_BEACON_TOUR;
                    ListItemView listItem = new ListItemView(getContext(), listType);
                    listItem.setTourAndStop(TourActivity.this.tour, stopDetails);
                    return listItem;
            	}
            }
        }

        @Override
        public void updateGridView(View child) {
            if (child instanceof ListItemView) {
                ListItemView listItemView = (ListItemView) child;
                // The list type is set again on each update, because the order may have changed
                // since the item was built.
                listItemView.setListType(TourActivity.this.currentOrderType == Order.ByDistance ? ListType.GPS_OR_BEACON_TOUR : ListType.TOUR);
                listItemView.updateUI();
            }
            else if (child instanceof StopGridView) {
                StopGridView stopGridView = (StopGridView) child;
                stopGridView.updateUI();
            }
            
            if (child != null) {
            	final View infoView = child.findViewWithTag("InfoView");
            	// Info views are found by their tag and matched by class name, then told to reload
            	// their content.
            	if (infoView != null && infoView.getClass().getSimpleName().equals("QuizInfoView"))
            		((QuizInfoView)infoView).loadContent();
                else if (infoView != null && infoView.getClass().getSimpleName().equals("QuestionInfoView"))
                    ((QuestionInfoView)infoView).loadContent();
            }
            
            super.updateGridView(child);
        }

        @Override
        public AMAdModel.Place getAdPlacement() {
            return AMAdModel.Place.STOP_LIST;
        }

        @Override
        public AMConfig.TourDefaultViews getDefaultView() {
            return AMConfig.TourDefaultViews.LIST;
        }

        @Override
        public List<StopDetails> getAds() {
            return ads;
        }

        @Override
        public boolean isShowAll() {
            // On beacon tours the list shows every stop, whatever the proximity.
            return TourActivity.this.isBeaconTour;
        }

        @Override
        public boolean isSearchable() {
            return true;
        }

        @Override
        public List<Long> getQuestionIds() {
            return questionIDs;
        }

		@Override
		public String getThemeScreen() {
			return "stop_list";
		}
    }

    /**
     * Grid of stops and ads with three columns on tablets and two on phones. Visited markers are
     * refreshed on each update.
     */
    private class StopSalonView extends StopBaseView {
        public StopSalonView(Context context, List<StopDetails> data, long tourID) {
            super(context, data, tourID);
        }

        @Override
        public int getGridCount() {
            return (Platform.isTabletDevice(getContext()) ? 3 : 2);
        }

        @Override
        public View getGridView(StopDetails stopDetails) {
        	return stopDetails.ad != null ? 
        			new AdView(getContext(), stopDetails.ad, AMAdModel.Place.STOP_SALON, "tour_nav", TourActivity.this.tour.uid) :
            		new StopGridView(getContext(),
                		Datastore.getStopById(stopDetails.stopId),
               			TourActivity.this.tour,
               			"stop_grid");
        }

        @Override
        public void updateGridView(View child) {
            if (child instanceof StopGridView) {
                ((StopGridView) child).updateVisitedMarker();
            }
            super.updateGridView(child);
        }

        @Override
        public AMAdModel.Place getAdPlacement() {
            return AMAdModel.Place.STOP_SALON;
        }

        @Override
        public AMConfig.TourDefaultViews getDefaultView() {
            return AMConfig.TourDefaultViews.GRID;
        }

        @Override
        public List<StopDetails> getAds() {
            return ads;
        }

        @Override
        public boolean isShowAll() {
            return TourActivity.this.isBeaconTour;
        }

        @Override
        public boolean isSearchable() {
            // Only non-beacon tours filter this grid by search.
            return !isBeaconTour;
        }

        @Override
        public List<Long> getQuestionIds() {
            return questionIDs;
        }

		@Override
		public String getThemeScreen() {
            return "stop_grid";
		}
    }

    /**
     * Beacon-only grid of nearby stops and ads; notifySortListeners feeds it the unfiltered grid
     * copy, trimmed by the current order's predicate.
     */
    private class StopNearMeView extends StopBaseView {
        public StopNearMeView(Context context, List<StopDetails> data, long tourID) {
            super(context, data, tourID);
        }

        @Override
        public int getGridCount() {
            return (Platform.isTabletDevice(getContext()) ? 3 : 2);
        }

        @Override
        public View getGridView(StopDetails stopDetails) {
            return stopDetails.ad != null ? 
            		new AdView(getContext(), stopDetails.ad, AMAdModel.Place.STOP_SALON, "tour_nav", TourActivity.this.tour.uid) :
            		new StopGridView(getContext(),
                    		Datastore.getStopById(stopDetails.stopId),
                   			TourActivity.this.tour,
                   			"stop_grid");
        }

        @Override
        public List<Long> getQuestionIds() {
            // This view exposes no quiz question ids.
            return null;
        }

		@Override
		public String getThemeScreen() {
			return "stop_grid";
		}

        @Override
        public void updateGridView(View child) {
            if (child instanceof StopGridView) {
                ((StopGridView) child).updateVisitedMarker();
            }
            super.updateGridView(child);
        }

        @Override
        public AMAdModel.Place getAdPlacement() {
            return AMAdModel.Place.STOP_SALON;
        }

        @Override
        public TourDefaultViews getDefaultView() {
            return TourDefaultViews.NEAR_ME;
        }

        @Override
        public List<StopDetails> getAds() {
            List<StopDetails> ads;
            // Other tours show every ad. Beacon tours show an ad only when at least one of its
            // beacons has a fresh, near reading, checked inline with the same timeout and
            // threshold rules.
            if (!isBeaconTour) {
                ads = this.ads;
            } else {
                ads = new ArrayList<StopDetails>();
                for (StopDetails ad : this.ads) {
                    if (ad.ad != null && ad.ad.beacon_ids != null && ad.ad.beacon_ids.size()>0){
                        for (Long beaconID : ad.ad.beacon_ids) {
                            Beacon myself = TourData.getBeacon(beaconID);
                            String identifier = beaconIdentifier(myself);
                            BeaconDistance d = beaconDistances.get(identifier);
                            if (d != null) {
                                boolean timestampValid = (d.timestamp + BEACON_CLEANUP_TIMEOUT) > System.currentTimeMillis();
                                boolean distanceValid = (DISTANCE_THRESHOLD<=0? true:(d.distance > 0 && d.distance < DISTANCE_THRESHOLD));
                                if (timestampValid && distanceValid) {
                                    ads.add(ad);
                                    break;
                                }
                            }
                        }
                    }
                }
            }
            return ads;
        }

        @Override
        public boolean isShowAll() {
            return false;
        }

        @Override
        public boolean isSearchable() {
            // Beacon tours are never searchable here
            return !isBeaconTour;
        }

        @Override
        public boolean isNearMe() {
            return true;
        }
    }

    /**
     * Implemented by the stop views. sortList receives the data, filterAds and getAds provide the
     * ads that decide empty results, and the flags choose which list each view gets in
     * notifySortListeners.
     */
    public interface SortListener {
        void sortList(
                List<StopDetails> businesses, List<AMAdModel> filteredAds, Order orderType);
        // this is called each time we sort the list, it filters the ads depending
        // on what caller needs
        List<StopDetails> filterAds(List<StopDetails> ads, List<AMAdModel> filteredAds);
        // just returns the ads
        List<StopDetails> getAds();
        boolean isShowAll();
        boolean isSearchable();
        boolean isNearMe();
        AMConfig.TourDefaultViews getTab();
    }

    /**
     * Either a stop, built with the first constructor, or an ad, built with the second. An ad
     * entry keeps its ad, an ordinal and an empty beacon list, and leaves stopId, distance and the
     * other fields at their defaults.
     */
    public static class StopDetails {
        public AMAdModel ad;
        public long stopId;
        public int ordinal;
        public double distance;
        public String code;
        public String name;
        public Collection<Beacon> beacons;
        public String location;
        public boolean isGPSTour;

        public StopDetails(int ordinal, long stopId, double distance,
                String code, String name, boolean isGPSTour, String location, Collection<Beacon> beacons) {
            this.ordinal = ordinal;
            this.stopId = stopId;
            this.distance = distance;
            this.code = code;
            this.name = name;
            this.beacons = beacons;
            this.location = location;
            this.isGPSTour = isGPSTour;
        }

        public StopDetails(int ordinal, AMAdModel ad) {
            this.ordinal = ordinal;
            this.ad = ad;
            this.beacons = ImmutableList.of();
        }
    }

    /**
     * Each order works both as a comparator for sorting and as a predicate for trimming. Only
     * ByDistance trims anything.
     */
    public enum Order implements Predicate<StopDetails>, Comparator<StopDetails> {
        ByDistance {
            @Override
            public int compare(StopDetails lhs, StopDetails rhs) {
                // Equal distances fall back to code and then name for GPS stops, and to tour order
                // for other stops. Example: two beacon stops both at 0 compare by ordinal.
                if (lhs.distance == rhs.distance) {
                    if (lhs.isGPSTour) {
                        int distance = ByCode.compare(lhs, rhs);
                        return distance == 0 ? ByName.compare(lhs, rhs) : distance;
                    } else {
                        return ByStop.compare(lhs, rhs);
                    }
                }
                // Example: 0.3 km against 1.2 km returns -1, so nearer stops come first.
                return lhs.distance > rhs.distance ? 1 : -1;
            }
            @Override
            public boolean apply(StopDetails input) {
                // GPS stops always pass. Other stops pass only with a valid distance, which for
                // beacon stops means near.
                return input.isGPSTour || (input != null && input.distance != INVALID_DISTANCE);
            }
        },
        ByCode {
            @Override
            public int compare(StopDetails lhs, StopDetails rhs) {
                // Codes are compared as integers; non-numeric codes sort last.
                int codeValue1 = Integer.MAX_VALUE;
                int codeValue2 = Integer.MAX_VALUE;
                try {
                    codeValue1 = Integer.valueOf(lhs.code);
                }
                catch (NumberFormatException e) {
                }
                try {
                    codeValue2 = Integer.valueOf(rhs.code);
                }
                catch (NumberFormatException e) {
                }
                // Example: codes "12" and "3" give 9, so 3 comes first; code "A" against "3" gives
                // a large positive value, so A sorts after 3.
                return (codeValue1 - codeValue2);
            }
            @Override
            public boolean apply(StopDetails input) {
                return true; // all stops have codes!
            }
        },
        ByName {
            @Override
            public int compare(StopDetails lhs, StopDetails rhs) {
                // A plain String comparison, so it is case-sensitive and follows code-point order.
                return lhs.name.compareTo(rhs.name);
            }
            @Override
            public boolean apply(StopDetails input) {
                return true; // all stops have names!
            }
        },
        ByStop {
            @Override
            public int compare(StopDetails lhs, StopDetails rhs) {
                // The ordinal is the position given when the stop list was first built.
                return lhs.ordinal - rhs.ordinal;
            }
            @Override
            public boolean apply(StopDetails input) {
                return true;
            }
        };

        /**
         * Matches a constant's name case-insensitively, as saved by onStop; null input or an
         * unknown name returns null.
         */
        public static Order fromString(String input) {
            if (input != null) {
                for (Order val : Order.values()) {
                    if (input.equalsIgnoreCase(val.toString())) {
                        return val;
                    }
                }
            }
            return null;
        }
    }

    public static String beaconIdentifier(IBeacon b) {
        // Locale.US keeps the digits ASCII. Major 1 and minor 42 give the UUID followed by
        // "-1-42". Both overloads must produce identical keys so that a ranged beacon matches the
        // beacon configured for a stop.
        return String.format(Locale.US, "%s-%d-%d", b.getProximityUuid(), b.getMajor(), b.getMinor());
    }

    public static String beaconIdentifier(Beacon b) {
        return String.format(Locale.US, "%s-%d-%d", b.proximityUUID, b.major, b.minor);
    }


    @Override
    public void onIBeaconServiceConnect() {
        // Runs once binding completes; the rest between foreground scans is set to 1000 ms before
        // ranging starts.
        beaconManager.setForegroundBetweenScanPeriod(1000);
        beaconManager.setRangeNotifier(new RangeNotifier() {
            @Override
            public void didRangeBeaconsInRegion(Collection<IBeacon> iBeacons, Region region) {
                // Each sighting creates or updates that beacon's record with its accuracy estimate
                // and the current time. Nothing is removed here; stale records are dropped in
                // updateDistanceToStop.
                for (IBeacon b:iBeacons) {
                    BeaconDistance d = beaconDistances.get(beaconIdentifier(b));
                    if (d == null) {
                        d = new BeaconDistance();
                        beaconDistances.put(beaconIdentifier(b), d);
                    }
                    d.distance = b.getAccuracy();
                    d.timestamp = System.currentTimeMillis();
                    // We'll be cleaning up beacons later.
                }
            }
        });

        try {
            beaconManager.startRangingBeaconsInRegion(beaconRegion);
        }
        catch (RemoteException e) {
            Log.e(TAG, "Could not range beacons", e);
        }
    }

    @Override
    protected boolean shouldContinuePlayingOnStop() {
        // Audio continues when a popup launched a stop or the keypad or camera was opened, but
        // only on tours with a popup manager.
        return popupManager != null && (popupManager.didLaunchStop() || this.keyPadAndQRButtonClicked);
    }
    
    @Override
    protected boolean shouldUnloadAudioOnStop() {
        // Audio is unloaded only when the stop comes from leaving the screen with Back, as tracked
        // by goingBack.
        return goingBack;
    }

    @Override
    public void applicationRecordWasUpdated() {
        // The header buttons and the camera button are rebuilt from the updated record.
        updateHeader();
        HomeActivity.rebuildCameraButton(this, shouldShowFooter());
    }

    public void updateHeader() {
        ImageView[] navigationButtons = HomeActivity.configureNavigationButtons(this, this.getResources(), findViewById(R.id.navigationBtn0), findViewById(R.id.navigationBtn1), findViewById(R.id.navigationBtn2), findViewById(R.id.navigationBtn3));
        
        for (int i=0; i<navigationButtons.length; i++) {
        	// Buttons without a tag get no destination and are hidden.
        	navigationButtons[i].setVisibility(navigationButtons[i].getTag() == null ? View.GONE : View.VISIBLE);
        	
        	if ("map".equals(navigationButtons[i].getTag())) {
                mapsForTour = NavMapView.getMaps(tour.uid);
        		// The map shortcut is hidden when the tour has no maps, or when tour maps or
        		// online maps are enabled.
        		if (mapsForTour.size() == 0 || AMConfig.isTourMapEnabled() || AMConfig.isOnlineMapEnabled())
        			navigationButtons[i].setVisibility(View.GONE);
        	}
        }
    }
}
