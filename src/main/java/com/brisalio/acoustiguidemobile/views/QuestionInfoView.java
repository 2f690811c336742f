/*
 * Shows one quiz question as a card with an image, a title and a score line. The score line is
 * coloured by whether the question has been answered and whether correctly. The stop-based
 * constructor finds the question from the stop, inflates the layout and fills it through
 * loadContent. loadContent reads the stored question state, so it runs again whenever the view is
 * re-attached, which refreshes the score. Outside the "map" screen a tap opens the stop through
 * HomeActivity.
 */
package com.brisalio.acoustiguidemobile.views;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.brisalio.acoustiguidemobile.R;
import com.brisalio.acoustiguidemobile.activity.HomeActivity;
import com.brisalio.acoustiguidemobile.data.ImageDownloader;
import com.brisalio.acoustiguidemobile.data.QuestionModel;
import com.brisalio.acoustiguidemobile.theme.AMTheme;
import com.brisalio.acoustiguidemobile.theme.Theme;
import com.brisalio.acoustiguidemobile.theme.ThemedTextView;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.Stop;
import com.brisalio.autour.db.Tour;
import com.brisalio.util.StringUtils;
import com.brisalio.util.Util;
import com.brisalio.widget.FileImageView;

import java.io.File;
import java.util.Locale;

public class QuestionInfoView extends FrameLayout {
	private Tour tour;
	private Stop stop;
	private QuestionModel question;
	private String themeScreen;
	private ThemedTextView heading;
	private ThemedTextView title;
	private ThemedTextView score;
	private FileImageView questionImage;
	/**
	 * Set at the end of loadContent, so that onAttachedToWindow refreshes only views that were
	 * already filled once.
	 */
	private boolean isLoaded = false;
	
	public QuestionInfoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public QuestionInfoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public QuestionInfoView(final Context context, final Tour tour, Stop stop, String themeScreen) {
		super(context);
		this.tour = tour;
		this.stop = stop;
		
		// Only stops of type "quiz_question" get content; any other type, or an empty type, leaves
		// the view as an empty frame with no layout inflated.
		if (TextUtils.isEmpty(stop.stop_type) || !stop.stop_type.equals("quiz_question")) return;
		question = Datastore.getVersionById(stop.quiz_question_id, QuestionModel.class);
		this.themeScreen = themeScreen;
		// A question id with no stored version also leaves the view empty.
		if (question != null) initLayout();
	}
	
	private void initLayout() {
		LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.question_info_view, this);
		Theme.setThemeScreen(this, themeScreen);
		
		heading = (ThemedTextView)findViewById(R.id.heading);
		title = (ThemedTextView)findViewById(R.id.title);
		score = (ThemedTextView)findViewById(R.id.score);
		questionImage = (FileImageView)findViewById(R.id.questionImage);
		loadContent();
		
		// On the map screen the card is display-only, so no click listener is attached.
		if (!themeScreen.equals("map")) {
			setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					HomeActivity.goToStop(getContext(), stop.uid, tour.uid);
				}
			});
		}
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Re-reads the answer state when the view returns to a window, so a score changed
		// elsewhere shows without rebuilding the view.
		if (isLoaded == true) loadContent();
	}
	
	public void loadContent() {
		QuestionModel.QuestionByLanguage questionByLang = Util.byLanguage(question.i18n);
		
		// The image is the stop's first available image id. With no file record the image view is
		// hidden, a stored file is shown at once, and a missing file is fetched into the same view
		// by ImageDownloader.
		long firstImageId = StopGridView.getFirstAvilableImageIdForStop(stop);
		File file = Datastore.getFile(firstImageId);
		
		if (file == null) {
			questionImage.setVisibility(View.GONE);
		} else {
			questionImage.setVisibility(View.VISIBLE);
			
			if (file.exists()) {
				questionImage.setFile(file);
			} else {
				ImageDownloader imgDownloader = new ImageDownloader(firstImageId, questionImage);
				imgDownloader.start();
			}
		}
		
		// The title is the stop's localised title with a directional mark added, else the
		// question's localised title, else an empty string.
		String titleText = null;
		if (stop != null) {
			Stop.StopByLanguage stopByLang = Util.byLanguage(stop.i18n);
			if (stopByLang != null) {
				titleText = StringUtils.stringWithDirectionalMark(stopByLang.title).toString();
			}
		}
		if (titleText == null) {
			titleText = (questionByLang != null) ? questionByLang.title : "";
		}
		
		title.setHtml(titleText);
		
		// The score line is a value followed by the LABEL_QUIZ_PTS text. For example, a correct
		// answer with score 5 gives "5 " plus the label, a wrong answer gives "0 ", and an
		// unanswered question gives "- ".
		String scoreText = String.format(Locale.US, "%d", question.getScore());
		score.setText(String.format(Locale.US, "%s %s", question.isAnswered() ? (question.isAnsweredCorrect() ? scoreText : "0") : "-", getContext().getResources().getString(R.string.LABEL_QUIZ_PTS))); 
		// The colour follows the same three cases, using "success", "fail" or "disable" from the
		// theme's quiz_question_colours for this screen.
		Theme.Themable themable = AMTheme.getCurrentTheme().getThemable(themeScreen, "quiz_question_colours");
		if (question.isAnswered()) {
			if (question.isAnsweredCorrect()) {
				score.setTextColor(themable.color.get("success"));
			} else {
				score.setTextColor(themable.color.get("fail"));
			}
		} else {
			score.setTextColor(themable.color.get("disable"));
		}
		
		isLoaded = true;
	}
	
	/**
	 * Disabling stops taps and disables the header and title views; passing false restores them.
	 */
	public void setDisable(boolean disable) {
		setClickable(!disable);
		findViewById(R.id.header).setEnabled(!disable);
		findViewById(R.id.title).setEnabled(!disable);
	}
}
