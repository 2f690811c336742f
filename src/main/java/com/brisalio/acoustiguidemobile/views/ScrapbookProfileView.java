/*
 * Shows the current scrapbook's profile (owner name, location and image) next to the app's
 * visiting name. A two-page animator switches between a read-only page and an edit page.
 * loadContent fills both pages from the current scrapbook, and setEditing flips between them. Both
 * edit fields send their keyboard actions to onEditorAction, which checks each field and marks a
 * failure with an icon and a themed error outline through applyEditTextBackground. Only when both
 * fields hold non-blank text does it hide the keyboard and pass the values to the delegate; the
 * Add Photo button and keyboard hiding cast the context to an Activity.
 */
package com.brisalio.acoustiguidemobile.views;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.ViewAnimator;

import java.io.File;

import com.brisalio.acoustiguidemobile.R;
import com.brisalio.acoustiguidemobile.activity.CameraActivity;
import com.brisalio.acoustiguidemobile.data.AMAppInfo;
import com.brisalio.acoustiguidemobile.data.AMScrapbook;
import com.brisalio.acoustiguidemobile.theme.AMTheme;
import com.brisalio.acoustiguidemobile.theme.Theme;
import com.brisalio.acoustiguidemobile.theme.ThemedButton;
import com.brisalio.acoustiguidemobile.theme.ThemedEditText;
import com.brisalio.acoustiguidemobile.theme.ThemedImageView;
import com.brisalio.acoustiguidemobile.theme.ThemedTextView;
import com.brisalio.util.ObjectSupplier;
import com.brisalio.util.Platform;
import com.brisalio.util.Util;
import com.brisalio.widget.FileImageView;

/*
 * Scrapbook profile view: shows the user name, location and profile image, and lets them be edited.
 */
public class ScrapbookProfileView extends FrameLayout implements TextView.OnEditorActionListener {

	/**
	 * Receives the entered name and location once the location field is confirmed and both values
	 * pass the non-blank check.
	 */
	public interface ProfileEditDelegate {
		public void onEditDone( String userName, String location );
	}

	/**
	 * Theme entry for the edit boxes, read again from the current theme on every background
	 * update.
	 */
	private Theme.Themable editTextThemable;
	private ProfileEditDelegate delegate;

	private ViewAnimator profileContainer;
	private ThemedTextView scrapbookName;
	private ThemedTextView scrapbookLocation;
	private ThemedTextView scrapbookVisitingName;
	private ThemedEditText scrapbookNameEditText;
	private ThemedEditText scrapbookLocationEditText;
	private ThemedImageView scrapbookNameErrorIcon;
	private ThemedImageView scrapbookLocationErrorIcon;
	private ThemedButton scrapbookAddPhoto;
	private FileImageView scrapbookProfileImage;

	public ScrapbookProfileView( Context context ) {
		this( context, null );
	}

	public ScrapbookProfileView( Context context, AttributeSet attrs ) {
		super( context, attrs );
		// Inflating must come first, because every findViewById below looks up views from this
		// layout.
		inflate( context, R.layout.scrapbook_profile_view, this );

		profileContainer = (ViewAnimator)findViewById( R.id.profileContainer );
		scrapbookName = (ThemedTextView) findViewById( R.id.scrapbookName );
		scrapbookLocation = (ThemedTextView) findViewById( R.id.scrapbookLocation );
		scrapbookVisitingName = (ThemedTextView)findViewById( R.id.scrapbookVisitingName );
		scrapbookNameEditText = (ThemedEditText) findViewById( R.id.scrapbookNameEditText );
		scrapbookLocationEditText = (ThemedEditText) findViewById( R.id.scrapbookLocationEditText );
		scrapbookNameErrorIcon = (ThemedImageView) findViewById( R.id.scrapbookNameErrorIcon );
		scrapbookLocationErrorIcon = (ThemedImageView) findViewById( R.id.scrapbookLocationErrorIcon );
		scrapbookAddPhoto = (ThemedButton) findViewById( R.id.scrapbookAddPhoto );
		scrapbookProfileImage = (FileImageView) findViewById( R.id.scrapbookProfileImage );

		// The name field offers Next and the location field offers Done, so onEditorAction can
		// tell the steps apart by action id and field.
		scrapbookNameEditText.setImeOptions( EditorInfo.IME_ACTION_NEXT );
		scrapbookNameEditText.setOnEditorActionListener( this );
		scrapbookLocationEditText.setImeOptions( EditorInfo.IME_ACTION_DONE );
		scrapbookLocationEditText.setOnEditorActionListener( this );

		scrapbookAddPhoto.setOnClickListener( new OnClickListener() {
			@Override
			public void onClick( View v ) {
				CameraActivity.startProfileImage( (Activity) getContext() );
			}
		});

		// A current scrapbook must exist at construction, since its profile fields fill both
		// pages; both edit boxes then start with the non-error outline.
		loadContent();
		applyEditTextBackground( scrapbookNameEditText, false );
		applyEditTextBackground( scrapbookLocationEditText, false );
	}

	public void setDelegate( ProfileEditDelegate delegate ) {
		this.delegate = delegate;
	}

	/**
	 * Page 1 of the animator holds the edit fields and page 0 holds the labels.
	 */
	public void setEditing( boolean editing ) {
		if ( editing ) {
			profileContainer.setDisplayedChild( 1 );
			scrapbookNameEditText.requestFocus();
		} else {
			// Leaving edit mode copies whatever the fields hold into the labels, checked or not,
			// and resets both outlines to the non-error look.
			scrapbookName.setText( scrapbookNameEditText.getText() );
			scrapbookLocation.setText( scrapbookLocationEditText.getText() );
			profileContainer.setDisplayedChild( 0 );

			applyEditTextBackground( scrapbookNameEditText, false );
			applyEditTextBackground( scrapbookLocationEditText, false );
		}
	}

