/*
 * Builds java.net.URL and android.net.Uri values from strings, percent-encoding format arguments
 * so each one fills exactly one placeholder as literal text.
 */
package com.brisalio.util;

import android.net.Uri;

import com.google.common.base.Function;
import com.google.common.collect.Lists;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.Locale;

public abstract class URLUtils {
	public static URL create(String url) {
		try {
			return new URL(url);
		} catch (MalformedURLException e) {
			// Turns the checked exception into an unchecked one and keeps the cause.
			throw new IllegalArgumentException("Illegal URL: "+url, e);
		}
	}

	public static Uri format(String url, Object... params) {
		return Uri.parse(String.format(Locale.US, url, Lists.transform(Arrays.asList(params), new Function<Object, Object>() {
			@Override
			public Object apply(Object input) {
				return Uri.encode(input == null ? "" : input.toString());
			}
		}).toArray(new Object[params.length])));
	}
}
