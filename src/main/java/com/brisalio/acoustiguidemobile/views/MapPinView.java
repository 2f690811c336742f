/*
 * Draws one map marker from public fields: callers set triggered, color, text, cluster, viewed,
 * annotationIconId, downloaded and ad, then call update to apply them. getAppearance reduces those
 * fields to a single Appearance by a fixed priority. update maps that appearance to shadow,
 * background, icon and overlay drawables and chooses whether a text label or an overlay image (a
 * download badge or an icon file) is shown. init inflates the layout once, and update only rebinds
 * the existing child views, so it can be called again whenever the fields change.
 */
package com.brisalio.acoustiguidemobile.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.brisalio.acoustiguidemobile.R;
import com.brisalio.acoustiguidemobile.theme.ThemedTextView;
import com.brisalio.autour.db.Datastore;
import com.brisalio.util.Platform;

import java.io.File;

public class MapPinView extends FrameLayout {
	
	public TriggerState triggered;
	/**
	 * Multiplied into the pin icon in update.
	 */
	public int color;
	
	public String text;
	public boolean cluster;
	public boolean viewed;
	/**
	 * 0 means the pin has no icon file of its own.
	 */
	public long annotationIconId = 0;
	public boolean downloaded = true;
	public boolean ad = false;
	
	public static enum TriggerState {
		NOT_TRIGGERED, 
		TRIGGERED,
		FRONT_TRIGGERED
	}

    protected static enum Appearance {
        SMALL,
        LARGE,
        SMALL_VIEWED,
        LARGE_VIEWED,
        MULTI,
        MULTI_VIEWED,
        TRIGGERED,
        FRONT_TRIGGERED,
        MULTI_TRIGGERED,
        MULTI_FRONT_TRIGGERED,
        AD,
    }

	public MapPinView(Context context) {
		super(context);
		init();
	}
	
	public MapPinView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	private void init() {
		View.inflate(getContext(), R.layout.map_annotation, this);
		
		triggered = TriggerState.NOT_TRIGGERED;
	}

    /**
     * Trigger state wins first, then cluster, then ad, then small versus large. A triggered
     * cluster gives MULTI_TRIGGERED, and a triggered ad gives TRIGGERED rather than AD. SMALL
     * needs no text, no icon id and a completed download.
     */
    protected Appearance getAppearance() {
        if (triggered == TriggerState.FRONT_TRIGGERED) {
            return cluster ? Appearance.MULTI_FRONT_TRIGGERED : Appearance.FRONT_TRIGGERED;
        } else if (triggered == TriggerState.TRIGGERED) {
            return cluster ? Appearance.MULTI_TRIGGERED : Appearance.TRIGGERED;
        } else if (cluster) {
            return viewed ? Appearance.MULTI_VIEWED : Appearance.MULTI;
        } else if (ad) {
            return Appearance.AD;
        } else if (TextUtils.isEmpty(text) && annotationIconId == 0 && downloaded) {
            return viewed ? Appearance.SMALL_VIEWED : Appearance.SMALL;
        } else {
            return viewed ? Appearance.LARGE_VIEWED : Appearance.LARGE;
        }
    }
	
