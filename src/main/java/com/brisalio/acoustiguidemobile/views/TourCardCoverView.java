/*
 * Builds one card for a home screen list, showing either an advertisement model or a home item
 * (tour, stop, internal or external link, or advertisement item). Each constructor inflates the
 * layout and reads the configured card type, then updateLayout fills in the image, text, outer
 * padding and banner for whichever model is set. The card type (full screen, poster with banner,
 * poster without banner) decides padding, banner height and placement, and how the cover image is
 * sized. Only home item cards get a click listener. On a click, onClick opens tour, quiz, stop,
 * browser or HTML screens, and for tours it checks download and purchase state first.
 */
package com.brisalio.acoustiguidemobile.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.brisalio.acoustiguidemobile.R;
import com.brisalio.acoustiguidemobile.activity.HomeActivity;
import com.brisalio.acoustiguidemobile.activity.HtmlActivity;
import com.brisalio.acoustiguidemobile.activity.InAppBrowser;
import com.brisalio.acoustiguidemobile.activity.QuizActivity;
import com.brisalio.acoustiguidemobile.activity.TourActivity;
import com.brisalio.acoustiguidemobile.activity.TourIntroActivity;
import com.brisalio.acoustiguidemobile.data.AMAdModel;
import com.brisalio.acoustiguidemobile.data.AMConfig;
import com.brisalio.acoustiguidemobile.data.AMHomeModel;
import com.brisalio.acoustiguidemobile.data.TourData;
import com.brisalio.acoustiguidemobile.theme.AMTheme;
import com.brisalio.acoustiguidemobile.theme.Theme;
import com.brisalio.acoustiguidemobile.theme.ThemedTextView;
import com.brisalio.autour.AutourApp;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.FileVersion;
import com.brisalio.autour.db.Stop;
import com.brisalio.autour.db.Tour;
import com.brisalio.network.DownloadSet;
import com.brisalio.util.Platform;
import com.brisalio.util.StringUtils;
import com.brisalio.util.Util;
import com.brisalio.widget.FileImageView;

public class TourCardCoverView extends FrameLayout implements View.OnClickListener {
	/**
	 * When set to true, each card gets a random half-transparent background from debugColor, so
	 * card bounds can be seen while laying out.
	 */
	static final boolean debugColors = false;
	
	/**
	 * tour and stop are copied from item in updateLayout, and updateImage and updateText read them
	 * later. Both stay null for ad cards.
	 */
	private Tour tour = null;
	private Stop stop = null;
	private AMHomeModel.AMHomeItem item = null;
	private AMAdModel ad = null;
	/**
	 * Read once in initLayout. Every later layout method branches on it.
	 */
	private AMConfig.TourCardTypes tourCardType;
	private LinearLayout banner;
	private ThemedTextView title;
	private ThemedTextView subtitle;
	private ThemedTextView advertisementTitle;
	private FileImageView coverImage;
	private FrameLayout coverImageContainer;
	
	/**
	 * item and ad both stay null here, so updateLayout changes nothing and the card stays the bare
	 * inflated layout with no click listener.
	 */
	public TourCardCoverView(Context context) {
		super(context);
		initLayout();
		updateLayout();
	}
	
	public TourCardCoverView(Context context, AMHomeModel.AMHomeItem item) {
		super(context);
		this.item = item;
		initLayout();
		updateLayout();
	}
	
	public TourCardCoverView(Context context, AMAdModel ad) {
		super(context);
		this.ad = ad;
		initLayout();
		updateLayout();
	}
	
	/**
	 * Must run before updateLayout, which reads these views and tourCardType. coverImage and
	 * coverImageContainer are looked up later, in updateImage.
	 */
	private void initLayout() {
		inflate(getContext(), R.layout.tour_card_cover_view, this);
		tourCardType = AMConfig.TourCardTypes.fromString(AMConfig.getTourCardType());
		banner = (LinearLayout) findViewById(R.id.banner);
		title = (ThemedTextView) findViewById(R.id.title);
		subtitle = (ThemedTextView) findViewById(R.id.subtitle);
		advertisementTitle = (ThemedTextView) findViewById(R.id.advertisementTitle);
	}
	
