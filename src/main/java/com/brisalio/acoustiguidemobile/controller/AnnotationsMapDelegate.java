package com.brisalio.acoustiguidemobile.controller;

import com.brisalio.acoustiguidemobile.data.LocationPopupManager;

/**
 * A map of stop annotations: it redraws when stops are visited or triggered.
 */
public interface AnnotationsMapDelegate extends LocationPopupManager.Delegate {
    void onVisitedChanged();
}
