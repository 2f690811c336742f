package com.brisalio.acoustiguidemobile.controller;

import com.brisalio.autour.db.Tour;

/**
 * Told when a tour is ticked or unticked in an edit list.
 */
public interface TourSelectionDelegate {
    void tourSelected(Tour tour);

    void tourUnselected(Tour tour);
}
