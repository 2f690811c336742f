/*
 * Runs a portrait screen in two states that share one stage of stacked layers. While photo is
 * null, the live SurfaceView preview shows under the frame and sticker overlays, with the capture
 * button. Once a picture is taken, the decoded and turned bitmap replaces the preview, and the
 * back and save buttons replace the capture button. The camera is opened on resume and on retake,
 * and released on pause and as soon as a photo is shown. Its preview starts only when both the
 * camera and the surface exist, on whichever of the two comes second. Frame and sticker choices
 * only change the overlay bitmaps; save redraws them onto a copy of the photo at the photo's scale
 * before writing it out.
 */
package com.brisalio.acoustiguidemobile.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.brisalio.acoustiguidemobile.S;
import com.brisalio.acoustiguidemobile.data.AMCameraConfig;
import com.brisalio.acoustiguidemobile.data.AMScrapbook;
import com.brisalio.acoustiguidemobile.theme.ThemedButton;
import com.brisalio.acoustiguidemobile.theme.ThemedImageView;
import com.brisalio.autour.db.Datastore;
import com.brisalio.util.FileCache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * The enhanced camera: takes a photo with the device camera, lays a frame and a sticker of
 * AMCameraConfig over it, and saves it as a scrapbook photo, as the profile image (result
 * "ProfileImage" for request 9), or for sharing.
 */
public class CameraActivity extends ActivityBase implements SurfaceHolder.Callback {

    public static final int PROFILE_IMAGE_REQUEST_CODE = 9;
    /**
     * Used both as the intent flag that selects profile mode and as the boolean extra of the
     * RESULT_OK intent that save returns in that mode.
     */
    public static final String EXTRA_PROFILE_IMAGE = "ProfileImage";
    private static final String EXTRA_SHARE = "share";

    private Camera camera;
    /**
     * Set while a takePicture call is pending, so repeated taps don't start a second capture;
     * closeCamera clears it.
     */
    private boolean takingPicture;
    /**
     * Facing of the camera to open; the rotate button toggles it between back and front and
     * reopens the camera.
     */
    private int cameraId = Camera.CameraInfo.CAMERA_FACING_BACK;
    private boolean flash;
    private SurfaceView preview;
    /**
     * True between surfaceCreated and surfaceDestroyed; startPreview does nothing while it is
     * false.
     */
    private boolean surfaceReady;

    private FrameLayout stage;
    private ImageView photoView;
    private ImageView frameView;
    private ImageView stickerView;
    private View captureControls;
    private View saveControls;

    /**
     * Set by showPhoto and cleared by retake; onResume checks it, so returning to the screen after
     * a capture doesn't reopen the camera.
     */
    private Bitmap photo;
    /**
     * Null when no frame is chosen; any entry may be null when its file can't be loaded, and
     * drawFrame skips such entries.
     */
    private Bitmap[] frameBitmaps; // nine-patch image, then the four corners
    private Bitmap stickerBitmap;

    public static void start(Context context) {
        start(context, false);
    }

    /**
     * The share flag is read back in save to offer the saved JPEG through the system share
     * chooser.
     */
    public static void start(Context context, boolean share) {
        Intent intent = new Intent(context, CameraActivity.class);
        intent.putExtra(EXTRA_SHARE, share);
        context.startActivity(intent);
    }

