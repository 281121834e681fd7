/*
 * Builds a horizontally scrolling row of tab views, one per page of an attached ViewPager, and
 * keeps the row's scroll position, selected state and indicator strip in step with the pager.
 * setViewPager installs a PageChangeListener on the pager and fills the strip. That listener
 * scrolls the row, drives the strip and forwards each callback to the listener given to
 * setOnPageChangeListener, while tab clicks go the other way and set the pager's current item. Tab
 * appearance settings are read only while the strip is filled, so they must be set before
 * setViewPager or be followed by setTextColorSelector, which refills it.
 */
package eu.quarivik.invisiblecity.components;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Tab strip that works in conjunction with a ViewPager and shows one tab per adapter page.
 */

public class SlidingTabLayout extends HorizontalScrollView {
    /**
     * The single child of this scroll view; it holds the tab views in page order, so a child index
     * equals a page index.
     */
    private SlidingTabStrip tabStrip;
    /**
     * Layout inflated for each tab when non-zero; when zero, the built-in TextView tabs are used
     * instead.
     */
    private int tabLayoutRes;
    private int tabTextViewId;
    private androidx.viewpager.widget.ViewPager viewPager;
    private boolean distributeEvenly;
    private androidx.viewpager.widget.ViewPager.OnPageChangeListener pageChangeListener;
    /**
     * Title TextView of the currently selected tab, updated when the strip is filled and on each
     * page selection.
     */
    private TextView selectedTextView;
    private boolean useFontAwesome = false;
    private SparseArray<String> tabContentDescriptions = new SparseArray();
    private int tabTextColorRes = 0;
    /**
     * Gap in pixels kept to the left of a scrolled-to tab, so part of the preceding content stays
     * visible.
     */
    private int tabScrollOffset;
    /**
     * When hasScrollFrom is set, tabs up to and including scrollFromIndex keep the row scrolled to
     * its start; see scrollToTab.
     */
    private int scrollFromIndex = 0;
    private boolean hasScrollFrom = false;

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Reapplies the scroll position for the pager's current page when the view is attached.
        if (viewPager != null) {
            scrollToTab(viewPager.getCurrentItem(), 0);
        }
    }

    public enum IndicatorStyle {
        CIRCLE, TAB, NONE
    }

    public interface TabColorizer {
        int getIndicatorColor(int position);
    }

    /**
     * Constructors
     */
    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public SlidingTabLayout(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
        setHorizontalScrollBarEnabled(false);
        setFillViewport(true);

        // 20 dp converted to pixels: at density 2.0 this is 40 px.
        tabScrollOffset = (int) (20 * getResources().getDisplayMetrics().density);
        tabStrip = new SlidingTabStrip(context);
        // The strip spans the full width so that evenly distributed tabs can share it, and
        // setFillViewport stretches it to the viewport when the tabs are narrower.
        addView(tabStrip, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public void setCustomTabColorizer(TabColorizer tabColorizer) {
        tabStrip.setCustomTabColorizer(tabColorizer);
    }

    public void setDistributeEvenly(boolean distributeEvenly) {
        this.distributeEvenly = distributeEvenly;
    }

    public TextView getTabTitleSelectedView() {
        return selectedTextView;
    }

    public void setFontAwesomeTabView(boolean useFontAwesome) { // the argument is ignored
        this.useFontAwesome = true;
    }

    public void setOnPageChangeListener(androidx.viewpager.widget.ViewPager.OnPageChangeListener listener) {
        this.pageChangeListener = listener;
    }

    public void setScrollFrom(int index) {
        scrollFromIndex = index;
        hasScrollFrom = true;
    }

    public void setSelectedIndicatorColors(int... colors) {
        tabStrip.setSelectedIndicatorColors(colors);
    }

    public void setTabViewIds(int tabLayoutRes, int tabTextViewId) {
        this.tabLayoutRes = tabLayoutRes;
        this.tabTextViewId = tabTextViewId;
    }

    public void setTextColorSelector(int textColorSelector) {
        tabTextColorRes = textColorSelector;

        // Colors are applied only while filling, so the existing tabs are rebuilt to pick up the
        // new selector.
        if (viewPager != null && viewPager.getAdapter() != null) {
            tabStrip.removeAllViews();
            populateTabStrip();
        }
    }

    public void setType(IndicatorStyle type) {
        tabStrip.setIndicatorStyle(type);
    }

    public void setViewPager(androidx.viewpager.widget.ViewPager viewPager) {
        tabStrip.removeAllViews();
        this.viewPager = viewPager;
        if (viewPager != null) {
            // setOnPageChangeListener replaces the pager's single legacy listener slot, so a
            // listener set there earlier is dropped. Outside code gets callbacks through
            // pageChangeListener, to which PageChangeListener forwards them.
            viewPager.setOnPageChangeListener(new PageChangeListener());
            // The pager must already have an adapter, because populateTabStrip reads its count
            // directly.
            populateTabStrip();
        }
    }

    protected TextView createFallbackTabView(Context context) {
        TextView textView = new TextView(context);
        textView.setGravity(Gravity.CENTER);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24);
        textView.setTypeface(Typeface.DEFAULT_BOLD);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

        textView.setLayoutParams(params);

        TypedValue outValue = new TypedValue();
        getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
        textView.setBackgroundResource(outValue.resourceId);
        textView.setAllCaps(true);

        int padding = (int) (0 * getResources().getDisplayMetrics().density);
        textView.setPadding(padding, padding, padding, padding);
        return textView;
    }

    protected TextView createDefaultTabView(Context context) {
        TextView textView = new TextView(context);
        textView.setGravity(Gravity.CENTER);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24);
        textView.setTypeface(Typeface.DEFAULT_BOLD);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

        textView.setLayoutParams(params);

        TypedValue outValue = new TypedValue();
        getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
        textView.setBackgroundResource(outValue.resourceId);
        textView.setAllCaps(true);

        int padding = (int) (0 * getResources().getDisplayMetrics().density);
        textView.setPadding(padding, padding, padding, padding);
        return textView;
    }

    /**
     * Scrolls the row so that tab tabIndex, shifted by positionOffset pixels, sits tabScrollOffset
     * from the left edge; an empty strip or an out-of-range index leaves the scroll unchanged.
     */
    private void scrollToTab(int tabIndex, int positionOffset) {
        final int tabStripChildCount = tabStrip.getChildCount();
        if (tabStripChildCount == 0 || tabIndex < 0 || tabIndex >= tabStripChildCount) {
            return;
        }

        View selectedChild = tabStrip.getChildAt(tabIndex);
        if (selectedChild != null) {
            if (hasScrollFrom) {
                // With a scroll-from index, tabs at or before it keep the row at 0. For
                // scrollFromIndex 2, tab 1 mid-drag scrolls here, but the reset at the end returns
                // the row to 0; tab 3 scrolls to its left edge minus the gap.
                if (tabIndex > scrollFromIndex || (tabIndex > 0 && positionOffset > 0)) {
                    int targetScrollX = selectedChild.getLeft() + positionOffset;
                    int padding = 0;
                    if (tabIndex > 0 || positionOffset > 0) {
                        padding = tabScrollOffset;
                    }
                    scrollTo(targetScrollX - padding, 0);
                }
            } else {
                int targetScrollX = selectedChild.getLeft() + positionOffset;
                int padding = 0;
                // Only the first tab at rest gets no gap, so page 0 scrolls exactly to the first
                // tab's left edge.
                if (tabIndex > 0 || positionOffset > 0) {
                    padding = tabScrollOffset;
                }
                scrollTo(targetScrollX - padding, 0);
            }
        }
        if (hasScrollFrom && tabIndex <= scrollFromIndex) {
            scrollTo(0, 0);
        }
    }

    private void populateTabStrip() {
        final androidx.viewpager.widget.PagerAdapter adapter = viewPager.getAdapter();
        final OnClickListener tabClickListener = new TabClickListener();

        // One tab per adapter.getCount(). With tabLayoutRes set, tabTextViewId must name a TextView
        // inside that layout.
        for (int i = 0; i < adapter.getCount(); i++) {
            View tabView = null;
            TextView tabTitleView = null;

            if (tabLayoutRes != 0) {
                // Inflated without attaching; addView further down does the attaching.
                tabView = LayoutInflater.from(getContext()).inflate(tabLayoutRes, tabStrip, false);
                tabTitleView = (TextView) tabView.findViewById(tabTextViewId);
                if (tabTextColorRes != 0) {
                    ColorStateList stateList = getResources().getColorStateList(tabTextColorRes);
                    tabTitleView.setTextColor(stateList);
                } else {
                    tabTitleView.setTextColor(Color.BLACK);
                }
            }

            if (tabView == null) {
                if (useFontAwesome) {
                    tabView = createFallbackTabView(getContext());
                } else {
                    tabView = createDefaultTabView(getContext());
                }
            }

            // For the built-in tabs, the view itself is the title.
            if (tabTitleView == null && TextView.class.isInstance(tabView)) {
                tabTitleView = (TextView) tabView;
            }

            if (distributeEvenly) {
                // The built-in tabs carry RelativeLayout params: the strip's own kind takes them.
                if (!(tabView.getLayoutParams() instanceof LinearLayout.LayoutParams)) {
                    tabView.setLayoutParams(new LinearLayout.LayoutParams(tabView.getLayoutParams()));
                }
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) tabView.getLayoutParams();
                // Zero width with weight 1 gives every tab an equal share of the strip: four tabs
                // on a 400 px strip get 100 px each.
                lp.width = 0;
                lp.weight = 1;
            }

            if (tabTextColorRes != 0) {
                ColorStateList stateList = getResources().getColorStateList(tabTextColorRes);
                tabTitleView.setTextColor(stateList);
            } else {
                tabTitleView.setTextColor(Color.BLACK);
            }

            tabTitleView.setText(adapter.getPageTitle(i));
            tabView.setOnClickListener(tabClickListener);

            // Descriptions are keyed by page position; positions without one keep the view's
            // default description.
            String desc = tabContentDescriptions.get(i, null);

            if (desc != null) {
                tabView.setContentDescription(desc);
            }

            tabStrip.addView(tabView);
            // Marks the pager's current page so that selector-based colors show it as selected
            // from the start.
            if (i == viewPager.getCurrentItem()) {
                tabView.setSelected(true);
                selectedTextView = tabTitleView;
            }
        }
    }

    private class TabClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // An identity search over the strip's children maps the clicked view to its page.
            // setCurrentItem then triggers onPageSelected, which updates the selection.
            for (int i = 0; i < tabStrip.getChildCount(); i++) {
                if (view == tabStrip.getChildAt(i)) {
                    viewPager.setCurrentItem(i);
                    return;
                }
            }
        }
    }

    private class PageChangeListener implements androidx.viewpager.widget.ViewPager.OnPageChangeListener {
        private int scrollState;

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            final int tabStripChildCount = tabStrip.getChildCount();
            // Ignores callbacks for pages that have no tab, for example when the adapter grew
            // after the strip was filled.
            if ((tabStripChildCount == 0) || (position < 0) || (position >= tabStripChildCount)) {
                return;
            }

            tabStrip.onViewPagerPageChanged(position, positionOffset);
            View selectedTitle = tabStrip.getChildAt(position);
            // Converts the page fraction into pixels of the tab width: offset 0.5 over a 200 px
            // tab adds 100 px, so the row follows the drag smoothly.
            int extraOffset = (selectedTitle != null) ? (int) (positionOffset * selectedTitle.getWidth()) : 0;
            scrollToTab(position, extraOffset);

            if (pageChangeListener != null) {
                pageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageSelected(int position) {
            // only when the pager is idle
            if (scrollState == androidx.viewpager.widget.ViewPager.SCROLL_STATE_IDLE) {
                // While a scroll is under way, onPageScrolled already moves the strip, so doing it
                // here too would make it jump.
                tabStrip.onViewPagerPageChanged(position, 0f);
                scrollToTab(position, 0);
            }

            // Only the tab of the selected page ends up in the selected state.
            for (int i = 0; i < tabStrip.getChildCount(); i++) {
                tabStrip.getChildAt(i).setSelected(position == i);
            }

            if (pageChangeListener != null) {
                pageChangeListener.onPageSelected(position);
            }

            // Looked up by tabTextViewId, falling back to the tab view itself as populateTabStrip
            // does.
            selectedTextView = (TextView) tabStrip.getChildAt(position).findViewById(tabTextViewId);
            if (selectedTextView == null && tabStrip.getChildAt(position) instanceof TextView) {
                selectedTextView = (TextView) tabStrip.getChildAt(position);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // Stored so that onPageSelected can tell whether a scroll is under way.
            scrollState = state;

            if (pageChangeListener != null) {
                pageChangeListener.onPageScrollStateChanged(state);
            }
        }
    }
}
