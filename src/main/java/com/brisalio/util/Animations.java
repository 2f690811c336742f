package com.brisalio.util;

import android.graphics.Color;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;

import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * Utility class for generating animations. The AnimationBuilder class exists
 * to allow a sane interface for creating animations. Most of them have handler
 * methods for one-time or on-every-loop code.
 */
public abstract class Animations {

    /**
     * All durations are in milliseconds.
     */
    private static final long DEFAULT_FADE_TIME=300;
    private static final long DEFAULT_SCALE_TIME=200;
    private static final long DEFAULT_SLIDE_TIME=200;
    private static final long DEFAULT_ROTATION_TIME=200;
    private static final long DEFAULT_COLOR_TIME=200;

    /**
     * Convenience method for creating a fade in animation. Performs an accelerating fade in.
     * Note it alters the component's visibility. Skipped if the component is already
     * visible, has width and height, and is fully opaque.
     */
    public static AnimationBuilder fadeIn() {
        AlphaAnimation toReturn = new AlphaAnimation(0, 1);
        toReturn.setInterpolator(new AccelerateInterpolator());
        toReturn.setDuration(DEFAULT_FADE_TIME);
        return new AnimationBuilder(toReturn)
                .skipIf(new Predicate<View>() {
                    @Override
                    public boolean apply(View value) {
                        // A zero width or height counts as not visible, so a view that has not
                        // been laid out is always animated.
                        boolean result = value.getVisibility() == View.VISIBLE && value.getWidth() > 0 &&
                                value.getHeight() > 0;
                        if (result) {
                            // Take any running animation into account as well: the component
                            // only counts as visible if the animation's current alpha is 1
                            Animation animation = value.getAnimation();
                            if (animation != null) {
                                Transformation transformation = new Transformation();
                                // getTransformation returns true while the running animation has
                                // not finished. Once it has ended, the earlier visible-and-sized
                                // result stands.
                                if (animation.getTransformation(AnimationUtils.currentAnimationTimeMillis(),
                                        transformation)) {
                                    result = transformation.getAlpha() == 1;
                                }
                            }
                        }

                        return result;
                    }
                })
                .before(new AnimationEvent() {
                    @Override
                    public void fired(Animation animation, View host) {
                        if (host != null) {
                            // The view is made VISIBLE on the first frame, so the fade starts from
                            // alpha 0 instead of flashing in.
                            host.setVisibility(View.VISIBLE);
                        }
                    }
                });
    }

    /**
     * Convenience method for doing a fade out to View.GONE.
     */
    public static AnimationBuilder fadeOut() {
        return fadeOut(View.GONE);
    }

    public static AnimationBuilder fadeOut(final int finalVisibility) {
        AlphaAnimation toReturn = new AlphaAnimation(1, 0);
        toReturn.setInterpolator(new DecelerateInterpolator());
        toReturn.setDuration(DEFAULT_FADE_TIME);
        return new AnimationBuilder(toReturn)
                .skipIf(new Predicate<View>() {
                    @Override
                    public boolean apply(View value) {
                        // Only GONE skips the fade-out; an INVISIBLE view is still animated and
                        // then set to finalVisibility.
                        return value.getVisibility() == View.GONE;
                    }
                })
                .afterwards(new AnimationEvent() {
                    @Override
                    public void fired(Animation animation, View host) {
                        // A negative finalVisibility leaves visibility untouched, since VISIBLE,
                        // INVISIBLE and GONE are all non-negative. When the animation fills after,
                        // the view keeps its end frame and visibility is not changed either.
                        if (host != null && finalVisibility >= 0 && !animation.getFillAfter()) {
                            host.setVisibility(finalVisibility);
                        }
                    }
                });
    }

    /**
     * Convenience method for doing a fade in/out animation.
     * Note it alters the component's visibility.
     */
    public static AnimationBuilder fade(boolean fadeIn) {
        if (fadeIn) {
            return fadeIn();
        }
        else {
            return fadeOut();
        }
    }

