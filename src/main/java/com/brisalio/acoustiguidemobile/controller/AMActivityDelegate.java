package com.brisalio.acoustiguidemobile.controller;

/**
 * A screen whose online map can ask it to show the map full screen.
 */
public interface AMActivityDelegate {
    void fullScreenMode(boolean fullScreenMode);
}
