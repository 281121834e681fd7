/*
 * Finishes the lantern button animation started by VenueDetailAdapter.animateFlashlight. When the
 * scale-out ends, it swaps the icon and scales the button back in over 200 ms. After the same 200
 * ms it posts a SaveToggleRunnable on the main looper, which reads this listener's event, adapter
 * and flags to toggle the reminder. The start, cancel and repeat callbacks do nothing.
 */
package eu.quarivik.invisiblecity.view.venue;

import android.animation.Animator;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

import eu.quarivik.invisiblecity.R;
import eu.quarivik.invisiblecity.data.Event;
import eu.quarivik.invisiblecity.eventlist.EventViewHolder;
import eu.quarivik.invisiblecity.helpers.ViewAnimations;

/**
 * Listener class for the animation
 */
class FlashAnimatorListener implements Animator.AnimatorListener {

    final VenueDetailAdapter adapter;
    final Event event;
    final EventViewHolder holder;
    final ViewGroup group;
    /**
     * One-element array shared with the click handler; SaveToggleRunnable writes false into slot 0
     * once the toggle has run.
     */
    final boolean[] flags;

    FlashAnimatorListener(VenueDetailAdapter adapter, Event event, EventViewHolder eventViewHolder, ViewGroup bottomTabLanternButton, boolean[] flags) {
        this.adapter = adapter;
        this.event = event;
        this.holder = eventViewHolder;
        this.group = bottomTabLanternButton;
        this.flags = flags;
    }

    @Override
    public void onAnimationStart(Animator animator) {

    }

    @Override
    public void onAnimationEnd(Animator animator) {
        //Change the icon to inverted
        if (event.isReminderSet()) {
            // The icon shown is the one for the state after the pending toggle: a set reminder is
            // about to be dismissed, so the outline icon appears now, the reverse of what the
            // adapter chose at bind time.
            holder.bottomTabLanternIcon.setImageResource(R.drawable.ic_icon_flashlight_greenoutline_trimmed);
        } else {
            holder.bottomTabLanternIcon.setImageResource(R.drawable.ic_icon_flashlight_fullpurple);
        }

        //Animate in
        ViewAnimations.scaleIn(group, 200).start();
        //Wait until the scale in animation is finished and perform the action afterwards
        new Handler(Looper.getMainLooper()).postDelayed(
                //Save toggle
                new SaveToggleRunnable(FlashAnimatorListener.this),
                200L);
    }

    @Override
    public void onAnimationCancel(Animator animator) {

    }

    @Override
    public void onAnimationRepeat(Animator animator) {

    }

}
