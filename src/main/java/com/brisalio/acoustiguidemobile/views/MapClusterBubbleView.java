/*
 * A map info bubble that pages sideways through the items of a clicked marker cluster, showing one
 * page per item, built either from an ad or from the stop and tour looked up in the datastore.
 * init inflates the layout, wires the previous and next arrows, adds one paging dot per item when
 * there is more than one, and gives the spinner a config and a delegate that build each page when
 * it is asked for. currentIndex is shared by the arrow handlers, the spinner selection callback
 * and the bubble click handler, and the selection callback keeps it in step when the user swipes.
 * Only the list constructor supplies items; the other two leave the list empty, so no dots and no
 * pages are built. updateVisitMarkers can be called later to refresh the viewed markers on pages
 * already built.
 */
package com.brisalio.acoustiguidemobile.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.brisalio.acoustiguidemobile.R;
import com.brisalio.acoustiguidemobile.activity.HomeActivity;
import com.brisalio.acoustiguidemobile.activity.TourActivity;
import com.brisalio.acoustiguidemobile.activity.TourIntroActivity;
import com.brisalio.acoustiguidemobile.data.AMAdModel;
import com.brisalio.acoustiguidemobile.data.ImageDownloader;
import com.brisalio.acoustiguidemobile.data.TourData;
import com.brisalio.acoustiguidemobile.theme.ThemedImageView;
import com.brisalio.acoustiguidemobile.theme.ThemedTextView;
import com.brisalio.autour.AutourApp;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.Stop;
import com.brisalio.autour.db.Tour;
import com.brisalio.component.AudioController;
import com.brisalio.network.DownloadSet;
import com.brisalio.util.Platform;
import com.brisalio.util.StringUtils;
import com.brisalio.widget.CheckableImageView;
import com.brisalio.widget.FileImageView;
import com.brisalio.widget.InfiniteSpinner;
import com.brisalio.widget.TristanTextView;

import java.io.File;
import java.util.Collections;
import java.util.List;

public class MapClusterBubbleView extends FrameLayout {
    private List<? extends IClusterItem> clickedClusteredItems = Collections.emptyList();
    private CheckableImageView mNextArrow;
    private CheckableImageView mPreviousArrow;
    /**
     * Index of the page on screen. The arrow handlers keep it between 0 and size - 1, and
     * onSpinnerItemSelected overwrites it after a swipe.
     */
    private int currentIndex = 0;

    private int bubbleWidth = 0;
    private int bubbleHeight = 0;

	public MapClusterBubbleView(Context context) {
		super(context);
		init();
	}
	
	public MapClusterBubbleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

    public MapClusterBubbleView(Context context, List<? extends IClusterItem> clickedClusteredItems) {
        super(context);
        // Assigned before init because init reads the list size to build the dots and to set up
        // the arrows; assigning it afterwards would leave the pager empty.
        this.clickedClusteredItems = clickedClusteredItems;
        init();
    }

    /**
     * The selected state of an arrow marks whether a move in that direction is possible. With 3
     * items at index 0, previous is unselected and next is selected; at index 2 only previous is
     * selected. With an empty list, maxIndex is -1, so next is never selected.
     */
    private void updatePaginationButton() {
        mPreviousArrow.setSelected(currentIndex > 0);
        final int maxIndex = clickedClusteredItems.size() - 1;
        mNextArrow.setSelected(currentIndex < maxIndex);
    }

    /**
     * Only switches markers to the viewed state, never back. Children with no tag, such as ad
     * views, and children with no visit marker, such as quiz and question views, are skipped.
     */
    public void updateVisitMarkers() {
        for (int i=0; i<mSpinner.getChildCount(); i++) {
            View child = mSpinner.getChildAt(i);
            if (child.getTag()==null)
                continue;

            // The tag holds stop.uid, a long set in getSpinnerItemView, so toString followed by
            // parseLong gives back the stop id.
            final long stopId = Long.parseLong(child.getTag().toString());
            if(TourData.wasStopVisited(stopId)){
                // Only default stop pages whose stop was found get the "visit_marker" tag, so
                // other pages return null here.
                ImageView mVisitMarker = (ImageView)child.findViewWithTag("visit_marker");
                if (mVisitMarker == null)
                    continue;
                mVisitMarker.setImageResource(R.drawable.viewed);
                mVisitMarker.clearColorFilter();
            }
        }
    }


    /**
     * Assigned in init after the arrow listeners are created; this is safe because those listeners
     * read it only when clicked.
     */
    private InfiniteSpinner mSpinner;
	
