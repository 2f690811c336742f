/*
 * Shows a small wrap-content dialog that asks whether to retake a quiz or a single question and
 * reports the choice. With "isQuestion" set, the message and button texts become
 * question-specific. Each button stores the choice under "shouldRetake" in the result intent and
 * finishes.
 */
package com.brisalio.acoustiguidemobile.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.brisalio.acoustiguidemobile.R;
import com.brisalio.acoustiguidemobile.theme.ThemedTextView;

public class QuizRetakeDialogActivity extends ActivityBase {
	public static final String SHOULD_RETAKE = "shouldRetake";
	public static final String IS_QUESTION = "isQuestion";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.layout_quiz_retake_dialog_activity);
		getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		boolean isQuestion = getIntent().getBooleanExtra(IS_QUESTION, false);
		if(isQuestion) {
			ThemedTextView message = (ThemedTextView) findViewById(R.id.retakeText);
			String messageText = getResources().getString(R.string.QUESTION_RETAKE_DIALOG_MESSAGE);
			message.setHtml(messageText);
			
			
			ThemedTextView retakeButton = (ThemedTextView) findViewById(R.id.retakeButton);
			String retakeButtonText = getResources().getString(R.string.QUESTION_RETAKE_BUTTON_LABEL);
			retakeButton.setHtml(retakeButtonText);
		}
		
		final Intent returnIntent = new Intent();
		// The result is set before any click, so pressing back also returns RESULT_OK, but without
		// "shouldRetake"; QuizActivity reads a missing extra as false.
		setResult(RESULT_OK, returnIntent);

		findViewById(R.id.retake_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// This changes the same intent instance already given to setResult, before finish
				// delivers it.
				returnIntent.putExtra(SHOULD_RETAKE, true);
				finish();
			}
		});
		findViewById(R.id.view_result_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				returnIntent.putExtra(SHOULD_RETAKE, false);
				finish();
			}
		});

	}

}
