/*
 * Builds the views Google Maps shows as marker bubbles, and turns taps on those bubbles into
 * navigation to a stop or an ad action. Each marker is resolved to a stop id in one of two ways: a
 * marker-to-stop map, or a cluster item that the caller stores with setClickedClusterItem before
 * the window is requested. Stop bubbles take one of three layouts (quiz, question, or a plain
 * annotation with title, snippet and visited mark) and can load a stop image from disk or download
 * it. When a download finishes, a callback re-shows the marker so its window is rebuilt. Ad
 * bubbles wrap an AdView.
 */
package com.brisalio.acoustiguidemobile.controller;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.brisalio.acoustiguidemobile.R;
import com.brisalio.acoustiguidemobile.activity.HomeActivity;
import com.brisalio.acoustiguidemobile.activity.TourActivity;
import com.brisalio.acoustiguidemobile.data.AMAdModel;
import com.brisalio.acoustiguidemobile.data.AMConfig;
import com.brisalio.acoustiguidemobile.data.ImageDownloader;
import com.brisalio.acoustiguidemobile.data.TourData;
import com.brisalio.acoustiguidemobile.theme.ThemedLinearLayout;
import com.brisalio.acoustiguidemobile.theme.ThemedTextView;
import com.brisalio.acoustiguidemobile.views.AdView;
import com.brisalio.acoustiguidemobile.views.QuestionInfoView;
import com.brisalio.acoustiguidemobile.views.QuizInfoView;
import com.brisalio.acoustiguidemobile.views.StopGridView;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.Stop;
import com.brisalio.autour.db.Tour;
import com.brisalio.util.Platform;
import com.brisalio.util.StringUtils;
import com.brisalio.widget.FileImageView;
import com.brisalio.widget.TristanTextView;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 *
 * Controller class that implements GoogleMap.InfoWindowAdapter and must be set using
 * GoogleMap.setInfoWindowAdapter. This standardizes theming of the MapView on Google Maps
 *
 */
public class GoogleInfoWindowAdapter implements GoogleMap.InfoWindowAdapter, GoogleMap.OnInfoWindowClickListener {

    /**
     * a map of marker to stop id that shall be used in the interface
     */
    private Map<Marker, Long> data = new HashMap<>();
    private Context context;
    private Tour tour;
    /**
     * Read by both getInfoWindow and onInfoWindowClick, so it must point at the tapped cluster
     * item before either runs; it stays set until replaced.
     */
    private GoogleMapMyClusterController.GoogleClusterItem clickedClusterItem = null;
    private boolean isCluster = false;

    /**
     * Non-cluster mode: the given map is kept by reference, so markers the caller adds to it later
     * are found by getInfoWindow.
     */
    public GoogleInfoWindowAdapter(Context context, Map<Marker, Long> markersData, Tour tour){
        this.data = markersData;
        this.context = context;
        this.tour = tour;
    }

    /**
     * Cluster mode: data stays the empty map from the field initializer, so the stop id comes only
     * from clickedClusterItem.
     */
    public GoogleInfoWindowAdapter(Context context, boolean isCluster, Tour tour){
        this.isCluster = isCluster;
        this.context = context;
        this.tour = tour;
    }

    /**
     * creates the view for the stop InfoWindow
     *
     * @param context the current context
     * @param tour the current tour
     * @param stopId the identifier of the stop
     * @param title the stop title
     * @param snippet the stop snippet
     * @return the view for the stop InfoWindow
     */
    public static View createInfoWindow(Context context, Tour tour, long stopId, String title, String snippet, final Runnable refreshOnImageDownload){
        LayoutInflater inflater = LayoutInflater.from(context);
        // There is no parent view here; the returned view is handed to the map as a whole bubble.
        View infoWindow = inflater.inflate(R.layout.googlemap_info_window, null);
        Stop stop = Datastore.getStopById(stopId);
        ImageView visitMarker;
        FileImageView image = null;
        ThemedTextView tvTitle;
        TristanTextView tvSnippet;
        ThemedLinearLayout background = (ThemedLinearLayout)infoWindow.findViewById(R.id.annotation_background);
        // Quiz branch: switches the bubble theme and fixes the quiz view's width at 270dp
        // converted to pixels. It leaves image null, so the image-loading block below is skipped.
        if (TourData.isQuizStop(stop)) {
            background.getThemer().setId("map_bubble_quiz");
            QuizInfoView quizInfoView = new QuizInfoView(context, tour, stop, "map");
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(Platform.pxFromDp(270f, context), ViewGroup.LayoutParams.MATCH_PARENT);
            quizInfoView.getChildAt(0).setLayoutParams(lp);
            // The embedded view's own click handling is cleared; taps on the bubble are handled by
            // onInfoWindowClick.
            quizInfoView.setOnClickListener(null);
            background.addView(quizInfoView);

        } else if (TourData.isQuestionStop(stop)) {
            QuestionInfoView view = new QuestionInfoView(context, tour, stop, "map");
            // The question image is capped at 85dp in each direction and left in image, so the
            // shared loading block below fills it.
            image = (FileImageView)view.findViewById(R.id.questionImage);
            image.setMaxWidth(Platform.pxFromDp(85f, context));
            image.setMaxHeight(Platform.pxFromDp(85f, context));
            view.setOnClickListener(null);
            background.addView(view);
        } else {
            // Inflated straight into background, so title, subtitle, image and visit marker are
            // found through infoWindow.
            inflater.inflate(R.layout.googlemap_info_annotation, background);
            tvTitle = (ThemedTextView)infoWindow.findViewById(R.id.title);
            tvSnippet = (TristanTextView)infoWindow.findViewById(R.id.subtitle);
            image = (FileImageView)infoWindow.findViewById(R.id.image);
            visitMarker = (ImageView)infoWindow.findViewById(R.id.visit_marker);
            tvTitle.setHtml(StringUtils.stringWithDirectionalMark(title).toString());
            // The snippet shows only when it is non-empty and the config flag is on; for example,
            // snippet "12" with the flag off is GONE.
            tvSnippet.setVisibility((!TextUtils.isEmpty(snippet)&&AMConfig.isMapInfoWindowStopCodeEnabled()) ?View.VISIBLE:View.GONE);
            tvSnippet.setText(snippet);

            // With no stop, the visit marker keeps its layout default. A visited stop shows the
            // plain viewed icon; an unvisited one is tinted with the tour color by MULTIPLY.
            if (stop != null){
                if (TourData.wasStopVisited(stop.uid)) {
                    visitMarker.setImageResource(R.drawable.viewed);
                    visitMarker.clearColorFilter();
                } else {
                    visitMarker.setImageResource(R.drawable.unviewed);
                    visitMarker.setColorFilter(TourData.tourColorByTour(tour),PorterDuff.Mode.MULTIPLY);
                }
            }
        }
        if (image != null) {
            long imageId = StopGridView.getFirstAvilableImageIdForStop(stop);
            File imageFile = Datastore.getFile(imageId);
            // No file record for the stop's first image, so the image slot is hidden rather than
            // left empty.
            if (imageFile == null) {
                image.setVisibility(View.GONE);
            } else {
                image.setVisibility(View.VISIBLE);
                // A cached file is decoded synchronously on the calling thread. Otherwise the view
                // stays visible but empty while ImageDownloader fetches it, and completion runs
                // refreshOnImageDownload so the caller can rebuild the bubble, which then finds
                // the file on disk.
                if (imageFile.exists()) {
                    Bitmap myBitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
                    image.setImageBitmap(myBitmap);
                } else {
                    ImageDownloader downloader = new ImageDownloader(image.getContext(), imageId, new ImageDownloader.OnDownloadCompletionListener() {
                        @Override
                        public void onDownloadComplete(File targetFile) {
                            refreshOnImageDownload.run();
                        }
                    });
                    downloader.start();
                }
            }
        }
        return infoWindow;
    }

