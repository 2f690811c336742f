package com.brisalio.util;

import android.view.View;

/** An animation that works on the view that runs it; AnimationBuilder gives it that view when it starts. */
public interface HostAnimation<V extends View> {
	void setHost(V host);
}
