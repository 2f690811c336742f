/*
 * Builds a vertically scrolling screen of stop tiles: an optional search bar, an optional quiz
 * result panel, then an irregular grid whose tiles subclasses create from StopDetails. The
 * constructor collects this tour's ad entries and fills the grid, and sortList later fills it
 * again. populateGrid interleaves the entries from getAds with the stops through StopAdIterator.
 * It reuses an existing tile only when the tile's tag id matches the item at the same position and
 * rebuilds the rest. Each tile is tagged under R.id.stop_base_view with its stop id or ad uid, and
 * onStopVisited uses that tag to find the tile to refresh.
 */
package com.brisalio.acoustiguidemobile.views;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.widget.LinearLayout;

import com.brisalio.acoustiguidemobile.R;
import com.brisalio.acoustiguidemobile.activity.TourActivity.Order;
import com.brisalio.acoustiguidemobile.activity.TourActivity.SortListener;
import com.brisalio.acoustiguidemobile.activity.TourActivity.StopDetails;
import com.brisalio.acoustiguidemobile.data.AMAdModel;
import com.brisalio.acoustiguidemobile.data.AMAdModel.Place;
import com.brisalio.acoustiguidemobile.data.AMConfig;
import com.brisalio.acoustiguidemobile.data.AMConfig.TourDefaultViews;
import com.brisalio.acoustiguidemobile.data.TourData.VisitedListener;
import com.brisalio.widget.IrregularGridView;
import com.brisalio.widget.TristanScrollView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public abstract class StopBaseView extends TristanScrollView implements SortListener, VisitedListener {
    private final Context context;
    private final ScrollContents scrollContents;
    private final SearchBar searchBar;
    private QuizResultView resultView;
    protected final IrregularGridView grid;
    /**
     * Filled once in the constructor with one entry per list position of an ad that matches this
     * tour, so one ad can yield several entries; populateGrid takes its ads from getAds, not from
     * this list.
     */
    protected final List<StopDetails> ads;

    /**
     * These abstract methods are called from this constructor, so implementations run before the
     * subclass constructor body and must not depend on fields it assigns.
     */
    public abstract int getGridCount();
    public abstract Place getAdPlacement();
    public abstract View getGridView(StopDetails stop);
    public abstract List<Long> getQuestionIds();
    public abstract String getThemeScreen();
    public abstract TourDefaultViews getDefaultView();

    public StopBaseView(Context context, List<StopDetails> stops, long tour_id) {
        super(context);

        this.context = context;
        setClipToPadding(false);
        setFadingEdgeLength(0);
        setFocusableInTouchMode(true);
        scrollContents = new ScrollContents(context);
        scrollContents.setOrientation(LinearLayout.VERTICAL);
        addView(scrollContents);

        if (AMConfig.isSearchEnabled()) {
            searchBar = new SearchBar(context);
            searchBar.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            scrollContents.addView(searchBar);
        } else {
            searchBar = null;
        }

        // Build quiz result view
        List<Long> questionIds = getQuestionIds();
        // The quiz panel is added only for a non-empty question list, so resultView stays null
        // otherwise and updateGridView then does nothing.
        if (questionIds != null && questionIds.size() > 0) {
            resultView = new QuizResultView(getContext(), questionIds, getThemeScreen());
            scrollContents.addView(resultView);
        }

        ads = new ArrayList<StopDetails>();
        // Positions whose tour_id belongs to another tour are skipped, and the position index
        // becomes the entry's place among the stops.
        for (AMAdModel ad : AMAdModel.findAds(getAdPlacement(), tour_id)) {
            AMAdModel.TourListItem item = (AMAdModel.TourListItem) ad.getItem(getAdPlacement());
            for (AMAdModel.ListPosition position : item.positions) {
                if (position.tour_id == tour_id) {
                    ads.add(new StopDetails(position.index, ad));
                }
            }
        }

        // StopAdIterator places ads in the order they arrive, so the list is sorted before use.
        Collections.sort(ads, Order.ByStop);

        grid = new IrregularGridView(context);
        int pad = (int)context.getResources().getDimension(R.dimen.tour_salon_half_padding);
        grid.setPadding(pad, pad, pad, pad);
        grid.setGridCount(getGridCount());
        scrollContents.addView(grid);
        grid.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // Registers the grid so it is told about this view's scrolling.
        addOnScrollListener(grid);

        // The grid starts empty here, so the first populateGrid has no tiles to reuse and creates
        // every one.
        grid.removeAllGridViews();
        if (stops != null) {
            // With null stops the grid stays empty until sortList supplies a list.
            populateGrid(stops, null);
        }

        // move the display down if search is enabled
        if (searchBar != null) {
            // The search bar has not been laid out yet, so it is measured here to get its height.
            searchBar.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
            final int searchBarHeight = searchBar.getMeasuredHeight();
            // The scroll is posted so it runs after layout, when onLayout has made the content
            // tall enough to scroll the search bar out of sight.
            post(new Runnable() {
                @Override
                public void run() {
                    scrollTo(0, searchBarHeight);
                }
            });
        }
    }

    /**
     * Sets the padding of the grid.
     * @param left the left padding in pixels
     * @param top the top padding in pixels
     * @param right the right padding in pixels
     * @param bottom the bottom padding in pixels
     */
    public void setGridPadding(int left, int top, int right, int bottom) {
        grid.setPadding(left, top, right, bottom);
    }

    /**
     * This is called for each reused tile and for a visited stop. The base version ignores the
     * view and only reloads the quiz results.
     */
    public void updateGridView(View view) {
        if (resultView != null) {
            resultView.loadContent();
        }
    }

    public SearchBar getSearchBar() {
        return searchBar;
    }

    /**
     * Custom onLayout that, while the search bar is empty, stretches the content so it is at least
     * as tall as the view plus the search bar, allowing the search bar to be scrolled out of sight.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Example: the view is 800 px tall with no padding and the search bar is 100 px, so
        // minHeight is 900. Content measured at 500 is stretched to 900, which allows a 100 px
        // scroll that hides the bar. Once text is typed, no stretching happens.
        if (searchBar != null && searchBar.getText().length() == 0) {
            int searchBarHeight = 0;
            if (searchBar.getVisibility() != View.GONE) {
                searchBarHeight = searchBar.getMeasuredHeight();
            }
            int minHeight = b - t - getPaddingTop() - getPaddingBottom() +
                    searchBarHeight;
            if (scrollContents.getMeasuredHeight() < minHeight) {
                scrollContents.overrideMeasuredHeight(minHeight);
            }
        }
        // The height override must come before super so the scroll view lays out the stretched
        // content.
        super.onLayout(changed, l, t, r, b);
    }

    @Override
    public void sortList(List<StopDetails> sortedList, List<AMAdModel> filteredAds, Order orderType) {
        populateGrid(sortedList, filteredAds);
    }

    @Override
    public boolean isShowAll() {
        return false;
    }

    @Override
    public boolean isSearchable() {
        return true;
    }

    @Override
    public boolean isNearMe() {
        return false;
    }

    @Override
    public List<StopDetails> getAds() {
        return new ArrayList<StopDetails>(); // by default, don't show anything.
    }

    @Override
    public TourDefaultViews getTab() {
        return getDefaultView();
    }

    @Override
    public void onStopVisited(final long stopId)
    {
        for (View gv: grid.getGridViews())
        {
            // Tags are boxed Longs, so the id is boxed for equals. Only the first tile with a
            // matching tag is refreshed.
            if (Long.valueOf(stopId).equals(gv.getTag(R.id.stop_base_view)))
            {
                updateGridView(gv);
                break;
            }
        }
    }
    private class ScrollContents extends LinearLayout {
        public ScrollContents(Context context) {
            super(context);
        }

        /**
         * setMeasuredDimension is protected, so this wrapper exposes it to onLayout. The value
         * holds only until the next measure pass.
         */
        public void overrideMeasuredHeight(int height) {
            setMeasuredDimension(getMeasuredWidth(), height);
        }
    }
    /**
     * Merges stops with ads, emitting an ad once its ordinal is at most the number of stops
     * already returned, or when no stops remain. Example: with stops A, B, C and ads at ordinals 0
     * and 2, the order is ad0, A, B, ad2, C. Ads must arrive sorted by ordinal.
     */
    private static class StopAdIterator implements Iterator<StopDetails>
    {
        private Iterator<StopDetails> stopIterator;
        private Iterator<StopDetails> adIterator;
        private StopDetails currentAd;
        private int currentIndex;

        public StopAdIterator(List<StopDetails> stops, List<StopDetails> ads)
        {
            stopIterator = stops.iterator();
            adIterator = ads.iterator();
            currentIndex = 0;

            // Loads the first ad up front so hasNext and next can test currentAd.
            nextAd();
        }

        private void nextAd()
        {
            currentAd = adIterator.hasNext() ? adIterator.next() : null;
        }

        public boolean hasNext()
        {
            return currentAd != null || stopIterator.hasNext();
        }

        public StopDetails next()
        {
            StopDetails details;
            if (currentAd != null && (
                    currentAd.ordinal <= currentIndex
                            || !stopIterator.hasNext()))
            {
                details = currentAd;
                nextAd();
            } else
            {
                // currentIndex counts only stops, never ads, so an ordinal means a position among
                // the stops.
                currentIndex += 1;
                details = stopIterator.next();
            }

            return details;
        }

        public void remove()
        {
        }
    }

    @Override
    public List<StopDetails> filterAds(List<StopDetails> items, List<AMAdModel> filteredAds) {
        List<StopDetails> ads = new ArrayList<StopDetails>(items);
        if (filteredAds != null) {
            for (Iterator<StopDetails> adIterator = ads.iterator(); adIterator.hasNext(); ) {
                StopDetails ad = adIterator.next();
                if (!filteredAds.contains(ad.ad)) {
                    adIterator.remove();
                }
            }
        }
        return ads;
    }

    /**
     * Walks new items and existing tiles in step. A tile at the same position with the same id is
     * kept and refreshed. At the first mismatch, that tile and all tiles after it are removed, so
     * every later item gets a new tile. Example: tiles 1, 2, 3 with new ids 1, 3 keep tile 1,
     * remove 2 and 3, then add a new tile for 3.
     */
    private void populateGrid(List<StopDetails> list, List<AMAdModel> filteredAds) {
        List<StopDetails> ads = filterAds(getAds(), filteredAds);

        Iterator<StopDetails> newItemIterator = new StopAdIterator(list, ads);
        Iterator<View> existingItemIterator = grid.getGridViews().iterator();

        while (newItemIterator.hasNext()) {
            StopDetails nextDetails = newItemIterator.next();
            // Ads are keyed by their uid and stops by stopId. This key is the tag compared against
            // existing tiles.
            Long nextID = nextDetails.ad != null ? nextDetails.ad.uid : nextDetails.stopId;
            View existingView = null;

            if (existingItemIterator.hasNext())
            {
                existingView = existingItemIterator.next();
            }

            if (existingView != null && nextID.equals(existingView.getTag(R.id.stop_base_view)))
            {
                updateGridView(existingView);
            }
            else
            {
                while (existingView != null)
                {
                    grid.removeGridView(existingView);

                    if (existingItemIterator.hasNext())
                    {
                        existingView = existingItemIterator.next();
                    }
                    else
                    {
                        existingView = null;
                    }
                }

                View newGridView = getGridView(nextDetails);
                newGridView.setTag(R.id.stop_base_view, nextID);
                grid.addGridView(newGridView);
            }
        }

        // Drops tiles left over when the new list is shorter, for example the last two tiles when
        // five shrink to three.
        while (existingItemIterator.hasNext())
        {
            grid.removeGridView(existingItemIterator.next());
        }
    }

    @Override
    protected boolean onRequestFocusInDescendants(int direction, Rect previouslyFocusedRect) {
        return true;
    }
}
