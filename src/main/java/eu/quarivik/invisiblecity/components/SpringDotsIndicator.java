/*
 * Shows one outlined dot per ViewPager page, plus a filled dot that springs along the row as the
 * pager scrolls. The outlined dots live in a horizontal LinearLayout, while the filled dot is a
 * separate child of this FrameLayout, moved by a SpringAnimation on translationX. refreshDots runs
 * on attach, on setViewPager and on every adapter data change. It recreates the filled dot, adds
 * or removes outlined dots until their number equals the adapter's count, and reinstalls the page
 * listener that sets the spring's target. Sizes come from XML attributes or from configure and
 * apply to dot views created afterwards.
 */
package eu.quarivik.invisiblecity.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.dynamicanimation.animation.SpringForce;

import eu.quarivik.invisiblecity.R;


import java.util.ArrayList;
import java.util.List;

public class SpringDotsIndicator extends FrameLayout {
  private int dotSize;
  private int dotSpacing;
  private int dotColor;
  private int strokeWidth;
  /**
   * Diameter of the filled dot, derived from dotSize: a 16 dp dot with a 1 dp stroke and 1 dp
   * padding gives 15 dp.
   */
  private int selectedDotSize;
  private int innerPadding;  // a little space between the small circle and inner background
  private int cornerRadius;

  private float springStiffness;
  private float springDamping;

  /**
   * Left margin of dotContainer in pixels; it is added to the filled dot's target so that the
   * filled dot lines up with the first outlined dot.
   */
  private int horizontalMargin;

  private androidx.viewpager.widget.ViewPager viewPager;
  private androidx.dynamicanimation.animation.SpringAnimation springAnimation;
  private androidx.viewpager.widget.ViewPager.OnPageChangeListener pageListener;
  private LinearLayout dotContainer;
  /**
   * Inner ImageViews of the outlined dots, index-aligned with dotContainer's children and with
   * page positions.
   */
  private List<ImageView> dotViews;
  private View movingDot;
  private boolean dotsClickable;

  public SpringDotsIndicator(Context context) {
    super(context);

    initialize(context, null);
  }

  public SpringDotsIndicator(Context context, AttributeSet attrs) {
    super(context, attrs);
    initialize(context, attrs);
  }

  public SpringDotsIndicator(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    initialize(context, attrs);
  }

  private int dpToPx(int dp) {
    return (int) (getContext().getResources().getDisplayMetrics().density * dp);
  }

  private void createMovingDot() {
    // Removing the previous filled dot keeps repeated refreshes from stacking views, and the
    // SpringAnimation is rebuilt for the new view.
    if (movingDot != null) {
      removeView(movingDot);
    }
    addView(movingDot = createDotView(false));
    springAnimation = new androidx.dynamicanimation.animation.SpringAnimation(movingDot, androidx.dynamicanimation.animation.DynamicAnimation.TRANSLATION_X);

    // The target starts at 0; the page listener moves it from there.
    SpringForce springForce = new SpringForce(0);
    springForce.setDampingRatio(springDamping);
    springForce.setStiffness(springStiffness);

    springAnimation.setSpring(springForce);
  }

  /**
   * Recolors the fill of each outlined dot that exists at the time of the call.
   */
  private void setUpCircleColors(int colorCode) {
    if (dotViews == null) return;

    for (ImageView imageView : dotViews) {
      ((GradientDrawable) imageView.getBackground()).setColor(colorCode);
    }
  }

  private void refreshDots() {
    createMovingDot();

    androidx.viewpager.widget.ViewPager pager = viewPager;
    if (pager == null || pager.getAdapter() == null) {
      Log.e(SpringDotsIndicator.class.getSimpleName(), "You have to set an adapter to the view pager before !");
      return;
    }

    // Adds or removes dots at the end until the counts match: 3 dots and 5 pages add 2, while 5
    // dots and 2 pages remove 3.
    if (dotViews.size() < pager.getAdapter().getCount()) {
      addDots(pager.getAdapter().getCount() - dotViews.size());
    } else if (dotViews.size() > pager.getAdapter().getCount()) {
      removeDots(dotViews.size() - pager.getAdapter().getCount());
    }

    attachPageListener();
  }

