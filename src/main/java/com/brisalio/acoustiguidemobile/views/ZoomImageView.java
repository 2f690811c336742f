/*
 * Shows one image at two resolutions inside a pan and zoom parent: the low-res view is always
 * loaded, and the high-res view is downloaded and shown only while zoomed. Each load cancels the
 * previous task for the same view. As a PanZoomDelegate, it reports a content size taken from the
 * decoded image bounds, preferring the zoom file. onPanZoom rebuilds the image matrix of each
 * visible view. When a load ends the aspect ratio is rechecked, and a change makes the parent
 * recalculate its scales.
 */
package com.brisalio.acoustiguidemobile.views;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.brisalio.autour.db.Datastore;
import com.brisalio.threading.FileDownloadTask;
import com.brisalio.threading.ICancellableTask;
import com.brisalio.widget.FileImageView;
import com.brisalio.widget.PanZoomDelegate;
import com.brisalio.widget.PanZoomView;

import java.io.File;

public class ZoomImageView extends FrameLayout implements PanZoomDelegate
{
	public ZoomImageView(Context context)
	{
		super(context);
		init();
	}
	
	public ZoomImageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}
	
	/**
	 * zoomFactor scales both each view's desired decode size and the maximum zoom size;
	 * aspectRatio is used only when no image size can be read.
	 */
	protected float zoomFactor = 4.0f;
	protected float aspectRatio = 1.0f;
	
	protected FileImageView lowResView;
	protected FileImageView highResView;
	protected ICancellableTask smallDownloadTask;
	protected ICancellableTask zoomDownloadTask;
	
	protected long smallImageId;
	protected long zoomImageId;
	
	/**
	 * Each view asks for zoomFactor times its usual desired size, so 300x200 at factor 4 requests
	 * 1200x800. endLoading triggers an aspect ratio check after every load.
	 */
	private FileImageView createAndAddImageView()
	{
		FileImageView imageView = new FileImageView(getContext())
		{
			@Override
			protected int getDesiredWidth()
			{
				return (int)(super.getDesiredWidth() * zoomFactor);
			}
			@Override
			protected int getDesiredHeight()
			{
				return (int)(super.getDesiredHeight() * zoomFactor);
			}
			
			@Override
			protected synchronized void endLoading()
			{
				super.endLoading();
				recalculateAspectRatio();
			}
		};
		
		// Placement is controlled ourselves through the image matrix (see panZoomImageView).
		imageView.setScaleType(ImageView.ScaleType.MATRIX);
		
		addView(imageView, new FrameLayout.LayoutParams(
			FrameLayout.LayoutParams.MATCH_PARENT, 
			FrameLayout.LayoutParams.MATCH_PARENT,
			Gravity.CENTER));
			
		return imageView;
	}
	
	private void init()
	{
		lowResView = createAndAddImageView();
		// Added second, so FrameLayout draws the high-res view over the low-res one.
		highResView = createAndAddImageView();
		highResView.setVisibility(View.GONE);
	}
	
	public void setZoomFactor(float factor)
	{
		zoomFactor = factor;
	}
	
	public void setImageIDs(long smallImageID, long zoomImageID)
	{
		smallImageId = smallImageID;
		zoomImageId = zoomImageID;
		smallDownloadTask = loadImage(lowResView, smallImageId, smallDownloadTask);
		// showZoomed(false) cancels any high-res download and hides that view whenever the IDs
		// change.
		showZoomed(false);
	}
	
	protected ICancellableTask cancelDownload(ICancellableTask task)
	{
		if(task != null)
			task.cancel();
		
		return null;
	}
	
	/**
	 * Always cancels currentTask first, then returns either the new started task or null. Callers
	 * must store the result so the next call can cancel it. An id of zero or below clears the
	 * view, and a null downloaded file leaves the view as it was.
	 */
	protected ICancellableTask loadImage(final FileImageView imageView, long imageId, ICancellableTask currentTask)
	{
		currentTask = cancelDownload(currentTask);
		if(imageId > 0)
		{
			currentTask = new FileDownloadTask(new Handler(Looper.getMainLooper()), imageId)
			{
				@Override
				protected void onFileDownloaded(File file)
				{
					if(file != null)
						imageView.setFile(file);
				}
			};
			currentTask.start();
		}
		else
		{
			imageView.setFile((File)null);
		}
		return currentTask;
	}
	
	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		// IDs of zero cancel both downloads and clear the low-res image once detached.
		setImageIDs(0, 0);
	}

	/**
	 * Acts only on a change of state, using the high-res view's visibility as the flag, so
	 * repeated calls do not restart a download.
	 */
	public void showZoomed(boolean zoomed)
	{
		if(zoomed && highResView.getVisibility() == View.GONE)
		{
			zoomDownloadTask = loadImage(highResView, zoomImageId, zoomDownloadTask);
			highResView.setVisibility(View.VISIBLE);
		}
		else if(!zoomed && highResView.getVisibility() == View.VISIBLE)
		{
			zoomDownloadTask = loadImage(highResView, 0, zoomDownloadTask);
			highResView.setVisibility(View.GONE);
		}
	}

	@Override
	public View getView()
	{
		return this;
	}

	@Override
	public PointF getScreenSizeForMinZoom(float viewWidth, float viewHeight)
	{
		return new PointF(viewWidth, viewHeight);
	}

	@Override
	public PointF getScreenSizeForMaxZoom(float viewWidth, float viewHeight)
	{
		// Example: a 400x300 view at factor 4 gives 1600x1200; with a 2000x1000 image the result
		// is max(2000,1600) by max(1000,1200), giving 2000x1200.
		PointF minZoom = getScreenSizeForMinZoom(viewWidth, viewHeight);
		BitmapFactory.Options decodeOptions = getDecodeBounds();
		
		PointF maxZoom = null;
		if(decodeOptions != null)
		{
			float maxWidth = minZoom.x * zoomFactor;
			float maxHeight = minZoom.y * zoomFactor;
			// Check natural size as well as our own zoom calculation to see whichever is larger.
			maxWidth = Math.max(decodeOptions.outWidth, maxWidth);
			maxHeight = Math.max(decodeOptions.outHeight, maxHeight);
			maxZoom = new PointF(maxWidth, maxHeight);
		}
		else
		{
			// No image size known; zoom by the zoom factor alone.
			maxZoom = new PointF(viewWidth * zoomFactor, viewHeight * zoomFactor);
		}
		
		return maxZoom;
	}

	@Override
	public PointF getContentSize()
	{
		PointF realSize;
		
		BitmapFactory.Options opts = getDecodeBounds();
		if(opts != null)
		{
			// We have valid size information; return that.
			realSize = new PointF(opts.outWidth, opts.outHeight);
		}
		else
		{
			// There's no information to be gleaned.  Return the maximum zoom's size, and lock
			// it to our provided aspect ratio.
			realSize = getScreenSizeForMaxZoom(getWidth(), getHeight());
			// Example: 1600x1200 with ratio 1 has a zoomed ratio of 1.33, which exceeds 1, so x
			// becomes 1200 and the size is 1200x1200.
			constrainToAspectRatio(realSize, aspectRatio);
		}
		
		return realSize;
	}
	
	/**
	 * Reads only the file header through inJustDecodeBounds, so no bitmap is allocated. Returns
	 * null when neither file exists or either dimension is not positive. The file is read again on
	 * every call, and each pan or zoom calls it through getContentSize.
	 */
	protected BitmapFactory.Options getDecodeBounds()
	{
		File smallFile = Datastore.getFile(smallImageId);
		File zoomFile = Datastore.getFile(zoomImageId);
		File fileToDecode = null;
		
		// Prefer the high resolution image when it is available.
		if(zoomFile != null && zoomFile.exists())
			fileToDecode = zoomFile;
		else if(smallFile != null && smallFile.exists())
			fileToDecode = smallFile;
		
		// Do we have a valid (existing) file to check the size of?
		if(fileToDecode != null)
		{
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			opts.inPurgeable = true;
			opts.inScaled = false;
			
			BitmapFactory.decodeFile(fileToDecode.getAbsolutePath(), opts);
			
			if(opts.outHeight > 0 && opts.outWidth > 0)
				return opts;
		}
		
		// No size data.
		return null;
	}
	
	protected void recalculateAspectRatio()
	{
		BitmapFactory.Options decodeBounds = getDecodeBounds();
		if(decodeBounds != null)
		{
			float newAspectRatio = (float)decodeBounds.outWidth / (float)decodeBounds.outHeight;
			// Example: a ratio going from 1.5 to 1.505 stays within 0.01, so only the images are
			// repositioned and no rescale happens.
			boolean aspectRatioHasChanged = Math.abs(aspectRatio - newAspectRatio) > 0.01;
			aspectRatio = newAspectRatio;
			
			refreshZoom(aspectRatioHasChanged);
		}
	}

	@Override
	public PointF getAnnotationSize()
	{
		return getContentSize();
	}
	
	/**
	 * Adjusts size in place, shrinking the side that breaks the ratio; it never grows either side.
	 */
	protected void constrainToAspectRatio(PointF size, float aspectRatio)
	{
		float zoomedAspectRatio = size.x / size.y;
		if(aspectRatio > zoomedAspectRatio)
			size.y = size.x / aspectRatio;
		else
			size.x = size.y * aspectRatio;
	}

	
	/**
	 * Hidden views are skipped. The matrix fits the drawable into the content size, centres it,
	 * subtracts the scroll point in content coordinates, then applies the zoom. Example: content
	 * 2000x1000 and a 500x500 drawable give a target of 1000x1000, a scale of 2, and translations
	 * of 500 and 0.
	 */
	private void panZoomImageView(PanZoomView panZoomView, FileImageView imageView)
	{
		if(imageView.getVisibility() != View.GONE)
		{
			float fZoom = panZoomView.zoomScale();
	
			float fScale = 1;
			Drawable drawable = imageView.getDrawable();
			PointF sourceContentSize = getContentSize();
			PointF targetContentSize = new PointF(sourceContentSize.x, sourceContentSize.y);
			if(drawable != null)
			{
				// Fit the drawable into the content size by its own aspect ratio, so it is
				// centered within the content area.
				float aspectRatio = (float)drawable.getIntrinsicWidth() / (float)drawable.getIntrinsicHeight();
				constrainToAspectRatio(targetContentSize, aspectRatio);
				fScale = targetContentSize.x / drawable.getIntrinsicWidth();
			}
	
			// Center the image within the content area.
			float fGlobalTranslateX = (sourceContentSize.x - targetContentSize.x) / 2.0f;
			float fGlobalTranslateY = (sourceContentSize.y - targetContentSize.y) / 2.0f;
	
			Matrix m = new Matrix();
			m.postScale(fScale, fScale);
			m.postTranslate(fGlobalTranslateX - panZoomView.scrollPointContentX(), fGlobalTranslateY - panZoomView.scrollPointContentY());
			m.postScale(fZoom, fZoom);
	
			imageView.setImageMatrix(m);
		}
	}
	
	@Override
	public void onPanZoom(PanZoomView panZoomView)
	{
		panZoomImageView(panZoomView, lowResView);
		panZoomImageView(panZoomView, highResView);
	}
	
	protected void refreshZoom(boolean dimensionsChanged)
	{
		// The parent is expected to be a PanZoomView.
		PanZoomView parent = ((PanZoomView)getParent());
		// The parent must be a PanZoomView, or the cast above fails. A dimension change needs new
		// scales, while otherwise repositioning the images is enough.
		if(dimensionsChanged)
			parent.recalculateScales();
		else
			onPanZoom(parent);
	}
}
