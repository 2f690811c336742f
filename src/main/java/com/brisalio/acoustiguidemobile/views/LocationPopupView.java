/*
 * Builds a popup card for a stop that was triggered by location or beacon proximity. The
 * background always comes from the current theme. When a stop is supplied, the layout from
 * getLayoutId is inflated and filled with the stop code, thumbnail and title, plus a coloured
 * score for quiz or question stops. The distance field is set through updateDistance and drives
 * both isOutOfRange and compareTo, so callers should update it before ranking or range checks.
 * Taps and dismissals are reported to an optional LocationTriggeredStopDelegate, and subclasses
 * override getLayoutId and empty hooks such as play and pause.
 */
package com.brisalio.acoustiguidemobile.views;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.brisalio.acoustiguidemobile.R;
import com.brisalio.acoustiguidemobile.activity.HomeActivity;
import com.brisalio.acoustiguidemobile.activity.TourActivity;
import com.brisalio.acoustiguidemobile.controller.LocationTriggeredStopDelegate;
import com.brisalio.acoustiguidemobile.data.AMConfig;
import com.brisalio.acoustiguidemobile.data.ImageDownloader;
import com.brisalio.acoustiguidemobile.data.LocationPopupManager;
import com.brisalio.acoustiguidemobile.data.QuestionModel;
import com.brisalio.acoustiguidemobile.data.QuizModel;
import com.brisalio.acoustiguidemobile.data.TourData;
import com.brisalio.acoustiguidemobile.theme.AMTheme;
import com.brisalio.acoustiguidemobile.theme.Theme;
import com.brisalio.acoustiguidemobile.theme.ThemedTextView;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.Stop;
import com.brisalio.autour.db.Tour;
import com.brisalio.util.Platform;
import com.brisalio.util.StringUtils;
import com.brisalio.util.Util;
import com.brisalio.widget.FileImageView;

import java.io.File;
import java.util.Locale;
import java.util.Map;

public  class LocationPopupView extends FrameLayout  implements Comparable {
	protected Stop stop;
	protected Tour tour;
	 /**
	  * Starts at Double.MAX_VALUE, so before any updateDistance call a non-beacon tour counts as
	  * out of range: MAX_VALUE * 1000 overflows to infinity, which is above any finite radius.
	  */
	 private double distance=Double.MAX_VALUE;
	 protected LocationTriggeredStopDelegate triggeredStopDelegate;
	 /**
	  * Set only by makeFront; nothing in this class reads it or resets it.
	  */
	 protected boolean isFront=false;

