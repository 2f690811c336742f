/*
 * A grid tile, loaded lazily, that shows either a tour stop or a scrapbook photo item. On the
 * first update, onUpdateUI inflates the layout through loadUI. For stops, loadUI fills the title
 * from the stop's localized data, or from the quiz or question, and adds quiz scores, question
 * points, a visited marker tinted with the tour colour and, on the favourites screen, a download
 * indicator. Later updates go through configureUI. It loads the image file only when the cached
 * stopID or filePath no longer matches, and onUnloadUI clears both caches. A click opens the quiz,
 * question, tour intro or stop screen, depending on the stop type and the tour's download state.
 */
package com.brisalio.acoustiguidemobile.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.brisalio.acoustiguidemobile.R;
import com.brisalio.acoustiguidemobile.activity.HomeActivity;
import com.brisalio.acoustiguidemobile.activity.QuizActivity;
import com.brisalio.acoustiguidemobile.activity.QuizQuestionDetailsActivity;
import com.brisalio.acoustiguidemobile.activity.TourActivity;
import com.brisalio.acoustiguidemobile.activity.TourIntroActivity;
import com.brisalio.acoustiguidemobile.data.AMScrapbook;
import com.brisalio.acoustiguidemobile.data.ImageDownloader;
import com.brisalio.acoustiguidemobile.data.QuestionModel;
import com.brisalio.acoustiguidemobile.data.QuizModel;
import com.brisalio.acoustiguidemobile.data.TourData;
import com.brisalio.acoustiguidemobile.theme.AMTheme;
import com.brisalio.acoustiguidemobile.theme.Theme;
import com.brisalio.acoustiguidemobile.theme.ThemedTextView;
import com.brisalio.autour.AutourApp;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.Stop;
import com.brisalio.autour.db.Tour;
import com.brisalio.network.DownloadSet;
import com.brisalio.util.Platform;
import com.brisalio.util.StringUtils;
import com.brisalio.util.Util;
import com.brisalio.widget.FileImageView;
import com.brisalio.widget.LazyLoadView;

import java.io.File;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;

/**
 * View to display a salon or photo item.
 * 
 */
public class StopGridView extends LazyLoadView implements View.OnClickListener {

	// The Stop represented by this view
	private final Stop stop;

	/**
	 * Null for photo items. It supplies the marker tint, the download indicator state and the tour
	 * id passed in click intents.
	 */
	private final Tour tour;
	
	// The ID of the stop associated with the drawn image
	private long stopID = Long.MIN_VALUE;

	// The file path of the image associated with the stop
	private String filePath = null;

	// The Saved state
	private ImageView visitMarker;

	// Whether to hide the saved state
	private boolean hideVisitedState = false;

	// The Title
	private LinearLayout titleContainer;
	/**
	 * Receives the labelled download indicator in favourites mode when the stop image is already
	 * on disk.
	 */
	private LinearLayout downloadContainer;
	private ImageButton deleteButton;
	private LinearLayout titleWrapper;
	private LinearLayout questionContainer;
	private LinearLayout quizContainer;
	private ThemedTextView heading;
	private ThemedTextView title;

	// The Quiz question
	private ThemedTextView questionScoreNumber;
	
	// The Quiz score
	private ThemedTextView quizScoreNumber;
	private ThemedTextView quizScoreResult;
	private ThemedTextView quizPoints;
	
	// The Delete listener attached to a delete button
	private View.OnClickListener deleteListener;
	
	/**
	 * Exactly one of stop and item is non-null, set by the constructor used; most branches test
	 * item == null to choose stop behaviour.
	 */
	private final AMScrapbook.PhotoItem item;
	
	/**
	 * Only the stop constructor can set this, and only for the "favourites" screen; it turns on
	 * the download-indicator logic in loadUI.
	 */
	private boolean checkIfDownloaded = false;
	
	/**
	 * Theme screen name used both to theme the inflated layout and to look up themables such as
	 * the quiz colours.
	 */
	private final String themable_screen;

