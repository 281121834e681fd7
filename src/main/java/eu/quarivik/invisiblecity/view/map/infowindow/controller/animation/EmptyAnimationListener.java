/*
 * A listener whose three Animation.AnimationListener callbacks do nothing, so subclasses can
 * override only the events they need.
 */
package eu.quarivik.invisiblecity.view.map.infowindow.controller.animation;

import android.view.animation.Animation;

public class EmptyAnimationListener implements Animation.AnimationListener {

    @Override
    public void onAnimationEnd(Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }
}
