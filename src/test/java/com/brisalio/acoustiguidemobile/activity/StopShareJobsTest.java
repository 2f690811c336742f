package com.brisalio.acoustiguidemobile.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Camera;
import android.net.Uri;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.brisalio.acoustiguidemobile.R;
import com.brisalio.acoustiguidemobile.views.CameraView;
import com.brisalio.acoustiguidemobile.views.ShareButton;
import com.brisalio.autour.AppRunner;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** A stop found by its QR code on the home screen's scanner is shared with a photo taken for it. */
@RunWith(RobolectricTestRunner.class)
public class StopShareJobsTest extends ScrapbookJobsBase {

    @Test
    public void scannedStopIsSharedWithAPhoto() throws Exception {
        server = AppRunner.startServer();
        QRCodeActivity scanner = navigate(home(), "camera", QRCodeActivity.class);
        // The device: the preview surface comes up and the camera sees the stop's code.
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
        BitMatrix code = new QRCodeWriter().encode("x-autour-sample://stop/101", BarcodeFormat.QR_CODE, 240, 240);
        byte[] frame = new byte[240 * 240 * 3 / 2];
        for (int i = 0; i < 240 * 240; i++)
            frame[i] = (byte) (code.get(i % 240, i / 240) ? 0 : 255);
        shadowOf(camera).invokePreviewCallback(frame);

        StopActivity stop = AppRunner.runUntil(StopActivity.class, 5000);
        assertNotNull("stop screen", stop);
        assertEquals(101, stop.getIntent().getLongExtra(StopActivity.EXTRA_STOPID, 0));
        stop.findViewById(R.id.share).performClick();
        for (View view : views(ShadowDialog.getLatestDialog().getWindow().getDecorView()))
            if (view instanceof ShareButton && AppRunner.visibleTexts(view).contains("Take a photo"))
                view.performClick();
        AppRunner.idle(1000);
        takePhoto();

        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/jpeg", send.getType());
        assertTrue(new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).length() > 0);
    }
}