  private void registerAdapterObserver() {
    if (viewPager.getAdapter() != null) {
      // Every data change reruns refreshDots, so the number of dots follows the adapter.
      viewPager.getAdapter().registerDataSetObserver(new DataSetObserver() {
        @Override
        public void onChanged() {
          super.onChanged();

          refreshDots();
        }
      });
    }
  }

  /**
   * Each dot's position is captured when it is created. A click is honored only while
   * dotsClickable is set and the position is below adapter.getCount().
   */
  private void addDots(int count) {
    int targetChild = 0;
    for (int i = targetChild; i < count; i++) {
      ViewGroup dotsView = createDotView(true);

      // Read before the dot is added, so new dots continue the numbering: with 3 dots present, the
      // next two get positions 3 and 4.
      final int position = dotViews.size();

      dotsView.setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View v) {
          if (dotsClickable && viewPager != null && viewPager.getAdapter() != null && position < viewPager.getAdapter().getCount()) {
            viewPager.setCurrentItem(position, true);
          }
        }
      });

      dotViews.add((ImageView) dotsView.findViewById(R.id.spring_dot));
      dotContainer.addView(dotsView);
    }
  }

  public void setDotsClickable(boolean clickable) {
    dotsClickable = clickable;
  }

  private void removeDots(int count) {
    for (int i = 0; i < count; i++) {
      // Removing from the end of both collections keeps them aligned.
      dotContainer.removeViewAt(dotContainer.getChildCount() - 1);
      dotViews.remove(dotViews.size() - 1);
    }
  }

  public void setPointsColor(int colorCode) {
    setUpCircleColors(colorCode);
  }

  private ViewGroup createDotView(boolean isGrey) {
    ViewGroup dotsView = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.spring_dot_layout, this, false);
    ImageView imageView = (ImageView) dotsView.findViewById(R.id.spring_dot);
    int drawableId = isGrey ? R.drawable.spring_dot_stroke_background : R.drawable.spring_dot_background;
    imageView.setBackground(androidx.core.content.ContextCompat.getDrawable(getContext(), drawableId));

    // This cast requires spring_dot to sit inside a RelativeLayout in spring_dot_layout, and the
    // GradientDrawable cast further down requires the backgrounds to be shape drawables.
    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
    int dotSize = isGrey ? this.dotSize : this.selectedDotSize;
    params.height = dotSize;
    params.width = dotSize;
    params.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);

    GradientDrawable gradientDrawable = (GradientDrawable) imageView.getBackground();

    // Outlined dots get a light gray stroke and the filled dot a solid dotColor. Both get the same
    // side spacing, so they share one horizontal step.
    if (isGrey) {
      params.setMargins(dotSpacing, 0, dotSpacing, 0);
      gradientDrawable.setStroke(strokeWidth, Color.LTGRAY);
    } else {
      params.setMargins(dotSpacing, 0, dotSpacing, 0);
      gradientDrawable.setColor(dotColor);
    }

    gradientDrawable.setCornerRadius(cornerRadius);
    return dotsView;
  }

  private void createPageListener() {
    pageListener = new androidx.viewpager.widget.ViewPager.OnPageChangeListener() {
      @Override
      public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Each page step is dotSize plus spacing on both sides. At density 2 with the defaults (32
        // px dot, 8 px spacing, 2 px margin, 2 px stroke), page 2 halfway to page 3 gives 96 + 24
        // + 2 + 1 = 123 px; strokeWidth / 2 is integer division.
        float newCoordinate = (position * (dotSize + dotSpacing * 2)) + (((dotSize + dotSpacing * 2)) * positionOffset) + horizontalMargin + strokeWidth / 2;
        springAnimation.getSpring().setFinalPosition(newCoordinate);
        // A running animation picks up the new final position by itself, so start is called only
        // when the animation is idle.
        if (!springAnimation.isRunning()) {
          springAnimation.start();
        }
      }

      @Override
      public void onPageSelected(int position) {
      }

      @Override
      public void onPageScrollStateChanged(int state) {
      }
    };
  }

  private void attachPageListener() {
    androidx.viewpager.widget.ViewPager pager = viewPager;

    // With no pages, no listener is attached.
    if (pager == null || pager.getAdapter() == null || pager.getAdapter().getCount() <= 0) {
      return;
    }

    // Removing the old listener keeps a single spring driver on the pager across refreshes.
    if (pageListener != null) {
      pager.removeOnPageChangeListener(pageListener);
    }

    createPageListener();
    pager.addOnPageChangeListener(pageListener);
  }

  private void initialize(Context context, AttributeSet attrs) {
    dotViews = new ArrayList<>();

    dotContainer = new LinearLayout(context);

    LayoutParams containerParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

    // A 1 dp margin; the same value offsets the filled dot's target in onPageScrolled.
    horizontalMargin = dpToPx(1);

    containerParams.setMargins(horizontalMargin, 0, horizontalMargin, 0);
    dotContainer.setLayoutParams(containerParams);

    dotContainer.setOrientation(LinearLayout.HORIZONTAL);
    addView(dotContainer);

    dotSize = dpToPx(16);
    dotSpacing = dpToPx(4);
    strokeWidth = dpToPx(1);
    innerPadding = dpToPx(1);
    cornerRadius = dotSize / 2;
    dotColor = Color.DKGRAY;
    springStiffness = 300f;
    springDamping = 0.5f;
    dotsClickable = true;

    // XML attributes override the defaults, and dotsCornerRadius falls back to half of dotSize
    // after any override of dotSize.
    if (attrs != null) {
      TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.SpringDotsIndicator);
      dotColor = typedArray.getColor(R.styleable.SpringDotsIndicator_dotsColor, Color.DKGRAY);
      setUpCircleColors(dotColor);

      dotSize = (int) typedArray.getDimension(R.styleable.SpringDotsIndicator_dotsSize, dotSize);
      dotSpacing = (int) typedArray.getDimension(R.styleable.SpringDotsIndicator_dotsSpacing, dotSpacing);
      cornerRadius = (int) typedArray.getDimension(R.styleable.SpringDotsIndicator_dotsCornerRadius, dotSize / 2);
      springStiffness = typedArray.getFloat(R.styleable.SpringDotsIndicator_stiffness, springStiffness);
      springDamping = typedArray.getFloat(R.styleable.SpringDotsIndicator_dampingRatio, springDamping);
      strokeWidth = (int) typedArray.getDimension(R.styleable.SpringDotsIndicator_dotsStrokeWidth, strokeWidth);

      typedArray.recycle();
    } else {
      setUpCircleColors(Color.DKGRAY);
    }

    selectedDotSize = dotSize - (strokeWidth * 2) + innerPadding;

    // Layout previews get five outlined dots and a filled dot, since no pager is attached there.
    if (isInEditMode()) {
      addDots(5);
      addView(createDotView(false));
    }
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    // Attaching rebuilds the dots, which covers a pager that was set before the view was in a
    // window.
    refreshDots();
  }

  /**
   * dotColor, stroke width and padding return to their defaults, and the corner radius becomes
   * half of the new size.
   */
  public void configure(int dotSizeDp, int dotSpacingDp, int stiffness, float damping) {
    dotSize = dpToPx(dotSizeDp);
    dotSpacing = dpToPx(dotSpacingDp);
    strokeWidth = dpToPx(1);
    innerPadding = dpToPx(1);
    cornerRadius = dotSize / 2;
    dotColor = Color.DKGRAY;
    springStiffness = 300f;
    springDamping = 0.5f;
    dotsClickable = true;

    cornerRadius = dotSize / 2;
    springStiffness = stiffness;
    springDamping = damping;
    selectedDotSize = dotSize - (strokeWidth * 2) + innerPadding;

    // All outlined dots are dropped so that the next refreshDots rebuilds them at the new size;
    // until then, no outlined dots are shown.
    removeDots(dotViews.size());
  }

  public void setViewPager(androidx.viewpager.widget.ViewPager viewPager) {
    this.viewPager = viewPager;
    // The pager must have its adapter before this call; otherwise no observer is registered and
    // refreshDots only logs an error.
    registerAdapterObserver();
    refreshDots();
  }
}
