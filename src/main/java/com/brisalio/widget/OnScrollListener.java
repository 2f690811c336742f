package com.brisalio.widget;

/**
 * Told by a {@link ScrollHost} each time it scrolls.
 */
public interface OnScrollListener {
    void onScroll(ScrollHost scroller);
}
