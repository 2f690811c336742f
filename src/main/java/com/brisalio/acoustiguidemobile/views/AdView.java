/*
 * Shows one advertisement image with a themed label, and opens the ad's link when tapped. setAd
 * adapts margins, gravity, padding and background to the placement, then loads the image from the
 * datastore. The view starts GONE and becomes visible only once a local image file exists and has
 * been decoded. Taps go through the static onClick, which opens HtmlActivity for URL hosts listed
 * in HtmlActivity.getUriActions and InAppBrowser for any other host.
 */
package com.brisalio.acoustiguidemobile.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.brisalio.acoustiguidemobile.R;
import com.brisalio.acoustiguidemobile.activity.HtmlActivity;
import com.brisalio.acoustiguidemobile.activity.InAppBrowser;
import com.brisalio.acoustiguidemobile.data.AMAdModel;
import com.brisalio.acoustiguidemobile.data.AMConfig;
import com.brisalio.acoustiguidemobile.theme.AMTheme;
import com.brisalio.acoustiguidemobile.theme.Theme;
import com.brisalio.acoustiguidemobile.theme.ThemedTextView;
import com.brisalio.autour.db.Datastore;
import com.brisalio.util.Util;
import com.brisalio.widget.FileImageView;

import java.io.File;
import java.util.Map;

public class AdView extends FrameLayout implements View.OnClickListener
{
	private AMAdModel ad;
	private FileImageView imageView;
	private ThemedTextView label;
	private LinearLayout adViewContainer;
	/**
	 * Screen name for every theme lookup in setAd. The full constructor assigns it before setAd
	 * runs.
	 */
	private String themeScreen = "";
	/**
	 * Null means no tour context. The value is passed unchanged to HtmlActivity.start.
	 */
	private Long tourId = null;
	
	public AdView(Context context)
	{
		this(context, (AttributeSet)null);
	}
	
