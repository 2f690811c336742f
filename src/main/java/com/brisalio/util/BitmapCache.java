package com.brisalio.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

/** Decodes image files at about the size they are shown at. */
public class BitmapCache {
	/** How a bitmap is decoded: FAST in 16 bits, SMOOTH in 32 bits, SMOOTHER also scaled to the exact size with filtering. */
	public enum Quality {
		FAST, SMOOTH, SMOOTHER
	}

	/** Told of bitmaps the cache would drop; returns false for a bitmap it still shows. */
	public interface ICleanup {
		boolean cleanupCachedBitmap(Bitmap bitmap);
	}

	private static final BitmapCache instance = new BitmapCache();

	public static BitmapCache get() {
		return instance;
	}

	public Bitmap loadUncached(File file, int width, int height, boolean fit) {
		return loadUncached(file, width, height, fit, Quality.SMOOTH);
	}

	/**
	 * Decodes the file so that it fits inside width x height (fit) or covers it (not fit), never
	 * below that size by more than the power-of-two subsampling allows. A width or height of 0
	 * leaves that side free; 0 x 0 decodes the whole image.
	 *
	 * @return The bitmap, or null when the file is missing or isn't an image.
	 */
	public Bitmap loadUncached(File file, int width, int height, boolean fit, Quality quality) {
		if (file == null || !file.exists()) return null;
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getPath(), options);
		if (options.outWidth <= 0 || options.outHeight <= 0) return null;
		final int imageWidth = options.outWidth, imageHeight = options.outHeight;
		final float scale = scaleFor(options.outWidth, options.outHeight, width, height, fit);
		int sampleSize = 1;
		while (scale > 0 && scale * sampleSize * 2 <= 1f) sampleSize *= 2;
		options.inJustDecodeBounds = false;
		options.inSampleSize = sampleSize;
		options.inPreferredConfig = quality == Quality.FAST ? Bitmap.Config.RGB_565 : Bitmap.Config.ARGB_8888;
		Bitmap bitmap;
		try {
			bitmap = BitmapFactory.decodeFile(file.getPath(), options);
		} catch (OutOfMemoryError e) {
			Debug.print("out of memory decoding " + file);
			return null;
		}
		if (bitmap != null && quality == Quality.SMOOTHER && scale > 0 && scale < 1f) {
			final int w = Math.max(1, Math.round(imageWidth * scale));
			final int h = Math.max(1, Math.round(imageHeight * scale));
			if (w < bitmap.getWidth()) {
				final Bitmap scaled = Bitmap.createScaledBitmap(bitmap, w, h, true);
				if (scaled != bitmap) bitmap.recycle();
				bitmap = scaled;
			}
		}
		return bitmap;
	}

	/** The factor that brings the image to the desired size; 0 when no size is asked for. */
	static float scaleFor(int imageWidth, int imageHeight, int width, int height, boolean fit) {
		final float sx = width > 0 ? (float) width / imageWidth : 0;
		final float sy = height > 0 ? (float) height / imageHeight : 0;
		if (sx == 0) return sy;
		if (sy == 0) return sx;
		return fit ? Math.min(sx, sy) : Math.max(sx, sy);
	}
}
