/*
 * Renders one home-list card from an AMHomeItem and reacts to taps on it. setItem stores the item
 * and runs update, which picks the title, subtitle, image or tour colour and an optional download
 * indicator by item type, then sizes the padding from font metrics. For text, update prefers the
 * item's own localized strings and falls back to the linked tour's or stop's. onClick uses the
 * same item to open a browser, an HTML page, a stop, a quiz or a tour screen, checking download
 * and purchase state first. A parent scroll view calls checkIfVisible with its visible rectangle,
 * and the visible flag records whether a tour card is fully on screen so the viewed-card event is
 * logged once each time the card appears.
 */
package com.brisalio.acoustiguidemobile.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.Html;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.flurry.android.FlurryAgent;
import com.google.common.collect.ImmutableMap;
import com.brisalio.acoustiguidemobile.R;
import com.brisalio.acoustiguidemobile.activity.HomeActivity;
import com.brisalio.acoustiguidemobile.activity.HtmlActivity;
import com.brisalio.acoustiguidemobile.activity.InAppBrowser;
import com.brisalio.acoustiguidemobile.activity.QuizActivity;
import com.brisalio.acoustiguidemobile.activity.TourActivity;
import com.brisalio.acoustiguidemobile.activity.TourIntroActivity;
import com.brisalio.acoustiguidemobile.data.AMHomeModel;
import com.brisalio.acoustiguidemobile.data.Flurry;
import com.brisalio.acoustiguidemobile.data.TourData;
import com.brisalio.acoustiguidemobile.theme.ThemedImageView;
import com.brisalio.acoustiguidemobile.theme.ThemedLinearLayout;
import com.brisalio.acoustiguidemobile.theme.ThemedTextView;
import com.brisalio.autour.AutourApp;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.FileVersion;
import com.brisalio.autour.db.Stop;
import com.brisalio.autour.db.Tour;
import com.brisalio.network.DownloadSet;
import com.brisalio.util.StringUtils;
import com.brisalio.util.Util;
import com.brisalio.widget.FileImageView;

/**
 * The card is its own click listener. The item must be set through setItem before checkIfVisible,
 * logEvent or the layout helpers run, since they dereference it without a null check.
 */
public class HomeItemView extends FrameLayout implements View.OnClickListener {
	private ThemedLinearLayout infoContainer;
    private ThemedTextView itemTitle;
    private ThemedTextView itemSubtitle;
    private ThemedImageView nextButton;
    private FileImageView itemImage;
    private FrameLayout imageContainer;
    private ThemedTextView advertisementTitle;
    private LinearLayout textContainer;
    /**
     * True while a tour card was fully inside the last scroll bounds checked. It starts false, so
     * the first check that finds the card fully visible logs an event.
     */
    private boolean visible;

    private AMHomeModel.AMHomeItem item;

    public HomeItemView(Context context) {
        this(context, null);
    }

    public HomeItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Inflates the card layout into this frame; the findViewById lookups below rely on those
        // ids existing in it.
        inflate(context, R.layout.home_item_view, this);
        infoContainer= (ThemedLinearLayout) findViewById(R.id.infoContainer);
        itemTitle = (ThemedTextView) findViewById(R.id.itemTitle);
        itemSubtitle = (ThemedTextView) findViewById(R.id.itemSubtitle);
        nextButton = (ThemedImageView) findViewById(R.id.nextButton);
        itemImage = (FileImageView) findViewById(R.id.itemImage);
        imageContainer= (FrameLayout) findViewById(R.id.imageContainer);
        advertisementTitle = (ThemedTextView) findViewById(R.id.advertisementTitle);
        textContainer = (LinearLayout) findViewById(R.id.textContainer);
        visible = false;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    /**
     * Stores the item and fills the card at once; update reads the item, so it must be non-null.
     */
    public void setItem(AMHomeModel.AMHomeItem item) {
        this.item = item;
        update();
    }