    /**
     * Fade to the specified alpha channel value. Out of convenience this method makes the
     * component visible when starting. For a fade-out one should use the fadeOut() or
     * fadeOut(int) methods.
     */
    public static AnimationBuilder fadeTo(final float alpha) {
        // The fade always starts from alpha 1, whatever the view's current alpha is.
        AlphaAnimation toReturn = new AlphaAnimation(1, alpha);
        toReturn.setInterpolator(new DecelerateInterpolator());
        toReturn.setDuration(DEFAULT_FADE_TIME);
        return new AnimationBuilder(toReturn)
                .before(new AnimationEvent() {
                    @Override
                    public void fired(Animation animation, View host) {
                        if (host != null) {
                            // Make sure the component is visible
                            host.setVisibility(View.VISIBLE);
                        }
                    }
                });
    }

    /**
     * Fade from the specified alpha value. Out of convenience this method makes the
     * component visible when starting, so the caller doesn't have to bother with that.
     */
    public static AnimationBuilder fadeFrom(float alpha) {
        AlphaAnimation toReturn = new AlphaAnimation(alpha, 1);
        toReturn.setInterpolator(new AccelerateInterpolator());
        toReturn.setDuration(DEFAULT_FADE_TIME);
        return new AnimationBuilder(toReturn)
                .before(new AnimationEvent() {
                    @Override
                    public void fired(Animation animation, View host) {
                        if (host != null) {
                            host.setVisibility(View.VISIBLE);
                        }
                    }
                });
    }

    public static AnimationBuilder scaleFrom(float scaleFrom, View centerOnView) {
        // Integer division puts the pivot at the truncated centre, so a width of 101 gives 50. A
        // view that has not been laid out gives a pivot of 0.
        return scaleFrom(scaleFrom, centerOnView.getWidth() / 2, centerOnView.getHeight() / 2);
    }

    public static AnimationBuilder scaleFrom(float scaleFrom, float pivotPointX, float pivotPointY) {
        ScaleAnimation toReturn = new ScaleAnimation(scaleFrom,1,scaleFrom,1,pivotPointX,pivotPointY);
        toReturn.setInterpolator(new AccelerateInterpolator());
        toReturn.setDuration(DEFAULT_SCALE_TIME);
        return new AnimationBuilder(toReturn)
                .before(new AnimationEvent() {
                    @Override
                    public void fired(Animation animation, View host) {
                        if (host != null) {
                            host.setVisibility(View.VISIBLE);
                        }
                    }
                });
    }

    public static AnimationBuilder scaleTo(float scaleTo, View centerOnView) {
        return scaleTo(scaleTo, centerOnView.getWidth() / 2, centerOnView.getHeight() / 2);
    }

    public static AnimationBuilder scaleTo(float scaleTo, float pivotPointX, float pivotPointY) {
        // This overload hides the view with GONE once the scale ends, unless the animation fills
        // after.
        return scaleTo(View.GONE, scaleTo, pivotPointX, pivotPointY);
    }

    public static AnimationBuilder scaleTo(final int finalVisibility, float scaleTo, float pivotPointX, float pivotPointY) {
        ScaleAnimation toReturn = new ScaleAnimation(1,scaleTo,1,scaleTo,pivotPointX,pivotPointY);
        toReturn.setInterpolator(new DecelerateInterpolator());
        toReturn.setDuration(DEFAULT_SCALE_TIME);
        return new AnimationBuilder(toReturn)
                .before(new AnimationEvent() {
                    @Override
                    public void fired(Animation animation, View host) {
                        if (host != null) {
                            host.setVisibility(View.VISIBLE);
                        }
                    }
                })
                .afterwards(new AnimationEvent() {
                    @Override
                    public void fired(Animation animation, View host) {
                        if (host != null && finalVisibility >= 0 && !animation.getFillAfter()) {
                            host.setVisibility(finalVisibility);
                        }
                    }
                });
    }

