/*
 * Keeps a single full-screen translucent dialog as a host into which successive dialog contents
 * are swapped while the slider animates its height. ensureVisible creates and shows it once, and
 * showContent and hideContent replace or clear its content. destroy fades the background and
 * collapses the slider before dismissing. The instance lives in a static field, so get returns
 * null between destroy and the next ensureVisible. The back key goes to whichever ICancellable the
 * latest showContent installed.
 */
package com.brisalio.acoustiguidemobile.loader;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.brisalio.acoustiguidemobile.R;
import com.brisalio.autour.Autour;
import com.brisalio.autour.LoaderMediator;
import com.brisalio.autour.SplashActivity;
import com.brisalio.util.Animations;
import com.brisalio.widget.SlideoutLayout;

public class GrowingBackgroundDialog extends Dialog {

    public interface ICancellable {
        void onCancel();
    }

    protected static class BaseLayout extends FrameLayout {
        public BaseLayout(Context context) {
            super(context);
            inflate(context, R.layout.layout_growing_background_dialog, this);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // A zero spec carries no size, so the minimum is recomputed only when both dimensions
            // arrive.
            if (widthMeasureSpec != 0 && heightMeasureSpec != 0) {
                setMinimumHeight(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
            }
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }

        /**
         * Scales min_dialog_height by the factor that makes the last splash drawable cover w by h.
         * For example, a 1000x2000 drawable on 1080x1920 gives max(1.08, 0.96) = 1.08, turning
         * 400px into 432px.
         */
        protected void setMinimumHeight(int w, int h) {
            Resources resources = Autour.getAndroidApplication().getResources();
            int hUnscaled = resources.getDimensionPixelSize(R.dimen.min_dialog_height);
            int resId[] = Autour.getConfig().getSplashResources();
            Drawable d = resources.getDrawable(resId[resId.length - 1]);

            float scale = Math.max((float)w / d.getIntrinsicWidth(), (float)h / d.getIntrinsicHeight());
            int minH = (int)(hUnscaled * scale);
            findViewById(R.id.content).setMinimumHeight(minH);
        }
    }

    private static GrowingBackgroundDialog dialog = null;

    /**
     * Set by each showContent call; while null, the back key falls through unhandled.
     */
    protected ICancellable cancellable = null;

    public static GrowingBackgroundDialog ensureVisible(Context context) {
        if (dialog == null) {
            dialog = new GrowingBackgroundDialog(context);
            dialog.show();
            // On the splash activity the background is hidden instead of faded in.
            if (LoaderMediator.getActivityContext() instanceof SplashActivity) {
                dialog.findViewById(R.id.background).setVisibility(View.GONE);
            } else {
                SlideoutLayout slider = (SlideoutLayout)dialog.findViewById(R.id.slider);
                // The fade uses the slider's duration so both animations run in step.
                Animations.fadeIn().durationMillis(slider.getDuration()).start(dialog.findViewById(R.id.background));
            }
        }
        return dialog;
    }

    public static GrowingBackgroundDialog get() {
        return dialog;
    }

    public static void destroy() {
        if (dialog != null) {
            final GrowingBackgroundDialog dyingDialog = dialog;
            // Cleared before the animation starts, so a later ensureVisible builds a fresh dialog
            // while this one is still collapsing.
            GrowingBackgroundDialog.dialog = null;
            final SlideoutLayout slider = (SlideoutLayout)dyingDialog.findViewById(R.id.slider);
            Animations.fadeOut().durationMillis(slider.getDuration()).fillAfter().start(dyingDialog.findViewById(R.id.background));
            // Collapses the slider to zero height; dismiss runs only in the completion callback,
            // so the dialog stays until the collapse ends.
            slider.triggerResize(slider.getWidth(), 0, false, new Runnable() {
                @Override
                public void run() {
                    dyingDialog.dismiss();
                }
            });
        }
    }

    public static void destroyImmediate() {
        if (dialog != null) {
            // Dismisses with no fade or collapse.
            dialog.dismiss();
            dialog = null;
        }
    }

    protected GrowingBackgroundDialog(Context context) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar);

        BaseLayout layout = new BaseLayout(context);
        setContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Touch and the default back handling never cancel; the key listener below decides
        // instead.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Swallow the search key; back cancels only when a cancel handler is set
                final boolean cancel = true;
                // The first search press is consumed; repeats fall through to false.
                if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
                    return cancel;
                }
                // Back cancels only on release, only if the event was not flagged canceled, and
                // only while a handler is set.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && (event.getFlags() & KeyEvent.FLAG_CANCELED) == 0 && cancellable != null) {
                    cancellable.onCancel();
                    return cancel;
                }
                return false;
            }
        });
    }

    public View showContent(int layout, ICancellable cancellable) {
        final ViewGroup contentLayout = (ViewGroup)findViewById(R.id.content);
        final View heightSizer = findViewById(R.id.heightSizer);
        final SlideoutLayout slider = (SlideoutLayout)findViewById(R.id.slider);

        // dhContent is the slider height outside the sizer, added back to the new content height
        // when shrinking.
        final int dhContent = slider.getHeight() - heightSizer.getHeight();
        final int hPrev = slider.getHeight();
        // Pinning the sizer at its current height stops the slider from collapsing while old views
        // are removed and new ones inflated.
        heightSizer.setMinimumHeight(heightSizer.getHeight());
        contentLayout.removeAllViews();

        View.inflate(getContext(), layout, contentLayout);
        // Deferred until after layout, when the slider and the new content have their measured
        // heights.
        slider.queueOnLayout(new Runnable() {
            @Override
            public void run() {
                // If the slider grew, hPrev is passed with the grow flag. Otherwise it resizes to
                // content plus chrome, e.g. content 300 and dhContent 100 gives 400.
                boolean resizeGrow = slider.getHeight() > hPrev;
                int resizeHeight = resizeGrow ? hPrev : contentLayout.getHeight() + dhContent;
                slider.triggerResize(slider.getWidth(), resizeHeight, resizeGrow, new Runnable() {
                    @Override
                    public void run() {
                        // Releases the pin once the resize finishes, so the sizer can follow the
                        // content again.
                        heightSizer.setMinimumHeight(0);
                        heightSizer.requestLayout();
                    }
                });
            }
        });
        // Replaces any earlier handler; passing null turns off back-key cancelling.
        this.cancellable = cancellable;
        return contentLayout;
    }

    public void hideContent() {
        ViewGroup contentLayout = (ViewGroup)findViewById(R.id.content);
        View heightSizer = findViewById(R.id.heightSizer);

        // Pins the height as showContent does, so the panel keeps its size while empty.
        heightSizer.setMinimumHeight(heightSizer.getHeight());
        contentLayout.removeAllViews();
    }
}
