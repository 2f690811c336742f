/*
 * Shows the images of one section of a stop full screen, one page at a time, with a caption footer
 * and an overlay. The stop id, section and start image come from intent extras, and the stop is
 * loaded from Datastore. The activity is the InfiniteSpinner's delegate: it builds each page as a
 * ZoomImageView inside a PanZoomView. Each pan or zoom sets whether the spinner may swipe and
 * whether the overlay shows. Selecting an image updates the header count, the arrows and the
 * caption, and a Flurry timed event runs from onStart to onStop.
 */
package com.brisalio.acoustiguidemobile.activity;

import android.graphics.PointF;
import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.flurry.android.FlurryAgent;
import com.google.common.collect.ImmutableMap;
import com.brisalio.acoustiguidemobile.R;
import com.brisalio.acoustiguidemobile.S;
import com.brisalio.acoustiguidemobile.data.Flurry;
import com.brisalio.acoustiguidemobile.theme.ThemedTextView;
import com.brisalio.acoustiguidemobile.views.ZoomImageView;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.Stop;
import com.brisalio.util.Animations;
import com.brisalio.util.StringUtils;
import com.brisalio.util.Util;
import com.brisalio.widget.InfiniteSpinner;
import com.brisalio.widget.PanZoomDelegateWrapper;
import com.brisalio.widget.PanZoomView;
import com.brisalio.widget.SlideoutLayout;
import com.brisalio.widget.TristanTextView;

