/*
 * Shows one tour stop as a scrolling detail panel with title, description, a media area and audio
 * or video controls for the selected section. setTourAndStop binds a stop and resets to section 0
 * through onStopSectionChanged. That method rebuilds the image spinner or timed slideshow, the
 * pagination dots, transcript and credit controls, and either loads audio into the shared
 * AudioController or reads a video's duration on a background task. The InfiniteSpinner asks back
 * through the delegate methods, and every answer is derived from getSection(), which reads the
 * shared stop and sectionIndex fields. Audio events drive the player UI, the slideshow frame and
 * analytics sessions, while onMeasure and onLayout size and animate the spinner.
 */
package com.brisalio.acoustiguidemobile.views;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.flurry.android.FlurryAgent;
import com.google.common.collect.ImmutableMap;
import com.brisalio.acoustiguidemobile.R;
import com.brisalio.acoustiguidemobile.S;
import com.brisalio.acoustiguidemobile.activity.AMVideoPlayerActivity;
import com.brisalio.acoustiguidemobile.activity.CameraActivity;
import com.brisalio.acoustiguidemobile.activity.StopActivity;
import com.brisalio.acoustiguidemobile.controller.HyperlinkAdapter;
import com.brisalio.acoustiguidemobile.data.AMConfig;
import com.brisalio.acoustiguidemobile.data.AudioDownloader;
import com.brisalio.acoustiguidemobile.data.Flurry;
import com.brisalio.acoustiguidemobile.data.ImageDownloader;
import com.brisalio.acoustiguidemobile.data.TourData;
import com.brisalio.acoustiguidemobile.theme.AMTheme;
import com.brisalio.acoustiguidemobile.theme.Theme;
import com.brisalio.acoustiguidemobile.theme.ThemedImageView;
import com.brisalio.acoustiguidemobile.theme.ThemedTextView;
import com.brisalio.autour.Hosts;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.FileVersion;
import com.brisalio.autour.db.Stop;
import com.brisalio.autour.db.Tour;
import com.brisalio.component.AudioController;
import com.brisalio.util.BitmapCache;
import com.brisalio.util.Platform;
import com.brisalio.util.StringUtils;
import com.brisalio.util.Util;
import com.brisalio.util.ViewUtils;
import com.brisalio.widget.CheckableImageView;
import com.brisalio.widget.FileImageView;
import com.brisalio.widget.InfiniteSpinner;
import com.brisalio.widget.TristanImageView;
import com.brisalio.widget.TristanScrollView;
import com.brisalio.widget.TristanTextView;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;

/**
 * One instance serves several callers at once: it is the audio download listener, the footer's
 * section listener, an audio position listener and the spinner's data and accessibility source.
 */
