/*
 * Lists each downloadable tour as a TourIntroTourButton in a container and lets the user select
 * tours and delete their downloads. Edit mode swaps the edit button for delete and cancel and puts
 * each button into editing. Selection callbacks from the buttons keep selectedTours and the delete
 * button in step. Delete asks for confirmation, marks the selected buttons deleted and hands their
 * ids to the tour downloader. Between onStart and onStop the activity is also registered as an
 * in-app purchase delegate, and it shows a dialog when a purchase fails.
 */
package com.brisalio.acoustiguidemobile.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.brisalio.acoustiguidemobile.R;
import com.brisalio.acoustiguidemobile.S;
import com.brisalio.acoustiguidemobile.controller.TourDownloadDelegate;
import com.brisalio.acoustiguidemobile.controller.TourSelectionDelegate;
import com.brisalio.acoustiguidemobile.data.AMConfig;
import com.brisalio.acoustiguidemobile.data.TourData;
import com.brisalio.acoustiguidemobile.loader.AGMMessageDialog;
import com.brisalio.acoustiguidemobile.loader.GrowingBackgroundDialog;
import com.brisalio.acoustiguidemobile.theme.ThemedButton;
import com.brisalio.acoustiguidemobile.views.TourDownloadIndicatorWithLabel;
import com.brisalio.acoustiguidemobile.views.TourIntroTourButton;
import com.brisalio.autour.AutourApp;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.Tour;
import com.brisalio.autour.dialogs.DialogListener;
import com.brisalio.autour.dialogs.IAutourDialog;
import com.brisalio.util.InAppProduct;

import java.util.ArrayList;
import java.util.List;

