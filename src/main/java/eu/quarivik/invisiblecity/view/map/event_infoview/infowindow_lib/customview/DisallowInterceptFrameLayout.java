/*
 * A FrameLayout that, after setDisallowParentIntercept(true), asks its direct parent on each touch
 * event not to intercept, so gestures reach this layout's children.
 */
package eu.quarivik.invisiblecity.view.map.event_infoview.infowindow_lib.customview;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewParent;
import android.widget.FrameLayout;

public class DisallowInterceptFrameLayout extends FrameLayout {

    private boolean disallowIntercept = false;

    public DisallowInterceptFrameLayout(Context context) {
        super(context);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The request is repeated for each event because the parent clears the flag when a new
        // gesture starts.
        if (disallowIntercept) {
            ViewParent parent = getParent();
            if (parent != null) {
                parent.requestDisallowInterceptTouchEvent(disallowIntercept);
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    public void setDisallowParentIntercept(boolean disallow) {
        disallowIntercept = disallow;
    }
}