    public static void startProfileImage(Activity activity) {
        Intent intent = new Intent(activity, CameraActivity.class);
        intent.putExtra(EXTRA_PROFILE_IMAGE, true);
        activity.startActivityForResult(intent, PROFILE_IMAGE_REQUEST_CODE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Held in portrait because openCamera sets the preview's display orientation from the
        // sensor orientation alone, without reading the screen rotation.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Layers stack in the order they are added: preview, photo, frame overlay, then the
        // draggable sticker on top, so touches on the sticker reach the StickerDragger.
        stage = new FrameLayout(this);
        preview = new SurfaceView(this);
        preview.getHolder().addCallback(this);
        stage.addView(preview, match());
        photoView = new ImageView(this);
        photoView.setScaleType(ImageView.ScaleType.FIT_XY);
        photoView.setVisibility(View.GONE);
        stage.addView(photoView, match());
        frameView = new ImageView(this);
        frameView.setScaleType(ImageView.ScaleType.FIT_XY);
        stage.addView(frameView, match());
        stickerView = new ImageView(this);
        stickerView.setOnTouchListener(new StickerDragger());
        // The sticker starts as a 120dp square in the middle. Dragging moves it only by
        // translation, which save adds back to its layout position.
        stage.addView(stickerView, new FrameLayout.LayoutParams(dp(120), dp(120), Gravity.CENTER));

        LinearLayout top = new LinearLayout(this);
        top.addView(button("camera_button_close", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        }));
        final ThemedImageView flashButton = button("camera_button_flash", null);
        flashButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                flash = !flash;
                flashButton.setSelected(flash);
                applyFlash();
            }
        });
        top.addView(flashButton);
        top.addView(button("camera_button_rotate", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cameraId = cameraId == Camera.CameraInfo.CAMERA_FACING_BACK
                        ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
                // The open camera is released before the other one is opened; openCamera also
                // reapplies the flash setting to the new camera.
                closeCamera();
                openCamera();
            }
        }));

        LinearLayout bottom = new LinearLayout(this);
        bottom.setOrientation(LinearLayout.VERTICAL);
        bottom.setGravity(Gravity.CENTER_HORIZONTAL);
        bottom.addView(choices());
        ThemedImageView capture = button("camera_button_capture_lrg", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                takePicture();
            }
        });
        captureControls = capture;
        bottom.addView(capture);
        LinearLayout save = new LinearLayout(this);
        save.setGravity(Gravity.CENTER);
        save.addView(button("camera_button_back", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                retake();
            }
        }));
        ThemedButton saveButton = new ThemedButton(this, "camera", "camera_save_button", true);
        saveButton.setText(S.CAMERA_SAVE());
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
        save.addView(saveButton);
        // Hidden until showPhoto makes it visible and hidden again by retake, so save only runs
        // while a photo is set.
        save.setVisibility(View.GONE);
        saveControls = save;
        bottom.addView(save);

        FrameLayout root = new FrameLayout(this);
        root.addView(stage, match());
        root.addView(top, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
        root.addView(bottom, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        setContentView(root);
    }

    /** The row of frames and stickers of the camera config, after a "none" choice. */
    private View choices() {
        // Entries whose thumbnail file can't be loaded are left out; with no camera config, only
        // the none button remains.
        LinearLayout row = new LinearLayout(this);
        row.addView(button("filter_none", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setFrame(null);
                setSticker(null);
            }
        }));
        AMCameraConfig config = AMCameraConfig.get();
        if (config != null) {
            for (final AMCameraConfig.AMCameraConfigFrame f : config.getFrames()) {
                // Frames of the localized type take their files from byLanguage(), the others from
                // the frame itself; the stickers below choose between the two sources the same
                // way.
                Bitmap thumbnail = loadBitmap(i18n(f) ? f.byLanguage().getThumbnailID() : f.getThumbnailID());
                if (thumbnail != null) {
                    row.addView(thumbnail(thumbnail, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            setFrame(f);
                        }
                    }));
                }
            }
            for (final AMCameraConfig.AMCameraConfigSticker s : config.getStickers()) {
                boolean i18n = s.getStickerType() == AMCameraConfig.AMCameraConfigSticker.StickerType.StickerTypeCustomI18N;
                Bitmap thumbnail = loadBitmap(i18n ? s.byLanguage().getThumbnailID() : s.getThumbnailId());
                // The sticker file id is read once, when the row is built, and kept by the click
                // listener.
                final Long sticker = i18n ? s.byLanguage().getSticker() : s.getSticker();
                if (thumbnail != null) {
                    row.addView(thumbnail(thumbnail, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            setSticker(sticker);
                        }
                    }));
                }
            }
        }
        HorizontalScrollView scroller = new HorizontalScrollView(this);
        scroller.addView(row);
        return scroller;
    }

    private static boolean i18n(AMCameraConfig.AMCameraConfigFrame f) {
        return f.getFrameType() == AMCameraConfig.AMCameraConfigFrame.FrameType.FrameTypeCustomI18N;
    }

    private void setFrame(AMCameraConfig.AMCameraConfigFrame f) {
        // Cleared first, so choosing none (null) leaves no frame; the view's old image is dropped
        // right after.
        frameBitmaps = null;
        if (f != null) {
            boolean i18n = i18n(f);
            frameBitmaps = new Bitmap[]{
                    loadBitmap(i18n ? f.byLanguage().getNinePatch() : f.getNinePatch()),
                    loadBitmap(i18n ? f.byLanguage().getTopLeft() : f.getTopLeft()),
                    loadBitmap(i18n ? f.byLanguage().getTopRight() : f.getTopRight()),
                    loadBitmap(i18n ? f.byLanguage().getBottomLeft() : f.getBottomLeft()),
                    loadBitmap(i18n ? f.byLanguage().getBottomRight() : f.getBottomRight())};
        }
        frameView.setImageBitmap(null);
        // Posted so it runs after layout, when the stage has its size; with a zero width nothing
        // is drawn. The overlay is stage-sized and drawn at scale 1, so corner bitmaps show at
        // their pixel size.
        stage.post(new Runnable() {
            @Override
            public void run() {
                if (frameBitmaps != null && stage.getWidth() > 0) {
                    Bitmap overlay = Bitmap.createBitmap(stage.getWidth(), stage.getHeight(), Bitmap.Config.ARGB_8888);
                    drawFrame(new Canvas(overlay), 1f);
                    frameView.setImageBitmap(overlay);
                }
            }
        });
    }

    private void setSticker(Long stickerId) {
        stickerBitmap = loadBitmap(stickerId);
        stickerView.setImageBitmap(stickerBitmap);
    }

    /** The frame's nine-patch image stretched over the whole picture, its corners at the corners. */
    private void drawFrame(Canvas canvas, float scale) {
        int w = canvas.getWidth(), h = canvas.getHeight();
        if (frameBitmaps[0] != null) {
            // The full image is stretched to the whole canvas, from (0, 0) to (w, h), whatever its
            // own size.
            canvas.drawBitmap(frameBitmaps[0], null, new Rect(0, 0, w, h), null);
        }
        // Corners 1 to 4 are top-left, top-right, bottom-left and bottom-right. On a 1080-wide
        // canvas at scale 1, a 100-pixel top-right corner is drawn from x 980. In save, with a
        // 3000-pixel photo on a 1080-pixel stage, the scale is about 2.78, and the same corner
        // spans about 278 pixels from x 2722.
        for (int corner = 1; corner <= 4; corner++) {
            Bitmap b = frameBitmaps[corner];
            if (b != null) {
                float bw = b.getWidth() * scale, bh = b.getHeight() * scale;
                float left = (corner == 2 || corner == 4) ? w - bw : 0;
                float top = corner >= 3 ? h - bh : 0;
                canvas.drawBitmap(b, null, new RectF(left, top, left + bw, top + bh), null);
            }
        }
    }

    private static Bitmap loadBitmap(Long fileId) {
        // A null id, or a file the Datastore doesn't return, gives null; callers treat a null
        // bitmap as no image.
        File file = fileId == null ? null : Datastore.getFile(fileId);
        return file == null ? null : BitmapFactory.decodeFile(file.getAbsolutePath());
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (photo == null) {
            openCamera();
        }
    }

    @Override
    protected void onPause() {
        // Released on every pause, whatever the state, so the camera is not held while the screen
        // is in the background.
        closeCamera();
        super.onPause();
    }

    private void openCamera() {
        try {
            // Camera.open throws when the camera is in use or blocked; that case and a null return
            // both end in the disabled toast with no preview.
            camera = Camera.open(cameraId);
        } catch (RuntimeException e) {
            camera = null;
        }
        if (camera == null) {
            Toast.makeText(this, S.CAMERA_DISABLED_TEXT(), Toast.LENGTH_LONG).show();
            return;
        }
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        // The back camera uses the sensor orientation as it is. The front camera's preview is
        // mirrored, so its angle is counted the other way: a front sensor at 270 gives (360 - 270)
        // % 360 = 90.
        camera.setDisplayOrientation(info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT
                ? (360 - info.orientation) % 360 : info.orientation);
        applyFlash();
        startPreview();
    }

    private void closeCamera() {
        takingPicture = false;
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    private void applyFlash() {
        if (camera == null) {
            return;
        }
        Camera.Parameters parameters = camera.getParameters();
        // Where the list is null or lacks the mode, the camera setting is left as it is and only
        // the button's selected state changes.
        List<String> modes = parameters.getSupportedFlashModes();
        String mode = flash ? Camera.Parameters.FLASH_MODE_ON : Camera.Parameters.FLASH_MODE_OFF;
        if (modes != null && modes.contains(mode)) {
            parameters.setFlashMode(mode);
            camera.setParameters(parameters);
        }
    }

    private void startPreview() {
        // Called from both openCamera and surfaceCreated; the preview starts on whichever call
        // finds both the camera and the surface ready.
        if (camera != null && surfaceReady) {
            try {
                camera.setPreviewDisplay(preview.getHolder());
                camera.startPreview();
            } catch (IOException e) {
                Toast.makeText(this, S.CAMERA_DISABLED_TEXT(), Toast.LENGTH_LONG).show();
            }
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
    }

    private void takePicture() {
        if (camera == null || takingPicture) {
            return;
        }
        takingPicture = true;
        // Only the JPEG callback is passed; the shutter and raw callbacks are null.
        camera.takePicture(null, null, new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera c) {
                Bitmap jpeg = BitmapFactory.decodeByteArray(data, 0, data.length);
                if (jpeg == null) {
                    return;
                }
                // The sensor's picture turned upright, and mirrored like the preview for the
                // front camera.
                Camera.CameraInfo info = new Camera.CameraInfo();
                Camera.getCameraInfo(cameraId, info);
                Matrix matrix = new Matrix();
                // With a sensor orientation of 90, a 4000x3000 JPEG from the back camera comes out
                // 3000x4000.
                matrix.postRotate(info.orientation);
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    matrix.postScale(-1, 1);
                }
                showPhoto(Bitmap.createBitmap(jpeg, 0, 0, jpeg.getWidth(), jpeg.getHeight(), matrix, true));
            }
        });
    }

    private void showPhoto(Bitmap bitmap) {
        photo = bitmap;
        // The camera is released as soon as the photo is shown; retake opens it again.
        closeCamera();
        photoView.setImageBitmap(photo);
        photoView.setVisibility(View.VISIBLE);
        captureControls.setVisibility(View.GONE);
        saveControls.setVisibility(View.VISIBLE);
    }

    private void retake() {
        photo = null;
        photoView.setImageBitmap(null);
        photoView.setVisibility(View.GONE);
        saveControls.setVisibility(View.GONE);
        captureControls.setVisibility(View.VISIBLE);
        openCamera();
    }

    /**
     * The photo with the frame and sticker as laid out on the screen, as a JPEG in the cache;
     * it goes into the scrapbook (or becomes its profile image), which is queued for upload.
     */
    private void save() {
        // A mutable copy, so the overlays are drawn without touching photo, which photoView still
        // shows.
        Bitmap out = photo.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(out);
        // Factors from screen pixels to photo pixels: a 3000x4000 photo on a 1080x1920 stage gives
        // about 2.78 and 2.08. With a stage that isn't laid out, both stay 1. The frame's corners
        // are scaled by the horizontal factor, while its full image fills the whole photo.
        float scaleX = stage.getWidth() > 0 ? out.getWidth() / (float) stage.getWidth() : 1f;
        float scaleY = stage.getHeight() > 0 ? out.getHeight() / (float) stage.getHeight() : 1f;
        if (frameBitmaps != null) {
            drawFrame(canvas, scaleX);
        }
        if (stickerBitmap != null) {
            // The layout position plus the drag translation gives where the sticker shows. A left
            // of 480 with a translation of 100, at scale 2.78, puts its left edge at about 1611 in
            // the photo.
            float left = stickerView.getLeft() + stickerView.getTranslationX();
            float top = stickerView.getTop() + stickerView.getTranslationY();
            canvas.drawBitmap(stickerBitmap, null, new RectF(left * scaleX, top * scaleY,
                    (left + stickerView.getWidth()) * scaleX, (top + stickerView.getHeight()) * scaleY), null);
        }

        // The millisecond time in the name gives each save its own cache file.
        File file = FileCache.cacheFile(this, "photo_" + System.currentTimeMillis() + ".jpg");
        try {
            FileOutputStream stream = new FileOutputStream(file);
            // JPEG at quality 90; if writing fails, the toast shows and nothing is added to the
            // scrapbook.
            out.compress(Bitmap.CompressFormat.JPEG, 90, stream);
            stream.close();
        } catch (IOException e) {
            Toast.makeText(this, S.CAMERA_DISABLED_TEXT(), Toast.LENGTH_LONG).show();
            return;
        }

        AMScrapbook scrapbook = AMScrapbook.currentScrapbook();
        boolean profileImage = getIntent().getBooleanExtra(EXTRA_PROFILE_IMAGE, false);
        if (profileImage) {
            // In profile mode the file replaces the scrapbook's profile image instead of becoming
            // a photo item. Either way, saveScrapbook with sync stores the scrapbook and queues it
            // for upload.
            scrapbook.setProfileImageFile(file);
        } else {
            scrapbook.addPhotoItem(file);
        }
        saveScrapbook(scrapbook, true);
        Toast.makeText(this, S.CAMERA_SAVED(), Toast.LENGTH_SHORT).show();

        if (profileImage) {
            setResult(RESULT_OK, new Intent().putExtra(EXTRA_PROFILE_IMAGE, true));
        } else if (getIntent().getBooleanExtra(EXTRA_SHARE, false)) {
            Intent send = new Intent(Intent.ACTION_SEND);
            send.setType("image/jpeg");
            send.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
            startActivity(Intent.createChooser(send, null));
        }
        // Reached after every successful save, whatever the mode.
        finish();
    }

    /**
     * Images come from the theme's camera section under the given id. A null listener leaves the
     * button without an action until one is set, as the flash button does.
     */
    private ThemedImageView button(String themableId, View.OnClickListener listener) {
        ThemedImageView button = new ThemedImageView(this, "camera", themableId, false);
        button.setScaleType(ImageView.ScaleType.CENTER);
        button.setPadding(dp(8), dp(8), dp(8), dp(8));
        button.setOnClickListener(listener);
        return button;
    }

    private ImageView thumbnail(Bitmap bitmap, View.OnClickListener listener) {
        ImageView view = new ImageView(this);
        view.setImageBitmap(bitmap);
        view.setScaleType(ImageView.ScaleType.FIT_CENTER);
        view.setLayoutParams(new LinearLayout.LayoutParams(dp(56), dp(56)));
        view.setPadding(dp(4), dp(4), dp(4), dp(4));
        view.setOnClickListener(listener);
        return view;
    }

    private int dp(int value) {
        // Density-scaled pixels, truncated: at density 2.75, dp(120) is 330 and dp(8) is 22.
        return (int) (value * getResources().getDisplayMetrics().density);
    }

    private static FrameLayout.LayoutParams match() {
        return new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    /** Moves the sticker with the finger. */
    private static class StickerDragger implements View.OnTouchListener {
        /**
         * Last raw screen position seen. Every event stores it, so a down event sets the starting
         * point and each move shifts the view by the finger's step since the previous event.
         */
        private float lastX, lastY;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Raw coordinates are used because the view's own coordinates shift with it as it is
            // translated.
            if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
                v.setTranslationX(v.getTranslationX() + event.getRawX() - lastX);
                v.setTranslationY(v.getTranslationY() + event.getRawY() - lastY);
            }
            lastX = event.getRawX();
            lastY = event.getRawY();
            // Returning true keeps the gesture's later events coming to this view.
            return true;
        }
    }
}
