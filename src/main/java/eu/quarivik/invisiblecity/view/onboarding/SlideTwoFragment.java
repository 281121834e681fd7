/*
 * Supplies the second onboarding page and keeps a reference to its image, so that the hosting
 * activity can fade the image in when this page becomes current.
 */
package eu.quarivik.invisiblecity.view.onboarding;

import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import eu.quarivik.invisiblecity.R;

public class SlideTwoFragment extends Fragment {
    private ImageView slideImage;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tutorial_slidetwo, container, false);
        // fadeInImage depends on this field, so it can only run after onCreateView has set it.
        slideImage = (ImageView) view.findViewById(R.id.imageView2);
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public void fadeInImage(){
        // The start value of 0 resets the image to invisible first, so every call replays the full
        // one-second fade.
        ObjectAnimator anim = ObjectAnimator.ofFloat(slideImage, "alpha", 0f, 1f);
        anim.setDuration(1000);
        anim.start();
    }
}
