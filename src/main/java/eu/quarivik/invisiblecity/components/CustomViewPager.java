/*
 * A ViewPager whose page-change animation can be slowed down or sped up and whose swiping can be
 * switched off, optionally mirroring touch events to a nested ViewGroup. The constructor swaps in
 * a DurationScroller by reflection, and setScrollDurationFactor scales every duration passed to
 * its startScroll. The touch handlers read swipeEnabled and touchPassThrough, set through
 * setTouchFlags or setSwipeableEnabled, and the nestedView set through setNestedView.
 */
package eu.quarivik.invisiblecity.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import java.lang.reflect.Field;

public class CustomViewPager extends androidx.viewpager.widget.ViewPager {
    private DurationScroller scroller = null;
    private boolean swipeEnabled = true;

    private ViewGroup nestedView;
    private boolean useNestedView;
    private boolean touchPassThrough;

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        initScroller();
    }

    // Replaces the pager's internal scroller so the scroll duration can be scaled
    private void initScroller() {
        // Swaps the superclass fields "mScroller" and "sInterpolator" by reflection. If this fails the exception is
        // swallowed and scroller stays null, so setScrollDurationFactor needs it to have
        // succeeded.
        try {
            Field scroller = androidx.viewpager.widget.ViewPager.class.getDeclaredField("mScroller");
            scroller.setAccessible(true);
            Field interpolator = androidx.viewpager.widget.ViewPager.class.getDeclaredField("sInterpolator");
            interpolator.setAccessible(true);

            // get(null) reads "sInterpolator" as a static field.
            this.scroller = new DurationScroller(getContext(), (Interpolator) interpolator.get(null));
            scroller.set(this, this.scroller);
        } catch (Exception e) {
        }
    }

    public void setTouchFlags(boolean swipeEnabled, boolean touchPassThrough) {
        this.swipeEnabled = swipeEnabled;
        this.touchPassThrough = touchPassThrough;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // With a nested view, its intercept logic also sees every event, but its result is
        // ignored, and the pager still intercepts only while swiping is enabled. setNestedView
        // must have supplied a non-null group whenever useNestedView is true.
        if (this.useNestedView) {
            this.nestedView.onInterceptTouchEvent(ev);
            return this.swipeEnabled && super.onInterceptTouchEvent(ev);
        } else {
            return this.swipeEnabled && super.onInterceptTouchEvent(ev);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (this.useNestedView) {
            // The nested view gets a full dispatch unless swiping is off and pass-through is on;
            // in that case only its own onTouchEvent runs, which bypasses its children. Returning
            // false while swiping is off leaves the event unconsumed by the pager.
            if (this.swipeEnabled) {
                this.nestedView.dispatchTouchEvent(ev);
            } else if (!this.touchPassThrough) {
                this.nestedView.dispatchTouchEvent(ev);
            } else {
                this.nestedView.onTouchEvent(ev);
            }
            return this.swipeEnabled && super.onTouchEvent(ev);
        } else {
            return this.swipeEnabled && super.onTouchEvent(ev);
        }
    }

    public void setScrollDurationFactor(double scrollFactor) {
        // A factor of 2 doubles the duration of each animated page change; see
        // DurationScroller.startScroll.
        scroller.setScrollFactor(scrollFactor);
    }

    public void setSwipeableEnabled(boolean enabled) {
        this.swipeEnabled = enabled;
        // Resetting pass-through means that, while swiping is disabled, touches are sent to the
        // nested view as full dispatches.
        this.touchPassThrough = false;
    }

    public void setNestedView(boolean useNestedView, ViewGroup groupView) {
        this.nestedView = groupView;
        this.useNestedView = useNestedView;
    }

    public class DurationScroller extends Scroller {
        private double scrollFactor = 1;

        public DurationScroller(Context context, Interpolator interpolator) {
            super(context, interpolator);
        }

        public void setScrollFactor(double scrollFactor) {
            this.scrollFactor = scrollFactor;
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration) {
            // The scaled duration is truncated to an int: 250 ms with factor 1.5 becomes 375 ms,
            // and factor 0.001 turns the same 250 ms scroll into 0 ms.
            super.startScroll(startX, startY, dx, dy, (int) (duration * scrollFactor));
        }
    }
}
