package com.brisalio.acoustiguidemobile.controller;

import com.brisalio.acoustiguidemobile.views.LocationPopupView;

/**
 * Told by a location popup when its stop has been triggered or is being opened.
 */
public interface LocationTriggeredStopDelegate {
    void addTriggeredStop(LocationPopupView view);

    void addMilestoneTriggeredStop(LocationPopupView view);

    void willLaunchStop(LocationPopupView view);
}