	/**
	 * Create the view for a stop
	 * 
	 * @param context
	 *            the context
	 * @param stop
	 *            the stop
	 * @param tour
	 *            the tour the stop belongs to
	 * @param themable_screen
	 *            the theme screen name
	 */
	public StopGridView(Context context, Stop stop, Tour tour, String themable_screen) {
		super(context);
		this.stop = stop;
		this.tour = tour;
		this.item = null;
		this.themable_screen = themable_screen;
		// Favourites is the only screen that gets download indicators and image-aware positioning
		// in loadUI.
		this.checkIfDownloaded = themable_screen.equals("favourites");
		// configureUI needs the inflated image view; when it is absent, the work waits for
		// onUpdateUI, which inflates the layout through loadUI.
		if(findViewById(R.id.image)!=null) {
			configureUI();
		}
	}

	/**
	 * Create a view for an AMScrapbook PhotoItem
	 * 
	 * @param context
	 *            the context
	 * @param item
	 *            the item
	 * @param themable_screen
	 *            the theme screen name
	 */
	public StopGridView(Context context, AMScrapbook.PhotoItem item, String themable_screen) {
		// checkIfDownloaded stays false here, and the image is first loaded only through
		// onUpdateUI.
		super(context);
		this.item = item;
		this.stop = null;
		this.tour = null;
		this.themable_screen = themable_screen;
	}

	/**
	 * Set whether to hide the visited state (ignored/always visited)
	 * 
	 * @param hide
	 */
	public void setVisitedStateHidden(boolean hide) {
		// The flag is stored so loadUI can apply it again after inflation, because before that the
		// marker view does not exist.
		this.hideVisitedState = hide;

		View view = findViewById(R.id.visit_marker);
		if (view != null) {
			view.setVisibility(hide ? View.GONE : View.VISIBLE);
		}
	}

	/**
	 * Load the ui elements
	 */
	private void loadUI() {
		// Attaches the grid layout to this view; every findViewById lookup below depends on it.
		inflate(getContext(), R.layout.grid_item_view, this);
		Theme.setThemeScreen(this, themable_screen);

		// Find the visited state view and set it
		visitMarker = (ImageView) findViewById(R.id.visit_marker);
		titleContainer = (LinearLayout) this.findViewById(R.id.title_container);
		downloadContainer = (LinearLayout) this.findViewById(R.id.download_container);
		deleteButton = (ImageButton) this.findViewById(R.id.delete_button);
		titleWrapper = (LinearLayout) this.findViewById(R.id.title_wrapper);
		questionContainer = (LinearLayout) this.findViewById(R.id.questionContainer);
		quizContainer = (LinearLayout) this.findViewById(R.id.quizContainer);
		heading = (ThemedTextView) this.findViewById(R.id.heading);
		title = (ThemedTextView) this.findViewById(R.id.title);
		questionScoreNumber = (ThemedTextView) this.findViewById(R.id.questionScoreNumber);
		quizScoreNumber = (ThemedTextView) this.findViewById(R.id.quizScoreNumber);
		quizScoreResult = (ThemedTextView) this.findViewById(R.id.quizScoreResult);
		quizPoints = (ThemedTextView) this.findViewById(R.id.quizPoints);
		
		// Applies any hidden state that was requested before the layout existed.
		setVisitedStateHidden(hideVisitedState);
		
		if(item==null && checkIfDownloaded){
			// Where the indicator goes depends on whether the stop's first image file is already
			// on disk.
			long itemid = StopGridView.getFirstAvilableImageIdForStop(this.stop);
			File image = Datastore.getFile(itemid);
			boolean imageDownloaded = image!=null && image.exists();
			if(imageDownloaded){
				Theme.Themable background = AMTheme.getCurrentTheme().getThemable(
						themable_screen,
						"stop_image_background"
				);
				findViewById(R.id.image).setBackgroundColor(background.color.get("background"));
				
				if(tour!=null){
					TourDownloadIndicatorWithLabel indicator = new TourDownloadIndicatorWithLabel(getContext(), tour, "tour_list" , false , true, TourDownloadIndicatorWithLabel.Type.TYPE_FAVOURITE);
					indicator.setVisibility( ( TourData.isTourNeedDownload(tour) || TourData.isTourNeedPurchase(tour) ) ? View.VISIBLE : View.GONE);
					downloadContainer.addView(indicator);
				}
				
				final BitmapFactory.Options bmpOptions = new BitmapFactory.Options();
				bmpOptions.inJustDecodeBounds = true;
				bmpOptions.inPurgeable = true;
				bmpOptions.inScaled = false;
				BitmapFactory.decodeFile(image.getAbsolutePath(), bmpOptions);
				// Scales the image's height to the tile's measured width, for example width 300
				// with an 800x600 image gives 300*600/800 = 225. inJustDecodeBounds makes
				// decodeFile read only the dimensions.
				int targetHeight =  this.getMeasuredWidth() * bmpOptions.outHeight / bmpOptions.outWidth;
				FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) downloadContainer.getLayoutParams();
				// Below 44dp, the top margin centres the container: with targetHeight 40 and hh 30
				// the margin is (40-30)/2-5 = 0, and it is 0 whenever targetHeight is under hh.
				// Taller images get fixed 10dp top and right margins.
				if(targetHeight<Platform.pxFromDp(44, getContext())) {
					int hh=getContext().getResources().getDimensionPixelSize(R.dimen.download_button_with_favourite_height);
					params.setMargins(0, (targetHeight<hh?0:(targetHeight-hh)/2-5), Platform.pxFromDp(10, getContext()), 0);
					downloadContainer.setLayoutParams(params);
				} else {
					params.setMargins(0, Platform.pxFromDp(10, getContext()), Platform.pxFromDp(10, getContext()), 0);
				}
			} else {
				// With no image on disk, a plain indicator goes into the title container instead
				// of over the image.
				if( tour!=null ){
					TourDownloadIndicator indicator = new TourDownloadIndicator(getContext(), tour, themable_screen);
					indicator.setVisibility( ( TourData.isTourNeedDownload(tour) || TourData.isTourNeedPurchase(tour) ) ? View.VISIBLE : View.GONE);
					titleContainer.addView(indicator);
				}
			}
		}

