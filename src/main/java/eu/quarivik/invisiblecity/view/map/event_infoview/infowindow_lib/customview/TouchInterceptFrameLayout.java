/*
 * A FrameLayout that lets an outside GestureDetector watch its touches without changing normal
 * touch handling. setDetector installs the detector. Both the intercept pass and the layout's own
 * touch handling feed each event to it, then return whatever FrameLayout would return.
 */
package eu.quarivik.invisiblecity.view.map.event_infoview.infowindow_lib.customview;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class TouchInterceptFrameLayout extends FrameLayout {

    /**
     * Null until setDetector is called; while it is null, events pass through without being
     * observed.
     */
    private GestureDetector detector;

    public TouchInterceptFrameLayout(Context context) {
        super(context);
    }

    public TouchInterceptFrameLayout(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public TouchInterceptFrameLayout(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
    }

    @TargetApi(21)
    public TouchInterceptFrameLayout(Context context, AttributeSet attributeSet, int defStyleAttr, int defStyleRes) {
        super(context, attributeSet, defStyleAttr, defStyleRes);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        GestureDetector gestureDetector = this.detector;
        if (gestureDetector != null) {
            // The detector's return value is ignored, so it never causes interception; it only
            // sees events on their way down to the children.
            gestureDetector.onTouchEvent(event);
        }
        return super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        GestureDetector gestureDetector = this.detector;
        if (gestureDetector != null) {
            // When no child handles a gesture, its down event reaches the detector both here and
            // in onInterceptTouchEvent.
            gestureDetector.onTouchEvent(event);
        }
        return super.onTouchEvent(event);
    }

    public void setDetector(GestureDetector gestureDetector) {
        this.detector = gestureDetector;
    }
}
