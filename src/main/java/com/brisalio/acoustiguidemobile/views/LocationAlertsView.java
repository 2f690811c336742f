/*
 * Displays a queue of location popups as a stack anchored to the bottom-right. alertsList holds
 * the popups in order, with the first entry as the front popup. The inflated views_container shows
 * at most the first two popups, plus up to three thin edge images that hint at further queued
 * popups. addAlert appends a popup and extends the display step by step, while onStopFinished and
 * recalculateAutotriggerPopups prune out-of-range inactive popups and rebuild the container.
 * Lifecycle and audio calls go only to the front popup, and the container's children must stay in
 * alertsList order because the next popup to show is picked by the container's child count.
 */
package com.brisalio.acoustiguidemobile.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.brisalio.acoustiguidemobile.R;
import com.brisalio.acoustiguidemobile.theme.ThemedImageView;
import com.brisalio.util.Platform;

import java.util.ArrayList;
import java.util.List;

public class LocationAlertsView extends FrameLayout {
    //List of stacked views
    List<LocationPopupView> alertsList = new ArrayList<LocationPopupView>();


    public LocationAlertsView(Context context){
        super(context);
        initLayout();
    }


    public LocationAlertsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initLayout();
    }


    public void onStopFinished(LocationPopupView popupView) {
        // The popup is removed whether or not it is out of range, and the rebuild is forced so the
        // container is redrawn even when pruning removes nothing else.
        alertsList.remove(popupView);
        rebuildActiveStops(true);
    }


    public boolean isAlertsListEmpty() {
        return alertsList.isEmpty();
    }


    /**
     * Call onPause() method for front alertView
     */
    public void onPause() {
        if (!alertsList.isEmpty()) {
            alertsList.get(0).onPause();
        }
    }


    public void onResume() {
        if (!alertsList.isEmpty()) {
            alertsList.get(0).onResume();
        }
    }


    public void pauseAudio() {
        if (!alertsList.isEmpty()) {
            alertsList.get(0).pause();
        }
    }


    private void initLayout() {
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Full width, wrapped height, pinned to the bottom-right of the parent.
        lp.gravity = Gravity.BOTTOM | Gravity.RIGHT;
        setLayoutParams(lp);

        inflate(getContext(), R.layout.location_alerts_view, this);

    }


    public void addAlert(LocationPopupView alertView) {
        // Appended at the back; if fewer than two popups are shown it becomes visible at once,
        // otherwise it is only represented by another edge.
        alertsList.add(alertView);
        addOneNewAlertView();
    }


    public boolean isAlertAlreadyDisplayed(long stopId) {
        for (LocationPopupView popupView : alertsList) {
            if (stopId == popupView.getStopId()) {
                return true;
            }
        }
        return false;
    }


    private void addOneNewAlertView() {
        if (!alertsList.isEmpty()) {
            ViewGroup alertsContainer = (ViewGroup) findViewById(R.id.views_container);
            // With 0 or 1 children the next popup shown is alertsList.get(childCount); for
            // example, one child shown means index 1 is added behind the front, and only a popup
            // landing at index 0 is made front.
            if (alertsContainer.getChildCount() < 2) {
                int alertIndex = alertsContainer.getChildCount();
                LocationPopupView firstAlert = alertsList.get(alertIndex);
                alertsContainer.addView(firstAlert);
                if (alertIndex == 0) {
                    firstAlert.makeFront();
                }
            } else if (alertsContainer.getChildCount() < 5) {  //can be additional edges
                addEdges(1);
            }
        }
    }


    private void addEdges(int edgeCount) {
        ViewGroup alertsContainer = (ViewGroup) findViewById(R.id.views_container);
        //add edges to display stacked views if any
        for (int i = 0; i < edgeCount; i++) {
            ThemedImageView shadowView = new ThemedImageView(getContext(), "tour_nav", "autotrigger_edge", false);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // Each edge is inset more than the one before: its top and bottom margin is the
            // dimension times the current child count, so with two popups shown the first edge
            // gets 2x and the next 3x, and the -2dp left margin overlaps it onto the previous
            // view.
            int shadowTDMargin = (getResources().getDimensionPixelSize(R.dimen.location_popup_view_edge_TD_margin)) * (alertsContainer.getChildCount());
            lp.setMargins(-dpToPx(2), shadowTDMargin, 0, shadowTDMargin);
            shadowView.setLayoutParams(lp);
            shadowView.setScaleType(ImageView.ScaleType.FIT_XY);
            alertsContainer.addView(shadowView);
        }
    }


    public List<LocationPopupView> getLocationPopupViewsList() {
        return alertsList;
    }


    private int dpToPx(int dp) {
        return Platform.pxFromDp(dp, getContext());
    }


    /**
     * Rebuild stacked popup views structure.
     */
    private void rebuildActiveStops(boolean force) {
        boolean removedAny = removeOutOfRangePopups();
        if (removedAny || force) {
            ViewGroup alertContainer = (ViewGroup) findViewById(R.id.views_container);
            // Everything is cleared so the first two popups of the possibly replaced list are
            // re-added from scratch, the first one made front again.
            alertContainer.removeAllViews();
            addOneNewAlertView();
            if (alertsList.size() > 1) {
                addOneNewAlertView();
            }

            // Edges stand for queued popups beyond two, capped at three: size 4 gives 2, size 9
            // gives 3, and size 0 or 1 gives a negative count, for which the loop adds nothing.
            addEdges(Math.min(alertsList.size(), 5) - 2);

            if (alertsList.size() == 0) {
                findViewById(R.id.views_background).setVisibility(GONE);
            } else {
                findViewById(R.id.views_background).setVisibility(VISIBLE);
            }
        }
    }


    /**
     * Rebuild stacked popup views structure.
     */
    private void rebuildStackedStops() {
        boolean removedAny = removeOutOfRangePopups();
        if (removedAny) {
            ViewGroup alertContainer = (ViewGroup) findViewById(R.id.views_container);
            // Reached only when the front is active; active popups are never pruned, so the front
            // stays at index 0 and keeps its view, and only the second popup and the edges are
            // rebuilt.
            alertContainer.removeViews(1, alertContainer.getChildCount() - 1);  //delete all views except front
            if (alertsList.size() > 1) {
                addOneNewAlertView();
            }

            addEdges(Math.min(alertsList.size(), 5) - 2);
        }
    }


    public void recalculateAutotriggerPopups() {
        if (alertsList != null && !alertsList.isEmpty()) {
            LocationPopupView frontPopupView = alertsList.get(0);
            if (frontPopupView != null) {
                // An inactive front can itself be pruned, so the whole stack is rebuilt; an active
                // front is kept and only the views behind it are refreshed.
                if (!frontPopupView.isActive()) {
                    rebuildActiveStops(false);
                } else {
                    rebuildStackedStops();
                }
            }
        }
    }


    //Removes popups which are out of range and are not active
    private boolean removeOutOfRangePopups() {
        boolean wasSomethingRemoved = false;
        // Removal happens on a copy while iterating the original, which avoids a
        // ConcurrentModificationException; alertsList is replaced only when something was actually
        // removed.
        List<LocationPopupView> copy = new ArrayList<LocationPopupView>(alertsList);

        for (LocationPopupView popupView : alertsList) {
            if (popupView.isOutOfRange() && !popupView.isActive()) {
                copy.remove(popupView);
                wasSomethingRemoved = true;
            }
        }

        if (wasSomethingRemoved) {
            alertsList = new ArrayList<LocationPopupView>(copy);
        }
        return wasSomethingRemoved;
    }

}
