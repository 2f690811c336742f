/*
 * Shows one alert, passed as a Serializable intent extra, in a window that spans the screen width
 * and wraps its content height. onStart reads and renders the alert, and tappedClose finishes the
 * activity, then asks InAppAlerts to pop the next alert only when the alerts permission is
 * granted.
 */
package com.brisalio.acoustiguidemobile.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brisalio.acoustiguidemobile.R;
import com.brisalio.acoustiguidemobile.data.InAppAlerts;
import com.brisalio.acoustiguidemobile.data.PermissionUtil;
import com.brisalio.autour.db.Datastore;

/**
 * Displays a single in-app alert, localized to the current language.
 */
public class InAppAlertActivity extends Activity
{
	public static final String
			ACTION       = InAppAlertActivity.class.getCanonicalName(),
			EXTRA_ALERT  = "alert";

	private static final String TAG = InAppAlertActivity.class.getSimpleName();
	private     InAppAlerts.AlertContainer.Alert  alert;

	public void tappedClose(View view)
	{
		this.finish();

		// Pop the top alert after we dismiss this one
		if ( PermissionUtil.checkSelfPermissions(this, PermissionUtil.Type.Alerts) )
		{
			InAppAlerts.popAlert( this );
		}
	}

	@Override protected void onCreate(Bundle bundle)
	{
		super.onCreate(bundle);
		Log.d(TAG, "onCreate()");

		this.setContentView(getLayoutInflater().inflate(R.layout.layout_inapp_alert_activity, null));
		// Width fills the screen while height wraps the content.
		this.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT );
	}

	@Override protected void onStart()
	{
		// Read on every start, so the alert extra must be present; the entry for the current
		// Datastore language supplies the text, whose HTML tags become styled text.
		this.alert = (InAppAlerts.AlertContainer.Alert) this.getIntent().getSerializableExtra(EXTRA_ALERT);

		InAppAlerts.AlertContainer.Alert.LocalizedAlert alert = Datastore.byLanguage(this.alert.i18n, Datastore.get_language());
		((TextView)this.findViewById(R.id.text)).setText( Html.fromHtml(alert.text) );

		super.onStart();
	}

	@Override protected void onResume()
	{
		super.onResume();
	}
}
