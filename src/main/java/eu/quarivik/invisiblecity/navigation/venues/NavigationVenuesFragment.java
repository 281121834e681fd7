/*
 * Lists the current city's venues from the default Realm and keeps the screen's loading, empty and
 * error states in step with them. onCreateView opens the Realm, starts two async queries (all
 * venues, and venues flagged quarivik) and registers a bus listener. onViewCreated then builds the
 * two lists and their adapters from those results, so it must run after onCreateView. Realm change
 * listeners push fresh results into the adapters, and the adapters report back through three
 * empty-state callbacks that updateEmptyState combines. Network fetches are tagged
 * "NAVIGATION_VIEW_VENUES_FRAGMENT" so the bus listener can pick out their failures, and
 * onDestroyView undoes the setup: adapters, lists, Realm results, Realm, bus listener and search
 * timer.
 */
package eu.quarivik.invisiblecity.navigation.venues;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import eu.quarivik.invisiblecity.BaseActivity;
import eu.quarivik.invisiblecity.Main_Application;
import eu.quarivik.invisiblecity.R;
import eu.quarivik.invisiblecity.components.CustomViewPager;
import eu.quarivik.invisiblecity.components.ExtendedEditText;
import eu.quarivik.invisiblecity.data.City;
import eu.quarivik.invisiblecity.data.SystemUser;
import eu.quarivik.invisiblecity.data.Venue;
import eu.quarivik.invisiblecity.event.bus.BusEvent;
import eu.quarivik.invisiblecity.event.bus.EventBus;
import eu.quarivik.invisiblecity.event.bus.EventListener;
import eu.quarivik.invisiblecity.event.bus.EventSource;
import eu.quarivik.invisiblecity.event.bus.EventType;
import eu.quarivik.invisiblecity.event.bus.NotificationScope;
import eu.quarivik.invisiblecity.event.bus.Registration;
import eu.quarivik.invisiblecity.filter.ListScope;
import eu.quarivik.invisiblecity.helpers.NetworkUtils2;
import eu.quarivik.invisiblecity.helpers.RealmUtils;

import io.realm.Realm;
import io.realm.RealmChangeListener;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Shows the current city's venues as a horizontal strip of quarivik venues above a vertical list of
 * all venues. It has a debounced search and loading, empty and error states driven by Realm
 * changes and bus events.
 */
public class NavigationVenuesFragment extends Fragment implements eu.quarivik.invisiblecity.ui.navigation.venues.list.adapter.VenuesAdapter.ResultsListener, VenuesAdapter.VenueListener {

    /**
     * Opened in onCreateView and closed in onDestroyView; both venue queries and the request-time
     * lookups in updateEmptyState run on it.
     */
    private Realm realm;
    /**
     * Empty or null means the venues have not been requested yet for this scope, which makes
     * updateEmptyState show the loading text. It is filled lazily there and reset to "" by
     * onCreityChanged.
     */
    private String venuesRequestTime = "";
    /**
     * Kept in a field so the same instance registered in onCreateView can be unregistered in
     * onDestroyView.
     */
    private EventListener venueListener;
    /**
     * Live async results. loadVenues replaces both on each call after removing their change
     * listeners, so only the current pair updates the adapters.
     */
    private RealmResults<Venue> allVenues, quarivikVenues;
    private RecyclerView venuesList, quarivikVenuesList;
    private LinearLayoutManager venuesLayoutManager, quarivikLayoutManager;
    private VenuesAdapter venuesAdapter;
    /**
     * The horizontal strip uses the VenuesAdapter from the ui package, while the vertical list
     * uses this package's VenuesAdapter. The two expose different methods
     * (updateSource/applyQuery/clearQuery versus setVenues/search/resetQuery).
     */
    private eu.quarivik.invisiblecity.ui.navigation.venues.list.adapter.VenuesAdapter quarivikVenuesAdapter;
    private ImageView emptyRetryIcon, searchClearIcon;
    private FrameLayout quarivikDivider;
    private LinearLayout emptyContainer, emptyRetryContainer;
    private TextView emptyText;
    private ExtendedEditText searchInput;
    private CustomViewPager viewPager;
    private RelativeLayout backButton, menuButton;
    /**
     * The three flags below are set only by the adapter callbacks. They start false, so no empty
     * message appears until every source has reported empty.
     */
    private boolean quarivikVenuesEmpty = false;
    private boolean favoritesEmpty = false;
    private boolean venuesEmpty = false;
    /**
     * Debounces the search so the adapters are filtered once typing pauses; cancelled with the view.
     */
    private Timer searchTimer;

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * The adapters are released and nulled before the lists lose them, so the Realm change
     * listeners, which check the adapters for null, stop feeding them. The results go to
     * RealmUtils before the Realm that owns them is closed.
     */
    @Override
    public void onDestroyView() {
        if (quarivikVenuesAdapter != null) {
            quarivikVenuesAdapter.release();
            quarivikVenuesAdapter = null;
        }
        if (quarivikVenuesList != null) {
            quarivikVenuesList.setAdapter(null);
            quarivikVenuesList = null;
        }
        if (venuesAdapter != null) {
            venuesAdapter.release();
            venuesAdapter = null;
        }
        if (venuesList != null) {
            venuesList.setAdapter(null);
            venuesList = null;
        }
        RealmUtils.closeRealmAsync(allVenues);
        RealmUtils.closeRealmAsync(quarivikVenues);
        RealmUtils.closeRealm(realm);
        EventBus.unregister(venueListener);
        // Cancelling the Timer discards any pending debounced search, which would otherwise call
        // the adapters nulled above.
        searchTimer.cancel();
        super.onDestroyView();
    }

