package com.brisalio.component;

import android.view.animation.Animation;

/**
 * An AnimationListener whose methods do nothing but pass the event on to another listener (may be
 * null), so a subclass overrides only the events it needs.
 */
public class AnimationListenerBase implements Animation.AnimationListener {
	private final Animation.AnimationListener next;

	public AnimationListenerBase(Animation.AnimationListener next) {
		this.next = next;
	}

	@Override
	public void onAnimationStart(Animation animation) {
		if (next != null) next.onAnimationStart(animation);
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		if (next != null) next.onAnimationEnd(animation);
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
		if (next != null) next.onAnimationRepeat(animation);
	}
}
