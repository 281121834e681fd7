/*
 * Builds AnimatorSets that animate a view's scale and opacity together over one duration. The
 * caller has to start them. scaleOut grows the view to 2.5 times its size while fading it out;
 * scaleIn brings it back to full size and full opacity, undoing scaleOut.
 */
package eu.quarivik.invisiblecity.helpers;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;

import java.util.Arrays;
import java.util.List;

public class ViewAnimations {


    public static AnimatorSet scaleOut(View view, int duration) {
        // ofFloat is given a single target value, so each animation starts from the property's
        // current value.
        List<Animator> animations = Arrays.asList(
                ObjectAnimator.ofFloat(view, View.SCALE_X, 2.5f),
                ObjectAnimator.ofFloat(view, View.SCALE_Y, 2.5f),
                ObjectAnimator.ofFloat(view, View.ALPHA, 0.0f)
        );

        AnimatorSet animatorSet = new AnimatorSet();

        // The duration is in milliseconds and replaces the duration of each child animation.
        animatorSet.setDuration(duration);
        animatorSet.playTogether(animations);

        return animatorSet;
    }


    public static AnimatorSet scaleIn(View view, int duration) {
        List<Animator> animations = Arrays.asList(
                ObjectAnimator.ofFloat(view, View.SCALE_X, 1.0f),
                ObjectAnimator.ofFloat(view, View.SCALE_Y, 1.0f),
                ObjectAnimator.ofFloat(view, View.ALPHA, 1.0f)
        );

        AnimatorSet animatorSet = new AnimatorSet();

        animatorSet.setDuration(duration);
        animatorSet.playTogether(animations);

        return animatorSet;
    }
}
