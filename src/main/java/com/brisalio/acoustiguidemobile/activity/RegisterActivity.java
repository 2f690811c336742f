/*
 * Runs a registration form that checks an email address and a terms checkbox, and enables the
 * submit button only when both pass. The email is re-checked when its field loses focus and
 * whenever the terms image is tapped. Each check updates the error icon, the field background and
 * the emailValid flag, which enableSubmitButtonIfAllDataValid reads together with agreeTerms.
 * Submitting shows the success dialog in a slide-out footer, and the dialog buttons retract it.
 */
package com.brisalio.acoustiguidemobile.activity;

import android.os.Bundle;
import android.text.Html;
import android.util.Patterns;
import android.view.View;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.brisalio.acoustiguidemobile.R;
import com.brisalio.acoustiguidemobile.S;
import com.brisalio.acoustiguidemobile.data.Flurry;
import com.brisalio.widget.SlideoutLayout;
import com.brisalio.widget.TristanEditText;
import com.brisalio.widget.TristanImageView;
import com.brisalio.widget.TristanTextView;

public class RegisterActivity extends ActivityBase {
	private TristanImageView invalidEmailView;
	/**
	 * Written only by updateEmailTextBoxStatus, so it reflects the last check and not the live
	 * text.
	 */
	private boolean emailValid = false;
	private boolean agreeTerms = false;

	public boolean isEmailValid() {
		return emailValid;
	}

	public void setEmailValid(boolean emailValid) {
		this.emailValid = emailValid;
	}

	/**
	 * Matches the whole text against the platform EMAIL_ADDRESS pattern; an empty field fails.
	 */
	private boolean isEmailValid(CharSequence email) {
		return Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_register);
		((TextView) findViewById(R.id.navbar_text)).setText(S.MENU_REGISTER().toUpperCase());
		invalidEmailView = (TristanImageView) findViewById(R.id.register_email_error_icon);
		TristanEditText email = ((TristanEditText) findViewById(R.id.email_edit_text));
		email.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Validation runs when focus leaves the field, not on each keystroke.
				if (!hasFocus) {
					updateEmailTextBoxStatus();
					enableSubmitButtonIfAllDataValid();
				}
			}
		});
		TextView termsText = (TextView) findViewById(R.id.terms_text);
		// The terms text is rendered from HTML.
		termsText.setText(Html.fromHtml(S.REGISTER_TERMS()));
	}

	@Override
	protected void onResume() {
		super.onResume();
		FlurryAgent.logEvent(Flurry.FLURRY_EVENT_REGISTER_VIEWED, true);
	}

	@Override
	protected void onPause() {
		FlurryAgent.endTimedEvent(Flurry.FLURRY_EVENT_REGISTER_VIEWED);
		super.onPause();
	}

	public void onBack(View v) {
		finish();
	}

	/**
	 * A valid email hides the error icon and gives the field's parent the normal box. An invalid
	 * one shows the icon and the error box. Either way, the flag is updated for the submit button.
	 */
	public void updateEmailTextBoxStatus() {
		TristanEditText emailTextView = (TristanEditText) findViewById(R.id.email_edit_text);
		if (isEmailValid(emailTextView.getText())) {
			invalidEmailView.setVisibility(View.INVISIBLE);
			((View) emailTextView.getParent()).setBackgroundResource(R.drawable.editable_text_box);
			setEmailValid(true);
		} else {
			invalidEmailView.setVisibility(View.VISIBLE);
			((View) emailTextView.getParent()).setBackgroundResource(R.drawable.editable_text_box_error);
			setEmailValid(false);
		}
	}

	/**
	 * Toggles agreement and swaps the image between checked and empty. The email is re-checked
	 * too, so a field that still has focus is validated before the button state is set.
	 */
	public void onTermClicked(View v) {
		TristanImageView onTermImage = (TristanImageView) v;
		if (!agreeTerms) {
			onTermImage.setImageResource(R.drawable.terms_checked);
			agreeTerms = true;
		} else {
			onTermImage.setImageResource(R.drawable.terms_empty);
			agreeTerms = false;
		}
		updateEmailTextBoxStatus();
		enableSubmitButtonIfAllDataValid();
	}

	private void enableSubmitButtonIfAllDataValid() {
		TristanTextView registerButton = (TristanTextView) findViewById(R.id.register_submit_button);
		// Both conditions must hold, and clearing either one disables the button again. For
		// example, a valid email with the terms unticked gives the disabled background and a
		// button that cannot be clicked.
		if (agreeTerms && isEmailValid()) {
			registerButton.setClickable(true);
			registerButton.setBackgroundResource(R.drawable.btn_grey_on);
		} else {
			registerButton.setBackgroundResource(R.drawable.btn_grey_disabled);
			registerButton.setClickable(false);
		}
	}

	public void onSubmit(View v) {
		submitRegistrationInfo();
	}

	private void submitRegistrationInfo() {
		// Nothing is sent; the success dialog is always shown
		showSubmitSuccessDialog();
		showFooter();
	}

	private void showSubmitSuccessDialog() {
		findViewById(R.id.success_dialog).setVisibility(View.VISIBLE);
		findViewById(R.id.fail_dialog).setVisibility(View.GONE);
	}

	private void showSubmitFailDialog() {
		findViewById(R.id.success_dialog).setVisibility(View.GONE);
		findViewById(R.id.fail_dialog).setVisibility(View.VISIBLE);
	}

	protected void showFooter() {
		SlideoutLayout footer = (SlideoutLayout) findViewById(R.id.footer);
		// The footer container is made visible before the expand animation starts.
		findViewById(R.id.footer_layout).setVisibility(View.VISIBLE);
		footer.triggerExpand();
	}

	protected void hideFooter() {
		SlideoutLayout footer = (SlideoutLayout) findViewById(R.id.footer);
		// The container is hidden in the callback, after the retract finishes, so the animation
		// stays visible while it runs.
		footer.triggerRetract(new Runnable() {
			@Override
			public void run() {
				findViewById(R.id.footer_layout).setVisibility(View.GONE);
			}
		});
	}

	public void onRegisterFailedDialogNoButtonPressed(View v) {
		hideFooter();
	}

	public void onRegisterSuccessDialogDoneButtonPressed(View v) {
		hideFooter();
	}

	/**
	 * Retries by running the same submit path again.
	 */
	public void onRegisterFailedDialogYesButtonPressed(View v) {
		submitRegistrationInfo();
	}
}