    /**
     * Receives the scroll view's drawing rectangle, and only Tour items that have a tour take
     * part. The card's span from getY to getY plus height must lie inside the bounds. For example,
     * bounds 0 to 800 and a card at y 700 with height 200 give a bottom of 900, so the card is not
     * visible. The event fires only on a change from not visible to visible, so repeated scrolls
     * while the card stays on screen log nothing.
     */
    public void checkIfVisible(Rect scrollBounds) {
	    if(this.item.getType().equals(AMHomeModel.Type.Tour) && this.item.getTour()!=null) {
		    // only fully visible tour cards count as viewed
		    Boolean isVisible = false;
		    float top = this.getY();
		    float bottom = this.getY() + this.getHeight();
		    if (scrollBounds.top <= top && scrollBounds.bottom >= bottom) {
			    isVisible = true;
		    }
		    if(isVisible!= visible){
			    visible = isVisible;
			    if(visible){
				    logEvent();
			    }
		    }
	    }
    }

	/**
	 * Logs the viewed-card analytics event with the tour uid, a title and the current language.
	 * The title prefers the item's localized title and falls back to the tour's. A null title
	 * becomes an empty string because ImmutableMap rejects null values.
	 */
	private void logEvent() {
		Tour tour = item.getTour();
		Tour.TourByLanguage i18n = Util.byLanguage(item.getTour().i18n);
		String title = item.byLanguage().getTitle() != null ?
		               item.byLanguage().getTitle() :
		               i18n != null ?
		               i18n.title :
		               null;


		ImmutableMap<String,String> params =
				new ImmutableMap.Builder<String, String>()
						.put(Flurry.FLURRY_EVENT_TOUR_NO_CARDS_VIEWED_PARAM_ID, String.valueOf(tour.uid))
						.put(Flurry.FLURRY_EVENT_TOUR_NO_CARDS_VIEWED_PARAM_NAME, TextUtils.isEmpty(title) ? "" : title)
						.put(Flurry.FLURRY_EVENT_TOUR_NO_CARDS_VIEWED_PARAM_LANGUAGE,Datastore.get_language()).build();
		FlurryAgent.logEvent(Flurry.FLURRY_EVENT_TOUR_NO_CARDS_VIEWED,params);
	}

	/**
	 * Switches title and subtitle to the alternate theme ids. update uses this for link cards with
	 * an image, for every tour card, and for stop cards that have a tour or a subtitle.
	 */
	private void setAltTheme() {
		itemTitle.getThemer().setId("home_item_title_alt");
		itemSubtitle.getThemer().setId("home_item_subtitle_alt");
	}

	/**
	 * Returns true for every Tour item, for any item with its own image id, and for a Stop whose
	 * tour TourData finds. The result only selects the padding dimensions in adjustPadding.
	 */
	private boolean isShowingImage() {
        boolean image = item.getType().equals(AMHomeModel.Type.Tour) ||
                item.byLanguage().getImageId()!=null;
        if (!image && item.getType().equals(AMHomeModel.Type.Stop)) {
            Stop stop = item.getStop();
            Tour tour = TourData.tourByStop(stop);
            if (tour != null) {
                image = true;
            }
        }
        return image;
    }

