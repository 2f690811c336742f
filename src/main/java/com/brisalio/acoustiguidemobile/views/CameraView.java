/*
 * Runs a scan loop driven by its owner's onResume and onPause calls and by the surface callbacks.
 * The camera opens on resume, and the preview starts once both the camera and the surface are
 * ready. Each one-shot preview callback then hands a single frame to a worker for decoding. The
 * result comes back to the main thread in onCodeRead, which either asks for the next frame, pauses
 * scanning behind a message, or leaves for another screen. The resumed flag stops the loop from
 * asking for frames after a pause, and the view's Threading work ends when it leaves the window.
 */
package com.brisalio.acoustiguidemobile.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.brisalio.acoustiguidemobile.R;
import com.brisalio.acoustiguidemobile.S;
import com.brisalio.acoustiguidemobile.activity.DownloadActivity;
import com.brisalio.acoustiguidemobile.activity.TourIntroActivity;
import com.brisalio.acoustiguidemobile.activity.HomeActivity;
import com.brisalio.acoustiguidemobile.data.TourData;
import com.brisalio.acoustiguidemobile.theme.ThemedTextView;
import com.brisalio.autour.AutourApp;
import com.brisalio.autour.db.Stop;
import com.brisalio.autour.db.Tour;
import com.brisalio.util.Threading;
import com.brisalio.util.ViewUtils;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * The QR scanner of QRCodeActivity: the camera preview, whose frames are decoded one at a time
 * off the main thread. A stop link (x-autour-SITE://stop/ID or stop-code/CODE) opens its stop, or
 * DownloadActivity (request 1) while the stop's tour still needs its download, or the tour's
 * overview while it needs a purchase; any
 * other code only shows a "not recognized" line in the footer.
 */
public class CameraView extends FrameLayout implements SurfaceHolder.Callback, Camera.PreviewCallback {

    /** How long the "not recognized" line stays before scanning goes on. */
    private static final int NOT_RECOGNIZED_DELAY = 2000;

    private final Tour tour;
    private final SurfaceView preview;
    private final ThemedTextView footer;
    /**
     * One reader for all frames, limited to QR codes by the hints set in the constructor; decode
     * resets it after each frame.
     */
    private final MultiFormatReader reader = new MultiFormatReader();
    private Camera camera;
    private boolean surfaceReady;
    /**
     * Checked together with camera by scanNextFrame, so no frame is requested after onPause.
     */
    private boolean resumed;

    public CameraView(Context context, Tour tour) {
        super(context);
        this.tour = tour;

        preview = new SurfaceView(context);
        preview.getHolder().addCallback(this);
        addView(preview, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        footer = new ThemedTextView(context, "qr", "camera_result", true, false);
        footer.setId(R.id.camera_footer_view_text);
        footer.setGravity(Gravity.CENTER);
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        footer.setPadding(padding, padding, padding, padding);
        footer.setText(S.CAMERA_QR_TEXT());
        addView(footer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));

        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, Collections.singletonList(BarcodeFormat.QR_CODE));
        reader.setHints(hints);
    }

    public void onResume() {
        resumed = true;
        try {
            // Camera.open() with no id opens the first back-facing camera. A failure, or a device
            // without one, ends in the disabled text and no preview.
            camera = Camera.open();
        } catch (RuntimeException e) {
            camera = null;
        }
        if (camera == null) {
            footer.setText(S.CAMERA_DISABLED_TEXT());
            return;
        }
        // Turns the preview a fixed 90 degrees, without reading the sensor's orientation.
        camera.setDisplayOrientation(90);
        Camera.Parameters parameters = camera.getParameters();
        // Continuous focus is set only where it is supported; otherwise the camera keeps its
        // default focus mode.
        if (parameters.getSupportedFocusModes() != null
                && parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            camera.setParameters(parameters);
        }
        startPreview();
    }

    public void onPause() {
        resumed = false;
        if (camera != null) {
            // The pending frame callback is cleared before release, so no frame arrives for a
            // released camera.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    private void startPreview() {
        if (camera == null || !surfaceReady) {
            return;
        }
        // The surface holder must be set before the preview starts; if that fails, the footer
        // shows the disabled text and no preview runs.
        try {
            camera.setPreviewDisplay(preview.getHolder());
        } catch (Exception e) {
            footer.setText(S.CAMERA_DISABLED_TEXT());
            return;
        }
        camera.startPreview();
        // Only one frame is requested. Later frames come only through scanNextFrame, so at most
        // one decode runs at a time.
        camera.setOneShotPreviewCallback(this);
    }

    private void scanNextFrame() {
        if (camera != null && resumed) {
            camera.setOneShotPreviewCallback(this);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
        startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceReady = false;
        // The preview stops with the surface; surfaceCreated starts it again if the camera is
        // still open.
        if (camera != null) {
            camera.stopPreview();
        }
    }

    /**
     * A preview frame (NV21, its luminance plane first) is decoded on this view's worker thread;
     * the outcome comes back to the main thread.
     */
    @Override
    public void onPreviewFrame(final byte[] data, Camera camera) {
        // The frame's size comes from the preview parameters; the byte array is handed to the task
        // as it is.
        Camera.Size size = camera.getParameters().getPreviewSize();
        final int width = size.width;
        final int height = size.height;
        Threading.submitFor(this, new Threading.Task<CameraView>() {
            @Override
            public void run(final CameraView view) {
                final String text = view.decode(data, width, height);
                ViewUtils.postOrCleanup(view, new Runnable() {
                    @Override
                    public void run() {
                        view.onCodeRead(text);
                    }
                });
            }
        });
    }

    private String decode(byte[] data, int width, int height) {
        // The whole frame is the crop area, with no mirroring; only the first width x height
        // bytes, the luminance plane, are read.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
        try {
            Result result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
            return result.getText();
        } catch (NotFoundException e) {
            return null;
        } finally {
            // Reset in finally, so state kept by decodeWithState doesn't carry over to the next
            // frame, found or not.
            reader.reset();
        }
    }

    /**
     * Opens the stop of a scanned link; with no code in the frame it scans the next one.
     */
    private void onCodeRead(String text) {
        if (TextUtils.isEmpty(text)) {
            scanNextFrame();
            return;
        }
        List<Stop> stops = AutourApp.getStopsForUri(text);
        // An unknown code shows the message for 2 seconds; then the prompt returns and scanning
        // goes on.
        if (stops.isEmpty()) {
            footer.setText(S.CAMERA_QR_NOT_RECOGNIZED_TEXT());
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    footer.setText(S.CAMERA_QR_TEXT());
                    scanNextFrame();
                }
            }, NOT_RECOGNIZED_DELAY);
            return;
        }

        // A code may match stops of several tours: the scanner's own tour comes first.
        Stop stop = stops.get(0);
        // For example, a code matching stops of tours A and B, scanned in tour B, opens B's stop.
        // With no scanner tour, or no match in it, the first stop in the list is used.
        for (Stop candidate : stops) {
            if (tour != null && tour.stops.contains(candidate.uid)) {
                stop = candidate;
                break;
            }
        }
        Tour stopTour = TourData.tourByStop(stop, tour);
        // Purchase is checked before download, so a tour that needs both goes to its overview
        // first.
        if (stopTour != null && TourData.isTourNeedPurchase(stopTour)) {
            // A tour still to buy goes to its overview, whose buy button holds the purchase gate.
            Intent intent = new Intent(getContext(), TourIntroActivity.class);
            intent.putExtra("tourid", stopTour.uid);
            getContext().startActivity(intent);
        } else if (stopTour != null && TourData.isTourNeedDownload(stopTour)) {
            Intent intent = new Intent(getContext(), DownloadActivity.class);
            intent.putExtra(DownloadActivity.EXTRA_TOURID, String.valueOf(stopTour.uid));
            // The stop id goes to DownloadActivity along with the tour id; startActivityForResult
            // needs the view's context to be an Activity.
            intent.putExtra(DownloadActivity.EXTRA_STOPID, stop.uid);
            ((Activity) getContext()).startActivityForResult(intent, DownloadActivity.GET_DOWNLOAD_REQUEST_CODE);
        } else {
            // A stop whose tour isn't found still opens, with a null tour id.
            HomeActivity.goToStop(getContext(), stop.uid, stopTour == null ? null : stopTour.uid);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Pairs with the submitFor calls in onPreviewFrame, ending this view's Threading work once
        // it is detached.
        Threading.destroyFor(this);
    }
}
