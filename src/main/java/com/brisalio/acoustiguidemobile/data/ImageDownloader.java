package com.brisalio.acoustiguidemobile.data;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.google.android.gms.maps.model.Marker;
import com.brisalio.threading.FileDownloadTask;
import com.brisalio.widget.FileImageView;

import java.io.File;

/**
 * Shows a progress indicator in a FileImageView while the image with the given ID downloads, then
 * shows the file in the view and/or notifies a listener.
 */
public class ImageDownloader
{
    public static interface OnDownloadCompletionListener
    {
        void onDownloadComplete(File imageFile);
    }

    private long imageId = 0;
    private FileImageView imageView = null;
    private int extraPaddingTop = 0;
    private Context context;
    private ProgressBar progressBar;

    private OnDownloadCompletionListener completionListener;

    private int imageViewPaddingTop;
    private ImageView.ScaleType imageViewScaleType;

    /**
     * Constructor.
     *
     * @param imageId   Image ID
     * @param imageView Image view on which to show the image
     */
    public ImageDownloader(long imageId, FileImageView imageView)
    {
        this.imageId = imageId;
        this.imageView = imageView;
        this.context = imageView.getContext();
    }

    /**
     * Constructor.
     *
     * @param imageId           Image ID
     * @param imageView         Image view on which to show the image
     * @param extraPaddingTop   Extra padding above the image view (for example, to account for the height of a label above the image view)
     */
    public ImageDownloader(long imageId, FileImageView imageView, int extraPaddingTop)
    {
        this.imageId = imageId;
        this.imageView = imageView;
        this.context = imageView.getContext();
        this.extraPaddingTop = extraPaddingTop;
    }

    /**
     * Constructor.  This is for infowindow image downloads.
     *
     * @param imageId Image ID
     * @param imageView Image view on which to show the image
     * @param marker Marker whose info window to update
     */
    public ImageDownloader(long imageId, FileImageView imageView, final Marker marker)
    {
        // With a marker, imageView stays null, so start() and loadImageFile() never touch the
        // view. Only the marker's info window is shown again, so it can pick up the downloaded
        // image.
        this.imageId = imageId;
        this.context = imageView.getContext();
        if (marker != null)
        {
            this.completionListener = new OnDownloadCompletionListener()
            {
                public void onDownloadComplete(File imageFile)
                {
                    marker.showInfoWindow();
                }
            };
        }
        else
        {
            this.imageView = imageView;
        }
    }

    /**
     * Constructor.
     *
     * @param context            Context
     * @param imageId            Image ID
     * @param completionListener Completion listener
     */
    public ImageDownloader(Context context, long imageId, OnDownloadCompletionListener completionListener)
    {
        this.context = context;
        this.imageId = imageId;
        this.completionListener = completionListener;
    }

    /**
     * Start image download.
     */
    public synchronized void start()
    {
        // create progress bar
        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        // The bar is never added to a layout. Only its indeterminate drawable is shown in the
        // image view.
        progressBar.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));

        // extra padding at top of image view?
        if (extraPaddingTop > 0 && imageView != null)
        {
            // modify padding temporarily
            imageViewPaddingTop = imageView.getPaddingTop();
            // The original top padding is saved so loadImageFile() can restore it. It is restored
            // only when extraPaddingTop > 0, the same condition used here.
            imageView.setPadding(imageView.getPaddingLeft(), extraPaddingTop, imageView.getPaddingRight(), imageView.getPaddingBottom());
        }

        // show progress bar instead of image
        if (imageView != null)
        {
            // CENTER keeps the small progress drawable at its natural size. The previous scale
            // type is saved so it can be put back once the file arrives.
            imageViewScaleType = imageView.getScaleType();
            imageView.setScaleType(ImageView.ScaleType.CENTER);
            imageView.setImageDrawable(progressBar.getIndeterminateDrawable());
        }

        FileDownloadTask fileDownloadTask = new FileDownloadTask(new Handler(Looper.getMainLooper()), imageId)
        {
            @Override
            protected void onFileDownloaded(File imageFile)
            {
                // The listener runs before the view is updated.
                if (ImageDownloader.this.completionListener != null)
                {
                    ImageDownloader.this.completionListener.onDownloadComplete(imageFile);
                }
                loadImageFile(imageFile);
            }
        };
        fileDownloadTask.start();
    }

    /**
     * Undoes each change made in start(): the drawable, the padding and the scale type. Then it
     * shows the file.
     */
    private synchronized void loadImageFile(File imageFile)
    {
        if (imageView != null)
        {
            // clear progress bar
            imageView.setImageDrawable(null);

            // set padding back to previous value
            if (extraPaddingTop > 0)
            {
                imageView.setPadding(imageView.getPaddingLeft(), imageViewPaddingTop, imageView.getPaddingRight(), imageView.getPaddingBottom());
            }

            imageView.setScaleType(imageViewScaleType);
            imageView.setFile(imageFile);
        }
    }
}
