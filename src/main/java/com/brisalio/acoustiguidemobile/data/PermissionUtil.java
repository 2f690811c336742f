/*
 * Maps app features to the Android permissions they need, and checks whether all of a feature's
 * permissions are granted to the app or to its calling process. Permission names that contain a
 * package placeholder are expanded with the app's own package name at check time.
 */
package com.brisalio.acoustiguidemobile.data;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

public class PermissionUtil {

    /**
     * Marker inside permission strings that is replaced by the context's package name, so that
     * permissions defined under the app's own package can be listed statically.
     */
    public static final String PACKAGE_NAME_PLACEHOLDER = "[apppackagename]";

    public enum Type {
        Camera (Manifest.permission.CAMERA),
        GoogleMap ("com.google.android.providers.gsf.permission.READ_GSERVICES"),
        OnlineMapOrGPS (Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
        Beacons (Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN),
        GCMNotifications("com.google.android.c2dm.permission.RECEIVE", PACKAGE_NAME_PLACEHOLDER + ".permission.C2D_MESSAGE"),
        BaiduPushNotifications (
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.RECEIVE_BOOT_COMPLETED,
                Manifest.permission.WRITE_SETTINGS,
                Manifest.permission.VIBRATE,
                Manifest.permission.DISABLE_KEYGUARD,
                Manifest.permission.EXPAND_STATUS_BAR,
                "android.permission.DOWNLOAD_WITHOUT_NOTIFICATION"),
        Alerts("android.permission.BROADCAST_STICKY");

        private final String[] permissions;
        Type (String... permissions) {
            this.permissions = permissions;
        }

        public String[] getPermissions() {
            return permissions;
        }
    }

    /**
     * Returns true only when every listed permission is granted, stopping at the first one that is
     * not. For GCMNotifications, the second entry is expanded into the package-specific
     * C2D_MESSAGE permission before it is checked.
     */
    public static boolean checkSelfPermissions(Context context, Type type) {
        boolean result = true;

        for (String permission : type.getPermissions()) {
            if (permission.contains(PACKAGE_NAME_PLACEHOLDER)) {
                permission = permission.replace(PACKAGE_NAME_PLACEHOLDER, context.getPackageName());
            }
            if (context.checkCallingOrSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                result = false;
                break;
            }
        }

        return result;
    }

}
