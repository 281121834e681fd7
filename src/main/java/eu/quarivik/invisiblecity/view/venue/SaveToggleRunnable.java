package eu.quarivik.invisiblecity.view.venue;

import eu.quarivik.invisiblecity.data.Event;

/**
 * Toggles the reminder of the event once the lantern animation has finished
 */
class SaveToggleRunnable implements Runnable {

    final FlashAnimatorListener listener;

    SaveToggleRunnable(FlashAnimatorListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        // Reads the reminder state when it runs, after the icon swap, and flips it. flags[0] stays
        // cleared afterwards.
        if (listener.event.isReminderSet()) {
            Event.dismissReminder(listener.adapter.activity.getBaseContext(), listener.event, "ACTIVITY_VENUE");
        } else {
            Event.scheduleReminder(listener.adapter.activity, listener.event, "ACTIVITY_VENUE");
        }

        //After performing all those actions
        listener.flags[0] = false;

    }
}
