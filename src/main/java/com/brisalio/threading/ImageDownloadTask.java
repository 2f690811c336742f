package com.brisalio.threading;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.google.common.base.Function;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.brisalio.autour.db.FileVersion;
import com.brisalio.util.GraphicsUtil;
import com.brisalio.util.Platform;
import com.brisalio.widget.FileImageView;

import java.io.File;
import java.lang.ref.WeakReference;

/**
 * Basic image download task. It downloads the image as a FileVersion defined in the constructor
 * and sets it on the provided ImageView.
 *
 * @param <V> Type of the ImageView to set.
 */
public class ImageDownloadTask<V extends ImageView> extends FileDownloadTask {

    /**
     * Default decode size for this task and for the main-thread shortcut in loadImage.
     */
    public static GraphicsUtil.Scale largestSafeScale() {
        return GraphicsUtil.Scale.SCALE_1024x1024;
    }

    private final WeakReference<V> imageViewRef;

    private GraphicsUtil.Scale scale = largestSafeScale();

    public ImageDownloadTask(V imageView, long uid) {
        super(new Handler(Looper.getMainLooper()), uid);
        imageViewRef = new WeakReference<V>(imageView);
        // Clears the old image so it doesn't stay visible while the download runs. The same
        // applies to each constructor.
        imageView.setImageDrawable(null);
    }

    public ImageDownloadTask(V imageView, FileVersion fileVersion) {
        super(new Handler(Looper.getMainLooper()), fileVersion);
        imageViewRef = new WeakReference<V>(imageView);
        imageView.setImageDrawable(null);
    }

    public ImageDownloadTask(V imageView, String fileVersionName) {
        super(new Handler(Looper.getMainLooper()), fileVersionName);
        imageViewRef = new WeakReference<V>(imageView);
        imageView.setImageDrawable(null);
    }

    /** Loads the specified image into the ImageView.
     *
     * @param imageView The image view, which must be able to handle being async loaded. A FileImageView is recommended.
     * @param imageFileVersion The fileVersion to load.
     *
     * @return Future that will provide a bitmap
     */
    public static <V extends ImageView> ListenableFuture<Bitmap> loadImage(final V imageView, FileVersion imageFileVersion) {
        // A null view gets a cancelled future and no download is started.
        if (imageView == null) {
            return Futures.immediateCancelledFuture();
        } else if (Looper.getMainLooper() == Looper.myLooper()) {
            // if the file exists locally, load it straight away
            if (imageFileVersion == null) {
                // Only on the main thread, because setImageFromFile touches the view directly. A
                // null fileVersion here clears the image.
                return setImageFromFile(imageView, null, largestSafeScale());
            }
            File imageFile = Platform.getFile(imageFileVersion.get_path());
            if (imageFile.exists()) {
                return setImageFromFile(imageView, imageFile, largestSafeScale());
            }
        }
        // at this point, the Image View will be set through ImageDownloadTask's callback
        final ImageDownloadTask<V> task = new ImageDownloadTask<V>(imageView, imageFileVersion);
        // Off the main thread, a task is started even when the file already exists locally.
        ListenableFuture<File> result = task.start();
        if (imageView instanceof FileImageView) {
            // If we hold a handle to the V imageView instead of the FileImageView, we leak the context.
            task.imageViewRef.clear();
            FileImageView fileImageView = (FileImageView) imageView;
            return fileImageView.setFileFuture(result);
        } else {
            // A plain ImageView was already set by onFileDownloaded, so the bitmap is read back
            // from it. It is null if the download failed, the view was collected, or the drawable
            // is not a BitmapDrawable.
            return Futures.transform(
                    result,
                    new Function<File, Bitmap>() {
                        @Override
                        public Bitmap apply(File input) {
                            Bitmap result = null;
                            if (input != null) {
                                // Created by ImageDownloadTask.onFileDownloaded()
                                if (imageView.getDrawable() instanceof BitmapDrawable) {
                                    result = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
                                }
                            }
                            return result;
                        }
                    },
                    MoreExecutors.directExecutor()
            );
        }
    }

    /**
     * Affects only the download path, and only if set before the download completes. The
     * main-thread shortcut always uses largestSafeScale.
     */
    public ImageDownloadTask setScale(GraphicsUtil.Scale s) {
        scale = s;
        return this;
    }

    @Override
    protected void onFileDownloaded(File f) {
        // The view may already have been collected or cleared. In that case nothing is set.
        setImageFromFile(imageViewRef.get(), f);

        // we're done with it!
        imageViewRef.clear();
    }

    protected ListenableFuture<Bitmap> setImageFromFile(V imageView, File f) {
        return setImageFromFile(imageView, f, scale);
    }

    /**
     * A FileImageView does its own loading, including for a null file. For a plain ImageView, a
     * null file clears the image, and a failed decode keeps the previous image while the future
     * yields null.
     */
    private static ListenableFuture<Bitmap> setImageFromFile(ImageView imageView, File f, GraphicsUtil.Scale scale) {
        if (imageView == null) {
            return Futures.immediateCancelledFuture();
        } else if (imageView instanceof FileImageView) {
            return ((FileImageView)imageView).setFile(f);
        }
        if (f == null) {
            imageView.setImageBitmap(null);
            return Futures.immediateFuture(null);
        }
        Bitmap bmp = GraphicsUtil.getScaledBitmap(imageView.getContext(), f, scale);
        if (bmp != null) {
            imageView.setImageBitmap(bmp);
        }
        return Futures.immediateFuture(bmp);
    }
}
