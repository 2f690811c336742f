package com.brisalio.widget;

/**
 * A scrolling view that tells its {@link OnScrollListener}s when it scrolls.
 */
public interface ScrollHost {
    void addOnScrollListener(OnScrollListener listener);

    void removeOnScrollListener(OnScrollListener listener);
}
