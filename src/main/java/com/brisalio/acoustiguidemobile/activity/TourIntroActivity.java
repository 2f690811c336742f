/*
 * Builds a tour's detail screen: a header in the tour's colour, the title, image, subtitle and
 * description, an optional tour button, a random ad, and quiz and stop buttons, plus unlock-all
 * and restore-purchase buttons when the tour must be bought. onCreate builds the layout once.
 * Download and in-app purchase callbacks later call updateHeader, which replaces the header label
 * with navigation buttons and re-enables the stop and quiz buttons once the tour needs neither
 * purchase nor download. The activity listens to the shared tour downloader from onCreate until
 * onDestroy, and is the purchase delegate from onStart until onStop. When this tour's download set
 * completes, it finishes with DOWNLOAD_RESULT 1 and the tour and stop ids; the back button
 * finishes with 0.
 */
package com.brisalio.acoustiguidemobile.activity;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.brisalio.acoustiguidemobile.R;
import com.brisalio.acoustiguidemobile.S;
import com.brisalio.acoustiguidemobile.controller.AGMLoaderMediatorDelegate;
import com.brisalio.acoustiguidemobile.controller.TourDownloadDelegate;
import com.brisalio.acoustiguidemobile.data.AMAdModel;
import com.brisalio.acoustiguidemobile.data.AMConfig;
import com.brisalio.acoustiguidemobile.data.AMInAppProduct;
import com.brisalio.acoustiguidemobile.data.QuizModel;
import com.brisalio.acoustiguidemobile.data.TourData;
import com.brisalio.acoustiguidemobile.data.TourDownloader;
import com.brisalio.acoustiguidemobile.loader.AGMMessageDialog;
import com.brisalio.acoustiguidemobile.loader.GrowingBackgroundDialog;
import com.brisalio.acoustiguidemobile.theme.AMTheme;
import com.brisalio.acoustiguidemobile.theme.Theme;
import com.brisalio.acoustiguidemobile.theme.ThemedTextView;
import com.brisalio.acoustiguidemobile.views.AdView;
import com.brisalio.acoustiguidemobile.views.NavMapView;
import com.brisalio.acoustiguidemobile.views.QuizInfoView;
import com.brisalio.acoustiguidemobile.views.TourDownloadIndicatorWithLabel;
import com.brisalio.acoustiguidemobile.views.TourIntoButton;
import com.brisalio.acoustiguidemobile.views.TourIntroStopButton;
import com.brisalio.acoustiguidemobile.views.TourIntroTourButton;
import com.brisalio.autour.AutourApp;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.SiteMap;
import com.brisalio.autour.db.Stop;
import com.brisalio.autour.db.Tour;
import com.brisalio.autour.dialogs.DialogListener;
import com.brisalio.autour.dialogs.IAutourDialog;
import com.brisalio.network.DownloadSet;
import com.brisalio.util.InAppProduct;
import com.brisalio.util.Platform;
import com.brisalio.util.StringUtils;
import com.brisalio.util.Util;
import com.brisalio.util.ViewUtils;
import com.brisalio.widget.FileImageView;

import java.util.List;
import java.util.Random;

