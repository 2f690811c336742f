/*
 * Renders one tour as a tappable row and moves it through purchase, download, in-progress and
 * completed states. The five-argument constructor inflates the layout and picks a starting status
 * from the tour's purchase need and the downloader's download set. update(Status) is the one place
 * that rewrites colours, visibility, title text, clickability and the downloaded flag. While
 * attached, the view listens to connectivity broadcasts, tour downloader progress and, for tours
 * that needed purchase at attach time, in-app product events; each of these leads back into
 * update. In editing mode a tap toggles selection and reports it to a selection delegate instead
 * of buying, downloading or starting the tour.
 */
package com.brisalio.acoustiguidemobile.views;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.ConnectivityManager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.flurry.android.FlurryAgent;
import com.google.common.collect.ImmutableMap;
import com.brisalio.acoustiguidemobile.R;
import com.brisalio.acoustiguidemobile.S;
import com.brisalio.acoustiguidemobile.activity.HomeActivity;
import com.brisalio.acoustiguidemobile.activity.TourActivity;
import com.brisalio.acoustiguidemobile.activity.TourIntroActivity;
import com.brisalio.acoustiguidemobile.controller.TourDownloadDelegate;
import com.brisalio.acoustiguidemobile.controller.TourSelectionDelegate;
import com.brisalio.acoustiguidemobile.data.AMInAppProduct;
import com.brisalio.acoustiguidemobile.data.Flurry;
import com.brisalio.acoustiguidemobile.data.TourData;
import com.brisalio.acoustiguidemobile.data.TourDownloader;
import com.brisalio.acoustiguidemobile.loader.AGMMessageDialog;
import com.brisalio.acoustiguidemobile.loader.GrowingBackgroundDialog;
import com.brisalio.acoustiguidemobile.theme.AMTheme;
import com.brisalio.acoustiguidemobile.theme.Theme;
import com.brisalio.acoustiguidemobile.theme.Theme.Themable;
import com.brisalio.acoustiguidemobile.theme.ThemedImageView;
import com.brisalio.acoustiguidemobile.theme.ThemedTextView;
import com.brisalio.acoustiguidemobile.views.TourDownloadIndicatorWithLabel.Status;
import com.brisalio.acoustiguidemobile.views.TourDownloadIndicatorWithLabel.Type;
import com.brisalio.autour.AutourApp;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.Tour;
import com.brisalio.autour.dialogs.DialogListener;
import com.brisalio.autour.dialogs.IAutourDialog;
import com.brisalio.network.DownloadSet;
import com.brisalio.network.WebConnectionManager;
import com.brisalio.util.InAppProduct;
import com.brisalio.util.Platform;
import com.brisalio.util.StringUtils;
import com.brisalio.util.Util;

import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;

