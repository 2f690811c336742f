/*
 * Slides its content in from, or out toward, the edge picked by its gravity using the Animations
 * helper, and remembers a retracted size in wOrig and hOrig. Work that needs measured dimensions
 * is queued with queueOnLayout and run in insertion order at the end of the next onLayout, after
 * which laidOut becomes true. triggerExpand records or queues the retracted size, then animates
 * out from it. triggerRetract slides back toward it and clears expanded once the follow-up layout
 * has run.
 */
package com.brisalio.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.widget.FrameLayout;

import com.brisalio.util.Animations;

import java.util.ArrayList;

public class SlideoutLayout extends FrameLayout {
    /**
     * Read from android:gravity, defaulting to TOP; the anchored helpers mask its horizontal and
     * vertical bits separately.
     */
    private int gravity;
    private int wOrig, hOrig;

    private boolean expanded = false;
    /**
     * Becomes true after the first onLayout drains the queue, or as soon as setRetractSize(width,
     * height) is called.
     */
    private boolean laidOut = false;
    private long duration = 200;

    public SlideoutLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlideoutLayout);
        setGravity(a.getInt(R.styleable.SlideoutLayout_android_gravity, Gravity.TOP));
        a.recycle();
    }

    public SlideoutLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlideoutLayout(Context context) {
        this(context, null, 0);
    }

    public int getGravity() {
        return gravity;
    }

    public void setGravity(int gravity) {
        this.gravity = gravity;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    /**
     * Each runnable runs once after the next layout pass and is then dropped.
     */
    private ArrayList<Runnable> onLayoutQueue = new ArrayList<Runnable>();

    public void queueOnLayout(Runnable runnable) {
        onLayoutQueue.add(runnable);
        // Forces a layout pass so queued work runs even when nothing else would trigger one.
        requestLayout();
    }

    public void setRetractSize(int width, int height) {
        wOrig = width;
        hOrig = height;
        expanded = true;
        laidOut = true;
    }

    /**
     * Returns true only when the current size is recorded at once. Before the first layout, the
     * size is recorded on the next layout instead, with 0 on each anchored axis: gravity TOP alone
     * gives (getWidth(), 0), since its horizontal bits are neither LEFT nor RIGHT.
     */
    public boolean setRetractSize() {
        boolean success = false;
        if(laidOut) {
            setRetractSize(getWidth(), getHeight());
            success = true;
        } else {
            queueOnLayout(new Runnable() {
                @Override
                public void run() {
                    // Skipped if an explicit setRetractSize(width, height) already recorded a
                    // size.
                    if(!laidOut) {
                        setRetractSize(anchoredHoriz() ? 0 : getWidth(), !anchoredVert() ? getHeight() : 0);
                    }
                }
            });
        }

        return success;
    }

    public void triggerExpand() {
        // If already laid out, the current size becomes the retracted size and the else branch
        // runs. Otherwise the retracted size is queued and then animated from.
        boolean animateToOrig = !expanded;
        if(animateToOrig) {
            animateToOrig = !setRetractSize();
        }

        if(animateToOrig) {
            // Queued after setRetractSize's runnable, so wOrig and hOrig are set before this one
            // reads them.
            queueOnLayout(new Runnable() {
                @Override
                public void run() {
                    animate(wOrig, hOrig, true, null);
                }
            });
        } else {
            // Captured now, so the slide starts from the size at call time rather than the size
            // after layout.
            final int wPrev = getWidth();
            final int hPrev = getHeight();

            queueOnLayout(new Runnable() {
                @Override
                public void run() {
                    animate(wPrev, hPrev, true, null);
                }
            });
        }
    }

    public void triggerRetract(final Runnable postRunnable) {
        triggerResize(wOrig, hOrig, false, postRunnable, new Runnable() {
            @Override
            public void run() {
                expanded = false;
            }
        });
    }

    public void triggerResize(int width, int height, boolean expand, Runnable postRunnable) {
        triggerResize(width, height, expand, postRunnable, null);
    }

    public void triggerResize(final int width, final int height, final boolean expand, 
                              final Runnable postRunnable, final Runnable postLayoutRunnable) {
        Runnable runnable = null;

        // With no follow-ups, runnable stays null and animate skips fillAfter.
        if(postRunnable != null || postLayoutRunnable != null) {
            runnable = new Runnable() {
                @Override
                public void run() {
                    if(postRunnable != null) {
                        postRunnable.run();
                    }

                    queueOnLayout(new Runnable() {
                        @Override
                        public void run() {
                            // Cleared only after the next layout, so fillAfter holds the end
                            // offset until then.
                            setAnimation(null);
                            
                            if(postLayoutRunnable != null) {
                                postLayoutRunnable.run();
                            }
                        }
                    });
                }
            };
        }

        animate(width, height, expand, runnable);
    }

    protected void animate(int width, int height, boolean expand, final Runnable postRunnable) {
        Animations.AnimationBuilder target;
        if(expand) {
            target = Animations.slideFrom(dx(width), dy(height));
        } else {
            target = Animations.slideTo(dx(width), dy(height));
        }

        target.durationMillis(duration);
        if(postRunnable != null) {
            target.fillAfter().afterwards(new Animations.AnimationEvent() {
                @Override
                public void fired(Animation animation, View host) {
                    SlideoutLayout.this.post(postRunnable);
                }
            });
        }

        target.start(SlideoutLayout.this);
    }

    /**
     * Anchored left, width 0 and current width 300 give -300. Any other horizontal gravity flips
     * the sign to 300.
     */
    protected int dx(int width) {
        int dir = anchoredLeft() ? 1 : -1;
        return dir * (width - getWidth());
    }

    protected int dy(int height) {
        int dir = anchoredTop() ? 1 : -1;
        return dir * (height - getHeight());
    }

    /**
     * True only for LEFT or RIGHT. CENTER_HORIZONTAL or no horizontal gravity gives false.
     */
    protected boolean anchoredHoriz() {
        int horizGravity = gravity & Gravity.HORIZONTAL_GRAVITY_MASK;
        return horizGravity == Gravity.LEFT || horizGravity == Gravity.RIGHT;
    }

    protected boolean anchoredVert() {
        int vertGravity = gravity & Gravity.VERTICAL_GRAVITY_MASK;
        return vertGravity == Gravity.TOP || vertGravity == Gravity.BOTTOM;
    }

    protected boolean anchoredLeft() {
        return (gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.LEFT;
    }

    protected boolean anchoredTop() {
        return (gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.TOP;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Runs after super.onLayout, so getWidth and getHeight hold the new size.
        for(Runnable runnable : onLayoutQueue) {
            runnable.run();
        }
        onLayoutQueue.clear();

        // Set after the queue runs, so queued runnables still see false during the first layout.
        laidOut = true;
    }
}
