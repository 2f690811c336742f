/*
 * Builds the header bar of a stop screen: a back button, an X toggle, and up to three action
 * buttons (show on map, share, favourite) whose visibility follows the app config, the current
 * tour and stop, and whether the stop is a photo point. setTourAndStop must run before the buttons
 * work, because it counts the enabled actions, wires the click handlers and sets the first
 * visibility. In collapsed mode the X expands or retracts the buttons through showHideButtons,
 * while hideButtons snaps them shut and reports its two animation ends to
 * incrementEndAnimationAndNotify. The share button opens a dialog whose buttons take their post
 * from the static getPost helpers. Those helpers fill a config text template with the localized
 * stop title and build a link that can carry a section index.
 */
package com.brisalio.acoustiguidemobile.views;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableMap;
import com.brisalio.acoustiguidemobile.R;
import com.brisalio.acoustiguidemobile.S;
import com.brisalio.acoustiguidemobile.activity.HomeActivity;
import com.brisalio.acoustiguidemobile.activity.StopActivity;
import com.brisalio.acoustiguidemobile.data.AMConfig;
import com.brisalio.acoustiguidemobile.data.AMScrapbook;
import com.brisalio.acoustiguidemobile.data.Favorites;
import com.brisalio.acoustiguidemobile.data.TourData;
import com.brisalio.acoustiguidemobile.theme.AMTheme;
import com.brisalio.acoustiguidemobile.theme.Theme;
import com.brisalio.acoustiguidemobile.theme.ThemedImageView;
import com.brisalio.autour.Autour;
import com.brisalio.autour.db.Application;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.Pack;
import com.brisalio.autour.db.SiteMap;
import com.brisalio.autour.db.Stop;
import com.brisalio.autour.db.Tour;
import com.brisalio.component.AnimationListenerBase;
import com.brisalio.share.IShareProvider;
import com.brisalio.share.ShareUtil;
import com.brisalio.util.Accessibility;
import com.brisalio.util.Util;
import com.brisalio.util.ViewUtils;
import com.brisalio.widget.SlideoutLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Also receives section changes from StopFooterView, so shared links can point at the section
 * being viewed.
 */
public class StopHeaderView extends RelativeLayout implements StopFooterView.ISectionListener {

	/** a callback for header view animations when State end */
	public interface AnimationEventsListner {
		/**
		 * Called from incrementEndAnimationAndNotify once the share-close sequence has finished.
		 */
		void onAnimationEnds();
	}

	/**
	 * Assigned in setTourAndStop, so onBack needs that call to have happened first.
	 */
	ThemedImageView backButton;

	/**
	 * Number of enabled header actions, added up in setTourAndStop. A count above one means the X
	 * expand toggle is used; one or zero means icon-only buttons.
	 */
	int possibleActions = 0;

	// State changes should be ended only when all three animation are done.
	// This counter keeps track of state change before notifying to listeners
	int endAnimationCounter = 0;

	/**
	 * Stays -1 until the footer reports a section. getPostLinkByProvider adds a path suffix only
	 * for values above zero.
	 */
	private int sectionIndex = -1;

	/**
	 * True while the action buttons are expanded; always true in expanded navbar mode.
	 */
	private boolean extended = false;
	private Stop stop = null;
	private Tour tour = null;
	private StopHeaderView.AnimationEventsListner animationEventsListner;

	/**
	 * Replaces any earlier listener, since only one is held.
	 */
	public void setAnimationEventListener(AnimationEventsListner animationEventsListner) {
		this.animationEventsListner = animationEventsListner;
	}

	/**
	 * Fires the listener when the counter reaches exactly 3: the two hideButtons animation ends
	 * plus the share callback. In expanded navbar mode it fires on every call.
	 */
	private void incrementEndAnimationAndNotify() {
		endAnimationCounter++;
		if (endAnimationCounter == 3 || AMConfig.isStopNavbarExpandedModeEnabled()) {
			if (animationEventsListner != null) animationEventsListner.onAnimationEnds();
		}
	}
	
