/*
 * Shows a Realm-backed list of events, filtered by the host activity's filter, search text and
 * one-off flag, and pages more events in from the server as the user scrolls. refreshEvents builds
 * an async query for the current scope and binds it to the adapter. A Realm change listener turns
 * each change set into adapter notifications and then calls onEventsChanged, which sets the footer
 * state. Network outcomes arrive as EventBus messages tagged with request names; they update
 * pageInfo, the list state and the empty or error panel through updateEmptyState. onLoadMore and
 * onRetry request the current or next page, and lastRequestedUrl keeps onLoadMore from asking for
 * the same URL twice in a row.
 */
package eu.quarivik.invisiblecity.eventlist;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityOptionsCompat;
import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.blankj.utilcode.util.ConvertUtils;

import eu.quarivik.invisiblecity.BaseActivity;
import eu.quarivik.invisiblecity.Main_Application;
import eu.quarivik.invisiblecity.R;
import eu.quarivik.invisiblecity.event.bus.BusEvent;
import eu.quarivik.invisiblecity.event.bus.EventBus;
import eu.quarivik.invisiblecity.event.bus.EventListener;
import eu.quarivik.invisiblecity.event.bus.EventSource;
import eu.quarivik.invisiblecity.event.bus.EventType;
import eu.quarivik.invisiblecity.event.bus.NotificationScope;
import eu.quarivik.invisiblecity.event.bus.Registration;
import eu.quarivik.invisiblecity.data.Event;
import eu.quarivik.invisiblecity.data.Venue;
import eu.quarivik.invisiblecity.filter.ListScope;
import eu.quarivik.invisiblecity.helpers.NetworkUtils2;
import eu.quarivik.invisiblecity.helpers.RealmUtils;
import eu.quarivik.invisiblecity.components.RequestManager;
import eu.quarivik.invisiblecity.model.request.PageInfo;
import eu.quarivik.invisiblecity.view.event.Activity_Event;

import io.realm.OrderedCollectionChangeSet;
import io.realm.OrderedRealmCollectionChangeListener;
import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.RealmResults;

