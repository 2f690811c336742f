/*
 * Shows a whole quiz as a card with its title, total score and a correct-out-of-answered result,
 * greyed out until at least one question is answered. Three constructors find the quiz from a
 * scrapbook item, a quiz id, or a stop of type "quiz". Each fills the card only when a quiz is
 * found, and loadContent reads the result again whenever the view is re-attached. Outside the
 * "map" screen a tap opens the stop when one was given, and otherwise starts QuizActivity for the
 * quiz.
 */
package com.brisalio.acoustiguidemobile.views;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.brisalio.acoustiguidemobile.R;
import com.brisalio.acoustiguidemobile.activity.HomeActivity;
import com.brisalio.acoustiguidemobile.activity.QuizActivity;
import com.brisalio.acoustiguidemobile.data.AMScrapbook;
import com.brisalio.acoustiguidemobile.data.QuizModel;
import com.brisalio.acoustiguidemobile.data.TourData;
import com.brisalio.acoustiguidemobile.theme.AMTheme;
import com.brisalio.acoustiguidemobile.theme.Theme;
import com.brisalio.acoustiguidemobile.theme.ThemedTextView;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.Stop;
import com.brisalio.autour.db.Tour;
import com.brisalio.util.StringUtils;
import com.brisalio.util.Util;

import java.util.Locale;
import java.util.Map;

public class QuizInfoView extends FrameLayout {

	private Tour tour = null;
	private Stop stop = null;
	private AMScrapbook.QuizItem quizItem;
	private QuizModel quiz;
	private String themeScreen;
	private ThemedTextView header;
	private ThemedTextView title;
	private ThemedTextView scoreTitle;
	private ThemedTextView scoreNumber;
	private ThemedTextView resultTitle;
	private ThemedTextView result;
	private ThemedTextView points;
	/**
	 * Set once loadContent has run, so re-attachment refreshes only cards that were filled.
	 */
	private boolean isLoaded = false;

	public QuizInfoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public QuizInfoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * In this variant no tour or stop is set, so a tap opens QuizActivity without a tour id and
	 * the title comes from the quiz.
	 */
	public QuizInfoView(final Context context, final AMScrapbook.QuizItem quizItem,
			final String themeScreen) {
		super(context);

		this.quizItem = quizItem;
		if (this.quizItem == null)
			return;

		quiz = quizItem.getQuiz();
		if (quiz == null)
			return;
		this.themeScreen = themeScreen;
		initLayout();
	}

	/**
	 * With no stop set, a tap opens QuizActivity and passes the tour id only when a tour is given.
	 */
	public QuizInfoView(final Context context, final Tour tour, final long quizId,
			final String themeScreen) {
		super(context);

		this.tour = tour;

		quiz = Datastore.getVersionById(quizId, QuizModel.class);
		this.themeScreen = themeScreen;

		if (quiz != null)
			initLayout();
	}

	public QuizInfoView(final Context context, final Tour tour, final Stop stop,
			final String themeScreen) {
		super(context);

		this.tour = tour;
		this.stop = stop;
		// A stop of any type other than "quiz" leaves the view empty, as does a quiz id with no
		// stored version.
		if (TextUtils.isEmpty(stop.stop_type) || !stop.stop_type.equals("quiz"))
			return;
		quiz = Datastore.getVersionById(stop.quiz_id, QuizModel.class);
		if (quiz != null) {
			this.themeScreen = themeScreen;
			initLayout();
		}
	}

	private void initLayout() {
		inflate(getContext(), R.layout.quiz_info_view, this);
		Theme.setThemeScreen(this, themeScreen);

		header = (ThemedTextView) findViewById(R.id.header);
		title = (ThemedTextView) findViewById(R.id.title);
		scoreTitle = (ThemedTextView) findViewById(R.id.scoreTitle);
		scoreNumber = (ThemedTextView) findViewById(R.id.scoreNumber);
		points = (ThemedTextView) findViewById(R.id.points);
		resultTitle = (ThemedTextView) findViewById(R.id.resultTitle);
		result = (ThemedTextView) findViewById(R.id.result);
		// The separator is hidden on the keypad and map screens.
		if (themeScreen.equals("keypad") || themeScreen.equals("map")) {
			findViewById(R.id.separator).setVisibility(View.GONE);
		}
		loadContent();

		if (!themeScreen.equals("map")) {
			setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (stop != null) {
						HomeActivity.goToStop(getContext(), stop.uid, tour.uid);
					} else {
						// The quiz is recorded as the current quiz before QuizActivity starts with
						// the "tourid" and "quiz_id" extras.
						TourData.setCurrentQuiz(quiz.uid);
						Intent intent = new Intent(getContext(), QuizActivity.class);
						if (tour != null) {
							intent.putExtra("tourid", tour.uid);
						}
						intent.putExtra("quiz_id", quiz.uid);
						getContext().startActivity(intent);
					}
				}
			});
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (isLoaded)
			loadContent();
	}

	public void loadContent() {
		// The result map is read with the keys "total_answered", "correct_answered" and "score";
		// the quiz counts as made once total_answered is above zero.
		Map<String, Integer> pair = quiz.getQuizResult();
		Boolean isQuizMade = pair.get("total_answered") > 0 ? true : false;

		QuizModel.QuizByLanguage quizByLang = Util.byLanguage(quiz.i18n);

		String score = String.format(Locale.US, "%d", pair.get("score"));

		// The title is the stop's localised title with a directional mark, else the quiz's
		// localised title, else an empty string.
		String titleText = null;
		if (stop != null) {
			Stop.StopByLanguage stopByLang = Util.byLanguage(stop.i18n);
			if (stopByLang != null) {
				titleText = StringUtils.stringWithDirectionalMark(stopByLang.title).toString();
			}
		}
		if (titleText == null) {
			titleText = (quizByLang != null) ? quizByLang.title : "";
		}

		title.setHtml(titleText);

		// For example, 3 correct of 4 answered with a score of 30 shows "30" and LABEL_QUIZ_X_OF_Y
		// filled with 3 and 4; with nothing answered it shows "-" and "...".
		scoreNumber.setText(isQuizMade ? score : "-");

		result.setText(isQuizMade ? StringUtils.getFormattedString(getContext(),
				R.string.LABEL_QUIZ_X_OF_Y, pair.get("correct_answered"), pair.get("total_answered"))
				: "..."); //$NON-NLS-1$ //$NON-NLS-2$

		Theme.Themable themable = AMTheme.getCurrentTheme().getThemable(themeScreen,
				"quiz_question_colours"); //$NON-NLS-1$
		// A made quiz shows the result in the theme's default colour and the score and points in
		// "success"; otherwise all three use "disable".
		if (isQuizMade) {
			result.setTextColor(themable.color.get());
			scoreNumber.setTextColor(themable.color.get("success")); //$NON-NLS-1$
			points.setTextColor(themable.color.get("success")); //$NON-NLS-1$
		} else {
			result.setTextColor(themable.color.get("disable")); //$NON-NLS-1$
			scoreNumber.setTextColor(themable.color.get("disable")); //$NON-NLS-1$
			points.setTextColor(themable.color.get("disable")); //$NON-NLS-1$
		}

		isLoaded = true;
	}

	/**
	 * Disabling stops taps and disables the title and header views; false restores both.
	 */
	public void setDisable(boolean disable) {
		setClickable(!disable);
		title.setEnabled(!disable);
		header.setEnabled(!disable);
	}
}