    /**
     * The tag passed here is the same message string the bus listener matches, so a failure of
     * this request shows up as this fragment's error state.
     */
    public void fetchVenues() {
        Venue.fetchVenuesByCity(getActivity().getApplicationContext(), Main_Application.cityId, "NAVIGATION_VIEW_VENUES_FRAGMENT");
    }

    /**
     * Old listeners are removed and the adapters' queries reset before the results are replaced.
     * Without this, the previous city's results would keep pushing updates. Both queries sort by
     * hasEvents descending and then name ascending, so venues with events come first and each
     * group runs alphabetically.
     */
    public void loadVenues() {
        if (allVenues != null) {
            allVenues.removeAllChangeListeners();
            if (venuesAdapter != null) {
                venuesAdapter.resetQuery();
            }
        }
        if (quarivikVenues != null) {
            quarivikVenues.removeAllChangeListeners();
            if (quarivikVenuesAdapter != null) {
                quarivikVenuesAdapter.clearQuery();
            }
        }
        // A cityId of 0 means no city filter: every stored venue, or every quarivik venue, is
        // listed.
        if (Main_Application.cityId == 0) {
            allVenues = realm.where(Venue.class)
                    .sort("hasEvents", Sort.DESCENDING, "name", Sort.ASCENDING)
                    .findAllAsync();
            quarivikVenues = realm.where(Venue.class)
                    .equalTo("quarivik", true)
                    .sort("hasEvents", Sort.DESCENDING, "name", Sort.ASCENDING)
                    .findAllAsync();
        } else {
            allVenues = realm.where(Venue.class)
                    .equalTo("cityId", Main_Application.cityId)
                    .sort("hasEvents", Sort.DESCENDING, "name", Sort.ASCENDING)
                    .findAllAsync();
            quarivikVenues = realm.where(Venue.class)
                    .equalTo("cityId", Main_Application.cityId)
                    .equalTo("quarivik", true)
                    .sort("hasEvents", Sort.DESCENDING, "name", Sort.ASCENDING)
                    .findAllAsync();
        }
        // Fires when the async query completes and again on each later change to matching rows.
        // The adapter is null before onViewCreated and after onDestroyView, so those updates are
        // dropped.
        allVenues.addChangeListener(new RealmChangeListener<RealmResults<Venue>>() {
            @Override
            public void onChange(RealmResults<Venue> venues) {
                if (venuesAdapter != null) {
                    venuesAdapter.setVenues(venues);
                }
            }
        });
        quarivikVenues.addChangeListener(new RealmChangeListener<RealmResults<Venue>>() {
            @Override
            public void onChange(RealmResults<Venue> venues) {
                // With no quarivik venues the strip turns INVISIBLE, which keeps its space, while the
                // divider is removed entirely.
                if (!venues.isEmpty()) {
                    quarivikVenuesList.setVisibility(View.VISIBLE);
                    quarivikDivider.setVisibility(View.VISIBLE);
                } else {
                    quarivikVenuesList.setVisibility(View.INVISIBLE);
                    quarivikDivider.setVisibility(View.GONE);
                }
                // The visibility above is set from the raw results, while the adapter later
                // reports its own filtered emptiness through onEmptyStateChanged, which can
                // override it.
                if (quarivikVenuesAdapter != null) {
                    quarivikVenuesAdapter.updateSource(venues);
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The Realm is opened and the queries run before the view exists, so allVenues and
        // quarivikVenues are already set when the adapters are built from them.
        realm = Realm.getDefaultInstance();
        loadVenues();
        // Reacts only while the activity is alive, and only to Venue events carrying this
        // fragment's tag. The error screen appears only when allVenues is empty, so a failed
        // refresh over cached venues leaves the list as it is. Online and timed out gives the
        // weak-connection text, online with another error gives the retry text, and offline gives
        // the check-internet text. The retry tap handler refetches only when the text contains the
        // retry string, so the message chosen here decides whether tapping retries.
        venueListener = new EventListener() {
            @Override
            public void onEvent(BusEvent event) {
                if (getActivity() != null && !getActivity().isFinishing() && event.getSource() == EventSource.Venue) {
                    if (event.getMessage().equals("NAVIGATION_VIEW_VENUES_FRAGMENT")) {
                        if (allVenues.isEmpty() && (event.getType() == EventType.ERROR || event.getType() == EventType.TIMEOUT_ERROR)) {
                            emptyContainer.setVisibility(View.VISIBLE);
                            if (NetworkUtils2.isOnline(getContext())) {
                                if (event.getType() == EventType.TIMEOUT_ERROR) {
                                    emptyText.setText(getString(R.string.generic_check_internet_weak_connection));
                                } else {
                                    emptyText.setText(getString(R.string.generic_positive_action_retry));
                                }
                            } else {
                                emptyText.setText(getString(R.string.generic_check_internet_retry));
                            }
                            emptyRetryIcon.setVisibility(View.VISIBLE);
                            quarivikVenuesList.setVisibility(View.INVISIBLE);
                            quarivikDivider.setVisibility(View.GONE);
                        }
                    }
                }
            }
        };
        // Registered with this fragment as owner for both generic and specific notifications.
        EventBus.register(
                venueListener,
                new Registration(this,
                        Arrays.asList(NotificationScope.Generic, NotificationScope.Specific)
                )
        );
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_navigation_venues, container, false);
    }

    /**
     * Records the strip's emptiness for the current query and recomputes the shared empty state.
     */
    @Override
    public void onEmptyStateChanged(boolean empty, String query) {
        quarivikVenuesEmpty = empty;
        updateEmptyState(query);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Records the favorites' emptiness and recomputes the shared empty state, like the other two
     * callbacks.
     */
    @Override
    public void onFavoritesEmptyChanged(boolean empty, String query) {
        favoritesEmpty = empty;
        updateEmptyState(query);
    }

    /**
     * The combined empty message shows only when all three flags are true. With query "" it shows
     * either loading or "no venues in city"; with a non-empty query the later block replaces it
     * with the generic no-venues text. Otherwise the container is hidden. query must not be null
     * because equals is called on it.
     */
    public void updateEmptyState(String query) {
        // The quarivik strip's visibility follows only the quarivikVenuesEmpty flag, whatever the other
        // flags are.
        if (!quarivikVenuesEmpty) {
            quarivikVenuesList.setVisibility(View.VISIBLE);
            quarivikDivider.setVisibility(View.VISIBLE);
        } else {
            quarivikVenuesList.setVisibility(View.INVISIBLE);
            quarivikDivider.setVisibility(View.GONE);
        }
        if (quarivikVenuesEmpty && favoritesEmpty && venuesEmpty && query.equals("")) {
            emptyContainer.setVisibility(View.VISIBLE);
            // The request time is looked up only while it is null or empty. Once it is set it
            // stays cached in the field and is not read again until the city changes.
            if ((venuesRequestTime == null) || (venuesRequestTime != null && venuesRequestTime.equals(""))) {
                // Worldwide scope reads the request time from the first SystemUser row. A city
                // scope reads the value from that City row's getSortOrder. If the row is missing
                // the field stays empty, and the loading text is shown.
                if (Main_Application.cityId == 0) {
                    SystemUser systemUser = realm.where(SystemUser.class)
                            .findFirst();
                    if (systemUser != null) {
                        venuesRequestTime = systemUser.getPlanetEarthRequestTime();
                    }
                } else {
                    City city = realm.where(City.class)
                            .equalTo("id", Main_Application.cityId)
                            .findFirst();
                    if (city != null) {
                        venuesRequestTime = city.getSortOrder();
                    }
                }
            }
            // Example: with venuesRequestTime still "" after the lookup, the text reads loading.
            // Once a value is stored, the same all-empty state reads as no venues in the city
            // named by Main_Application.cityName.
            if (venuesRequestTime == null || venuesRequestTime.equals("")) {
                emptyText.setText(getString(R.string.venues_loading));
                emptyRetryIcon.setVisibility(View.GONE);
            } else {
                emptyText.setText(getString(R.string.empty_no_venues_in_city, Main_Application.cityName));
                emptyRetryIcon.setVisibility(View.GONE);
            }
        } else {
            emptyContainer.setVisibility(View.GONE);
        }
        // Runs after the block above and so overrides it: a search with no matches shows the
        // generic no-venues text, never the loading or city text.
        if (quarivikVenuesEmpty && favoritesEmpty && venuesEmpty && !query.equals("")) {
            emptyContainer.setVisibility(View.VISIBLE);
            emptyText.setText(getString(R.string.empty_no_venues));
            emptyRetryIcon.setVisibility(View.GONE);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The view pager lives in the activity's navigation view, not in this fragment's layout.
        // The menu button animates it back to page 0.
        viewPager = getActivity().findViewById(R.id.nav_view).findViewById(R.id.navigation_view_pager);
        backButton = view.findViewById(R.id.navigation_venues_toolbar_back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The back button closes the drawer that slides in from the start edge rather than
                // popping a back stack.
                androidx.drawerlayout.widget.DrawerLayout drawer = getActivity().findViewById(R.id.drawer_layout);
                drawer.closeDrawer(Gravity.START);
            }
        });
        menuButton = view.findViewById(R.id.navigation_venues_toolbar_menu_button);
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                viewPager.setCurrentItem(0, true);
            }
        });
        quarivikDivider = view.findViewById(R.id.navigation_venues_divider_quarivik_all);
        emptyContainer = view.findViewById(R.id.navigation_venues_empty_container);
        emptyRetryContainer = view.findViewById(R.id.navigation_venues_empty_retry_container);
        emptyRetryIcon = view.findViewById(R.id.navigation_venues_empty_retry_icon);
        emptyText = view.findViewById(R.id.navigation_venues_empty_text);
        searchInput = view.findViewById(R.id.searchbar_search_input);
        searchClearIcon = view.findViewById(R.id.searchbar_clear_icon);

        quarivikVenuesList = view.findViewById(R.id.navigation_venues_list_quarivik_venues);
        quarivikLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        quarivikVenuesList.setLayoutManager(quarivikLayoutManager);
        // Built from the quarivikVenues created in onCreateView, with this fragment as its results
        // listener.
        quarivikVenuesAdapter = new eu.quarivik.invisiblecity.ui.navigation.venues.list.adapter.VenuesAdapter(this,  quarivikVenues);
        quarivikVenuesList.setAdapter(quarivikVenuesAdapter);
        // Clearing first keeps a single scroll listener on the strip.
        quarivikVenuesList.clearOnScrollListeners();
        quarivikVenuesList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Only when scrolling settles is the drawer's touch intercept updated: it is
                // enabled when the last item is fully visible and disabled otherwise. Example:
                // with 5 quarivik venues, intercept is on only when
                // findLastCompletelyVisibleItemPosition returns 4.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    if (quarivikLayoutManager.findLastCompletelyVisibleItemPosition() == quarivikVenuesList.getAdapter().getItemCount() - 1) {
                        ((BaseActivity) getActivity()).setDrawerInterceptEnabled(true);
                    } else {
                        ((BaseActivity) getActivity()).setDrawerInterceptEnabled(false);
                    }
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });

        venuesList = view.findViewById(R.id.navigation_venues_list_venues);
        venuesLayoutManager = new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false);
        venuesList.setLayoutManager(venuesLayoutManager);
        venuesAdapter = new VenuesAdapter(this, allVenues);
        venuesList.setAdapter(venuesAdapter);

        // The tap refetches only in the retry error state: allVenues empty and the text containing
        // the retry string. It switches to the loading view first, and the bus listener replaces
        // that view if the fetch fails again.
        emptyRetryContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (allVenues.isEmpty() && emptyText.getText().toString().contains(getString(R.string.generic_positive_action_retry))) {
                    emptyContainer.setVisibility(View.VISIBLE);
                    emptyText.setText(getString(R.string.venues_loading));
                    emptyRetryIcon.setVisibility(View.GONE);
                    quarivikVenuesList.setVisibility(View.INVISIBLE);
                    quarivikDivider.setVisibility(View.GONE);
                    Venue.fetchVenuesByCity(getActivity().getApplicationContext(), Main_Application.cityId, "NAVIGATION_VIEW_VENUES_FRAGMENT");
                }
            }
        });

        searchInput.setHint(getString(R.string.venues_placeholder));
        // Created here and replaced on every text change, because a cancelled Timer cannot
        // schedule new tasks.
        searchTimer = new Timer();
        searchInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            // Each change cancels the previous Timer, dropping its pending task, and schedules a
            // new one 250 ms out. Typing "abc" quickly therefore runs one search instead of three.
            // The two branches differ only in the clear icon's visibility. The task runs on the
            // Timer thread, so the adapter calls are posted to the UI thread, and the activity is
            // checked again there because it may have finished in between. editable is read when
            // the task runs, so the latest text is used.
            @Override
            public void afterTextChanged(Editable editable) {
                if (editable.toString().trim().equals("")) {
                    searchClearIcon.setVisibility(View.GONE);
                    searchTimer.cancel();
                    searchTimer = new Timer();
                    searchTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            if (getActivity() != null && !getActivity().isFinishing()) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (getActivity() != null && !getActivity().isFinishing()) {
                                            venuesAdapter.search(editable.toString());
                                            quarivikVenuesAdapter.applyQuery(editable.toString());
                                        }
                                    }
                                });
                            }
                        }
                    }, 250);
                } else {
                    searchClearIcon.setVisibility(View.VISIBLE);
                    searchTimer.cancel();
                    searchTimer = new Timer();
                    searchTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            if (getActivity() != null && !getActivity().isFinishing()) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (getActivity() != null && !getActivity().isFinishing()) {
                                            venuesAdapter.search(editable.toString());
                                            quarivikVenuesAdapter.applyQuery(editable.toString());
                                        }
                                    }
                                });
                            }
                        }
                    }, 250);
                }
            }
        });

        // setText("") also fires the watcher, which schedules one more empty search 250 ms later.
        // The direct calls here clear the filter at once without waiting.
        searchClearIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                searchInput.setText("");
                venuesAdapter.search("");
                quarivikVenuesAdapter.applyQuery("");
            }
        });
    }

    /**
     * When the city changes, the cached request time is dropped, the queries are rebuilt, and a
     * fresh fetch is started with this fragment's tag. Results just returned by findAllAsync are
     * empty until the query completes, so the loading state normally shows here until the change
     * listeners fill the lists.
     */
    public void onCityChanged(ListScope scope, boolean cityChanged) {
        if (cityChanged) {
            // the request time read for the previous city does not hold for the new one
            venuesRequestTime = "";
            loadVenues();
            if (allVenues.isEmpty()) {
                emptyContainer.setVisibility(View.VISIBLE);
                emptyText.setText(getString(R.string.venues_loading));
                emptyRetryIcon.setVisibility(View.GONE);
                quarivikVenuesList.setVisibility(View.INVISIBLE);
                quarivikDivider.setVisibility(View.GONE);
            }
            Venue.fetchVenuesByCity(getActivity().getApplicationContext(), Main_Application.cityId, "NAVIGATION_VIEW_VENUES_FRAGMENT");
        }
        if (getView() != null) {
            ListScope allScope = ListScope.ALL;
        }
    }

    public void onPlaceholder() {

    }

    /**
     * Records the vertical list's emptiness for the current query and recomputes the shared empty
     * state.
     */
    @Override
    public void onResultsEmptyChanged(boolean empty, String query) {
        venuesEmpty = empty;
        updateEmptyState(query);
    }
}