	/**
	 * The ad branch skips the text and banner setup and adds no click listener. In the item
	 * branch, tour and stop must be assigned before updateImage and updateText. updateImage must
	 * also run before updateBannerLayout-dependent code reads coverImageContainer through
	 * updateImageLayout.
	 */
	private void updateLayout() {
		if (ad != null) {
			setClipToPadding(false);
			// Stores the model on the tag view so it can be read back from the view hierarchy by
			// its tag.
			findViewById(R.id.tag).setTag(ad);
			updateImage();
			updateOuterPadding();
			updateDebugColors();
		} else if (item != null) {
			tour = item.getTour();
	        stop = item.getStop();
			setClipToPadding(false);
			findViewById(R.id.tag).setTag(item);
			updateImage();
			updateText();
			updateOuterPadding();
			updateBannerLayout();
			updateDebugColors();
			setOnClickListener(this);
		}
	}
	
	/**
	 * Math.random() is in [0,1), so each channel falls in 127..254 and the colour is light. Alpha
	 * 0x7F is about half opacity. For example, r=200, g=127, b=254 gives 0x7FC87FFE.
	 */
	private int debugColor() {
		int r = (int)(Math.random() * 128) + 127;
		int g = (int)(Math.random() * 128) + 127;
		int b = (int)(Math.random() * 128) + 127;
		return 0x7F000000 | (r << 16) | (g << 8) | b;
	}
	
	/**
	 * In full screen mode only advertisements (an ad model or an item of type Advertisement) get
	 * padding, and other cards keep zero on every side. Both poster modes always pad. getDimension
	 * returns float pixels, and the int cast drops the fraction.
	 */
	private void updateOuterPadding() {
		int up = 0;
		int down = 0;
		int sides = 0;
		
		switch (tourCardType) {
		case FULL_SCREEN:
			if (ad != null || (item != null && item.getType().equals(AMHomeModel.Type.Advertisement))) {
				up = (int) getResources().getDimension(R.dimen.tour_card_full_screen_advertisement_up_margin);
			}

			if (ad != null || (item != null && item.getType().equals(AMHomeModel.Type.Advertisement))) {
				down = (int) getResources().getDimension(R.dimen.tour_card_full_screen_advertisement_bottom_margin);
			}
			
			if (ad != null || (item != null && item.getType().equals(AMHomeModel.Type.Advertisement))) {
				sides = (int) getResources().getDimension(R.dimen.tour_card_full_screen_advertisement_right_left_margin);
			}
    	    break;
		case POSTER_WITH_BANNER:
			up = (int) getResources().getDimension(R.dimen.tour_card_poster_with_banner_up_margin);
			down = (int) getResources().getDimension(R.dimen.tour_card_poster_with_banner_bottom_margin);
			sides = (int) getResources().getDimension(R.dimen.tour_card_poster_with_banner_right_left_margin);
    	    break;
		case POSTER_WITHOUT_BANNER:
			up = (int) getResources().getDimension(R.dimen.tour_card_poster_without_banner_up_margin);
			down = (int) getResources().getDimension(R.dimen.tour_card_poster_without_banner_bottom_margin);
			sides = (int) getResources().getDimension(R.dimen.tour_card_poster_without_banner_right_left_margin);
    	    break;
		default:
			break;
		}

		// The padding goes on the inner wrapper rather than on this view, and clipping was turned
		// off in updateLayout.
		findViewById(R.id.paddingWrapper).setPadding(sides, up, sides, down);
	}