public class ZoomActivity extends AudioActivityBase implements InfiniteSpinner.Delegate,
        TristanTextView.EllipsizeListener {

    public static final String		EXTRA_STOPID = "StopId";
    public static final String		EXTRA_SECTIONINDEX = "SectionIndex";
    public static final String		EXTRA_IMAGEINDEX = "ImageIndex";
    public static final String      EXTRA_CURRENTIMAGEINDEX = "CurrentImageIndex";

    static final boolean debugColors = false;

    /**
     * Passed to setZoomFactor on every ZoomImageView that getSpinnerItemView creates.
     */
    private final float SCALE_FACTOR = 2.0f;
    /**
     * Caps the screen size handed to getScreenSizeForMaxZoom, so a 5000x3000 screen is treated as
     * 4096x3000.
     */
    private final int MAX_ZOOM_SIZE = 4096;

    private Stop.StopByLanguage i18n;
    private Stop.StopSectionByLanguage section;
    private long stopId;
    private int sectionIndex;
    private int imageIndex;
    /**
     * Read by the spinner's shouldScroll and recomputed on every pan or zoom, so a zoomed image
     * can be panned without the swipe changing pages.
     */
    private boolean canScroll = true;
    /**
     * True while the short caption shows; only expandCollapseText changes it, so it always matches
     * the footer layout.
     */
    private boolean footer_collapse = true;
    /**
     * Flipped only in showHideOverlay, which pan/zoom handling calls just when the state must
     * change.
     */
    private boolean overlayVisible = true;

    private InfiniteSpinner spinner;

    /**
     * Builds an ARGB int with alpha 0x7f and each colour channel random in 127..254, so it is
     * always half-transparent and light; a random value of 0.5 gives 64 + 127 = 191 for that
     * channel.
     */
    private int debugColor() {
        int r = (int)(Math.random() * 128) + 127;
        int g = (int)(Math.random() * 128) + 127;
        int b = (int)(Math.random() * 128) + 127;
        int color = 0x7f << 24;
        color |= (r << 16);
        color |= (g << 8);
        color |= b;
        return color;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // slide_up is paired with slide_down in finish, so the screen enters and leaves in
        // opposite directions.
        overridePendingTransition(R.anim.slide_up, R.anim.stay_still);

        setContentView(R.layout.layout_zoom);
        TristanTextView textView = (TristanTextView)findViewById(R.id.image_text);
        // The listener is registered before any caption is set, so the "more" control follows the
        // first text shown.
        textView.addEllipsizeListener(this);
        
        // Each extra falls back to 0 when absent, which means the first section and the first
        // image.
        stopId = getIntent().getLongExtra(EXTRA_STOPID, 0);
        sectionIndex = getIntent().getIntExtra(EXTRA_SECTIONINDEX, 0);
        imageIndex = getIntent().getIntExtra(EXTRA_IMAGEINDEX, 0);

        Stop stop = Datastore.getStopById(stopId);
        i18n = Util.byLanguage(stop.i18n);

        setTitle(i18n.title);

        // sectionIndex must be a valid index into the stop's sections for this language.
        section = i18n.sections.get(sectionIndex);
        View nextPreviousItems = findViewById(R.id.next_previous);
        // INVISIBLE rather than GONE keeps the arrows' space in the layout when there is only one
        // image.
        nextPreviousItems.setVisibility(section.images.size() > 1 ? View.VISIBLE : View.INVISIBLE);
        
        spinner = (InfiniteSpinner)findViewById(R.id.spinner);
        spinner.setConfig(new InfiniteSpinner.Config() {
            @Override
            public boolean shouldScroll(InfiniteSpinner _spinner) {
                return canScroll;
            }

            @Override
            public boolean shouldRepeatItems(InfiniteSpinner spinner) {
                // No wrap-around, so the first and last images are true ends; the arrow enabling
                // and canScroll rely on this.
                return false;
            }
        });
        spinner.setDelegate(this);

        ViewCompat.setImportantForAccessibility(spinner, View.IMPORTANT_FOR_ACCESSIBILITY_NO);

        ViewGroup footerMore = (ViewGroup)findViewById(R.id.footer_more);
        footerMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                expandCollapseFooter();
            }
        });

        // The start image is selected only after the config, delegate and footer listener are in
        // place.
        spinner.selectIndex(imageIndex);
    }

    @Override
    protected void onStart() {

        super.onStart();

        // The stop name falls back to "" because Guava's ImmutableMap rejects null values.
        ImmutableMap<String, String> params = new ImmutableMap.Builder<String,String>()
                .put(Flurry.FLURRY_EVENT_ZOOM_VIEWED_PARAM_IMAGE_INDEX, String.valueOf(imageIndex))
                .put(Flurry.FLURRY_EVENT_ZOOM_VIEWED_PARAM_SECTION_INDEX, String.valueOf(sectionIndex))
                .put(Flurry.FLURRY_EVENT_ZOOM_VIEWED_PARAM_STOP_ID, String.valueOf(stopId))
                .put(Flurry.FLURRY_EVENT_ZOOM_VIEWED_PARAM_STOP_NAME, i18n == null ? "" : i18n.title)
                .put(Flurry.FLURRY_EVENT_ZOOM_VIEWED_PARAM_STOP_LANGUAGE, Datastore.get_language())
                .build();
        Log.v("FlurryAgent", params.toString());
        // The final true makes this a timed event, which onStop ends.
        FlurryAgent.logEvent(Flurry.FLURRY_EVENT_ZOOM_VIEWED, params, true);
    }

    @Override
    protected void onStop() {

        FlurryAgent.endTimedEvent(Flurry.FLURRY_EVENT_ZOOM_VIEWED);
        super.onStop();
    }

    private void expandCollapseFooter() {
        final SlideoutLayout slideout = (SlideoutLayout)findViewById(R.id.slideout);
        // Expanding switches to the full text first and then slides out. Retracting hands the text
        // collapse to triggerRetract as a callback, so the full text stays in place while the
        // slideout retracts.
        if (footer_collapse) {
            expandCollapseText(true);
            slideout.triggerExpand();
        } else {
            slideout.triggerRetract(new Runnable() {
                @Override
                public void run() {
                    expandCollapseText(false);
                }
            });
        }
    }

    @Override
    protected boolean shouldContinuePlayingOnStop() {
        // goingBack comes from the base class; audio keeps playing past onStop only in that case.
        return goingBack;
    }

    private void expandCollapseText(boolean expand) {
        final View footerContainer = findViewById(R.id.footer_text_container);
        LinearLayout.LayoutParams lpFooter = (LinearLayout.LayoutParams)footerContainer.getLayoutParams();
        // When expanded, the container takes the spare height through weight 1. When collapsed, it
        // wraps its text with weight 0, and the filler below takes that space instead.
        lpFooter.height = expand ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT;
        lpFooter.weight = expand ? 1.0f : 0.0f;
        footerContainer.setLayoutParams(lpFooter);

        View v = findViewById(R.id.filler);
        v.setVisibility(expand ? View.GONE : View.VISIBLE);

        TristanTextView tv;
        
        // Exactly one of the two caption views is visible: the full one when expanded, the short
        // one otherwise.
        tv = (TristanTextView)findViewById(R.id.image_text_full);
        tv.setVisibility(expand ? View.VISIBLE : View.GONE);
        
        tv = (TristanTextView)findViewById(R.id.image_text);
        tv.setVisibility(expand ? View.GONE : View.VISIBLE);
        ImageView iv = (ImageView)findViewById(R.id.footer_more_chevron);
        iv.setImageResource(expand ? R.drawable.selector_icon_chevron_down : R.drawable.selector_icon_chevron_up);
        TristanTextView closeLabel = (TristanTextView)findViewById(R.id.footer_more_text);
        String text = expand ? S.LABEL_CLOSE() : S.LABEL_MORE();
        closeLabel.setText(text);
        closeLabel.setContentDescription(text);
        // Set here so every path (footer taps and image changes) leaves the flag matching the
        // layout.
        footer_collapse = !expand;
    }

    private void showHideOverlay() {
        // The state is flipped first, and both views are then driven to the new value.
        overlayVisible = !overlayVisible;

        TristanTextView textView = (TristanTextView)findViewById(R.id.image_text);
        CharSequence text = textView.getText();

        showHideView(findViewById(R.id.overlay), overlayVisible, true);
        // The slideout is only faded when the current caption has text; with no text it is forced
        // GONE.
        showHideView(findViewById(R.id.slideout), overlayVisible, !TextUtils.isEmpty(text));
    }

    /**
     * When visible is false, the view is hidden at once and show is ignored. Otherwise the view is
     * made VISIBLE first so either fade can play, and a fade out ends in GONE.
     */
    private void showHideView(View view, boolean show, boolean visible) {
        if (visible) {
            view.setVisibility(View.VISIBLE);
            if (show) {
                Animations.fadeIn().start(view);
            } else {
                Animations.fadeOut(View.GONE).start(view);
            }
        } else {
            view.setVisibility(View.GONE);
        }
    }

    @Override
    public int getSpinnerItemCount(InfiniteSpinner spinner) {
        return section.images.size();
    }

    @Override
    public View getSpinnerItemView(InfiniteSpinner spinner, int index) {
        // A new image and container are made on each call; imageViewFromSpinnerView later recovers
        // the image through the container's delegate.
        ZoomImageView imageView = new ZoomImageView(this);
        imageView.setZoomFactor(SCALE_FACTOR);
        imageView.setImageIDs(section.images.get(index).image_id, section.images.get(index).thumbnail_id);
        imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Consume the event, we have special handling in the PanZoomView
            }
        });

        PanZoomView container = new PanZoomView(this);

        container.setDoubleTapListener(new GestureDetector.OnDoubleTapListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // A confirmed single tap toggles the overlay. The double-tap callbacks return
                // false and leave those gestures unhandled here.
                showHideOverlay();
                return true;
            }
            @Override
            public boolean onDoubleTapEvent(MotionEvent e) {
                return false;
            }
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                return false;
            }
        });

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.CENTER;
        container.setLayoutParams(params);

        container.setDelegate(new PanZoomDelegateWrapper(imageView) {
            @Override
            public void onPanZoom(PanZoomView panZoomView) {
                super.onPanZoom(panZoomView);
                // The overlay belongs on screen only when the image is fully zoomed out.
                boolean showOverlay = panZoomView.zoomScale() == panZoomView.minZoomScale();
                float scrollX = panZoomView.scrollPointContentX() * panZoomView.zoomScale();
                // The right-edge scroll offset is the scaled content width minus the view width,
                // less 5 pixels of slack. For example, content 1000 at zoom 2 in an 800-wide view
                // gives 2000 - 800 - 5 = 1195.
                float scrollXRightEdge = panZoomView.contentWidth() * panZoomView.zoomScale() - panZoomView.getWidth() - 5;
                int imageCount = section.images.size();
                int imageIndex = spinner.getSelectedIndex();
                // Swiping is allowed only at the left edge with a previous image, or at the right
                // edge with a next one. Fully zoomed out, if content exactly fits the view, the
                // edge is -5, so scrollX 0 allows both directions. This local imageIndex shadows
                // the field.
                canScroll = (scrollX <= 0 && imageIndex > 0) || (scrollX >= scrollXRightEdge  && imageIndex < (imageCount - 1));

                // The overlay is toggled only when its state differs, because showHideOverlay
                // flips rather than sets it.
                if (showOverlay) {
                    if (!overlayVisible)
                        showHideOverlay();
                } else {
                    if (overlayVisible)
                        showHideOverlay();
                }
            }

            @Override
            public PointF getScreenSizeForMaxZoom(float screenWidth, float screenHeight) {
                return super.getScreenSizeForMaxZoom((float)Math.min(screenWidth, MAX_ZOOM_SIZE), (float)Math.min(screenHeight, MAX_ZOOM_SIZE));
            }


        });
        return container;
    }

    /**
     * The view must be one built by getSpinnerItemView: a PanZoomView whose delegate wraps a
     * ZoomImageView.
     */
    private static ZoomImageView imageViewFromSpinnerView(View view) {
        PanZoomView container = (PanZoomView)view;
        return (ZoomImageView)container.getDelegate().getView();
    }

    @Override
    public void onSpinnerItemDeselected(InfiniteSpinner spinner, int index, View spinnerView) {
        // The page leaving the screen is shown unzoomed.
        imageViewFromSpinnerView(spinnerView).showZoomed(false);
    }

    /**
     * Sets the header to "X of Y" with a 1-based X, then the arrows and caption for the new page.
     */
    @Override
    public void onSpinnerItemSelected(InfiniteSpinner spinner, int index, View spinnerView) {
        ((TristanTextView)findViewById(R.id.header_title)).setText(StringUtils.getFormattedString(this, R.string.LABEL_X_OF_Y, index + 1, section.images.size()));
        // Arrows enable only where a neighbour exists, matching the non-repeating spinner.
        findViewById(R.id.previous_arrow).setEnabled(index > 0);
        findViewById(R.id.next_arrow).setEnabled(index < (section.images.size() - 1));
        CharSequence text = section.images.get(index).description;

        text = StringUtils.stringWithParagraphDirectionalMarks(text);
        boolean anyText = text.length() > 0;

        ViewGroup slideout = (ViewGroup)findViewById(R.id.slideout);
        // The whole footer is hidden when the image has no caption.
        slideout.setVisibility(anyText ? View.VISIBLE : View.GONE);

        ((ThemedTextView)findViewById(R.id.image_text)).setHtml(text.toString());
        ((ThemedTextView)findViewById(R.id.image_text_full)).setHtml(text.toString());

        // Each new image starts with its caption collapsed, which also resets footer_collapse.
        expandCollapseText(false);
        imageViewFromSpinnerView(spinnerView).showZoomed(true);
    }

    /**
     * Takes a View so it can serve as a click handler.
     */
    public void onClose(View view) {
        finish();
    }

    @Override
    public void finish() {
        super.finish();
        // Overrides the exit animation after super.finish, so every exit uses slide_down.
        overridePendingTransition(0, R.anim.slide_down);
    }

    @Override
    public void onBackPressed() {
        // Back goes through finish so it gets the same exit animation as close.
        finish();
    }

    public void onPreviousClicked(View view) {
        // Stays within range because the arrows are disabled at the ends in onSpinnerItemSelected.
        spinner.selectIndex(spinner.getSelectedIndex() - 1);
    }

    public void onNextClicked(View view) {
        spinner.selectIndex(spinner.getSelectedIndex() + 1);
    }

    @Override
    public void ellipsizeStateChanged(boolean ellipsized) {
        View view = findViewById(R.id.footer_more);
        view.setVisibility(ellipsized ? View.VISIBLE : View.GONE);
    }
}