	public void update() {
		// A drawable that the appearance does not set stays 0; AD, for example, sets only the
		// overlay.
		int shadow = 0;
		int background = 0;
		int annotation = 0;
		int overlay = 0;
		// The label is hidden when there is no text, when the pin is front-triggered, or when a
		// single pin shows an icon file or a download badge instead.
		boolean hideLabel = TextUtils.isEmpty(text) || triggered == TriggerState.FRONT_TRIGGERED || (annotationIconId != 0 && !cluster) || (!downloaded && !cluster);
		// Used only when the theme supplies no text colour.
		int textColor = cluster || triggered != TriggerState.NOT_TRIGGERED ? Color.DKGRAY : Color.WHITE;
		
		switch (getAppearance()) {
		case FRONT_TRIGGERED:
			shadow = R.drawable.map_annotation_large_shadow;
			background = R.drawable.map_annotation_current;
			annotation = R.drawable.map_annotation_current_stroke_icon;
			break;
				
		case TRIGGERED:
			shadow = R.drawable.map_annotation_large_shadow;
			background = R.drawable.map_annotation_current;
			annotation = R.drawable.map_annotation_current_stroke;
			break;
			
		case LARGE:
			shadow = R.drawable.map_annotation_large_shadow;
			annotation = R.drawable.map_annotation_large;
			break;
			
		case LARGE_VIEWED:
			shadow = R.drawable.map_annotation_large_shadow;
			annotation = R.drawable.map_annotation_large_viewed;
			break;
		

		case SMALL:
			shadow = R.drawable.map_annotation_small_shadow;
			annotation = R.drawable.map_annotation_small;
			break;
			
		case SMALL_VIEWED:
			shadow = R.drawable.map_annotation_small_shadow;
			annotation = R.drawable.map_annotation_small_viewed;
			break;
			
		case MULTI_TRIGGERED:
		case MULTI_FRONT_TRIGGERED:
			shadow = R.drawable.map_annotation_multi_shadow;
			background = R.drawable.map_annotation_multi_current;
			annotation = R.drawable.map_annotation_multi_current_stroke;
			if (triggered == TriggerState.FRONT_TRIGGERED)
				overlay = R.drawable.map_annotation_multi_current_icon;
			break;
				
		case MULTI:
			shadow = R.drawable.map_annotation_multi_shadow;
			annotation = R.drawable.map_annotation_multi;
			overlay = R.drawable.map_annotation_multi_circle;
			break;
			
		case MULTI_VIEWED:
			shadow = R.drawable.map_annotation_multi_shadow;
			annotation = R.drawable.map_annotation_multi_viewed;
			overlay = R.drawable.map_annotation_multi_circle;
			break;
            
        case AD:
            overlay = R.drawable.map_pin_ad;
            break;
		}

		ImageView shadowView = (ImageView)findViewById(R.id.annotation_shadow);
		ImageView iconView = (ImageView)findViewById(R.id.annotation_icon);
		ImageView overlayView = (ImageView)findViewById(R.id.annotation_overlay);
		ImageView tempOverlayView = (ImageView)findViewById(R.id.annotation_overlay_icon);
		ThemedTextView labelView = (ThemedTextView)findViewById(R.id.annotation_label);
		
		// single pins show either the download badge or their own icon file on top
		if(!cluster && !ad && (!downloaded || annotationIconId != 0 && Datastore.getFile(annotationIconId) != null)){
			FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)tempOverlayView.getLayoutParams();
			
			// The shadow's intrinsic size bounds the overlay: its width caps w, and its height is
			// used to centre the overlay.
			int imageW  = getResources().getDrawable(shadow).getIntrinsicWidth();
			int imageH = getResources().getDrawable(shadow).getIntrinsicHeight();
			int w;
			int h;
			if(!downloaded){
				int resource = R.drawable.download_med;
				BitmapFactory.Options options = new BitmapFactory.Options();
		        options.inJustDecodeBounds = true;
		        BitmapFactory.decodeResource(getResources(), resource, options);
		        tempOverlayView.setImageResource(resource);
		        // The download badge is capped at 16dp on each side.
		        w = Math.min(options.outWidth, Platform.pxFromDp(16, getContext()));
		        h = Math.min(options.outHeight, Platform.pxFromDp(16, getContext()));
			}
			else{
				File imageFile = Datastore.getFile(annotationIconId);
				Bitmap image = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
				tempOverlayView.setImageBitmap(image);
				// The icon's pixel size is halved and read as dp, so a 64x64 bitmap is shown at
				// 32dp by 32dp.
				w = Platform.pxFromDp(image.getWidth()/2, getContext());
				h = Platform.pxFromDp(image.getHeight()/2, getContext());
			}
			// Only the width is capped by the shadow; the height is left as computed.
			if(w>imageW){w=imageW;}
			lp.width = w;
			lp.height = h;
			lp.gravity = Gravity.CENTER|Gravity.TOP;
			// Centres the overlay within the shadow's height, then lifts it by 7dp. For imageH 60
			// and h 20, the margin is 20 minus 7dp in pixels.
			lp.topMargin = (imageH-h)/2-Platform.pxFromDp(7, getContext());
			overlayView.setVisibility(View.GONE);
			tempOverlayView.setLayoutParams(lp);
			tempOverlayView.setVisibility(View.VISIBLE);
		}
		else{
			tempOverlayView.setVisibility(View.GONE);
			overlayView.setVisibility(View.VISIBLE);
			overlayView.setImageResource(overlay);
		}
		
		
		shadowView.setImageResource(shadow);
		iconView.setBackgroundResource(background);
		iconView.setImageResource(annotation);
		iconView.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
		labelView.setText(text);
		labelView.setVisibility(hideLabel ? GONE : VISIBLE);
		if (!hideLabel)
			labelView.getThemer().setId(cluster ? "map_cluster_pin" : "map_pin");
		// A colour from the theme takes precedence over the default textColor.
		if(labelView.getThemeColor() == null){
			labelView.setTextColor(textColor);
		}
	}
}