    /**
     * Slide the content from a given (fromXDelta, fromYDelta) over DEFAULT_SLIDE_TIME to final
     * position. Assumes the final position is the natural one, without any manual translation applied.
     */
    public static AnimationBuilder slideFrom(int fromXDelta, int fromYDelta) {
        TranslateAnimation toReturn = new TranslateAnimation(fromXDelta, 0, fromYDelta, 0);
        toReturn.setInterpolator(new AccelerateInterpolator());
        toReturn.setDuration(DEFAULT_SLIDE_TIME);
        return new AnimationBuilder(toReturn)
                .before(new AnimationEvent() {
                    @Override
                    public void fired(Animation animation, View host) {
                        if (host != null) {
                            host.setVisibility(View.VISIBLE);
                        }
                    }
                });
    }

    /**
     * Slides the content to the given (toXDelta, toYDelta). Afterwards the view is hidden.
     */
    public static AnimationBuilder slideTo(int toXDelta, int toYDelta) {
        // This overload hides the view with GONE once the slide ends, unless the animation fills
        // after.
        return slideTo(View.GONE, toXDelta, toYDelta);
    }

    /**
     * Slides the content to the given (toXDelta, toYDelta). Afterwards, unless the animation
     * fills after, the view gets the given final visibility.
     */
    public static AnimationBuilder slideTo(final int finalVisibility, int toXDelta, int toYDelta) {
        TranslateAnimation toReturn = new TranslateAnimation(0, toXDelta, 0, toYDelta);
        toReturn.setInterpolator(new DecelerateInterpolator());
        toReturn.setDuration(DEFAULT_SLIDE_TIME);
        return new AnimationBuilder(toReturn)
                .before(new AnimationEvent() {
                    @Override
                    public void fired(Animation animation, View host) {
                        if (host != null) {
                            host.setVisibility(View.VISIBLE);
                        }
                    }
                })
                .afterwards(new AnimationEvent() {
                    @Override
                    public void fired(Animation animation, View host) {
                        if (host != null && finalVisibility >= 0 && !animation.getFillAfter()) {
                            host.setVisibility(finalVisibility);
                        }
                    }
                });
    }

    public static AnimationBuilder lightTo(int mulColor, int addColor) {
        // -1 is Color.WHITE as an int (0xFFFFFFFF). lightFrom passes the same pairs with from and
        // to swapped.
        LightingColorAnimation toReturn = new LightingColorAnimation(-1, mulColor, Color.BLACK, addColor);
        toReturn.setInterpolator(new AccelerateInterpolator());
        toReturn.setDuration(DEFAULT_COLOR_TIME);
        return new AnimationBuilder(toReturn);
    }

    public static AnimationBuilder lightFrom(int mulColor, int addColor) {
        LightingColorAnimation toReturn = new LightingColorAnimation(mulColor, -1, addColor, Color.BLACK);
        toReturn.setInterpolator(new DecelerateInterpolator());
        toReturn.setDuration(DEFAULT_COLOR_TIME);
        return new AnimationBuilder(toReturn);
    }

    public static AnimationBuilder rotateFrom(float fromDegrees, float pivotX, float pivotY) {
        RotateAnimation toReturn = new RotateAnimation(fromDegrees, 0, pivotX,pivotY);
        toReturn.setInterpolator(new DecelerateInterpolator());
        toReturn.setDuration(DEFAULT_ROTATION_TIME);
        // Unlike rotateTo, this does not fill after, so the view ends at 0 degrees anyway.
        return new AnimationBuilder(toReturn);
    }

    public static AnimationBuilder rotateFrom(float fromDegrees, View centerOnView) {
        return rotateFrom(fromDegrees,centerOnView.getWidth()/2, centerOnView.getHeight()/2);
    }