		int padding = (int) getContext().getResources().getDimension(R.dimen.tour_salon_half_padding);
		setPadding(padding,padding,padding,padding);
		// onClick handles taps; setDeleteListener may later turn tile clicks off.
		setOnClickListener(this);
		deleteButton.setVisibility(View.GONE);
		questionContainer.setVisibility(View.GONE);

		if (item == null) {
			Stop.StopByLanguage stopData = Util.byLanguage(stop.i18n);

			// Only stop tiles ask to unload when invisible.
			setUnloadWhenInvisible(true);

			// Set the title
			String text = null;
			if (stopData != null) {
				text = StringUtils.stringWithDirectionalMark(stopData.title).toString();
			}
			if (stop.stop_type!=null && !TextUtils.isEmpty(stop.stop_type) ){
				if( stop.stop_type.equals("quiz") ){
					QuizModel quiz = Datastore.getVersionById(stop.quiz_id, QuizModel.class);
					loadQuizQuestionContent();
					// The quiz title is used only when the stop has no localized title of its own.
					if ( TextUtils.isEmpty(text) ) {
						QuizModel.QuizByLanguage quizByLanguage = Util.byLanguage(quiz.i18n);
						if (quizByLanguage != null) {
							text = quizByLanguage.title;
						} else {
							text = null;
						}
					}
				}else if( stop.stop_type.equals("quiz_question") ){
					QuestionModel question = Datastore.getVersionById(stop.quiz_question_id, QuestionModel.class);
					loadQuizQuestionContent();
					if ( TextUtils.isEmpty(text) ) {
						QuestionModel.QuestionByLanguage questionByLanguage = Util.byLanguage(question.i18n);
						if (questionByLanguage != null) {
							text = questionByLanguage.title;
						} else {
							text = null;
						}
					}
				}
			}

			// text stays null when neither the stop nor the quiz or question has data for the
			// current language.
			title.setHtml(text);
		} else {
			titleWrapper.setVisibility(View.GONE);
		}
		
		// Runs after all fields are found, because it touches the marker and the image view.
		configureUI();
		
