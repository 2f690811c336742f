package com.brisalio.acoustiguidemobile.controller;

/**
 * Told when a tour's download has finished or its download size has changed.
 */
public interface TourDownloadDelegate {
    void tourDownloaded();

    void tourDownloadSizeChanged();
}
