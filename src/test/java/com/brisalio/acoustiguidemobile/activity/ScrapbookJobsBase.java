package com.brisalio.acoustiguidemobile.activity;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HorizontalScrollView;

import com.brisalio.acoustiguidemobile.theme.ThemedImageView;
import com.brisalio.acoustiguidemobile.views.CameraView;
import com.brisalio.autour.AppRunner;

import contentserver.ContentServer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

/**
 * The camera, scrapbook and sharing jobs, run as a user does from the home screen, on a device
 * with a back camera (Robolectric's camera) whose use the user has allowed. Each test class
 * starts the app once (its own JVM).
 */
public abstract class ScrapbookJobsBase {
    protected ContentServer server;

    @Before
    public void setUp() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    static HomeActivity home() throws Exception {
        AppRunner.launch();
        HomeActivity home = AppRunner.runUntil(HomeActivity.class, 60000);
        assertNotNull("home screen", home);
        return home;
    }

    static <T extends Activity> T navigate(HomeActivity home, String tag, Class<T> screen) throws Exception {
        for (View button : home.navigationButtons)
            if (tag.equals(button.getTag()) && button.isShown())
                button.performClick();
        T activity = AppRunner.runUntil(screen, 5000);
        assertNotNull(tag, activity);
        return activity;
    }

    static List<View> views(View view) {
        List<View> views = new ArrayList<View>();
        views.add(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                views.addAll(views(((ViewGroup) view).getChildAt(i)));
        return views;
    }

    /** The view whose content description (or text) is the given one. */
    static View labelled(Activity activity, String label) {
        ArrayList<View> found = new ArrayList<View>();
        activity.getWindow().getDecorView().findViewsWithText(found, label,
                View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION | View.FIND_VIEWS_WITH_TEXT);
        return found.get(0);
    }

    /**
     * Takes a photo and saves it: the given choices of the camera's row (0 is "none", then the
     * frames and stickers of the camera config), the capture button, then Save.
     */
    static CameraActivity takePhoto(int... choices) throws Exception {
        CameraActivity camera = AppRunner.runUntil(CameraActivity.class, 5000);
        assertNotNull("camera", camera);
        for (View view : views(camera.getWindow().getDecorView()))
            if (view instanceof HorizontalScrollView)
                for (int choice : choices)
                    ((ViewGroup) ((ViewGroup) view).getChildAt(0)).getChildAt(choice).performClick();
        for (View view : views(camera.getWindow().getDecorView()))
            if (view instanceof ThemedImageView && "camera_button_capture_lrg".equals(((ThemedImageView) view).getThemer().getId()))
                view.performClick();
        labelled(camera, "Save").performClick();
        assertTrue(camera.isFinishing());
        return camera;
    }

    /** Opens the QR scanner from the home screen and shows it the code of the link. */
    static void scan(HomeActivity home, String link) throws Exception {
        QRCodeActivity scanner = navigate(home, "camera", QRCodeActivity.class);
        // The device: the preview surface comes up and the camera sees the code.
        CameraView cameraView = null;
        for (View view : views(scanner.getWindow().getDecorView()))
            if (view instanceof CameraView)
                cameraView = (CameraView) view;
        SurfaceView surface = (SurfaceView) cameraView.getChildAt(0);
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks())
            callback.surfaceCreated(surface.getHolder());
        Field field = CameraView.class.getDeclaredField("camera");
        field.setAccessible(true);
        Camera camera = (Camera) field.get(cameraView);
        Camera.Parameters parameters = camera.getParameters();
        parameters.setPreviewSize(240, 240);
        camera.setParameters(parameters);
        shadowOf(camera).invokePreviewCallback(AppRunner.qrFrame(link, 240));

    }

    /** Types into a field as a user does, ending with the keyboard's action. */
    static void type(Activity activity, int field, String text, int action) {
        EditText edit = (EditText) activity.findViewById(field);
        edit.requestFocus();
        shadowOf(activity).setCurrentFocus(edit);
        edit.setText(text);
        edit.onEditorAction(action);
    }

    static String decoded(String form) throws Exception {
        return java.net.URLDecoder.decode(form, "UTF-8");
    }
}
