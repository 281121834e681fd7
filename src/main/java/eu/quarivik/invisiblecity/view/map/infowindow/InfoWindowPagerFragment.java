/*
 * Shows one EventInfoFragment card per event at a single map coordinate, in a swipeable pager with
 * a dots indicator. onCreate() opens a Realm, creates the page list and adapter, and reads the
 * coordinate and the caller's filter bundle. onCreateView() wires up the pager and calls
 * loadEvents(). Loading runs in two asynchronous steps: one query finds the location at that
 * coordinate, and its listener queries that location's events, whose own listener rebuilds the
 * pages. The static Main_Application.mode picks favorite global events in ALL scope and events
 * with a reminder set otherwise.
 */
package eu.quarivik.invisiblecity.view.map.infowindow;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import eu.quarivik.invisiblecity.Main_Application;
import eu.quarivik.invisiblecity.R;
import eu.quarivik.invisiblecity.components.EnhancedWrapContentViewPager;
import eu.quarivik.invisiblecity.components.SpringDotsIndicator;
import eu.quarivik.invisiblecity.data.Event;
import eu.quarivik.invisiblecity.data.EventLocation;
import eu.quarivik.invisiblecity.filter.ListScope;
import eu.quarivik.invisiblecity.helpers.RealmUtils;

import io.realm.ObjectChangeSet;
import io.realm.OrderedCollectionChangeSet;
import io.realm.OrderedRealmCollectionChangeListener;
import io.realm.Realm;
import io.realm.RealmObjectChangeListener;
import io.realm.RealmQuery;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.List;

public class InfoWindowPagerFragment extends Fragment {

    private List<Fragment> fragments;
    private InfoWindowPagerAdapter pagerAdapter;
    private EnhancedWrapContentViewPager viewPager;
    private SpringDotsIndicator dotsIndicator;

    private Realm realm;
    /**
     * The location found by the first query, kept so its listeners can be removed on a reload and
     * released when the view is torn down.
     */
    private EventLocation locationResults;
    /**
     * The filtered events of that location, replaced each time the location listener runs the
     * event query.
     */
    private RealmResults<Event> eventResults;

    private double latitude;
    private double longitude;

    /**
     * The caller's filter bundle, read for DATE_CODE, SEARCH_CODE and ISONEOFF_CODE and passed
     * unchanged to every card.
     */
    private Bundle contextArgs;

    public InfoWindowPagerFragment() {
        // Required empty public constructor
    }