		// A listener attached before inflation found no delete button; calling again now shows the
		// button and wires it.
		if( deleteListener != null ) {
			setDeleteListener(deleteListener);
		}
	}
	
	/**
	 * Called from loadUI and from updateVisitedMarker, so scores refresh on every configureUI. It
	 * does nothing for stop types other than quiz and quiz_question, and it hides the visit marker
	 * for those two.
	 */
	private void loadQuizQuestionContent() {

		String[] allowedList = {"quiz", "quiz_question"};
		if (stop.stop_type != null 
				&& !TextUtils.isEmpty(stop.stop_type) 
				&& Arrays.asList(allowedList).contains(stop.stop_type)) {

			Theme.Themable quizQuestionTheme = AMTheme.getCurrentTheme().getThemable(
					themable_screen,
					"quiz_question_colours"
			);
			visitMarker.setVisibility(View.GONE);
			heading.setVisibility(View.VISIBLE);
			
			if( stop.stop_type.equals("quiz") ){
				Boolean hasAnsweredAny = false;
				String quizScore = "";
				Map<String, Integer> quizResult = null;
				QuizModel quiz = Datastore.getVersionById(stop.quiz_id, QuizModel.class);
				
				// Quiz tiles drop the title wrapper's bottom padding to make room for the score
				// row.
				titleWrapper.setPadding(titleWrapper.getPaddingLeft(), titleWrapper.getPaddingTop(), titleWrapper.getPaddingRight(), 0);
				
				quizContainer.setVisibility(View.VISIBLE);
				questionContainer.setVisibility(View.GONE);

				heading.setHtml( getContext().getResources().getString(R.string.LABEL_QUIZ) );
				quizResult = quiz.getQuizResult();
				
				// Example: score 7, correct_answered 3 and total_answered 5 show "7 " and the
				// X-of-Y label filled with 3 and 5 in success colours. With total_answered 0 the
				// tile shows "- " and "..." in the disable colour.
				hasAnsweredAny = quizResult.get("total_answered") > 0 ? true : false;
				quizScore = String.format(Locale.US, "%d", quizResult.get("score"));
				quizScoreNumber.setText(String.format(Locale.US, "%s ", !hasAnsweredAny ? "-" : quizScore));	
				quizScoreResult.setText(hasAnsweredAny == false ? "..." : StringUtils.getFormattedString( getContext(), R.string.LABEL_QUIZ_X_OF_Y, quizResult.get("correct_answered"), quizResult.get("total_answered")));	
				
				if( hasAnsweredAny ) {
					quizScoreNumber.setTextColor(quizQuestionTheme.color.get("success"));
					quizPoints.setTextColor(quizQuestionTheme.color.get("success"));
					// The result text uses the theme's default colour, and only the number and
					// points use success.
					quizScoreResult.setTextColor(quizQuestionTheme.color.get());
				} else {
					quizScoreNumber.setTextColor(quizQuestionTheme.color.get("disable"));
					quizPoints.setTextColor(quizQuestionTheme.color.get("disable"));
					quizScoreResult.setTextColor(quizQuestionTheme.color.get("disable"));
				}
			} else if( stop.stop_type.equals("quiz_question") ){
				QuestionModel question = Datastore.getVersionById(stop.quiz_question_id, QuestionModel.class);
				
				questionContainer.setVisibility(View.VISIBLE);
				quizContainer.setVisibility(View.GONE);

				heading.setHtml( getContext().getResources().getString(R.string.LABEL_QUESTION) );

				String score = String.format(Locale.US, "%d", question.getScore());
				// Unanswered shows "-", correct shows the question score, wrong shows "0", each
				// followed by the points label; for example, score 10 answered correctly gives "10
				// " plus the label.
				questionScoreNumber.setText(String.format(Locale.US, "%s %s", question.isAnswered() == false ? "-" : question.isAnsweredCorrect() == true ? score : "0", getContext().getResources().getString(R.string.LABEL_QUIZ_PTS)) );
				
				if( question.isAnswered() ) {
					if(question.isAnsweredCorrect() == true ) {
						questionScoreNumber.setTextColor(quizQuestionTheme.color.get("success"));
					} else {
						questionScoreNumber.setTextColor(quizQuestionTheme.color.get("fail"));
					}
				} else {
					questionScoreNumber.setTextColor(quizQuestionTheme.color.get("disable"));
				}
			}
			
		}
	}

	/**
	 * Attach a delete listener
	 * 
	 * @param listener
	 *            the delete listener
	 */
	public void setDeleteListener(View.OnClickListener listener) {
		// Kept so loadUI can apply it again once the delete button exists.
		deleteListener = listener;
		View view = this.findViewById(R.id.delete_button);
		if (view != null) {
			view.setVisibility(listener == null ? View.GONE : View.VISIBLE);
			view.setOnClickListener(listener);
			// While a delete listener is set, the tile itself is not clickable; passing null hides
			// the button and makes the tile clickable again.
			setClickable(listener == null);
		}
	}

	@Override
	public void onClick(View v) {
		// Taps on photo items do nothing.
		if (item == null) {
			if (stop.stop_type !=null && !TextUtils.isEmpty(stop.stop_type)) {
				if (stop.stop_type.equals("quiz")) {
					// A quiz becomes the current quiz before QuizActivity opens, while a single
					// question resets the current quiz to 0.
					TourData.setCurrentQuiz(stop.quiz_id);
					Intent narrationIntent = new Intent(this.getContext(), QuizActivity.class);
					narrationIntent.putExtra("tourid", this.tour.uid);
					narrationIntent.putExtra("quiz_id", stop.quiz_id);
					this.getContext().startActivity(narrationIntent);
					return;
				} else if (stop.stop_type.equals("quiz_question")) {
					TourData.setCurrentQuiz(0L);
					Intent narrationIntent = new Intent(this.getContext(), QuizQuestionDetailsActivity.class );
					narrationIntent.putExtra("questionId", stop.quiz_question_id);
					narrationIntent.putExtra("tourid", this.tour.uid);
					this.getContext().startActivity(narrationIntent);
					return;
				}
			}
			
			// Starts as true, so only the download and purchase checks below can turn it false. A
			// tour with no download set counts as installed.
			boolean isTourInstalled = true;
			
			if(isTourInstalled && tour!=null){
				DownloadSet downloadSet = AutourApp.getTourDownloader().getDownloadSet(tour.uid, Datastore.get_language());
				if((downloadSet!=null&&!downloadSet.isDownloadComplete())||TourData.isTourNeedPurchase(tour)){
					isTourInstalled = false;
				}
			}
			
			if(!isTourInstalled){
				Intent narrationIntent = new Intent(this.getContext(), TourIntroActivity.class);
				narrationIntent.putExtra("tourid", this.tour.uid);
				
				final Activity currentActivity = (Activity)this.getContext();
				// Needs the host context to be an Activity; the intro screen is started for a
				// result with request code 1.
				currentActivity.startActivityForResult(narrationIntent, 1);
			}else{
				// Pauses the tour activity's auto trigger before moving to the stop.
				if( this.getContext() instanceof TourActivity ) {

					((TourActivity) this.getContext()).pauseAutoTrigger();
				}

				visitMarker.invalidate();
				// Passes a null tour id when the stop has no tour.
				HomeActivity.goToStop(this.getContext(), stop.uid, tour != null ? Long.valueOf(tour.uid) : null);
			}
		}
	}
	
	/**
	 * Returns -1 for a null stop and 0 when no image is found. Sources are tried in this order:
	 * the localized thumbnail; then the stop image, which overrides it; then, only while the id is
	 * still 0, the first section image (image_id, else thumbnail_id); then, for quiz_question
	 * stops, the question's image. Example: thumbnail 12 with stop image 0 returns 12 and the
	 * sections are never scanned.
	 */
	public static long getFirstAvilableImageIdForStop(Stop stop){
		if(stop==null){
			return -1;
		}
		long image_id = 0;
		Stop.StopByLanguage stopData = Util.byLanguage(stop.i18n);
		if (stopData != null) {
			if (stopData.thumbnail_id != 0) {
				image_id = stopData.thumbnail_id;
			}
		}
		
		// The stop level image takes precedence over the thumbnail
		if( stop.getImageId() != 0) {
			image_id = stop.getImageId();
		}
		
		if( stopData != null ) {
			// Try the first image if needed
			for (int i = 0; i < stopData.sections.size() && image_id==0; i++) {
				Stop.StopSectionByLanguage sectionData = stopData.sections.get(i);
				for (int s = 0; s < sectionData.images.size() && image_id==0; s++) {
					if( sectionData.images.get(s).image_id != 0 ) {
						image_id = sectionData.images.get(s).image_id;
					} else {
						image_id = sectionData.images.get(s).thumbnail_id;
					}
				}
			}
		}
	
		// TextUtils.isEmpty also covers a null stop_type, so the equals call is reached only for
		// non-empty types.
		if( image_id == 0 && !TextUtils.isEmpty(stop.stop_type) && stop.stop_type.equals("quiz_question") ){
			QuestionModel question = Datastore.getVersionById(stop.quiz_question_id, QuestionModel.class);
			QuestionModel.QuestionByLanguage questionByLanguage = Util.byLanguage(question.i18n);
			image_id = questionByLanguage != null ? questionByLanguage.image : 0;
		}
		
		return image_id;
	}
	
	/**
	 * Unlike the method above, sections come first and thumbnails are ignored. A type 2 section
	 * supplies secondary_media, and if that is 0 the scan moves to the next section. The stop
	 * image is used only when every section yields 0.
	 */
	public static long getFirstAvilableImageIdForStopSection(Stop stop){
		if(stop==null){
			return -1;
		}
		long image_id = 0;
		Stop.StopByLanguage stopData = Util.byLanguage(stop.i18n);
		if( stopData != null ) {
			// Try the first image if needed
			for (int i = 0; i < stopData.sections.size() && image_id==0; i++) {
				Stop.StopSectionByLanguage sectionData = stopData.sections.get(i);
				if(sectionData.type==2){
					image_id = sectionData.secondary_media;
				} else {
					for (int s = 0; s < sectionData.images.size() && image_id==0; s++) {
						if( sectionData.images.get(s).image_id != 0 ) {
							image_id = sectionData.images.get(s).image_id;
						} else {
							image_id = sectionData.images.get(s).thumbnail_id;
						}
					}
				}
				
			}
		}
		
		if(image_id == 0){
			image_id = stop.getImageId();
		}
	
		return image_id;
	}

	/**
	 * Public refresh that does nothing until the layout has been inflated.
	 */
	public void updateUI() {
		if(findViewById(R.id.image)!=null) {
			configureUI();
		}
	}
	
	/**
	 * Refreshes the marker every time but reloads the image only when the displayed stop or file
	 * differs from the cached stopID or filePath.
	 */
	private void configureUI() {

		updateVisitedMarker();

		// && binds tighter than ||, so this reads (stop matches a new uid) OR (item path changed).
		if (stop != null && stopID != stop.uid || ( item != null && ! item.getFile().getAbsolutePath().equals(filePath)) ) {

			FileImageView imageView = (FileImageView) findViewById(R.id.image);
			File file = null;
			long imageId = 0;
			if( item!=null ) {
				filePath = item.getFile().getAbsolutePath();
				file = item.getFile();
			} else {
				imageId = StopGridView.getFirstAvilableImageIdForStop(this.stop);
				file = Datastore.getFile(imageId);
				// The height cap is applied only to stop images.
				imageView.setMaxHeight(getContext().getResources().getDimensionPixelSize(R.dimen.grid_item_image_max_height));
				stopID = stop.uid;
			}

			if (file != null) {
				if (file.exists()) {
					imageView.setFile(file);
				} else if(item==null) {
					// Stop tiles fetch a missing file by image id; a photo item whose file is
					// missing stays blank.
					ImageDownloader downloader = new ImageDownloader(imageId, imageView, Platform.pxFromDp(5, getContext()));
					downloader.start();
				}
			} 
		}
	}

	@Override
	protected void onUpdateUI() {
		if(findViewById(R.id.image)!=null) {
			configureUI();
		} else {
			loadUI();
		}
	}

	/**
	 * Update the saved marker
	 */
	public void updateVisitedMarker() {
		// Returns early until the view is loaded, and always returns for photo items.
		if (isLoaded() == false || item != null) return;

		loadQuizQuestionContent();
		
		if (visitMarker != null) {
			// A visited stop shows the plain viewed icon; an unvisited one is multiplied by the
			// tour colour.
			if (TourData.wasStopVisited(stop.uid)) {
				visitMarker.setImageResource(R.drawable.viewed);
				visitMarker.clearColorFilter();
			} else {
				visitMarker.setImageResource(R.drawable.unviewed);
				int color = TourData.tourColorByTour(this.tour);
				visitMarker.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
			}
		}

	}

	@Override
	protected void onUnloadUI() {
		// Clearing stopID and filePath makes the next configureUI load the image again.
		FileImageView imageView = (FileImageView) findViewById(R.id.image);
		if (imageView != null) {
			imageView.setFile((File) null);
			this.stopID = Long.MIN_VALUE;
			this.filePath = null;
		}
	}

	@Override
	public boolean isSkipLoadAnimation() {
		// Tiles always appear without the load animation.
		return true;
	}

}
