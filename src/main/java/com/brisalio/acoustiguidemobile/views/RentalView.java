/*
 * Shows an image with a vertically flipped copy below it as a reflection, and over both a
 * scrolling list of buttons. With more than one supported language, each language gets a button
 * tagged with its code; with more than four, they alternate across two columns. Tapping a language
 * sets it on the hosting activity and returns to HomeActivity, clearing the activities above it.
 * With a single language, one begin button does only the return. onMeasure sizes the image by its
 * aspect ratio, clamped to between half and three quarters of the height. The mirror gets the
 * rest, and the scroll content is padded so the buttons start below the image.
 */
package com.brisalio.acoustiguidemobile.views;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brisalio.acoustiguidemobile.R;
import com.brisalio.acoustiguidemobile.S;
import com.brisalio.acoustiguidemobile.activity.HomeActivity;
import com.brisalio.autour.AutourActivityBase;
import com.brisalio.util.Util;
import com.brisalio.widget.FileImageView;

import java.util.Iterator;
import java.util.Locale;

public class RentalView extends FrameLayout implements View.OnClickListener {
	/**
	 * Image height divided by width. It is set only by the Drawable constructor and stays 0
	 * otherwise, so onMeasure then falls back to half the height.
	 */
	float aspectRatio;

	public RentalView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public RentalView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RentalView(Context context) {
		super(context);
	}

	public RentalView(Context context, final Drawable rentalImage) {
		super(context);

		inflate(context, R.layout.rental_view, this);

		LayoutInflater vi = LayoutInflater.from(context);
		// The drawable must be a BitmapDrawable for this cast.
		Bitmap rentalImageBitmap = ((BitmapDrawable)rentalImage).getBitmap();
		aspectRatio = ((float)rentalImageBitmap.getHeight()) / (rentalImageBitmap.getWidth());

		FileImageView rentalImageView = (FileImageView)findViewById(R.id.rental_image);
		rentalImageView.setImageBitmap(rentalImageBitmap);

		FileImageView rentalMirrorImageView = (FileImageView)findViewById(R.id.rental_mirror_image);
		rentalMirrorImageView.setImageBitmap(flipImage(rentalImageBitmap));

		LinearLayout column1Container = (LinearLayout)findViewById(R.id.column_1);
		column1Container.removeAllViews();

		LinearLayout column2Container = (LinearLayout)findViewById(R.id.column_2);
		column2Container.removeAllViews();

		// More than four languages enables the second column.
		final boolean isColumn2Enabled = HomeActivity.supportedLanguages().size() > 4 ? true : false;

		if (HomeActivity.supportedLanguages().size() > 1) {
			if (isColumn2Enabled)
				findViewById(R.id.column_2).setVisibility(View.VISIBLE);

			int i = 0;
			Iterator<String> iter = HomeActivity.supportedLanguages().iterator();

			// Each pass takes one language for column 1 and, if the second column is enabled, the
			// next one for column 2. For a to f this gives a, c, e and b, d, f, and an odd count
			// leaves column 1 one longer.
			while (iter.hasNext()) {
				String languageCode = iter.next();
				String languageString = getLanguageByLanguageCode(languageCode);

				// Inflated without attaching, so the button takes the parent's layout params but
				// is only added by the explicit addView.
				TextView tv = (TextView)vi.inflate(R.layout.dialog_button, column1Container, false);
				tv.setText(languageString);
				tv.setTag(languageCode);
				tv.setOnClickListener(this);

				column1Container.addView(tv);

				if (isColumn2Enabled) {
					if(iter.hasNext()) {
						languageCode = iter.next();
						languageString = getLanguageByLanguageCode(languageCode);

						tv = (TextView)vi.inflate(R.layout.dialog_button, column1Container, false);
						tv.setText(languageString);
						tv.setTag(languageCode);
						tv.setOnClickListener(this);

						column2Container.addView(tv);
					}
				}

				i++;
			}
		} else {
			// With one supported language there is nothing to choose, so the button goes home
			// without calling setLanguage.
			TextView tv = (TextView)vi.inflate(R.layout.dialog_button, column1Container, false);
			tv.setText(S.LABEL_BEGIN());
			tv.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent intent = new Intent(getContext(), HomeActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					getContext().startActivity(intent);
				}
			});
			column1Container.addView(tv);
		}
	} 

	@Override
	protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec) {
		int w = MeasureSpec.getSize(widthMeasureSpec);
		int h = MeasureSpec.getSize(heightMeasureSpec);
		// Example: h 1000 and w 600 with ratio 1.5 gives 900, clamped to 750, so the mirror gets
		// 250; ratio 0.5 gives 300, raised to 500, so the mirror gets 500.
		final int minHeight = h/2;
		final int maxHeight = 3*h/4;
		widthMeasureSpec = MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY);
		int rentalImageHeight = (int)(w * aspectRatio);
		rentalImageHeight = Math.max(minHeight, rentalImageHeight);
		rentalImageHeight = Math.min(maxHeight, rentalImageHeight);
		View rentalImage = findViewById(R.id.rental_image);
		heightMeasureSpec = MeasureSpec.makeMeasureSpec(rentalImageHeight, MeasureSpec.EXACTLY);
		rentalImage.measure(widthMeasureSpec, heightMeasureSpec);
		View mirrorImage = findViewById(R.id.rental_mirror_image);
		int mirrorImageHeight = h - rentalImageHeight;
		heightMeasureSpec = MeasureSpec.makeMeasureSpec(mirrorImageHeight, MeasureSpec.EXACTLY);
		mirrorImage.measure(widthMeasureSpec, heightMeasureSpec);
		View scrollview = findViewById(R.id.rental_scroll);
		// The scroll view covers the full height on top of both images, and the padding below
		// pushes its content to start under the main image.
		heightMeasureSpec = MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY);
		scrollview.measure(widthMeasureSpec, heightMeasureSpec);
		View scrollPadding = findViewById(R.id.scroll_padding);
		scrollPadding.setPadding(0, rentalImageHeight, 0, 0);

		// Reports the given size whatever the spec modes are; only these three children are
		// measured here.
		setMeasuredDimension(w, h);
	}

	private Bitmap flipImage(Bitmap src) {
		Matrix matrix = new Matrix();
		// A y scale of -1 flips the image top to bottom, producing the reflection.
		matrix.preScale(1.0f, -1.0f);

		return Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
	}
	private String getLanguageByLanguageCode(String languageCode) {
		// Builds a Locale from the bare code and uses Util to get its displayed language name.
		Locale loc = new Locale(languageCode);

		return Util.getLocalizedLanguage(loc);
	}
	@Override
	public void onClick(View v) {
		// The tag holds the language code set in the constructor, and the context must be an
		// AutourActivityBase for the cast below.
		final String languageCode = (String)v.getTag();

		((AutourActivityBase) getContext()).setLanguage(languageCode);

		Intent intent = new Intent(getContext(), HomeActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		getContext().startActivity(intent);
	}
}