    public static AnimationBuilder rotateTo(float toDegrees, float pivotX, float pivotY) {
        RotateAnimation toReturn = new RotateAnimation(0,toDegrees,pivotX,pivotY);
        toReturn.setInterpolator(new AccelerateInterpolator());
        toReturn.setDuration(DEFAULT_ROTATION_TIME);
        //FillAfter to ensure rotated values are kept.
        toReturn.setFillAfter(true);
        return new AnimationBuilder(toReturn);
    }

    public static AnimationBuilder rotateTo(float toDegrees, View centerOnView) {
        return rotateTo(toDegrees,centerOnView.getWidth()/2,centerOnView.getHeight()/2);
    }

    private static AnimationBuilder parallel(boolean sharedInterpolator, AnimationBuilder... animationBuilders) {
        List<AnimationBuilder.AnimationResultListener> animationListeners =
                Lists.newArrayListWithCapacity(animationBuilders.length);
        AnimationSet toReturn = new AnimationSet(sharedInterpolator);
        // The set's duration is the longest child's start offset plus duration. For example,
        // children of 200 ms and 150 ms give 200 ms, while a 200 ms child with a 150 ms offset
        // gives 350 ms.
        long biggest = 0;
        for (AnimationBuilder animationBuilder : animationBuilders) {
            Animation animation = animationBuilder.animation();
            toReturn.addAnimation(animation);
            // If any child fills after, the whole set fills after.
            if (animation.getFillAfter()) {
                toReturn.setFillAfter(true);
            }
            biggest = Math.max(biggest,animation.getStartOffset() +animation.getDuration());
            animationListeners.add(animationBuilder.getListener());
        }

        if (sharedInterpolator) {
            // With a shared interpolator the set takes the first child's interpolator, so calling
            // this with no builders throws on get(0).
            toReturn.setInterpolator(toReturn.getAnimations().get(0).getInterpolator());
        }
        toReturn.setDuration(biggest);

        AnimationBuilder builder = new AnimationBuilder(toReturn);
        // Each child builder's listener is hung under the set's listener, so its before,
        // afterwards and each handlers run when the set starts, ends or repeats. The child hosts
        // are filled in later, when start() calls setHost.
        builder.getListener().addParallelListeners(animationListeners);

        return builder;
    }

    private static AnimationBuilder parallel(boolean sharedInterpolator, Animation... animation) {
        AnimationSet toReturn = new AnimationSet(sharedInterpolator);
        long biggest = 0;
        for (Animation animator : animation) {
            toReturn.addAnimation(animator);
            if (animator.getFillAfter()) {
                toReturn.setFillAfter(true);
            }
            biggest = Math.max(biggest,animator.getStartOffset()+animator.getDuration());
        }

        if (sharedInterpolator) {
            toReturn.setInterpolator(toReturn.getAnimations().get(0).getInterpolator());
        }
        toReturn.setDuration(biggest);

        return new AnimationBuilder(toReturn);
    }

    /**
     * Wraps a array of animations into an AnimationSet. Each animation runs in parallel
     * to one another.
     */
    public static AnimationBuilder parallel(Animation... animation) {
        return parallel(false, animation);
    }

    /**
     * Returns an animSet whose DURATION = max(allDurations) and INTERPOLATOR = will take
     * the first childAnim's value. In the end, behaves like parallel(Animation...) with setShareInterpolator(true)
     */
    public static AnimationBuilder parallelShared(Animation... animation) {
        return parallel(true, animation);
    }

    /**
     * Wraps a array of animations into an AnimationSet. Each animation runs in parallel
     * to one another, with the caveat that it retains the before/afterwards code.
     */
    public static AnimationBuilder parallel(AnimationBuilder... animationBuilders) {
        return parallel(false, animationBuilders);
    }


    /**
     * Similar to Animations.parallel(AnimationBuilder...) above
     */
    public static AnimationBuilder parallelShared(AnimationBuilder... animationBuilders) {
        return parallel(true, animationBuilders);
    }