    /**
     * creates a view for the ad InfoWindow
     *
     * @param context the current context
     * @param ad the ad model
     * @return the view for the ad InfoWindow
     */
    public static View createInfoWindow(Context context, AMAdModel ad, Long tourId){
        LayoutInflater inflater = LayoutInflater.from(context);
        View infoWindow = inflater.inflate(R.layout.googlemap_info_window, null);

        AdView adView = new AdView(context, ad, AMAdModel.Place.MAP, "map", tourId);
        ViewGroup background = (ViewGroup)infoWindow.findViewById(R.id.annotation_background);
        // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height for the ad view.
        background.addView(adView, -1, -2);

        return infoWindow;
    }

    /**
     * visits the given stop
     *
     * @param tourActivity the tour activity
     * @param tourId the tour identifier
     * @param stopId the stop identifier
     */
    public static void visitStopByTappingBubble(Context tourActivity, long tourId, long stopId){
        // Auto-triggering is paused only when the context is a TourActivity; other callers go
        // straight to navigation.
        if (tourActivity instanceof TourActivity)
            ((TourActivity)tourActivity).pauseAutoTrigger();

        Datastore.getStopById(stopId);

        // Navigation is delegated to HomeActivity using the given stop and tour ids.
        HomeActivity.goToStop(tourActivity, stopId, tourId);
    }

    public void setClickedClusterItem(GoogleMapMyClusterController.GoogleClusterItem clickedClusterItem) {
        this.clickedClusterItem = clickedClusterItem;
    }

    public GoogleMapMyClusterController.GoogleClusterItem getClickedClusterItem() {
        return clickedClusterItem;
    }

    /**
     * The stop id comes from the cluster item in cluster mode and from the marker map otherwise,
     * and only ids above 0 count as stops. For example, a cluster ad item whose stop id is 0 falls
     * through to the ad bubble built with tour.uid. Returning null lets Maps try getInfoContents,
     * which also returns null, so the default window is used.
     */
    @Override
    public View getInfoWindow(final Marker marker) {
        Long stopId = null;
        if (isCluster) {
            if (clickedClusterItem!=null)
                stopId = clickedClusterItem.getStopId();
        }
        else stopId = data.get(marker);

        if (stopId !=null && stopId > 0) {
            // Re-showing the marker makes Maps call getInfoWindow again, so an image downloaded
            // after the first render appears in a fresh view.
            return createInfoWindow(context, tour, stopId, marker.getTitle(), marker.getSnippet(), new Runnable() {
                @Override
                public void run() {
                    marker.showInfoWindow();
                }
            });
        } else if (isCluster && clickedClusterItem !=null && clickedClusterItem.isAd()){
            return createInfoWindow(context, clickedClusterItem.getAd(), tour.uid);
        }
        return null;
    }

    @Override
    public View getInfoContents(Marker marker) {
        return null;
    }

    /**
     * The marker map is checked first and the cluster item second. The ad check below is
     * independent of that lookup, so an ad cluster item triggers AdView.onClick after any stop
     * navigation.
     */
    @Override
    public void onInfoWindowClick(Marker marker) {
        Long stopId = null;
        if (data.containsKey(marker))
            stopId = data.get(marker);
        else {
            if (clickedClusterItem!=null)
                stopId = clickedClusterItem.getStopId();
        }
        if (stopId != null && stopId > 0) {
            visitStopByTappingBubble(context, tour.uid, stopId);
        }
        if (clickedClusterItem!=null && clickedClusterItem.isAd())
            AdView.onClick(context, clickedClusterItem.getAd(), clickedClusterItem.getTourId());
    }
}
