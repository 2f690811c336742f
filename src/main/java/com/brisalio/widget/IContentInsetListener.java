package com.brisalio.widget;

import android.graphics.Rect;

/**
 * Told how much of a {@link TranslucentHeaderLayout}'s content its header and footer bars cover.
 */
public interface IContentInsetListener {
    void onContentInsetsChanged(TranslucentHeaderLayout layout, Rect oldInsets, Rect newInsets);
}
