package com.brisalio.db;

import android.content.Context;

import com.brisalio.autour.Autour;
import com.brisalio.autour.db.Model;

import java.io.File;

/**
 * Settings a device's owner can place beside the app, in external_config.json of the app's
 * external files folder, e.g. {"device_name": "kiosk-3"}. Each field is null when no such file (or
 * no such key) exists.
 */
public class ExternalConfig {
	public static final String FILE_NAME = "external_config.json";

	public String device_name;

	private static ExternalConfig config;

	public static synchronized ExternalConfig get() {
		if (config == null) {
			config = new ExternalConfig();
			final Context context = Autour.getAndroidApplication();
			final File dir = context != null ? context.getExternalFilesDir(null) : null;
			final File file = dir != null ? new File(dir, FILE_NAME) : null;
			if (file != null && file.exists()) {
				try {
					config = Model.objectmapper.readValue(file, ExternalConfig.class);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return config;
	}
}
