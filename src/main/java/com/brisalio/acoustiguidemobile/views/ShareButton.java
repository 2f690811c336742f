/*
 * Builds icon-and-title share buttons and sends each chosen share provider to the matching screen.
 * One constructor opens the share screen directly on tap. The other notifies a listener first and
 * holds the share until a header animation ends. launchShare chooses between the camera, the
 * system send intent and the app's share screen based on the provider name.
 */
package com.brisalio.acoustiguidemobile.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.brisalio.acoustiguidemobile.R;
import com.brisalio.acoustiguidemobile.activity.AGMShareActivity;
import com.brisalio.acoustiguidemobile.activity.CameraActivity;
import com.brisalio.acoustiguidemobile.activity.StopActivity;
import com.brisalio.acoustiguidemobile.data.AMConfig;
import com.brisalio.acoustiguidemobile.theme.ThemedImageView;
import com.brisalio.share.IShareProvider;
import com.brisalio.share.ShareCentre;
import com.brisalio.share.ShareUtil;
import com.brisalio.util.ViewUtils;

/**
 * A share button.
 */
public class ShareButton extends LinearLayout {

	/**
	 * Provider names that launchShare handles itself instead of passing them to the share screen.
	 */
	public static final String TAKE_PHOTO_PROVIDER_NAME = "TAKE_PHOTO";
	public static final String MORE_PROVIDER_NAME = "MORE";

	public interface ShareButtonEventListener
	{
		public void onShare ();
	}
	
	private ShareButtonEventListener mEventListener;
	
	/**
	 * Takes an icon drawable resource. A tap always opens AGMShareActivity with the post extras
	 * and does not go through the special cases in launchShare.
	 */
	public ShareButton( final Activity context, int icon, int color, String title, final String providerName, final IShareProvider.Post post ) {
		super( context );
		setOrientation( VERTICAL );
		inflate( context, R.layout.share_button, this );
		
		ViewUtils.viewop( this, R.id.icon ).colorImage( color );
		((ImageView)findViewById( R.id.icon )).setImageResource( icon );
		ViewUtils.viewop( this, R.id.title ).setText( title );
		
		setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View view ) {
				Intent intent = new Intent( context, AGMShareActivity.class );
				ShareCentre.putIntentExtrasForPost( intent, providerName, post );
				context.startActivity( intent );
			}
		});
	}

	/**
	 * Takes a themed icon id instead of a resource. When the button is tapped, view must be a
	 * StopHeaderView and eventListener must be non-null.
	 */
	public ShareButton( final Activity context, String icon, int color, String title, final String providerName, final IShareProvider.Post post, ShareButtonEventListener eventListener, final View view ) {
		super( context );
		setOrientation( VERTICAL );
		inflate( context, R.layout.share_button, this );
		mEventListener = eventListener;
		ViewUtils.viewop( this, R.id.icon ).colorImage( color );
		(  (ThemedImageView)findViewById( R.id.icon ) ).getThemer().setId( icon );
		ViewUtils.viewop( this, R.id.title ).setText( title );
		
		setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View v ) {
				StopHeaderView parentView = (StopHeaderView) view; 
				// The animation-end callback is registered before onShare runs, and the share
				// starts only when that header reports its animation has ended.
				parentView.setAnimationEventListener( new StopHeaderView.AnimationEventsListner() {
					
					@Override
					public void onAnimationEnds() {
						ShareButton.launchShare( context, post, providerName );
					}
				});
				mEventListener.onShare();
			}
		});
	}
	
	/**
	 * For TAKE_PHOTO the context must be an Activity. With the scrapbook disabled, the system
	 * camera opens with request code StopActivity.REQUEST_IMAGE_CAPTURE, and only if some app can
	 * handle it. Otherwise nothing happens.
	 */
	public static void launchShare( final Context context, IShareProvider.Post post, final String providerName ) {
		// For example, providerName "TAKE_PHOTO" opens a camera, "MORE" builds a send intent from
		// the post's text and image for that name, and any other name goes to AGMShareActivity.
		if( TAKE_PHOTO_PROVIDER_NAME.equals( providerName ) ) {
			// With the scrapbook enabled, the in-app CameraActivity is started (flag true) instead
			// of the system camera.
			if ( AMConfig.isScrapbookEnabled() ) {
				CameraActivity.start( (Activity)context, true );
			} else {
				Intent takePictureIntent = new Intent( MediaStore.ACTION_IMAGE_CAPTURE );
				if( takePictureIntent.resolveActivity( context.getPackageManager() ) != null ) {
					((Activity)context).startActivityForResult( takePictureIntent, StopActivity.REQUEST_IMAGE_CAPTURE );
				}
			}
		} else if( MORE_PROVIDER_NAME.equals( providerName ) ) {
			Intent intent = ShareUtil.intentSend(post.getPostText(providerName), post.getPostImage(providerName));
			context.startActivity(intent);
		} else {
			// Any other provider name reaches AGMShareActivity through extras that ShareCentre
			// writes for that provider and post.
			Intent intent = new Intent( context, AGMShareActivity.class );
			ShareCentre.putIntentExtrasForPost( intent, providerName, post );
			context.startActivity( intent ); 
		}
	}
}
