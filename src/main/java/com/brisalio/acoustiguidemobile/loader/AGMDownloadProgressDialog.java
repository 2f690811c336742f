/*
 * Progress dialog drawn inside the shared background dialog. ensureView inflates the progress
 * layout, keeps its ProgressBar and tints it from the theme's "loader"/"download_progress" entry,
 * falling back to app color resources. setDownloaded then feeds byte counts into the bar until
 * hide drops the reference.
 */
package com.brisalio.acoustiguidemobile.loader;

import android.graphics.PorterDuff;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.view.View;
import android.widget.ProgressBar;

import com.brisalio.acoustiguidemobile.R;
import com.brisalio.acoustiguidemobile.theme.AMTheme;
import com.brisalio.acoustiguidemobile.theme.Theme;
import com.brisalio.autour.dialogs.DialogListener;
import com.brisalio.autour.dialogs.IAutourDialog;

public class AGMDownloadProgressDialog extends AGMDialog implements IAutourDialog.Download {

    private ProgressBar progressBar = null;

    public AGMDownloadProgressDialog(DialogListener listener, String context) {
        super(listener, context);
    }

    @Override
    protected void ensureView(GrowingBackgroundDialog dialog) {
        View root = dialog.showContent(R.layout.dialog_progress, null);

        progressBar = (ProgressBar)root.findViewById(R.id.progress);

        int color_background;
        int color_foreground;
        Theme.Themable themable = AMTheme.getCurrentTheme().getThemable("loader", "download_progress");

        // The background tint uses the theme's "background" color when present; the foreground
        // uses the themable's default color.
        if (themable != null && themable.color.get("background") != null)
            color_background = themable.color.get("background");
        else
            color_background = root.getContext().getResources().getColor(R.color.download_progress_background);

        if (themable != null && themable.color.get() != null)
            color_foreground = themable.color.get();
        else
            color_foreground = root.getContext().getResources().getColor(R.color.am_grey);

        setProgressbarColor(color_background, color_foreground);

    }

    /**
     * Expects a LayerDrawable with background and second_progress gradient layers and a progress
     * clip layer. Both gradient layers get bgColor. SRC_IN tints only the pixels of the progress
     * layer's own shape with fgColor.
     */
    private void setProgressbarColor(int bgColor, int fgColor) {
        LayerDrawable bars = (LayerDrawable)progressBar.getProgressDrawable();
        GradientDrawable defaultProgress = (GradientDrawable)bars.findDrawableByLayerId(R.id.background);
        defaultProgress.setColor(bgColor);
        defaultProgress = (GradientDrawable)bars.findDrawableByLayerId(R.id.second_progress);
        defaultProgress.setColor(bgColor);
        ClipDrawable progress = (ClipDrawable)bars.findDrawableByLayerId(R.id.progress);
        progress.setColorFilter(fgColor, PorterDuff.Mode.SRC_IN);
    }

    @Override
    public void setDownloaded(long downloadFinished, long downloadTotal) {
        // Calls made before ensureView or after hide are ignored.
        if (progressBar != null) {
            // scale down so the values fit into the progress bar's int range
            if(downloadTotal > Integer.MAX_VALUE) {
                // For example, total 5,000,000,000 and finished 2,500,000,000 become 50,000 and
                // 25,000, keeping the 50% ratio. Only the total is checked, so a finished count
                // above the total is not scaled on its own.
                downloadTotal /= 100000L;
                downloadFinished /= 100000L;
            }
            progressBar.setMax((int)downloadTotal);
            progressBar.setProgress((int)downloadFinished);
        }
    }

    @Override
    public void hide() {
        super.hide();
        // Keeps setDownloaded from touching a view that hideContent has removed.
        progressBar = null; // content is being removed
    }

}
