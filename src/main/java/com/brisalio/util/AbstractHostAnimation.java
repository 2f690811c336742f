package com.brisalio.util;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.google.common.base.Preconditions;

/**
 *
 * An implementation of HostAnimation to be used for
 * animations
 *
 * @param <V> The type of the animation host expected to run this animation
 */
public abstract class AbstractHostAnimation<V extends View> extends Animation implements Animation.AnimationListener, HostAnimation<V> {
    private V host;
    private float previousStepTime;
    private Animation.AnimationListener listener;

    protected AbstractHostAnimation() {
        // The animation listens to itself. setAnimationListener below stores the caller's listener
        // instead of replacing this, and the callbacks forward to it.
        super.setAnimationListener(this);
    }

    @Override
    public void setHost(V host) {
        this.host = host;
    }

    public V getHost() {
        // Throws NullPointerException with this message until setHost has been called.
        return Preconditions.checkNotNull(host, "Animation hasn't started yet or wasn't started using AnimationBuilder.");
    }

    @Override
    public void setAnimationListener(Animation.AnimationListener listener) {
        this.listener = listener;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // Steps are skipped until a host is set. previousStepTime starts at 0, so steps at 0.2
        // then 0.5 pass deltas of 0.2 and 0.3.
        if(host != null) {
            performAnimationStep(host, interpolatedTime, interpolatedTime - previousStepTime, t);
            previousStepTime = interpolatedTime;
        }
    }

    /**
     * Returning false tells the framework no matrix change is made. A subclass that changes the
     * matrix in performAnimationStep must override this.
     */
    @Override
    public boolean willChangeTransformationMatrix() {
        return false;
    }

    /**
     * Likewise, a subclass that changes the host's bounds must override this.
     */
    @Override
    public boolean willChangeBounds() {
        return false;
    }

    /**
     * Runs before the first step of every start, also for a child of an AnimationSet. On a view,
     * onAnimationStart is posted and comes only after the first step.
     */
    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        previousStepTime = 0;
    }

    @Override
    public void onAnimationStart(Animation animation) {
        if(listener != null)
            listener.onAnimationStart(animation);
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        if(listener != null)
            listener.onAnimationEnd(animation);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
        if(getRepeatMode() == Animation.RESTART)
            previousStepTime = 0;
        if(listener != null)
            listener.onAnimationRepeat(animation);
    }

    /**
     * Performs an animation step.
     *
     * @param host              The animation host.
     * @param elapsedPercentage The interpolated time of this animation.
     * @param elapsedSeconds    The change in interpolated time since the last step.
     * @param t                 The transformation to apply for the animation step.
     */
    protected abstract void performAnimationStep(V host, float elapsedPercentage, float elapsedSeconds, Transformation t);
}
