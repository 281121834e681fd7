/*
 * Toggles the event's reminder after the lantern animation: it dismisses an existing reminder or
 * schedules a new one through Event with the host fragment's context, then re-enables lantern
 * taps.
 */
package eu.quarivik.invisiblecity.eventlist;

import eu.quarivik.invisiblecity.data.Event;

class SaveToggleRunnable implements Runnable {

    final FlashlightAnimationListener animationListener;

    SaveToggleRunnable(FlashlightAnimationListener animationListener) {
        this.animationListener = animationListener;
    }

    @Override
    public void run() {
        if (animationListener.flashlightListener.event.isReminderSet()) {
            Event.dismissReminder(
                    animationListener.flashlightListener.adapter.host.getContext(),
                    animationListener.flashlightListener.event,
                    "LISTFRAGMENT"
            );
        } else {
            Event.scheduleReminder(
                    animationListener.flashlightListener.adapter.host.getContext(),
                    animationListener.flashlightListener.event,
                    "LISTFRAGMENT"
            );
        }

        // Reopens the gate only after the toggle call returns, so taps made during the animation
        // and the toggle are ignored.
        animationListener.flashlightListener.clickEnabled[0] = true;
    }
}