	/**
	 * True only outside expanded navbar mode with two or more actions.
	 */
	private boolean shouldShowExpandButton() {
		return !AMConfig.isStopNavbarExpandedModeEnabled() && possibleActions > 1;
	}

	/**
	 * True outside expanded navbar mode with zero or one action; then labels are hidden and icons
	 * take the theme subtitle color.
	 */
	private boolean shouldShowHeaderIconOnly() { return !AMConfig.isStopNavbarExpandedModeEnabled() && possibleActions <= 1; }

	/**
	 * A photo point stop hides all three header actions.
	 */
	public boolean isPhotoPointStop () {
		return stop != null && !TextUtils.isEmpty(stop.stop_type) && stop.stop_type.equals("photo_point");
	}

	/**
	 * A missing tour or stop does not block sharing; only the global flag and any per-tour or
	 * per-stop flags that are present decide.
	 */
	private boolean isShareEnabled() {
		return AMConfig.isSharingEnabled() &&
			( null == tour || TourData.isShareEnabled(tour)) &&
			( null == stop || TourData.isStopShareEnabled(stop));
	}
	/**
	 * Also needs a camera on the device, as checked by HomeActivity.isCameraAvailable.
	 */
	private boolean isSharePhotoEnabled() {
		return AMConfig.isSharingPhotoEnabled() && HomeActivity.isCameraAvailable(getContext()) &&
				(null == tour || TourData.isSharePhotoEnabled(tour)) &&
				(null == stop || TourData.isStopSharePhotoEnabled(stop));
	}

	public StopHeaderView(Context context) { this(context, null); }
	/**
	 * Expanded navbar mode shows the buttons at once, hides the X and marks the view as extended
	 * before any tour is set.
	 */
	public StopHeaderView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		inflate(context, R.layout.stop_header, this);
		