	private void init() {
        // Passing this as the root attaches the inflated layout to the bubble, so container is the
        // bubble itself.
        final View container = inflate(getContext(), R.layout.googlemap_cluster_info_window, this);

        mNextArrow = ((CheckableImageView) container.findViewById(R.id.next_arrow));
        mNextArrow.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                final int maxIndex = clickedClusteredItems.size() - 1;
                if (currentIndex < maxIndex) {
                    currentIndex++;
                    mSpinner.selectIndex(currentIndex);
                    updatePaginationButton();
                }
            }
        });
        mPreviousArrow = ((CheckableImageView) container.findViewById(R.id.previous_arrow));
        mPreviousArrow.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (currentIndex > 0) {
                    currentIndex--;
                    mSpinner.selectIndex(currentIndex);
                    updatePaginationButton();
                }
            }
        });
        mSpinner = ((InfiniteSpinner) container.findViewById(R.id.spinner));
        final LinearLayout pager = (LinearLayout) container.findViewById(R.id.pager);
        // The dots are rebuilt from scratch so that dot i belongs to item i, because the selection
        // callbacks look them up with pager.getChildAt(index).
        pager.removeAllViews();
        if (clickedClusteredItems.size() > 1) {
            int pagination_margin = getResources().getDimensionPixelSize(R.dimen.pagination_padding);
            int i = 0;
            for (IClusterItem item : clickedClusteredItems) {
                ThemedImageView img = new ThemedImageView(getContext(), "map", "paging_dot", false);
                final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                lp.gravity = Gravity.CENTER_VERTICAL;
                img.setLayoutParams(lp);
                img.setImageResource(R.drawable.selector_pagination);
                img.setScaleType(ImageView.ScaleType.CENTER);
                // The outer edges get a full margin and the inner sides get half, so neighbouring
                // dots end up one full margin apart. For a margin of 8 px and 3 dots, the left and
                // right paddings are (8,4), (4,4) and (4,8).
                img.setPadding(i == 0 ? pagination_margin : pagination_margin / 2, 0, i == clickedClusteredItems.size() - 1 ? pagination_margin : pagination_margin / 2, 0);
                img.getThemer().updateTheme();

                pager.addView(img);
                i++;
            }
        }
        container.findViewById(R.id.annotation_container).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Acts on the page currently shown: an ad item goes to the ad click handler, and
                // any other item opens its stop.
                IClusterItem curItem = clickedClusteredItems.get(currentIndex);
                if(curItem.getAd() != null){
                    AdView.onClick(getContext(), curItem.getAd(), curItem.getTourId());
                }
                else{
                    HomeActivity.goToStop(view.getContext(), curItem.getStopId(), curItem.getTourId());
                }
            }
        });
        mSpinner.setConfig(new InfiniteSpinner.Config() {
            @Override
            public int getItemWidth(InfiniteSpinner spinner, int i, View view) {
                // Each page is as wide as the spinner, so exactly one page fills the bubble.
                return spinner.getWidth();
            }

            @Override
            public boolean shouldRepeatItems(InfiniteSpinner infiniteSpinner) {
                return false;
            }

            @Override
            public boolean shouldScroll(InfiniteSpinner infiniteSpinner) {
                return clickedClusteredItems.size() > 1;
            }
        });
        mSpinner.setDelegate(new InfiniteSpinner.Delegate() {
            @Override
            public int getSpinnerItemCount(InfiniteSpinner spinner) {
                return clickedClusteredItems.size();
            }

            // Helpers that are not part of the delegate contract; they are used only while
            // building page views below.
            public String getItemSnippet(int index){
                return clickedClusteredItems.get(index).getSnippet();
            }
            public String getItemTitle(int index){
                return clickedClusteredItems.get(index).getTitle();
            }
            public long getItemStopId(int index){
                return clickedClusteredItems.get(index).getStopId();
            }
            public long getItemTourId(int index){
                return clickedClusteredItems.get(index).getTourId();
            }
            @Override
            public View getSpinnerItemView(InfiniteSpinner spinner, int index) {
                View content;
                // Ad items, and items whose stop is not found, get no tag, so updateVisitMarkers
                // leaves them alone.
                if(clickedClusteredItems.get(index).getAd() != null){
                    content = new AdView(spinner.getContext(), clickedClusteredItems.get(index).getAd(), AMAdModel.Place.MAP, "map", clickedClusteredItems.get(index).getTourId());
                }
                else{
                    FileImageView mImage = null;
                    // Either lookup may return null. The code below guards stop before the visit
                    // marker, the image and the tag, and guards tour before the download
                    // indicator.
                    Tour tour = Datastore.getTour(getItemTourId(index));
                    Stop stop = Datastore.getStopById(getItemStopId(index));
                    if(TourData.isQuizStop(stop)){
                        content = new QuizInfoView(getContext(), tour, stop, "map");
                        // The quiz view's first child is fixed at 270dp wide and fills the height.
                        FrameLayout.LayoutParams frame = new FrameLayout.LayoutParams(Platform.pxFromDp(270, getContext()), FrameLayout.LayoutParams.MATCH_PARENT);
                        ((ViewGroup)content).getChildAt(0).setLayoutParams(frame);
                        content.setOnClickListener(null);
                    }
                    else if(TourData.isQuestionStop(stop)){
                        content = new QuestionInfoView(getContext(), tour, stop, "map");
                        mImage = (FileImageView)content.findViewById(R.id.questionImage);
                        mImage.setMaxWidth(Platform.pxFromDp(85, getContext()));
                        mImage.setMaxHeight(Platform.pxFromDp(85, getContext()));
                        content.setOnClickListener(null);
                    }
                    else {
                        content = View.inflate(spinner.getContext(), R.layout.googlemap_info_annotation, null);
                        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        content.setLayoutParams(lp);
                        ThemedTextView mTitle = ((ThemedTextView) content.findViewById(R.id.title));
                        TristanTextView mSubtitle = ((TristanTextView) content.findViewById(R.id.subtitle));
                        if(tour != null){
                            DownloadSet ds = AutourApp.getTourDownloader().getDownloadSet(tour.uid, Datastore.get_language());
                            // The download indicator is set up only when a download set exists but
                            // is incomplete, or when the tour still needs purchase.
                            if((ds != null && !ds.isDownloadComplete())
                                    || TourData.isTourNeedPurchase(tour)){
                                TourDownloadIndicator tourIndicator = (TourDownloadIndicator) content.findViewById(R.id.download_button);
                                tourIndicator.setTour(tour, "map");
                            }
                        }
                        mImage = (FileImageView)content.findViewById(R.id.image);
                        ImageView mVisitMarker = (ImageView)content.findViewById(R.id.visit_marker);
                        // The title gets a directional mark added and is set as HTML.
                        mTitle.setHtml(StringUtils.stringWithDirectionalMark(getItemTitle(index)).toString());
                        String subtitle = getItemSnippet(index);
                        mSubtitle.setVisibility(TextUtils.isEmpty(subtitle) ? GONE : VISIBLE);
                        mSubtitle.setText((subtitle));
                        if(stop!=null){
                            // This tag is how updateVisitMarkers finds the marker again after the
                            // page is built.
                            mVisitMarker.setTag("visit_marker");
                            if(TourData.wasStopVisited(stop.uid)){
                                mVisitMarker.setImageResource(R.drawable.viewed);
                                mVisitMarker.clearColorFilter();
                            }
                            else{
                                mVisitMarker.setImageResource(R.drawable.unviewed);
                                // An unviewed marker is tinted with the tour colour by
                                // multiplying; a viewed one has its filter cleared.
                                mVisitMarker.setColorFilter(TourData.tourColorByTour(tour), PorterDuff.Mode.MULTIPLY);
                            }
                        }
                    }
                    // Quiz pages never set mImage, so only question and default stop pages load an
                    // image. With no file record the image is hidden; with a record but no local
                    // file, a download into the view is started.
                    if(stop != null && mImage != null){
                        final long imageId = StopGridView.getFirstAvilableImageIdForStop(stop);
                        File imageFile = Datastore.getFile(imageId);
                        if (imageFile == null) {
                            mImage.setVisibility(GONE);
                        } else {
                            mImage.setVisibility(VISIBLE);
                            if (imageFile.exists()) {
                                mImage.setFile(imageFile);
                            } else {
                                new ImageDownloader(imageId, mImage).start();
                            }
                        }
                    }

                    // This listener replaces any listener set above. It pauses the tour's
                    // auto-trigger (when hosted by TourActivity) and the audio first. It opens the
                    // stop only when there is no download set or the download is complete, and the
                    // tour needs no purchase; otherwise it starts TourIntroActivity for result
                    // with request code 1.
                    content.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if(getContext() instanceof TourActivity)
                                ((TourActivity) getContext()).pauseAutoTrigger();
                            AudioController.get().pause();
                            DownloadSet ds = null;
                            if(tour != null)
                                ds = AutourApp.getTourDownloader().getDownloadSet(tour.uid, Datastore.get_language());
                            if((ds == null
                                    || ds.isDownloadComplete())
                                    && TourData.isTourNeedPurchase(tour) == false){
                                //downloaded, is purchased, we can continue...

                                HomeActivity.goToStop(view.getContext(), getItemStopId(index), getItemTourId(index));
                            }
                            else {
                                Intent intent = new Intent(view.getContext(), TourIntroActivity.class);
                                intent.putExtra("tourid", tour.uid);
                                ((Activity)view.getContext()).startActivityForResult(intent, 1);
                            }
                        }
                    });

                    // The tag is set only when the stop was found, so updateVisitMarkers skips
                    // pages with unknown stops.
                    if (stop != null)
                        content.setTag(stop.uid);
                }

                return content;
            }

            @Override
            public void onSpinnerItemDeselected(InfiniteSpinner spinner, int index, View v) {
                pager.getChildAt(index).setSelected(false);
            }

            @Override
            public void onSpinnerItemSelected(InfiniteSpinner spinner, int index, View v) {
                // Syncing currentIndex here keeps the arrows and the bubble click on the page
                // reached by swiping.
                currentIndex = index;
                pager.getChildAt(index).setSelected(true);
                updatePaginationButton();
            }
        });
        // Sets the arrow states before any page has been selected.
        updatePaginationButton();

	}

    /**
     * The data each cluster item supplies. A non-null getAd turns the item into an ad page; ad
     * pages still use getTourId but ignore the stop fields.
     */
    public static interface IClusterItem {
        public String getSnippet();
        public String getTitle();
        public long getStopId();
        public long getTourId();

        AMAdModel getAd();
    }
}
