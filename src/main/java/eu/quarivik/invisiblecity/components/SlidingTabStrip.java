/*
 * Draws a selection indicator under the selected child tab and a bottom border across the full
 * width of the strip. onViewPagerPageChanged stores the page position and scroll offset and forces
 * a redraw. onDraw then moves the indicator's edges and colour from the selected tab toward the
 * next tab in proportion to that offset. Colours come from a custom TabColorizer when one is set,
 * otherwise from a default colorizer that cycles through an array. The indicator is drawn as a bar
 * or a circle, depending on the style.
 */
package eu.quarivik.invisiblecity.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;

/*

Simple linearlayout subclass for our tab strip view.

*/

class SlidingTabStrip extends LinearLayout {

    private final int bottomBorderThickness;
    private final int indicatorThickness;

    private final Paint bottomBorderPaint;
    private Paint indicatorPaint;

    private SlidingTabLayout.IndicatorStyle indicatorStyle = SlidingTabLayout.IndicatorStyle.TAB ;

    private final SimpleTabColorizer defaultTabColorizer;
    private SlidingTabLayout.TabColorizer customTabColorizer;

    private final int bottomBorderColor;
    private int selectedPosition;
    /**
     * This is the fraction the pager has scrolled past selectedPosition toward the next page; 0
     * means the indicator sits exactly on the selected tab.
     */
    private float positionOffset;

    public void setIndicatorStyle(SlidingTabLayout.IndicatorStyle style) {
        this.indicatorStyle = style;
    }

    SlidingTabStrip(Context context) {
        this(context, null);

    }

    @Override
    protected void onDraw(Canvas canvas) {

        //Height of the strip
        final int height = getHeight();

        // Get the current child count
        final int childCount = getChildCount();
        // A custom colorizer takes precedence over the default one.
        final SlidingTabLayout.TabColorizer tc = customTabColorizer != null ? customTabColorizer : defaultTabColorizer;

        //There is childs
        if (childCount > 0) {

            //Draw a line at the bottom of the selected tab
            View selectedTab = getChildAt(selectedPosition);

            int left = selectedTab.getLeft();
            int right = selectedTab.getRight();
            int color = tc.getIndicatorColor(selectedPosition);

            // Interpolation happens only while scrolling and only when a next tab exists, so the
            // last tab never reads past the end of the children.
            if (positionOffset > 0f && selectedPosition < (getChildCount() - 1)) {
                // Draw the selection partway between the tabs
                int nextColor = tc.getIndicatorColor(selectedPosition + 1);
                if (color != nextColor) {
                    // The result weights nextColor by the offset: at 0.25 it is 25% of the next
                    // colour and 75% of the current colour.
                    color = blendColors(nextColor, color, positionOffset);
                }
                View nextTab = getChildAt(selectedPosition + 1);
                // For example, with a selected left edge of 0, a next left edge of 100 and an
                // offset of 0.25, the new left edge is 0.25*100 + 0.75*0 = 25.
                left = (int) (positionOffset * nextTab.getLeft() + (1.0f - positionOffset) * left);
                right = (int) (positionOffset * nextTab.getRight() + (1.0f - positionOffset) * right);
            }

            indicatorPaint.setColor(color);

            if(indicatorStyle == SlidingTabLayout.IndicatorStyle.TAB)
                canvas.drawRect(left, height - indicatorThickness, right, height, indicatorPaint);
            else if(indicatorStyle == SlidingTabLayout.IndicatorStyle.CIRCLE) {
                // The circle is centred horizontally between the interpolated edges. Its radius
                // equals the thickness and its centre sits one thickness above the bottom, so it
                // reaches down to the bottom edge.
                canvas.drawCircle((left+right) / 2,
                        height-indicatorThickness, indicatorThickness, indicatorPaint);
            }

        }

        //Draw the bottom over the tabs
        canvas.drawRect(0, height - bottomBorderThickness, getWidth(), height, bottomBorderPaint);
    }

    SlidingTabStrip(Context context, AttributeSet attrs) {

        super(context, attrs);

        // A LinearLayout does not call onDraw by default, so the indicator and border would never
        // appear without this call.
        setWillNotDraw(false);

        final float density = getResources().getDisplayMetrics().density;

        TypedValue outValue = new TypedValue();
        context.getTheme().resolveAttribute(android.R.attr.colorForeground, outValue, true);
        final int themeForegroundColor = outValue.data;

        // An alpha of 0x26 is 38 out of 255, about 15% opacity of the theme foreground colour.
        bottomBorderColor = withAlpha(themeForegroundColor, (byte) 0x26);

        defaultTabColorizer = new SimpleTabColorizer();

        // A single colour gives every position the same indicator colour.
        defaultTabColorizer.setColors(0xFF33B5E5);

        // Bottom border setup
        bottomBorderThickness = (int) (0 * density);
        bottomBorderPaint = new Paint();
        bottomBorderPaint.setColor(bottomBorderColor);

        // Two density-independent units are converted to pixels, for example 6 px at density 3.
        indicatorThickness = (int) (2 * density);
        indicatorPaint = new Paint();

    }

    void setCustomTabColorizer(SlidingTabLayout.TabColorizer customTabColorizer) {
        this.customTabColorizer = customTabColorizer;
        invalidate();
    }

    void setSelectedIndicatorColors(int... colors) {
        // The custom colorizer is cleared so the new colours actually take effect.
        customTabColorizer = null;
        defaultTabColorizer.setColors(colors);
        invalidate();
    }

    void onViewPagerPageChanged(int position, float positionOffset) {
        selectedPosition = position;
        this.positionOffset = positionOffset;
        invalidate();
    }

    private static class SimpleTabColorizer implements SlidingTabLayout.TabColorizer {
        private int[] colors;

        @Override
        public final int getIndicatorColor(int position) {
            // The position wraps around the array: with two colours, position 3 uses colors[1].
            // The array must hold at least one colour.
            return colors[position % colors.length];
        }

        void setColors(int... colors) {
            this.colors = colors;
        }
    }

    /**
     * @param alpha a value between 0 and 255.
     * @return a value of a color with a specific alpha value.
     */
    private static int withAlpha(int color, byte alpha) {
        return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
    }

    /**
     * Blends {@code color1} and {@code color2} using the given {@code ratio} for {@code color1}.
     */
    private static int blendColors(int color1, int color2, float ratio) {
        final float inverseRatio = 1 - ratio;
        float r = (Color.red(color1) * ratio) + (Color.red(color2) * inverseRatio);
        float g = (Color.green(color1) * ratio) + (Color.green(color2) * inverseRatio);
        float blue = (Color.blue(color1) * ratio) + (Color.blue(color2) * inverseRatio);
        // Each blended channel is truncated to an int, and the result carries no alpha, so it is
        // fully opaque.
        return Color.rgb((int) r, (int) g, (int) blue);
    }

}