import org.parceler.Parcels;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class EventListFragment extends Fragment implements EventListAdapter.ListCallbacks {

    /**
     * Opened in onCreateView and closed in onDestroyView; every query, and every buildEventsUrl
     * call, in this fragment runs against it.
     */
    private Realm realm;
    private BaseActivity activity;
    private EventListAdapter adapter;
    /**
     * Replaced on each refreshEvents call. Until the first call it is null, so the adapter in
     * onViewCreated starts without data.
     */
    private RealmResults<Event> events;
    private RealmResults<Venue> favorites;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    /**
     * Paging state from the last bus event that carried one. Null means no page has arrived since
     * the last refresh: onLoadMore then builds a first-page URL, and onEventsChanged keeps the
     * footer in state 3.
     */
    private PageInfo pageInfo;
    private SwipeRefreshLayout refreshLayout;
    private EventListener messageListener;
    /**
     * Set to this in onCreateView; the scroll listener and ToolbarAutoHideListener reach the host
     * activity through it.
     */
    EventListFragment fragment;

    private LinearLayout errorContainer;
    private TextView errorText;
    private ImageView footerImage;
    /**
     * The last URL this fragment asked for. onLoadMore skips a fetch whose URL equals it, and
     * RESTART, ERROR and TIMEOUT_ERROR reset it to "" so the same page can be requested again.
     */
    private String lastRequestedUrl = "";
    /** The activity asked for the first page of its new filters itself; cleared when that fails. */
    private boolean activityRequestedFirstPage;

    @Override
    public void onDestroyView() {
        // Results are closed before the Realm that owns them. The bus listener is then removed, so
        // later messages cannot touch views that are being torn down.
        RealmUtils.closeRealmResults(events);
        RealmUtils.closeRealmResults(favorites);
        RealmUtils.closeRealm(realm);
        EventBus.unregister(messageListener);
        // Drops the adapter's hold on the results before the adapter and the recycler binding are
        // released.
        adapter.setEvents(null);
        adapter = null;
        recyclerView.setAdapter(null);
        super.onDestroyView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view;

        view = inflater.inflate(R.layout.fragment_list, container, false);

        // Opened once per created view and closed in onDestroyView(), so every return path must leave it open
        // until then.
        realm = Realm.getDefaultInstance();
        fragment = this;
        messageListener = new EventListener() {
            @Override
            public void onEvent(BusEvent event) {
                // Messages that arrive while the activity is gone or finishing are ignored,
                // because every branch below touches views or the activity.
                if (getActivity() == null || getActivity().isFinishing())
                    return;
                if (event.getSource() == EventSource.Event) {
                    // A message that carries paging info replaces pageInfo before any
                    // type-specific handling, so the handlers below read the new page data.
                    if (event.getPageInfo() != null)
                        pageInfo = event.getPageInfo();
                    // RESTART passes isService=true, which makes updateEmptyState skip its "list
                    // has items, hide panel" branch even when old events are still shown.
                    if (event.getType() == EventType.RESTART) {
                        if (adapter != null) {
                            updateEmptyState(false, false, true);
                            adapter.setListState(2);
                            lastRequestedUrl = "";
                        }
                    }
                    if (event.getType() == EventType.REFRESH) {
                        // Only requests tagged with one of these four names are handled; messages
                        // with other tags are ignored by this fragment.
                        if (adapter != null && (event.getMessage().equals("LISTFRAGMENT") || event.getMessage().equals("BASEACTIVITY") || event.getMessage().equals("MAPFRAGMENT") || event.getMessage().equals("ACTIVITY_EVENT"))) {
                            // A first page of at most five items may not fill the screen, so the
                            // state is re-evaluated here and the next page is requested at once.
                            // Example: total_items 3 with a non-empty next URL leads to
                            // onLoadMore.
                            if (pageInfo.getTotal_items() <= 5) {
                                onEventsChanged(events);
                                if (pageInfo.getNext_page_url() != null && !pageInfo.getNext_page_url().equals("")) {
                                    onLoadMore();
                                }
                            }
                        }
                    }
                    if (event.getType() == EventType.ERROR) {
                        if (adapter != null && (event.getMessage().equals("LISTFRAGMENT") || event.getMessage().equals("BASEACTIVITY") || event.getMessage().equals("MAPFRAGMENT")|| event.getMessage().equals("ACTIVITY_EVENT"))) {
                            // Clearing the flag lets a later onLoadMore with a null pageInfo build
                            // the first-page URL itself.
                            activityRequestedFirstPage = false;
                            // With nothing loaded, the full-screen panel shows a retry prompt.
                            // With items already shown, only the footer switches to state 0, and
                            // the URL is reset so the failed page can be fetched again.
                            if (events.isEmpty()) {
                                updateEmptyState(true, false, false);
                                adapter.setListState(2);
                            } else {
                                adapter.setListState(0);
                                lastRequestedUrl = "";
                            }
                            refreshLayout.setRefreshing(false);
                        }
                    }
                    if (event.getType() == EventType.TIMEOUT_ERROR) {
                        if (adapter != null && (event.getMessage().equals("LISTFRAGMENT") || event.getMessage().equals("BASEACTIVITY") || event.getMessage().equals("MAPFRAGMENT") || event.getMessage().equals("ACTIVITY_EVENT"))) {
                            activityRequestedFirstPage = false;
                            // Same flow as ERROR, but the panel uses the weak-connection text and
                            // the footer uses state 1.
                            if (events.isEmpty()) {
                                updateEmptyState(true, true, false);
                                adapter.setListState(2);
                            } else {
                                adapter.setListState(1);
                                lastRequestedUrl = "";
                            }
                            refreshLayout.setRefreshing(false);
                        }
                    }
                }
            }
        };
        // Unregistered in onDestroyView(); a second onCreateView without onDestroyView() would register a second listener.
        EventBus.register(messageListener, new Registration(this, Arrays.asList(NotificationScope.Generic, NotificationScope.Specific)));

        // The host must be a BaseActivity: filter, search text, one-off flag and toolbar control
        // all come from it.
        activity = (BaseActivity)fragment.getActivity();
        recyclerView = (RecyclerView)view.findViewById(R.id.fragment_main_list);
        layoutManager = new LinearLayoutManager(fragment.getActivity(), LinearLayoutManager.VERTICAL, false);
        errorContainer = (LinearLayout) view.findViewById(R.id.fragment_main_list_error_texts_container);
        footerImage = (ImageView) view.findViewById(R.id.fragment_main_list_event_footer_image);
        errorText = (TextView) view.findViewById(R.id.fragment_main_list_error_texts);
        refreshLayout = (SwipeRefreshLayout)view.findViewById(R.id.fragment_main_list_refresh);
        refreshLayout.setColorSchemeResources(R.color.not_saved_green, R.color.not_saved_green, R.color.not_saved_green);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        adapter = new EventListAdapter(fragment, layoutManager, events);

        // A zero change duration makes notifyItemRangeChanged redraw rows without the default
        // change animation.
        recyclerView.getItemAnimator().setChangeDuration(0L);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        // Removing earlier scroll listeners first keeps a single toolbar auto-hide listener on the
        // list.
        recyclerView.clearOnScrollListeners();
        recyclerView.addOnScrollListener(new ToolbarAutoHideListener(this, fragment));
        recyclerView.requestDisallowInterceptTouchEvent(true);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh resets paging, prunes old events and broadcasts RESTART, which
                // this fragment's own listener also receives. It then cancels in-flight
                // LISTFRAGMENT requests and calls buildEventsUrl with the current filters.
                pageInfo = null;
                Event.cleanupOldEvents();
                EventBus.post(new BusEvent(EventSource.Event, EventType.RESTART, null, "LISTFRAGMENT", null));
                RequestManager.getInstance(getActivity().getApplicationContext()).cancelByTag("LISTFRAGMENT");
                Event.buildEventsUrl(getActivity().getApplicationContext(), realm, "LISTFRAGMENT", Main_Application.cityId, activity.getFilter(), activity.getSearchText(), activity.isOneOffChecked());
            }
        });

        // Runs after the adapter exists, so the new results are handed to it through setEvents.
        refreshEvents();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public void refreshEvents() {
        // Returns early before onCreateView has set the activity and recycler, and once the
        // activity is finishing.
        if (activity == null || activity.isFinishing() || recyclerView == null)
            return;

        pageInfo = null;
        RealmQuery<Event> events_query;

        if (events != null)
            events.removeAllChangeListeners();

        // ALL scope lists favourite events that carry the GLOBAL_EVENT context and allows
        // pull-to-refresh. Any other scope lists events with a reminder set and turns
        // pull-to-refresh off.
        if (Main_Application.mode == ListScope.ALL) {
            events_query = Event.queryEvents(realm, Main_Application.cityId, activity.getFilter(), activity.getSearchText(), activity.isOneOffChecked());
            events_query.equalTo("favorite", true);
            events_query.contains("contexts", Event.ContextType.GLOBAL_EVENT.name());
            events_query.sort(Event.sortFields(), Event.sortOrders());
            // findAllAsync returns unloaded results at once; the data arrives later through the
            // change listener, first with state INITIAL.
            events = events_query.findAllAsync();

            if (adapter != null)
                adapter.setEvents(events);
            if (refreshLayout != null)
                refreshLayout.setEnabled(true);
        } else {
            events_query = Event.queryEvents(realm, Main_Application.cityId, activity.getFilter(), activity.getSearchText(), activity.isOneOffChecked());
            events_query.equalTo("reminderSet", true);
            events_query.sort(Event.sortFields(), Event.sortOrders());
            events = events_query.findAllAsync();

            if (adapter != null)
                adapter.setEvents(events);
            if (refreshLayout != null)
                refreshLayout.setEnabled(false);
        }

        // Runs against the new results, which may not be loaded yet, so the panel can show the
        // loading text in ALL scope.
        updateEmptyState(false, false, false);

        // With the FOLLOWED filter, the list depends on favourite venues, so a query on those
        // venues is watched too. Each refresh removes the previous venue listener before adding a
        // new one.
        if (activity.getFilter() == Event.TimeFilter.FOLLOWED) {
            if (favorites != null)
                favorites.removeAllChangeListeners();

            RealmQuery<Venue> venues_query = realm.where(Venue.class);
            venues_query.equalTo("favorite", true);
            favorites = venues_query.findAllAsync();
            favorites.addChangeListener(new OrderedRealmCollectionChangeListener<RealmResults<Venue>>() {
                @Override
                public void onChange(RealmResults<Venue> element, OrderedCollectionChangeSet changeSet) {
                    // Once the filter is no longer FOLLOWED, the first venue change removes this
                    // listener instead of reloading.
                    if (activity.getFilter() == Event.TimeFilter.FOLLOWED) {
                        // Only insertions or deletions of favourite venues trigger a reload; edits
                        // to a venue that stays favourite do not.
                        if (changeSet != null && (changeSet.getDeletions().length > 0 || changeSet.getInsertions().length > 0)) {
                            // In ALL scope the server list is restarted the same way as
                            // pull-to-refresh, and only then is the local query rebuilt.
                            if (Main_Application.mode == ListScope.ALL) {
                                Event.cleanupOldEvents();
                                EventBus.post(new BusEvent(eu.quarivik.invisiblecity.event.bus.EventSource.Event, EventType.RESTART, null, "LISTFRAGMENT", null));
                                RequestManager.getInstance(activity.getApplicationContext()).cancelByTag("LISTFRAGMENT");
                                Event.buildEventsUrl(activity.getApplicationContext(), realm, "LISTFRAGMENT", Main_Application.cityId, activity.getFilter(), activity.getSearchText(), activity.isOneOffChecked());
                            }

                            refreshEvents();
                        }
                    } else if (favorites != null)
                        favorites.removeAllChangeListeners();
                }
            });
        }

        if (events != null)
            events.removeAllChangeListeners();

        events.addChangeListener(new OrderedRealmCollectionChangeListener<RealmResults<Event>>() {
            @Override
            public void onChange(RealmResults<Event> elements, OrderedCollectionChangeSet changeSet) {
                // With two or fewer items the list may not scroll past the 40dp threshold the
                // scroll listener needs to bring the toolbar back, so it is shown here.
                if (elements.size() <= 2 && activity != null && !activity.isFinishing())
                    activity.showToolbar();

                if (adapter != null) {
                    // Both INITIAL branches do the same work: a full rebind, with onEventsChanged
                    // first choosing the footer and panel state.
                    if (changeSet.getState() == OrderedCollectionChangeSet.State.INITIAL && elements.isEmpty() && elements.isLoaded()) {
                        onEventsChanged(elements);
                        adapter.notifyDataSetChanged();
                        return;
                    }

                    if (changeSet.getState() == OrderedCollectionChangeSet.State.INITIAL) {
                        onEventsChanged(elements);
                        adapter.notifyDataSetChanged();
                        return;
                    }

                    // Positions are shifted by one row; removals run from the last range backwards
                    OrderedCollectionChangeSet.Range[] deletions = changeSet.getDeletionRanges();
                    // Reverse order keeps each range's index valid. With deletions at 2 (length 3)
                    // and 7 (length 1), row 8 goes first and then rows 3 to 5. Going forward,
                    // removing 3 to 5 first would move old row 8 up to 5.
                    for (int i = deletions.length - 1; i >= 0; i--) {
                        OrderedCollectionChangeSet.Range r = deletions[i];
                        adapter.notifyItemRangeRemoved((r.startIndex + 1), r.length);
                    }

                    // Insertion ranges use post-change indices, so they are applied in ascending
                    // order after every removal.
                    for (OrderedCollectionChangeSet.Range r : changeSet.getInsertionRanges()) {
                        adapter.notifyItemRangeInserted(r.startIndex + 1, r.length);
                    }

                    for (OrderedCollectionChangeSet.Range r : changeSet.getChangeRanges()) {
                        adapter.notifyItemRangeChanged(r.startIndex + 1, r.length);
                    }

                    // Called after the notifications, so the footer state reflects the new size.
                    onEventsChanged(elements);
                }
            }
        });
    }

    @Override
    public void onRetry() {
        // Without paging info, retry does nothing. Unlike onLoadMore, it does not compare against
        // lastRequestedUrl, so the same next-page URL is sent again.
        if (pageInfo != null) {
            adapter.setListState(3);

            if (pageInfo.getNext_page_url() != null) {
                lastRequestedUrl = pageInfo.getNext_page_url();

                Event.fetchEventsFromUrl(getContext(), pageInfo.getNext_page_url(), "LISTFRAGMENT");
            }
        }
    }

    /**
     * Both scopes rebuild the same way; forced means the activity asks for the first page itself.
     */
    public void onFilterChanged(ListScope scope, boolean forced) {
        // While forced is true and pageInfo is null, onLoadMore leaves the first request to the
        // activity; ERROR and TIMEOUT_ERROR clear the flag. Both scope branches call the same
        // refresh.
        activityRequestedFirstPage = forced;
        if (scope == ListScope.ALL)
            refreshEvents();
        else
            refreshEvents();
    }

    @Override
    public void onEventSelected(Event event) {
        Intent intent = new Intent(getActivity(), Activity_Event.class);
        // The event id is stored under the current scope's name as the key, plus the filter,
        // search text and one-off flag.
        intent.putExtra(Main_Application.mode.toString(), event.getId());
        intent.putExtra("DATE_CODE", activity.getFilter());
        intent.putExtra("SEARCH_CODE", activity.getSearchText());
        intent.putExtra("ISONEOFF_CODE", activity.isOneOffChecked());

        // The FOLLOWED filter passes the id as EVENT_OBJECT. Every other filter passes EVENT_ID
        // together with the wrapped pageInfo.
        if (activity.getFilter() == Event.TimeFilter.FOLLOWED) {
            intent.putExtra("EVENT_OBJECT", event.getId());
        } else {
            intent.putExtra("EVENT_ID", event.getId());
            intent.putExtra("PAGEINFO_OBJECT", Parcels.wrap(PageInfo.class, pageInfo));
        }

        // On API 21+, the status bar background is shared in a scene transition. An
        // IllegalArgumentException while building or starting it falls back to a plain start.
        if (Build.VERSION.SDK_INT >= 21) {
            try {
                List<Pair<View, String>> transitions = new ArrayList<>();
                View statusBar = getActivity().findViewById(android.R.id.statusBarBackground);

                transitions.add(Pair.create(statusBar, "android:status:background"));
                Pair<View, String>[] sharedTransitions = transitions.toArray(new Pair[transitions.size()]);

                ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity(), sharedTransitions);
                startActivity(intent, options.toBundle());
            } catch (IllegalArgumentException ex) {
                startActivity(intent);
            }
        } else {
            startActivity(intent);
        }
    }

    @Override
    public void onLoadMore() {
        if (pageInfo != null) {
            // No more pages means a null next URL while items exist, or an empty next URL: the
            // footer goes to state 4. An empty list with a null next URL falls through, so the
            // current page is fetched again.
            if ((!events.isEmpty() && pageInfo.getNext_page_url() == null) || (pageInfo.getNext_page_url() != null && pageInfo.getNext_page_url().equals(""))) {
                adapter.setListState(4);
            } else if (NetworkUtils2.isOnline(getContext())) {
                // An empty list re-requests the current page and an item-filled list requests the
                // next one. Each request is skipped when its URL equals lastRequestedUrl. Example:
                // next "p2" after "p2" was requested sets state 3 but sends nothing.
                if (events.isEmpty()) {
                    updateEmptyState(false, false, false);

                    if (!lastRequestedUrl.equals(pageInfo.getCurrent_page_url())) {
                        lastRequestedUrl = pageInfo.getCurrent_page_url();

                        Event.fetchEventsFromUrl(getContext(), pageInfo.getCurrent_page_url(), "LISTFRAGMENT");
                    }
                } else {
                    adapter.setListState(3);

                    if (!lastRequestedUrl.equals(pageInfo.getNext_page_url())) {
                        lastRequestedUrl = pageInfo.getNext_page_url();

                        Event.fetchEventsFromUrl(getContext(), pageInfo.getNext_page_url(), "LISTFRAGMENT");
                    }
                }
            } else
                adapter.setListState(0);
        } else if (!activityRequestedFirstPage)
            lastRequestedUrl = Event.buildEventsUrl(activity.getApplicationContext(), realm, "LISTFRAGMENT", Main_Application.cityId, activity.getFilter(), activity.getSearchText().toString(), activity.isOneOffChecked());
    }

    /**
     * Measures the toolbar stack once after layout and hides or shows the toolbar after 40dp of
     * scrolling in one direction. Subclasses decide how slideToolbar moves it.
     */
    abstract class AutoHideScrollListener extends RecyclerView.OnScrollListener {
        private int toolbarOffset;
        /**
         * Signed distance scrolled in the current direction; it restarts from zero whenever the
         * direction flips.
         */
        private int scrolledDistance = 0;

        public AutoHideScrollListener(EventListFragment fragment) {
            fragment.getActivity().findViewById(R.id.toolbar_layout_container).getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    int toolbarContainerHeight = fragment.getActivity().findViewById(R.id.toolbar_layout_container).getMeasuredHeight();
                    int toolbarHeight = fragment.getActivity().findViewById(R.id.base_activity_toolbar_separator).getMeasuredHeight();
                    int calendarHeight = fragment.getActivity().findViewById(R.id.base_toolbar_oneoff_container).getMeasuredHeight();
                    int shadowHeight = ConvertUtils.dp2px(7);

                    // Example at density 3: heights 168, 3 and 120 plus a 21px shadow give 312.
                    // The refresh spinner then travels from 252 (minus 60px) to 522 (plus 210px).
                    toolbarOffset = toolbarContainerHeight + toolbarHeight + calendarHeight + shadowHeight;
                    ((BaseActivity)fragment.getActivity()).setScrollOffset(toolbarOffset);
                    refreshLayout.setProgressViewOffset(false, toolbarOffset - ConvertUtils.dp2px(20), toolbarOffset  + ConvertUtils.dp2px(70));

                    // Removed after the first layout pass, so the offset is measured only once.
                    fragment.getActivity().findViewById(R.id.toolbar_layout_container).getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);

            // A dy of 0 takes the else branch and resets a positive distance. Example at density 2
            // (80px threshold): down 30, 30, 30 reaches 90 and hides a visible toolbar.
            if (dy > 0) {
                if (scrolledDistance <= 0)
                    scrolledDistance = 0;
                scrolledDistance += dy;
            } else {
                if (scrolledDistance > 0)
                    scrolledDistance = 0;
                scrolledDistance += dy;
            }

            if (scrolledDistance > ConvertUtils.dp2px(40) && dy > 0 && ((BaseActivity)fragment.getActivity()).isToolbarVisible()) {
                // The second argument 1 selects the toolbar case in ToolbarAutoHideListener.
                slideToolbar(-toolbarOffset, 1);
            }

            if (scrolledDistance < -ConvertUtils.dp2px(40) && dy < 0 && !((BaseActivity)fragment.getActivity()).isToolbarVisible()) {
                slideToolbar(0, 1);
            }
        }

        public abstract void slideToolbar(int translation, int view);
    }

    /**
     * Chooses the footer state from list contents and paging info. Known-empty lists (no next
     * page) show the no-events panel with state 2. Empty lists still loading get 3 when there is
     * no paging info and 2 otherwise.
     */
    public void onEventsChanged(RealmResults<Event> events) {
        updateEmptyState(false, false, false);

        if (events.isEmpty()) {
            if (pageInfo != null && (pageInfo.getNext_page_url() == null || (pageInfo.getNext_page_url() != null && pageInfo.getNext_page_url().equals("")))) {
                updateEmptyState(true, false, false);
                refreshLayout.setRefreshing(false);
                adapter.setListState(2);
            } else {
                updateEmptyState(false, false, false);

                if (pageInfo == null) adapter.setListState(3);
                else adapter.setListState(2);
            }
        } else {
            if (pageInfo != null) {
                // The condition reduces to a non-null, non-empty next URL; with pageInfo null the
                // footer state is left as it was.
                if ((pageInfo.getNext_page_url() != null) && (pageInfo.getNext_page_url() != null && !pageInfo.getNext_page_url().equals(""))) {
                    adapter.setListState(3);
                } else {
                    adapter.setListState(4);
                }
            }

            // The refresh spinner stops only when items exist or the list is known to be empty.
            refreshLayout.setRefreshing(false);
        }
    }

    public void updateEmptyState(boolean hasErrorToShow, boolean isTimeoutError, boolean isService) {
        // Does nothing while detached, since getString and the views need an attached fragment.
        if (isAdded()) {
            // Items present and not a service reset: the panel is hidden. A CUSTOM filter with
            // neither start nor end instead asks the user to pick a date.
            if (!events.isEmpty() && !isService) {
                errorContainer.setVisibility(View.GONE);
            } else if (activity.getFilter() == Event.TimeFilter.CUSTOM && activity.getFilter().getEnd() == null && activity.getFilter().getStart() == null) {
                errorText.setText(getString(R.string.filter_choose_date));
                footerImage.setVisibility(View.GONE);
                errorContainer.setVisibility(View.VISIBLE);
            } else {
                if (Main_Application.mode == ListScope.ALL) {
                    footerImage.setVisibility(View.GONE);
                    errorContainer.setVisibility(View.VISIBLE);

                    // Online with no error shows the loading text. Offline without an error leaves
                    // the panel visible but keeps its previous text.
                    if (NetworkUtils2.isOnline(getContext())) {
                        if (hasErrorToShow) {
                            // Every retry image calls onLoadMore only when the scope is still ALL
                            // and the device is online at tap time.
                            if (isTimeoutError) {
                                footerImage.setVisibility(View.VISIBLE);
                                errorText.setText(activity.getString(R.string.generic_check_internet_weak_connection));
                                footerImage.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        if (Main_Application.mode == ListScope.ALL && NetworkUtils2.isOnline(getContext())) {
                                            onLoadMore();
                                        }
                                    }
                                });
                            } else {
                                if (pageInfo != null) {
                                    // This reduces to a next URL that is non-null and non-empty:
                                    // more pages exist, so retry is offered instead of the
                                    // no-events message.
                                    if (pageInfo.getNext_page_url() != null && (pageInfo.getNext_page_url() == null || (!pageInfo.getNext_page_url().equals("")))) {
                                        footerImage.setVisibility(View.VISIBLE);
                                        errorText.setText(activity.getString(R.string.generic_positive_action_retry));
                                        footerImage.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                if (Main_Application.mode == ListScope.ALL && NetworkUtils2.isOnline(getContext())) {
                                                    onLoadMore();
                                                }
                                            }
                                        });
                                    } else {
                                        // An empty search gets the plain no-events message;
                                        // otherwise the search variant is used. Both embed a mail
                                        // link.
                                        if (activity.getSearchText().equals("")) {
                                            // The flag-taking fromHtml overload exists from API
                                            // 24; older devices use the single-argument form.
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                                errorText.setText(Html.fromHtml(getString(R.string.empty_no_events_format, "<a href=\"mailto:contact@app.example\">" + getString(R.string.empty_no_events_link) + "</a>"), Html.FROM_HTML_MODE_LEGACY));
                                            } else {
                                                errorText.setText(Html.fromHtml(getString(R.string.empty_no_events_format, "<a href=\"mailto:contact@app.example\">" + getString(R.string.empty_no_events_link) + "</a>")));
                                            }
                                        } else {
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                                errorText.setText(Html.fromHtml(getString(R.string.empty_no_events_with_search_format, "<a href=\"mailto:contact@app.example\">" + getString(R.string.empty_no_events_link) + "</a>"), Html.FROM_HTML_MODE_LEGACY));
                                            } else {
                                                errorText.setText(Html.fromHtml(getString(R.string.empty_no_events_with_search_format, "<a href=\"mailto:contact@app.example\">" + getString(R.string.empty_no_events_link) + "</a>")));
                                            }
                                        }

                                        // Without LinkMovementMethod the mail link in the text
                                        // would not respond to taps.
                                        errorText.setMovementMethod(LinkMovementMethod.getInstance());
                                    }
                                } else {
                                    // An error before any page arrived offers a plain retry.
                                    footerImage.setVisibility(View.VISIBLE);
                                    errorText.setText(activity.getString(R.string.generic_positive_action_retry));
                                    footerImage.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            if (Main_Application.mode == ListScope.ALL && NetworkUtils2.isOnline(getContext())) {
                                                onLoadMore();
                                            }
                                        }
                                    });
                                }
                            }
                        } else {
                            errorText.setText(getString(R.string.action_loading_culture));
                        }
                    } else {
                        if (hasErrorToShow) {
                            footerImage.setVisibility(View.VISIBLE);
                            errorText.setText(activity.getString(R.string.generic_check_internet_retry));
                            footerImage.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    if (Main_Application.mode == ListScope.ALL && NetworkUtils2.isOnline(getContext())) {
                                        onLoadMore();
                                    }
                                }
                            });
                        }
                    }
                } else {
                    // Non-ALL scopes show one of two fixed messages chosen by connectivity, with
                    // no retry image.
                    errorContainer.setVisibility(View.VISIBLE);

                    if (NetworkUtils2.isOnline(getContext())) {
                        errorText.setText(getString(R.string.empty_visible_events));
                    } else {
                        errorText.setText(getString(R.string.empty_events_no_visible));
                    }
                }
            }
        }
    }
}