    /**
     * Chains the animations so each one starts when the previous one ends.
     * Returns the builder of the first animation, whose start runs the chain.
     */
    public static AnimationBuilder serial(Animation... animation) {
        // An empty array returns null.
        AnimationBuilder builder = null, first = null;
        for (Animation animator : animation) {
            if (builder == null) {
                builder = first = new AnimationBuilder(animator);
            } else {
                builder = builder.sequence(animator);
            }
        }
        return first;
    }

    /**
     * Similar to Animations.serial(Animation...) above.
     */
    public static AnimationBuilder serial(AnimationBuilder... animationBuilders) {
        AnimationBuilder toReturn = null;
        // An empty array throws here. The passed builders are changed in place: each gets an
        // afterwards handler that starts the next one, so reusing them in a second serial call
        // chains them twice.
        final AnimationBuilder firstAnimationBuilder = animationBuilders[0];
        // This AlphaAnimation(1, 1) is never played. The builder only serves as a holder for the
        // listener that reports the start and end of the whole chain, and start() is overridden to
        // run the first builder instead.
        final AnimationBuilder animationSetBuilder = new AnimationBuilder(new AlphaAnimation(1, 1)) {
            @Override
            public boolean start(View host) {
                // Report that we started properly
                getListener().setHost(host);
                getListener().onAnimationStart(firstAnimationBuilder.animation());
                // Start the 1st animation
                return firstAnimationBuilder.start(host);
            }
        };

        AnimationBuilder previousAnimationBuilder = null;
        for (int i = 0; i < animationBuilders.length; i++) {
            final AnimationBuilder animationBuilder = animationBuilders[i];

            if (previousAnimationBuilder != null) {
                previousAnimationBuilder.afterwards(new AnimationEvent() {
                    @Override
                    public void fired(Animation animation, View host) {
                        // Chain the animations
                        animationBuilder.start(host);
                    }
                });
            }
            if (i == animationBuilders.length - 1) {
                // Only the last builder reports the end, passing its own animation rather than the
                // holder's.
                animationBuilder.afterwards(new AnimationEvent() {
                    @Override
                    public void fired(Animation animation, View host) {
                        // Report that we've ended properly
                        animationSetBuilder.getListener().onAnimationEnd(animation);
                    }
                });
            }
            previousAnimationBuilder = animationBuilder;
        }
        toReturn = animationSetBuilder;

        return toReturn;
    }

    public static Animation delay(final long millis) {
        // This Animation changes nothing on screen. It only takes up time, for example as a gap in
        // serial().
        return new Animation() {
            { setDuration(millis); }
        };
    }

    public interface AnimationEvent {
        void fired(Animation animation, View host);
    }

    public static class AnimationBuilder {

        private final Animation animation;
        private final AnimationResultListener listener = new AnimationResultListener();
        /**
         * A predicate instance added twice is kept once, and the evaluation order is not defined.
         * Any one predicate returning true skips the animation.
         */
        private final Set<Predicate<View>> skipIfPredicates = Sets.newHashSet();
        /**
         * 0 means no interpolator resource. A non-zero id is applied in start(), because loading
         * it needs the view's Context.
         */
        private int interpolatorResID;
        private View host;

        public AnimationBuilder(Animation animation) {
            this.animation = animation;
            // Installing the listener replaces any listener already on the animation. If the same
            // Animation is wrapped by two builders, only the last one's handlers fire.
            animation.setAnimationListener(listener);
        }

        public AnimationBuilder(Animation animation, View host) {
            this.host = host;
            this.animation = animation;
            // setHost rejects a null host with a NullPointerException.
            animation.setAnimationListener(listener.setHost(host));
        }

        public AnimationBuilder skipIf(Predicate<View> skipIfPredicate) {
            this.skipIfPredicates.add(skipIfPredicate);
            return this;
        }

        public AnimationBuilder noSkip() {
            this.skipIfPredicates.clear();
            return this;
        }

        public Animation animation() {
            return this.animation;
        }

