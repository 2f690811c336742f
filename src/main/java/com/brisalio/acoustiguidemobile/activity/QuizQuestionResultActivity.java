/*
 * Shows the outcome of one quiz answer in a wrap-content dialog and tells the caller whether to
 * move on. onCreate reads the intent extras and picks a title and grade text for one of three
 * outcomes: correct, time up or wrong. It tints the title, points, points label and badge with the
 * success or fail colour, and hides the result block in review mode. onNext returns RESULT_OK with
 * a flag saying whether a next question follows, and passes the review flag back.
 */
package com.brisalio.acoustiguidemobile.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.brisalio.acoustiguidemobile.R;
import com.brisalio.acoustiguidemobile.S;
import com.brisalio.acoustiguidemobile.theme.ThemedTextView;
import com.brisalio.util.ViewUtils;

public class QuizQuestionResultActivity extends ActivityBase {

	/**
	 * An absent or false value is read as the time running out before an answer.
	 */
	public static final String EXTRA_IS_ANSWERED = "isAnswered";
	public static final String EXTRA_IS_ANSWER_CORRECT = "isAnsweredCorrect";
	public static final String EXTRA_ANSWER_TEXT = "answerText";
	/**
	 * Result extra written by onNext.
	 */
	public static final String EXTRA_NEXT_BUTTON = "isNextButton";
	public static final String EXTRA_HAS_ANOTHER_QUESTION = "have_another_question";
	public static final String EXTRA_USER_SCORE = "userScore";
	public static final String EXTRA_GOTO_NEXT_QUESTION = "gotoNextQuestion";
	public static final String EXTRA_IS_REVIEW_ANSWER = "isReviewAnswer";	//for view the details page

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.layout_quiz_question_result_activity);
		getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		
		boolean isCorrectAnswer = getIntent().getBooleanExtra(EXTRA_IS_ANSWER_CORRECT, false);
		// A missing extra also counts as time up.
		boolean isTimeUp = getIntent().getBooleanExtra(EXTRA_IS_ANSWERED, false) ? false : true;
		boolean isReview = getIntent().getBooleanExtra(EXTRA_IS_REVIEW_ANSWER, false) ? true : false;
		boolean hasAnotherQuestion = getIntent().getBooleanExtra(EXTRA_HAS_ANOTHER_QUESTION, false);
		String answerText = getIntent().getStringExtra(EXTRA_ANSWER_TEXT);
		
		// In review mode the result container and divider are hidden, leaving the answer text.
		ViewUtils.viewop(this, R.id.result_container).setVisible(!isReview);
		ViewUtils.viewop(this, R.id.divider).setVisible(isReview ? false : true);
		// The button reads Done in review mode or after the last question, and Next otherwise.
		ViewUtils.viewop(this, R.id.dialog_button).setText((isReview || !hasAnotherQuestion) ? S.LABEL_DONE() : S.LABEL_NEXT());
		

		String title = "";
		// Correctness is checked first, so a correct flag wins even when isAnswered is false.
		if (isCorrectAnswer) {
			title = S.LABEL_YOU_CHOSE_CORRECTLY();
		}
		else if (isTimeUp) {
			title = S.LABEL_SORRY_TIME_OUT();
		}
		else {
			title = S.LABEL_SORRY_WRONG_ANSWER();
		}
		ViewUtils.viewop(this, R.id.title).setText(title);
		
		ThemedTextView answerDescription = (ThemedTextView) findViewById(R.id.text);
		answerDescription.setHtml(answerText);
		
		TextView titleTextView = (TextView) findViewById(R.id.title);
		// Title, points, points label and badge use one colour pair keyed only on correctness, so
		// a time-up answer and a wrong answer look the same.
		titleTextView.setTextColor(getResources().getColor(isCorrectAnswer ? R.color.quiz_success_color : R.color.quiz_fail_color));
		TextView pointsTextView = (TextView) findViewById(R.id.points);
		pointsTextView.setTextColor(getResources().getColor(isCorrectAnswer ? R.color.quiz_success_color : R.color.quiz_fail_color));
		
		FrameLayout resultBadge = (FrameLayout) findViewById(R.id.result_badge);
		// The badge background must be a GradientDrawable, or this cast throws ClassCastException.
		GradientDrawable shape = (GradientDrawable) resultBadge.getBackground();
		shape.setColor(getResources().getColor(isCorrectAnswer ? R.color.quiz_success_color : R.color.quiz_fail_color));
		
		TextView pointsLabelTextView = (TextView) findViewById(R.id.points_label);
		pointsLabelTextView.setTextColor(getResources().getColor(isCorrectAnswer ? R.color.quiz_success_color : R.color.quiz_fail_color));
		
		String grade = "";
		
		if (isCorrectAnswer) {
			grade = S.LABEL_GOOD_JOB();
		}
		else if (isTimeUp) {
			grade = S.LABEL_ANSWER_MORE_QUICKLY();
		}
		else {
			grade = S.LABEL_MAYBE_NEXT_TIME();
		}
		
		ViewUtils.viewop(this, R.id.grade).setText(grade);
		
		ViewGroup starContainer = (ViewGroup) findViewById(R.id.stars_container);
		// The star container is emptied and nothing is added back, so no stars are shown.
		starContainer.removeAllViews();
		
		// Touches outside the dialog window do not close it; only the buttons do.
		setFinishOnTouchOutside(false);
	}

	/**
	 * Finishes without setting a result, so the caller receives RESULT_CANCELED.
	 */
	public void onBack(View v) {
		finish();
	}

	public void onNext(View v) {
		Intent intent = new Intent();
		boolean isReview = getIntent().getBooleanExtra(EXTRA_IS_REVIEW_ANSWER, false);
		boolean hasAnotherQuestion = getIntent().getBooleanExtra(EXTRA_HAS_ANOTHER_QUESTION, false);
		// In review mode this is always false, so the result never asks for a next question after
		// a review.
		intent.putExtra(EXTRA_NEXT_BUTTON, isReview ? false : hasAnotherQuestion);
		// The review flag is passed back unchanged.
		intent.putExtra(EXTRA_IS_REVIEW_ANSWER, getIntent().getBooleanExtra(EXTRA_IS_REVIEW_ANSWER, false));
		setResult(RESULT_OK, intent);
		this.finish();
	}
}
