/*
 * Builds a diagnostics list. A header row opens each section and label/value rows follow, appended
 * to the container in call order, so the order of createItemView calls is the display order.
 * Values come from the package version, the app config and build config, timestamps in the
 * "com.brisalio.autour" shared preferences, the active pack, and the packs listed by the current
 * Application. The last row has no value and opens DeviceTagsActivity when tapped.
 */
package com.brisalio.acoustiguidemobile.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.brisalio.acoustiguidemobile.R;
import com.brisalio.acoustiguidemobile.data.BuildConfigUtil;
import com.brisalio.acoustiguidemobile.theme.ThemedTextView;
import com.brisalio.acoustiguidemobile.views.AppInfoItemView;
import com.brisalio.autour.Autour;
import com.brisalio.autour.db.Application;
import com.brisalio.autour.db.Pack;

public class AppInfoActivity extends AudioActivityBase {

	protected LinearLayout container;
	protected ThemedTextView headerTitle;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_app_info);
		
		container = (LinearLayout)findViewById(R.id.container);
		headerTitle = (ThemedTextView)findViewById(R.id.headerTitle);
		
		buildAppInfo();
	}
	
	protected void buildAppInfo() {
		// One preferences file supplies every timestamp row; a missing key shows an empty detail.
		SharedPreferences gcmSharedPreferences = Autour.getAndroidApplication().getSharedPreferences("com.brisalio.autour", Context.MODE_PRIVATE);
		
		// "1.0" stays as the shown version if the package lookup throws NameNotFoundException.
		String versionName = "1.0";
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			versionName = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		
		createItemView("APPLICATION");
		createItemView("Version", versionName);
		createItemView("Revision", getConfig().getApplicationRevision());
		createItemView("Tag", getConfig().getBuildTag());
		
		createItemView("Build Config");
		createItemView("In-App Purchase", BuildConfigUtil.getInAppProductProvider(Autour.getActivityContext()).getName());
		
		createItemView("ACTIVE SNAPSHOT");
		createItemView("Begin Download", gcmSharedPreferences.getString("snapshot_download_begin_time_preference", ""));
		createItemView("End Download", gcmSharedPreferences.getString("snapshot_time_preference", ""));
		// Formatted as change id, a colon, then name, e.g. change 42 of "production" gives
		// "42:production".
		createItemView("Snapshot ID", String.format("%s:%s", Pack.activePack().getChangeID(), Pack.activePack().name));
		
		long productionPackageID = 0;
		long stagingPackageID = 0;
		// If several packs share a name, the last one in the list wins; a name that never appears
		// leaves its id at 0.
		for (Pack pack: Application.getCurrent().getJsonPacks()) {
			if (pack.name.equals("production")) {
				productionPackageID = pack.getChangeID();
			}
			if (pack.name.equals("staging")) {
				stagingPackageID = pack.getChangeID();
			}
		}
		
		createItemView("AVAILABLE SNAPSHOTS");
		createItemView("Last Check", gcmSharedPreferences.getString("snapshot_last_check_preference", ""));
		createItemView("Production ID", String.valueOf(productionPackageID));
		createItemView("Staging ID", String.valueOf(stagingPackageID));
		
		createItemView("DEVICE");
		createItemView("Last Fetch", gcmSharedPreferences.getString("device_last_fetch_preference", ""));		
		createItemView("Tags", new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startActivity(new Intent(AppInfoActivity.this, DeviceTagsActivity.class));
			}
		});
	}
	
	/**
	 * The single-text overload makes the section header rows.
	 */
	protected void createItemView(String header) {
		AppInfoItemView itemView = new AppInfoItemView(this);
		itemView.set(header);
		container.addView(itemView);
	}
	
	protected void createItemView(String itemText, String detailText) {
		AppInfoItemView itemView = new AppInfoItemView(this);
		itemView.set(itemText, detailText);
		container.addView(itemView);
	}
	
	/**
	 * Rows built with a click listener carry no detail text and act as navigation entries.
	 */
	protected void createItemView(String itemText, View.OnClickListener clickListener) {
		AppInfoItemView itemView = new AppInfoItemView(this);
		itemView.set(itemText, clickListener);
		container.addView(itemView);
	}
	
	//--------------------------------------------------------------------------------
	//Events
	//--------------------------------------------------------------------------------
	public void onBack(View pressedButton) {
		finish();
	}
	
}
