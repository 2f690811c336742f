/*
 * Shows the current scrapbook as a grid of favourite stops and photos, a list of game photos and
 * quiz results, and a profile that the visitor can edit. The visitor can also delete grid items.
 * update() rebuilds both views from AMScrapbook.currentScrapbook() on every resume and after each
 * change, and always ends by reapplying the editing mode. Reapplying the mode attaches or clears
 * delete handlers on the grid views kept in gridViews. Favourite changes arrive through
 * onFavoriteChanged and profile edits through onEditDone, and each one saves the scrapbook before
 * rebuilding. When the profile user or location is empty at creation, the screen opens in editing
 * mode with startup set, and delete handlers are withheld until the first onEditDone ends that
 * mode.
 */
package com.brisalio.acoustiguidemobile.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;

import com.google.common.collect.Maps;
import com.brisalio.acoustiguidemobile.R;
import com.brisalio.acoustiguidemobile.controller.AMScrapbookSyncService;
import com.brisalio.acoustiguidemobile.data.AMConfig;
import com.brisalio.acoustiguidemobile.data.AMScrapbook;
import com.brisalio.acoustiguidemobile.data.AMScrapbook.PhotoItem;
import com.brisalio.acoustiguidemobile.data.AMScrapbook.QuizItem;
import com.brisalio.acoustiguidemobile.data.AMScrapbook.StopItem;
import com.brisalio.acoustiguidemobile.data.Favorites;
import com.brisalio.acoustiguidemobile.data.TourData;
import com.brisalio.acoustiguidemobile.theme.ThemedImageView;
import com.brisalio.acoustiguidemobile.theme.ThemedTextView;
import com.brisalio.acoustiguidemobile.views.ListItemView;
import com.brisalio.acoustiguidemobile.views.QuizInfoView;
import com.brisalio.acoustiguidemobile.views.ScrapbookProfileView;
import com.brisalio.acoustiguidemobile.views.StopGridView;
import com.brisalio.acoustiguidemobile.views.StopHeaderView;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.Device;
import com.brisalio.autour.db.Stop;
import com.brisalio.autour.db.VersionedModel;
import com.brisalio.share.IShareProvider;
import com.brisalio.share.ShareUtil;
import com.brisalio.util.Platform;
import com.brisalio.util.Util;
import com.brisalio.widget.IrregularGridView;

import java.util.Map;

