/*
 * Hosts the main screen and owns the filter state that decides which events are loaded: the time
 * filter, the search text and the one-off flag. The date tabs, search field, one-off toggle and
 * city picker each update that state and call reload. reload cancels requests still pending under
 * TAG, builds the new events request and makes the main pager adapter refresh. The lantern
 * switches Main_Application.mode and passes it to the adapter without a forced refresh. Location
 * updates start only once permission is granted and write each fix into Main_Application.
 * onDestroy undoes the location request, the pending handler posts and the adapters.
 */
package eu.quarivik.invisiblecity;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

import eu.quarivik.invisiblecity.components.CustomViewPager;
import eu.quarivik.invisiblecity.components.ExtendedEditText;
import eu.quarivik.invisiblecity.components.RequestManager;
import eu.quarivik.invisiblecity.components.SlidingTabLayout;
import eu.quarivik.invisiblecity.components.WeakLocationCallback;
import eu.quarivik.invisiblecity.data.Event;
import eu.quarivik.invisiblecity.data.SystemUser;
import eu.quarivik.invisiblecity.dialog.DialogFactory;
import eu.quarivik.invisiblecity.event.bus.BusEvent;
import eu.quarivik.invisiblecity.event.bus.EventBus;
import eu.quarivik.invisiblecity.event.bus.EventSource;
import eu.quarivik.invisiblecity.event.bus.EventType;
import eu.quarivik.invisiblecity.filter.ListScope;
import eu.quarivik.invisiblecity.helpers.LocationPermissionHelper;
import eu.quarivik.invisiblecity.helpers.RealmUtils;
import eu.quarivik.invisiblecity.listing.calendar.CalendarDialogFragment;
import eu.quarivik.invisiblecity.navigation.venues.NavigationVenuesFragment;
import eu.quarivik.invisiblecity.ui.navigation.NavigationPagerAdapter;
import eu.quarivik.invisiblecity.view.change_location.Activity_ChangeLocation;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;
import io.realm.Realm;

import java.util.Date;

/**
 * The main screen: event list and map pages under a top bar with the city, search, date tabs and
 * one-off toggle, and a drawer with the venues and about pages. Every filter change reloads the
 * events under the tag "BASEACTIVITY".
 */
