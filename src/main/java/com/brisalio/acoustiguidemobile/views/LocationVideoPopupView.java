/*
 * Video variant of the stop popup. The base constructor inflates the video layout through
 * getLayoutId and fills the shared header and title, and then this class's own initLayout wires
 * the video area and its thumbnail.
 */
package com.brisalio.acoustiguidemobile.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.brisalio.acoustiguidemobile.R;
import com.brisalio.acoustiguidemobile.activity.HomeActivity;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.Stop;
import com.brisalio.autour.db.Tour;

import java.io.File;

public class LocationVideoPopupView extends LocationPopupView {

	public LocationVideoPopupView(Context context,  Tour t, Stop stop) {
		super(context,t,stop);
		// Runs after the base initLayout, so the inflated views already exist when a stop is
		// given.
		initLayout();
	}
	
	public LocationVideoPopupView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initLayout();
	}
	private void initLayout() {
		
		findViewById(R.id.popup_layout).setBackgroundColor(Color.TRANSPARENT);
		
		 if(stop!=null){
		findViewById(R.id.video_view).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The extra true argument distinguishes this tap from the card tap in the base
				// class, which calls goToStop without it.
				HomeActivity.goToStop(getContext(), stop.uid, tour.uid,true);
			}
		});
		
		   ImageView videoThumb = (ImageView) findViewById(R.id.video_thumb);
		   
		   ImageView audioThumb = (ImageView) findViewById(R.id.dialog_thumb);
		   // The base class skipped loading this thumbnail for video popups; hiding it leaves only
		   // the video thumbnail visible.
		   audioThumb.setVisibility(View.GONE);
		   
		   long thumbId=StopGridView.getFirstAvilableImageIdForStopSection(stop);
		   File thumbFile =  Datastore.getFile(thumbId);
		   
		   // The section image is decoded only when it already exists locally; no download is
		   // started.
		   if(thumbFile!=null && thumbFile.exists()) {
			   videoThumb.setVisibility(View.VISIBLE);
			   String selectedImagePath = thumbFile.getAbsolutePath();
			   
				    Bitmap myBitmap = BitmapFactory.decodeFile(selectedImagePath);
				    videoThumb.setImageBitmap(myBitmap);
		   } else {
			   // Without a thumbnail, the container is stretched to match its parent in both
			   // directions.
			   FrameLayout videoThumbContainer = (FrameLayout) findViewById(R.id.video_thumb_container);
			   videoThumbContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
			}
		   }
			
	}
	@Override
	protected int getLayoutId()
	{
		return R.layout.location_video_popup_view;
	}
}