    public static Fragment newInstance(double latitude, double longitude, Bundle previousArguments) {

        Fragment fragment = new InfoWindowPagerFragment();

        Bundle args = new Bundle();
        args.putDouble("EVENT_LAT", latitude);
        args.putDouble("EVENT_LON", longitude);
        args.putBundle("CONTEXT", previousArguments);
        fragment.setArguments(args);

        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        realm = Realm.getDefaultInstance();
        fragments = new ArrayList<>();
        // The adapter starts with this same list object until an event listener swaps in a new
        // one.
        pagerAdapter = new InfoWindowPagerAdapter(getChildFragmentManager(), fragments);

        latitude = getArguments().getDouble("EVENT_LAT");
        longitude = getArguments().getDouble("EVENT_LON");

        contextArgs = getArguments().getBundle("CONTEXT");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Drops the pages and the pager references, then releases the location and event results
        // before the Realm they came from.
        if (fragments != null) {
            fragments.clear();
            fragments = null;
        }

        if (pagerAdapter != null) {
            pagerAdapter = null;
        }

        if (viewPager != null) {
            viewPager = null;
        }

        RealmUtils.closeRealmObject(locationResults);
        RealmUtils.closeRealmAsync(eventResults);
        RealmUtils.closeRealm(realm);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Defines the xml file for the fragment
        View view = inflater.inflate(R.layout.viewholder_infowindow_viewpager, container, false);

        // onCreateView() can run again after onDestroyView() closed the Realm, with no onCreate()
        // in between, so a closed or missing instance is replaced.
        realm = (realm == null || realm.isClosed() ? Realm.getDefaultInstance() : realm);

        viewPager = view.findViewById(R.id.viewholder_infoview_viewpager_pager);
        viewPager.setAdapter(this.pagerAdapter);

        dotsIndicator = view.findViewById(R.id.viewholder_infoview_dots_indicator);

        // Nothing loads unless both coordinates are nonzero; getDouble() also returns 0 for a
        // missing key, so a fragment without coordinates shows an empty pager.
        if (latitude != 0 && longitude != 0) {
            loadEvents(latitude, longitude,
                    (Event.TimeFilter)contextArgs.getSerializable("DATE_CODE"),
                    contextArgs.getString("SEARCH_CODE"),
                    contextArgs.getBoolean("ISONEOFF_CODE"));
        }

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    public void loadEvents(double lat, double lon, Event.TimeFilter timeFilter, String searchCode, boolean isOneOff) {

        // Does nothing when the Realm is closed or absent.
        if (realm != null && !realm.isClosed()) {

            // Detaches listeners from the previous location, so an earlier load no longer triggers
            // a page rebuild.
            if (locationResults != null) {
                locationResults.removeAllChangeListeners();
            }

            // Build query
            if (Main_Application.mode == ListScope.ALL) {
                final RealmQuery<EventLocation> query = EventLocation.buildEventQuery(
                        realm,
                        Main_Application.cityId,
                        timeFilter,
                        searchCode,
                        isOneOff);

                // On a link field these conditions hold for the location if any of its events
                // matches; the same conditions are applied again to the events themselves in the
                // listener.
                query.equalTo("events.favorite", true);
                query.contains("events.contexts", Event.ContextType.GLOBAL_EVENT.name());

                // Exact double equality, so lat and lon must equal the stored coordinates exactly.
                query.equalTo("latitude", lat);
                query.equalTo("longitude", lon);

                locationResults = query.findFirstAsync();

            } else {
                final RealmQuery<EventLocation> query = EventLocation.buildEventQuery(
                        realm,
                        Main_Application.cityId,
                        timeFilter,
                        searchCode,
                        isOneOff);

                query.equalTo("events.reminderSet", true);

                query.equalTo("latitude", lat);
                query.equalTo("longitude", lon);

                locationResults = query.findFirstAsync();
            }


            locationResults.addChangeListener(new RealmObjectChangeListener<EventLocation>() {
                @Override
                public void onChange(eu.quarivik.invisiblecity.data.EventLocation newData, ObjectChangeSet changeSet) {

                    // Only a call without a change set leads on to the event query; calls that
                    // carry a change set are passed over.
                    if (changeSet != null) {
                        // Ignore
                    } else {

                        // Old listeners are removed before eventResults is replaced, so only the
                        // newest event query rebuilds the pages.
                        if (eventResults != null) {
                            eventResults.removeAllChangeListeners();
                        }

                        if (Main_Application.mode == ListScope.ALL) {

                            // Queries only the events linked to the found location and passes the
                            // same city, time, search and one-off values that the location query
                            // used.
                            RealmQuery<Event> query = newData.getEvents().where();

                            Event.applyEventFilters(
                                    InfoWindowPagerFragment.this.realm,
                                    query,
                                    Main_Application.cityId,
                                    timeFilter,
                                    searchCode,
                                    isOneOff);

                            query.equalTo("favorite", true);
                            query.contains("contexts", Event.ContextType.GLOBAL_EVENT.name());

                            eventResults = query.findAllAsync();

                        } else {

                            RealmQuery<Event> query = newData.getEvents().where();

                            Event.applyEventFilters(
                                    InfoWindowPagerFragment.this.realm,
                                    query,
                                    Main_Application.cityId,
                                    timeFilter,
                                    searchCode,
                                    isOneOff);

                            query.equalTo("reminderSet", true);
                            eventResults = query.findAllAsync();
                        }


                        eventResults.addChangeListener(new OrderedRealmCollectionChangeListener<RealmResults<Event>>() {
                            @Override
                            public void onChange(RealmResults<Event> events, OrderedCollectionChangeSet changeSet) {

                                // A fresh list on every change, so the adapter never shares a list
                                // with the pages of an earlier result.
                                fragments = new ArrayList<>();

                                // With no events the adapter is given the empty list, so no earlier
                                // pages remain shown.
                                if (events.isEmpty()) {
                                    pagerAdapter.setFragments(fragments);
                                    viewPager.setAdapter(pagerAdapter);
                                    dotsIndicator.setVisibility(View.INVISIBLE);
                                }
                                if (events.size() > 0) {

                                    // The adapter is set again after each card is added; after the
                                    // last pass it holds one card per event, in result order.
                                    for (Event event : events) {
                                        EventInfoFragment fragment = EventInfoFragment.newInstance(event.getId(), contextArgs);
                                        fragments.add(fragment);
                                        pagerAdapter.setFragments(fragments);
                                        viewPager.setAdapter(pagerAdapter);

                                        // The dots appear only when there are two or more pages.
                                        if (events.size() > 1) {
                                            dotsIndicator.setVisibility(View.VISIBLE);

                                            // Shrink dots and their spacing as the number of pages grows
                                            int size  = 12 / (events.size() / 8 + 1);
                                            // Integer math: size is 12 divided by one more than
                                            // the count over 8, with a floor of 2. For 2 events
                                            // 12/1 gives 12, for 20 events 12/3 gives 4, and for
                                            // 100 events 12/13 gives 0, raised to 2.
                                            size = size < 2 ? 2 : size;

                                            int margin = 4 / ((events.size() / 8) / 2 + 1);
                                            // Margin shrinks more slowly: 4 divided by one more
                                            // than half of the count over 8, with a floor of 1.
                                            // For 20 events 4/2 gives 2, and for 100 events 4/7
                                            // gives 0, raised to 1.
                                            margin = margin < 1 ? 1 : margin;

                                            dotsIndicator.configure(
                                                    size,
                                                    margin,
                                                    300,
                                                    0.5f);

                                            // Binds the indicator after the adapter is set, so the
                                            // dots follow the current page list.
                                            dotsIndicator.setViewPager(viewPager);
                                        } else {
                                            dotsIndicator.setVisibility(View.INVISIBLE);
                                        }
                                    }
                                }




                            }
                        });
                    }



                }
            });
        }
    }
}
