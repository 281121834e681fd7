/*
 * Switches the BaseActivity chrome to the saved theme. It sets a purple title arrow and lantern
 * icon, the saved text-colour selectors on both tab strips, and the saved indicator colour for
 * every date-range tab. It reads the activity's view fields directly, so they must be set up
 * before it runs, and it must run on the UI thread.
 */
package eu.quarivik.invisiblecity;

import androidx.core.content.ContextCompat;

import eu.quarivik.invisiblecity.components.SlidingTabLayout;

class SavedThemeRunnable implements Runnable {

    final BaseActivity activity;

    SavedThemeRunnable(BaseActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.toolbarTitleArrow.setImageResource(R.drawable.ic_city_arrow_purple);
        activity.lanternIcon.setImageResource(R.drawable.ic_icon_flashlight_fullpurple);
        activity.listMapTabs.setTextColorSelector(R.color.tabs_scroller_selector_saved);
        activity.datesRangeTabs.setTextColorSelector(R.color.tabs_scroller_selector_saved);
        activity.datesRangeTabs.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
            @Override
            public int getIndicatorColor(int position) {
                return ContextCompat.getColor(activity.getApplicationContext(), R.color.tabs_scroller_selected_saved);
            }
        });
    }
}
