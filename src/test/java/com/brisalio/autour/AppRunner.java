package com.brisalio.autour;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * Starts the app as the launcher does, under Robolectric: builds Autour, then keeps the main
 * looper going (the loader works on its own threads) and builds each activity that the app starts,
 * until one of the wanted class is resumed or the time runs out.
 */
public final class AppRunner {
    private AppRunner() {
    }

    /**
     * Starts the content stand-in on a free port of this machine, serving stubs/content or the
     * given folder, and points the app's server settings at it.
     */
    public static contentserver.ContentServer startServer(String... folder) throws java.io.IOException {
        contentserver.ContentServer server = new contentserver.ContentServer(new java.io.File(folder.length > 0 ? folder[0] : "stubs/content"));
        server.start(0);
        Project.SERVER_ADDRESS = Project.SERVICES_URL_BASE = Project.SHARE_URL_BASE = "http://127.0.0.1:" + server.getPort();
        Project.PAYMENT_URL_BASE = Project.SERVER_ADDRESS + "/payment";
        return server;
    }

    /** Grants the location permissions and puts the device, GPS on, at the given place. */
    public static void placeDevice(double latitude, double longitude) {
        android.app.Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION);
        android.location.LocationManager locations = (android.location.LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
        android.location.Location here = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
        here.setLatitude(latitude);
        here.setLongitude(longitude);
        here.setAccuracy(5);
        here.setTime(System.currentTimeMillis());
        shadowOf(locations).simulateLocation(here);
    }

    /** Prints each activity that the app starts. */
    public static boolean verbose;

    public static ActivityController<Autour> launch() {
        // The device's storage: Robolectric reports no free space unless told.
        org.robolectric.shadows.ShadowStatFs.registerStats(RuntimeEnvironment.getApplication().getFilesDir(), 1 << 20, 1 << 19, 1 << 19);
        return Robolectric.buildActivity(Autour.class, new Intent(Intent.ACTION_MAIN)).setup();
    }

    /** The texts shown in the newest dialog, or an empty list when none is showing. */
    public static java.util.List<String> dialogTexts() {
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing())
            return new java.util.ArrayList<String>();
        return visibleTexts(dialog.getWindow().getDecorView());
    }

    /** Clicks the shown view of the newest dialog whose text is the given one. */
    public static boolean clickInDialog(String text) {
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        android.view.View view = dialog == null ? null : findText(dialog.getWindow().getDecorView(), text);
        return view != null && view.performClick();
    }

    private static android.view.View findText(android.view.View view, String text) {
        if (view.getVisibility() != android.view.View.VISIBLE)
            return null;
        if (view instanceof android.widget.TextView && ((android.widget.TextView) view).getText().toString().contains(text))
            return view;
        if (view instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                android.view.View found = findText(((android.view.ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** Keeps the main looper going for the given time. */
    public static void idle(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(50);
        }
    }

    /** The texts of the shown text views under the view, in layout order. */
    public static java.util.List<String> visibleTexts(android.view.View view) {
        java.util.List<String> texts = new java.util.ArrayList<String>();
        if (view.getVisibility() != android.view.View.VISIBLE)
            return texts;
        if (view instanceof android.widget.TextView && ((android.widget.TextView) view).getText().length() > 0)
            texts.add(((android.widget.TextView) view).getText().toString());
        if (view instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++)
                texts.addAll(visibleTexts(((android.view.ViewGroup) view).getChildAt(i)));
        return texts;
    }

    /** Follows the started activities until one of the given class is showing; null on time-out. */
    public static <T extends Activity> T runUntil(Class<T> wanted, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Intent next;
            while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                if (next.getComponent() == null)
                    continue;
                Class<?> cls;
                try {
                    cls = Class.forName(next.getComponent().getClassName());
                } catch (ClassNotFoundException e) {
                    continue;
                }
                if (verbose)
                    System.out.println("started: " + cls.getName());
                @SuppressWarnings("unchecked")
                Activity activity = Robolectric.buildActivity((Class<Activity>) cls, next).setup().get();
                if (wanted.isInstance(activity))
                    return wanted.cast(activity);
            }
            Thread.sleep(50);
        }
        return null;
    }

    /** A camera preview frame (NV21) of size x size pixels showing the QR code of the text. */
    public static byte[] qrFrame(String text, int size) throws Exception {
        com.google.zxing.common.BitMatrix code = new com.google.zxing.qrcode.QRCodeWriter().encode(text, com.google.zxing.BarcodeFormat.QR_CODE, size, size);
        byte[] frame = new byte[size * size * 3 / 2];
        for (int i = 0; i < size * size; i++)
            frame[i] = (byte) (code.get(i % size, i / size) ? 0 : 255);
        return frame;
    }
}