    /**
     * Pads the text so that the visible glyphs, rather than the font's extra top and bottom space,
     * sit the chosen distance from the card edges. It must run after the title and subtitle text
     * are set, because it checks whether the subtitle is empty.
     */
    private void adjustPadding() {
        Paint.FontMetrics titleMetrics = itemTitle.getPaint().getFontMetrics();
        // With no subtitle the title is the last line, so its metrics also drive the bottom
        // spacing.
        Paint.FontMetrics subtitleMetrics = TextUtils.isEmpty(itemSubtitle.getText()) ? titleMetrics : itemSubtitle.getPaint().getFontMetrics();

        int leftPadding = getContext().getResources().getDimensionPixelSize( isShowingImage() ? R.dimen.home_item_left_padding : R.dimen.home_item_non_image_left_padding);
        // The compact vertical padding is used only for a card with neither an image nor a
        // subtitle.
        int verticalPadding = getContext().getResources().getDimensionPixelSize(!isShowingImage() && TextUtils.isEmpty(itemSubtitle.getText()) ? R.dimen.home_item_non_image_vertical_padding : R.dimen.home_item_vertical_padding);
        // top and ascent are negative, with top at or above ascent, so ascent minus top is the
        // font's extra headroom. For example, verticalPadding 16, ascent -20 and top -22 give 16 -
        // 2 = 14.
        int textPaddingTop = verticalPadding - (int)Math.ceil(Math.abs(titleMetrics.ascent - titleMetrics.top));
        // Removes the space below the baseline; for example, a bottom of 5 with verticalPadding 16
        // leaves 11.
        int textPaddingBottom = verticalPadding - (int)Math.abs(subtitleMetrics.bottom);

        textContainer.setPadding(leftPadding, textPaddingTop, leftPadding, textPaddingBottom);

        // The gap between title and subtitle is verticalPadding minus the subtitle's headroom and
        // the title's bottom, for example 16 - 2 - 5 = 9.
        if (!TextUtils.isEmpty(itemSubtitle.getText())) {
            int spacing = verticalPadding
                    - (int)Math.abs(subtitleMetrics.ascent - subtitleMetrics.top)
                    - (int)Math.abs(titleMetrics.bottom);
            itemSubtitle.setPadding(0, spacing, 0, 0);
        }
    }

