/*
 * Draws one answer of the question shown by a QuizQuestionDetailsActivity as a framed button with
 * the answer's text and image; that activity must be the context. The activity owns the question
 * state. The button looks up its answer by index and reports taps back to the activity. Once the
 * question is answered, disableButton recolours the frame and text to show which answer was right
 * and which one the user picked.
 */
package com.brisalio.acoustiguidemobile.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brisalio.acoustiguidemobile.R;
import com.brisalio.acoustiguidemobile.activity.QuizQuestionDetailsActivity;
import com.brisalio.acoustiguidemobile.data.QuestionModel;
import com.brisalio.acoustiguidemobile.data.TourData;
import com.brisalio.acoustiguidemobile.theme.AMTheme;
import com.brisalio.acoustiguidemobile.theme.Theme;
import com.brisalio.acoustiguidemobile.theme.ThemedTextView;
import com.brisalio.autour.db.Datastore;
import com.brisalio.util.StringUtils;
import com.brisalio.widget.FileImageView;

public class QuizAnswerButton extends FrameLayout {
	private Theme.Themable themable;
	private FileImageView answerImage;
	private ThemedTextView answerTextView;
	/**
	 * The host that supplies answers and receives selections; it is cast from the constructor's
	 * context, so any other context type fails there.
	 */
	private final QuizQuestionDetailsActivity hostActivity;
	private QuestionModel.Answer answer;
	private long tourId;
	/**
	 * The position of this answer in the host's question; it is used both to fetch the answer and
	 * to tell the host which one was tapped.
	 */
	private final int answerIndex;

	@SuppressLint("NewApi")
	public QuizAnswerButton(final Context context, int index, long tourId) {
		super(context);
		inflate(context, R.layout.quiz_answer_button, this);
		View frameColorView = findViewById(R.id.button_frame_color);
		answerImage = (FileImageView) findViewById(R.id.answerImage);
		answerTextView = (ThemedTextView) findViewById(R.id.answer);
		themable = AMTheme.getCurrentTheme().getThemable("quiz_detail", "quiz_question_colours"); //$NON-NLS-1$ //$NON-NLS-2$
		this.tourId = tourId;
		
		answerIndex = index;
		hostActivity = (QuizQuestionDetailsActivity) context;
		answer = hostActivity.getAnswerByIndex(answerIndex);
		// The frame is the quiz_button_frame layer of the background. mutate gives this button its
		// own copy, so recolouring it leaves other buttons inflated from the same drawable
		// unchanged.
		LayerDrawable bgDrawable = (LayerDrawable) frameColorView
			    .getBackground();
			GradientDrawable drawable = (GradientDrawable) bgDrawable.findDrawableByLayerId(R.id.quiz_button_frame);
			drawable.mutate();
		
			drawable.setColor(getResources().getColor(R.color.transparent));
		
		// Frame uses the tour colour when a tour is given, otherwise the theme's "ready" colour
		drawable.setStroke(getResources().getDimensionPixelSize(R.dimen.quiz_button_frame_tickness), 
				(tourId > 0) ? TourData.tourColorByTour(Datastore.getTour(tourId))
						: (themable == null || themable.color.get("ready") == null) ? 
								getResources().getColor(R.color.quiz_button_border_color) : themable.color.get("ready"));
		
		answerTextView.setHtml(answer.title);
		// The text and its container are aligned right for right-to-left locales and left
		// otherwise.
		answerTextView.setGravity(StringUtils.isLocaleRightToLeft() ? Gravity.RIGHT
				: Gravity.LEFT);

		answerImage.setFile(Datastore.getFile(answer.image));

		((LinearLayout) findViewById(R.id.container)).setGravity(StringUtils
				.isLocaleRightToLeft() ? Gravity.RIGHT : Gravity.LEFT);

		// A tap after the question is already answered reopens the result window for this answer
		// instead of selecting it again.
		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				QuizQuestionDetailsActivity hostActivity = (QuizQuestionDetailsActivity) context;
				if (hostActivity.isQuestionAlreadyAnswered()) {
					hostActivity.showResultWindow(true, answerIndex);
				} else {
					hostActivity.answerSelected(answerIndex);
				}
			}
		});
	}

	/**
	 * Called after answering. The correct answer gets the "success" stroke, the user's wrong pick
	 * gets "fail", and every other answer gets "disable". Each falls back to a resource colour
	 * when the theme, or that colour in it, is absent.
	 */
	@SuppressLint("NewApi")
	public void disableButton() {
		View frameColorView = findViewById(R.id.button_frame_color);
		LayerDrawable bgDrawable = (LayerDrawable) frameColorView
			    .getBackground();
			GradientDrawable drawable = (GradientDrawable) bgDrawable.findDrawableByLayerId(R.id.quiz_button_frame);
			drawable.mutate();
		QuestionModel.Answer answer = hostActivity.getAnswerByIndex(answerIndex);
		// A missing answer at this index counts as not correct.
		boolean is_correct_answer = (answer == null) ? false : answer.correctAnswer;
		boolean is_user_answer = (hostActivity.getUserSelectedAnswerIndex() == answerIndex);

		if (is_correct_answer) {
			drawable.setStroke(getResources().getDimensionPixelSize(R.dimen.quiz_button_frame_tickness), 
					(themable == null || themable.color.get("success") == null) ? 
							getResources().getColor(R.color.quiz_success_color) : themable.color.get("success"));
		} else if (is_user_answer) {
			drawable.setStroke(getResources().getDimensionPixelSize(R.dimen.quiz_button_frame_tickness), 
					(themable == null || themable.color.get("fail") == null) ? 
							getResources().getColor(R.color.quiz_fail_color) : themable.color.get("fail"));
		} else {
			drawable.setStroke(getResources().getDimensionPixelSize(R.dimen.quiz_button_frame_tickness), 
					(themable == null || themable.color.get("disable") == null) ?
					getResources().getColor(R.color.grey_203) : themable.color.get("disable"));
		}
		
		// The text uses the theme's default colour only when the user picked this answer and it is
		// correct, and the theme's "disable" colour otherwise. For example, the user's wrong pick
		// gets "disable" text beside a "fail" frame.
		Integer textColor = null;
		if (themable != null) {
			textColor = (is_user_answer && is_correct_answer) ? themable.color.get() : themable.color.get("disable");
		} 
		// With no theme, or no colour for the chosen key, the user's pick falls back to grey_102
		// and every other answer to grey_203.
		if (textColor == null) textColor = is_user_answer ?
				getResources().getColor(R.color.grey_102) : getResources().getColor(R.color.grey_203);
		
		TextView answerText = (TextView) findViewById(R.id.answer);
		answerText.setTextColor(textColor);

		// Redraws so the new stroke and text colours show.
		invalidate();
	}
}
