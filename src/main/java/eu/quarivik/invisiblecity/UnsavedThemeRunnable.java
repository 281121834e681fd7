/*
 * Returns the BaseActivity chrome to the unsaved green theme, mirroring the saved-theme runnable
 * with the default arrow, green lantern icon, default tab selectors and default indicator colour.
 * Unlike that runnable, it also re-enables the lantern icon at the end. The activity's view fields
 * must already be set, and it must run on the UI thread.
 */
package eu.quarivik.invisiblecity;

import androidx.core.content.ContextCompat;

import eu.quarivik.invisiblecity.components.SlidingTabLayout;

class UnsavedThemeRunnable implements Runnable {

    final BaseActivity activity;

    UnsavedThemeRunnable(BaseActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.toolbarTitleArrow.setImageResource(R.drawable.ic_city_arrow);
        activity.lanternIcon.setImageResource(R.drawable.ic_icon_flashlight_fullgreen);
        activity.listMapTabs.setTextColorSelector(R.color.tabs_scroller_selector);
        activity.datesRangeTabs.setTextColorSelector(R.color.tabs_scroller_selector);
        activity.datesRangeTabs.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
            @Override
            public int getIndicatorColor(int position) {
                return ContextCompat.getColor(activity.getApplicationContext(), R.color.tabs_scroller_selected);
            }
        });
        activity.lanternIcon.setEnabled(true);
    }
}