    /**
     * Fills the card for the current item by type, then sets the text, the subtitle visibility and
     * the padding in that order. If neither the item nor its tour or stop supplies a title or
     * subtitle, the views keep the text they already hold.
     */
    private void update() {
	    String title = null;
	    String subTitle = null;
	    // The item's own image id. Null means the card may fall back to the tour's or stop's
	    // image.
	    Long imageId = item.byLanguage().getImageId();
	    Tour tour;
        switch (this.item.getType()) {
            case InternalLink:
            case ExternalLink:
                title = this.item.byLanguage().getTitle();
                subTitle = this.item.byLanguage().getSubtitle();
	            // Link cards show an image, and switch to the alternate theme, only when the item
	            // has its own image.
	            if (imageId!= null) {
		            setAltTheme();
                    imageContainer.setVisibility(VISIBLE);
                    itemImage.setFile(Datastore.getFileSupplier(imageId));
                }
                break;

            case Tour:
	            setAltTheme();
                tour = this.item.getTour();
                // A tour without a localized entry leaves the card with no text, image or download
                // indicator from this branch.
                if(tour!=null && Util.byLanguage(tour.i18n)!=null){
                    Tour.TourByLanguage i18n = Util.byLanguage(tour.i18n);
	                title = item.byLanguage().getTitle() != null ? item.byLanguage().getTitle() : i18n != null ? i18n.title : null;
	                subTitle = item.byLanguage().getSubtitle() != null ? item.byLanguage().getSubtitle() : i18n!= null ? i18n.subtitle : null;

                    imageContainer.setVisibility(VISIBLE);
                    // A tour imageId of 0 means no image, so with no item image either, the card
                    // is filled with the tour's colour.
                    if(imageId == null && tour.imageId == 0){
                        itemImage.setBackgroundColor(TourData.tourColorByTour(tour));
                    } else {
                        itemImage.setFile(Datastore.getFileSupplier( imageId!= null ? imageId : tour.imageId));
                    }

                    // Adds a card-style download indicator at the top right of the image area. It
                    // stays hidden unless the tour still needs a download or a purchase.
                    TourDownloadIndicatorWithLabel downloadButton = new TourDownloadIndicatorWithLabel(this.getContext(), tour, "tour_list", false, true, TourDownloadIndicatorWithLabel.Type.TYPE_CARD);
                    downloadButton.setVisibility((TourData.isTourNeedDownload(tour) || TourData.isTourNeedPurchase(tour))? VISIBLE : GONE);
                    FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    layoutParams.gravity = Gravity.RIGHT | Gravity.TOP;
                    int p= getContext().getResources().getDimensionPixelSize(R.dimen.download_button_padding);
                    layoutParams.setMargins(p,p,p,p);
                    downloadButton.setLayoutParams(layoutParams);
                    imageContainer.addView(downloadButton);
                }
                break;

            case Stop:
	            Stop stop = item.getStop();
                tour = TourData.tourByStop(stop);
	            if(tour!= null) {
		            setAltTheme();
	            }
                if(stop!=null && Util.byLanguage(stop.i18n)!=null){
                    Stop.StopByLanguage i18n = Util.byLanguage(stop.i18n);
                    // A value of 0 means the stop has no image, which the checks below rely on.
                    long stopImageId = StopGridView.getFirstAvilableImageIdForStop(stop);
	                title = item.byLanguage().getTitle() != null ? item.byLanguage().getTitle() : i18n != null ? i18n.title : null;
	                subTitle = item.byLanguage().getSubtitle() != null ? item.byLanguage().getSubtitle() : i18n!= null ? i18n.subtitle : null;
                    if(!TextUtils.isEmpty(subTitle)){
                        setAltTheme();
                    }
	                // The image area appears if any source exists. It uses the item image first,
	                // then the stop image, and falls back to the tour colour when only the tour is
	                // known.
	                if(imageId!= null || stopImageId!= 0 || tour!=null){
		                imageContainer.setVisibility(VISIBLE);
		                if(imageId == null && stopImageId == 0){
			                itemImage.setBackgroundColor(TourData.tourColorByTour(tour));
		                } else {
			                itemImage.setFile(Datastore.getFileSupplier( imageId != null ? imageId : stopImageId));
		                }
	                }
                    if(tour != null){
                        TourDownloadIndicatorWithLabel downloadButton = new TourDownloadIndicatorWithLabel(this.getContext(), tour, "tour_list", false, true,TourDownloadIndicatorWithLabel.Type.TYPE_CARD);
                        downloadButton.setVisibility((TourData.isTourNeedDownload(tour) || TourData.isTourNeedPurchase(tour))? VISIBLE : GONE);
                        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        layoutParams.gravity = Gravity.RIGHT | Gravity.TOP;
                        int p= getContext().getResources().getDimensionPixelSize(R.dimen.download_button_padding);
                        layoutParams.setMargins(p,p,p,p);
                        downloadButton.setLayoutParams(layoutParams);
                        imageContainer.addView(downloadButton);
                    }
                }
                break;

            case Advertisement:
                imageId = item.byLanguage().getImageId();
                // An ad card shows only its image, at natural height with side padding and fitted
                // scaling, plus the ad label; the title and subtitle area is hidden. Without an
                // image, the card is left unchanged.
                if(imageId!= null) {
                    imageContainer.setVisibility(VISIBLE);
                    advertisementTitle.setVisibility(VISIBLE);
                    infoContainer.setVisibility(GONE);
	                itemImage.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
	                int extraPadding = getContext().getResources().getDimensionPixelSize(R.dimen.home_container_padding);
	                itemImage.setPadding(extraPadding, 0, extraPadding, 0);
                    itemImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    itemImage.setFile(Datastore.getFileSupplier(imageId));
                }
                break;
        }
        // Empty strings are skipped, so the views are only overwritten when there is real text.
        if (!TextUtils.isEmpty(title)) {
	        CharSequence text = StringUtils.stringWithDirectionalMark(title);
            itemTitle.setHtml(text != null ? text.toString() : null);
        }
        if (!TextUtils.isEmpty(subTitle)) {
	        CharSequence text = StringUtils.stringWithDirectionalMark(subTitle);
            itemSubtitle.setHtml(text != null ? text.toString() : null);
        }

        // Checks the view's current text rather than subTitle, then hides the subtitle line when
        // that text is empty.
        itemSubtitle.setVisibility(TextUtils.isEmpty(itemSubtitle.getText()) ? GONE : VISIBLE);

        // Runs last because it reads the text just set.
        adjustPadding();

        setOnClickListener(this);
    }