    /**
     * bannerHeight holds a dimension resource id, not pixels, and is converted at the LayoutParams
     * step. Poster-with-banner cards pin the banner to the bottom and pick the height from the
     * font size. This casts the context to HomeActivity, so the card must live there in that mode.
     * Every other mode centres the banner at the default height.
     */
    private void updateBannerLayout() {
	    if (item != null) {
			updateBannerBackgroundColor();
			int bannerHeight = R.dimen.cover_flow_banner_height;
			int rule = RelativeLayout.CENTER_IN_PARENT;
	    	if (tourCardType == AMConfig.TourCardTypes.POSTER_WITH_BANNER) {
				rule = RelativeLayout.ALIGN_PARENT_BOTTOM;

                Context context = getContext();
				switch (((HomeActivity) context).getFontSize()) {
					case LARGE:
						bannerHeight = R.dimen.cover_flow_banner_height_large_font;
						break;
					case MEDIUM:
						bannerHeight = R.dimen.cover_flow_banner_height_medium_font;
					    break;
					default:
				    	break;
				}
	    	}

            RelativeLayout.LayoutParams bannerFrame = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(bannerHeight));
            bannerFrame.addRule(rule);
            banner.setLayoutParams(bannerFrame);

	    	// In full screen mode the subtitle container wraps its content with no weight, and the
	    	// text container loses its padding. On tablets, the two side padding views each take
	    	// weight 1 of the leftover width, which centres the content.
	    	if (tourCardType == AMConfig.TourCardTypes.FULL_SCREEN) {
	    		int height = LinearLayout.LayoutParams.WRAP_CONTENT;
	    		int weight = 0;
	    		LinearLayout subTitleContainer = (LinearLayout) findViewById(R.id.subtitle_container);
	    		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) subTitleContainer.getLayoutParams();
	    		params.height = height;
	    		params.weight = weight;
	    		findViewById(R.id.text_container).setPadding(0, 0, 0, 0);
	    		if (Platform.isTabletDevice(getContext())) {
	    			findViewById(R.id.left_padding_view).setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
	    			findViewById(R.id.right_padding_view).setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
	    		}
	    	}
	    }
    }
    
	/**
	 * The base colour comes from the tour's colour, or from the theme's card background when there
	 * is no tour. The banner is hidden for poster-without-banner cards and advertisement items.
	 * Otherwise the alpha byte is replaced: 0xF2 (242/255, about 95% opaque) in full screen mode,
	 * and fully opaque elsewhere.
	 */
	private void updateBannerBackgroundColor() {
        if (item != null) {
			Theme.Themable homeItemCard = AMTheme.getCurrentTheme().getThemable("tour_list", "home_item_card");
			int transparentColor = 0xF2000000;
	
			int color;
	        if (tour != null) {
	        	color = TourData.tourColorByTour(tour);
			} else {
	        	color = homeItemCard.color.get("background");
          	}
        	
	        if (tourCardType == AMConfig.TourCardTypes.POSTER_WITHOUT_BANNER || item.getType().equals(AMHomeModel.Type.Advertisement)) {
				banner.setVisibility(View.GONE);
	        } else {
	        	color &= 0x00FFFFFF;
	        	color |= (tourCardType == AMConfig.TourCardTypes.FULL_SCREEN) ? transparentColor : 0xFF000000;
	    		banner.setBackgroundColor(color);        	
	        }

	        // The dark-colour check looks only at RGB, so it also runs when the banner is hidden.
	        // Each channel must be below 0.2 of 255 (under 51). For example, 0x202020 gives 32/255
	        // ≈ 0.125 per channel, so the subtitle switches to mid grey.
	        if ((((color) & 0x000000FF) / 255.0f) < 0.2f &&
	        	(((color) & 0x0000FF00) >> 8) / 255.0f < 0.2f &&
	        	(((color) & 0x00FF0000) >> 16) / 255.0f < 0.2f) {
	        	subtitle.setTextColor(0xFF4C4C4C);
	        }
        }
    }

	private void updateText() {
        if (item != null) {
			// Full screen cards show the download area and put the indicator in its button
			// container. They fall back to the regular container when the layout has no fullscreen
			// one.
			ViewGroup buttonContainer = (ViewGroup) findViewById(R.id.buttonContainer);
	  		switch (tourCardType) {
	  		case FULL_SCREEN:
	  		    findViewById(R.id.fullscreen_download_container).setVisibility(View.VISIBLE);
	  		    buttonContainer = (ViewGroup) findViewById(R.id.fullscreenButtonContainer);
	  		    if (buttonContainer == null) {
	      		    buttonContainer = (ViewGroup) findViewById(R.id.buttonContainer);	  		    	
	  		    }        
	    	    break;
	  		default:
	  		    break;
	  		}
	    	
	        // Tour cards prefer the item's own localized title and subtitle over the tour's. The
	        // shown text gets a directional mark, while the content description keeps the plain
	        // text. The download indicator is visible only when the tour still needs a download or
	        // a purchase.
	        switch (item.getType()) {
	    	case Tour: {
	    		if (tour != null) {
		    	    Tour.TourByLanguage tourByLanguage = Util.byLanguage(tour.i18n);
		            title.setText(item.byLanguage().getTitle() != null ?
		    	    		StringUtils.stringWithDirectionalMark(item.byLanguage().getTitle()) :
		    	    		tourByLanguage != null ? StringUtils.stringWithDirectionalMark(tourByLanguage.title) : null);
		            title.setContentDescription(item.byLanguage().getTitle() != null ? item.byLanguage().getTitle() : tourByLanguage != null ? tourByLanguage.title : null);

		            subtitle.setText(item.byLanguage().getSubtitle() != null ?
		    	    	StringUtils.stringWithDirectionalMark(item.byLanguage().getSubtitle()) :
		    	    	tourByLanguage != null ? StringUtils.stringWithDirectionalMark(tourByLanguage.subtitle) : null);
		        	subtitle.setContentDescription(item.byLanguage().getSubtitle() != null ? item.byLanguage().getSubtitle() : tourByLanguage != null ? tourByLanguage.subtitle : null);
		        	
		        	TourDownloadIndicatorWithLabel indicator = new TourDownloadIndicatorWithLabel(getContext(),
		        			tour, "tour_list", false, true, TourDownloadIndicatorWithLabel.Type.TYPE_CARD);
		    	    indicator.setVisibility(TourData.isTourNeedDownload(tour) || TourData.isTourNeedPurchase(tour) ? View.VISIBLE : View.GONE);
		        	buttonContainer.addView(indicator);
		        	break;
	    		}
	    		// without a tour, fall through to the stop presentation
	    	}
	    	// Also reached from a Tour item with no tour. With no tour, the title and subtitle
	    	// switch to the generic home item theme ids, and no download indicator is added.
	    	case Stop: {
	    		if (stop != null) {
		    		if (tour == null) {
		    			title.getThemer().setId("home_item_title_card");
		    			subtitle.getThemer().setId("home_item_subtitle_card");
		    		}
		    	    Stop.StopByLanguage stopByLanguage = Util.byLanguage(stop.i18n);
		    	    title.setText(item.byLanguage().getTitle() != null ?
		    		    StringUtils.stringWithDirectionalMark(item.byLanguage().getTitle()) :
		    		    stopByLanguage != null ? StringUtils.stringWithDirectionalMark(stopByLanguage.title) : null);
		            title.setContentDescription(item.byLanguage().getTitle() != null ? item.byLanguage().getTitle() : stopByLanguage != null ? stopByLanguage.title : null);

		            subtitle.setText(item.byLanguage().getSubtitle() != null ?
		    	    	StringUtils.stringWithDirectionalMark(item.byLanguage().getSubtitle()) :
		    		    stopByLanguage != null ? StringUtils.stringWithDirectionalMark(stopByLanguage.subtitle) : null);
		        	subtitle.setContentDescription(item.byLanguage().getSubtitle() != null ? item.byLanguage().getSubtitle() : stopByLanguage != null ? stopByLanguage.subtitle : null);	    	    
		    	        
		        	if (tour != null) {
			        	TourDownloadIndicatorWithLabel indicator = new TourDownloadIndicatorWithLabel(getContext(),
			        			tour, "tour_list", false, true, TourDownloadIndicatorWithLabel.Type.TYPE_CARD);
			    	    indicator.setVisibility(TourData.isTourNeedDownload(tour) || TourData.isTourNeedPurchase(tour) ? View.VISIBLE : View.GONE);
		        	    buttonContainer.addView(indicator);
		        	}
		    	    break;
	    		}
	    		// without a stop, fall through to the plain link presentation
	    	}
	    	// Also reached from Tour or Stop items whose tour or stop is null. In that case only
	    	// the item's own texts are used, and either may end up null.
	    	case InternalLink:
	    	case ExternalLink: {
			    title.getThemer().setId("home_item_title_card");
			    subtitle.getThemer().setId("home_item_subtitle_card");
	    	    title.setText(item.byLanguage().getTitle() !=  null ?
		    	    StringUtils.stringWithDirectionalMark(item.byLanguage().getTitle()) : null);
	            title.setContentDescription(item.byLanguage().getTitle());

	            subtitle.setText(item.byLanguage().getSubtitle() != null ?
	    	    	StringUtils.stringWithDirectionalMark(item.byLanguage().getSubtitle()) : null);
	        	subtitle.setContentDescription(item.byLanguage().getSubtitle());	    	    
	    	    break;
	    	}
	    	// Shows the advertisement title view and hides the normal text block, then falls
	    	// through to default and does nothing more.
	    	case Advertisement: {
	    		advertisementTitle.setVisibility(View.VISIBLE);
	    		findViewById(R.id.text_container).setVisibility(View.GONE);
	    	}
	    	default: {
	    	    break;
	    	}
	        }
	        // Runs for every item type: an empty or null subtitle hides both the subtitle and its
	        // spacer view.
	        subtitle.setVisibility(TextUtils.isEmpty(subtitle.getText()) ? View.GONE : View.VISIBLE);
	        findViewById(R.id.subtitle_padding_view).setVisibility(TextUtils.isEmpty(subtitle.getText()) ? View.GONE : View.VISIBLE);
        }
    }
	
	private void updateDebugColors() {
		if (debugColors) {
			setBackgroundColor(debugColor());
		}
	}
	
	/**
	 * The placeholder theme colour fills the image whenever no image id is found. Only called from
	 * updateLayout with ad or item set, so the else branch can rely on item being non-null.
	 */
	private void updateImage() {
		Theme.Themable image = AMTheme.getCurrentTheme().getThemable("tour_list", "tour_image_placeholder");
        coverImage = (FileImageView) this.findViewById(R.id.coverImage);
        coverImageContainer = ((FrameLayout) this.findViewById(R.id.coverImageContainer));
		if (ad != null) {
			coverImage.setVisibility(View.GONE);
			AdView adView = new AdView(getContext(), ad, AMAdModel.Place.HOME, "tour_list", null);
			coverImageContainer.addView(adView);
		} else {
			// An image id on the item overrides the tour or stop image. A tour imageId of 0, or a
			// stop image id of 0 from StopGridView, means no image.
			Long imageId = item.byLanguage().getImageId();
			switch (item.getType()) {
		        case Tour:
		    		coverImage.setImageDrawable(null);
			        if (imageId != null || (tour != null && tour.imageId != 0)) {
		                coverImage.setFile(Datastore.getFileSupplier(imageId != null ? imageId : tour.imageId));
			        } else {
		        		coverImage.setBackgroundColor(image.color.get());
			        }
		    	    break;
		        case Stop:
		    		coverImage.setImageDrawable(null);
		    		long stopImageId = StopGridView.getFirstAvilableImageIdForStop(stop);
		    	    if (imageId != null || stopImageId != 0) {
		            	coverImage.setFile(Datastore.getFileSupplier(imageId != null ? imageId : stopImageId));
			        } else {
		        		coverImage.setBackgroundColor(image.color.get());
			        }
		    	    break;
		        case InternalLink:
		        case ExternalLink:
		        case Advertisement:
			        // Advertisement items scale their image to fit inside the card instead of
			        // using the layout's default scale type.
			        if (item.getType().equals(AMHomeModel.Type.Advertisement)) {
		 	    		coverImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
			        }
	    	        if (imageId != null) {
	                	coverImage.setFile(Datastore.getFileSupplier(imageId));
	    	        } else {
	            		coverImage.setBackgroundColor(image.color.get());
	    	        }
		    	    break;
		    	default:
		    		break;
			}
		}
		updateImageLayout();
	}
	
	/**
	 * Changes sizes only for poster-without-banner cards. The container wraps its content by
	 * default. Ads fill it, anchored top-right. Tours with an image wrap a fit-centred image.
	 * Tours without an image, and other item types without an image id, fill the card so the
	 * placeholder colour covers it.
	 */
	private void updateImageLayout() {
		if (tourCardType == AMConfig.TourCardTypes.POSTER_WITHOUT_BANNER) {
		    FrameLayout.LayoutParams frame = (FrameLayout.LayoutParams) coverImageContainer.getLayoutParams();
		    frame.width = LayoutParams.WRAP_CONTENT;
		    frame.height = LayoutParams.WRAP_CONTENT;
		    if (ad != null) {
		    	frame.width = LayoutParams.MATCH_PARENT;
		    	frame.height = LayoutParams.MATCH_PARENT;
		    	frame.gravity = Gravity.TOP|Gravity.RIGHT;
		    } else if (item.getType().equals(AMHomeModel.Type.Tour)) {
	            if (item.byLanguage().getImageId() != null || (tour != null && tour.imageId != 0)) {
	    	    	coverImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
				    FrameLayout.LayoutParams imageFrame = (FrameLayout.LayoutParams) coverImage.getLayoutParams();
				    imageFrame.width = LayoutParams.WRAP_CONTENT;
				    imageFrame.height = LayoutParams.WRAP_CONTENT;
				    coverImage.setLayoutParams(imageFrame);
	            } else {
				    frame.width = LayoutParams.MATCH_PARENT;
				    frame.height = LayoutParams.MATCH_PARENT;
				    frame.gravity = Gravity.TOP|Gravity.RIGHT;
	            }
	        } else if (item.byLanguage().getImageId() == null) {
				frame.width = LayoutParams.MATCH_PARENT;
				frame.height = LayoutParams.MATCH_PARENT;
	        }
		    coverImageContainer.setLayoutParams(frame);
		}
	}

	/**
	 * Reads tour and stop again from item into locals that shadow the fields, then routes by item
	 * type.
	 */
	@Override
	public void onClick(View view) {
		if (item != null) {
			Tour tour = item.getTour();
			Stop stop = item.getStop();
			switch (item.getType()) {
			case Tour: {
				if (tour == null) break;
				final DownloadSet ds = AutourApp.getTourDownloader().getDownloadSet(tour.uid, Datastore.get_language());
				// A tour with no download set counts as downloaded, as does one whose set is
				// complete.
				boolean downloaded = ds == null || ds.isDownloadComplete();
				boolean needPurchase = TourData.isTourNeedPurchase(tour);
				Intent intent = new Intent();
				// Only a downloaded tour that needs no purchase is routed by its item count. 0
				// items: the tour screen, or the intro when the tour has no stops. 1 item: the
				// intro, or the quiz when there are no stops and a quiz id above 0 exists. More:
				// the intro. Not downloaded or not purchased: always the intro.
				if (downloaded && !needPurchase) {
		        	int numberOfItems  = TourData.getNumberOfItems(tour.uid);
					switch (numberOfItems) {
					case 0: {
						Class<?> theClass = TourActivity.class;
				    	if (TourData.getTourStopID(tour).size() == 0) {
					   		theClass = TourIntroActivity.class;
				    	}
						intent.setClass(getContext(), theClass);
				    	break;
					}
				    case 1: {
				    	long quizId = TourData.getFirstQuizId(tour.uid);
				    	Class<?> theClass = TourIntroActivity.class;
				    	if (TourData.getTourStopID(tour).size() == 0 && quizId > 0) {
					   		theClass = QuizActivity.class;
					   	}
					   	intent.setClass(getContext(), theClass);
					   	// The quiz id is passed and set as current even when the intro is opened.
					   	intent.putExtra("quiz_id", quizId);
				    	TourData.setCurrentQuiz(quizId);
				    	break;
				    }
				    default: {
				    	intent.setClass(getContext(), TourIntroActivity.class);
				    	break;
				    }
					}
				} else {
					intent.setClass(getContext(), TourIntroActivity.class);
				}
				intent.putExtra("tourid", tour.uid);
				// Screens for undownloaded tours start for a result with request code 1, which
				// needs the context to be an Activity.
				if (downloaded) {
					getContext().startActivity(intent);
				} else {
					((Activity) getContext()).startActivityForResult(intent, 1);
				}
				break;
			}
			case Stop: {
				if (stop != null) {
					// A stop with no tour counts as downloaded. The else branch is reached only
					// when tour is non-null, so tour.uid there does not see a null tour.
					boolean downloaded = true;
					if (tour != null) {
						final DownloadSet ds = AutourApp.getTourDownloader().getDownloadSet(tour.uid, Datastore.get_language());
					    downloaded = ds == null || ds.isDownloadComplete();
					}
					if (downloaded) {
						HomeActivity.goToStop(getContext(), stop.uid, tour == null ? null : tour.uid);
					} else {
						Intent intent = new Intent(getContext(), TourIntroActivity.class);
						intent.putExtra("tourid", tour.uid);
						((Activity) getContext()).startActivityForResult(intent, 1);
					}
					break;
				}
				// without a stop, fall through to the link handling
			}
			case InternalLink:
	        case ExternalLink:
	        case Advertisement: {
				// A non-empty external URL wins and opens in the in-app browser. Otherwise
				// internal HTML opens with its title stripped of markup. Nothing happens when
				// neither is set.
				String url = item.byLanguage().getExternalUrl();
                FileVersion internalHtml = item.byLanguage().getInternalHtml();
                if (!TextUtils.isEmpty(url)) {
                	InAppBrowser.start(getContext(), url);
                } else if (internalHtml != null) {
                	HtmlActivity.start(getContext(), item.byLanguage().getTitle() != null ? Html.fromHtml(item.byLanguage().getTitle()).toString() : "", internalHtml.name, item.getStyle(), tour != null ? tour.uid : null, stop != null ? stop.uid : null);
                }
				break;
			}
			default:
				break;
			}
		}
	}
}