public class TourIntroActivity extends ActivityBase implements
        AGMLoaderMediatorDelegate, TourDownloadDelegate,
        TourDownloader.Listener, InAppProduct.Delegate {
    public static final String EXTRA_TOURID = "tourid";
    public static final String EXTRA_STOPID = "stopid";
    public static final int GET_DOWNLOAD_REQUEST_CODE = 1;
    /**
     * Result extra key: 1 when the tour finished downloading while this screen was open, 0 when
     * the user left through onBack.
     */
    public static final String DOWNLOAD_RESULT = "DOWNLOAD_RESULT";
    /**
     * Stop id from the launching intent, 0 when absent; returned unchanged in the
     * download-complete result.
     */
    private long stopId;
    private Tour tour;
    /**
     * Set only when the tour needs purchase and restore is available, otherwise null, which is why
     * onIAPStatusUpdate checks it before hiding it.
     */
    private ThemedTextView restorePurchaseButton = null;

    private TourIntroTourButton unlockAllButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read before the views are built because the card type decides how the tour image is
        // scaled.
        AMConfig.TourCardTypes tourCardType = AMConfig.TourCardTypes.fromString(AMConfig.getTourCardType());
        setContentView(R.layout.layout_tour_intro);

        // A nonzero tour id takes precedence; with 0, meaning the extra is missing, the tour is
        // found through the stop id, so callers must pass one of the two.
        long tourId = getIntent().getLongExtra(EXTRA_TOURID, 0);
        this.stopId = getIntent().getLongExtra(EXTRA_STOPID, 0);
        if (tourId == 0)
            tour = TourData.tourByStop(Datastore.getStopById(stopId));
        else
            tour = Datastore.getVersionById(tourId, Tour.class);

        Tour.TourByLanguage tourI18n;
        int color = TourData.tourColorByTour(tour);

        ThemedTextView tourTitle = (ThemedTextView) findViewById(R.id.tour_title);
        LinearLayout header = (LinearLayout) findViewById(R.id.header);
        header.setBackgroundColor(color);
        tourI18n = Util.byLanguage(tour.i18n);
        tourTitle.setHtml( StringUtils.stringWithDirectionalMark(tourI18n.title).toString() );

        FileImageView tourImage = (FileImageView) findViewById(R.id.tour_image);
        // Poster cards without a banner show the whole image; every other card type crops it to
        // fill the view.
        tourImage.setScaleType( tourCardType == AMConfig.TourCardTypes.POSTER_WITHOUT_BANNER ?
                ImageView.ScaleType.FIT_CENTER :
                ImageView.ScaleType.CENTER_CROP );
        tourImage.setFile(Datastore.getFileSupplier(tour.imageId));
        // An image id of 0 means the tour has no image, so the theme's placeholder colour fills
        // the view instead.
        if ( tour.imageId == 0l ) {
            Theme.Themable tourImagePlaceholder =
                    AMTheme.getCurrentTheme().getThemable("tour_detail", "tour_image_placeholder");
            tourImage.setBackgroundColor( tourImagePlaceholder.color.get() );
        }

        ThemedTextView tourSubtitle = (ThemedTextView) findViewById(R.id.tour_subtitle);
        tourSubtitle.setHtml( StringUtils.stringWithDirectionalMark(tourI18n.subtitle).toString() );

        // A null or empty description hides the view rather than leaving a blank block.
        if (tourI18n.description == null || tourI18n.description.length() == 0)
            findViewById(R.id.description).setVisibility(View.GONE);
        else {
            String desc = StringUtils.stringWithParagraphDirectionalMarks(tourI18n.description).toString().trim();
            ((ThemedTextView) findViewById(R.id.description)).setHtml(desc);
        }

        ViewGroup buttonsContainer =
                (ViewGroup) findViewById(R.id.buttons_container);
        boolean hasBackButton;

        // When only unlock-all is sold and this tour is not yet bought, no tour button is added.
        // Otherwise one is added if the tour has stops or needs purchase; for example, a free tour
        // with zero stops gets no button.
        if(AMConfig.isUnlockAllToursOnly() && TourData.isTourNeedPurchase(tour))
            hasBackButton = false;
        else
            hasBackButton = TourData.getTourStopID(tour).size() > 0 || TourData.isTourNeedPurchase(tour);

        if ( hasBackButton ) {
            // The header is set here only when the tour button is shown; later download and
            // purchase callbacks refresh it through updateHeader.
            updateHeader();
            TourIntroTourButton playTourButton;
            playTourButton = new TourIntroTourButton(this, tour, TourDownloadIndicatorWithLabel.Type.TYPE_INTRO, false, "tour_detail");
            playTourButton.setDelegate(this);
            buttonsContainer.addView(playTourButton);
        }

        // if there are any ads for this tour, randomly get one and attach it
        List<AMAdModel> ads = AMAdModel.findAds(AMAdModel.Place.TOUR_INTRO, tour.uid);
        // One ad is chosen at random from all matching ads; with three ads, nextInt(3) picks index
        // 0, 1 or 2.
        if ( ads.size() > 0 ) {
            AdView adView = (AdView)findViewById(R.id.advert);
            adView.setTourId(tour.uid);
            adView.setAd( ads.get(new Random().nextInt(ads.size())), AMAdModel.Place.TOUR_INTRO );
        }

        // Quiz and stop buttons start disabled while the tour still needs download or purchase;
        // updateHeader re-enables them once neither holds.
        final boolean isTourStopsDisabled = TourData.isTourNeedDownload(tour)
                || TourData.isTourNeedPurchase(tour);

        // A non-empty item list takes precedence and adds quizzes and stops in list order.
        // Otherwise only the tour's quiz list is used, so no stop buttons appear.
        if( tour.items != null && tour.items.size() > 0 ){
            for ( Tour.ItemRef item : this.tour.items){
                // Item types other than quiz and stop add no button.
                switch ( item.type ){
                    case "quiz":
                        QuizModel quiz = Datastore.getVersionById(item.object_id, QuizModel.class);
                        // A quiz with no text for the current language is skipped.
                        if(Util.byLanguage(quiz.i18n)!=null) {
                            QuizInfoView quizInfoButton = new QuizInfoView(this, tour, item.object_id, "tour_detail");
                            quizInfoButton.setDisable(isTourStopsDisabled);
                            buttonsContainer.addView(quizInfoButton);
                        }
                        break;

                    case "stop":

                        Stop stop = Datastore.getVersionById(item.object_id, Stop.class);
                        // A stop with no text for the current language is skipped.
                        if(Util.byLanguage(stop.i18n)!=null) {
                            TourIntroStopButton stopButton = new TourIntroStopButton(this, tour, item.object_id);
                            stopButton.setDisable(isTourStopsDisabled);
                            buttonsContainer.addView(stopButton);
                        }
                        break;
                }
            }
        }else {

            if (tour.quizzes != null) {
                for ( Long quizId : this.tour.quizzes){
                    QuizModel quiz = Datastore.getVersionById(quizId, QuizModel.class);
                    if(Util.byLanguage(quiz.i18n)!=null) {
                        QuizInfoView quizInfoButton = new QuizInfoView(this, tour, quizId, "tour_detail");
                        quizInfoButton.setDisable(isTourStopsDisabled);
                        buttonsContainer.addView(quizInfoButton);
                    }
                }
            }
        }

        if (TourData.isTourNeedPurchase(tour)) {

            // Unlock-all is offered only if it is not owned and either nothing is unlocked or the
            // config sells only unlock-all; isNeedPurchaseUnlockAll must also agree.
            if ( !AMInAppProduct.hasUnlockAll()
                    && (!AMInAppProduct.hasUnlockAny() || AMConfig.isUnlockAllToursOnly() ) ) {

                if (AMInAppProduct.isNeedPurchaseUnlockAll()) {
                    unlockAllButton = new TourIntroTourButton(this, tour,
                            TourDownloadIndicatorWithLabel.Type.TYPE_INTRO, true, "tour_detail");
                    unlockAllButton.setDelegate( this );
                    buttonsContainer.addView(unlockAllButton);
                }
            }

            if (InAppProduct.isRestoreAvailable()) {
                restorePurchaseButton = new ThemedTextView( this, "tour_detail", "already_purchase", false, false );
                restorePurchaseButton.setText(R.string.LABEL_ALREADY_PURCHASED_THIS);
                restorePurchaseButton.setGravity(Gravity.CENTER);
                restorePurchaseButton.setClickable(true);
                restorePurchaseButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        restorePurchase();
                    }
                });

                Theme.Themable restorePurchaseThemable = restorePurchaseButton.getThemer().getThemable();
                // Pressed and checked text uses the theme's "on" colour, falling back to white;
                // the default state uses the tour colour.
                Integer textOnColor = restorePurchaseThemable.color.get("on") != null ?
                        restorePurchaseThemable.color.get("on") :
                        getResources().getColor(R.color.white);
                ColorStateList textSelectedColors =
                        new ColorStateList( new int[][] { { android.R.attr.state_checked }, { android.R.attr.state_pressed }, new int[0] },
                                new int[] { textOnColor, textOnColor, color });
                restorePurchaseButton.setTextColor( textSelectedColors );

                // Full width and a fixed height of 55dp, converted to pixels for this screen's
                // density.
                buttonsContainer.addView(restorePurchaseButton, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Platform.pxFromDp( (float)55, this )));
            }
        }

        // The divider appears only if at least one button was added to the container.
        ViewUtils.viewop(this, R.id.divider).setVisible((buttonsContainer.getChildCount() > 0));

        // With the enhanced camera enabled, bottom padding keeps the last button clear of the
        // camera button; otherwise the bottom padding is reset to zero.
        if (HomeActivity.isEnhancedCameraEnabled(this)) {
            HomeActivity.rebuildCameraButton(this);
            buttonsContainer.setPadding(
                    buttonsContainer.getPaddingLeft(),
                    buttonsContainer.getPaddingTop(),
                    buttonsContainer.getPaddingRight(),
                    getResources().getDimensionPixelSize(R.dimen.enhanced_camera_button_bottom_padding));
        } else {
            buttonsContainer.setPadding(
                    buttonsContainer.getPaddingLeft(),
                    buttonsContainer.getPaddingTop(),
                    buttonsContainer.getPaddingRight(),
                    0);
        }

        // Removed again in onDestroy, so download-state updates reach this screen for its whole
        // lifetime.
        AutourApp.getTourDownloader().addListener(this);
    }

    private void restorePurchase() {
        InAppProduct.restorePurchase( this );
    }

    /**
     * A finished download can clear the download title, so the header is rebuilt.
     */
    @Override
    public void tourDownloaded() {
        updateHeader();
    }

    @Override
    public void tourDownloadSizeChanged() { }

    /**
     * Purchase is checked before download, so a tour that is neither bought nor downloaded shows
     * the purchase title. Only when neither applies is the title hidden, the navigation buttons
     * shown and the stop and quiz buttons re-enabled.
     */
    public void updateHeader() {
        if ( TourData.isTourNeedPurchase(tour) ) {
            ((ThemedTextView) findViewById(R.id.header_title)).setText(S.PURCHASE_TITLE());
        }
        else if (TourData.isTourNeedDownload(tour)) {
            ((ThemedTextView) findViewById(R.id.header_title)).setText(S.DOWNLOAD_TITLE());
        }
        else {
            ((ThemedTextView) findViewById(R.id.header_title)).setText("");
            findViewById(R.id.header_title).setVisibility(View.GONE);

            ImageView[] navigationButtons = HomeActivity.configureNavigationButtons(this, getResources(),
                    findViewById(R.id.navigationBtn0), findViewById(R.id.navigationBtn1),
                    findViewById(R.id.navigationBtn2), findViewById(R.id.navigationBtn3));

            // Buttons without a tag are hidden. The map button is also hidden when this tour has
            // no maps, or when tour maps or online maps are enabled in the config.
            for ( int i = 0; i < navigationButtons.length; ++i ) {
                navigationButtons[i].setVisibility( navigationButtons[i].getTag() == null ?
                        View.GONE : View.VISIBLE );

                if ( "map".equals(navigationButtons[i].getTag()) ) {
                    List<SiteMap> maps = NavMapView.getMaps(this.tour.uid);
                    if ( maps.size() == 0 || AMConfig.isTourMapEnabled() || AMConfig.isOnlineMapEnabled() )
                        navigationButtons[i].setVisibility(View.GONE);
                }
            }

            //if Tour downloaded, enable all buttons
            ViewGroup v =
                    (ViewGroup) findViewById(R.id.buttons_container);
            // Matching by simple class name re-enables only views whose runtime class is exactly
            // QuizInfoView or TourIntroStopButton, not subclasses; stop buttons are handled
            // through TourIntoButton.
            for (int i = 0; i < v.getChildCount(); i++) {
                if(v.getChildAt(i).getClass().getSimpleName().equals("QuizInfoView"))
                    ((QuizInfoView)v.getChildAt(i)).setDisable(false);
                else if(v.getChildAt(i).getClass().getSimpleName().equals("TourIntroStopButton"))
                    ((TourIntoButton)v.getChildAt(i)).setDisable(false);

            }
        }
    }

    /**
     * The view's tag selects the destination screen, and this tour's id is passed so that screen
     * opens for the same tour.
     */
    public void onNavigate(View v) {
        String tag = (String)v.getTag();
        Bundle intentExtras = new Bundle();
        intentExtras.putLong(EXTRA_TOURID, this.tour.uid);
        HomeActivity.startActivityWithTag(this, (String) v.getTag(), intentExtras);
    }

    public void onBack(View v) {
        Intent returnIntent = new Intent();
        returnIntent.putExtra(DOWNLOAD_RESULT, 0);
        // -1 is the value of Activity.RESULT_OK; the extra of 0 tells the caller no download
        // finished.
        setResult(-1, returnIntent);
        finish();
    }

    @Override
    public void onTourDownloadStateUpdated(TourDownloader downloader) {
        // Download sets are keyed by tour id and current language, so updates for other tours or
        // languages never finish this screen.
        DownloadSet set = downloader.getDownloadSet(tour.uid, Datastore.get_language());
        if (set != null && set.isDownloadComplete()) {
            Intent returnIntent = new Intent();
            returnIntent.putExtra(DOWNLOAD_RESULT, 1);
            returnIntent.putExtra(TourIntroActivity.EXTRA_TOURID, tour.uid);
            returnIntent.putExtra(TourIntroActivity.EXTRA_STOPID, stopId);
            // RESULT_OK with DOWNLOAD_RESULT 1 and both ids, so the caller can continue to the
            // tour or stop.
            setResult(-1, returnIntent);
            finish();
        }
    }

    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
        // Every result is passed to the in-app purchase code; no other request code is handled
        // here.
        InAppProduct.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with unregisterDelegate in onStop, so purchase callbacks arrive only while the
        // screen is started.
        InAppProduct.registerDelegate( this );
    }

    @Override
    protected void onResume() {
        super.onResume();

        ViewGroup v = (ViewGroup) findViewById(R.id.buttons_container);
        // Each quiz button reloads its content on every resume, including the first one after
        // onCreate.
        for (int i = 0; i < ((ViewGroup) findViewById(R.id.buttons_container)).getChildCount(); i++) {
            if(v.getChildAt(i).getClass().getSimpleName().equals("QuizInfoView")) {
                ((QuizInfoView)v.getChildAt(i)).loadContent();
            }
        }

    }

    @Override
    protected void onStop() {
        super.onStop();
        InAppProduct.unregisterDelegate(this);
    }

    @Override
    protected void onDestroy() {
        // Removed before super.onDestroy so the downloader stops calling back into a destroyed
        // activity.
        AutourApp.getTourDownloader().removeListener(this);
        super.onDestroy();
    }

    @Override
    public void onIAPStatusUpdate() {
        // Acts only once the tour no longer needs purchase; then the header is refreshed and the
        // restore button, if created, is hidden.
        if ( !TourData.isTourNeedPurchase(tour) ) {
            updateHeader();
            if ( restorePurchaseButton != null )
                restorePurchaseButton.setVisibility( View.GONE );
        }
    }

    @Override
    public void onProductPurchased( InAppProduct product, boolean wasRestoredPurchase ) { }

    @Override
    public void onProductPurchaseError( InAppProduct product, Exception ex ) {
        // Shows the exception's localized message; dismissing the dialog also destroys the
        // growing-background dialog.
        AGMMessageDialog msg = new AGMMessageDialog(
                new DialogListener() {
                    @Override
                    public void dialogWasDismissed( IAutourDialog sender ) {
                        GrowingBackgroundDialog.destroy();
                    }
                },
                "iap-error",
                S.IAP_BUTTON_UNAVAILABLE(),
                ex.getLocalizedMessage(),
                S.OK() );
        msg.show();
    }

    @Override
    public void applicationRecordWasUpdated() {
        // A record update can change both the header state and whether the enhanced camera button
        // applies, so both are rebuilt.
        updateHeader();
        HomeActivity.rebuildCameraButton(this);
    }
}
