package com.brisalio.component;

import android.content.Context;
import android.graphics.Typeface;

import com.brisalio.util.Debug;

import java.util.HashMap;
import java.util.Map;

/** Fonts from the app's assets (e.g. "fonts/Proxima Nova Reg.otf"), each loaded once. */
public abstract class AssetTypeface {
	private static final Map<String, Typeface> typefaces = new HashMap<String, Typeface>();

	/** @return The font at the asset path, or null when there is no such font. */
	public static Typeface getTypeface(Context context, String path) {
		if (path == null) return null;
		synchronized (typefaces) {
			if (typefaces.containsKey(path)) return typefaces.get(path);
			Typeface typeface = null;
			try {
				typeface = Typeface.createFromAsset(context.getAssets(), path);
			} catch (RuntimeException e) {
				Debug.print("no font " + path + ": " + e.getMessage());
			}
			typefaces.put(path, typeface);
			return typeface;
		}
	}

	/** @return The font whose asset path is the given string resource. */
	public static Typeface getTypeface(Context context, int pathResId) {
		return getTypeface(context, context.getString(pathResId));
	}
}
