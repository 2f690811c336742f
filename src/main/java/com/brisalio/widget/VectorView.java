/*
 * Draws the first page of a PDF map as pan-and-zoom content. loadMap opens the file and records
 * the page size as the content size. PanZoomView calls onPanZoom with the zoom and scroll, and
 * onDraw reuses a cached bitmap until the view leaves it, when render draws a padded region again.
 * The renderer is closed on detach and reopened from mapFile on attach.
 */
package com.brisalio.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import android.view.View;

import java.io.File;
import java.io.IOException;

/**
 * A vector map for a {@link PanZoomView}: the first page of a PDF file, its content size the
 * page size in points. The visible part is rendered sharp at the current zoom, with a margin of
 * getDynamicPadding() pixels around the view so that small pans need no new rendering.
 */
public class VectorView extends View implements PanZoomDelegate {
    /**
     * Consulted on each size query and each render; with no delegate set, paddings count as 0 and
     * the multiplier as 4.
     */
    public interface VectorViewDelegate {
        /** The maximum zoom, as a multiple of the minimum. */
        float getZoomMultiplier();

        /** Pixels kept free around the whole map at minimum zoom. */
        int getInitialPadding();

        /** Pixels rendered beyond each edge of the view. */
        int getDynamicPadding();
    }

    private VectorViewDelegate delegate;
    private ParcelFileDescriptor file;
    private PdfRenderer renderer;
    private File mapFile;
    private final PointF pageSize = new PointF();

    /**
     * zoom is pixels per content point; scrollX and scrollY are the content coordinates shown at
     * the view's top-left corner.
     */
    private float zoom, scrollX, scrollY;
    private Bitmap rendered;
    /**
     * The zoom and content origin the cached bitmap was drawn for.
     */
    private float renderedZoom, renderedX, renderedY;

    public VectorView(Context context) {
        super(context);
    }

    public void setDelegate(VectorViewDelegate delegate) {
        this.delegate = delegate;
    }

    /**
     * Opens the map; a file that is not a PDF, or has no page, throws.
     */
    public void loadMap(File mapFile) throws IOException {
        // Stored before opening, so onAttachedToWindow can try this file again after a failed
        // open.
        this.mapFile = mapFile;
        close();
        file = ParcelFileDescriptor.open(mapFile, ParcelFileDescriptor.MODE_READ_ONLY);
        try {
            renderer = new PdfRenderer(file);
        } catch (IOException | RuntimeException e) {
            close();
            throw e;
        }
        if (renderer.getPageCount() < 1) {
            close();
            throw new IOException("No page in " + mapFile);
        }
        PdfRenderer.Page page = renderer.openPage(0);
        pageSize.set(page.getWidth(), page.getHeight());
        page.close();
        // Drops the cached bitmap so the next draw renders the new map.
        rendered = null;
        invalidate();
    }

    /**
     * Close errors are only printed, and both fields are nulled regardless, so repeated calls do
     * nothing more.
     */
    private void close() {
        try {
            if (renderer != null)
                renderer.close();
            if (file != null)
                file.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        renderer = null;
        file = null;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Reopens after a detach closed the renderer; a failure is printed and the view then draws
        // nothing.
        if (renderer == null && mapFile != null) {
            try {
                loadMap(mapFile);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        close();
        super.onDetachedFromWindow();
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public PointF getScreenSizeForMinZoom(float viewWidth, float viewHeight) {
        int padding = delegate != null ? delegate.getInitialPadding() : 0;
        // Example: a 1080-pixel width with padding 40 gives 1000; the floor of 1 keeps the size
        // positive when the padding exceeds half the view.
        return new PointF(Math.max(1, viewWidth - 2 * padding), Math.max(1, viewHeight - 2 * padding));
    }

    @Override
    public PointF getScreenSizeForMaxZoom(float viewWidth, float viewHeight) {
        PointF min = getScreenSizeForMinZoom(viewWidth, viewHeight);
        float multiplier = delegate != null ? delegate.getZoomMultiplier() : 4f;
        return new PointF(min.x * multiplier, min.y * multiplier);
    }

    @Override
    public PointF getContentSize() {
        return new PointF(pageSize.x, pageSize.y);
    }

    @Override
    public PointF getAnnotationSize() {
        return getContentSize();
    }

    @Override
    public void onPanZoom(PanZoomView panZoomView) {
        zoom = panZoomView.zoomScale();
        scrollX = panZoomView.scrollPointContentX();
        scrollY = panZoomView.scrollPointContentY();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (renderer == null || zoom <= 0 || getWidth() <= 0 || getHeight() <= 0)
            return;
        // The bitmap is kept only at the same zoom while the view lies inside it. Example: padding
        // 100, view 1000 wide, zoom 2 gives a 1200-pixel bitmap starting 50 points left of the
        // scroll at render time, so pans of up to 50 points either way reuse it.
        boolean inside = rendered != null && zoom == renderedZoom && scrollX >= renderedX && scrollY >= renderedY
                && (scrollX - renderedX) * zoom + getWidth() <= rendered.getWidth()
                && (scrollY - renderedY) * zoom + getHeight() <= rendered.getHeight();
        if (!inside)
            render();
        canvas.drawBitmap(rendered, (renderedX - scrollX) * zoom, (renderedY - scrollY) * zoom, null);
    }

    private void render() {
        int padding = delegate != null ? delegate.getDynamicPadding() : 0;
        int width = getWidth() + 2 * padding, height = getHeight() + 2 * padding;
        if (rendered == null || rendered.getWidth() != width || rendered.getHeight() != height)
            rendered = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        renderedZoom = zoom;
        // Padding is in pixels, so dividing by zoom turns it into content points.
        renderedX = scrollX - padding / zoom;
        renderedY = scrollY - padding / zoom;
        Matrix matrix = new Matrix();
        // Translate then scale: content point p lands at (p - renderedX) * zoom pixels.
        matrix.setTranslate(-renderedX, -renderedY);
        matrix.postScale(zoom, zoom);
        // Filled first so bitmap areas outside the page show white instead of an earlier render.
        rendered.eraseColor(Color.WHITE);
        PdfRenderer.Page page = renderer.openPage(0);
        page.render(rendered, null, matrix, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
        page.close();
    }
}