    /**
     * Does nothing until an item is set, then routes by type. The tour and stop are read once up
     * front, and either may be null.
     */
    @Override
    public void onClick(View v) {
        if (item != null) {
	        Tour tour = this.item.getTour();
	        Stop stop = this.item.getStop();
            switch (this.item.getType()) {
                case InternalLink:
                case ExternalLink:
                case Advertisement:
	                String url = item.byLanguage().getExternalUrl();
	                FileVersion html = item.byLanguage().getInternalHtml();
                    // An external URL wins over internal HTML; with neither, the tap does nothing.
                    if (!TextUtils.isEmpty(url)) {
                        InAppBrowser.start(this.getContext(), url);
                    }
                    else if(html != null) {
                        // The title goes through Html.fromHtml so the screen receives plain text
                        // without markup.
                        HtmlActivity.start(getContext(), item.byLanguage().getTitle() != null ? Html.fromHtml(item.byLanguage().getTitle()).toString() : "", html.name,
			                    item.getStyle(), tour != null ? tour.uid : null, stop != null ? stop.uid : null);
                    }
                    break;

                case Stop:
                    // Starts true so that a stop with no tour opens directly. A missing download
                    // set also counts as complete.
                    boolean tourDownloadStatus = true;
                    if(tour != null){
                        DownloadSet downloadSet = AutourApp.getTourDownloader().getDownloadSet(tour.uid, Datastore.get_language());
                        tourDownloadStatus = downloadSet == null || downloadSet.isDownloadComplete();
                    }
                    // If the tour's download is unfinished, the tour intro opens for a result with
                    // request code 1 instead of the stop. The cast requires the view's context to
                    // be an Activity.
                    if(!tourDownloadStatus){
                        Intent intent = new Intent(getContext(), TourIntroActivity.class);
                        intent.putExtra("tourid", tour.uid);
                        ((Activity)getContext()).startActivityForResult(intent, 1);
                    }
                    else if (stop != null){
                        HomeActivity.goToStop(getContext(), stop.uid, tour == null ? null : tour.uid);
                    }

                    break;

                // A tour card goes to the intro when its download is unfinished or it needs a
                // purchase; otherwise the target depends on the tour's item count.
                case Tour:
                    if(tour != null){
                        DownloadSet downloadSet = AutourApp.getTourDownloader().getDownloadSet(tour.uid, Datastore.get_language());
                        boolean downloadComplete = downloadSet == null || downloadSet.isDownloadComplete();
	                    boolean needPurchase = TourData.isTourNeedPurchase(tour);
                        Intent intent = new Intent();
                        if (!downloadComplete || needPurchase) {
                            intent.setClass(getContext(),TourIntroActivity.class);
                        } else {
	                        // With 0 items, a tour that has stops opens the tour screen and one
	                        // without stops opens the intro. With 1 item, a tour with no stops and
	                        // a first quiz id above 0 opens the quiz, otherwise the intro; in both
	                        // 1-item cases the quiz id is stored as an extra and as the current
	                        // quiz. Any other count opens the intro.
	                        switch (TourData.getNumberOfItems(tour.uid)) {
		                        case 0:
			                        if (TourData.getTourStopID(tour).size() == 0){
			                            intent.setClass(getContext(), TourIntroActivity.class);
			                        } else {
			                            intent.setClass(getContext(), TourActivity.class);
			                        }
			                        break;
		                        case 1:
			                        long firstQuizId = TourData.getFirstQuizId(tour.uid);
			                        if (TourData.getTourStopID(tour).size() == 0 && firstQuizId > 0) {
			                            intent.setClass(getContext(), QuizActivity.class);
			                        } else {
			                            intent.setClass(getContext(), TourIntroActivity.class);
			                        }
			                        intent.putExtra("quiz_id", firstQuizId);
			                        TourData.setCurrentQuiz(firstQuizId);
			                        break;
		                        default:
			                        intent.setClass(getContext(), TourIntroActivity.class);
			                        break;
	                        }
                        }

                        intent.putExtra("tourid", tour.uid);
                        // Only an unfinished download starts the screen for a result with request
                        // code 1, which needs an Activity context.
                        if(downloadComplete){
                            this.getContext().startActivity(intent);
                        }
                        else{
                            ((Activity)this.getContext()).startActivityForResult(intent, 1);
                        }
                        // Tapping a card counted as visible logs the viewed event again and clears
                        // the flag. The next scroll check that finds the card fully visible then
                        // logs once more.
                        if (visible) {
                            visible = false;
                            logEvent();
                        }
                    }
                    break;
            }
        }
    }
}
