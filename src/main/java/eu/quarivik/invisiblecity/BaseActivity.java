package eu.quarivik.invisiblecity;

import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import eu.quarivik.invisiblecity.components.SlidingTabLayout;
import eu.quarivik.invisiblecity.data.Event;
import eu.quarivik.invisiblecity.helpers.LocationPermissionHelper;
import eu.quarivik.invisiblecity.listing.calendar.CalendarDialogFragment;

import java.util.Date;

/**
 * The main screen: event list and map pages under a top bar with the city, search, date tabs and
 * one-off toggle, and a drawer with the venues and about pages.
 */
public class BaseActivity extends AppCompatActivity
        implements CalendarDialogFragment.OnDatesSelectedListener, LocationPermissionHelper.PermissionCallback {

    ImageView lanternIcon;
    ImageView toolbarTitleArrow;
    SlidingTabLayout listMapTabs;
    SlidingTabLayout datesRangeTabs;

    private Event.TimeFilter filter = Event.TimeFilter.ALL;
    private String searchText = "";
    private boolean oneOffChecked;

    public Event.TimeFilter getFilter() {
        return filter;
    }

    public Event.TimeFilter getDateFilter() {
        return filter;
    }

    public String getSearchText() {
        return searchText;
    }

    public boolean isOneOffChecked() {
        return oneOffChecked;
    }

    public boolean isOneOff() {
        return oneOffChecked;
    }

    public void showToolbar() {
    }

    public void hideToolbar() {
    }

    public boolean isToolbarVisible() {
        return true;
    }

    public void setScrollOffset(int offset) {
    }

    public void setDrawerInterceptEnabled(boolean enabled) {
    }

    @Override
    public void onDatesSelected(Date startDate, Date endDate) {
    }

    @Override
    public void onPermissionGranted() {
    }

    @Override
    public void onPermissionDenied() {
    }
}
