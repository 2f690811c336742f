/*
 * Builds and drives the home screen: a scrolling column of home cards and ads placed under a
 * header image and over a background image. loadItems sets both images, merges HOME ads into the
 * model's items, wraps each entry in a HomeItemView or AdView, and spaces each card according to
 * the kind of entry above it. onLayout sizes the header once per load so the first card starts at
 * the bottom of this view. Each scroll sets the background blur from how far the header has moved
 * away and queues a visibility check for every HomeItemView.
 */
package com.brisalio.acoustiguidemobile.views;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.brisalio.acoustiguidemobile.R;
import com.brisalio.acoustiguidemobile.activity.HomeActivity;
import com.brisalio.acoustiguidemobile.data.AMAdModel;
import com.brisalio.acoustiguidemobile.data.AMConfig;
import com.brisalio.acoustiguidemobile.data.AMHomeModel;
import com.brisalio.acoustiguidemobile.data.PermissionUtil;
import com.brisalio.autour.db.Datastore;
import com.brisalio.widget.BlurredImageView;
import com.brisalio.widget.FileImageView;
import com.brisalio.widget.OnScrollListener;
import com.brisalio.widget.ScrollHost;
import com.brisalio.widget.TristanScrollView;

import java.util.ArrayList;
import java.util.List;

public class HomeScrollView extends FrameLayout implements OnScrollListener {
    private FileImageView backgroundImageView;
    private BlurredImageView blurredImageView;
    private FileImageView headerImageView;
    private FrameLayout headerImageContainer;
    private LinearLayout itemsContainer;
    private TristanScrollView scrollView;
    /**
     * False until the header height has been set from the first card. loadItems resets it so the
     * next layout computes the height again.
     */
    private boolean measured;
    /**
     * The last blur level sent to blurredImageView, from 0 for none to 1 for full.
     */
    private float blurAmount = 0.0f;

    public HomeScrollView(Context context) {
        this(context, null);
    }