	public LocationPopupView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// With this constructor stop is null, so initLayout only applies the themed background and
		// inflates nothing.
		initLayout();
	}
	public LocationPopupView(final Context context, final Tour t, final Stop stop) {
		super(context);
		this.stop=stop;
		this.tour=t;
		// stop and tour must be assigned before initLayout, which skips inflation when stop is
		// null.
		initLayout();

	}
	
	public void makeFront() {
		isFront=true;
	}
	
	protected void gotoStop() {
		HomeActivity.goToStop(getContext(), stop.uid,  tour.uid);
	}

	private void initLayout() {
		// This default is replaced when the theme's tour_nav/autotrigger_background entry has a
		// background image.
		int backgroundResource = R.drawable.map_auto_trigger_bg;
		Theme.Themable themable = AMTheme.getCurrentTheme()
			.getThemable("tour_nav", "autotrigger_background");
		if (themable != null && themable.image.get("background") != null)
			backgroundResource = (int) themable.image.get("background");
		setBackgroundResource(backgroundResource);
		if(stop!=null)
		{
		// getLayoutId is virtual, so a subclass's layout is inflated here, during the super
		// constructor and before the subclass's own initialisation runs.
		inflate(getContext(), getLayoutId(), this);
		findViewById(R.id.popup_layout).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(triggeredStopDelegate!=null)
				{
					// The delegate is told first; navigation to the stop happens even without a
					// delegate.
					triggeredStopDelegate.willLaunchStop(LocationPopupView.this);
				}
				gotoStop();
			}
		});
		findViewById(R.id.close_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onDismiss();
			}
		});
		TextView headerDistanceLabel = (TextView)findViewById(R.id.header_distance_label);
		TextView headerCodeLabel = (TextView)findViewById(R.id.header_code_label);
		headerDistanceLabel.setTextColor(TourData.tourColorByTour(tour));
		// Stays blank until updateDistance supplies a formatted distance.
		headerDistanceLabel.setText("");
		
		String stopCode=AMConfig.stopNumberMap(tour, stop, false);

		// The divider and code label keep their layout-defined state unless a code exists and the
		// config enables it.
		if(!TextUtils.isEmpty(stopCode) && AMConfig.isMapInfoWindowStopCodeEnabled())
		{
			findViewById(R.id.header_divider).setVisibility(View.VISIBLE);
			headerCodeLabel.setVisibility(View.VISIBLE);
			headerCodeLabel.setText(stopCode);
		}
		
		
		
		// The video subclass hides this thumbnail and shows its own section image, so the lookup
		// is skipped for it.
		if(!(this instanceof LocationVideoPopupView))
		{
		long thumbID = StopGridView.getFirstAvilableImageIdForStop(stop);
		File thumbFile = Datastore.getFile(thumbID);
		FileImageView thumbImageView = (FileImageView) findViewById(R.id.dialog_thumb);
		if(this instanceof LocationAudioPopupView)
		{
			thumbImageView.setMaxHeight(Platform.pxFromDp(36, getContext()));
		}
		// There are three cases: no file record hides the view, an existing local file is shown at
		// once, and otherwise ImageDownloader fetches the image into the view.
		if (thumbFile == null) {
			thumbImageView.setVisibility(View.GONE);
		} else if (thumbFile.exists()) {
			thumbImageView.setFile(thumbFile);
		} else {
			new ImageDownloader(thumbID, thumbImageView).start();
		}
		}
		
		Stop.StopByLanguage stopByLanguage = Util.byLanguage(stop.i18n);
		String title = null;
		ThemedTextView textTV = (ThemedTextView) findViewById(R.id.dialog_text);


		// Title priority is the first section's title when section titles are enabled, then the
		// stop's own title if that is empty. A quiz or question title is used below only if the
		// title is still null, not if it is an empty string.
		if (stopByLanguage != null) {				
			if(AMConfig.isShowSectionTitleEnabled())
			{
			if(stopByLanguage.sections!=null && stopByLanguage.sections.size()>0) {
			Stop.StopSectionByLanguage stopSectionByLanguage = Util.byLanguage(stop.i18n).sections.get(0);
		title = stopSectionByLanguage.title;
            }
           }
			
             if(TextUtils.isEmpty(title)) {
            	 title = stopByLanguage.title;
             }
           
        }

		
		ThemedTextView headerTV = (ThemedTextView)findViewById(R.id.dialog_heading);
		ThemedTextView scoreTV = (ThemedTextView)findViewById(R.id.dialog_score);
		themable = AMTheme.getCurrentTheme()
			.getThemable("tour_nav", "quiz_question_colours");
		
		String result = "0";

		if (TourData.isQuizStop(stop) || TourData.isQuestionStop(stop)) {
			headerTV.setVisibility(View.VISIBLE);
			scoreTV.setVisibility(View.VISIBLE);
			if (TourData.isQuizStop(stop)) {
				headerTV.setHtml(StringUtils.stringWithDirectionalMark(getContext()
					.getResources().getString(R.string.LABEL_QUIZ))
					.toString());
				QuizModel quiz = Datastore.getVersionById(stop.quiz_id, QuizModel.class);
				if (title == null) {
					QuizModel.QuizByLanguage quizByLanguage = Util.byLanguage(quiz.i18n);
					if (quizByLanguage != null) 
						title = quizByLanguage.title;
				}					
				Map<String,Integer> quizResult = quiz.getQuizResult();
				// A quiz with no answered questions shows "-" in the disable colour. Otherwise it
				// shows its score in the success colour, so a score of 7 renders as 7 followed by
				// the points label.
				if (quizResult.get("total_answered") > 0) {
					result = String.valueOf(quizResult.get("score"));
				} else {
					result = "-";
				}
				if (quizResult.get("total_answered") > 0)
					scoreTV.setTextColor(themable.color.get("success"));
				else
					scoreTV.setTextColor(themable.color.get("disable"));
			} else if (TourData.isQuestionStop(stop)) {
				headerTV.setVisibility(View.VISIBLE);
				headerTV.setHtml(StringUtils.stringWithDirectionalMark(getContext()
						.getResources().getString(R.string.LABEL_QUESTION))
						.toString());
				QuestionModel question = Datastore.getVersionById(stop.quiz_question_id, QuestionModel.class);
				if (title == null) {	
					QuestionModel.QuestionByLanguage questionByLanguage = Util.byLanguage(question.i18n);
					if (questionByLanguage != null)
						title = questionByLanguage.title;
				}
				 // An answered question shows its score only when answered correctly, and 0 in the
				 // fail colour otherwise; an unanswered question shows "-".
				 if (question.isAnswered()) {
					 result=String.valueOf(question.isAnsweredCorrect() ? question
						.getScore() : 0);
				} else {
					result = "-";
				}

				if (question.isAnswered()) {
					if (question.isAnsweredCorrect()) {
						scoreTV.setTextColor(themable.color.get("success"));
					} else {
						scoreTV.setTextColor(themable.color.get("fail"));
					}
				} else {
					scoreTV.setTextColor(themable.color.get("disable"));
				}
			}
			// Locale.US keeps the format independent of the device locale: the result string comes
			// first, then the localised points label.
			scoreTV.setHtml(String.format(Locale.US, "%s %s", result, getContext().getResources().getString(R.string.LABEL_QUIZ_PTS)));
		}
		textTV.setHtml(
			StringUtils.stringWithDirectionalMark(title)
				.toString());
		}
	}
	
	/**
	 * These lifecycle hooks are empty in this class; subclasses may override them, as they may
	 * startPlaying, pause and play below.
	 */
	public void onPause() {
		
	}
	
	public void onResume() {
		
	}
	/**
	 * Dismissal only hands this view to the delegate's triggered-stop list, so without a delegate
	 * the close button has no effect here.
	 */
	protected void onDismiss() {
		if(triggeredStopDelegate!=null) {
			triggeredStopDelegate.addTriggeredStop(LocationPopupView.this);
		}
	}
	protected int getLayoutId()
	{
		return R.layout.location_popup_view;
	}
	
	public String getStopLocation() {
		return stop.location;
	}
	public long getStopId() {
		return stop.uid;
	}
	
	/**
	 * The distance is stored for isOutOfRange and compareTo even on beacon tours, where the label
	 * and divider are hidden instead of updated.
	 */
	public void updateDistance(double distance) {
		this.distance=distance;
		
		if(TourData.isBeaconAutoTriggerTour(tour)) {
			findViewById(R.id.header_divider).setVisibility(View.GONE);
			findViewById(R.id.header_distance_label).setVisibility(View.GONE);
		} else {
			TextView headerDistanceLabel = (TextView)findViewById(R.id.header_distance_label);
			headerDistanceLabel.setText(LocationPopupManager.formatStopDistance(distance,true));
		}
	}
	
	public void setTriggeredStopDelegate(LocationTriggeredStopDelegate triggeredStopDelegate) {
		this.triggeredStopDelegate = triggeredStopDelegate;
	}
	
	/**
	 * Always false in this class.
	 */
	protected boolean isActive() {
		return false;
	}

	public boolean isOutOfRange() {
		boolean isOutOfRange;

		// Beaconified tours check the distance with TourActivity.distanceValid. Other tours
		// compare distance * 1000 with the stop's auto-trigger radius, so 0.05 becomes 50, which
		// is out of range for a radius of 40.
		if (TourData.isBeaconifiedTour(tour)) {
			isOutOfRange = !TourActivity.distanceValid(distance);
		} else {
			isOutOfRange = (distance * 1000) > LocationPopupManager.getStopAutoTriggerRadius(tour, stop);
		}

		return isOutOfRange;
	}
	public int compareTo(Object another) {
		
		// Orders by decreasing distance: a view at 3.0 compared with one at 1.0 returns -1, so
		// sorting puts the farthest popup first. The argument must be a LocationPopupView, or the
		// cast throws.
		return ((LocationPopupView)another).distance<distance?-1:((LocationPopupView)another).distance==distance?0:1;
	}
	protected void startPlaying() {
		
	}
	public void pause() {
		
	}
	
	public void play() {
		
	}
}
