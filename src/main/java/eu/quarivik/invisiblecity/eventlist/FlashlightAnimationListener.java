/*
 * Runs when the lantern icon's scale-out animation started by FlashlightClickListener ends. It
 * swaps the icon to the drawable for the opposite reminder state and scales it back in over 200
 * ms. After 200 ms it posts a SaveToggleRunnable on the main thread, which performs the actual
 * toggle.
 */
package eu.quarivik.invisiblecity.eventlist;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.os.Handler;
import android.os.Looper;

import eu.quarivik.invisiblecity.R;
import eu.quarivik.invisiblecity.helpers.ViewAnimations;

class FlashlightAnimationListener implements Animator.AnimatorListener {

    final FlashlightClickListener flashlightListener;
    final AnimatorSet animatorSet;

    FlashlightAnimationListener(FlashlightClickListener flashlightListener,
                                AnimatorSet animatorSet) {

        this.flashlightListener = flashlightListener;
        this.animatorSet = animatorSet;
    }

    @Override
    public void onAnimationStart(Animator animator) { }

    @Override
    public void onAnimationEnd(Animator animation) {

        // switch drawables
        if (flashlightListener.event.isReminderSet()) {
            // The reminder is not toggled yet, so each branch shows the drawable for the state the
            // event is about to enter.
            flashlightListener.eventHolder.bottomTabLanternIcon.setImageResource(R.drawable.ic_icon_flashlight_greenoutline_trimmed);
        } else {
            flashlightListener.eventHolder.bottomTabLanternIcon.setImageResource(R.drawable.ic_icon_flashlight_fullpurple);
        }

        final AnimatorSet secondScale = ViewAnimations.scaleIn(
                flashlightListener.eventHolder.bottomTabLanternIcon, 200);
        secondScale.start();

        // toggle the saved state once the scale-in has run
        new Handler(Looper.getMainLooper())
                .postDelayed(new SaveToggleRunnable(this), 200);

        // Detaches this listener from the scale-out set so it cannot run again.
        animatorSet.removeAllListeners();
    }

    @Override
    public void onAnimationCancel(Animator animation) { }

    @Override
    public void onAnimationRepeat(Animator animation) { }
}
