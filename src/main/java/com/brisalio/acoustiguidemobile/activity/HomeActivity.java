/*
 * Builds and runs the home screen. It has a slide-out menu made of fixed rows plus rows read from
 * JSON menu files, four header navigation slots, an optional floating camera button, and either a
 * card carousel of home items mixed with ads or a plain scroller. rebuildView does the whole build
 * in a fixed order (font scale, layout, menu, content, camera button) and runs again after a text
 * size change. initMenuItems stores the parsed menu in a field that onCreate then passes to
 * launchAutoplay, so the menu must be built before autoplay runs. The items list feeds both the
 * spinner callbacks and the pager dots, whose indices match one to one.
 */
package com.brisalio.acoustiguidemobile.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.google.common.collect.ImmutableMap;
import com.brisalio.acoustiguidemobile.R;
import com.brisalio.acoustiguidemobile.S;
import com.brisalio.acoustiguidemobile.controller.AGMLoaderMediatorDelegate;
import com.brisalio.acoustiguidemobile.data.AMAdModel;
import com.brisalio.acoustiguidemobile.data.AMConfig;
import com.brisalio.acoustiguidemobile.data.AMHomeModel;
import com.brisalio.acoustiguidemobile.data.Flurry;
import com.brisalio.acoustiguidemobile.data.PermissionUtil;
import com.brisalio.acoustiguidemobile.data.TourData;
import com.brisalio.acoustiguidemobile.loader.AGMLanguageDialog;
import com.brisalio.acoustiguidemobile.loader.AGMMessageDialog;
import com.brisalio.acoustiguidemobile.loader.GrowingBackgroundDialog;
import com.brisalio.acoustiguidemobile.theme.ThemedImageView;
import com.brisalio.acoustiguidemobile.theme.ThemedTextView;
import com.brisalio.acoustiguidemobile.views.HomeScrollView;
import com.brisalio.acoustiguidemobile.views.NavMapView;
import com.brisalio.acoustiguidemobile.views.PagerView;
import com.brisalio.acoustiguidemobile.views.TourCardCoverView;
import com.brisalio.autour.Autour;
import com.brisalio.autour.AutourApp;
import com.brisalio.autour.VideoPlayerActivity;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.Device;
import com.brisalio.autour.db.FileVersion;
import com.brisalio.autour.db.Model;
import com.brisalio.autour.db.Pack;
import com.brisalio.autour.db.Stop;
import com.brisalio.autour.db.Tour;
import com.brisalio.autour.dialogs.DialogListener;
import com.brisalio.autour.dialogs.IAutourDialog;
import com.brisalio.network.WebConnectionManager;
import com.brisalio.util.Accessibility;
import com.brisalio.util.Animations;
import com.brisalio.util.ObjectSupplier;
import com.brisalio.util.Platform;
import com.brisalio.util.Preferences;
import com.brisalio.util.StringUtils;
import com.brisalio.util.Util;
import com.brisalio.widget.FileImageView;
import com.brisalio.widget.InfiniteSpinner;
import com.brisalio.widget.SlideoutLayout;
import com.brisalio.widget.TristanTextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The activity is its own InfiniteSpinner delegate and accessibility delegate, so every spinner
 * callback near the end reads the items list built in rebuildContent.
 */
