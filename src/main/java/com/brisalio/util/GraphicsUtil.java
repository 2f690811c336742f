package com.brisalio.util;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;

public abstract class GraphicsUtil {
	/** The largest size an image is decoded at. */
	public enum Scale {
		SCALE_256x256(256, 256),
		SCALE_1024x1024(1024, 1024);

		public final int width;
		public final int height;

		Scale(int width, int height) {
			this.width = width;
			this.height = height;
		}
	}

	/**
	 * Decodes an image file to fit inside the scale's size (smaller images keep their size).
	 *
	 * @return The bitmap, or null when the file is missing or isn't an image.
	 */
	public static Bitmap getScaledBitmap(Context context, File file, Scale scale) {
		return BitmapCache.get().loadUncached(file, scale.width, scale.height, true, BitmapCache.Quality.SMOOTHER);
	}
}