	/**
	 * The visiting name comes from the app label resource, or from the non-localized label when no
	 * resource id is set. The language-matched AMAppInfo entry replaces it whenever that info is
	 * available. Name and location go into both the labels and the edit fields, so editing starts
	 * from the stored values.
	 */
	public void loadContent() {
		AMScrapbook scrapbook = AMScrapbook.currentScrapbook();
		int labelRes = getContext().getApplicationInfo().labelRes;
		String visitingName;
		if ( labelRes != 0 )
			visitingName = getContext().getResources().getString( labelRes );
		else
			visitingName = getContext().getApplicationInfo().nonLocalizedLabel.toString();
		AMAppInfo appInfo = AMAppInfo.get();
		if ( appInfo != null ) {
			AMAppInfo.AMAppInfoByLanguage localAppInfo = Util.byLanguage( appInfo.i18n );
			visitingName = localAppInfo.visitingName;
		}
		scrapbookVisitingName.setText( visitingName );
		scrapbookName.setText( scrapbook.getProfileUser() );
		scrapbookNameEditText.setText( scrapbook.getProfileUser() );
		scrapbookLocation.setText( scrapbook.getProfileLocation() );
		scrapbookLocationEditText.setText( scrapbook.getProfileLocation() );

		// With no stored profile image file, the placeholder background drawable is shown.
		if ( scrapbook.getProfileImageFile() != null ) {
			scrapbookProfileImage.setFile( new ObjectSupplier<File>( scrapbook.getProfileImageFile() ) );
		} else {
			scrapbookProfileImage.setImageResource( R.drawable.profile_bg_empty );
		}
	}

	/**
	 * The field's parent must have a LayerDrawable background with a GradientDrawable layer tagged
	 * edit_text_box. That box gets the theme background color and a 2dp stroke in the theme error
	 * color, or in color 0 (fully transparent) when there is no error, so the stroke keeps the
	 * same width in both states.
	 */
	@SuppressLint("NewApi")
	private void applyEditTextBackground( ThemedEditText editText, boolean error ) {
		editTextThemable = AMTheme.getCurrentTheme().getThemable( "scrapbook", "scrapbook_edit_text" );
		LayerDrawable bgDrawable = (LayerDrawable) ( (View) editText.getParent() ).getBackground();
		GradientDrawable shape = (GradientDrawable) bgDrawable.findDrawableByLayerId( R.id.edit_text_box );
		shape.setColor( editTextThemable.color.get( "background" ) );
		if ( error ) {
			shape.setStroke( Platform.pxFromDp( 2f, getContext() ), editTextThemable.color.get( "error" ) );
		} else {
			shape.setStroke( Platform.pxFromDp( 2f, getContext() ), 0 );
		}
	}

	/**
	 * Whitespace-only input counts as empty: "   " trims to "" and fails, while " x " trims to "x"
	 * and passes.
	 */
	private boolean isValid( CharSequence text ) {
		return !TextUtils.isEmpty( text.toString().trim() );
	}

	private void hideKeyboard() {
		InputMethodManager inputManager = (InputMethodManager) getContext().getSystemService( Context.INPUT_METHOD_SERVICE );
		// The window token comes from whichever view currently holds focus in the hosting
		// Activity.
		inputManager.hideSoftInputFromWindow( ( (Activity) getContext() ).getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS );
	}

	@Override
	public boolean onEditorAction( TextView v, int actionId, KeyEvent event ) {
		// Soft-keyboard actions arrive with a null event, and a hardware Enter key arrives as a
		// down/up pair, so reacting only to null or ACTION_DOWN handles each press once.
		if ( event == null || event.getAction() == KeyEvent.ACTION_DOWN ) {
			// Returning true consumes the action and keeps the user in the invalid field;
			// returning false lets the default Next or Done behaviour run.
			boolean fail;
			if ( actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_DONE ) {
				// For the name field, valid input clears its error marks and, with fail false,
				// leaves the default Next action free to move focus on.
				if ( v.getId() == scrapbookNameEditText.getId() ) {
					if ( isValid( v.getText() ) ) {
						fail = false;
						scrapbookNameErrorIcon.setVisibility( View.INVISIBLE );
						applyEditTextBackground( scrapbookNameEditText, false );

					} else {
						fail = true;
						scrapbookNameErrorIcon.setVisibility( View.VISIBLE );
						applyEditTextBackground( scrapbookNameEditText, true );
					}
				} else if ( v.getId() == scrapbookLocationEditText.getId() ) {
					// The location field finishes the edit only if the name is also valid. With a
					// blank name, focus goes back to the name field and the location is not marked
					// as an error.
					if ( isValid( v.getText() ) ) {
						if ( isValid( scrapbookNameEditText.getText() ) ) {
							fail = false;
							scrapbookLocationErrorIcon.setVisibility( View.INVISIBLE );
							applyEditTextBackground( scrapbookLocationEditText, false );

							hideKeyboard();

							if ( delegate != null ) {
								delegate.onEditDone( scrapbookNameEditText.getText().toString(), scrapbookLocationEditText.getText().toString() );
							}
						} else {
							fail = false;
							scrapbookNameEditText.requestFocus();
						}
					} else {
						fail = true;
						scrapbookLocationErrorIcon.setVisibility( View.VISIBLE );
						applyEditTextBackground( scrapbookLocationEditText, true );
					}
				} else {
					// Any other field or action is ignored and not consumed.
					fail = false;
				}
			} else {
				fail = false;
			}
			return fail;
		} else {
			return false;
		}
	}

}