public class ScrapbookActivity extends ActivityBase
    implements Favorites.FavoritesListener, ScrapbookProfileView.ProfileEditDelegate {

    /**
     * Request code passed to startActivityForResult by start(); the calling activity matches it in
     * its own onActivityResult.
     */
    public static final int REQUEST_CODE = 10;

    public static void start(Activity context) {
        Intent startIntent = new Intent(context, ScrapbookActivity.class);
        // With CLEAR_TOP, an existing ScrapbookActivity in the task is brought back and the
        // activities above it are finished, rather than a second copy being stacked.
        startIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivityForResult(startIntent, REQUEST_CODE);
    }

    /**
     * Links each grid item to the view built for it, so that setEditing can give every view a
     * delete handler that knows which item to remove. Only grid items are tracked here, not list
     * rows. The map is cleared and refilled on each update().
     */
    private final Map<AMScrapbook.Item, StopGridView> gridViews = Maps.newHashMap();

    private ScrapbookProfileView profileView;
    private IrregularGridView grid;
    private IrregularGridView list;
    private boolean editing = false;
    private ThemedTextView doneButton;
    private ThemedImageView editButton;
    /**
     * True only during the first-run profile entry forced in onCreate; while it is set, setEditing
     * attaches no delete handlers.
     */
    private boolean startup = false;
    private LinearLayout scrapbookEmptyView;
    private ThemedImageView divider;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_scrapbook);

        editing = false;

        profileView = (ScrapbookProfileView) findViewById(R.id.scrapbookProfile);
        profileView.setDelegate(this);
        grid = (IrregularGridView) findViewById(R.id.scrapbookGridItems);
        list = (IrregularGridView) findViewById(R.id.scrapbookListItems);
        // The list uses a single column; on tablets the grid is set to three columns just below,
        // and on phones it keeps the count from its own defaults.
        list.setGridCount(1);
        scrapbookEmptyView = (LinearLayout)findViewById(R.id.scrapbookEmptyView);
        editButton = (ThemedImageView) findViewById(R.id.editButton);
        doneButton = (ThemedTextView) findViewById(R.id.doneButton);
        divider = (ThemedImageView)findViewById(R.id.divider);

        if (Platform.isTabletDevice(this)) {
            grid.setGridCount(3);
        }

        AMScrapbook scrapbook = AMScrapbook.currentScrapbook();
        // Either profile field empty forces editing. Only the flags are set here, because the grid
        // views do not exist yet; onResume's update() applies them through setEditing.
        if (TextUtils.isEmpty(scrapbook.getProfileUser()) || TextUtils.isEmpty(scrapbook.getProfileLocation())) {
            editing = true;
            startup = true;
        }

        // Registered once, until destroy: a favourite changed on a screen opened from here, while
        // this one is paused, still reaches the grid.
        Favorites.registerListener(this);
    }


    @Override
    protected void onResume() {
        super.onResume();

        // Rebuilding on every resume picks up changes made on screens opened from here.
        update();
    }

    @Override
    protected void onPause() {

        super.onPause();
    }

    @Override
    protected void onDestroy() {
        Favorites.unregisterListener(this);
        super.onDestroy();
    }

    private void update() {
        // The grid and gridViews are both cleared first, so that views from the previous build
        // keep no map entries or delete handlers.
        grid.removeAllGridViews();
        gridViews.clear();

        StopGridView stopView;
        final AMScrapbook scrapbook = AMScrapbook.currentScrapbook();

        for (final AMScrapbook.Item item : scrapbook.getGridItems()) {

            // A stop item is shown only when favourites are enabled and the stop exists with text
            // in the current language. Otherwise it is skipped here, but it stays in the
            // scrapbook.
            if (AMConfig.areFavouritesEnabled() && item instanceof StopItem) {
                StopItem stopItem = (StopItem) item;
                Stop stop = stopItem.getStop();
                if (stop != null && Util.byLanguage(stop.i18n) != null) {
                    stopView = new StopGridView(this, stop, TourData.tourByStop(stop), "scrapbook");
                    stopView.setVisitedStateHidden(true);
                    gridViews.put(item, stopView);
                    grid.addGridView(stopView);
                }
            } else if (item instanceof PhotoItem) {
                PhotoItem photoItem = (PhotoItem) item;
                stopView = new StopGridView(this, photoItem, "scrapbook");
                stopView.setVisitedStateHidden(true);
                gridViews.put(item, stopView);
                grid.addGridView(stopView);
            }
        }

        list.removeAllGridViews();

        if (Platform.isTabletDevice(this)) {
            int tabMargin = getResources().getDimensionPixelSize(R.dimen.quiz_leftright_margin);
            list.setPadding(tabMargin, 0, tabMargin, 0);
        }

        // Left padding for quiz rows on phones only; on tablets the whole list is inset by the
        // margins set just above instead.
        int leftPadding = Platform.isTabletDevice(this)? 0 : (int)getResources().getDimension(R.dimen.tour_salon_padding);
        for (AMScrapbook.Item item : scrapbook.getListItems()) {
            if (item instanceof PhotoItem) {
                PhotoItem photo = (PhotoItem) item;
                // Photos whose stop is missing or has no text in the current language are left out
                // of the list.
                if (photo.getStop() != null && Util.byLanguage(photo.getStop().i18n) != null) {
                    ListItemView itemView = new ListItemView(this, ListItemView.ListType.TOUR);
                    itemView.setGamePhoto(photo);
                    list.addGridView(itemView);
                }
            } else if (AMConfig.isScrapbookScorekeepingEnabled() && item instanceof QuizItem) {
                QuizItem quiz = (QuizItem) item;
                if (Util.byLanguage(quiz.getQuiz().i18n) != null) {
                    QuizInfoView qiv = new QuizInfoView(this, (QuizItem) item, "scrapbook");
                    qiv.setPadding(leftPadding, 0, 0, 0);
                    list.addGridView(qiv);
                }
            }
        }

        // The divider is shown only if the list has rows, and the empty view only if both
        // containers are empty. For example, 2 grid items and 0 list rows hide the divider, the
        // list and the empty view.
        divider.setVisibility(list.getGridViewCount() > 0? View.VISIBLE : View.GONE);
        scrapbookEmptyView.setVisibility((grid.getGridViewCount() == 0 && list.getGridViewCount() == 0)? View.VISIBLE : View.GONE);
        grid.setVisibility(grid.getGridViewCount() > 0? View.VISIBLE : View.GONE);
        list.setVisibility(list.getGridViewCount() > 0? View.VISIBLE : View.GONE);

        // Reapplies the current mode to the freshly built views, so that delete handlers survive a
        // rebuild during editing.
        setEditing(editing);
    }

    public void onClickOnEditButton(View v) {
        toggleEditing(v);
    }

    /**
     * The Done button is visible only while editing, so the toggle here leaves editing mode; the
     * current scrapbook is then saved.
     */
    public void onClickOnDoneButton(View v) {
        toggleEditing(v);
        AMScrapbook s = AMScrapbook.currentScrapbook();
        saveScrapbook(s, true);
    }

    public void toggleEditing(View sender) {
        setEditing(!editing);
    }

    /**
     * Syncs the profile view and the Edit/Done buttons to the mode, which always makes exactly one
     * of the two buttons visible.
     */
    private void setEditing(boolean editing) {
        this.editing = editing;

        profileView.setEditing(editing);

        doneButton.setVisibility(editing ? View.VISIBLE : View.GONE);
        editButton.setVisibility(!editing ? View.VISIBLE : View.GONE);

        // Leaving editing hides the soft keyboard that the profile fields may have opened.
        if (!editing) {
            InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            manager.hideSoftInputFromWindow(profileView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }

        // During startup the grid views get no handler at all; handlers are attached only once
        // startup has been cleared.
        if (!startup) {
            for (final AMScrapbook.Item item : gridViews.keySet()) {
                StopGridView view = gridViews.get(item);

                // In editing mode each grid view gets a delete handler, and outside it null
                // removes the handler. Deleting a stop item first toggles its favourite state,
                // then removes the item, saves the scrapbook and rebuilds the screen.
                view.setDeleteListener(editing? new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (item instanceof StopItem) {
                            Stop stop = ((StopItem)item).getStop();
                            Favorites.toggleFavorite(stop);
                        }

                        AMScrapbook scrapbook = AMScrapbook.currentScrapbook();
                        scrapbook.removeGridItem(item);
                        save(scrapbook);
                        update();
                    }
                } : null);
            }
        }
    }

    private void save(AMScrapbook scrapbook) {
        saveScrapbook(scrapbook, true);
    }

    /**
     * Writes both profile fields into the current scrapbook and then saves it through the
     * single-argument overload.
     */
    private void save(String profileUser, String profileLocation) {
        AMScrapbook scrapbook = AMScrapbook.currentScrapbook();
        scrapbook.setProfileUser(profileUser);
        scrapbook.setProfileLocation(profileLocation);
        save(scrapbook);
    }

    public void onClickCloseButton(View v) {
        finish();
    }

    public void onClickShareButton(View v) {
        Device device = Datastore.get_active_device();
        // Non-rental devices open the system share chooser with a post built by StopHeaderView.
        // Rental devices open the kiosk email form instead, whose answer returns through
        // onActivityResult.
        if (!device.is_rental()) {
            String sharingProvider = "MORE";
            IShareProvider.Post post = StopHeaderView.getPost(null, null, false, true);
            Intent send = ShareUtil.intentSend(post.getPostText(sharingProvider), post.getPostImage(sharingProvider));
            startActivity(send);
        } else {
            ScrapbookKioskShareActivity.start(this);
        }
    }

    @Override
    public void onEditDone(String profileUser, String profileLocation) {
        // Edits are ignored unless editing is on. In the startup case, the first completed edit
        // leaves editing mode and clears startup, so later calls to setEditing attach delete
        // handlers.
        if (editing) {
            save(profileUser, profileLocation);

            if (startup) {
                setEditing(false);
                startup = false;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results without an intent are ignored.
        if (data != null) {
            // The profile is reloaded only when the camera reports that an image was taken.
            if (requestCode == CameraActivity.PROFILE_IMAGE_REQUEST_CODE) {
                Boolean isProfileImageTaken = data.getBooleanExtra("ProfileImage", false);
                if (isProfileImageTaken) {
                    profileView.loadContent();
                }
            } else if (requestCode == ScrapbookKioskShareActivity.REQUEST_CODE) {
                // The kiosk form sets its result intent at creation, so this branch also runs when
                // the form is dismissed without an address. The emptiness check covers that case.
                String emailAddress = data.getStringExtra(ScrapbookKioskShareActivity.KIOSK_SHARE_EMAIL);
                if (!TextUtils.isEmpty(emailAddress) && AMScrapbook.currentScrapbook() != null) {
                    // Queues the address with the scrapbook's public id and asks the sync service
                    // to send it.
                    AMScrapbook.saveQueuedEmail(emailAddress, AMScrapbook.currentScrapbook().getPublicId());
                    AMScrapbookSyncService.getInstance().queueEmailSync(this);
                }
            }
        }
    }

    @Override
    public void onFavoriteChanged(VersionedModel model, boolean add) {
        AMScrapbook scrapbook = AMScrapbook.currentScrapbook();

        // Additions are cast to Stop without a check, while removals apply only to Stop models.
        if (add) {
            scrapbook.addStopItem((Stop)model);
        } else if (model instanceof Stop) {
            scrapbook.removeGridItem((Stop)model);
        }

        // Saves first, so that the rebuild reads the updated scrapbook.
        this.save(scrapbook);
        update();
    }
}
