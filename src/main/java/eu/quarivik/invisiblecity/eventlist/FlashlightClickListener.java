/*
 * Starts the lantern toggle on a tap: it closes the shared one-element gate, scales the icon out
 * over 200 ms and hands the rest to FlashlightAnimationListener. Taps are ignored until
 * SaveToggleRunnable reopens the gate.
 */
package eu.quarivik.invisiblecity.eventlist;

import android.animation.AnimatorSet;
import android.view.View;

import eu.quarivik.invisiblecity.data.Event;
import eu.quarivik.invisiblecity.helpers.ViewAnimations;

class FlashlightClickListener implements View.OnClickListener {

    final EventListAdapter adapter;
    final boolean[] clickEnabled;
    final EventViewHolder eventHolder;
    final Event event;

    FlashlightClickListener(EventListAdapter adapter,
                            boolean[] clickEnabled,
                            EventViewHolder eventHolder,
                            Event event) {

        this.adapter = adapter;
        this.clickEnabled = clickEnabled;
        this.eventHolder = eventHolder;
        this.event = event;
    }

    @Override
    public void onClick(View view) {
        // The array is shared with SaveToggleRunnable, which sets it back to true once the
        // reminder has been toggled.
        if (clickEnabled[0]) {

            clickEnabled[0] = false;

            final AnimatorSet firstScale = ViewAnimations.scaleOut(eventHolder.bottomTabLanternIcon, 200);
            firstScale.addListener(new FlashlightAnimationListener(this, firstScale));
            firstScale.start();
        }

    }
}
