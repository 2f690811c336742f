package com.brisalio.acoustiguidemobile.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.brisalio.acoustiguidemobile.R;
import com.brisalio.acoustiguidemobile.theme.AMTheme;
import com.brisalio.acoustiguidemobile.theme.Theme.Themable;
import com.brisalio.acoustiguidemobile.theme.ThemedButton;
import com.brisalio.acoustiguidemobile.theme.ThemedEditText;
import com.brisalio.acoustiguidemobile.theme.ThemedImageView;
import com.brisalio.util.Platform;

/**
 * Email form for rental devices. It returns the typed address to the caller under
 * KIOSK_SHARE_EMAIL.
 */
public class ScrapbookKioskShareActivity extends ActivityBase implements View.OnClickListener, TextView.OnEditorActionListener {

	public final static int REQUEST_CODE = 11;
	public final static String KIOSK_SHARE_EMAIL = "kioskShareEmail";

	private ThemedEditText shareEmail;
	private ThemedImageView shareEmailErrorIcon;
	private ThemedButton sendButton;
	private Themable themable;
	/**
	 * One result intent serves every way out. onClick adds the email to it before finishing.
	 */
	private final Intent returnIntent = new Intent();

	public static void start(Activity callingActivity) {
		Intent startIntent = new Intent(callingActivity, ScrapbookKioskShareActivity.class);
		callingActivity.startActivityForResult(startIntent, REQUEST_CODE);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_scrapbook_kiosk_share);
		// The window wraps its content instead of filling the screen.
		getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		this.shareEmail = (ThemedEditText)findViewById(R.id.shareEmail);
		this.shareEmail.setImeOptions(EditorInfo.IME_ACTION_DONE);
		this.shareEmail.setOnEditorActionListener(this);
		this.shareEmailErrorIcon = (ThemedImageView)findViewById(R.id.shareEmailErrorIcon);
		this.sendButton = (ThemedButton)findViewById(R.id.sendButton);
		this.themable = sendButton.getThemer().getThemable();
		sendButton.setOnClickListener(this);
		ensureBackground();
		// The result is set up front, so closing via the background or back still returns
		// RESULT_OK but with no email extra. The caller then sends nothing.
		setResult(RESULT_OK, returnIntent);
		findViewById(R.id.background).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * When enabled, the theme restyles the button. When disabled, the themed "background_disabled"
	 * colour is painted, if the theme defines one.
	 */
	public void ensureBackground() {
		if(sendButton.isEnabled()) {
			sendButton.getThemer().updateTheme();
		} else {
			if(themable != null && themable.color.get("background_disabled") != null) {
				sendButton.setBackgroundColor(themable.color.get("background_disabled"));
			}
		}
	}

	@Override
	public void onClick(View v) {
		// The field text is returned only if it is a valid address. onEditorAction disables the
		// button on an invalid address and re-enables it on a valid one.
		if(!Patterns.EMAIL_ADDRESS.matcher(shareEmail.getText()).matches()) {
			shareEmailErrorIcon.setVisibility(View.VISIBLE);
			applyEditTextBackground(shareEmail, true);
			return;
		}
		returnIntent.putExtra(KIOSK_SHARE_EMAIL, shareEmail.getText().toString());
		finish();
	}


	private void hideKeyboard() {
		View activeView = getCurrentFocus();
		InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		manager.hideSoftInputFromWindow(activeView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}

	private void applyEditTextBackground(ThemedEditText textView, boolean showError) {
		Themable themable = AMTheme.getCurrentTheme().getThemable("scrapbook", "scrapbook_edit_text");
		// Expects the parent's background to be a LayerDrawable containing an edit_text_box layer.
		// The frame around the field is styled, not the field.
		LayerDrawable bg = (LayerDrawable)((View)textView.getParent()).getBackground();
		GradientDrawable shape = (GradientDrawable)bg.findDrawableByLayerId(R.id.edit_text_box);
		shape.setColor(themable.color.get("background"));
		if(showError) {
			shape.setStroke(Platform.pxFromDp(2f, this), themable.color.get("error"));
		} else {
			// Colour 0 is fully transparent, so the 2dp stroke keeps its width but does not show.
			shape.setStroke(Platform.pxFromDp(2f, this), 0);
		}
	}

	/**
	 * Called when an action is being performed.
	 *
	 * @param v        The view that was clicked.
	 * @param actionId Identifier of the action.  This will be either the
	 *                 identifier you supplied, or {@link android.view.inputmethod.EditorInfo#IME_NULL
	 *                 EditorInfo.IME_NULL} if being called due to the enter key
	 *                 being pressed.
	 * @param event    If triggered by an enter key, this is the event;
	 *                 otherwise, this is null.
	 * @return Return true if you have consumed the action, else false.
	 */
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		boolean handled = false;
		// Acts on Done either from the IME (null event) or on key down. Key up is ignored, so one
		// press validates once.
		if ((event == null || event.getAction() == KeyEvent.ACTION_DOWN) && actionId == EditorInfo.IME_ACTION_DONE) {
			if(Patterns.EMAIL_ADDRESS.matcher(v.getText()).matches()) {
				shareEmailErrorIcon.setVisibility(View.INVISIBLE);
				applyEditTextBackground(shareEmail, false);
				sendButton.setEnabled(true);
				ensureBackground();
				hideKeyboard();
			} else {
				// Invalid input consumes the action so the keyboard stays up for correction. Valid
				// input returns false and leaves default handling to run.
				handled = true;
				shareEmailErrorIcon.setVisibility(View.VISIBLE);
				applyEditTextBackground(shareEmail, true);
				sendButton.setEnabled(false);
				ensureBackground();
			}
		}
		return handled;
	}
}