public class StopSectionView extends TristanScrollView
        implements AudioDownloader.Listener,
        StopFooterView.ISectionListener,
        AudioController.AudioPlayerPositionListener,
        InfiniteSpinner.Delegate,
        InfiniteSpinner.SpinnerAccessibilityDelegate {
    /**
     * Pending task that reads a video's duration; it is cancelled on a section change or detach so
     * that a stale result cannot fill the label of another section.
     */
    private AsyncTask<Void, Void, Integer> getDurationBackgroundTask;
    /**
     * Duration in milliseconds captured when an analytics play session opens; 0 means not
     * captured, and then the controller's current duration is reported at session end.
     */
    private int lastAudioDuration = 0;
    /**
     * Last position passed to updatePlayerUI; when positive it is preferred over the controller's
     * position as the play time reported at session end.
     */
    private int lastAudioPosition = 0;
    /**
     * Media ID of the audio loaded for the current section, reported to analytics; set to 0 when
     * loading fails.
     */
    private long loadedFileID = 0;
    /**
     * Base name of the loaded media file, for analytics; empty when nothing loaded or the file
     * record is missing.
     */
    private String loadedFileName = "";

    /**
     * Becomes true once playback was started by the user or by the auto-play path; while false and
     * auto-play is enabled, the next PAUSED event starts playback instead of closing the session.
     */
    private boolean isAudioAutoPlayed = false;

    /**
     * Cleared by onMeasure when a multi-item section's first image is not yet on disk; from then
     * on the spinner is sized to the maximum box rather than the image's aspect ratio.
     */
    private boolean shouldResizeAfterDownload = true;
    /**
     * Target spinner height computed in onMeasure; onLayout animates the spinner's actual height
     * toward it.
     */
    private int spinnerHeight = 0;

    /**
     * True only between onAttachedToWindow and onDetachedFromWindow; play() uses it to decide
     * whether it must open the analytics session itself.
     */
    private boolean isAudioListenerAdded = false;
    /**
     * True while an analytics play session is open; flurryLogEvent opens it and
     * flurryEndTimedEvent logs the event and closes it.
     */
    private boolean flurryStarted = false;

    private Stop stop = null;
    private int tourColor = 0;
    /**
     * Starts at -1 so that the first onStopSectionChanged(0, ...) call is not swallowed by its
     * same-index check.
     */
    private int sectionIndex = -1;
    /**
     * Position currently shown in the spinner or slideshow, counting the placeholder frame when
     * present; it is handed to the zoom activity and compared with the slideshow target.
     */
    private int itemIndex = 0;

    /**
     * Recomputed for each image section: true when any image has a thumbnail or a credit, and
     * zoom() checks it before opening the zoom screen.
     */
    private boolean enableZoom = false;

    public StopSectionView(Context context) {
        this(context, null);
    }

    public StopSectionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Fading edges are turned off so the top of the content is not dimmed.
        setFadingEdgeLength(0);
        // Inflates the section layout directly into this scroll view, so every findViewById below
        // searches the inflated children.
        inflate(context, R.layout.stop_section, this);

        ((InfiniteSpinner) findViewById(R.id.media_spinner)).setConfig(new InfiniteSpinner.Config() {
            @Override
            public boolean shouldRepeatItems(InfiniteSpinner spinner) {
                return false;
            }

            @Override
            public boolean shouldScroll(InfiniteSpinner spinner) {
                // Swiping is allowed only with more than one item and no timed slideshow, because
                // a timed slideshow is advanced by the audio position instead.
                return getSpinnerItemCount(spinner) > 1 && !getSection().hasTimedSlideshow();
            }

            @Override
            public int getViewWidthMeasureSpec(InfiniteSpinner spinner, int spinnerWidth, int index, View view) {
                // Each spinner item is measured to exactly the spinner's width, so one item fills
                // the visible area.
                return MeasureSpec.makeMeasureSpec(spinnerWidth, MeasureSpec.EXACTLY);
            }
        });

        findViewById(R.id.media_control_credit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toggles the credits: they are shown when currently GONE and hidden otherwise,
                // and the control strip's background follows.
                showHideCredits(findViewById(R.id.media_credits).getVisibility() == View.GONE);
            }
        });

        findViewById(R.id.media_control_transcript).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toggles the transcript panel the same way, based on its current visibility.
                ViewUtils.viewop(StopSectionView.this, R.id.media_transcript).setVisible(findViewById(R.id.media_transcript).getVisibility() == View.GONE);
            }
        });

        findViewById(R.id.media_control_zoom).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                zoom();
            }
        });

        // With image zoom off, the credits lose their line limit and ellipsis so their full text
        // shows inline.
        if (!AMConfig.isImageZoomEnabled()) {
            TextView credits = ((TextView) findViewById(R.id.media_credits));
            credits.setMaxLines(Integer.MAX_VALUE);
            credits.setEllipsize(null);
        }


        // The play/pause button toggles the shared player; the seek bar reports drags straight to
        // the AudioController singleton.
        findViewById(R.id.player_playpause).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                playPause();
            }
        });
        ((SeekBar) findViewById(R.id.player_seekbar)).setOnSeekBarChangeListener(AudioController.get());
    }

    /**
     * Adds paragraph directional marks, trims the text and styles it as regular HTML; null stays
     * null.
     */
    private CharSequence htmlRegular(CharSequence str) {
        if (str == null) {
            return null;
        }
        return AMConfig.htmlRegular(StringUtils.stringWithParagraphDirectionalMarks(str).toString().trim());
    }

    /**
     * Same preparation as htmlRegular, but links are drawn in the tour colour and their clicks go
     * to a HyperlinkAdapter.
     */
    private CharSequence htmlRegularWithLink(CharSequence str) {
        if (str == null) {
            return null;
        }
        return AMConfig.htmlRegularWithLink(StringUtils.stringWithParagraphDirectionalMarks(str).toString().trim(), tourColor, new HyperlinkAdapter(getContext()));
    }

    /**
     * Same preparation with the light style; getImageCredit uses it for image credits.
     */
    private CharSequence htmlLight(CharSequence str) {
        if (str == null) {
            return null;
        }
        return AMConfig.htmlLight(StringUtils.stringWithParagraphDirectionalMarks(str).toString().trim());
    }

    /**
     * Binds a new stop; synchronized with onStopSectionChanged and getSection because all three
     * read or write stop and sectionIndex. The stop field is assigned first so the section rebuild
     * at the end reads the new stop.
     */
    public synchronized void setTourAndStop(Tour tour, Stop stop, long currentlyPlayingAudioId) {
        this.stop = stop;

        tourColor = TourData.tourColorByTour(tour);

        // Title and subtitle are cleared first so a null stop, or one without a language entry,
        // never keeps the previous stop's text.
        ViewUtils.viewop(this, R.id.stop_title).setText("");
        ViewUtils.viewop(this, R.id.stop_subtitle).setText("");

        // Controls are tinted only when a stop exists; with a null stop only the section reset at
        // the end runs.
        if (stop != null) {
            int color = TourData.tourColorByTour(tour);
            ViewUtils.viewop(this, R.id.media_control_zoom).colorText(color);
            ViewUtils.viewop(this, R.id.media_control_credit).colorText(color);
            ViewUtils.viewop(this, R.id.media_control_transcript).colorText(color);
            ViewUtils.viewop(this, R.id.player_playpause).colorImage(color);

            // The seek bar's progress is a tour-coloured band clipped from the left according to
            // the progress level.
            ClipDrawable seekDrawable = new ClipDrawable(new ColorDrawable(color), Gravity.LEFT, ClipDrawable.HORIZONTAL);
            ((SeekBar) findViewById(R.id.player_seekbar)).setProgressDrawable(seekDrawable);

            // Text setup needs the entry for the current language; when Util.byLanguage returns
            // null the text views stay empty.
            Stop.StopByLanguage i18n = Util.byLanguage(stop.i18n);
            if (i18n != null) {
                if (isPhotoPointStop()) {
                    findViewById(R.id.photo_point_title).setVisibility(View.VISIBLE);
                    ((ThemedTextView) findViewById(R.id.photo_point_title)).setText(S.LABEL_PHOTO_POINT());
                }
                ((ThemedTextView) findViewById(R.id.stop_title)).setHtml(i18n.title);
                ((ThemedTextView) findViewById(R.id.stop_subtitle)).setHtml(i18n.subtitle);

                // Title and subtitle are hidden when empty so they take no space.
                ViewUtils.viewop(this, R.id.stop_title).setVisible(!TextUtils.isEmpty(i18n.title));
                ViewUtils.viewop(this, R.id.stop_subtitle).setVisible(!TextUtils.isEmpty(i18n.subtitle));

                ((ThemedTextView) findViewById(R.id.section_description)).setHtml(i18n.description, tourColor, new HyperlinkAdapter(getContext()));
                // The rule under the description appears only when the description has
                // non-whitespace text.
                ViewUtils.viewop(this, R.id.bottom_rule).setVisible(i18n.description != null && i18n.description.trim().length() > 0);

                // Links in the description must be clickable, which needs both the flag and a
                // LinkMovementMethod.
                TristanTextView description = (TristanTextView) findViewById(R.id.section_description);
                description.setLinksClickable(true);
                description.setMovementMethod(LinkMovementMethod.getInstance());

                // Photo point stops get a button that opens the camera screen and finishes the
                // current activity.
                if (isPhotoPointStop()) {
                    ThemedTextView launchCameraButton = (ThemedTextView) findViewById(R.id.launchCameraButton);
                    launchCameraButton.setVisibility(View.VISIBLE);
                    // The stop's own button title wins; the shared label is the fallback when it
                    // is empty.
                    launchCameraButton.setText(TextUtils.isEmpty(i18n.button_title) ? S.LABEL_LAUNCH_CAMERA() : i18n.button_title);
                    launchCameraButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            CameraActivity.start((Activity) getContext());
                            ((Activity) getContext()).finish();
                        }
                    });

                    // On tablets, give the button a fixed width
                    if (Platform.isTabletDevice(getContext())) {
                        // The cast assumes the button sits in a LinearLayout; on tablets the width
                        // comes from a dimension resource.
                        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) launchCameraButton.getLayoutParams();
                        params.width = getContext().getResources().getDimensionPixelSize(R.dimen.stop_detail_launch_camera_button_width);
                        launchCameraButton.setLayoutParams(params);
                    }
                }
            }

            // Photo point stops always show the spinner; if the stop has no section, getSection is
            // null and the delegate methods fall back to the stop's own image_id.
            if (isPhotoPointStop()) {
                ViewUtils.viewop(this, R.id.media_spinner).setVisible(true);
                // Uses the theme's background image for the spinner only when the theme defines
                // one.
                Theme.Themable themable = AMTheme.getCurrentTheme().getThemable("stop_detail", "stop_image_background");
                if (themable != null && themable.image.get("background") != null) {
                    findViewById(R.id.media_spinner).setBackgroundResource(themable.image.get("background"));
                }
                ((InfiniteSpinner) findViewById(R.id.media_spinner)).setDelegate(this);
                ((InfiniteSpinner) findViewById(R.id.media_spinner)).setSpinnerAccessibilityDelegate(this);
                ViewGroup pager = (ViewGroup) findViewById(R.id.media_control_pagination);
                // Old pagination dots are removed; onStopSectionChanged adds new ones if the
                // section has several images.
                pager.removeAllViews();
            }
        }

        // Resetting to -1 forces a full rebuild even when the previous stop was also showing
        // section 0.
        sectionIndex = -1;
        onStopSectionChanged(0, currentlyPlayingAudioId);
    }

    /**
     * Returns the media ID set by the last successful load, or 0 after a failed load.
     */
    public long getLoadedAudioID() {
        return loadedFileID;
    }

    /**
     * Footer callback; it passes 0 as the playing ID, so an audio section is always unloaded and
     * loaded again.
     */
    @Override
    public void onStopSectionChanged(int sectionIndex) {
        onStopSectionChanged(sectionIndex, 0);
    }

    /**
     * Rebuilds every section-dependent view; a repeated index returns early. For an audio section
     * whose media equals currentlyPlayingAudioID, the running player is kept; any other audio
     * section is unloaded and loaded again.
     */
    public synchronized void onStopSectionChanged(int sectionIndex, long currentlyPlayingAudioID) {
        if (this.sectionIndex == sectionIndex) {
            return;
        }
        this.sectionIndex = sectionIndex;

        // A duration lookup for the old section must not finish into this one.
        if (getDurationBackgroundTask != null) {
            getDurationBackgroundTask.cancel(true);
            getDurationBackgroundTask = null;
        }

        // Only an audio section keeps the player; every other case unloads it at the end.
        boolean unloadAudio = true;

        Stop.StopByLanguage i18n = stop != null ? Util.byLanguage(stop.i18n) : null;
        // Media background and player controls start hidden and are shown again only by the
        // branches that need them.
        ViewUtils.viewop(this, R.id.media_background).setVisible(false);
        ViewUtils.viewop(this, R.id.bottom_rule).setVisible(i18n != null && i18n.description != null && i18n.description.trim().length() > 0);
        ViewUtils.viewop(this, R.id.player_controls).setVisible(false);
        ViewUtils.viewop(this, R.id.player_playpause).setVisible(false);

        Stop.StopSectionByLanguage section = getSection();
        if (section != null) {
            // The section title replaces the stop title only when the config allows it and the
            // title is not empty.
            if (AMConfig.isShowSectionTitleEnabled() && section.title != null && section.title.length() > 0) {
                ((ThemedTextView) findViewById(R.id.stop_title)).setHtml(section.title);
                ((ThemedTextView) findViewById(R.id.stop_subtitle)).setHtml(section.subtitle);

                ViewUtils.viewop(this, R.id.stop_title).setVisible(!TextUtils.isEmpty(section.title));
                ViewUtils.viewop(this, R.id.stop_subtitle).setVisible(!TextUtils.isEmpty(section.subtitle));
            }
            // The section's description wins when it has text; otherwise the stop-level
            // description is shown again.
            if (section.description != null && section.description.trim().length() > 0) {
                ((ThemedTextView) findViewById(R.id.section_description)).setHtml(section.description, tourColor, new HyperlinkAdapter(getContext()));
                ViewUtils.viewop(this, R.id.bottom_rule).setVisible(section.description != null && section.description.trim().length() > 0);
            } else if (i18n != null) {
                ((ThemedTextView) findViewById(R.id.section_description)).setHtml(i18n.description, tourColor, new HyperlinkAdapter(getContext()));
                ViewUtils.viewop(this, R.id.bottom_rule).setVisible(i18n.description != null && i18n.description.trim().length() > 0);
            }

            String zoomLabel;
            // Type 2 sections open the video player from zoom(), so their zoom control is labelled
            // as full screen.
            if (section.type == 2) {
                zoomLabel = S.LABEL_FULLSCREEN();
            } else {
                zoomLabel = S.LABEL_ZOOM();
            }
            TextView zoom = (TextView) findViewById(R.id.media_control_zoom);
            zoom.setText(zoomLabel);
            zoom.setContentDescription(zoomLabel);

            String transcript = null;
            // Type 2 sections take their transcript from text1; all other types take it from
            // text2.
            if (section.fields != null) {
                if (section.type == 2) {
                    transcript = section.fields.text1;
                } else {
                    transcript = section.fields.text2;
                }
            }
            ((ThemedTextView) findViewById(R.id.media_transcript)).setHtml(transcript);
            boolean hasTranscript = transcript != null && transcript.length() > 0;
            findViewById(R.id.media_control_transcript).setVisibility(hasTranscript ? View.VISIBLE : View.GONE);
            // With no transcript the panel is hidden too, so a panel opened on an earlier section
            // does not stay open.
            if (!hasTranscript) {
                findViewById(R.id.media_transcript).setVisibility(View.GONE);
            }

            // With a timed slideshow the ViewAnimator below shows the images instead of the
            // spinner.
            ViewUtils.viewop(this, R.id.media_spinner).setVisible(!getSection().hasTimedSlideshow());
            Theme.Themable themable = AMTheme.getCurrentTheme().getThemable("stop_detail", "stop_image_background");
            if (themable != null && themable.image.get("background") != null) {
                findViewById(R.id.media_spinner).setBackgroundResource(themable.image.get("background"));
            }
            ((InfiniteSpinner) findViewById(R.id.media_spinner)).setDelegate(this);
            ((InfiniteSpinner) findViewById(R.id.media_spinner)).setSpinnerAccessibilityDelegate(this);
            ViewGroup pager = (ViewGroup) findViewById(R.id.media_control_pagination);
            pager.removeAllViews();

            if (section.type != 2) {
                // Counts images with a thumbnail (zoomable) and images with a description
                // (credited); these counts choose which controls appear.
                int zoomableImages = 0;
                int creditableImages = 0;
                for (Stop.StopSectionByLanguage_Images image : section.images) {
                    zoomableImages += image.thumbnail_id == 0 ? 0 : 1;
                    creditableImages += TextUtils.isEmpty(image.description) ? 0 : 1;
                }

                // The zoom button needs something to zoom or credit and the global zoom setting.
                ViewUtils.viewop(this, R.id.media_control_zoom).setVisible((zoomableImages > 0 || creditableImages > 0) && AMConfig.isImageZoomEnabled());
                ViewUtils.viewop(this, R.id.media_control_credit).setVisible(creditableImages > 0);

                if (zoomableImages > 0 || creditableImages > 0) {
                    enableZoom = true;
                } else {
                    enableZoom = false;
                }

                // Dots are added only for two or more images. For 3 images, three dots are added
                // with left padding 0, margin and margin, so only the gaps are padded.
                if (section.images.size() > 1) {
                    ViewUtils.viewop(this, R.id.timed_slide).setVisible(true);

                    int pagination_margin = getResources().getDimensionPixelSize(R.dimen.pagination_padding);
                    for (int i = 0; i < section.images.size(); i++) {
                        ThemedImageView dotView = new ThemedImageView(getContext(), "stop_detail", "paging_dot", false);
                        dotView.setImageResource(R.drawable.selector_stop_pagination);
                        dotView.setPadding(i == 0 ? 0 : pagination_margin, 0, 0, 0);
                        dotView.getThemer().updateTheme();
                        pager.addView(dotView);
                    }
                }
            } else {
                // Type 2 sections always show the zoom control, which opens the video player, and
                // never show pagination.
                ViewUtils.viewop(this, R.id.media_control_zoom).setVisible(true);
                ViewUtils.viewop(this, R.id.media_control_credit).setVisible(!TextUtils.isEmpty(getImageCredit(this.sectionIndex)));
                ViewUtils.viewop(this, R.id.media_control_pagination).setVisible(false);
            }

            // This decides the slideshow's visibility for every section type, after the image
            // branch above.
            ViewUtils.viewop(this, R.id.timed_slide).setVisible(getSection().hasTimedSlideshow());
            if (getSection().hasTimedSlideshow()) {
                ViewAnimator timedSlideAnimator = (ViewAnimator) findViewById(R.id.timed_slide);
                timedSlideAnimator.removeAllViews();

                for (int i = 0; i < section.images.size(); i++) {
                    // When the first image starts after second 0, a blank placeholder frame comes
                    // first and every child index shifts by one. With images at 5 s and 20 s, the
                    // children are placeholder, image 0, image 1.
                    if (i == 0 && hasSlideshowPlaceholder()) {
                        timedSlideAnimator.addView(new PlaceholderView(getContext()));
                    }

                    final int index = i;
                    FrameLayout view = new FrameLayout(getContext());
                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER);
                    view.setLayoutParams(params);
                    // Tapping a slide frame opens zoom, like tapping a spinner image.
                    view.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            zoom();
                        }
                    });

                    FileImageView imageView = new FileImageView(getContext());
                    // Load animations are skipped, since slides change by setDisplayedChild.
                    imageView.setSkipLoadAnimation(true);
                    imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    imageView.setContentDescription(getImageContentDescription(index));

                    long imageId = getImageFileId(index);
                    // A missing file record leaves the slide empty; a known but absent file is
                    // downloaded into the view.
                    File imageFile = Datastore.getFile(imageId);
                    if (imageFile != null) {
                        if (imageFile.exists()) {
                            imageView.setFile(imageFile);
                        } else {
                            ImageDownloader downloader = new ImageDownloader(imageId, imageView);
                            downloader.start();
                        }
                    }

                    view.addView(imageView);

                    timedSlideAnimator.addView(view);
                }
            }

            ViewUtils.viewop(this, R.id.player_controls).setVisible(false);
            ViewUtils.viewop(this, R.id.player_playpause).setVisible(false);
            // Type 1 is the audio section, so the player is kept and loaded here instead of being
            // unloaded.
            if (section.type == 1) {
                unloadAudio = false;

                // Audio counts as loaded only when a positive ID is playing and it matches this
                // section's media; otherwise the player is unloaded and the file is loaded from
                // disk or downloaded.
                boolean loadedSuccessfully = (currentlyPlayingAudioID > 0) && (section.media == currentlyPlayingAudioID);
                if (!loadedSuccessfully) {
                    AudioController.get().unloadPlayer();
                    File file = Datastore.getFile(section.media);
                    if (file != null && file.exists()) {
                        loadAudioFile(section.media, file);
                    } else {
                        // The loading spinner stays until onAudioFileDownloaded calls
                        // loadAudioFile, which hides it.
                        ViewUtils.viewop(this, R.id.player_loading_spinner).setVisible(true);
                        AudioDownloader downloader = new AudioDownloader(section.media);
                        downloader.addListener(this);
                        downloader.start();
                    }
                } else {
                    ViewUtils.viewop(this, R.id.player_controls).setVisible(true);
                    ViewUtils.viewop(this, R.id.player_playpause).setVisible(true);

                    FileVersion mediaFile = Datastore.get_file(section.media);
                    // Keeps only the part after the last slash, so "audio/intro.mp3" gives
                    // "intro.mp3"; with no slash, lastIndexOf gives -1 and the whole name is kept.
                    loadedFileName = (mediaFile != null) ? mediaFile.name.substring(mediaFile.name.lastIndexOf("/") + 1) : "";
                    loadedFileID = section.media;
                }
            } else if (section.type == 2) {
                // For type 2 the media background is shown only when there is no secondary image
                // to fill the spinner.
                ViewUtils.viewop(this, R.id.media_background).setVisible(section.secondary_media == 0);
                // Remaining time stays hidden until the background task delivers the duration.
                ViewUtils.viewop(this, R.id.player_time_remaining).setVisible(false);
                FileVersion file = Datastore.get_file(section.media);
                if (file != null) {
                    ViewUtils.viewop(this, R.id.player_controls).setVisible(true);
                    ViewUtils.viewop(this, R.id.player_playpause).setVisible(true);

                    final String url;
                    // A local copy of the video is preferred; otherwise the duration is read from
                    // the stream address.
                    File videoFile = Platform.getFile(file.get_path());
                    if (videoFile != null && videoFile.exists()) {
                        url = videoFile.getAbsolutePath();
                    } else {
                        url = Hosts.address_for_video_stream(file);
                    }

                    final StopSectionView sectionView = this;
                    // The duration is read off the main thread because opening a stream URL can
                    // block. Any exception turns into 0, and getVideoDuration's -1 for missing
                    // metadata also shows as "0:00", since -1 / 1000 is 0.
                    getDurationBackgroundTask = new AsyncTask<Void, Void, Integer>() {
                        @Override
                        protected Integer doInBackground(Void... params) {
                            int result = 0;

                            try {
                                result = getVideoDuration(url);
                            } catch (Exception ex) {

                            }

                            return result;
                        }

                        @Override
                        protected void onPostExecute(Integer result) {
                            ViewUtils.viewop(sectionView, R.id.player_time_remaining).setVisible(true);
                            ViewUtils.viewop(sectionView, R.id.player_time_remaining).setText(timeString(result));
                            // Clearing the field means a later cancel will not touch a task that
                            // has already finished.
                            getDurationBackgroundTask = null;
                            super.onPostExecute(result);
                        }
                    }.execute();
                }
            }

            // Dots are visible only when there are at least two and no timed slideshow.
            pager.setVisibility(pager.getChildCount() > 1 && !getSection().hasTimedSlideshow() ? View.VISIBLE : View.GONE);
        }

        if (unloadAudio) {
            AudioController.get().unloadPlayer();
        }

        // Each section opens scrolled to the top at item 0; updateImageIndex refreshes the credit
        // text, and the layout request lets onMeasure size the spinner for the new first image.
        scrollTo(0, 0);
        updateImageIndex(0);
        requestLayout();
    }

    /**
     * Download callback; the file is loaded only if the current section is still audio with that
     * ID, so downloads started by earlier sections are ignored.
     */
    @Override
    public void onAudioFileDownloaded(long audioId, File audioFile, boolean audioForcePlay) {
        Stop.StopSectionByLanguage section = getSection();
        if (section != null && section.type == 1 && section.media == audioId) {
            loadAudioFile(audioId, audioFile);
        }
    }

    /**
     * Loads the file into the shared player with the stop title and a preview bitmap of the stop's
     * first available image, decoded to screen size. On failure the controls stay hidden, the ID
     * becomes 0 and the name becomes empty.
     */
    private void loadAudioFile(long mediaId, File audioFile) {
        getSection();

        Bitmap preview = null;
        File previewFile = Datastore.getFile(StopGridView.getFirstAvilableImageIdForStop(stop));
        if (previewFile != null) {
            preview = BitmapCache.get().loadUncached(previewFile,
                    getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels, true);
        }
        TextView title = (TextView) findViewById(R.id.stop_title);
        // The title is read from the title view, which may show the section title instead of the
        // stop title.
        boolean loadedSuccessfully = AudioController.get().loadPlayer(audioFile, title.getText().toString(), preview);

        ViewUtils.viewop(this, R.id.player_loading_spinner).setVisible(false);

        if (loadedSuccessfully) {
            ViewUtils.viewop(this, R.id.player_controls).setVisible(true);
            ViewUtils.viewop(this, R.id.player_playpause).setVisible(true);
        }

        FileVersion mediaFile = loadedSuccessfully ? Datastore.get_file(mediaId) : null;
        loadedFileName = (mediaFile != null) ? mediaFile.name.substring(mediaFile.name.lastIndexOf("/") + 1) : "";
        loadedFileID = !loadedSuccessfully ? 0 : mediaId;
    }

    /**
     * Returns the duration in milliseconds, or -1 when the metadata is missing. Integer.parseInt
     * can throw on text that is not a number, and the background task catches that.
     */
    @SuppressLint("NewApi")
    private int getVideoDuration(String url) {
        int ret = -1;

        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The overload with a header map exists only from Ice Cream Sandwich on; older
            // releases use the plain overload.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                retriever.setDataSource(url, new HashMap<String, String>());
            } else {
                retriever.setDataSource(url);
            }
            String time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);

            if (time != null) {
                ret = Integer.parseInt(time);
            }
        } finally {
            // The retriever is always released, and errors from release are ignored so they cannot
            // hide the result.
            try {
                retriever.release();
            } catch (Exception ex) {
            }
        }

        return ret;
    }

    /**
     * Stores the shown position and refreshes the credit for the matching image. With a
     * placeholder, position 0 maps to image -1, for which getImageCredit returns null and the
     * credit is cleared.
     */
    protected synchronized void updateImageIndex(int index) {
        itemIndex = index;
        ViewUtils.viewop(this, R.id.media_credits).setText(getImageCredit(index - (hasSlideshowPlaceholder() ? 1 : 0)), false);
    }

    /**
     * Shows or hides the credits and tints the control strip behind them: the theme colour if
     * defined, else the colour resource, and 0 (transparent) when hidden.
     */
    protected void showHideCredits(boolean show) {
        ViewUtils.viewop(this, R.id.media_credits).setVisible(show);
        int color = 0;
        if (show) {
            Theme.Themable themable = AMTheme.getCurrentTheme().getThemable("stop_detail", "stop_credit_expand");
            if (themable != null && themable.color.get("background") != null) {
                color = themable.color.get("background");
            } else {
                color = getResources().getColor(R.color.stop_media_credit_background);
            }
        }
        findViewById(R.id.media_controls).setBackgroundColor(color);
    }

    /**
     * Type 2 sections open the video player; other sections open the zoom screen only when zoom is
     * enabled globally and for this section, with itemIndex still including any placeholder
     * offset.
     */
    protected void zoom() {
        Stop.StopSectionByLanguage section = getSection();
        if (section != null && section.type == 2) {
            AMVideoPlayerActivity.start(getContext(), section);
        } else if (section != null && AMConfig.isImageZoomEnabled() && enableZoom) {
            StopActivity.startZooming(getContext(), stop, sectionIndex, itemIndex);
        }
    }

    /**
     * Returns null when there is no stop, no language entry, or an index out of range, including
     * the reset value -1.
     */
    protected synchronized Stop.StopSectionByLanguage getSection() {
        Stop.StopSectionByLanguage result = null;
        if (stop != null) {
            Stop.StopByLanguage i18n = Util.byLanguage(stop.i18n);
            if (i18n != null && sectionIndex >= 0 && sectionIndex < i18n.sections.size()) {
                result = i18n.sections.get(sectionIndex);
            }
        }
        return result;
    }

    public Stop.StopByLanguage getStopByLanguage() {
        return stop != null ? Util.byLanguage(stop.i18n) : null;
    }

    /**
     * A stop is a photo point only when its type equals "photo_point" exactly.
     */
    public boolean isPhotoPointStop() {
        return stop != null && !TextUtils.isEmpty(stop.stop_type) && stop.stop_type.equals("photo_point");
    }

    /**
     * A photo point stop also needs a positive stop-level image_id before the spinner can show
     * that image.
     */
    public boolean isPhotoPointStopImageAvailable() {
        boolean isPhotoPointStop = isPhotoPointStop();
        Stop.StopByLanguage i18n = getStopByLanguage();
        return isPhotoPointStop && i18n != null && i18n.image_id > 0;
    }

    /**
     * Returns the styled description of the image, or null for a missing section or an index out
     * of range.
     */
    protected CharSequence getImageCredit(int index) {
        CharSequence result = null;
        Stop.StopSectionByLanguage section = getSection();
        if (section != null && index >= 0 && index < section.images.size()) {
            result = htmlLight(section.images.get(index).description);
        }
        return result;
    }

    /* InfiniteSpinner.Delegate implementation */

    private int getItemCount(){
        // A type 2 section has one item; an image section has one per image, plus one for a
        // placeholder; with no section, a photo point image gives one item. For example, 3 images
        // with a placeholder give 4, and null images give 0.
        int itemCount = 0;
        Stop.StopSectionByLanguage section = getSection();
        if (section != null) {
            if (section.type == 2) {
                itemCount = 1;
            } else if (section.images != null) {
                itemCount = section.images.size();
                itemCount += (hasSlideshowPlaceholder() ? 1 : 0);
            }
        } else {
            boolean isPhotoPointStopImageAvailable = isPhotoPointStopImageAvailable();
            if(isPhotoPointStopImageAvailable){
                itemCount++;
            }
        }
        return itemCount;
    }

    @Override
    public CharSequence getSpinnerItemContentDescription(InfiniteSpinner spinner, int index) {
        return getImageContentDescription(index);
    }

    @Override
    public String getSpinnerLabelXOfYString(InfiniteSpinner spinner) {
        // An empty string; this delegate provides no "X of Y" label.
        return "";
    }

    @Override
    public int getSpinnerItemCount(InfiniteSpinner spinner) {
        return getItemCount();
    }

    /**
     * Builds the accessibility label, "<image label>, <title>", when the image has a title, and
     * just the label otherwise; the US locale fixes formatting.
     */
    private String getImageContentDescription(int index){
        String result = getResources().getString(R.string.ACCESSIBILITY_IMAGE);
        Stop.StopSectionByLanguage section = getSection();
        if (section != null && index >=0 && index < section.images.size()) {
            String imageTitle = section.images.get(index).title;
            result = TextUtils.isEmpty(imageTitle) ? result : String.format(Locale.US, "%s, %s", getResources().getString(R.string.ACCESSIBILITY_IMAGE), imageTitle);
        }
        return result;
    }

    /**
     * Type 2 sections use the secondary media, image sections use the image at that index, and a
     * stop without a section uses its photo point image; 0 means no image.
     */
    private long getImageFileId(int index) {
        long result = 0;
        Stop.StopSectionByLanguage section = getSection();
        if (section != null) {
            if (section.type == 2) {
                result = section.secondary_media;
            } else if (index >= 0 && index < section.images.size()) {
                result = section.images.get(index).image_id;
            }
        } else {
            boolean isPhotoPointStopImageAvailable = isPhotoPointStopImageAvailable();
            if (isPhotoPointStopImageAvailable) {
                Stop.StopByLanguage i18n = getStopByLanguage();
                result = i18n.image_id;
            }
        }
        return result;
    }

    /**
     * Follows the same choices as getImageFileId but resolves them to a File; null means there is
     * nothing to show.
     */
    private File getImageFile(int index) {
        File result = null;
        Stop.StopSectionByLanguage section = getSection();
        if (section != null) {
            if (section.type == 2) {
                if (section.secondary_media != 0) {
                    result = Datastore.getFile(section.secondary_media);
                }
            } else if (index >= 0 && index < section.images.size()) {
                result = Datastore.getFile(section.images.get(index).image_id);
            }
        } else {
            if (isPhotoPointStopImageAvailable()) {
                Stop.StopByLanguage i18n = getStopByLanguage();
                result = Datastore.getFile(i18n.image_id);
            }
        }
        return result;
    }

    /**
     * A placeholder is needed only for a timed slideshow whose first image starts after second 0.
     */
    private boolean hasSlideshowPlaceholder() {
        Stop.StopSectionByLanguage section = getSection();
        return section != null
                && section.hasTimedSlideshow()
                && section.images != null
                && section.images.size() > 0
                && section.images.get(0).getTime() > 0;
    }

    @Override
    public View getSpinnerItemView(final InfiniteSpinner spinner, int index) {
        View result;
        Stop.StopSectionByLanguage section = getSection();
        if (section == null && !isPhotoPointStopImageAvailable()) {
            result = new View(getContext());
        } else {
            long imageIndex = -1;
            if (section != null) {
                if (section.type == 2) {
                    if (section.secondary_media != 0) {
                        // there is a secondary image for the fallback background
                        imageIndex = section.secondary_media;
                    } else {
                        return new PlaceholderView(getContext());
                    }
                } else {
                    imageIndex = index;
                    if (hasSlideshowPlaceholder()) {
                        if (index==0){
                            // the first item is the placeholder view
                            return new PlaceholderView(getContext());
                        }else{
                            // skip past the placeholder
                            imageIndex--;
                        }
                    }
                }
            } else if (isPhotoPointStopImageAvailable()) {
                imageIndex = 0;
            }

            if (imageIndex == -1) {
                result = new View(getContext());
            } else {
                // A missing file record gives an empty view; a file that is not on disk yet is
                // downloaded into the image view.
                File file = getImageFile((int) imageIndex);
                if (file == null) {
                    result = new View(getContext());
                } else {
                    FileImageView imageView = new FileImageView(getContext());
                    result = imageView;
                    imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

                    if (file.exists()) {
                        imageView.setFile(file);
                    } else {
                        ImageDownloader downloader = new ImageDownloader(getImageFileId((int) imageIndex), imageView);
                        downloader.start();
                    }
                    // Tapping an image opens zoom for the current item.
                    imageView.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            zoom();
                        }
                    });
                }
            }
        }
        return result;
    }

    /**
     * Marks a pagination dot; indexes past the last dot are ignored.
     */
    private void setPageSelected(int index, boolean selected) {
        ViewGroup pager = (ViewGroup) findViewById(R.id.media_control_pagination);
        if (pager.getChildCount() > index) {
            pager.getChildAt(index).setSelected(selected);
        }
    }

    @Override
    public void onSpinnerItemDeselected(InfiniteSpinner spinner, int index, View view) {
        // The dot of the item the spinner left is cleared.
        setPageSelected(index, false);
    }

    @Override
    public void onSpinnerItemSelected(InfiniteSpinner spinner, int index, View view) {
        // Selection updates the credit text and zoom index, then lights the matching dot.
        updateImageIndex(index);
        setPageSelected(index, true);
    }

    /* end of infinitespinner delegate overrides */

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // After layout, when the spinner's height differs from the target and no animation runs,
        // it slides by the difference over 200 ms and takes the new height when it ends. For
        // example, with a height of 300 and a target of 400, it moves down 100 px first.
        super.onLayout(changed, left, top, right, bottom);

        final ViewGroup spinner = (ViewGroup) findViewById(R.id.media_spinner);
        final ViewGroup.LayoutParams lp = spinner.getLayoutParams();

        if (lp.height != spinnerHeight && spinner.getAnimation() == null) {
            Animation animation = new TranslateAnimation(0, 0, 0, spinnerHeight - lp.height);
            animation.setDuration(200);
            animation.setInterpolator(new AccelerateInterpolator());
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The height is set only at the end, so the layout changes once instead of on
                    // every frame.
                    lp.height = spinnerHeight;
                    spinner.setLayoutParams(lp);
                    spinner.clearAnimation();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            spinner.startAnimation(animation);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Zero measure specs skip the sizing and go straight to the normal measure.
        if (widthMeasureSpec != 0 && heightMeasureSpec != 0) {
            final ViewGroup.LayoutParams lp = findViewById(R.id.media_spinner).getLayoutParams();
            int neededSpinnerHeight = 0;

            File file = getImageFile(0);
            if (file != null) {
                BitmapFactory.Options opt = new BitmapFactory.Options();
                opt.inJustDecodeBounds = true;
                // With inJustDecodeBounds only the image's width and height are read, without
                // decoding its pixels.
                BitmapFactory.decodeFile(file.getAbsolutePath(), opt);

                int edgeWeight = getResources().getInteger(R.integer.stop_section_view_edge_weight);
                int middleWeight = getResources().getInteger(R.integer.stop_section_view_middle_weight);
                // The image gets the middle share of the width. With edge weight 1, middle weight
                // 4 and a width of 1200, maxWidth is 4 * 1200 / 6 = 800.
                int maxWidth = (middleWeight * MeasureSpec.getSize(widthMeasureSpec)) / (2 * edgeWeight + middleWeight);

                // Limit the height of the image to 50% of the available view port
                int maxHeight = (int) ((MeasureSpec.getSize(heightMeasureSpec) - getPaddingTop() - getPaddingBottom()) * 0.5);

                Point size;
                // The image's own size is used only when the file exists and resizing is still
                // allowed; otherwise the box is maxWidth by maxHeight, so a 1000 px tall view with
                // no padding gives 500.
                if (file.exists() && shouldResizeAfterDownload) {
                    size = TristanImageView.getStretchedSize(opt.outWidth, opt.outHeight,
                            maxWidth, maxHeight, 1.0f, true);
                } else {
                    // Without a usable image size, take the maximum size.
                    size = new Point(maxWidth, maxHeight);
                }

                // In a multi-item section whose first image is still missing, later passes keep
                // the maximum box, so the spinner does not jump when the download finishes.
                if (getItemCount() > 1 && !file.exists()) {
                    shouldResizeAfterDownload = false;
                }

                if (size.y > neededSpinnerHeight) {
                    neededSpinnerHeight = size.y;
                }
            }
            // The layout height is set directly only while it is not yet positive; later changes
            // go through the onLayout animation via spinnerHeight.
            if (lp.height <= 0) {
                lp.height = neededSpinnerHeight;
            }
            spinnerHeight = neededSpinnerHeight;
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onAttachedToWindow() {
        // The audio listener is registered only while attached, so a detached view gets no player
        // callbacks.
        super.onAttachedToWindow();
        AudioController.get().addListener(this);
        isAudioListenerAdded = true;
    }

    @Override
    protected void onDetachedFromWindow() {
        // Detaching removes the listener and cancels any duration lookup still running.
        super.onDetachedFromWindow();

        AudioController.get().removeListener(this);
        isAudioListenerAdded = false;

        if (getDurationBackgroundTask != null) {
            getDurationBackgroundTask.cancel(true);
        }

        getDurationBackgroundTask = null;
    }

    /**
     * Lets callers mark playback as already started, so auto-play does not restart it on the next
     * pause.
     */
    public void setAudioAutoPlayed(boolean played) {
        isAudioAutoPlayed = played;
    }

    public void setFlurryStarted(boolean started) {
        flurryStarted = started;
    }

    /**
     * Starts video for type 2 sections and, if requested, the audio player when it is idle. When
     * the view is detached, no STARTED event reaches it, so the analytics session is opened here.
     */
    public void play(boolean includeAudio) {
        playVideo();
        if (includeAudio) {
            AudioController ac = AudioController.get();
            if (!ac.isPlaying()) {
                ac.startPlayer();
                findViewById(R.id.player_playpause).setContentDescription(getResources().getString(R.string.LABEL_PAUSE));

                if (ac.isLoaded() && !isAudioListenerAdded) { //Log flurry only if the audio is surely loaded
                    flurryLogEvent();
                }
            }
        }
    }

    /**
     * Any manual toggle counts as auto-played, so a later PAUSED event closes the session instead
     * of restarting playback.
     */
    public void playPause() {
        isAudioAutoPlayed = true;
        playVideo();
        AudioController ac = AudioController.get();
        if (ac.isPlaying()) {
            ac.pause();
            findViewById(R.id.player_playpause).setContentDescription(getResources().getString(R.string.LABEL_PLAY));
        } else {
            ac.startPlayer();
            findViewById(R.id.player_playpause).setContentDescription(getResources().getString(R.string.LABEL_PAUSE));
        }
    }

    /**
     * Launches the video player only when the current section is of type 2; otherwise nothing
     * happens.
     */
    public void playVideo() {
        if (stop != null) {
            Stop.StopByLanguage i18n = Util.byLanguage(stop.i18n);
            if (i18n != null && sectionIndex >= 0 && sectionIndex < i18n.sections.size()) {
                Stop.StopSectionByLanguage section = i18n.sections.get(sectionIndex);
                if (section.type == 2) {
                    AMVideoPlayerActivity.start(getContext(), section);
                }
            }
        }
    }

    /**
     * True only when the current section exists and is of type 2.
     */
    public boolean isVideoStop() {
        boolean result = false;
        if (stop != null) {
            Stop.StopByLanguage i18n = Util.byLanguage(stop.i18n);
            if (i18n != null && sectionIndex >= 0 && sectionIndex < i18n.sections.size()) {
                Stop.StopSectionByLanguage section = i18n.sections.get(sectionIndex);
                if (section.type == 2) {
                    result = true;
                }
            }
        }
        return result;
    }

    @Override
    public void onAudioEvent(AudioController.Event event) {
        // STARTED opens an analytics session; STOPPED, FINISHED and UNLOADED close it.
        switch (event) {
            case STARTED:
                flurryLogEvent();
                break;

            case STOPPED:
            case FINISHED:
            case UNLOADED:
                flurryEndTimedEvent();
                break;

            case PAUSED:
                // With auto play enabled, the first pause starts playback once
                if (AMConfig.isStopAudioAutoPlayEnabled() && !isAudioAutoPlayed) {
                    isAudioAutoPlayed = true;
                    play(true);
                } else{
                    flurryEndTimedEvent();
                }
                break;
        }
        // The player UI refreshes after every event type.
        postUpdatePlayerUIFromAudio();
    }

    /**
     * Opening a session records the current duration; it is a no-op while a session is already
     * open.
     */
    private void flurryLogEvent() {
        if (!flurryStarted) {
            lastAudioDuration = AudioController.get().getDuration();
            flurryStarted = true;
        }
    }

    /**
     * Logs the play event and always closes the session. For a 37000 ms play time and a 120000 ms
     * duration, the increment is "30-40s" and 37000 * 100 / 120000 = 30 gives "20-30%".
     */
    private void flurryEndTimedEvent() {
        if (flurryStarted) {
            AudioController audioController = AudioController.get();
            // A positive last position from updatePlayerUI is preferred to the controller's
            // current one.
            int playTime = (lastAudioPosition > 0) ? lastAudioPosition : audioController.getCurrentPosition();
            int duration = (lastAudioDuration == 0) ? audioController.getDuration() : lastAudioDuration;
            ImmutableMap<String, String> params = new ImmutableMap.Builder<String, String>()
                    .put(Flurry.FLURRY_EVENT_MEDIA_FILE_PARAM_ID, "" + loadedFileID)
                    .put(Flurry.FLURRY_EVENT_MEDIA_FILE_PARAM_NAME, loadedFileName)
                    .put(Flurry.FLURRY_EVENT_MEDIA_FILE_PARAM_LANGUAGE, Datastore.get_language())
                    .put(Flurry.FLURRY_EVENT_MEDIA_FILE_PARAM_TYPE, Flurry.MediaTypes.Audio.toString())
                    .put(Flurry.FLURRY_EVENT_MEDIA_FILE_PARAM_PLAY_TIME, ((TextView) findViewById(R.id.player_time_elapsed)).getText().toString())
                    .put(Flurry.FLURRY_EVENT_MEDIA_FILE_PARAM_DURATION, timeString((lastAudioDuration == 0) ? audioController.getDuration() : lastAudioDuration))
                    .put(Flurry.FLURRY_EVENT_MEDIA_FILE_PARAM_REACHED_INCREMENT, formatReachedString(playTime, false))
                    .put(Flurry.FLURRY_EVENT_MEDIA_FILE_PARAM_REACHED_PERCENTAGE,
                            formatReachedString(duration > 0 ? playTime * 100 / duration : 0, true)
                    ).build();
            // The play time parameter is the elapsed label's text, while the buckets use playTime.
            FlurryAgent.logEvent(Flurry.FLURRY_EVENT_PLAY_MEDIA_FILE, params);
        }
        flurryStarted = false;
    }

    @Override
    public void onAudioPositionUpdate(int position, int duration) {
        // The callback's arguments are not used; the posted runnable reads fresh values from the
        // controller.
        postUpdatePlayerUIFromAudio();
    }

    protected void postUpdatePlayerUIFromAudio() {
        // The refresh runs later from the view's message queue and reads the player state at that
        // moment.
        post(new Runnable() {
            @Override
            public void run() {
                AudioController audioController = AudioController.get();
                updatePlayerUI(
                        audioController.isPlaying(),
                        audioController.getCurrentPosition(),
                        audioController.getDuration());
            }
        });
    }

    /**
     * Updates the button, the labels, the seek bar and the slideshow. At 65000 ms of 180000 ms the
     * labels show "1:05" and "-1:55" and progress is 36; at position 0 the full duration shows
     * without a minus sign.
     */
    protected void updatePlayerUI(boolean playing, int position, int duration) {
        CheckableImageView playpause = (CheckableImageView) findViewById(R.id.player_playpause);
        playpause.setChecked(playing);
        playpause.setContentDescription(getResources().getString(playing ? R.string.LABEL_PAUSE : R.string.LABEL_PLAY));

        lastAudioPosition = position;
        ViewUtils.viewop(this, R.id.player_time_elapsed).setText(timeString(position));
        ViewUtils.viewop(this, R.id.player_time_remaining).setText(position == 0 ?
                timeString(duration) : "-" + timeString(duration - position));

        ((SeekBar) findViewById(R.id.player_seekbar)).setProgress(duration > 0 ? position * 100 / duration : 0);

        Stop.StopSectionByLanguage section = getSection();
        if (section != null && section.hasTimedSlideshow()) {
            // Shows the image with the latest start time not after the current second. With starts
            // at 0, 10 and 30, second 15 picks index 1; if none qualifies the index is -1, which
            // becomes the placeholder frame 0 when there is one.
            int seconds = position / 1000;
            Stop.StopSectionByLanguage_Images imageCurrent = null;
            int currentIndex = -1;
            for (int imageIdx=0; imageIdx < section.images.size(); imageIdx++){
                final Stop.StopSectionByLanguage_Images image = section.images.get(imageIdx);
                if(image.getTime() <= seconds && (imageCurrent == null || imageCurrent.getTime() < image.getTime())){
                    currentIndex = imageIdx;
                    imageCurrent = image;
                }
            }
            int targetIndex = currentIndex + (hasSlideshowPlaceholder() ? 1 : 0);
            // The animator changes only when the target differs, so repeated position updates
            // don't restart the frame.
            if (targetIndex != itemIndex) {
                updateImageIndex(targetIndex);
                ((ViewAnimator) findViewById(R.id.timed_slide)).setDisplayedChild(targetIndex);
            }
        }
    }

    /**
     * Formats milliseconds as minutes:seconds with no hour field: 125400 gives "2:05" and 3725000
     * gives "62:05".
     */
    public static String timeString(int ms) {
        int timeSeconds = ms / 1000;
        int seconds = timeSeconds % 60;
        int minutes = timeSeconds / 60;

        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }

    /**
     * Puts a value into a 10-wide bucket, in seconds or in percent. Exact positive multiples fall
     * into the lower bucket, so 20 gives "10-20" and 25 gives "20-30"; 0 gives "0-10".
     */
    public static String formatReachedString(int number, boolean percentage) {
        int timeSeconds = percentage ? number : number / 1000;

        int end;
        int start;
        int interval = 10;
        if (timeSeconds % interval == 0 && timeSeconds > 0) {
            end = timeSeconds / interval;
            start = end - 1;
        } else {
            start = timeSeconds / interval;
            end = start + 1;
        }

        return String.format(Locale.US, "%d-%d%s", start * interval, end * interval, percentage ? "%" : "s");
    }

    /**
     * A blank view of fixed height that fills the opening slot of a timed slideshow or stands in
     * for a missing video image.
     */
    private class PlaceholderView extends View {

        public PlaceholderView(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Takes the offered width unless the spec is UNSPECIFIED, in which case the width is
            // 0; the height always comes from a dimension resource.
            int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED ? 0 :
                    MeasureSpec.getSize(widthMeasureSpec);
            int height = getResources().getDimensionPixelSize(R.dimen.stop_section_placeholder_height);
            setMeasuredDimension(width, height);
        }
    }
}