public class TourIntroTourButton extends FrameLayout implements View.OnClickListener, TourDownloader.Listener,
        InAppProduct.Delegate {
    /**
     * Assigned only by the five-argument constructor; the two inflation constructors leave it null
     * and never build the layout.
     */
    private Tour tour;
    /**
     * Byte size of the pending download, stored by initDownloadLayout when the download set is
     * incomplete.
     */
    private long size = 0;
    /**
     * True when the tour content is local; every update() call outside editing mode rewrites it,
     * and markAsDeleted clears it.
     */
    private boolean downloaded = false;
    /**
     * Colour from TourData, used to tint the arrow, the download indicator, the progress fill, the
     * size label and the frame stroke outside manage mode.
     */
    private int tourColor;
    private String language;
    private SeekBar progressBar;
    private ThemedTextView downloadSize;
    /**
     * TYPE_MANAGE uses theme colours instead of the tour colour, shows the tour title, and does
     * nothing on tap once the tour is downloaded.
     */
    private Type type = Type.TYPE_INTRO;
    private TourIntroActivity activity = null;
    protected String themeScreen = "";
    /**
     * While true, taps toggle selection and update() records the status without touching any view.
     */
    private boolean isEditing = false;

    private TourDownloadDelegate delegate = null;
    private TourSelectionDelegate selectionDelegate = null;

    /**
     * Last status given to update(); it is replayed on connectivity broadcasts and when editing
     * ends.
     */
    private Status currentStatus = Status.DOWNLOAD_NEEDED;
    /**
     * Created anew on each attach and unregistered on detach.
     */
    private BroadcastReceiver networkStateReceiver = null;
    /**
     * Product for this tour or for the unlock-all bundle; assigned only in initLayout, and only
     * when purchase was needed at construction.
     */
    private InAppProduct product = null;
    /**
     * When true, the row sells the unlock-all product instead of this tour's product and hides
     * itself once a purchase makes download possible.
     */
    private boolean isUnlockAll = false;

    /**
     * Inflation constructor; it casts the context only when its simple class name matches, and
     * does not inflate the layout or set a tour.
     */
    public TourIntroTourButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if(context.getClass().getSimpleName().equals("TourIntroActivity")){
            activity = (TourIntroActivity) context;
        }
    }

    /**
     * Inflation constructor that casts the context directly; like the other inflation constructor
     * it never calls initLayout.
     */
    public TourIntroTourButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        activity = (TourIntroActivity) context;
    }

    /**
     * The only constructor that builds the layout and sets the tour.
     */
    public TourIntroTourButton(Context context, Tour tour, Type type, boolean isUnlockAll, String themeScreen) {
        super(context);
        if(context.getClass().getSimpleName().equals("TourIntroActivity")){
            activity = (TourIntroActivity) context;
        }
        this.tour = tour;
        this.tourColor = TourData.tourColorByTour(tour);
        // The language is read once here and used for every download set lookup, so a later
        // language change is not picked up by this row.
        this.language = Datastore.get_language();
        // initDownloadLayout trusts this flag over the download set's own state.
        this.downloaded = !TourData.isTourNeedDownload(tour);
        this.type = type;
        this.isUnlockAll = isUnlockAll;
        this.themeScreen = themeScreen;
        // Must come last because initLayout reads type, tourColor, themeScreen, isUnlockAll and
        // tour.
        initLayout();
    }

    /**
     * Inflates the row into this view, tints its parts, then shows either the price (purchase
     * needed) or the download state.
     */
    private void initLayout() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.tour_download_button, this);

        // Runs right after inflation, before the themed children are queried for colours below.
        Theme.setThemeScreen(this, this.themeScreen);

        /* Tint the arrow image with the tour colour */
        ImageView arrow = (ImageView) findViewById(R.id.next_indicator);
        arrow.setColorFilter(tourColor, PorterDuff.Mode.MULTIPLY);

        // In manage mode the progress fill takes the themed colour of the progress background
        // view; otherwise it takes the tour colour.
        ColorDrawable seekBarColor = new ColorDrawable(type == Type.TYPE_MANAGE ? ((ThemedImageView)findViewById(R.id.download_progress_bg)).getThemer().getThemable().color.get() : tourColor);
        // A horizontal ClipDrawable with left gravity shows a share of the fill that matches its
        // level, so SeekBar progress appears as a bar growing from the left.
        ClipDrawable clip = new ClipDrawable(seekBarColor, Gravity.LEFT, ClipDrawable.HORIZONTAL);
        progressBar = (SeekBar) findViewById(R.id.download_progress_bar);
        progressBar.setProgressDrawable(clip);

        // This label holds either the price text or the remaining download size, depending on the
        // state.
        downloadSize = (ThemedTextView) findViewById(R.id.button_text);
        if(type == Type.TYPE_MANAGE){
            ((ThemedTextView)findViewById(R.id.title)).getThemer().setId("tour_title");

            Themable themable = AMTheme.getCurrentTheme().getThemable(this.themeScreen, "download_info");
            ((ImageView) findViewById(R.id.download_indicator)).setColorFilter(themable.color.get(), PorterDuff.Mode.MULTIPLY);
        }
        else{
            ((ImageView) findViewById(R.id.download_indicator)).setColorFilter(tourColor, PorterDuff.Mode.MULTIPLY);
            downloadSize.setTextColor(tourColor);
        }

        // The stroke is computed here while currentStatus is still the default DOWNLOAD_NEEDED;
        // the update() calls below compute it again.
        updateButtonBackground(false);
        if (isTourNeedPurchase()) {
            // The unlock-all product when isUnlockAll is set, otherwise the tour's own product ID.
            this.product = InAppProduct.fromID(isUnlockAll ? AMInAppProduct.unlockAllProductID : TourData.getTourProductID(tour));
            // The price text can be empty at this point; onIAPStatusUpdate writes it once it is
            // non-empty.
            this.downloadSize.setText(this.product.getPriceText());
            update(Status.PURCHASE_NEEDED);
        } else {
            initDownloadLayout();
        }
        // The listener sits on the inner container, so setClickable(false) on that container
        // during a download blocks taps.
        findViewById(R.id.container).setOnClickListener(this);
        HomeActivity.reverseLayoutIfRTL((LinearLayout)findViewById(R.id.container));
    }

    /**
     * Public so onIAPStatusUpdate can switch a row from price to download state after a purchase;
     * it clears the price text first.
     */
    public void initDownloadLayout() {
        this.downloadSize.setText(null);
        final DownloadSet downloadSet = AutourApp.getTourDownloader().getDownloadSet(tour.uid, language);
        // A missing download set, or a tour already marked downloaded, is treated as complete.
        if (downloadSet == null || this.downloaded) {
            update(Status.DOWNLOAD_COMPLETED);
        } else {
            if (downloadSet.isDownloadComplete()) {
                update(Status.DOWNLOAD_COMPLETED);
            } else {
                this.size = downloadSet.getDownloadSize();
                this.downloadSize.setText(formatDownloadSize(this.size, true));
                // A maximum of 1000 makes progress per-mille, matching the ratio times 1000 in
                // onTourDownloadStateUpdated.
                this.progressBar.setMax(1000);
                update(Status.DOWNLOAD_NEEDED);
            }
        }
    }

    public boolean hasNetworkConnectivity() {
        return WebConnectionManager.hasNetworkConnection();
    }

    public boolean isTourNeedPurchase() {
        return TourData.isTourNeedPurchase(this.tour);
    }

    /**
     * A size of 0 returns null, which clears the label. Example: 5,242,880 bytes is 5120 KB, which
     * is at least 1024, so it becomes 5.0 with the megabyte unit and shows as "5". 512,000 bytes
     * is 500 KB and stays in kilobytes as "500". 1,887,437 bytes is about 1.8 MB, and the
     * no-decimal format rounds it to "2".
     */
    public CharSequence formatDownloadSize(long size, boolean localized) {
        CharSequence res = null;
        if (size != 0) {
            float kbsize = size / 1024f;
            float sizeVal = 0;
            String unit = "";
            // The unit switch is decided on the KB value: anything below 1024 KB stays in
            // kilobytes.
            sizeVal = (kbsize < 1024f) ? kbsize : (kbsize / 1024f);
            unit = kbsize < 1024f ? S.KILOBYTES() : S.MEGABYTES();

            Locale l = StringUtils.getNumberDisplayLocale();
            String sizeNumStr = String.format(l, "%1.0f", sizeVal);
            Themable mb = AMTheme.getCurrentTheme().getThemable(this.themeScreen, "download_info_text");
            Themable kb = AMTheme.getCurrentTheme().getThemable(this.themeScreen, "download_info_text_downloading_kbmb");
            SpannableString ss1 = new SpannableString(sizeNumStr);
            ss1.setSpan(new AbsoluteSizeSpan(mb.text.getSizeInPx(getContext())), 0, sizeNumStr.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            SpannableString ss2 = new SpannableString(unit);
            ss2.setSpan(new AbsoluteSizeSpan(kb.text.getSizeInPx(getContext())), 0, unit.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            // In the localized form the number and the unit each get their own absolute text size,
            // taken from the two themables.
            res = TextUtils.concat(ss1, ss2);

            // The non-localized form is a plain string such as "5MB", built for String.format in
            // the dialog messages. The span building above still runs first.
            if (!localized) {
                res = String.format(l, "%1.0f%s", sizeVal, unit);
            }
        }
        return res;
    }

    /**
     * Clears only the flag; the views keep their look until the next update() call. Returns the
     * row's tour.
     */
    public Tour markAsDeleted(){
        downloaded = false;
        return tour;
    }

    /**
     * On entry, rows that need purchase or are not downloaded are hidden, and downloaded rows swap
     * the arrow for the edit indicator. On exit, the row is shown again and redrawn. A selected
     * row shows DOWNLOAD_WAITING, with its spinner; any other row shows its last status. Then the
     * selection is cleared.
     */
    public void setEditing(boolean isEditing){
        // Must be set before the update() call below, because update() leaves the views alone
        // while editing is on.
        this.isEditing = isEditing;
        final DownloadSet downloadSet = AutourApp.getTourDownloader().getDownloadSet(tour.uid, language);

        if(isEditing){

            // A row stays visible in editing only if it needs no purchase and either its download
            // set is complete or it is marked downloaded.
            if(isTourNeedPurchase() || ((downloadSet == null || !downloadSet.isDownloadComplete()) && !downloaded)){
                this.setVisibility(View.GONE);
            }
            else{
                this.setVisibility(View.VISIBLE);
                findViewById(R.id.next_indicator).setVisibility(View.GONE);
                findViewById(R.id.edit_indicator).setVisibility(View.VISIBLE);
            }
        }
        else{
            this.setVisibility(View.VISIBLE);
            findViewById(R.id.edit_indicator).setVisibility(View.GONE);

            // isSelected() is read here before the line below clears it.
            update(isSelected() ? Status.DOWNLOAD_WAITING : currentStatus);

            findViewById(R.id.edit_indicator).setSelected(false);
            this.setSelected(false);
        }
    }

    @Override
    public void onClick(View v) {

        if(this.isEditing){
            // Flips the selection, mirrors it on the edit indicator, and reports it to the
            // selection delegate if one is set.
            boolean isSelectedNow = !isSelected();
            findViewById(R.id.edit_indicator).setSelected(isSelectedNow);
            setSelected(isSelectedNow);

            if(selectionDelegate != null){
                if(isSelectedNow){
                    selectionDelegate.tourSelected(tour);
                }
                else{
                    selectionDelegate.tourUnselected(tour);
                }
            }
        }
        else if (isTourNeedPurchase()) {
            // Shows the spinner before the purchase flow starts; this path casts the context to
            // Activity.
            update(Status.PURCHASE_WAITING);
            product.initiatePurchase((Activity) this.getContext());
        } else {
            final DownloadSet downloadSet = AutourApp.getTourDownloader().getDownloadSet(tour.uid, language);
            // Starts TourActivity with the tour uid under "tourid". In manage mode a downloaded
            // row ignores the tap.
            if (this.downloaded) {
                if (type != Type.TYPE_MANAGE) {
                    // start tour
                    Intent intent = new Intent(getContext(), TourActivity.class);
                    intent.putExtra("tourid", this.tour.uid);
                    getContext().startActivity(intent);
                }
            } else if (downloadSet != null) {
                if(hasNetworkConnectivity()){
                    AGMMessageDialog dialog = new AGMMessageDialog(new DialogListener() {

                        @Override
                        public void dialogWasDismissed(IAutourDialog dialog) {
                            // Index 0 is the first button, LABEL_YES; any other choice only closes
                            // the dialog.
                            if (((AGMMessageDialog) dialog).getSelectedButton() == 0) {
                                progressBar.setMax(1000);
                                update(Status.DOWNLOAD_IN_PROGRESS);
                                // Queuing is posted to the view's message queue, so it runs after
                                // this dismiss callback returns and the row already shows
                                // progress.
                                TourIntroTourButton.this.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        downloadSet.queueDownloads();
                                    }
                                });
                            }
                            // Runs for both buttons.
                            GrowingBackgroundDialog.destroy();
                        }
                    }, "confirm-download", S.DIALOG_TOUR_DOWNLOAD(), String
                            .format(S.DOWNLOAD_CONFIRM(), formatDownloadSize(downloadSet.getDownloadSize(), false)),
                            S.LABEL_YES(), S.LABEL_NO());
                    dialog.show();
                } else{
                    // Offline: an information dialog with one OK button; nothing is queued.
                    AGMMessageDialog dialog = new AGMMessageDialog(new DialogListener() {

                        @Override
                        public void dialogWasDismissed(IAutourDialog dialog) {
                            GrowingBackgroundDialog.destroy();
                        }
                    }, "confirm-network", S.DOWNLOAD_FAILED_NO_CONNECTION_TITLE(), String
                            .format(S.DOWNLOAD_FAILED_NO_CONNECTION_MESSAGE(), formatDownloadSize(downloadSet.getDownloadSize(), false)),
                            S.LABEL_OK());
                    dialog.show();
                }
            }
        }
    }

    /**
     * Reverses the three registrations made in onAttachedToWindow.
     */
    @Override
    protected void onDetachedFromWindow() {
        AutourApp.getTourDownloader().removeListener(this);
        InAppProduct.unregisterDelegate(this);
        getContext().unregisterReceiver(networkStateReceiver);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Both the platform connectivity action and the app's "noConnectivity" action replay the
        // current status, so colours and the stroke follow the connection state.
        this.networkStateReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                update(currentStatus);
            }
        };
        IntentFilter f = new IntentFilter();
        f.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        f.addAction("noConnectivity");
        getContext().registerReceiver(networkStateReceiver, f);
        AutourApp.getTourDownloader().addListener(this);
        // The purchase delegate is registered only if the tour still needs purchase at attach
        // time.
        if (TourData.isTourNeedPurchase(tour)) {
            InAppProduct.registerDelegate(this);
        }
    }

    /**
     * Switches to DOWNLOAD_IN_PROGRESS only while the container is still clickable, which means
     * not already in progress, and the progress is strictly between 0 and the maximum. With a
     * maximum of 1000, a value of 350 triggers the switch, but 0 or 1000 does not. A null size
     * text clears the label.
     */
    private void updateProgressBar(int progress, CharSequence sizeStr) {
        if (findViewById(R.id.container).isClickable() && progress > 0 && progress < progressBar.getMax()) {
            update(Status.DOWNLOAD_IN_PROGRESS);
        }
        progressBar.setProgress(progress);
        downloadSize.setText(sizeStr);
    }

    /**
     * Title priority: manage mode shows the localized tour title with a directional mark; then a
     * downloaded tour, then a purchase (unlock-all with the count of all product IDs, or this
     * tour), and finally the download prompt.
     */
    protected void updateText() {
        if (type == Type.TYPE_MANAGE) {
            Tour.TourByLanguage t = Util.byLanguage(tour.i18n);
            ((ThemedTextView) findViewById(R.id.title)).setHtml(StringUtils.stringWithDirectionalMark(t.title).toString());
        } else if (this.downloaded) {
            ((ThemedTextView) findViewById(R.id.title)).setText(S.LABEL_TAKE_THE_TOUR());
        } else if (isTourNeedPurchase()) {
            ((ThemedTextView) findViewById(R.id.title)).setText(this.isUnlockAll ? String
                    .format(S.LABEL_UNLOCK_ALL_TOURS(), TourData.allProductIDs().size()) : S
                    .LABEL_UNLOCK_THIS_TOUR());
        } else {
            ((ThemedTextView) findViewById(R.id.title)).setText(S.LABEL_DOWNLOAD_THIS_TOUR());
        }
    }

    /**
     * True only when the tour needs purchase, a product exists and its price text is empty; this
     * drives the disconnected colours.
     */
    public boolean isPriceUnAvailable() {
        return tour != null && TourData.isTourNeedPurchase(tour) && product != null && TextUtils.isEmpty(product.getPriceText());
    }

    /**
     * A transparent background removes the frame entirely. Otherwise the frame fill is made
     * transparent and a 1dp stroke is chosen: the "on" colour while a purchase is waiting or
     * disabled; the theme colour (manage mode) or tour colour when connected and the price is
     * known; and the disconnected colour in every other case.
     */
    private void updateButtonBackground(boolean transparent) {
        View v = findViewById(R.id.button_container);
        if (transparent) {
            v.setBackgroundResource(0);
        } else {
            v.setBackgroundResource(R.drawable.tour_download_button);
            final LayerDrawable bgDrawable = (LayerDrawable) v.getBackground();
            final GradientDrawable shape = (GradientDrawable) bgDrawable.findDrawableByLayerId(R.id.download_button_frame);
            shape.setColor(getResources().getColor(R.color.transparent));
            Themable disconnectedThemable = AMTheme.getCurrentTheme().getThemable(this.themeScreen, "download_info_disconnected");
            if (type == Type.TYPE_MANAGE) {

                Themable themable = AMTheme.getCurrentTheme().getThemable(this.themeScreen, "download_info");

                shape.setStroke(Platform.pxFromDp(1.f, getContext()), currentStatus == Status.PURCHASE_WAITING
                        || currentStatus == Status.PURCHASE_DISABLED ? downloadSize.getThemeOnColor().intValue() : (hasNetworkConnectivity() && !isPriceUnAvailable() ? themable
                        .color.get() : disconnectedThemable.color.get()));
            } else {
                shape.setStroke(Platform.pxFromDp(1.f, getContext()), currentStatus == Status.PURCHASE_WAITING
                        || currentStatus == Status.PURCHASE_DISABLED ? downloadSize.getThemeOnColor().intValue() : (hasNetworkConnectivity()
                        && !isPriceUnAvailable() ? tourColor : disconnectedThemable.color.get()));
            }
        }
    }

    public void setDelegate(TourDownloadDelegate delegate) {
        this.delegate = delegate;
    }

    public void setSelectionDelegate(TourSelectionDelegate delegate) {
        this.selectionDelegate = delegate;
    }

    /**
     * Each branch sets the downloaded flag, the title colour, the visibility of the progress bar,
     * button frame, indicator, arrow and spinner, and whether the container is clickable. The
     * status is recorded even while editing.
     */
    protected void update(Status status) {
        currentStatus = status;

        if(!isEditing){
            ThemedTextView t = (ThemedTextView) findViewById(R.id.title);
            // Completed: the arrow appears only outside manage mode, and the download delegate is
            // told the tour is downloaded.
            if (status == Status.DOWNLOAD_COMPLETED) {
                this.downloaded = true;
                t.setTextColor(t.getThemeColor());
                updateText();
                this.downloadSize.setTextColor(type == Type.TYPE_MANAGE ? this.downloadSize.getThemeColor() : tourColor);
                findViewById(R.id.progress_bar_container).setVisibility(View.INVISIBLE);
                findViewById(R.id.button_container).setVisibility(View.GONE);
                findViewById(R.id.download_indicator).setVisibility(View.GONE);
                updateButtonBackground(false);
                if (type != Type.TYPE_MANAGE) {
                    findViewById(R.id.next_indicator).setVisibility(View.VISIBLE);
                }
                findViewById(R.id.spinner).setVisibility(View.GONE);
                findViewById(R.id.container).setClickable(true);
                if (this.delegate != null) {
                    this.delegate.tourDownloaded();
                }

            } else if (status == Status.DOWNLOAD_IN_PROGRESS) {
                // The size-changed delegate is called on every in-progress update, which happens
                // on each progress event. The title shows the downloading label except in manage
                // mode, and the container stops taking taps.
                if (this.delegate != null) {
                    this.delegate.tourDownloadSizeChanged();
                }
                this.downloaded = false;
                t.setTextColor(t.getThemeOnColor());
                if (type != Type.TYPE_MANAGE) {
                    ((ThemedTextView) findViewById(R.id.title)).setText(S.TOUR_DOWNLOADING());
                }
                this.downloadSize.setTextColor(this.downloadSize.getThemeOnColor());
                findViewById(R.id.progress_bar_container).setVisibility(View.VISIBLE);
                findViewById(R.id.button_container).setVisibility(View.VISIBLE);
                updateButtonBackground(true);
                findViewById(R.id.download_indicator).setVisibility(View.GONE);
                findViewById(R.id.next_indicator).setVisibility(View.GONE);
                findViewById(R.id.spinner).setVisibility(View.GONE);
                findViewById(R.id.container).setClickable(false);
            } else if (status == Status.DOWNLOAD_WAITING) {
                this.downloaded = false;
                t.setTextColor(t.getThemeColor());
                updateText();
                this.downloadSize.setTextColor(type == Type.TYPE_MANAGE ? this.downloadSize.getThemeColor() : tourColor);
                findViewById(R.id.progress_bar_container).setVisibility(View.INVISIBLE);
                findViewById(R.id.button_container).setVisibility(View.VISIBLE);
                updateButtonBackground(false);
                findViewById(R.id.download_indicator).setVisibility(View.GONE);
                findViewById(R.id.next_indicator).setVisibility(View.GONE);
                findViewById(R.id.spinner).setVisibility(View.VISIBLE);
                findViewById(R.id.container).setClickable(true);

            } else if (status == Status.PURCHASE_WAITING) {
                this.downloaded = false;
                t.setTextColor(t.getThemeOnColor());
                updateText();
                this.downloadSize.setTextColor(this.downloadSize.getThemeOnColor());
                findViewById(R.id.progress_bar_container).setVisibility(View.INVISIBLE);
                findViewById(R.id.button_container).setVisibility(View.VISIBLE);
                updateButtonBackground(false);
                findViewById(R.id.download_indicator).setVisibility(View.GONE);
                findViewById(R.id.next_indicator).setVisibility(View.GONE);
                findViewById(R.id.spinner).setVisibility(View.VISIBLE);
                findViewById(R.id.container).setClickable(true);
            } else if (status == Status.PURCHASE_DISABLED) {
                this.downloaded = false;
                t.setTextColor(t.getThemeOnColor());
                updateText();
                this.downloadSize.setTextColor(this.downloadSize.getThemeOnColor());
                findViewById(R.id.progress_bar_container).setVisibility(View.INVISIBLE);
                findViewById(R.id.button_container).setVisibility(View.VISIBLE);
                updateButtonBackground(false);
                ((ImageView) findViewById(R.id.download_indicator)).setColorFilter(this.downloadSize.getThemeOnColor(), PorterDuff.Mode.MULTIPLY);
                findViewById(R.id.download_indicator).setVisibility(View.VISIBLE);
                findViewById(R.id.next_indicator).setVisibility(View.GONE);
                findViewById(R.id.spinner).setVisibility(View.GONE);
                findViewById(R.id.container).setClickable(true);
            } else if (status == Status.DOWNLOAD_NEEDED || status == Status.PURCHASE_NEEDED) {
                this.downloaded = false;
                t.setTextColor(t.getThemeColor());
                updateText();
                if (hasNetworkConnectivity() && !isPriceUnAvailable()) {
                    this.downloadSize.setTextColor(type == Type.TYPE_MANAGE ? this.downloadSize.getThemeColor() : tourColor);
                    this.downloadSize.setVisibility(View.VISIBLE);
                    Themable themable = AMTheme.getCurrentTheme().getThemable(this.themeScreen, "download_info");
                    ((ImageView) findViewById(R.id.download_indicator)).setColorFilter(type == Type.TYPE_MANAGE ? themable.color.get() : tourColor, PorterDuff.Mode.MULTIPLY);
                } else {
                    Themable disconnectedThemable = AMTheme.getCurrentTheme().getThemable(this.themeScreen, "download_info_disconnected");
                    this.downloadSize.setTextColor(disconnectedThemable.color.get());
                    // With no price known, the size label is hidden; otherwise it is shown.
                    this.downloadSize.setVisibility(isPriceUnAvailable() ? View.GONE : View.VISIBLE);
                    ((ImageView) findViewById(R.id.download_indicator)).setColorFilter(disconnectedThemable.color.get(), PorterDuff.Mode.MULTIPLY);
                }

                findViewById(R.id.progress_bar_container).setVisibility(View.INVISIBLE);
                findViewById(R.id.button_container).setVisibility(View.VISIBLE);
                updateButtonBackground(false);
                findViewById(R.id.download_indicator).setVisibility(View.VISIBLE);
                findViewById(R.id.next_indicator).setVisibility(View.GONE);
                findViewById(R.id.spinner).setVisibility(View.GONE);
                findViewById(R.id.container).setClickable(true);
            }
        }
    }

    /**
     * Ignored while the tour needs purchase. Progress is the ratio times 1000: a ratio of 0.42
     * gives 420. The label shows the bytes still to fetch; for example, a 10 MB set with 4 MB done
     * shows "6". A complete set moves to DOWNLOAD_COMPLETED only once. Zero progress falls back to
     * DOWNLOAD_NEEDED, with the full size remaining.
     */
    @Override
    public void onTourDownloadStateUpdated(TourDownloader td) {
        if (!this.isTourNeedPurchase()) {
            final DownloadSet downloadSet = AutourApp.getTourDownloader().getDownloadSet(tour.uid, language);
            if (downloadSet != null) {
                int progress = (int) (downloadSet.getDownloadRatio() * 1000);
                if (downloadSet.isDownloadComplete()) {
                    if (currentStatus != Status.DOWNLOAD_COMPLETED) {
                        updateProgressBar(this.progressBar.getMax(), null);
                        update(Status.DOWNLOAD_COMPLETED);
                    }
                } else if (downloadSet.getDownloadProgress() > 0) {
                    updateProgressBar(progress,
                            formatDownloadSize(downloadSet.getDownloadSize() - downloadSet.getDownloadProgress(), true));
                    update(Status.DOWNLOAD_IN_PROGRESS);

                } else {
                    updateProgressBar(progress,
                            formatDownloadSize(downloadSet.getDownloadSize() - downloadSet.getDownloadProgress(), true));
                    update(Status.DOWNLOAD_NEEDED);
                }
            }

        }
    }

    /**
     * While purchase is still needed, it refreshes a non-empty price and then checks in order: an
     * unlock-all row whose tour's own product is being purchased becomes disabled; a row whose
     * product, or the unlock-all product, is being purchased waits; an unpurchased row needs
     * purchase. A purchased row is left as it is.
     */
    @Override
    public void onIAPStatusUpdate() {
        Log.i("iap", "onIAPStatusUpdate: " + product.getProductID() + "," + product.getStatus());
        if (TourData.isTourNeedPurchase(this.tour)) {
            if (!TextUtils.isEmpty(product.getPriceText())) {
                downloadSize.setText(product.getPriceText());
            }
            // The tour's own product, checked even when this row sells unlock-all.
            InAppProduct tp = InAppProduct.fromID(TourData.getTourProductID(tour));
            if (isUnlockAll && tp.isPurchasing()) {
                update(Status.PURCHASE_DISABLED);
            } else if (AMInAppProduct.isPurchasingOrPurchasingUnlockAll(product)) {
                update(Status.PURCHASE_WAITING);
            } else if (!product.isPurchased()) {
                update(Status.PURCHASE_NEEDED);
            }
        } else if (product != null) {
            InAppProduct tp = InAppProduct.fromID(TourData.getTourProductID(tour));
            if (product.isPurchased() || tp.isPurchased() || AMInAppProduct.hasUnlockAll()) {
                initDownloadLayout();
                if (this.isUnlockAll) {
                    setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * An unlock-all event carries the language and price. A single-tour event also carries the
     * tour ID and its localized title, which is empty when no localized entry exists.
     */
    public void logFlurryEvent(Tour tour, final InAppProduct product) {
        Tour.TourByLanguage t = Util.byLanguage(tour.i18n);
        String eventName;
        ImmutableMap<String, String> eventParams;
        if (product.getProductID().equals(AMInAppProduct.unlockAllProductID)) {
            eventName = Flurry.FLURRY_EVENT_UNLOCK_ALL;
            eventParams = new ImmutableMap.Builder<String, String>().put(Flurry.FLURRY_EVENT_UNLOCK_PARAM_TOUR_LANGUAGE, Datastore.get_language())
                    .put(Flurry.FLURRY_EVENT_UNLOCK_PARAM_PRODUCT_PRICE, product.getPriceText()).build();
        } else {
            eventName = Flurry.FLURRY_EVENT_UNLOCK_TOUR;
            eventParams = new ImmutableMap.Builder<String, String>().put(Flurry.FLURRY_EVENT_UNLOCK_PARAM_TOUR_ID, String.valueOf(tour.uid))
                    .put(Flurry.FLURRY_EVENT_UNLOCK_PARAM_TOUR_NAME, t == null ? "" : t.title)
                    .put(Flurry.FLURRY_EVENT_UNLOCK_PARAM_TOUR_LANGUAGE, Datastore.get_language())
                    .put(Flurry.FLURRY_EVENT_UNLOCK_PARAM_PRODUCT_PRICE, product.getPriceText()).build();
        }
        FlurryAgent.logEvent(eventName, eventParams);
    }

    @Override
    public void onProductPurchased(final InAppProduct product, boolean fromRestore) {
        Log.i("iap", "onProductPurchased");
        // Logs only for this row's product and only for a new purchase, not a restore. An
        // unlock-all purchase also logs one single-tour event per mapped tour, each with that
        // tour's own product price.
        if (this.product.equals(product) && !fromRestore) {
            logFlurryEvent(tour, product);
            if (product.getProductID().equals(AMInAppProduct.unlockAllProductID)) {
                Map<Tour, String> toursIAP = TourData.allToursToProductIDMap();
                for (Entry<Tour, String> e : toursIAP.entrySet()) {
                    logFlurryEvent(e.getKey(), InAppProduct.fromID(e.getValue()));
                }
            }
        }
    }

    @Override
    public void onProductPurchaseError(final InAppProduct product, Exception error) {
        Log.i("iap", "onProductPurchaseError");
        // Any purchase error reverts this row to PURCHASE_NEEDED, whichever product failed.
        update(Status.PURCHASE_NEEDED);
    }
}