	public AdView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context);
	}
	
	/**
	 * themeScreen and tourId are assigned before setAd, because setAd reads themeScreen for its
	 * lookups.
	 */
	public AdView(Context context, AMAdModel ad, AMAdModel.Place place, String themeScreen, Long tourId)
	{
		this(context, (AttributeSet)null);
		this.themeScreen = themeScreen;
		if (tourId != null)
			setTourId(tourId);
		
		setAd(ad, place);
	}
	
	private void init(Context context)
	{
		View.inflate(context, R.layout.ad_view, this);
		imageView = (FileImageView)findViewById(R.id.advertisementImageView);
		label = (ThemedTextView)findViewById(R.id.advertisementTitle);
		adViewContainer = (LinearLayout)findViewById(R.id.adViewContainer);
		this.setOnClickListener(this);
		// Stays hidden until setAd finds a readable image.
		setVisibility(View.GONE);
	}
	
	public void setTourId(long tourId)
	{
		this.tourId = tourId;
	}
	
	public void setAd(AMAdModel ad, AMAdModel.Place place)
	{
		Theme.setThemeScreen(this, themeScreen);
		this.ad = ad;
		
		LinearLayout.LayoutParams imgParams = (LinearLayout.LayoutParams)label.getLayoutParams();
		//distance between the font's top and its ascent line
		Paint.FontMetrics fontMetrics = label.getPaint().getFontMetrics();
		// This is the gap between the font's top line and its ascent line, removed from the
		// label's top margin so the visible glyphs sit at the intended distance. Example: with
		// ascent -18 and top -20 the gap is 2, so the margin shrinks by 2 px.
		int descent = (int)Math.abs(fontMetrics.ascent - fontMetrics.top);
		//subtract that space from the top margin
		imgParams.topMargin = this.getContext().getResources().getDimensionPixelSize(R.dimen.advertisement_top_margin) - descent;
		label.setLayoutParams(imgParams);
		
		if(place == AMAdModel.Place.TOUR_INTRO) {
			label.setGravity(Gravity.RIGHT);
		}
		else {
			label.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		}
		// use grid_cell for the background; no background for stop_list and tour_intro
		Theme.Themable cellTheme = AMTheme.getCurrentTheme().getThemable(themeScreen, "grid_cell");
		// The grid_cell background is used only for placements other than STOP_LIST and
		// TOUR_INTRO, where resource 0 clears the background instead.
		Integer backgroundId = cellTheme.image.get("background");
		int bgId = backgroundId.intValue();
		imageView.setBackgroundResource(place.equals(AMAdModel.Place.STOP_LIST) || place.equals(AMAdModel.Place.TOUR_INTRO) ? 0 : bgId);
		
		if(place.equals(AMAdModel.Place.STOP_SALON)) {
			// getDimension returns a float, which is truncated to whole pixels, and the same value
			// is applied on all four sides.
			int padding = (int)getContext().getResources().getDimension(R.dimen.tour_salon_half_padding);
			adViewContainer.setPadding(padding, padding, padding, padding);
		}
		else if(place == AMAdModel.Place.HOME) {
			FrameLayout.LayoutParams params = (LayoutParams)adViewContainer.getLayoutParams();
			params.gravity = Gravity.CENTER;
			params.height = LayoutParams.WRAP_CONTENT;
			adViewContainer.setLayoutParams(params);
			AMConfig.TourCardTypes cardType = AMConfig.TourCardTypes.fromString(AMConfig.getTourCardType());
			
			if(!cardType.equals(AMConfig.TourCardTypes.FULL_SCREEN)) {
				if(cardType.equals(AMConfig.TourCardTypes.POSTER_WITHOUT_BANNER)) {
				}
			}
			
			// Only FULL_SCREEN, POSTER_WITHOUT_BANNER and NO_CARD change anything here; any other
			// card type keeps the layout set above.
			switch(cardType) {
				case FULL_SCREEN:
				case POSTER_WITHOUT_BANNER:
					imageView.setGravity(Gravity.BOTTOM);
					break;
					
				case NO_CARD:
					// setId re-resolves the label's theme at once, so the label switches to the
					// advertisement_alt styling immediately.
					label.getThemer().setId("advertisement_alt");
					int homeContainerPadding = getContext().getResources().getDimensionPixelSize(R.dimen.home_container_padding);
					adViewContainer.setPadding(homeContainerPadding, 0, homeContainerPadding, 0);
					break;
			}
		}
		
		// An image is attempted only for an item with a positive image_id. The supplier is handed
		// to the FileImageView, and the bitmap is also decoded directly when the file is already
		// on disk.
		AMAdModel.Item item = ad.getItem(place);
		if(item != null && item.image_id > 0) {
			imageView.setFile(Datastore.getFileSupplier(item.image_id));
			
			File file = Datastore.getFile(item.image_id);
			if(file != null && file.exists()) {
				Bitmap imageBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
				imageView.setImageBitmap(imageBitmap);
				// This is the only place the view becomes visible. With no item, no image id, or
				// no local file, it stays GONE from init.
				setVisibility(View.VISIBLE);
			}
		}
	}
	
	public void onClick(View v)
	{
		onClick(getContext(), ad, tourId);
	}
    
    /**
     * Static, so the same link handling can run without an AdView instance. A null model, a
     * missing language entry, or an empty URL does nothing.
     */
    public static void onClick(Context context, AMAdModel adModel, Long tourId)
    {
    	if (adModel != null)
    	{
    		AMAdModel.ByLanguage adLanguageData = Util.byLanguage(adModel.i18n);
    		if (adLanguageData != null && !TextUtils.isEmpty(adLanguageData.url))
    		{
    			Uri url = Uri.parse(adLanguageData.url);
    			Map<String, HtmlActivity.Style> hiddenWebviewFragments = HtmlActivity.getUriActions();
    			if (hiddenWebviewFragments.containsKey(url.getHost()))
    			{
    				String path = url.getPath();
    				// Strips the leading slash. For example, a registered host with path "/items"
    				// gives the table "items", and an empty path gives an empty table.
    				String table = TextUtils.isEmpty(path) ? "" : path.substring(1);
    				HtmlActivity.start(context, "", table, hiddenWebviewFragments.get(url.getHost()), tourId, null);
    			}
    			else
    				InAppBrowser.start(context, adLanguageData.url);
    		}
    	}
    }
}
