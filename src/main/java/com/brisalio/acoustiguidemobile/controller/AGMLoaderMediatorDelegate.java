package com.brisalio.acoustiguidemobile.controller;

/**
 * A screen that AGMLoaderMediator tells when the server's Application record has changed.
 */
public interface AGMLoaderMediatorDelegate {
    void applicationRecordWasUpdated();
}
