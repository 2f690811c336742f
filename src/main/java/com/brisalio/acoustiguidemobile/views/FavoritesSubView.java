/*
 * Shows the favourite stops as a grid of tiles inside a scroll view and rebuilds the grid from
 * Favorites on attach and after every favourite change. Edit mode swaps the edit and clear buttons
 * for done and gives each tile a delete listener that toggles its favourite. Favorites then
 * reports the change, and initView rebuilds the grid and reapplies the edit state.
 */
package com.brisalio.acoustiguidemobile.views;

import android.content.Context;
import android.view.View;

import com.google.common.collect.Maps;
import com.brisalio.acoustiguidemobile.R;
import com.brisalio.acoustiguidemobile.data.Favorites;
import com.brisalio.acoustiguidemobile.data.TourData;
import com.brisalio.autour.db.Stop;
import com.brisalio.autour.db.VersionedModel;
import com.brisalio.util.Platform;
import com.brisalio.util.Util;
import com.brisalio.widget.IrregularGridView;
import com.brisalio.widget.TristanButton;
import com.brisalio.widget.TristanScrollView;

import java.util.Map;

public class FavoritesSubView extends TristanScrollView implements Favorites.FavoritesListener {
    private final IrregularGridView grid;
    /**
     * Maps each favourite stop to its tile so setEditing can attach delete listeners; initView
     * refills it on every rebuild.
     */
    private final Map<VersionedModel, StopGridView> gridViews = Maps.newHashMap();

    private final TristanButton editButton, doneButton, clearButton;
    /**
     * Kept across rebuilds so initView can restore edit mode after a deletion.
     */
    private boolean editing;

    public FavoritesSubView(Context context) {
        super(context);

        // inflate the hierarchy
        bringChildToFront(inflate(context, R.layout.favorites_view, this));

        editButton = (TristanButton) findViewById(R.id.edit_button);
        doneButton = (TristanButton) findViewById(R.id.done_button);
        clearButton = (TristanButton) findViewById(R.id.clear_button);

        editButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setEditing(true);
            }
        });
        doneButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setEditing(false);
            }
        });
        clearButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onClear(v);
            }
        });

        grid = (IrregularGridView) findViewById(R.id.grid);
        // Tablets get three grid columns; other devices keep the grid's own count.
        if (Platform.isTabletDevice(context)) {
            grid.setGridCount(3);
        }

        // let the grid follow this scroll view's scrolling
        addOnScrollListener(grid);

        initView();
    }

    private void initView() {
        // The grid and the map are both emptied so removed favourites disappear before the list is
        // re-read.
        grid.removeAllGridViews();
        gridViews.clear();
        for (Stop stop : Favorites.listFavorites(Stop.class)) {
            if (Util.byLanguage(stop.i18n) == null) continue;   // ignore this stop if it doesn't have language strings

            final StopGridView gridView = new StopGridView(getContext(), stop, TourData.tourByStop(stop), "favourites");
            gridView.setVisitedStateHidden(true);   // hide the visited status
            gridViews.put(stop, gridView);
            grid.addGridView(gridView);
        }

        // Exactly one of the empty and not-empty sections is visible, chosen by whether any tile
        // was added.
        findViewById(R.id.empty).setVisibility(grid.getGridViewCount() == 0 ? View.VISIBLE : View.GONE);
        findViewById(R.id.not_empty).setVisibility(grid.getGridViewCount() <= 0 ? View.GONE : View.VISIBLE);

        // this ensures the correct view state
        setEditing(editing);
    }

    /**
     * Turning editing off sets every tile's delete listener to null. Turning it on wires each tile
     * to toggle its own model, which un-favourites it and leads to a full rebuild.
     */
    private void setEditing(boolean editing) {
        // change the visibility of the edit, done and clear buttons
        editButton.setVisibility(editing ? View.GONE : View.VISIBLE);
        clearButton.setVisibility(editing ? View.GONE : View.VISIBLE);
        doneButton.setVisibility(editing ? View.VISIBLE : View.GONE);

        // change the delete listener on all the subviews
        for (final VersionedModel model : gridViews.keySet()) {
            final StopGridView gridView = gridViews.get(model);
            gridView.setDeleteListener(editing ? new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Favorites.toggleFavorite(model);
                }
            } : null);
        }

        // remember this state
        this.editing = editing;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        Favorites.registerListener(this);
        // Rebuilds on attach to pick up favourites changed while the view was detached.
        initView();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Leaving the screen always drops edit mode, so the view comes back in browse state.
        setEditing(false);
        Favorites.unregisterListener(this);
    }

    @Override
    public void onFavoriteChanged(VersionedModel model, boolean nowFavorited) {
        // just reset the entire view
        initView();
    }

    public void onClear(View view) {
        Favorites.clearFavorites();
    }
}