public class BaseActivity extends AppCompatActivity
        implements CalendarDialogFragment.OnDatesSelectedListener, LocationPermissionHelper.PermissionCallback {

    private static final String TAG = "BASEACTIVITY";
    // The request code the city picker is started with everywhere.
    private static final int REQUEST_CITY = 10000;

    ImageView lanternIcon;
    ImageView toolbarTitleArrow;
    SlidingTabLayout listMapTabs;
    SlidingTabLayout datesRangeTabs;

    /**
     * Main-thread handler for the theme and button runnables. onDestroy drops everything it still
     * holds.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private DrawerLayout drawerLayout;
    private View topBar;
    private TextView cityTitle;
    private ViewPager datesPager;
    private MainPagerAdapter mainPagerAdapter;
    private EmptyPagerAdapter datesAdapter;
    private NavigationPagerAdapter navigationPagerAdapter;
    private FusedLocationProviderClient locationClient;
    private LocationCallback locationCallback;

    /**
     * filter is what reload sends. lastFilter is the tab to fall back on when the calendar closes
     * without dates, because selecting the custom tab alone never changes filter.
     */
    private Event.TimeFilter filter = Event.TimeFilter.ALL;
    private Event.TimeFilter lastFilter = Event.TimeFilter.ALL;
    private String searchText = "";
    private boolean oneOffChecked;
    private boolean toolbarVisible = true;
    /**
     * The number of pixels hideToolbar slides the top bar up by. It stays 0, so the bar does not
     * move, until setScrollOffset is called.
     */
    private int scrollOffset;

    @Override
    protected void attachBaseContext(Context base) {
        // Wraps the context so that every view inflated in this activity passes through ViewPump's
        // inflation interceptors.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(base));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base);
        getWindow().setStatusBarColor(getResources().getColor(R.color.not_saved_green));

        drawerLayout = findViewById(R.id.drawer_layout);
        topBar = findViewById(R.id.toolbar);
        cityTitle = findViewById(R.id.base_toolbar_city_title);
        toolbarTitleArrow = findViewById(R.id.base_toolbar_city_arrow);
        lanternIcon = findViewById(R.id.base_toolbar_lantern);
        listMapTabs = findViewById(R.id.list_map_bottom_tabs);
        datesRangeTabs = findViewById(R.id.base_toolbar_dates_tabs);
        datesPager = findViewById(R.id.base_toolbar_dates_pager);

        CustomViewPager mainPager = findViewById(R.id.base_main_pager);
        mainPagerAdapter = new MainPagerAdapter(getSupportFragmentManager(),
                new CharSequence[]{getString(R.string.base_tab_list), getString(R.string.base_tab_map)}, 2);
        mainPager.setAdapter(mainPagerAdapter);
        // Each tab is inflated from tab_item with its title in tab_item_text. setDistributeEvenly
        // gives the list and map tabs equal width.
        listMapTabs.setTabViewIds(R.layout.tab_item, R.id.tab_item_text);
        listMapTabs.setDistributeEvenly(true);
        listMapTabs.setViewPager(mainPager);
        listMapTabs.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Switching between list and map always brings a hidden top bar back before the
                // tab title is logged.
                showToolbar();
                AnalyticsTracker.Companion.getValue().logTab(mainPagerAdapter.getPageTitle(position).toString());
            }
        });

        // One date tab per Event.TimeFilter, in the enum's order.
        datesAdapter = new EmptyPagerAdapter(this, new CharSequence[]{getString(R.string.date_tab_followed),
                getString(R.string.date_tab_all), getString(R.string.date_tab_today),
                getString(R.string.date_tab_tomorrow), getString(R.string.filter_choose_date)}, 5);
        datesPager.setAdapter(datesAdapter);
        // The pager index is the filter's ordinal, so the initial ALL filter selects its own tab.
        datesPager.setCurrentItem(filter.ordinal());
        datesRangeTabs.setTabViewIds(R.layout.tab_item, R.id.tab_item_text);
        // Tapped again while selected, "Choose dates" opens the calendar again to change the range;
        // each theme makes the tabs anew, so every new one is given this.
        ((ViewGroup) datesRangeTabs.getChildAt(0)).setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            @Override
            public void onChildViewAdded(View strip, View tab) {
                if (((ViewGroup) strip).indexOfChild(tab) == Event.TimeFilter.CUSTOM.ordinal()) {
                    tab.setOnClickListener(v -> {
                        if (datesPager.getCurrentItem() == Event.TimeFilter.CUSTOM.ordinal()) {
                            new CalendarDialogFragment().show(getSupportFragmentManager(), "calendar");
                        } else {
                            datesPager.setCurrentItem(Event.TimeFilter.CUSTOM.ordinal());
                        }
                    });
                }
            }

            @Override
            public void onChildViewRemoved(View strip, View tab) {
            }
        });
        // Creates the date tabs. The hierarchy listener above is already in place at this point,
        // so the first set of tabs gets the custom click too.
        datesRangeTabs.setViewPager(datesPager);
        datesRangeTabs.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                Event.TimeFilter selected = Event.TimeFilter.values()[position];
                // Selecting the custom tab leaves filter alone. The range arrives later in
                // onDatesSelected, or the tab reverts there when nothing was picked.
                if (selected == Event.TimeFilter.CUSTOM) {
                    new CalendarDialogFragment().show(getSupportFragmentManager(), "calendar");
                } else {
                    filter = selected;
                    lastFilter = selected;
                    reload();
                }
            }
        });
        // Posted, so it runs only after onCreate has returned. onDestroy drops it if it is still
        // pending.
        handler.post(new UnsavedThemeRunnable(this));

        // An empty city name shows the Planet Earth title instead.
        cityTitle.setText(Main_Application.cityName.isEmpty() ? getString(R.string.city_planet_earth) : Main_Application.cityName);
        findViewById(R.id.base_toolbar_city_container).setOnClickListener(v -> {
            Intent intent = new Intent(this, Activity_ChangeLocation.class);
            intent.putExtra("BASE_ACTIVITY", "BASE_ACTIVITY");
            // onActivityResult acts only on this request code with RESULT_OK, so backing out of
            // the picker changes nothing.
            startActivityForResult(intent, REQUEST_CITY);
        });
        lanternIcon.setOnClickListener(v -> toggleMode());

        ExtendedEditText searchInput = findViewById(R.id.base_toolbar_search_input);
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The text is trimmed and compared with the last value, so adding spaces or
                // setting the same text again triggers no reload.
                String text = s.toString().trim();
                if (!text.equals(searchText)) {
                    searchText = text;
                    reload();
                }
            }
        });
        // Clearing goes through afterTextChanged, which reloads only if the field was not already
        // empty.
        findViewById(R.id.base_toolbar_search_clear).setOnClickListener(v -> searchInput.setText(""));
        ((CompoundButton) findViewById(R.id.base_toolbar_oneoff_toggle)).setOnCheckedChangeListener((button, checked) -> {
            oneOffChecked = checked;
            reload();
        });

        CustomViewPager navigationPager = findViewById(R.id.navigation_view_pager);
        navigationPagerAdapter = new NavigationPagerAdapter(getSupportFragmentManager(),
                new CharSequence[]{getString(R.string.navigation_about), getString(R.string.navigation_venues)}, 2);
        navigationPager.setAdapter(navigationPagerAdapter);
        // Opens the drawer on its second page, which by the titles above is venues.
        navigationPager.setCurrentItem(1);
        findViewById(R.id.base_toolbar_menu_button).setOnClickListener(v -> drawerLayout.openDrawer(GravityCompat.START));
        drawerLayout.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerOpened(View drawerView) {
                // The drawer's venues of the city are synced whenever it opens.
                for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                    if (fragment instanceof NavigationVenuesFragment) {
                        ((NavigationVenuesFragment) fragment).fetchVenues();
                    }
                }
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                // Undoes any LOCKED_OPEN set by setDrawerInterceptEnabled, so the next opening
                // starts unlocked.
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            }
        });

        // Reaching the main screen ends the first run: the launcher no longer shows the tutorial.
        SystemUser.updateActive(getApplicationContext(), false);
        if (Main_Application.targetServer == 2) {
            DialogFactory.createStagingDialog(this).show();
        }
        // After the first layout, when the pager has made the map page that the answer goes to.
        mainPager.post(() -> {
            if (LocationPermissionHelper.isPermissionGranted(this)) {
                onPermissionGranted();
            } else {
                LocationPermissionHelper.showPermissionDialog(this);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The selected city was deleted on the server: tell the user once.
        Realm realm = Realm.getDefaultInstance();
        SystemUser user = realm.where(SystemUser.class).findFirst();
        boolean cityDeleted = user != null && user.isTermsAccepted();
        RealmUtils.closeRealm(realm);
        if (cityDeleted) {
            // The flag is cleared before the dialog, so a later resume does not show the warning
            // again.
            SystemUser.updateTermsAccepted(false);
            showCity(); // the sync left no city: Planet Earth
            DialogFactory.createDeleteWarningDialog(this).show();
        }
    }

    @Override
    protected void onDestroy() {
        if (locationClient != null) {
            locationClient.removeLocationUpdates(locationCallback);
        }
        // Drops the pending theme and button runnables so that none of them runs after the
        // activity is gone.
        handler.removeCallbacksAndMessages(null);
        mainPagerAdapter.release();
        datesAdapter.release();
        navigationPagerAdapter.release();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * The lantern switches the lists between all events and the saved ones.
     */
    private void toggleMode() {
        // Blocks repeated taps while the mode changes. Only the switch to SAVED posts
        // EnableButtonRunnable here, 300 ms later.
        lanternIcon.setEnabled(false);
        if (Main_Application.mode == ListScope.ALL) {
            Main_Application.mode = ListScope.SAVED;
            handler.post(new SavedThemeRunnable(this));
            handler.postDelayed(new EnableButtonRunnable(this), 300);
        } else {
            Main_Application.mode = ListScope.ALL;
            handler.post(new UnsavedThemeRunnable(this));
        }
        // false asks for no forced refresh, unlike reload, because no new request was built here.
        mainPagerAdapter.setFilter(Main_Application.mode, false);
    }

    /**
     * Drops what was loaded for the old filters and asks the server for the new ones; the forced
     * refresh tells the list that this first page is asked for already.
     */
    private void reload() {
        Event.cleanupOldEvents();
        EventBus.post(new BusEvent(EventSource.Event, EventType.RESTART, null, TAG, null));
        // Cancelling comes before buildEventsUrl, so the new request made under the same tag is
        // not cancelled along with the old ones.
        RequestManager.getInstance(getApplicationContext()).cancelByTag(TAG);
        // This Realm instance is opened only for the request build and closed right after it.
        Realm realm = Realm.getDefaultInstance();
        Event.buildEventsUrl(getApplicationContext(), realm, TAG, Main_Application.cityId, filter, searchText, oneOffChecked);
        RealmUtils.closeRealm(realm);
        mainPagerAdapter.setFilter(Main_Application.mode, true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CITY && resultCode == RESULT_OK) {
            showCity();
        }
    }

    /** The user's city changed: its name, the lists and the drawer's venues follow it. */
    private void showCity() {
        cityTitle.setText(Main_Application.cityName.isEmpty() ? getString(R.string.city_planet_earth) : Main_Application.cityName);
        reload();
        navigationPagerAdapter.setFilter(Main_Application.mode, true);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Hands the result to the helper; this activity is its PermissionCallback.
        LocationPermissionHelper.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    @Override
    public void onDatesSelected(Date startDate, Date endDate) {
        if (startDate == null || endDate == null) {
            // Nothing picked: back to the tab that was shown before.
            datesPager.setCurrentItem(lastFilter.ordinal());
            return;
        }
        // setCustom's result becomes the filter, so this reload and every later one ask for that
        // range.
        filter = Event.TimeFilter.CUSTOM.setCustom(startDate, endDate);
        lastFilter = filter;
        reload();
    }

    @Override
    public void onPermissionGranted() {
        mainPagerAdapter.setMapEnabled(true);
        // Only the first grant registers for updates. A later grant just turns the map on again.
        if (locationClient == null) {
            locationClient = LocationServices.getFusedLocationProviderClient(this);
            locationCallback = new LocationCallback() {
                @Override
                public void onLocationResult(LocationResult result) {
                    Location location = result.getLastLocation();
                    // A result can hold no last location; the previous coordinates then stay.
                    if (location != null) {
                        Main_Application.latitude = location.getLatitude();
                        Main_Application.longitude = location.getLongitude();
                    }
                }
            };
            LocationRequest request = new LocationRequest();
            request.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
            // Asks for updates about every 60 s at balanced power, but accepts them as often as
            // every 10 s when other apps request location sooner.
            request.setInterval(60000);
            request.setFastestInterval(10000);
            // Results arrive on the main looper, so the Main_Application fields are written on the
            // UI thread.
            locationClient.requestLocationUpdates(request, new WeakLocationCallback(locationCallback), Looper.getMainLooper());
        }
    }

    @Override
    public void onPermissionDenied() {
        // Denial only turns the map page off. Location updates that already started are not
        // stopped here.
        mainPagerAdapter.setMapEnabled(false);
    }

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
        toolbarVisible = true;
        topBar.animate().translationY(0).setDuration(200).start();
    }

    public void hideToolbar() {
        toolbarVisible = false;
        // With a scroll offset of 120, the bar slides up 120 px over 200 ms, and showToolbar
        // brings it back to 0.
        topBar.animate().translationY(-scrollOffset).setDuration(200).start();
    }

    public boolean isToolbarVisible() {
        return toolbarVisible;
    }

    public void setScrollOffset(int offset) {
        scrollOffset = offset;
    }

    /**
     * While the drawer's horizontal venue strip can still scroll, the drawer keeps the swipe to
     * itself closed; at the strip's end a swipe may close the drawer again.
     */
    public void setDrawerInterceptEnabled(boolean enabled) {
        // Acts only while the drawer is open. The lock lasts until the drawer closes, when
        // onDrawerClosed unlocks it.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.setDrawerLockMode(enabled ? DrawerLayout.LOCK_MODE_UNLOCKED : DrawerLayout.LOCK_MODE_LOCKED_OPEN);
        }
    }
}
