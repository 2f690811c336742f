package com.brisalio.acoustiguidemobile.theme;

import android.view.View;

/**
 * A view that takes its look from the theme through its ViewThemer.
 */
public interface IThemedView {
    ViewThemer<? extends View> getThemer();
}