public class ManageToursActivity extends ActivityBase implements TourDownloadDelegate, TourSelectionDelegate, InAppProduct.Delegate {
    private ThemedButton editButton;
    private ThemedButton deleteButton;
    private Runnable dialogCreator = null;
    /**
     * Tours the user has ticked for deletion. tourSelected never adds the same tour twice.
     */
    List<Tour> selectedTours = new ArrayList<Tour>();
    /**
     * Filled by buildTours, in the same order as the buttons in the container.
     */
    List<Tour> tours = new ArrayList<Tour>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_manage_tours);

        editButton = (ThemedButton)findViewById(R.id.edit_button);
        deleteButton = (ThemedButton)findViewById(R.id.delete_button);

        buildTours();
        checkEditAvailability();
    }

    /*
     * Create Views for each tour
     */
    private void buildTours() {
        // Each button gets this activity as both its selection delegate and its download delegate,
        // which drives the callbacks below.
        tours = TourData.getDownloadableTours();

        ViewGroup viewGroup = (ViewGroup)findViewById(R.id.container);
        for (Tour tour : tours) {
            TourIntroTourButton tourButton = new TourIntroTourButton(this, tour,
                    TourDownloadIndicatorWithLabel.Type.TYPE_MANAGE,
                    AMConfig.isUnlockAllToursOnly(),
                    "manage_tours");
            tourButton.setSelectionDelegate(this);
            tourButton.setDelegate(this);

            viewGroup.addView(tourButton);
        }
    }



    /**
     * Enable/disable the edit button depending on the availability of tours to edit
     */
    private void checkEditAvailability() {
        // Update edit state
        boolean hasEditableTours = false;

        // Editing needs at least one tour that is downloaded and needs no purchase, and is refused
        // while any tour is downloading. For example, with A downloaded and B downloading, A sets
        // the flag, then B resets it and breaks, so edit stays disabled.
        for (Tour tour : tours) {
            if (TourData.isTourCurrentlyDownloading(tour)) {
                hasEditableTours = false;
                break;
            }
            if (!TourData.isTourNeedDownload(tour) && !TourData.isTourNeedPurchase(tour))
                hasEditableTours = true;
        }

        editButton.setEnabled(hasEditableTours);
    }

    @Override
    public void tourDownloaded()
    {
        // A finished download can make a tour editable, so availability is checked again.
        checkEditAvailability();
    }

    @Override
    public void tourDownloadSizeChanged()
    {
        checkEditAvailability();
    }

    /*
     * A tour to delete was selected
     */
    @Override
    public void tourSelected(Tour tour) {
        if (!selectedTours.contains(tour)) {
            selectedTours.add(tour);
            // The first selection enables delete.
            deleteButton.setEnabled(true);
        }
    }

    @Override
    public void tourUnselected(Tour tour) {
        if (selectedTours.contains(tour)) {
            selectedTours.remove(tour);
        }

        // Delete is disabled once the last selected tour is removed.
        if (selectedTours.size() == 0)
            deleteButton.setEnabled(false);
    }

    private void setEditing(boolean editing) {
        if (editing)
        {
            editButton.setVisibility(View.GONE);
            deleteButton.setVisibility(View.VISIBLE);
            findViewById(R.id.cancel_button).setVisibility(View.VISIBLE);
        }
        else {
            editButton.setVisibility(View.VISIBLE);
            deleteButton.setVisibility(View.GONE);
            // Leaving edit mode also disables delete, so the delete button starts disabled the
            // next time.
            deleteButton.setEnabled(false);
            findViewById(R.id.cancel_button).setVisibility(View.GONE);
        }

        ViewGroup viewGroup = (ViewGroup)findViewById(R.id.container);
        // Every child of the container is cast to TourIntroTourButton, so the container must hold
        // only those buttons.
        for (int i = 0; i < viewGroup.getChildCount(); ++i) {
            TourIntroTourButton tourButton = (TourIntroTourButton)viewGroup.getChildAt(i);
            tourButton.setEditing(editing);
        }
    }

    public void onBack(View v) {
        finish();
    }

    public void onEdit(View v) {
        setEditing(true);
    }

    public void onCancel(View v) {
        ViewGroup viewGroup = (ViewGroup)findViewById(R.id.container);
        for (int i = 0; i < viewGroup.getChildCount(); ++i) {
            TourIntroTourButton tourButton = (TourIntroTourButton)viewGroup.getChildAt(i);
            // Clears the tick on each selected button before leaving edit mode.
            if (tourButton.isSelected())
                tourButton.setSelected(false);
        }

        setEditing(false);
    }

    public void onDelete(View v) {
        final ViewGroup viewGroup = (ViewGroup)findViewById(R.id.container);

        AGMMessageDialog agmMessageDialog = new AGMMessageDialog(new DialogListener() {
            @Override
            public void dialogWasDismissed(IAutourDialog dialog) {
                AGMMessageDialog agmDialog = (AGMMessageDialog)dialog;
                // Button 0 is YES, the first of the two button labels passed below.
                if (agmDialog.getSelectedButton() == 0) {
                    // User selected YES button
                    // Mark tours as deleted and sync
                    ArrayList<Long> deletedTourIDs = new ArrayList<Long>();
                    for (int i = 0; i < viewGroup.getChildCount(); ++i) {
                        TourIntroTourButton tourButton = (TourIntroTourButton)viewGroup.getChildAt(i);
                        // Deletion follows each button's selected state, not the selectedTours
                        // list.
                        if (tourButton.isSelected()) {
                            Tour tour = tourButton.markAsDeleted();
                            deletedTourIDs.add(tour.uid);
                        }
                    }
                    // All ids go to the downloader in one call, together with the current
                    // language.
                    AutourApp.getTourDownloader().deleteTours(deletedTourIDs, Datastore.get_language());

                } else {
                    // If NO, uncheck all tours
                    for (int i = 0; i < viewGroup.getChildCount(); ++i) {
                        TourIntroTourButton tourButton = (TourIntroTourButton)viewGroup.getChildAt(i);
                        if (tourButton.isSelected()) {
                            tourButton.setSelected(false);
                        }
                    }
                }

                // Both answers end the same way: the selection list is emptied, edit mode ends and
                // the growing background dialog is removed.
                selectedTours.clear();
                setEditing(false);
                GrowingBackgroundDialog.destroy();
            }

        }, "confirm-delete",null, S.DELETE_DOWNLOAD_DIALOG(), S.LABEL_YES(), S.LABEL_NO());

        agmMessageDialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Purchase flows report back through activity results, so those results are forwarded to
        // InAppProduct.
        InAppProduct.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered only while the activity is started, matching the unregister in onStop.
        InAppProduct.registerDelegate(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        InAppProduct.unregisterDelegate(this);
    }

    @Override
    public void onIAPStatusUpdate() {

    }

    @Override
    public void onProductPurchased(InAppProduct product, boolean fromRestore) {

    }

    @Override
    public void onProductPurchaseError(InAppProduct product, Exception exception) {
        // The exception's localized message becomes the dialog body, with a single OK button.
        AGMMessageDialog agmMessageDialog = new AGMMessageDialog(new DialogListener() {
            @Override
            public void dialogWasDismissed(IAutourDialog dialog) {
                GrowingBackgroundDialog.destroy();
            }
        },
                "iap-error", S.IAP_BUTTON_UNAVAILABLE(), exception.getLocalizedMessage(), S.OK());
        agmMessageDialog.show();
    }
}