        protected AnimationResultListener getListener() {
            return this.listener;
        }

        /**
         * Sets fill after so the value is mainted on screen, rather than snapping back to the
         * beginning of the animation.
         */
        public AnimationBuilder fillAfter() {
            return fillAfter(true);
        }

        public AnimationBuilder fillAfter(boolean fillAfter) {
            this.animation().setFillAfter(fillAfter);
            return this;
        }

        public AnimationBuilder durationMillis(long durationMillis) {
            animation.setDuration(durationMillis);
            return this;
        }

        public AnimationBuilder durationMillis(long durationMillis, Interpolator interpolator) {
            animation.setDuration(durationMillis);
            animation.setInterpolator(interpolator);
            // An explicit interpolator resets the resource id, so start() does not overwrite it
            // with a resource.
            this.interpolatorResID = 0;
            return this;
        }

        public AnimationBuilder durationMillis(long durationMillis, int interpolatorResID) {
            animation.setDuration(durationMillis);
            this.interpolatorResID = interpolatorResID;
            return this;
        }

        /**
         * Sets a duration of 0 so the fill after controls when the view's value is lifted.
         */
        public AnimationBuilder durationInstant() {
            return durationMillis(0);
        }

        /**
         * Repeat via Animation.RESTART and INFINITE.
         */
        public AnimationBuilder repeatInfinitely() {
            return repeatInfinitely(Animation.RESTART);
        }

        /**
         * Repeat with a specific repeat mode and INFINITE count.
         */
        public AnimationBuilder repeatInfinitely(int mode) {
            return repeat(Animation.INFINITE, mode);
        }

        /**
         * Repetition count.
         *
         * @param count use Animation.INFINITE to repeat infinitely, otherwise count>=0;
         */
        public AnimationBuilder repeat(int count) {
            return repeat(count, Animation.RESTART);
        }

        /**
         * Repetition count and mode.
         *
         * @param count use Animation.INFINITE to repeat infinitely, otherwise count>=0;
         */
        public AnimationBuilder repeat(int count, int mode) {
            animation().setRepeatCount(count);
            animation().setRepeatMode(mode);
            return this;
        }

        /**
         * Add a handler that is fired on the first frame of animation.
         */
        public AnimationBuilder before(AnimationEvent startHandler) {
            // If the animation has already started, the handler runs immediately with the current
            // host, which is null until start() or the two-argument constructor has set it.
            if (animation().hasStarted()) {
                startHandler.fired(animation(), host);
            } else {
                listener.onStartTasks.add(startHandler);
            }
            return this;
        }

        /**
         * Add a handler that is fired on the last frame of animation.
         */
        public AnimationBuilder afterwards(AnimationEvent endHandler) {
            // If the animation has already ended, the handler runs immediately instead of being
            // queued.
            if (animation().hasEnded()) {
                endHandler.fired(animation(), host);
            } else {
                listener.onEndTasks.add(endHandler);
            }
            return this;
        }

        /**
         * Add a handler that is fired on each iteration of a repeating animation loop.
         */
        public AnimationBuilder each(AnimationEvent repeatHandler) {
            // Repeat handlers fire only on repeats, never on the first run. A non-repeating
            // animation never calls them.
            listener.onRepeatTasks.add(repeatHandler);
            return this;
        }

        /**
         * Start the animation on component.
         * If animationBuilder specifies (after {@link #skipIf(com.google.common.base.Predicate)})
         * that one of the predicates evaluate to true, then skip the animation.
         *
         * @return true if the animation started
         */
        public boolean start(View component) {
            this.host = component;
            this.listener.setHost(component);

            // Clears any animation already attached to the view before the new one is started.
            host.setAnimation(null);

            // Grab the animation out of its builder.
            Animation animation = animation();

            if (interpolatorResID != 0) {
                animation.setInterpolator(component.getContext(), interpolatorResID);
            }

            // Check if we should animate, or just emit the endTasks/etc
            boolean hasInstantDuration = animation.getDuration() == 0 && !animation.getFillAfter();
            boolean started;
            if (hasInstantDuration) {
                // Instant animations are never handed to the view.
                started = false;
            } else if (shouldSkipStart()) {
                started = false;
            } else {
                // Start the animation
                component.startAnimation(animation);
                started = true;
            }
            // Not animated: fire the start and end handlers directly.
            if (!started) {
                listener.onAnimationStart(animation);
                listener.onAnimationEnd(animation);
            }

            return started;
        }

