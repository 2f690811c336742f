/*
 * Shows a quiz summary with three values: answered of total, correct of answered, and the score
 * earned. It is built either from a quiz id, whose QuizModel supplies the totals, or from a list
 * of question ids, whose totals getResult computes. The layout is inflated only when the quiz
 * exists or the list is non-empty. loadContent depends on the text views that initLayout finds,
 * and picks between the two sources by whether questionIds is set.
 */
package com.brisalio.acoustiguidemobile.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.google.common.collect.ImmutableMap;
import com.brisalio.acoustiguidemobile.R;
import com.brisalio.acoustiguidemobile.data.QuestionModel;
import com.brisalio.acoustiguidemobile.data.QuizModel;
import com.brisalio.acoustiguidemobile.theme.AMTheme;
import com.brisalio.acoustiguidemobile.theme.Theme;
import com.brisalio.acoustiguidemobile.theme.ThemedTextView;
import com.brisalio.autour.db.Datastore;
import com.brisalio.util.StringUtils;

import java.util.List;
import java.util.Map;

public class QuizResultView extends FrameLayout {
	private ThemedTextView progressTitle, progress;
	private ThemedTextView resultsTitle, results;
	private ThemedTextView scoreTitle, scoreNumber, points;
	/**
	 * The screen name both applies the theme to this view and selects the colour set that
	 * loadContent reads.
	 */
	private String themeScreen;

	private QuizModel quiz = null;
	/**
	 * When non-null, loadContent computes totals here instead of asking the quiz.
	 */
	private List<Long> questionIds = null;

	public QuizResultView(Context context, long quizId, String themeScreenName) {
		super(context);

		this.quiz = Datastore.getVersionById(quizId, QuizModel.class);
		themeScreen = themeScreenName;

		if (this.quiz != null)
			initLayout();
	}
	public QuizResultView(Context context, List<Long> questionIds, String themeScreenName) {
		super(context);

		this.quiz = null;
		this.questionIds = questionIds;
		themeScreen = themeScreenName;

		if (questionIds.size() != 0)
			initLayout();
	}
	private void initLayout() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.quiz_result_view, this);

        // The theme is applied before the views are looked up and filled.
        Theme.setThemeScreen(this, themeScreen);

        progressTitle = (ThemedTextView) findViewById(R.id.progressTitle);
        progress = (ThemedTextView) findViewById(R.id.progress);
        resultsTitle = (ThemedTextView) findViewById(R.id.resultsTitle);
        results = (ThemedTextView) findViewById(R.id.results);
        scoreTitle = (ThemedTextView) findViewById(R.id.scoreTitle);
        scoreNumber = (ThemedTextView) findViewById(R.id.scoreNumber);
        points = (ThemedTextView) findViewById(R.id.points);

		loadContent();
	}
	/**
	 * Totals over the given questions, where score counts only correct answers. Example: scores
	 * 10, 20 and 5, with the first correct, the second wrong and the third unanswered, give total
	 * 3, total_score 35, total_answered 2, correct_answered 1 and score 10. The keys must match
	 * the ones loadContent reads.
	 */
	private Map<String, Integer> getResult() {
		int total = 0, total_score = 0, total_answered = 0, score = 0, correct_answered = 0;
		for (long qqid : this.questionIds) {
			QuestionModel question = Datastore.getVersionById(qqid, QuestionModel.class);
			total++;
			total_score += question.getScore();
			if (question.isAnswered()) {
				total_answered++;
				if (question.isAnsweredCorrect()) {
					correct_answered++;
					score += question.getScore();
				}
			}
		}
		return ImmutableMap.of("total_score", total_score, "score", score, "total_answered", total_answered, "correct_answered", correct_answered, "total", total);
	}
	public void loadContent() {
		Theme.Themable themable = AMTheme.getCurrentTheme().getThemable(this.themeScreen, "quiz_question_colours");
		
		Map<String, Integer> quizResult;
		if (this.questionIds != null) {
			quizResult = getResult();
		} else {
			quizResult = quiz.getQuizResult();
		}
		// With nothing answered, every value shows a placeholder and uses the disable colour.
		Boolean hasAnsweredAny = quizResult.get("total_answered") > 0;

		// Formats answered and total, for example 2 and 3 into the X-of-Y label.
		this.progress.setText(!hasAnsweredAny ? "..." : StringUtils.getFormattedString(getContext(), R.string.LABEL_QUIZ_X_OF_Y,quizResult.get("total_answered"), quizResult.get("total")));
		// The results line uses answered questions as its denominator, not the total.
		this.results.setText(!hasAnsweredAny ? "..." : StringUtils.getFormattedString(getContext(), R.string.LABEL_QUIZ_X_OF_Y,quizResult.get("correct_answered"), quizResult.get("total_answered")));
		this.scoreNumber.setText(!hasAnsweredAny ? "-" : String.valueOf(quizResult.get("score")));


		if (hasAnsweredAny) {
			//regular color
			this.progress.setTextColor(themable.color.get());
			this.results.setTextColor(themable.color.get());

			//success color
			this.scoreNumber.setTextColor(themable.color.get("success"));
			this.points.setTextColor(themable.color.get("success"));
		} else {
			//disable color
			this.progress.setTextColor(themable.color.get("disable"));
			this.results.setTextColor(themable.color.get("disable"));

			this.scoreNumber.setTextColor(themable.color.get("disable"));
			this.points.setTextColor(themable.color.get("disable"));
		}
	}
}