public class HomeActivity extends MainActivity implements
		AGMLoaderMediatorDelegate, InfiniteSpinner.Delegate,
		InfiniteSpinner.SpinnerAccessibilityDelegate {

	/**
	 * Its implementation comes from Preferences.create. The single flag records whether a startup
	 * autoplay item has already run, and clearAutoplay resets it.
	 */
	interface Autoplay {
		boolean hasSeenHomeAutoplayItem();
		void setHasSeenHomeAutoplayItem(boolean val);
	}

	/**
	 * The instance is static, so every HomeActivity and the static clearAutoplay read and write
	 * the same flag object.
	 */
	private static Autoplay autoplay = Preferences.create(Autoplay.class);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		rebuildView();

		// savedInstanceState is null only on a fresh creation, so recreating the activity after a
		// configuration change does not replay the autoplay item. The menu field was filled by
		// initMenuItems during rebuildView just above.
		if (savedInstanceState == null && !autoplay.hasSeenHomeAutoplayItem()) {
			// if we haven't autoplayed an item yet, try to find and launch one
			launchAutoplay(menu);
		}
	}

	/**
	 * Depth-first search for the first item that has a label in the current language and
	 * startup_autoplay set. Each item is checked before its submenu, and the submenu before later
	 * siblings. Finding such an item ends the search with true even when its action is null or
	 * needs an absent network. In that case nothing runs and the seen flag stays false, so the
	 * next fresh launch tries again. A null menu or null item list returns false.
	 */
	protected boolean launchAutoplay(Menu menu) {
		if (menu != null && menu.items != null) {
			for (MenuItem item : menu.items) {
				MenuByLanguage i18n = Util.byLanguage(item.i18n);
				if (i18n != null && item.startup_autoplay) {
					// yay! autoplay item found, launch it
					MenuAction action = getMenuAction(item);
					if (action != null && (!action.requiresNetwork() || WebConnectionManager.hasNetworkConnection())) {
						action.runAction();
						autoplay.setHasSeenHomeAutoplayItem(true); // mark that we've seen it so we don't autoplay again
					}
					return true;
				}
				if (launchAutoplay(item.submenu)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Resets the shared flag so the next fresh onCreate searches the menu for an autoplay item
	 * again.
	 */
	public static void clearAutoplay() {
		autoplay.setHasSeenHomeAutoplayItem(false);
	}

	/**
	 * Replaces the whole content view instead of patching it, which lets onChangeTextSizePressed
	 * call it again to re-inflate everything at a new font scale.
	 */
	private void rebuildView() {

		boolean showTextSizes = AMConfig.isMedTextEnabled() || AMConfig.isLargeTextEnabled();
		// When neither medium nor large text is offered, a stored larger size is forced back to
		// SMALL, because the text size row that could change it will not be shown.
		if (showTextSizes == false && getFontSize() != AMConfig.FontSizes.SMALL) {
			setFontSize(AMConfig.FontSizes.SMALL);
		}

		// The chosen size's scale is written into the Resources configuration and applied before
		// setContentView, so the layout inflated next is sized with it.
		getResources().getConfiguration().fontScale = getFontSize().getScale();
		getResources().updateConfiguration(null, null);

		setContentView(R.layout.layout_home);

		// The menu is built first because initMenuItems fills the menu field that onCreate reads
		// for autoplay. Content and the camera button then bind to the same newly inflated layout.
		rebuildMenu();
		rebuildContent();
		rebuildCameraButton(this);
	
		// On a rental device, a long press on the menu button offers a reset. Button index 0 is
		// the first label passed, YES, which resets the rental app. The growing background is torn
		// down whichever button was chosen.
		if (Datastore.get_active_device().is_rental()) {
			findViewById(R.id.menuBtn).setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					AGMMessageDialog dialog = new AGMMessageDialog(new DialogListener() {
						@Override
						public void dialogWasDismissed(IAutourDialog dialog) {
							if (((AGMMessageDialog)dialog).getSelectedButton() == 0) {
								AutourApp.resetRentalApp();
							}
							GrowingBackgroundDialog.destroy();
						}
					}, "reset-dialog", S.RENTAL_RESET_DIALOG_TITLE(), S.RENTAL_RESET_DIALOG(), S.YES(), S.CANCEL());
					dialog.show();
					return true;
				}
			});
		}
	}

	/**
	 * The four header slots from configureNavigationButtons. Each one's tag holds its nav option
	 * string, or null when the slot is unused.
	 */
	ImageView[] navigationButtons;
	ThemedImageView imageMenuButton;
	/**
	 * True when the slide-out has at least one row. onMenu uses it to choose between opening the
	 * menu and going straight to About, and rebuildMenu uses it to pick the header icon.
	 */
	protected boolean menuHasItems;
	/**
	 * Carousel entries in display order, mixing home items and AMAdModel ads, so every reader
	 * tests the type with instanceof before casting.
	 */
	protected List<Object> items;
	String navigationTitle;

	/**
	 * Shows the optional fixed rows and the JSON rows in layout order. dividerToHide tracks one
	 * divider at a time: each row shown later re-shows the divider held before it and hands on its
	 * own divider as the new candidate. At the end, menuHasItems picks the header icon and the
	 * header navigation slots are assigned.
	 */
	private void rebuildMenu() {
		((TextView)findViewById(R.id.navbar_text)).setText(S.LABEL_MENU().toUpperCase());

		imageMenuButton = (ThemedImageView) findViewById(R.id.menuBtn);

		View dividerToHide = null;

        // The developer row appears only on devices DeveloperActivity recognises, and it starts
        // DeveloperActivity for a result with its REQUEST_CODE.
        if (DeveloperActivity.isDeveloperDevice()) {
            menuHasItems = true;
            TristanTextView developerView = (TristanTextView) findViewById(R.id.Developer);
            developerView.setVisibility(View.VISIBLE);
            developerView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivityForResult(new Intent(HomeActivity.this, DeveloperActivity.class), DeveloperActivity.REQUEST_CODE);
                }
            });
            // In right-to-left locales, each row's text is pinned to the right edge. The same
            // check repeats for every row below.
            if (StringUtils.isLocaleRightToLeft()) {
            	developerView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            }
            findViewById(R.id.developerDivider).setVisibility(View.VISIBLE);
        }

		TristanTextView appInfoView = (TristanTextView) findViewById(R.id.appInfo);
		appInfoView.setVisibility(View.VISIBLE);
		appInfoView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(HomeActivity.this, AppInfoActivity.class));
			}
		});
		if (StringUtils.isLocaleRightToLeft()) {
        	appInfoView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        }
		findViewById(R.id.appInfoDivider).setVisibility(View.VISIBLE);

		menuHasItems = true;

		// Manage downloads is offered only when at least one tour can be downloaded.
		if (TourData.getDownloadableTours().size() > 0) {
			menuHasItems = true;

			ThemedTextView manageDownloadsView = (ThemedTextView) findViewById(R.id.manageDownloads);
			manageDownloadsView.setVisibility(View.VISIBLE);
			manageDownloadsView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					startActivity(new Intent(HomeActivity.this, ManageToursActivity.class));
				}
			});
			if (StringUtils.isLocaleRightToLeft()) {
				manageDownloadsView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
			}

			findViewById(R.id.manageDownloadsDivider).setVisibility(View.VISIBLE);
		}

		// Clears and refills menu_list from the JSON menu and stores the parsed menu in the field
		// used for autoplay.
		initMenuItems();
		// format dividers
		ViewGroup menu_list = (ViewGroup)findViewById(R.id.menu_list);
		// The custom menu rows add to the earlier assignments, so the flag stays set by any row
		// above.
		menuHasItems = menuHasItems || menu_list.getChildCount() > 0;
		// Each inflated home_menu_item keeps its divider as its second child, so the last JSON
		// row's divider is hidden. With no JSON rows, nothing is hidden here and dividerToHide
		// stays null.
		if (menu_list.getChildCount() > 0) {
			// get the dividor included with the home_menu_item
			ViewGroup lastChild = (ViewGroup)menu_list.getChildAt(menu_list.getChildCount() - 1);
			dividerToHide = lastChild.getChildAt(1);
		}
		
		if (dividerToHide != null) {
			dividerToHide.setVisibility(View.GONE);
		}

		// favorites
		if (AMConfig.areFavouritesEnabled() && !AMConfig.isScrapbookEnabled()) {
			// Favourites is offered only while the scrapbook is off. Like the register and about
			// rows below, a shown row makes the held divider visible again and then holds its own
			// divider.
			menuHasItems = true;

			TristanTextView favouritesView = (TristanTextView) findViewById(R.id.Favourites);
			favouritesView.setVisibility(View.VISIBLE);
			favouritesView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onFavourites(v);
				}
			});
			if (StringUtils.isLocaleRightToLeft()) {
				favouritesView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
			}

			if (dividerToHide != null) {
				dividerToHide.setVisibility(View.VISIBLE);
			}
			dividerToHide = findViewById(R.id.favouritesDivider);
		}
		
		// register
		if (AMConfig.isRegisterEnabled()) {
			menuHasItems = true;

			TristanTextView registerView = (TristanTextView) findViewById(R.id.Register);
			registerView.setVisibility(View.VISIBLE);
			registerView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onRegister(v);
				}
			});
			if (StringUtils.isLocaleRightToLeft()) {
				registerView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
			}

			if (dividerToHide != null) {
				dividerToHide.setVisibility(View.VISIBLE);
			}
			dividerToHide = findViewById(R.id.registerDivider);
		}

		// The About row follows the same divider hand-off as the rows above it.
		if (AMConfig.isAboutEnabled()) {
			menuHasItems = true;

			TristanTextView aboutView = (TristanTextView) findViewById(R.id.About);
			aboutView.setVisibility(View.VISIBLE);
			aboutView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onAbout(v);
				}
			});
			if (StringUtils.isLocaleRightToLeft()) {
				aboutView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
			}

			if (dividerToHide != null) {
				dividerToHide.setVisibility(View.VISIBLE);
			}
			dividerToHide = findViewById(R.id.aboutDivider);
		}

		// menuHasItems is already true from the unconditional assignment earlier, so the major
		// divider becomes the candidate that the language or text size row re-shows.
		if (menuHasItems) {
			dividerToHide = findViewById(R.id.majorDivider);
		}
		
		// Language switching is offered only when more than one pack language is supported on this
		// platform.
		if (supportedLanguages().size() > 1) {
			menuHasItems = true;
	
			TristanTextView changeLanguageView = (TristanTextView) findViewById(R.id.changeLanguage);
			changeLanguageView.setVisibility(View.VISIBLE);
			changeLanguageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					changeLanguage(v);
				}
			});
			if (StringUtils.isLocaleRightToLeft()) {
				changeLanguageView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
			}
	
			if (dividerToHide != null) {
				dividerToHide.setVisibility(View.VISIBLE);
			}
			dividerToHide = findViewById(R.id.languageDivider);
		}

		// The text size row hides the medium or large button when that size is disabled.
		// reverseLayoutIfRTL flips the button order in right-to-left locales.
		boolean showTextSizes = AMConfig.isMedTextEnabled() || AMConfig.isLargeTextEnabled();
		if (showTextSizes) {
			menuHasItems = true;
			
			LinearLayout textSizeView = (LinearLayout) findViewById(R.id.textSize);
			textSizeView.setVisibility(View.VISIBLE);
			reverseLayoutIfRTL(textSizeView);

			if (!AMConfig.isMedTextEnabled()) {
				findViewById(R.id.medium_text_size_button).setVisibility(View.GONE);
			}
			
			if (!AMConfig.isLargeTextEnabled()) {
				findViewById(R.id.large_text_size_button).setVisibility(View.GONE);
			}
			
			// Highlights the button for the stored size and dims the others.
			setTextSizeLabelColors();
			
			if (StringUtils.isLocaleRightToLeft()) {
				((TristanTextView)findViewById(R.id.textSizeLabel)).setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
			}
	
			if (dividerToHide != null) {
				dividerToHide.setVisibility(View.VISIBLE);
			}
			dividerToHide = findViewById(R.id.textSizeDivider);
		}

		// The header button's theme id chooses between a menu icon and an info icon, matching what
		// onMenu will do on a click.
		if (menuHasItems) {
			imageMenuButton.getThemer().setId("header_button_menu");
		} else {
			imageMenuButton.getThemer().setId("header_button_info");
		}

		// Header slots are reassigned here on every rebuild and again in
		// applicationRecordWasUpdated, and the map slot is then shown or hidden by whether any
		// maps exist.
		navigationButtons = configureNavigationButtons(
				this,
				this.getResources(),
				findViewById(R.id.navigationBtn0),
				findViewById(R.id.navigationBtn1),
				findViewById(R.id.navigationBtn2),
				findViewById(R.id.navigationBtn3));
		showNavigationButtons();
	}
	
	/**
	 * Overload for screens with no slide-out footer, so the camera button keeps its layout margin.
	 */
	public static void rebuildCameraButton(final Activity context) {
		rebuildCameraButton(context, false);
	}

	/**
	 * Shows the floating camera button only when isEnhancedCameraEnabled holds. Each theme color
	 * it supplies restyles the button, and any colour it leaves null keeps the layout's default.
	 * When the camera is unavailable, the wrapper is set GONE so it takes no space.
	 */
	public static void rebuildCameraButton(final Activity context, boolean slideoutMenuVisible) {
		FrameLayout cameraButtonWrapper = (FrameLayout) context.findViewById(R.id.cameraButtonWrapper);
		if (isEnhancedCameraEnabled(context)) {
			// With a slide-out footer visible, the wrapper's bottom margin is set to the tour
			// footer height so the button sits above the footer.
			if (slideoutMenuVisible) {
				FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) cameraButtonWrapper.getLayoutParams();
				params.setMargins(0, 0, 0, (int) context.getResources().getDimension(R.dimen.tour_footer_height));
				cameraButtonWrapper.setLayoutParams(params);
			}

			ThemedImageView cameraButton = (ThemedImageView) context.findViewById(R.id.cameraButton);
			if (cameraButton.getThemeBackgroundColor() != null) {
				cameraButton.setBackgroundResource(R.drawable.camera_button_background);
				GradientDrawable background = (GradientDrawable) cameraButton.getBackground();
				background.setColor(cameraButton.getThemeBackgroundColor());
			}
			FrameLayout cameraButtonShadow = (FrameLayout) context.findViewById(R.id.cameraButtonShadow);
			if (cameraButton.getThemeShadowColor() != null) {
				// The shadow fades from the theme colour to the same RGB at alpha 1 out of 255.
				// For a start colour 0xFF336699, the end colour is 0x01336699.
				int startColor = cameraButton.getThemeShadowColor();
				int endColor = Color.argb(1, Color.red(startColor), Color.green(startColor), Color.blue(startColor));
				GradientDrawable background = (GradientDrawable) cameraButtonShadow.getBackground();
				int[] colors = { startColor, endColor };

				// GradientDrawable.setColors exists only from Jelly Bean on. Older versions get
				// the nearly transparent end colour as a solid fill.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					background.setColors(colors);
				} else {
					background.setColor(endColor);
				}
			}
			if (cameraButton.getThemeTintColor() != null) {
				cameraButton.setColorFilter(cameraButton.getThemeTintColor(), PorterDuff.Mode.MULTIPLY);
			}
			cameraButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					CameraActivity.start(context);
				}
			});

			cameraButtonWrapper.setVisibility(View.VISIBLE);
		}
		else {
			cameraButtonWrapper.setVisibility(View.GONE);
		}
	}

	/**
	 * NO_CARD shows only the vertical scroller and clears the spinner delegate, so the spinner
	 * callbacks are not driven. Every other card type builds items, one pager dot per item, and a
	 * spinner config whose card width depends on the type.
	 */
	private void rebuildContent() {
		final AMConfig.TourCardTypes tourCardType = AMConfig.TourCardTypes.fromString(AMConfig.getTourCardType());

		final InfiniteSpinner spinner = (InfiniteSpinner) findViewById(R.id.spinner);
		HomeScrollView scroller = (HomeScrollView) findViewById(R.id.scroller);
		pager = (PagerView) findViewById(R.id.pager);

		if (tourCardType.equals(AMConfig.TourCardTypes.NO_CARD)) {
			spinner.setVisibility(View.GONE);
			spinner.setDelegate(null);
			pager.setVisibility(View.GONE);

			scroller.setVisibility(View.VISIBLE);
			scroller.loadItems();
		} else {
			spinner.setVisibility(View.VISIBLE);
			pager.setVisibility(View.VISIBLE);
			scroller.setVisibility(View.GONE);

			// The ArrayList constructor copies the home items, so the ad insertions below leave
			// the list returned by allItems unchanged.
			items = new ArrayList<>(AMHomeModel.get().allItems());

			List<AMAdModel> homeAds = AMAdModel.findAds(AMAdModel.Place.HOME, 0L);
			for (AMAdModel adModel : homeAds) {
				AMAdModel.HomeItem homeItem = (AMAdModel.HomeItem) adModel.getItem(AMAdModel.Place.HOME);
				// Ads are inserted one at a time at their own index, so each insert shifts the
				// later entries; with [A, B, C] and an ad at index 1 the list becomes [A, ad, B, C].
				// An index larger than the current size places the ad at the end.
				items.add(Math.min(homeItem.index, items.size()), adModel);
			}

			// The pager's bottom margin depends on card type. Any type without a case here keeps a
			// margin of 0.
			int bottomMargin = 0;
			switch (tourCardType) {
				case FULL_SCREEN:
					bottomMargin = (int)getResources().getDimension(R.dimen.tour_card_full_screen_pager_bottom_margin);
					break;
				case POSTER_WITH_BANNER:
					bottomMargin = (int)getResources().getDimension(R.dimen.tour_card_poster_with_banner_pager_bottom_margin);
					break;
				case POSTER_WITHOUT_BANNER:
					bottomMargin = (int)getResources().getDimension(R.dimen.tour_card_poster_without_banner_pager_bottom_margin);
					break;
			}

			RelativeLayout.LayoutParams layoutParams
				= (RelativeLayout.LayoutParams)pager.getLayoutParams();
			layoutParams.bottomMargin = bottomMargin;

			if (tourCardType == AMConfig.TourCardTypes.FULL_SCREEN) {
				// Background behind the pager dots for full screen cards.
				pager.setBackgroundResource(R.drawable.tour_full_screen_pagination_bg);
			}

			// Old dots are removed so that a rebuild after a text size change does not append a
			// second set.
			pager.removeAllViews();

			// Dots get normal horizontal padding, doubled on the outer side of the first and last
			// dot. With a 4px padding and three items, left/right padding is 8/4, 4/4 and 4/8. A
			// single dot gets 8 on both sides.
			int pagination_margin = (int)getResources().getDimensionPixelSize(R.dimen.pagination_padding);
			for (int i = 0; i < items.size(); i++) {
				ThemedImageView pageImage = new ThemedImageView(this, "tour_list", "paging_dot", false);
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				lp.gravity = Gravity.CENTER_VERTICAL;
				pageImage.setLayoutParams(lp);
				pageImage.setImageResource(
						tourCardType == AMConfig.TourCardTypes.FULL_SCREEN
								?R.drawable.selector_tour_card_full_screen_pagination
								:R.drawable.selector_pagination);
				pageImage.setScaleType(ImageView.ScaleType.CENTER);
				pageImage.setPadding(i == 0 ? pagination_margin * 2 : pagination_margin,
						0,
						i == items.size() - 1 ? pagination_margin * 2 : pagination_margin,
						0);

				// Full-screen dots keep their dedicated selector. Only other card types have the
				// dot's theme reapplied.
				if (tourCardType != AMConfig.TourCardTypes.FULL_SCREEN) {
					pageImage.getThemer().updateTheme();
				}

				pager.addView(pageImage);
			}

			spinner.setConfig(new InfiniteSpinner.Config() {

				// Ratio of card width to spinner width: 1 for full screen, the resource fractions
				// for the two poster types, and 1 for any other type. getFraction with base 1
				// returns the fraction itself.
				private float getRatioByCoverType(AMConfig.TourCardTypes tourCardType) {
					float result = 1;
					switch (tourCardType) {
						case FULL_SCREEN:
							result = 1;
							break;
						case POSTER_WITH_BANNER:
							result = getResources().getFraction(R.fraction.poster_with_banner_cover_scale_ratio, 1, 1);
							break;
						case POSTER_WITHOUT_BANNER:
							result = getResources().getFraction(R.fraction.poster_without_banner_cover_scale_ratio, 1, 1);
							break;
					}

					return result;
				}

				// Scrolling and item repetition are enabled only with two or more entries, so a
				// single card stays fixed.
				@Override
				public boolean shouldScroll(InfiniteSpinner spinner) {
					return items.size() > 1;
				}

				@Override
				public boolean shouldRepeatItems(InfiniteSpinner spinner) {
					return items.size() > 1;
				}

				@Override
				public int extraViewsToPreload(InfiniteSpinner spinner) {
					return 1;
				}

				// Cards are measured AT_MOST the spinner width times the ratio, truncated to int.
				// A 1080px spinner with a 0.8 ratio caps cards at 864px.
				@Override
				public int getViewWidthMeasureSpec(InfiniteSpinner spinner, int spinnerWidth, int itemIndex, View convertView) {
					float boundRatio = getRatioByCoverType(tourCardType);
					int width = (int)(spinnerWidth * boundRatio);
					return View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST);
				}
			});
			// The spinner asks this activity for item count, views, selection changes and content
			// descriptions, all of which index into items.
			spinner.setDelegate(this);
			spinner.setSpinnerAccessibilityDelegate(this);
		}
	}

	/**
	 * True from the start of hideMenu's animation until its retract callback runs. onPause uses it
	 * to finish hiding the menu at once if the screen is left mid-animation.
	 */
	private boolean startHideMenu = false;
	private PagerView pager;

	@Override
	protected void onPause() {
		// Without this, a retract interrupted by leaving the screen could leave menu_layout and
		// the dismiss overlay visible on return.
		if (startHideMenu) {
			findViewById(R.id.menu_layout).setVisibility(View.GONE);
			findViewById(R.id.menu_dismiss).setVisibility(View.GONE);
		}

		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * On a rental device, back is swallowed so the home screen cannot be left that way. A missing
	 * active device is treated as non-rental.
	 */
	@Override
	public void onBackPressed() {
		Device device = Datastore.get_active_device();
		if (device == null || !device.is_rental()) {
			super.onBackPressed();
		}
	}

	/**
	 * Parsed menu from initMenuItems. After that method runs it is never null, though its items
	 * list may be.
	 */
	private Menu menu;

	/**
	 * Shape of a menu JSON file as read by Model.objectmapper. Nested submenus reuse the same
	 * class.
	 */
	protected static class Menu {
		public Map<String, MenuByLanguage> i18n;
		public List<MenuItem> items;
	}

	/**
	 * One JSON menu row. submenu nests another Menu that launchAutoplay also searches, and
	 * startup_autoplay marks the row autoplay should launch.
	 */
	protected static class MenuItem {
		public String type;
		public String action; 		// overridden by the language-specific action, see getAction()
		public Map<String, MenuByLanguage>
				i18n;
		public String icon;
		public Menu submenu;

		public boolean startup_autoplay;

		/**
		 * The entry from Util.byLanguage wins when it has an action. Otherwise the shared action
		 * is returned, which may be null.
		 */
		public String getAction() {
			MenuByLanguage i18n = Util.byLanguage(this.i18n);
			if (i18n != null && i18n.action != null) {
				return i18n.action;
			}
			return action;
		}
	}

	protected static class MenuByLanguage {
		public String action;
		public String label;
	}

	/**
	 * Any exception while reading or parsing is printed and turns into a null result.
	 * initMenuItems treats null as a signal to try the next file.
	 */
	protected Menu loadMenu(String filename) {
		File file = Datastore.getFile(filename);

		Menu menu = null;
		try {
			menu = Model.objectmapper.readValue(file, Menu.class);
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		return menu;
	}

	/**
	 * Rental devices try the rental menu first. Each unreadable file falls through to the next,
	 * ending with an empty Menu, so the menu field is never left null.
	 */
	protected void initMenuItems() {
		// load the menu from the assets, falling back to an empty menu
		menu = null;
		if (Datastore.get_active_device().is_rental()) {
			// Load rental menu if entry present in package
			menu = loadMenu("assets/json/menu_rental.json");
		}
		if (menu == null) {
			menu = loadMenu("assets/json/menu.json");
		}
		if (menu == null) {
			menu = new Menu();
		}

		final ViewGroup menu_list = (ViewGroup)findViewById(R.id.menu_list);
		menu_list.removeAllViews();

		if (menu.items != null) {
			for (MenuItem item : menu.items) {
				MenuByLanguage i18n = Util.byLanguage(item.i18n);
				// Items that Util.byLanguage resolves to null get no row at all, though
				// launchAutoplay may still search their submenus.
				if (i18n != null) {
					String title = i18n.label;
					String icon = item.icon;

					LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					View menuItemView = inflater.inflate(R.layout.home_menu_item, null);
					reverseLayoutIfRTL((LinearLayout)menuItemView.findViewById(R.id.home_menu_item));
					ThemedTextView menuItemTitle = (ThemedTextView)menuItemView.findViewById(R.id.home_menu_title);
					FileImageView menuItemIcon = (FileImageView)menuItemView.findViewById(R.id.home_menu_icon);

					menuItemTitle.setText(title);
					
					if (StringUtils.isLocaleRightToLeft()) {
						menuItemTitle.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
					}

					// The icon is shown only when it is named and Datastore resolves a file for
					// it. It is tinted with the title's theme colour, or the title's current text
					// colour when the theme gives none, so icon and label match.
					if (!TextUtils.isEmpty(icon)) {
						File iconFile = Datastore.getFile(icon);
						if (iconFile != null) {
							menuItemIcon.setFile(new ObjectSupplier(iconFile));
							int tintColor = menuItemTitle.getThemeColor() != null ?  menuItemTitle.getThemeColor() : menuItemTitle.getCurrentTextColor();
							menuItemIcon.setColorFilter(tintColor, PorterDuff.Mode.MULTIPLY);
							menuItemIcon.setVisibility(View.VISIBLE);
						}
					}

					// Rows whose action cannot be built are still added, but clicking them does
					// nothing.
					final MenuAction action = getMenuAction(item);
					if (action != null) {
						menuItemView.setOnClickListener(action);
					}

					menu_list.addView(menuItemView);
				}
			}
		}
	}

	/**
	 * Toggles the slide-out based on whether menu_layout is visible, or opens About directly when
	 * the menu has no rows.
	 */
	public void onMenu(View v) {
		if (menuHasItems) {
			View menuLayout = findViewById(R.id.menu_layout);
			if (menuLayout.getVisibility() == View.VISIBLE) {
				hideMenu();
			} else {
				showMenu(true);
			}
		} else {
			startActivity(new Intent(this, AboutActivity.class));
		}
	}

	/**
	 * With animate false, as after a text size rebuild, there is no announcement or fade and the
	 * panel calls setRetractSize instead of the expand animation.
	 */
	protected void showMenu(boolean animate) {
		if (animate) {
			Accessibility.makeAnnouncement(imageMenuButton, S.LABEL_MENU());
		}

		imageMenuButton.getThemer().setId("header_button_close");
		imageMenuButton.setContentDescription(S.LABEL_CLOSE());

		View menuNavBar = findViewById(R.id.navbar_text);
		menuNavBar.setVisibility(View.VISIBLE);
		// The title and the dismiss overlay are kept out of accessibility focus. The header button
		// carries the Close description instead.
		ViewCompat.setImportantForAccessibility(menuNavBar, ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_NO);
		hideNavigationButtons();

		View dismiss = findViewById(R.id.menu_dismiss);
		dismiss.setVisibility(View.VISIBLE);
		 dismiss.setContentDescription(S.LABEL_CLOSE());
		ViewCompat.setImportantForAccessibility(dismiss, ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_NO);

		SlideoutLayout menu = (SlideoutLayout) findViewById(R.id.menu);
		findViewById(R.id.menu_layout).setVisibility(View.VISIBLE);

		if (animate) {
			menu.triggerExpand();
		} else {
			menu.setRetractSize();
		}

		if (animate) {
			Animations.fadeIn().durationMillis(menu.getDuration()).start(dismiss);
		}

		// The card view to hide from accessibility follows the card type, matching the view
		// rebuildContent made visible.
		AMConfig.TourCardTypes tourCardType = AMConfig.TourCardTypes.fromString(AMConfig.getTourCardType());
		View cardsView;
		if (tourCardType.equals(AMConfig.TourCardTypes.NO_CARD)) {
			cardsView = findViewById(R.id.scroller);
		} else {
			cardsView = findViewById(R.id.spinner);
		}

		// The card view is hidden from accessibility while the menu is open.
		ViewCompat.setImportantForAccessibility(cardsView, ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_NO);
	}

	public void hideMenu(View v) {
		hideMenu();
	}

	/**
	 * Restores the header and navigation buttons immediately, then fades the dismiss overlay and
	 * retracts the panel. menu_layout goes GONE only in the retract callback, and startHideMenu
	 * covers the time until then. Both spinner and scroller are reset to AUTO because either one
	 * may have been the view hidden.
	 */
	protected void hideMenu() {
		imageMenuButton.getThemer().setId("header_button_menu");
		imageMenuButton.setContentDescription(S.LABEL_MENU());
		findViewById(R.id.navbar_text).setVisibility(View.GONE);
		showNavigationButtons();

		SlideoutLayout menu = (SlideoutLayout) findViewById(R.id.menu);
		final View dismiss = findViewById(R.id.menu_dismiss);

		startHideMenu = true;
		Animations.fadeOut(View.GONE).durationMillis(menu.getDuration()).start(dismiss);

		menu.triggerRetract(new Runnable() {
			@Override
			public void run() {
				findViewById(R.id.menu_layout).setVisibility(View.GONE);
				startHideMenu = false;
			}
		});

		// the cards are accessible again now that the menu is closed
		ViewCompat.setImportantForAccessibility(findViewById(R.id.spinner), ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
		ViewCompat.setImportantForAccessibility(findViewById(R.id.scroller), ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
		// Announces the activity title so screen reader users hear that focus returned to the home
		// screen.
		Accessibility.makeAnnouncement(findViewById(android.R.id.content), getTitle());
	}

	/**
	 * Fills the slots left to right in a fixed priority (keypad, map, camera, scrapbook), so
	 * enabled options pack into the first slots. The remaining slots are hidden and untagged. For
	 * example, with keypad off and map and scrapbook on, slot 0 is map, slot 1 scrapbook, and
	 * slots 2 and 3 are gone. There are four options for four slots, so the index never runs past
	 * the array.
	 */
	public static ImageView[] configureNavigationButtons(
			Context context,
			Resources resources,
			View navigationBtn0,
			View navigationBtn1,
			View navigationBtn2,
			View navigationBtn3) {
		ImageView[] navigationButtons = new ImageView[] {
				(ImageView)navigationBtn0,
				(ImageView)navigationBtn1,
				(ImageView)navigationBtn2,
				(ImageView)navigationBtn3 };

		int i = 0;
		if (AMConfig.isKeypadEnabled()) {
			setupNavButton(resources, navigationButtons[i++], "keypad");
		}
		// The home map slot is used only when isTourMapEnabled is false.
		if (AMConfig.isMapEnabled() && !AMConfig.isTourMapEnabled()) {
			setupNavButton(resources, navigationButtons[i++], "map");
		}
		// The QR slot also needs a camera on the device and camera permission already granted.
		// Permission is only checked here, never requested.
		if (AMConfig.isQREnabled()
				&& isCameraAvailable(context)
				&& PermissionUtil.checkSelfPermissions(context, PermissionUtil.Type.Camera)) {
			setupNavButton(resources, navigationButtons[i++], "camera");
		}
		if (AMConfig.isScrapbookEnabled()) {
			setupNavButton(resources, navigationButtons[i++], "scrapbook");
		}

		// Sets the rest of the navigation buttons to invisible if they don't have an assigned navigation option
		for (; i < navigationButtons.length; i++) {
			navigationButtons[i].setVisibility(View.GONE);
			navigationButtons[i].setTag(null);
		}
		return navigationButtons;
	}

	/**
	 * Requires the scrapbook, a camera and granted camera permission. It controls the floating
	 * camera button, which is separate from the QR slot in the header.
	 */
	public static boolean isEnhancedCameraEnabled(Context context) {
		if (AMConfig.isScrapbookEnabled()
				&& isCameraAvailable(context)
				&& PermissionUtil.checkSelfPermissions(context, PermissionUtil.Type.Camera)) {
			return true;
		}
		return false;
	}

	public static boolean isCameraAvailable(Context context) {
		// FEATURE_CAMERA_ANY is true for any front, back or external camera.
		return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
	}

	/**
	 * Icon resources used only for plain ImageView slots. Options without an entry here, camera
	 * among them, get 0.
	 */
	public static int iconForNavOption(String navOption) {
		int icon = 0;
		if ("keypad".equals(navOption)) {
			icon = R.drawable.selector_keypad_button;
		} else if ("map".equals(navOption)) {
			icon = R.drawable.selector_map_button;
		} else if ("scrapbook".equals(navOption)) {
			icon = R.drawable.selector_scrapbook_button;
		}
		return icon;
	}

	/**
	 * Theme ids for ThemedImageView slots. Unknown options give null.
	 */
	public static String themableIdForNavOption(String navOption) {
		String themableId = null;
		if ("keypad".equals(navOption)) {
			themableId = "header_button_keypad";
		} else if ("map".equals(navOption)) {
			themableId = "header_button_map";
		} else if ("camera".equals(navOption)) {
			themableId = "header_button_qr";
		} else if ("scrapbook".equals(navOption)) {
			themableId = "header_button_scrapbook";
		}
		return themableId;
	}

	/**
	 * Accessibility labels from string resources. Unknown options give an empty string rather than
	 * null.
	 */
	public static String contentDescriptionForNavOption(Resources resources, String navOption) {
		String contentDescription = "";
		if ("keypad".equals(navOption)) {
			contentDescription = resources.getString(R.string.KEYPAD_TITLE);
		} else if ("map".equals(navOption)) {
			contentDescription = resources.getString(R.string.MAP_TITLE);
		} else if ("camera".equals(navOption)) {
			contentDescription = resources.getString(R.string.CAMERA_TITLE);
		} else if ("scrapbook".equals(navOption)) {
			contentDescription = resources.getString(R.string.SCRAPBOOK_TITLE);
		}
		return contentDescription;
	}

	/**
	 * The tag stores the option string that showNavigationButtons and onNavigate read later.
	 * Themed buttons get a theme id, and plain ones get an icon resource.
	 */
	private static void setupNavButton(Resources resources, ImageView navButton, String navOption) {
		navButton.setTag(navOption);

		if (navButton instanceof ThemedImageView) {
			((ThemedImageView) navButton).getThemer().setId(themableIdForNavOption(navOption));
		} else {
			navButton.setImageResource(iconForNavOption(navOption));
		}
		navButton.setContentDescription(contentDescriptionForNavOption(resources, navOption));
	}
	
	/**
	 * A tagged slot is shown unless it is the map slot and NavMapView.getMaps(-1L) returns no
	 * maps. Untagged slots stay gone.
	 */
	protected void showNavigationButtons() {
		for (int i = 0; i < navigationButtons.length; i++) {
			String navOption = (String)navigationButtons[i].getTag();
			boolean visible = (navOption != null) &&
					(!"map".equals(navOption) || NavMapView.getMaps(-1L).size() != 0);
			navigationButtons[i].setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}

	protected void hideNavigationButtons() {
		for (int i = 0; i < navigationButtons.length; i++) {
			navigationButtons[i].setVisibility(View.GONE);
		}
	}

	/**
	 * Header slots forward their tag, so each slot always launches whatever option
	 * configureNavigationButtons gave it last.
	 */
	public void onNavigate(View v) {
		startActivityWithTag(this, (String) v.getTag(), null);
	}

	/**
	 * Keypad, camera and scrapbook start for a result with their REQUEST_CODEs, while the map starts
	 * without one. An unknown tag starts nothing.
	 */
	public static void startActivityWithTag(Activity activity, String tag, Bundle extras) {
		Intent intent = null;
		// -1 marks that no result is wanted. The tag checks are independent, and at most one of
		// them matches.
		int request_code = -1;
		if ("keypad".equals(tag)) {
			intent = new Intent(activity, KeypadActivity.class);
			request_code = KeypadActivity.REQUEST_CODE;
		}
		if ("map".equals(tag)) {
			intent = new Intent(activity, MapActivity.class);
		}
		if ("camera".equals(tag)) {
			intent = new Intent(activity, QRCodeActivity.class);
			request_code = QRCodeActivity.REQUEST_CODE;
		}
		if ("scrapbook".equals(tag)) {
			intent = new Intent(activity, ScrapbookActivity.class);
			request_code = ScrapbookActivity.REQUEST_CODE;
		}
		// Extras, when given, are copied onto whichever intent was built. With an unknown tag they
		// are ignored.
		if (intent != null) {
			if (extras != null) {
				intent.putExtras(extras);
			}

			if (request_code == -1) {
				activity.startActivity(intent);
			} else {
				activity.startActivityForResult(intent, request_code);
			}
		}
	}

	/**
	 * An inner class, so actions can start activities from this HomeActivity. runAction prints and
	 * swallows any exception from doAction, both for row clicks and for autoplay. requiresNetwork
	 * lets launchAutoplay skip an action when there is no connection.
	 */
	public abstract class MenuAction implements View.OnClickListener  {
		public abstract boolean requiresNetwork();
		protected abstract void doAction() throws Exception;
		public void runAction() {
			try {
				doAction();
			} catch (Exception e) {
				e.printStackTrace();
			}
		};
		@Override
		public void onClick(View view) {
			runAction();
		}
	}

	/**
	 * Parses the item's action as a URI and checks the host first, then the scheme. The path,
	 * minus its leading slash, is the stop id, page or file. Host stop maps to an html or link
	 * stop opened through goToStop, an http or https scheme maps to the in-app browser, a host
	 * known to HtmlActivity to an HTML page, and host video to the player. Other stop types,
	 * unmatched URIs and any exception along the way return null. For example, host stop with path
	 * /42 looks up stop 42.
	 */
	public MenuAction getMenuAction(MenuItem item) {
		try {
			final Uri uri = Uri.parse(item.getAction());
			final String path = uri.getPath().substring(1);
		    final String title = Util.byLanguage(item.i18n).label;

	    	final Map<String, HtmlActivity.Style> uriActions = HtmlActivity.getUriActions();
	    	if ("stop".equals(uri.getHost())) {
	    		final Stop stop = Datastore.getStopById(Long.valueOf(path));
	    		if (!TextUtils.isEmpty(stop.stop_type) && (stop.stop_type.equals("html") || stop.stop_type.equals("link"))) {
					return new MenuAction() {
						@Override
						public boolean requiresNetwork() {
							return stop.stop_type.equals("link");
						}

						@Override
						protected void doAction() {
		                    goToStop(HomeActivity.this, stop.uid, null);
						}
		    		};
	    		}
	    	}
	    	else if (uri.getScheme().startsWith("http")) {
				return new MenuAction() {

					@Override
					public boolean requiresNetwork() {
						return true;
					}

					@Override
					protected void doAction() {
						InAppBrowser.start(HomeActivity.this, uri.toString());
					}
				};
	    	}
	    	else if (uriActions.containsKey(uri.getHost())) {
				return new MenuAction() {
					@Override
					public boolean requiresNetwork() {
						return false;
					}

					@Override
					protected void doAction() {
						HtmlActivity.start(HomeActivity.this, title, path, uriActions.get(uri.getHost()), null, null);
					}
				};

	    	}
	    	else if ("video".equals(uri.getHost())) {
				// Video needs a playable URI from StopActivity.getVideoUri. Network is required
				// only when that URI's scheme starts with http.
				final FileVersion fileVersion = Datastore.get_file(path);
				final Uri videoUri = StopActivity.getVideoUri(fileVersion);
				if (videoUri != null) {
					return new MenuAction() {
						@Override
						public boolean requiresNetwork() {
							return videoUri.getScheme().startsWith("http");
						}

						@Override
						protected void doAction() {
							onVideo(videoUri);
						}
					};
				}
	    	}
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	public void onVideo(Uri uri) {
		Intent i = new Intent(this, VideoPlayerActivity.class);
		i.setData(uri);
		startActivity(i);
	}

	public void onRegister(View v) {
		startActivity(new Intent(this, RegisterActivity.class));
	}

	public void onFavourites(View v) {
		startActivity(new Intent(this, FavouritesActivity.class));
	}

	public void onQuiz(View v) {
		startActivity(new Intent(this, QuizActivity.class));
	}

	/**
	 * Pack languages filtered by platform support, kept in pack order. The list decides whether
	 * the language row shows and supplies the dialog's choices.
	 */
	public static List<String> supportedLanguages() {
		ArrayList<String> languages = new ArrayList<>();
		for (String lang : Pack.activePack().availableLanguages()) {
			if (Platform.isLanguageSupported(lang)) {
				languages.add(lang);
			}
		}
		return languages;
	}

	/**
	 * Picking the current language only closes the dialog background. Another language is passed
	 * to setLanguage, and the app restarts through Autour with CLEAR_TOP and the restart extra.
	 */
	public void changeLanguage(View v) {
		AGMLanguageDialog dialog = new AGMLanguageDialog(new DialogListener() {
			@Override
			public void dialogWasDismissed(IAutourDialog dialog) {
				String language = ((IAutourDialog.Language)dialog).getSelectedLanguageCode();
				if (language.equals(Datastore.get_language())) {
					GrowingBackgroundDialog.destroy();
				} else {
					setLanguage(language);
					Intent intent = new Intent(HomeActivity.this, Autour.class);
					intent.putExtra("com.brisalio.autour.RESTART_APP", true);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				}
			}
		}, "LANGUAGE", supportedLanguages(), Datastore.get_language());
		dialog.show();
	}

	/**
	 * Cycles SMALL, MEDIUM, LARGE and back, skipping disabled sizes. With only large enabled,
	 * SMALL goes to LARGE and LARGE back to SMALL. The view is rebuilt at the new scale, the
	 * selected card index is saved before and restored after, and the menu is reopened without
	 * animation because the rebuild replaced it.
	 */
	public void onChangeTextSizePressed(View v) {
		if (AMConfig.isMedTextEnabled() || AMConfig.isLargeTextEnabled()) {
			AMConfig.FontSizes fontSize = getFontSize();
			if (AMConfig.FontSizes.SMALL.equals(fontSize)) {
				if (AMConfig.isMedTextEnabled()) {
					fontSize = AMConfig.FontSizes.MEDIUM;
				} else {
					fontSize = AMConfig.FontSizes.LARGE;
				}
			} else if (AMConfig.FontSizes.MEDIUM.equals(fontSize)) {
				if (AMConfig.isLargeTextEnabled()) {
					fontSize = AMConfig.FontSizes.LARGE;
				} else {
					fontSize = AMConfig.FontSizes.SMALL;
				}
			} else {
				fontSize = AMConfig.FontSizes.SMALL;
			}
			setFontSize(fontSize);
			// pageId stays 0 for NO_CARD, where there is no spinner selection to keep.
			int pageId = 0;

			AMConfig.TourCardTypes tourCardType = AMConfig.TourCardTypes.fromString(AMConfig.getTourCardType());

			if (!tourCardType.equals(AMConfig.TourCardTypes.NO_CARD)) {
				pageId = ((InfiniteSpinner)findViewById(R.id.spinner)).getSelectedIndex();
			}

			rebuildView();

			if (!tourCardType.equals(AMConfig.TourCardTypes.NO_CARD)) {
				// rebuildView replaced items as well, and this guard skips selection when the new
				// list is empty.
				if (items.size() > 0) {
					((InfiniteSpinner)findViewById(R.id.spinner)).selectIndex(pageId);
				}
			}
			showMenu(false);
		}
	}

	/**
	 * Each button uses its theme's on and off colours, with grey resources as fallbacks. Only the
	 * button matching the stored size gets its on colour.
	 */
	private void setTextSizeLabelColors() {
		ThemedTextView small = (ThemedTextView)findViewById(R.id.small_text_size_button);
		ThemedTextView medium = (ThemedTextView)findViewById(R.id.medium_text_size_button);
		ThemedTextView large = (ThemedTextView)findViewById(R.id.large_text_size_button);

		int smallOffColor = small.getThemeColor() != null
				?  small.getThemeColor()
				:  getResources().getColor(R.color.am_grey_66_transparent);
		int smallOnColor = small.getThemeOnColor() != null
				?  small.getThemeOnColor()
				:  getResources().getColor(R.color.am_grey);
		int mediumOffColor = medium.getThemeColor() != null
				? medium.getThemeColor()
				: getResources().getColor(R.color.am_grey_66_transparent);
		int mediumOnColor = medium.getThemeOnColor() != null
				? medium.getThemeOnColor()
				: getResources().getColor(R.color.am_grey);
		int largeOffColor = large.getThemeColor() != null
				? large.getThemeColor()
				: getResources().getColor(R.color.am_grey_66_transparent);
		int largeOnColor = large.getThemeOnColor() != null
				? large.getThemeOnColor()
				: getResources().getColor(R.color.am_grey);

		AMConfig.FontSizes fontSize = getFontSize();
		small.setTextColor(AMConfig.FontSizes.SMALL.equals(fontSize)
				? smallOnColor
				: smallOffColor);
		medium.setTextColor(AMConfig.FontSizes.MEDIUM.equals(fontSize)
				? mediumOnColor
				: mediumOffColor);
		large.setTextColor(AMConfig.FontSizes.LARGE.equals(fontSize)
				? largeOnColor
				: largeOffColor);
	}

	private void setFontSize(AMConfig.FontSizes size) {
		setFontSize(this, size);
	}
	
	/**
	 * Saved by name under font_size in the private app preferences. commit returns only after the
	 * write, so a following getFontSize sees the new size.
	 */
	public static void setFontSize(Context context, AMConfig.FontSizes size) {
		context.getSharedPreferences("app", Context.MODE_PRIVATE).edit().putString("font_size", size.getName()).commit();
	}

	/**
	 * When nothing is stored, the default is SMALL's name, which fromString turns back into a
	 * size.
	 */
	public AMConfig.FontSizes getFontSize() {
		return AMConfig.FontSizes.fromString(
				getSharedPreferences("app", Context.MODE_PRIVATE)
				.getString("font_size", AMConfig.FontSizes.SMALL.getName()));
	}

	/**
	 * Finishes and relaunches this activity with its original intent. With restart true, the
	 * transition animation is suppressed.
	 */
	public void restart(boolean restart) {
		finish();
		startActivity(getIntent());
		if (restart) {
			overridePendingTransition(0, 0);
		}
	}

	public void onAbout(View v) {
		startActivity(new Intent(this, AboutActivity.class));
	}

	@Override
	public int getSpinnerItemCount(InfiniteSpinner spinner) {
		return items.size();
	}

	@Override
	public View getSpinnerItemView(InfiniteSpinner spinner, int index) {
		// Builds a new cover view on every call without reuse. Anything that is not an ad is cast
		// to a home item.
		final Object item = items.get(index);
		TourCardCoverView tourCardCoverView;
		if (item instanceof AMAdModel) {
			AMAdModel ad = (AMAdModel)item;
			tourCardCoverView = new TourCardCoverView(HomeActivity.this, ad);
		}
		else {
			final AMHomeModel.AMHomeItem homeItem = (AMHomeModel.AMHomeItem)item;
			tourCardCoverView = new TourCardCoverView(HomeActivity.this, homeItem);
		}
		return tourCardCoverView;
	}

	@Override
	public void onSpinnerItemDeselected(InfiniteSpinner spinner, int index, View view) {
		// The pager dot at the same index mirrors the selection. A tour entry with a tour ends the
		// timed carousel event that onSpinnerItemSelected began.
		pager.getChildAt(index).setSelected(false);
		Object object = items.get(index);
		if (object instanceof AMHomeModel.AMHomeItem) {
			final AMHomeModel.AMHomeItem homeItem = (AMHomeModel.AMHomeItem) object;
			Tour tour = homeItem.getTour();
			if (homeItem.getType().equals(AMHomeModel.Type.Tour) && tour != null) {
				FlurryAgent.endTimedEvent(Flurry.FLURRY_EVENT_TOUR_CAROUSEL_VIEWED);
			}
		}
	}

	@Override
	public void onSpinnerItemSelected(InfiniteSpinner spinner, int index, View view) {
		// Selecting a tour entry starts a timed carousel event carrying the tour id, title and
		// current language.
		pager.getChildAt(index).setSelected(true);
		Object item = items.get(index);

		if (item instanceof AMHomeModel.AMHomeItem) {
			AMHomeModel.AMHomeItem homeItem = (AMHomeModel.AMHomeItem)item;

			Tour tour = homeItem.getTour();
			if (homeItem.getType().equals(AMHomeModel.Type.Tour) && tour != null) {

				// The title prefers the home item's own title, then the tour's localized title.
				// When neither exists it stays null and is logged as an empty string.
				String tourTitle = null;
				if (homeItem.byLanguage().getTitle() != null) {
					tourTitle = homeItem.byLanguage().getTitle();
				} else if (Util.byLanguage(tour.i18n) != null) {
					tourTitle = Util.byLanguage(tour.i18n).title;
				}
				final ImmutableMap<String, String> flurryEventParameters
						= new ImmutableMap.Builder<String, String>()
						.put(Flurry.FLURRY_EVENT_TOUR_CAROUSEL_VIEWED_PARAM_ID, String.valueOf(tour.uid))
						.put(Flurry.FLURRY_EVENT_TOUR_CAROUSEL_VIEWED_PARAM_NAME, TextUtils.isEmpty(tourTitle) ? "" : tourTitle)
						.put(Flurry.FLURRY_EVENT_TOUR_CAROUSEL_VIEWED_PARAM_LANGUAGE, Datastore.get_language())
						.build();

				// The true argument makes this a timed event, which onSpinnerItemDeselected ends.
				FlurryAgent.logEvent(Flurry.FLURRY_EVENT_TOUR_CAROUSEL_VIEWED, flurryEventParameters, true);
			}
		}
	}

	@Override
	public CharSequence getSpinnerItemContentDescription(InfiniteSpinner spinner, int index) {
		// Prefers the tour's localized title over the home item's title, the reverse of
		// onSpinnerItemSelected. Ads return null.
		String contentDescription = null;
		Object titleSource = items.get(index);
		if (titleSource instanceof AMHomeModel.AMHomeItem) {
			AMHomeModel.AMHomeItem homeItem = (AMHomeModel.AMHomeItem)titleSource;
			Tour tour = homeItem.getTour();
			if (tour != null && Util.byLanguage(tour.i18n) != null) {
				contentDescription = Util.byLanguage(tour.i18n).title;
			} else {
				contentDescription = homeItem.byLanguage().getTitle();
			}
		} else {
			contentDescription = null;
		}
		return contentDescription;
	}

	@Override
	public String getSpinnerLabelXOfYString(InfiniteSpinner spinner) {
		return S.LABEL_X_OF_Y();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Request code 1 with DOWNLOAD_RESULT 1 opens the returned tour id, defaulting to 0.
		// Request code 2 with result 3 relaunches this screen without animation.
		if (resultCode == RESULT_OK && requestCode == 1) {
			if (intent.getIntExtra("DOWNLOAD_RESULT", 0) == 1) {
				Intent tourActivityIntent = new Intent(this, TourActivity.class);

				tourActivityIntent.putExtra("tourid", intent.getLongExtra("tourid", 0));

				// Open the downloaded tour.
				startActivity(tourActivityIntent);
			}
		} else if (requestCode == 2 && resultCode == 3) {
			restart(true);
		}
	}

	/**
	 * In right-to-left locales, reverses child order on each call, so calling it twice on the same
	 * layout restores the original order. A freshly inflated layout should get exactly one call.
	 */
	public static void reverseLayoutIfRTL(LinearLayout layout) {
		if (StringUtils.isLocaleRightToLeft()) {

			// Go through all the immediate child view collecting them in an array.
			ArrayList<View> views = new ArrayList<View>(layout.getChildCount());
			for (int x = 0; x < layout.getChildCount(); x++) {
				views.add(layout.getChildAt(x));
			}

			// Remove all views from the layout.
			layout.removeAllViews();

			// Add them back starting the last and going to the first so that the order is reversed.
			for (int x = views.size() - 1; x >= 0; x--) {
				layout.addView(views.get(x));
			}
		}
	}
	
	/**
	 * Mirrors each child's LEFT or RIGHT horizontal gravity and keeps the vertical bits. For
	 * example, LEFT|TOP becomes RIGHT|TOP, while CENTER_HORIZONTAL is left unchanged.
	 */
	public static void reverseLayoutIfRTL(FrameLayout layout) {
		if (StringUtils.isLocaleRightToLeft()) {

			// Piecemeal changing the gravity for each child.
			FrameLayout.LayoutParams params;
			for (int ichild = 0; ichild < layout.getChildCount(); ichild++) {
				final View child = layout.getChildAt(ichild);
				params = (FrameLayout.LayoutParams)child.getLayoutParams();
				int horizGravity = params.gravity & Gravity.HORIZONTAL_GRAVITY_MASK;
				if (horizGravity == Gravity.LEFT) {
					horizGravity = Gravity.RIGHT;
				} else if (horizGravity == Gravity.RIGHT) {
					horizGravity = Gravity.LEFT;
				}
				params.gravity = (params.gravity & ~Gravity.HORIZONTAL_GRAVITY_MASK) | horizGravity;
				child.setLayoutParams(params);
			}
		}
	}

	/**
	 * Shorthand with no forced autoplay and no playing audio id.
	 */
	public static void goToStop(final Context context, long stopId, Long tourId) {
		goToStop(context, stopId, tourId, false, null);
	}

	public static void goToStop(final Context context, long stopId, Long tourId, boolean forceAutoPlay) {
		goToStop(context, stopId, tourId, forceAutoPlay, null);
	}

	/**
	 * Routes by stop type: a link stop opens its URL in the in-app browser, an html stop opens its
	 * HTML file in HtmlActivity, question and quiz stops open quiz screens, and everything else
	 * goes to StopActivity with optional tour, autoplay and audio extras. The link, html, question
	 * and quiz branches mark the stop visited before opening it. An unknown stop id still opens
	 * StopActivity, with StopId 0.
	 */
	public static void goToStop(final Context context, long stopId, Long tourId, boolean forceAutoPlay, Long extraPlayingAudioId) {
		Stop stop = Datastore.getStopById(stopId);
		if (stop != null) {
			Stop.StopByLanguage byLanguage = Util.byLanguage(stop.i18n);
			if (!TextUtils.isEmpty(stop.stop_type) && stop.stop_type.equals("link")) {
				TourData.setStopVisitState(stopId);
				InAppBrowser.start(context, byLanguage.url);
			} else if (!TextUtils.isEmpty(stop.stop_type) && stop.stop_type.equals("html")) {
				// An html_id of 0 or less means there is no file, and then nothing opens.
				FileVersion file = byLanguage.html_id > 0 ? Datastore.get_file(byLanguage.html_id) : null;
				if (file != null) {
					TourData.setStopVisitState(stopId);
					Map<String, HtmlActivity.Style> styleMap = HtmlActivity.getUriActions();
					// A stop html_style not found in the URI action map falls back to the InfoPage
					// style.
					HtmlActivity.Style style = styleMap.containsKey(stop.html_style) ? styleMap.get(stop.html_style) : HtmlActivity.Style.InfoPage;
					HtmlActivity.start(context, Html.fromHtml(byLanguage.title).toString(), file.name, style, tourId, stopId);
				}
			} else if (TourData.isQuestionStop(stop)) {
				TourData.setStopVisitState(stopId);
				// A single question sets the current quiz to 0L, while a quiz stop sets its own
				// quiz_id.
				TourData.setCurrentQuiz(0L);
				final Intent questionDetailsIntent = new Intent(context, QuizQuestionDetailsActivity.class);
				questionDetailsIntent.putExtra("questionId", stop.quiz_question_id);
				if (tourId != null) {
					questionDetailsIntent.putExtra("tourid", tourId);
				}
				context.startActivity(questionDetailsIntent);
			} else if (TourData.isQuizStop(stop)) {
				TourData.setStopVisitState(stopId);
				TourData.setCurrentQuiz(stop.quiz_id);
				final Intent quizIntent = new Intent(context, QuizActivity.class);
				if (tourId != null) {
					quizIntent.putExtra("tourid", tourId);
				}
				quizIntent.putExtra("quiz_id", stop.quiz_id);
				context.startActivity(quizIntent);
			} else {
				final Intent intent = new Intent();
				intent.setClass(context, StopActivity.class);
				intent.putExtra("StopId", stop.uid);
				if (tourId != null) {
					intent.putExtra("TourId", tourId);
				}
				if (forceAutoPlay) {
					intent.putExtra("ForceAutoPlay", true);
				}
				if (extraPlayingAudioId != null) {
					intent.putExtra("PlayingAudioID", extraPlayingAudioId);
				}
				context.startActivity(intent);
			}
		} else {
			final Intent intent = new Intent();
			intent.setClass(context, StopActivity.class);
			intent.putExtra("StopId", 0);
			context.startActivity(intent);
		}
	}

	/**
	 * Reassigns the header slots and restyles the camera button, since the enabled features and
	 * permission checks may now give different results. The menu and cards are left as they are.
	 */
	@Override
	public void applicationRecordWasUpdated() {
		navigationButtons = configureNavigationButtons(
				this,
				this.getResources(),
				findViewById(R.id.navigationBtn0),
				findViewById(R.id.navigationBtn1),
				findViewById(R.id.navigationBtn2),
				findViewById(R.id.navigationBtn3));
		showNavigationButtons();

		rebuildCameraButton(this);
	}
}