    public HomeScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.home_scroller_view, this);
        itemsContainer = (LinearLayout)findViewById(R.id.itemsContainer);
        backgroundImageView = (FileImageView)findViewById(R.id.backgroundImageView);
        headerImageView = (FileImageView)findViewById(R.id.headerImageView);
        headerImageContainer = (FrameLayout)findViewById(R.id.headerImageContainer);
        blurredImageView = (BlurredImageView)findViewById(R.id.blurredImageView);
        scrollView = (TristanScrollView)findViewById(R.id.scrollView);
        scrollView.addOnScrollListener(this);

        // The camera-button bottom padding is used only when the scrapbook is enabled, a camera
        // exists and camera permission is granted; otherwise the standard container padding
        // applies.
        if (  AMConfig.isScrapbookEnabled()
                && HomeActivity.isCameraAvailable(context)
                && PermissionUtil.checkSelfPermissions(context, PermissionUtil.Type.Camera) ) {
            itemsContainer.setPadding(itemsContainer.getPaddingLeft(),
                    itemsContainer.getPaddingTop(),
                    itemsContainer.getPaddingRight(),
                    getResources().getDimensionPixelSize(R.dimen.enhanced_camera_button_bottom_padding));
        } else {
            itemsContainer.setPadding(itemsContainer.getPaddingLeft(),
                    itemsContainer.getPaddingTop(),
                    itemsContainer.getPaddingRight(),
                    getResources().getDimensionPixelSize(R.dimen.home_container_padding));
        }
    }

    @Override
    public void onScroll(ScrollHost scroller) {
        // Blur follows the scroll only once the background has a drawable. For example, a header
        // 400 px high with scrollY 100 gives 0.25, scrollY 400 or more gives full blur, and
        // scrollY 0 resets it to none.
        if(backgroundImageView.getDrawable()!=null){
            if (scrollView.getScrollY() == 0 && blurAmount != 0) {
                animateBlur(0.0f);
            } else if(scrollView.getScrollY()>= (headerImageContainer.getHeight())){
                animateBlur(1.0f);
            } else {
                animateBlur(((float)scrollView.getScrollY())/((float) headerImageContainer.getHeight()));
            }
        }
        // The check is posted to this thread's looper, so it runs after the current scroll
        // callback returns.
        Handler handler = new Handler();
        Runnable checkVisibility = new Runnable(){
            @Override
            public void run() {
                final Rect scrollBounds = new Rect();
                scrollView.getDrawingRect(scrollBounds);
                // Starts at child 1, the index onLayout treats as the first card. Only
                // HomeItemView children are checked, so ad views are passed over.
                for (int i=1; i< itemsContainer.getChildCount();i++) {
                    if(itemsContainer.getChildAt(i) instanceof HomeItemView) {
                        HomeItemView child = (HomeItemView) itemsContainer.getChildAt(i);
                        child.checkIfVisible(scrollBounds);
                    }
                }
            }
        };
        handler.post(checkVisibility);
    }

    /**
     * Skips unchanged amounts so that repeated scroll events at the same level don't restart the
     * blur animation.
     */
    private void animateBlur(float amount) {
        if (blurAmount != amount) {
            blurAmount = amount;
            blurredImageView.animateBlur(blurAmount, 0);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Child 1 is read as the first card. With one child or fewer, or once the header is sized,
        // the header is left as it is.
        if (itemsContainer.getChildCount() > 1 && !measured) {
            final View firstItem = itemsContainer.getChildAt(1);
            setHeaderContainerHeight(firstItem.getMeasuredHeight());
        }
        super.onLayout(changed, left, top, right, bottom);
    }

    /**
     * Makes the header fill this view's height minus the first card's height, for example 1920 -
     * 320 = 1600, so the first card starts at the bottom edge. A zero on either side leaves the
     * flag false, so a later layout tries again.
     */
    private void setHeaderContainerHeight(int firstItemHeight) {
        if(firstItemHeight != 0 && this.getMeasuredHeight()!= 0){
            headerImageContainer.getLayoutParams().height = this.getMeasuredHeight() - firstItemHeight;
            measured = true;
        }
    }

    /**
     * Small spacing applies to the start of the list (null) and to link cards without their own
     * image. Ads and all other cards get the larger spacing.
     */
    public boolean isSmallPadding(Object item) {
        boolean smallPadding = false;
        if (!(item instanceof AMAdModel)) {
            AMHomeModel.AMHomeItem _item = (AMHomeModel.AMHomeItem) item;
            smallPadding = _item == null ||
                    ( _item.getType().equals(AMHomeModel.Type.InternalLink) || _item.getType().equals(AMHomeModel.Type.ExternalLink) ) &&
                    _item.byLanguage().getImageId()== null;
        }
        return smallPadding;
    }

    public void loadItems() {
        AMHomeModel model = AMHomeModel.get();
	    backgroundImageView.setFile(Datastore.getFileSupplier(model.byLanguage().getBackgroundImageId()));
	    headerImageView.setFile(Datastore.getFileSupplier(model.byLanguage().getHeadImageId()));

        // Cleared so the next layout resizes the header for the new first card.
        measured = false;

        // The entry placed before the current one; it is null for the first entry, which
        // isSmallPadding treats as small.
        Object previous = null;

	    List<Object> mergedItems = new ArrayList<Object>(model.allItems());	// shallow copy of all items
	    List<AMAdModel> ads = AMAdModel.findAds(AMAdModel.Place.HOME, 0);
	    for(AMAdModel ad : ads){
		    AMAdModel.HomeItem item = (AMAdModel.HomeItem) ad.getItem(AMAdModel.Place.HOME);
		    // Each ad is inserted at its index in the order returned, so later indices are counted
		    // after earlier ads shift the list. An index above the current size places the ad at
		    // the end of the list.
		    mergedItems.add(Math.min(item.index, mergedItems.size()), ad);
	    }

	    for (Object aMergedItem : mergedItems) {
            View view;

		    if(aMergedItem instanceof AMAdModel){
	            AMAdModel adItem = (AMAdModel) aMergedItem;
	            view = new AdView(this.getContext(), adItem,  AMAdModel.Place.HOME, "tour_list", null);
            } else {
	            AMHomeModel.AMHomeItem item = (AMHomeModel.AMHomeItem) aMergedItem;
	            HomeItemView itemView = new HomeItemView(getContext());
	            itemView.setItem(item);
	            view = itemView;
            }

            // The smaller margin applies only when both this entry and the one above take small
            // spacing. For example, two image-less links in a row get home_item_margin, while a
            // tour after a link gets home_item_tour_margin.
            int adjustedMargin = getContext().getResources().getDimensionPixelSize((isSmallPadding(previous) && isSmallPadding(aMergedItem))? R.dimen.home_item_margin : R.dimen.home_item_tour_margin);
            view.setPadding(0, adjustedMargin, 0, 0);

            itemsContainer.addView(view);
            // While the header is unsized, each new view requests a layout so that onLayout runs
            // again once the cards are measured.
            if (!measured) {
                view.requestLayout();
            }
            previous = aMergedItem;
        }
    }
}
