/*
 * Runs an intro screen of fragment slides that a subclass supplies. onCreate binds the views and
 * then calls init, where the subclass adds slides with addSlide, sets the indicator colours and
 * configures the buttons. Only after init does it build the pager adapter and the
 * IndicatorController, so both read the finished slide list and colours. Each page change
 * recolours the dots, recomputes which buttons are visible and then calls onSlideChanged. Skip and
 * next move the pager on by one page, while done only calls onDonePressed.
 */
package eu.quarivik.appintro;

import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import eu.quarivik.appintro.log.AppLog;
import eu.quarivik.invisiblecity.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Intro screen: a pager of slides with a row of dots and skip, next and done buttons. Subclasses add
 * their slides and set the buttons up in init.
 */
public abstract class BaseIntroActivity extends AppCompatActivity {
    private static final String TAG = AppLog.tagFor(BaseIntroActivity.class);

    protected View skipButton;
    protected View doneButton;
    /**
     * IndicatorController.select reads these on every recolour. Set them in init, because the dots
     * get their first colours when the controller is built right after init.
     */
    protected int selectedIndicatorColor;
    protected int unselectedIndicatorColor;

    /**
     * The pager adapter reads this list by position. addSlide never notifies the adapter, so
     * slides belong in init, before the adapter is set.
     */
    private final List<Fragment> slides = new ArrayList<>();
    private ViewPager pager;
    private View nextButton;
    private IndicatorController indicatorController;
    /**
     * Both flags take effect only in updateButtons. showSkipButton does not refresh the buttons,
     * so a change made after init shows only at the next page change.
     */
    private boolean skipButtonEnabled = true;
    private boolean progressButtonEnabled = true;

    public abstract void init(Bundle savedInstanceState);

    public abstract void onDonePressed();

    public abstract void onSkipPressed();

    public abstract void onSlideChanged();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro);
        pager = findViewById(R.id.intro_pager);
        skipButton = findViewById(R.id.intro_skip);
        nextButton = findViewById(R.id.intro_next);
        doneButton = findViewById(R.id.intro_done);

        init(savedInstanceState);
        AppLog.info(TAG, "slides: ", slides.size());

        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return slides.get(position);
            }

            @Override
            public int getCount() {
                return slides.size();
            }
        });
        indicatorController = new IndicatorController(findViewById(R.id.intro_indicator), slides.size());
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                indicatorController.select(position);
                updateButtons();
                onSlideChanged();
            }
        });
        // Skip acknowledges the slide and moves on; done ends the intro.
        skipButton.setOnClickListener(v -> {
            onSkipPressed();
            // Moving the pager fires onPageSelected, which refreshes the dots and buttons and
            // calls onSlideChanged.
            pager.setCurrentItem(pager.getCurrentItem() + 1);
        });
        nextButton.setOnClickListener(v -> pager.setCurrentItem(pager.getCurrentItem() + 1));
        doneButton.setOnClickListener(v -> onDonePressed());
        updateButtons();
    }

    public void addSlide(Fragment fragment) {
        slides.add(fragment);
    }

    public void showSkipButton(boolean show) {
        skipButtonEnabled = show;
    }

    /**
     * The progress button is the next arrow; skip and done stay as they are.
     */
    public void setProgressButtonEnabled(boolean enabled) {
        progressButtonEnabled = enabled;
        // The controller is still null while init runs. In that case the updateButtons call at the
        // end of onCreate applies the flag.
        if (indicatorController != null) {
            updateButtons();
        }
    }

    public ViewPager getPager() {
        return pager;
    }

    public IndicatorController getIndicatorController() {
        return indicatorController;
    }

    private void updateButtons() {
        // With 3 slides, last is true only at index 2. With no slides the right side is -1, so
        // last is never true and done stays hidden.
        boolean last = pager.getCurrentItem() == slides.size() - 1;
        skipButton.setVisibility(skipButtonEnabled && !last ? View.VISIBLE : View.GONE);
        nextButton.setVisibility(progressButtonEnabled && !last ? View.VISIBLE : View.GONE);
        doneButton.setVisibility(last ? View.VISIBLE : View.GONE);
    }

    /**
     * One round dot per slide; the current slide's dot takes the selected colour.
     */
    public class IndicatorController {
        private final List<GradientDrawable> dots = new ArrayList<>();
        private int selected;

        IndicatorController(LinearLayout container, int count) {
            // This is 8 dp in pixels. At density 2.0 each dot is 16 px square with 8 px margins on
            // both sides, so neighbouring dots sit 16 px apart.
            int size = (int) (8 * getResources().getDisplayMetrics().density);
            for (int i = 0; i < count; i++) {
                GradientDrawable dot = new GradientDrawable();
                dot.setShape(GradientDrawable.OVAL);
                View view = new View(BaseIntroActivity.this);
                view.setBackground(dot);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
                params.setMargins(size / 2, 0, size / 2, 0);
                container.addView(view, params);
                dots.add(dot);
            }
            // Colours the dots at once so they match the pager's current item.
            select(pager.getCurrentItem());
        }

        void select(int position) {
            // Kept so that setSelectedIndicatorColor can repaint the same dot.
            selected = position;
            for (int i = 0; i < dots.size(); i++) {
                dots.get(i).setColor(i == position ? selectedIndicatorColor : unselectedIndicatorColor);
            }
        }

        public void setSelectedIndicatorColor(int color) {
            selectedIndicatorColor = color;
            select(selected);
        }
    }
}