        private boolean shouldSkipStart() {
            // In the layout editor animations are always skipped, but the handlers still fire
            // through start().
            if (host.isInEditMode()) {
                // If we're in edit mode, don't process the animation, just skip it
                return true;
            }

            // If any of the predicates return true, then we should skip the animation!
            for (Predicate<View> skipIfPredicate : skipIfPredicates) {
                if (skipIfPredicate.apply(host)) {
                    return true;
                }
            }

            // Otherwise, we should start the animation
            return false;
        }

        /**
         * Sequence a animation to run after this one, and get a handle to start it.
         */
        public AnimationBuilder sequence(Animation nextAnimation) {
            return sequence(new AnimationBuilder(nextAnimation));
        }

        /**
         * Sequence an animation to run after this one.
         */
        public AnimationBuilder sequence(final AnimationBuilder nextAnimation) {
            // The next builder is started with the host the current animation ended on, so it
            // needs no host of its own. The return value lets calls chain.
            this.afterwards(new AnimationEvent() {
                @Override
                public void fired(Animation animation, View host) {
                    nextAnimation.start(host);
                }
            });
            return nextAnimation;
        }

        public static class AnimationResultListener implements Animation.AnimationListener {
            /**
             * Handlers run in the order they were added.
             */
            private final List<AnimationEvent> onStartTasks = Lists.newLinkedList();
            private final List<AnimationEvent> onEndTasks = Lists.newLinkedList();
            private final List<AnimationEvent> onRepeatTasks = Lists.newLinkedList();
            private final List<AnimationResultListener> parallelListeners = Lists.newLinkedList();
            private View host;

            protected AnimationResultListener setHost(View host) {
                this.host = Preconditions.checkNotNull(host);
                // Parallel listeners added after this call do not get the host until setHost runs
                // again.
                for (AnimationResultListener listener : this.parallelListeners) {
                    listener.setHost(host);
                }
                return this;
            }

            @Override
            public void onAnimationStart(Animation animation) {

                // The host is pushed into HostAnimation instances, recursing into nested
                // AnimationSets before any start task runs.
                setAnimationHost(animation);

                for (AnimationEvent startTask : onStartTasks) {
                    startTask.fired(animation, host);
                }

                for (Animation.AnimationListener listener : this.parallelListeners) {
                    listener.onAnimationStart(animation);
                }
            }

            private void setAnimationHost(Animation animation) {
                if (animation instanceof HostAnimation) {
                    HostAnimation hostAnimation = (HostAnimation) animation;
                    hostAnimation.setHost(this.host);
                }

                if (animation instanceof AnimationSet) {
                    AnimationSet set = (AnimationSet) animation;
                    for (Animation setChildAnimation : set.getAnimations()) {
                        setAnimationHost(setChildAnimation);
                    }
                }
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                for (AnimationEvent endTask : onEndTasks) {
                    endTask.fired(animation, host);
                }
                for (Animation.AnimationListener listener : this.parallelListeners) {
                    listener.onAnimationEnd(animation);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                for (AnimationEvent repeatTask : onRepeatTasks) {
                    repeatTask.fired(animation, host);
                }
                for (Animation.AnimationListener listener : this.parallelListeners) {
                    listener.onAnimationRepeat(animation);
                }
            }

            public void addParallelListeners(Collection<? extends AnimationResultListener> animationListeners) {
                this.parallelListeners.addAll(animationListeners);
            }
        }
    }

}
