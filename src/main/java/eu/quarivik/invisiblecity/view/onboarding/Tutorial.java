/*
 * Runs a three-page onboarding pager that is locked to portrait, with relabelled skip and done
 * buttons. The middle fragment is kept in a field so that a slide change can trigger its fade-in.
 * Each slide change also recolours the indicator and status bar: green before the last page,
 * purple on it. Pressing done opens the location screen with a marker extra and a status-bar
 * shared-element transition.
 */
package eu.quarivik.invisiblecity.view.onboarding;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;

import eu.quarivik.appintro.BaseIntroActivity;
import eu.quarivik.invisiblecity.R;
import eu.quarivik.invisiblecity.view.change_location.Activity_ChangeLocation;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.ArrayList;
import java.util.List;

public class Tutorial extends BaseIntroActivity {
    private SlideTwoFragment slideTwoFragment;

    @Override
    public void init(Bundle savedInstanceState) {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Window.setStatusBarColor exists only from API 21, which is why this check appears here
        // and in onSlideChanged.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(getResources().getColor(R.color.not_saved_green));
        }
        Fragment slideOneFragment = new SlideOneFragment();
        // Unlike the other two slides, this one is kept as a field because onSlideChanged calls
        // its fadeInImage.
        slideTwoFragment = new SlideTwoFragment();
        Fragment slideThreeFragment = new SlideThreeFragment();
        addSlide(slideOneFragment);
        // The addSlide calls set the page order, so pager index 1 in onSlideChanged is this
        // fragment.
        addSlide(slideTwoFragment);
        addSlide(slideThreeFragment);
        showSkipButton(true);
        ((TextView)skipButton).setText(getString(R.string.onboarding_got_it));
        ((TextView)doneButton).setText(getString(R.string.onboarding_lets_start));
        selectedIndicatorColor = ContextCompat.getColor(getApplicationContext(),R.color.not_saved_green);
        unselectedIndicatorColor = Color.BLACK;
        setProgressButtonEnabled(false);

    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(base));
    }

    @Override
    public void onDonePressed() {
        Intent intent = new Intent(this, Activity_ChangeLocation.class);
        // Adds a TUTORIAL extra that the started activity can check; the result returns under
        // request code 10000.
        intent.putExtra("TUTORIAL", "TUTORIAL");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try{
                List<Pair<View, String>> pairs = new ArrayList<>();
                // Shares the system status-bar background as a transition element under the
                // platform's transition name, so the bar carries over between the two screens.
                pairs.add(Pair.create(findViewById(android.R.id.statusBarBackground), Window.STATUS_BAR_BACKGROUND_TRANSITION_NAME));
                // makeSceneTransitionAnimation takes varargs, which is why the list is converted
                // to an array.
                Pair[] manyPairs = new Pair[pairs.size()];
                manyPairs = pairs.toArray(manyPairs);
                ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(this, manyPairs);
                startActivityForResult(intent, 10000, options.toBundle());
                // Passing zero for both resources turns off the default window animation, leaving
                // only the scene transition.
                overridePendingTransition(0, 0);
            } catch (IllegalArgumentException iae) {
                // If building the transition throws IllegalArgumentException, the same activity is
                // started without options.
                startActivityForResult(intent, 10000);
            }
        } else {
            startActivityForResult(intent, 10000);
        }
    }

    @Override
    public void onSkipPressed() {

    }

    @Override
    public void onSlideChanged() {
        // With three slides, count minus one is 2. Indexes 0 and 1 therefore get green, and index
        // 2, the last page, gets purple.
        if(getPager().getCurrentItem() < getPager().getAdapter().getCount() - 1){
            getIndicatorController().setSelectedIndicatorColor(ContextCompat.getColor(getApplicationContext(), R.color.not_saved_green));
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                getWindow().setStatusBarColor(getResources().getColor(R.color.not_saved_green));
            }
        }else{
            getIndicatorController().setSelectedIndicatorColor(ContextCompat.getColor(getApplicationContext(), R.color.saved_purple));
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                getWindow().setStatusBarColor(getResources().getColor(R.color.saved_purple));
            }
        }
        if(getPager().getCurrentItem() == 1){
            slideTwoFragment.fadeInImage();
        }
    }

}