		if (AMConfig.isStopNavbarExpandedModeEnabled()) {
			ViewUtils.viewop(this, R.id.header_buttons).setVisible(true);
			ViewUtils.viewop(this, R.id.header_x).setVisible(false);
			extended = true;
		}
		((SlideoutLayout) findViewById(R.id.header_slideout)).setDuration(300);
	}

	/**
	 * Order is Facebook, Twitter, Email, Take photo, then the generic intent. With both kinds of
	 * sharing enabled this gives 5 entries; with photo sharing only, just TAKE_PHOTO.
	 */
	public List<SharingType> getSharingOptions() {
		ArrayList<SharingType> options = new ArrayList<>(4);
		if (isShareEnabled()) {
			options.add(SharingType.FACEBOOK);
			options.add(SharingType.TWITTER);
			options.add(SharingType.EMAIL);
		}
		if (isSharePhotoEnabled()) {
			options.add(SharingType.TAKE_PHOTO);
		}
		if (isShareEnabled()) {
			options.add(SharingType.INTENT);
		}
		return options;
	}

	/**
	 * Each call adds to possibleActions without resetting it.
	 */
	public void setTourAndStop(final Tour tour, final Stop stop) {
		this.tour = tour;
		this.stop = stop;

		// Favourites and map each count as one action, and any sharing type counts as one more.
		// For example, favourites plus map plus sharing gives 3, so the X toggle is used.
		if (!isPhotoPointStop() && AMConfig.areFavouritesEnabled()) possibleActions++;
		if (!isPhotoPointStop() && AMConfig.isTourMapEnabled()) possibleActions ++;
		// At present we are allowed only one share action (photo or share)
		// so looking if any sharing type is enabled
		if (!isPhotoPointStop() && (isShareEnabled() || isSharePhotoEnabled()) ) possibleActions ++;
		getSharingOptions();

		// Theme the icons
		final ThemedImageView shareIcon = (ThemedImageView) findViewById(R.id.share_icon);
		// The share icon's theme id is set here, before updateButtons applies color filters to it.
		final String shareActionThemeId = "header_button_share";
		shareIcon.getThemer().setId(shareActionThemeId);

		backButton = (ThemedImageView) findViewById(R.id.back);
		if (isPhotoPointStop()) {
			backButton.getThemer().setId("header_button_close");
		}
		// The X toggles between the expanded and retracted states using the current value of
		// extended.
		findViewById(R.id.header_x).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setAnimationEventListener(new AnimationEventsListner() {
					@Override
					public void onAnimationEnds() {
						// Use this to do something after the End animation is invoked
					}
				});
				showHideButtons(!extended);
			}
		});

		findViewById(R.id.share).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showShareMenu();
			}
		});

		findViewById(R.id.favourite).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The stop is read from the field at click time, so a later setTourAndStop call is
				// picked up.
				if (StopHeaderView.this.stop != null) {
					Favorites.toggleFavorite(StopHeaderView.this.stop);
					updateButtons();
					if (!AMConfig.isStopNavbarExpandedModeEnabled()) {
						showHideButtons(false);
					}
				}
			}
		});
		
		// Collapses the menu at once, with no animation, before leaving for the map screen.
		findViewById(R.id.show_on_map).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (!AMConfig.isStopNavbarExpandedModeEnabled()) {
					hideButtons();
				}
				StopActivity.showOnMap(getContext(), StopHeaderView.this.tour, StopHeaderView.this.stop);
			}
		});
		// Without the expand toggle the buttons stay visible. Labels show only when icons alone
		// are not wanted, for example in expanded navbar mode.
		if (!shouldShowExpandButton()) {
			ViewUtils.viewop(this, R.id.header_x).setVisible(false);
			ViewUtils.viewop(this, R.id.header_buttons).setVisible(true);
			ViewUtils.viewop(this, R.id.share_text).setVisible(!shouldShowHeaderIconOnly());
			ViewUtils.viewop(this, R.id.show_on_map_text).setVisible(!shouldShowHeaderIconOnly());
			ViewUtils.viewop(this, R.id.favourite_text).setVisible(!shouldShowHeaderIconOnly());
		}
		updateButtons();
	}

	/**
	 * Strips tags from the provider's template, then fills {{title}} with the stop's localized
	 * title, or with an empty string when there is no stop or localized entry.
	 */
	public static String getPostTextByProvider(String providerName, Stop stop) {
		String returnText = AMConfig.getPostTextFormatStringByProvider(providerName);

		Stop.StopByLanguage localeStop;
		if(stop != null) {
			localeStop = Util.byLanguage(stop.i18n);
		}
		else {
			localeStop = null;
		}

		// Guava's ImmutableMap rejects null values, so the localized title must not be null here.
		Map<String, String> replacments = new ImmutableMap.Builder<String, String>()
				.put("title", localeStop != null ? localeStop.title : "")
						.build();

		return getTextFormTemplate(removeTags(returnText), replacments);
	}

	/**
	 * Unboxes sectionIndex, photoShare and scrapbook, so passing null for any of them throws a
	 * NullPointerException. Returns null for the TAKE_PHOTO provider or a photo share.
	 */
	public static Uri getPostLinkByProvider(String providerName, Stop stop, Integer sectionIndex, Boolean photoShare, Boolean scrapbook) {
		Uri uri = null;
		if(!providerName.equals(SharingType.TAKE_PHOTO.toString()) && !photoShare) {
			if (scrapbook) {
				if(AMScrapbook.currentScrapbook().getShareUrl() != null) {
					uri = Uri.parse(AMScrapbook.currentScrapbook().getShareUrl());
				}
			}
			else if (AMConfig.getStopShareType() == AMConfig.StopShareType.ENHANCED) {
				String pathVar = "";
				final Application currentApp = Application.getCurrent();
				// For example, section 2 appends "/2"; section 0 or -1 appends nothing.
				if (sectionIndex > 0) pathVar = String.format(Locale.US, "/%d", sectionIndex);
				// Uses the current application's slug when it is non-empty, otherwise the
				// configured site identifier.
				final String applicationSlug = currentApp != null && !TextUtils.isEmpty(currentApp.getApplicationSlug()) ? currentApp.getApplicationSlug() : Autour.getConfig().getSiteIdentifier();
				// Produces base/slug/language/id/section, so for a stop uid of 1 with French
				// active and section 2 the tail reads fr/1647460835/2. The ENHANCED branch needs a
				// non-null stop.
				uri = Uri.parse(String.format(Locale.US, "%s/%s/%s/%d%s",
						Autour.getConfig().getShareURLBase(),
						applicationSlug,
						getActiveLanguageCode(),
						getObfuscateID(stop.uid),
						pathVar));
			}
			else {
				//Standard case
				uri = AMConfig.getShareLinkForProvider(providerName);
			}
		}

		return uri;
	}

	/**
	 * Maps some short codes to longer ones, such as "zh" to "zh_hans". Other codes, such as "fr",
	 * pass through unchanged.
	 */
	private static String getActiveLanguageCode() {
		final String language = Datastore.get_language();
		final Map<String, String> mappings = ImmutableMap.of("pt", "pt_br",
				"hk", "zh_hakka",
				"zh", "zh_hans",
				"zt", "zh_hant",
				"tw", "zh_tw");
		return mappings.containsKey(language) ? mappings.get(language) : language;
	}

	/**
	 * Removes anything from '<' to the next '>', so "<b>Hi</b>" becomes "Hi". It runs on the
	 * template only, not on the inserted title.
	 */
	private static String removeTags(String htmlString) {
		return htmlString.replaceAll("<[^>]*>", "");
	}

	/**
	 * Copies the template, swapping each {{ key }} for its replacement after passing it through
	 * AMConfig.htmlRegular. Keys without a replacement stay verbatim. For example, "Hear {{ title
	 * }}" with title "Hall" gives "Hear Hall".
	 */
	private static String getTextFormTemplate(String template, Map<String, String>replacments) {
		// The lazy group with trimmed spaces means "{{ title }}" and "{{title}}" both look up
		// "title".
		Pattern p = Pattern.compile("\\{\\{\\s*(.*?)\\s*\\}\\}");
		Matcher m = p.matcher(template);

		StringBuilder b = new StringBuilder();
		int endIndex = 0;

		while (m.find()) {
			String replacment = replacments.get(m.group(1));
			b.append(template.substring(endIndex, m.start()));
			if (replacment == null) {
				b.append(m.group(0));
			} else {
				b.append(AMConfig.htmlRegular(replacment).toString());
			}
			endIndex = m.end();
		}
		// Appends the text after the last match, or the whole template when nothing matched.
		b.append(template.substring(endIndex, template.length()));

		return b.toString();
	}
	
	/**
	 * If extended, hide the extended menu and return true to indicate the back key should not propagate.
	 */
	public boolean onBack() {
		boolean handled = false;
		// When sharing offers more than one option without the expand toggle, resets a back button
		// tagged "x" to the back image.
		if (!shouldShowExpandButton() && getSharingOptions().size() > 1) {
			final String tag = (String) (backButton.getTag());
			if ("x".equals(tag)) {
				backButton.setTag("back");
				backButton.setImageResource(R.drawable.selector_back_button);
			}
		}
		// Consumes the back key only while the collapsible menu is open.
		if (extended && !AMConfig.isStopNavbarExpandedModeEnabled()) {
			showHideButtons(false);
			handled = true;
		}
		return handled;
	}
	
	/**
	 * Measures the header buttons against the header bar width. If they don't fit beside the X,
	 * the button labels are hidden and each button gets a fixed 30dp left padding instead.
	 */
	private void ensureButtonsFit() {
		View header = findViewById(R.id.header_bar);
		View headerButtons = findViewById(R.id.header_slideout);
		View headerX = findViewById(R.id.header_x);
		// Measures the buttons no wider than the header and exactly as tall, so their natural
		// width can be compared with the space left.
		headerButtons.measure(
				MeasureSpec.makeMeasureSpec(header.getWidth(), MeasureSpec.AT_MOST),
				MeasureSpec.makeMeasureSpec(header.getHeight(), MeasureSpec.EXACTLY)
		);
		// Labels are dropped only when buttons plus X overflow the header. Nothing restores them
		// later in this code.
		if( header.getWidth() < headerButtons.getMeasuredWidth() + headerX.getWidth() ) {
			findViewById(R.id.show_on_map_text).setVisibility(View.GONE);
			findViewById(R.id.share_text).setVisibility(View.GONE);
			findViewById(R.id.favourite_text).setVisibility(View.GONE);
			// 30dp becomes 60 pixels at a display density of 2.0.
			int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, getResources().getDisplayMetrics());
			ViewUtils.viewop(findViewById(R.id.show_on_map)).setPaddingLeft(width);
			ViewUtils.viewop(findViewById(R.id.share)).setPaddingLeft(width);
			ViewUtils.viewop(findViewById(R.id.favourite)).setPaddingLeft(width);
			headerButtons.requestLayout();
		}
	}
	
	/**
	 * Does nothing when already in the requested state. extended is updated first, so the
	 * animations below read the new state.
	 */
	protected void showHideButtons(final boolean show) {
		// Animate the back icon (don't move it's actual location)
		// Animate the buttons, then just change their visibility at the end of the animation.

		if (extended != show) {
			extended = show;
			final View x = findViewById(R.id.header_x);

			final SlideoutLayout slider = (SlideoutLayout)findViewById(R.id.header_slideout);
			slider.setDuration(300);

			// The same params object is changed here and inside the retract callback.
			final ViewGroup.LayoutParams lp = slider.getLayoutParams();
			if (show) {
				// show buttons
				findViewById(R.id.header_buttons).setVisibility(View.VISIBLE);

				// set full width
				lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
				slider.setLayoutParams(lp);
				x.setContentDescription(S.LABEL_CLOSE());
				// Runs after the width is set to MATCH_PARENT and before the expand starts, so the
				// label check sees the full width.
				ensureButtonsFit();
				x.requestLayout();

				// start animation
				slider.triggerExpand();

				Accessibility.makeAnnouncement(x, S.LABEL_MORE());
			}
			else {
				// The back button becomes visible before the retract starts so it can fade back
				// in.
				findViewById(R.id.back).setVisibility(View.VISIBLE);
				x.setContentDescription(S.LABEL_MORE());
				// The width returns to WRAP_CONTENT only after the retract animation ends, so the
				// slide is not cut short.
				slider.triggerRetract(new Runnable() {
					public void run() {
						// remove layout constraints
						lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
						slider.setLayoutParams(lp);

						if (shouldShowExpandButton()) {
							findViewById(R.id.header_buttons).setVisibility(View.GONE);
						}
					}
				});
			}

			// animate the X to a rotated X
			final RotateAnimation moreAnimation = new RotateAnimation(extended ? 0.0f : -45.0f, extended ? -45.0f : 0.0f, x.getMeasuredWidth() / 2, x.getMeasuredHeight() / 2);
			// Fill-after keeps the X at -45 degrees after an expand; after a retract it stays at
			// 0. The pivot is the center of the X.
			moreAnimation.setFillAfter(show);
			moreAnimation.setDuration(slider.getDuration());
			// When expanding, the back button is set to GONE only after the rotation ends.
			moreAnimation.setAnimationListener(new AnimationListenerBase(null) {
				@Override
				public void onAnimationEnd(Animation animation) {
					if (show) findViewById(R.id.back).setVisibility(View.GONE);
					super.onAnimationEnd(animation);
				}
			});
			x.startAnimation(moreAnimation);

			// animate the back into invisibility
			final AlphaAnimation backAnimation = new AlphaAnimation(extended ? 1.0f : 0.0f, extended ? 0.0f : 1.0f);
			// Showing fades the back button from 1 to 0; hiding fades it from 0 to 1.
			backAnimation.setFillAfter(show);
			backAnimation.setDuration(slider.getDuration());
			findViewById(R.id.back).startAnimation(backAnimation);
		}
	}

	/**
	 * Closes the menu instantly: extended is cleared first, so the zero-length animations go from
	 * -45 to 0 degrees and from alpha 0 to 1.
	 */
	protected void hideButtons() {
		extended = false;
		findViewById(R.id.back).setVisibility(View.VISIBLE);
		View x = findViewById(R.id.header_x);
		SlideoutLayout slider = (SlideoutLayout)findViewById(R.id.header_slideout);
		// A zero duration on the slider; showHideButtons sets it back to 300 before its next use.
		slider.setDuration(0);

		ViewGroup.LayoutParams lp = slider.getLayoutParams();
		lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
		if (shouldShowExpandButton()) {
			findViewById(R.id.header_buttons).setVisibility(View.GONE);
		}
		RotateAnimation moreAnimation = new RotateAnimation(extended ? 0.0f : -45.0f, extended ? -45.0f : 0.0f, x.getMeasuredWidth() / 2, x.getMeasuredHeight() / 2);
		moreAnimation.setFillAfter(extended);
		moreAnimation.setDuration(0);
		// Each of the two animation ends here adds one to endAnimationCounter.
		moreAnimation.setAnimationListener(new AnimationListenerBase(null) {
			@Override
			public void onAnimationEnd(Animation animation) {
				incrementEndAnimationAndNotify();
				super.onAnimationEnd(animation);
			}
		});
		x.startAnimation(moreAnimation);
		AlphaAnimation backAnimation = new AlphaAnimation(extended ? 1.0f : 0.0f, extended ? 0.0f : 1.0f);
		backAnimation.setFillAfter(extended);
		backAnimation.setDuration(0);
		backAnimation.setAnimationListener(new AnimationListenerBase(null) {
			@Override
			public void onAnimationEnd(Animation animation) {
				incrementEndAnimationAndNotify();
				super.onAnimationEnd(animation);
			}
		});
		findViewById(R.id.back).startAnimation(backAnimation);
	}

	/**
	 * Needs a non-null stop whose location matches MapUtil.reLocation, and a tour.
	 */
	private boolean isMapForStopEnabled() {
		boolean mapExist = false;
		final Matcher locationMatcher = MapUtil.reLocation.matcher(this.stop.location);
		if (locationMatcher.matches() && tour != null) {
			// With offline maps, a named map must exist as a SiteMap version. A stop whose map
			// name is null still counts as mapped.
			if (!AMConfig.isOnlineMapEnabled() || (tour != null && TourData.isOfflineMapEnabled(tour))) {
				mapExist = true;
				final String mapName = MapUtil.mapNameFromStop(this.stop);
				if (mapName != null) {
					final SiteMap siteMap = Datastore.getVersionByName(mapName, SiteMap.class);
					mapExist = siteMap != null;
				}
			}
			else if (TourData.isGPSTour(tour)) {
				mapExist = true;
			}
		}
		return mapExist;
	}

	public void updateButtons() {
		// stop != null is checked before isMapForStopEnabled, which reads stop.location.
		final boolean map = !isPhotoPointStop() && AMConfig.isMapEnabled() && stop != null && isMapForStopEnabled();
		final boolean shareOrSharePhoto = !isPhotoPointStop() && (isShareEnabled() || isSharePhotoEnabled()) &&
				stop != null;
		final boolean favourite = !isPhotoPointStop() && AMConfig.areFavouritesEnabled() && stop != null;

		findViewById(R.id.show_on_map).setVisibility(map ? View.VISIBLE : View.GONE);
		findViewById(R.id.share).setVisibility(shareOrSharePhoto ? View.VISIBLE : View.GONE);
		findViewById(R.id.favourite).setVisibility(favourite ? View.VISIBLE : View.GONE);

		// Update theming
		final int color = TourData.tourColorByTour(this.tour);
		// Icon-only buttons use the theme's header subtitle color; labelled buttons use the tour
		// color, applied with a MULTIPLY filter.
		final Theme.Themable subtitleThemable = AMTheme.getCurrentTheme().getThemable("stop_detail", "header_subtitle");
		final int defaultIconColor = shouldShowHeaderIconOnly() ? subtitleThemable.color.get() : color;

		((ThemedImageView) findViewById(R.id.show_on_map_icon)).setColorFilter(defaultIconColor, PorterDuff.Mode.MULTIPLY);
		((ThemedImageView) findViewById(R.id.share_icon)).setColorFilter(defaultIconColor, PorterDuff.Mode.MULTIPLY);

		final ThemedImageView favouriteIcon = (ThemedImageView) findViewById(R.id.favourite_icon);
		favouriteIcon.setColorFilter(defaultIconColor, PorterDuff.Mode.MULTIPLY);
		// The checked state and the label both follow the stored favourite state, so calling this
		// after toggling refreshes both.
		final boolean isFavourite = stop != null && Favorites.isFavorite(stop);
		favouriteIcon.setChecked(isFavourite);

		final TextView favouriteText = (TextView) findViewById(R.id.favourite_text);
		favouriteText.setText(isFavourite ? S.LABEL_STOP_DETAIL_HEADER_BUTTON_FAVOURITE_SELECTED() : S.LABEL_STOP_DETAIL_HEADER_BUTTON_FAVOURITE());
	}
	
	/**
	 * Resets the counter so the next three increments complete the sequence. In expanded navbar
	 * mode nothing animates and the listener fires on the next increment.
	 */
	private void animateShareMenuCloseAndLaunchActivity() {
		endAnimationCounter = 0;
		if(!AMConfig.isStopNavbarExpandedModeEnabled()) hideButtons();
	}

	/**
	 * Each entry holds an icon resource, a title string and a provider name. The provider name
	 * also builds the share button theme id.
	 */
	public enum SharingType {
		TWITTER(R.drawable.selector_icon_twitter, R.string.SHARE_SERVICE_TWITTER, "Twitter"),
		FACEBOOK(R.drawable.selector_icon_facebook, R.string.SHARE_SERVICE_FACEBOOK, "Facebook"),
		EMAIL(R.drawable.selector_icon_email, R.string.SHARE_SERVICE_EMAIL, "Email"),
		/**
		 * Has no icon resource, only a title.
		 */
		TAKE_PHOTO(0, R.string.LABEL_SHARING_TAKE_A_PHOTO, "TAKE_PHOTO"),
		INTENT(R.drawable.selector_icon_more, R.string.LABEL_MORE, "MORE");

		public final int iconResId;
		public final int titleStringId;
		public final String providerName;

		SharingType(final int iconResId, final int titleStringId, final String providerName) {
			this.iconResId = iconResId;
			this.titleStringId = titleStringId;
			this.providerName = providerName;
		}
	}

	/**
	 * Stores the footer's section so later shares link to it.
	 */
	@Override
	public void onStopSectionChanged(int sectionIndex) {
		this.sectionIndex = sectionIndex;
	}

	/**
	 * Each Post method reads the captured arguments when it is called, so values are computed per
	 * provider request.
	 */
	public static IShareProvider.Post getPost(final Stop stop, final Integer sectionIndex, final Boolean photoShare, final Boolean scrapbook) {
		return new IShareProvider.Post() {
			@Override
			public String getPostTitle(final String provider) {
				// Falls back to the application title when the config has no title for the
				// provider.
				final String title = AMConfig.getShareTitleForProvider(provider);
				return title == null ? S.APPLICATION_TITLE() : title;
			}

			@Override
			public Uri getPostLink(final String provider) {
				return getPostLinkByProvider(provider, stop, sectionIndex, photoShare, scrapbook);
			}

			@Override
			public boolean isPostImageAllowed(final String providerName) {
				// Images are allowed only when share photos are enabled and the stop share type is
				// not ENHANCED.
				return AMConfig.getStopShareType() != AMConfig.StopShareType.ENHANCED && AMConfig.isSharePhotoEnabled();
			}

			@Override
			public Uri getPostImage(final String providerName) {
				if (AMConfig.isSharePhotoEnabled()) {
				}
				return null; 
			}

			@Override
			public String getPostText(final String providerName) {
				// The text is a space, then the link's string form, added to the end when a link
				// exists. skipNulls drops a null text.
				String postText = getPostTextByProvider(providerName, stop);
				final Uri postLink = getPostLinkByProvider(providerName, stop, sectionIndex, photoShare, scrapbook);
				if(postLink != null) {
					postText = Joiner.on(" ").skipNulls().join(postText, postLink);
				}
				return postText;
			}
		};
	}

	/**
	 * Multiplies the id by a fixed constant and keeps the remainder modulo 2^32; for example, id 1
	 * gives 1647460835. The product uses long arithmetic, so it wraps for large ids, and Java's %
	 * keeps the sign of the product.
	 */
	private static long getObfuscateID(final long id) {
		final long x = 74661904867l;
		final long m = (long)Math.pow(2.0, 32.0);
		return (x * id) % m;
	}

	@SuppressWarnings("unused")
	public void sharePhoto(Uri photoUri) {
		// The provider is TAKE_PHOTO, so getPostLinkByProvider returns null and the text has no
		// link.
		final String providerName = SharingType.TAKE_PHOTO.toString();
		final IShareProvider.Post post = this.getPost(stop, this.sectionIndex, false, false);

		final Intent intent = ShareUtil.intentSend(
				post.getPostText(providerName),
				photoUri);

		getContext().startActivity(intent);
	}

	/**
	 * Shows a share dialog with one button per entry from getSharingOptions and a cancel button.
	 */
	private void showShareMenu() {
		final Pack activePack = Pack.activePack();

		final Dialog dialog = new Dialog(getContext());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_share);

		final IShareProvider.Post post = this.getPost(stop, this.sectionIndex, false, false);

		// ensure the right color is shown for the current tour
		// share button
		final int color = stop != null ? TourData.tourColorByTour(this.tour) : 0;

		// Cancel only dismisses the dialog; the header state and animation counter stay as they
		// are.
		dialog.findViewById(R.id.shareCancel).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) { dialog.dismiss(); }
		});

		// check if pack is active and not production to display warning.
		if( activePack != null && !activePack.name.equals("production")) {
			// Warns about sharing when the active pack is not named "production".
			dialog.findViewById(R.id.sharingWarningTitle).setVisibility(View.VISIBLE);
			dialog.findViewById(R.id.sharingWarningMessage).setVisibility(View.VISIBLE);
		}
		LinearLayout actions = (LinearLayout) dialog.findViewById(R.id.actions);

		// The context is cast to Activity, so this view must be hosted in one.
		for(final SharingType sharingType : getSharingOptions()) {
			// The theme id comes from the provider name, for example "header_button_twitter", or
			// "header_button_more" for the generic intent.
			actions.addView(new ShareButton(
					(Activity) getContext(),
					"header_button_" + sharingType.providerName.toLowerCase(),
					color,
					getResources().getString(sharingType.titleStringId),
					sharingType.providerName,
					post,
					new ShareButton.ShareButtonEventListener() {
						// Dismisses the dialog, then resets the counter and hides the buttons, and
						// adds the third increment the listener waits for.
						@Override
						public void onShare() {
							dialog.dismiss();
							animateShareMenuCloseAndLaunchActivity();
							incrementEndAnimationAndNotify();
						}
					},
					this
			));
		}

		dialog.show();
	}
}
