/*
 * Presents an Application's settings as a flat set of flags and strings, creating a new
 * Application when given null. Most getters delegate to the Application; can_access_head,
 * can_access_staging and custom_snapshot_pointer_uid return constants. equals and hashCode compare
 * the getter values rather than the Application instance, so two Devices over different
 * Application objects with matching settings are equal.
 */
package com.brisalio.autour.db;

import com.brisalio.component.GeoUtil;

public class Device {
	/**
	 * Never null after construction, so every getter can delegate without a check.
	 */
	private Application application;
	
	public Device(Application application) {
		if(application != null)
			this.application = application;
		else
			this.application = new Application();
	}
	
	public boolean is_auto_update() { return application.shouldAutoUpdate(); }
	public boolean is_cache_all() { return application.shouldCacheAll(); }
	public boolean is_disabled() { return application.isDisabled(); }
	public boolean is_rental() { return application.isRental(); }
	public boolean is_force_language_selection() { return application.shouldForceLanguageSelection(); }
	public boolean can_access_head() { return false; }
	public boolean can_access_staging() { return false; }
	public int custom_snapshot_pointer_uid() { return 0; }
	public boolean does_post_headers() { return application.shouldPostHeaders(); }
	public boolean is_free_iap() { return application.isFreeIAP(); }
	public String custom_gps_center() {
		GeoUtil.Coordinate coordinate = application.getGPSCenter();
		// Joins the coordinates with "x", e.g. latitude 48.1 and longitude 11.5 give "48.1x11.5".
		// It returns "" rather than null when no center is set.
		return coordinate != null ? coordinate.latitude + "x" + coordinate.longitude : "";
	}
	public boolean enabled_alerts_on_unplug() { return application.showAlertsOnUnplug(); }
	public boolean enabled_links() { return application.enableLinks(); }
	public boolean enabled_sharing() { return application.enableSharing(); }
	public boolean enabled_zoom() { return application.enableZoom(); }
	public boolean is_update_on_startup() { return application.updateOnStartup(); }
	public boolean is_update_on_resume() { return application.updateOnResume(); }
	public boolean is_update_on_start_charge() { return application.updateOnStartCharge(); }
	public boolean is_update_on_stop_charge() { return application.updateOnStopCharge(); }
	public String get_update_period_when_charging() { return application.updatePeriodWhenCharging(); }
	public String get_update_period_when_not_charging() { return application.updatePeriodWhenNotCharging(); }
	public String get_notification_environment() { return application.getNotificationEnvironment(); }
	public String get_dev_flag() { return application.getDevFlag(); }

	public static final String DEFAULT_UPDATE_FREQ_WHEN_CHARGING = "60";
	public static final String DEFAULT_UPDATE_FREQ_WHEN_NOT_CHARGING = "60";

	/**
	 * Compares twenty-one getter values; is_rental and get_notification_environment are not
	 * compared, so Devices differing only there are equal. Object strings are compared with
	 * equals, the rest with !=.
	 */
	@Override
	public boolean equals(Object o) {
		boolean equal = true;
		if (o != this) {
			if (o != null && o instanceof Device) {
				Device d = (Device) o;

				if (d.is_auto_update() != is_auto_update()
						|| d.is_cache_all() != is_cache_all()
						|| d.is_disabled() != is_disabled()
						|| d.is_force_language_selection() != is_force_language_selection()
								|| d.is_free_iap() != is_free_iap()
								|| d.is_update_on_resume() != is_update_on_resume()
								|| d.is_update_on_start_charge() != is_update_on_start_charge()
								|| d.is_update_on_startup() != is_update_on_startup()
								|| d.is_update_on_stop_charge() != is_update_on_stop_charge()
								|| d.can_access_head() != can_access_head()
								|| d.can_access_staging() != can_access_staging()
								|| d.custom_snapshot_pointer_uid() != custom_snapshot_pointer_uid()
								|| d.does_post_headers() != does_post_headers()
								|| d.enabled_alerts_on_unplug() != enabled_alerts_on_unplug()
								|| d.enabled_links() != enabled_links()
								|| d.enabled_sharing() != enabled_sharing()
								|| d.enabled_zoom() != enabled_zoom()
								|| !d.custom_gps_center().equals(custom_gps_center())
								|| !d.get_dev_flag().equals(get_dev_flag())
								|| !d.get_update_period_when_charging().equals(get_update_period_when_charging())
								|| !d.get_update_period_when_not_charging().equals(get_update_period_when_not_charging())
								)
									equal = false;
			} else {
				equal = false;
			}
		}
		return equal;
	}

	@Override
	public int hashCode() {
		// Hashes the same twenty-one values that equals compares, so equal Devices give equal
		// hashes; primitives are autoboxed into the array.
		return java.util.Arrays.hashCode(new Object[] {
				is_auto_update(), is_cache_all(), is_disabled(), is_force_language_selection(),
				is_free_iap(), is_update_on_resume(), is_update_on_start_charge(),
				is_update_on_startup(), is_update_on_stop_charge(), can_access_head(),
				can_access_staging(), custom_snapshot_pointer_uid(), does_post_headers(),
				enabled_alerts_on_unplug(), enabled_links(), enabled_sharing(), enabled_zoom(),
				custom_gps_center(), get_dev_flag(), get_update_period_when_charging(),
				get_update_period_when_not_charging() });
	}
}
