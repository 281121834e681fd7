/*
 * Shows one event, or a horizontally paged list of events, read from the local Realm store and
 * kept current by Realm change listeners, with a bottom bar for reminder, calendar, call and share
 * actions. loadEventFromIntent starts an async lookup for the event named in the intent.
 * loadEventFromRealm waits for that lookup, setupList builds the list query, and observeResults
 * creates the adapter on the first result and forwards later changes to it. The fields event,
 * events, venue and currentHolder track the page on screen and are rewritten by the scroll
 * listener and by the change listeners. Next pages and missing venues are fetched over the
 * network, and the replies arrive through the bus listener, which calls back into loadNextPage and
 * loadVenue. releaseResources runs before a new intent is loaded and on destroy, dropping
 * listeners, the bus registration and the Realm instance.
 */
package eu.quarivik.invisiblecity.view.event;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.PagerSnapHelper;

import com.blankj.utilcode.util.ScreenUtils;

import eu.quarivik.invisiblecity.BaseActivity;
import eu.quarivik.invisiblecity.Main_Application;
import eu.quarivik.invisiblecity.R;
import eu.quarivik.invisiblecity.data.Event;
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
import eu.quarivik.invisiblecity.helpers.ViewAnimations;
import eu.quarivik.invisiblecity.dialog.DialogFactory;
import eu.quarivik.invisiblecity.model.request.PageInfo;

import io.realm.ObjectChangeSet;
import io.realm.OrderedCollectionChangeSet;
import io.realm.OrderedRealmCollectionChangeListener;
import io.realm.RealmQuery;
import io.realm.Realm;
import io.realm.RealmResults;

import org.parceler.Parcels;

import java.util.Arrays;

public class Activity_Event extends AppCompatActivity implements EventDetailAdapter.RetryListener {
    /**
     * Used both as the log tag and as the message tag passed to network fetches. The bus listener
     * acts on replies whose message equals it, so changing the value changes which bus events this
     * screen picks up.
     */
    private final String EVENT = "ACTIVITY_EVENT";

    /**
     * Opened only when the intent carries a scope key. Every query here runs on it, and
     * releaseResources closes it.
     */
    private Realm realm;
    /**
     * Created and registered at the end of each loadEventFromIntent and unregistered in
     * releaseResources, so each new intent gets a fresh registration.
     */
    private EventListener busListener;

    /**
     * Holds this, so anonymous listeners can pass the activity without writing
     * Activity_Event.this.
     */
    private Activity_Event activity;
    /**
     * The event on screen. It starts as the async lookup from the intent and is later replaced by
     * the page the list settles on or by the change listener's pick. It is null while the footer
     * page is shown.
     */
    private Event event;
    /**
     * Live results backing the adapter: a one-item query by id in first-view mode, or a filtered
     * and sorted query in full-list mode.
     */
    private RealmResults<Event> events;
    /**
     * Venue of the shown event, looked up by the event's venue id in loadVenue.
     */
    private Venue venue;

    private RecyclerView recyclerView;
    private EventDetailAdapter adapter;
    private LinearLayoutManager layoutManager;

    private FrameLayout backButtonContainer;
    private ImageView backButtonIcon;

    private LinearLayout bottomContainer;
    private FrameLayout calendarButton;
    private ImageView callIcon;
    private FrameLayout callButton;
    private ImageView calendarIcon;
    private FrameLayout shareButton;
    private ImageView shareIcon;
    private FrameLayout lanternButton;
    private ImageView lanternIcon;
    private TextView titleView;

    /**
     * Paging state. In full-list mode it is read from the intent, and any bus event from the Event
     * source that carries page info replaces it.
     */
    private PageInfo pageInfo;

    /**
     * Last page URL requested. loadNextPage skips the fetch when the next page URL equals it, and
     * an error with loaded events resets it to empty so the same URL can be requested again.
     */
    private String pageUrl = "";

    /**
     * View holder of the page on screen, whose follow button loadVenue binds. It is set after
     * layout or when scrolling settles, and cleared on the footer page.
     */
    private EventDetailViewHolder currentHolder;

    /**
     * Returned by the layout manager's canScrollHorizontally, so horizontal swiping works only
     * while this is true.
     */
    private boolean canScroll = false;
    /**
     * Signed sum of dx in pixels since the scroll state was last idle. onScrolled compares it
     * against the screen width to stop a gesture.
     */
    private int scrollOffset = 0;
    /**
     * False from the start of a flashlight animation until the reminder toggle has run, so taps
     * during that time are ignored.
     */
    private boolean canAnimate = true;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with ViewPump, so view inflation for this activity goes through
        // its interceptors.
        super.attachBaseContext(io.github.inflationx.viewpump.ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event);
        Log.i(EVENT, "create");
        activity = this;

        // Must run before loadEventFromIntent, because loading ends in showEventDetails and
        // loadVenue, which write to these views.
        initViews();

        // Google Maps services are initialized here, before the adapter is created on the first
        // Realm result and starts binding pages.
        com.google.android.gms.maps.MapsInitializer.initialize(this);

        recyclerView = findViewById(R.id.activity_detail_event_list);
        // The snap helper makes each fling settle on one whole page, turning the horizontal list
        // into a pager.
        PagerSnapHelper snapHelper = new PagerSnapHelper();
        snapHelper.attachToRecyclerView(recyclerView);

        // Horizontal list whose swiping is gated by canScroll. canScroll starts false, so the list
        // cannot be swiped until full-list setup or an idle scroll state sets it to true.
        layoutManager = new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false) {
            @Override
            public boolean canScrollHorizontally() {
                return canScroll;
            }
        };

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        // Add and change animations take zero time, so pages inserted or refreshed by Realm change
        // notifications appear at once.
        recyclerView.getItemAnimator().setAddDuration(0L);
        recyclerView.getItemAnimator().setChangeDuration(0L);

        loadEventFromIntent();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Realm and bus listeners registered by this activity are dropped before the superclass
        // tears the activity down.
        releaseResources();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        Intent mainIntent = new Intent(getApplicationContext(), BaseActivity.class);

        mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // When this activity is the only one in its task, back finishes every activity of the
        // affinity and starts BaseActivity in a new, cleared task. Otherwise back behaves as
        // usual.
        if (activity.isTaskRoot()) {
            activity.finishAffinity();
            startActivity(mainIntent);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.i(EVENT, "on new intent");
        // The old event's listeners, bus registration and Realm are dropped first, because
        // loadEventFromIntent reads the new intent, opens a new Realm and registers a new
        // listener.
        releaseResources();
        setIntent(intent);
        loadEventFromIntent();
    }

    public void initViews() {
        backButtonContainer = findViewById(R.id.activity_detail_event_back_button_container);
        backButtonIcon = findViewById(R.id.activity_detail_event_back_button_icon);
        // Same task-root handling as onBackPressed, but a non-root exit uses
        // supportFinishAfterTransition, so a shared element transition can play in reverse.
        backButtonContainer.setOnClickListener(v -> {
            Intent mainIntent = new Intent(getApplicationContext(), BaseActivity.class);

            mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

            if (activity.isTaskRoot()) {
                activity.finishAffinity();
                startActivity(mainIntent);
            } else {
                supportFinishAfterTransition();
            }
        });

        bottomContainer = findViewById(R.id.activity_event_bottom_container);

        lanternButton = findViewById(R.id.activity_event_lantern_button);
        calendarButton = findViewById(R.id.activity_event_calendar_button);
        callButton = findViewById(R.id.activity_event_call_button);
        shareButton = findViewById(R.id.activity_event_share_button);

        titleView = findViewById(R.id.activity_detail_event_title);

        lanternIcon = findViewById(R.id.activity_event_lantern_button_icon);
        calendarIcon = findViewById(R.id.activity_event_calendar_button_icon);
        callIcon = findViewById(R.id.activity_event_call_button_icon);
        shareIcon = findViewById(R.id.activity_event_share_button_icon);
    }

    public void loadEventFromIntent() {
        Log.i(EVENT, "entering event");
        String intentExtra;
        // Used only by the saved scope, to limit the lookup to events that have a reminder set.
        Boolean isFavorite = true;
        if (getIntent() != null && getIntent().getExtras() != null) {
            // The scope key both selects the list and holds the event id as an int. With EVENT_ID
            // present the list opens in full-list mode (false is passed). With EVENT_OBJECT
            // present it opens as a single page (true is passed).
            if (getIntent().getExtras().containsKey(ListScope.SAVED.toString())) {
                realm = Realm.getDefaultInstance();
                if (getIntent().getExtras().containsKey("EVENT_ID")) {
                    intentExtra = ListScope.SAVED.toString();
                    RealmQuery<Event> tempResults = realm.where(Event.class);
                    tempResults.equalTo("reminderSet", isFavorite);
                    tempResults.equalTo("id", getIntent().getExtras().getInt(intentExtra));
                    // findFirstAsync returns at once with an object that is filled in later, so
                    // the real setup starts inside loadEventFromRealm's change listener.
                    event = tempResults.findFirstAsync();
                    loadEventFromRealm(false);
                } else if (getIntent().getExtras().containsKey("EVENT_OBJECT")) {
                    intentExtra = ListScope.SAVED.toString();
                    RealmQuery<Event> tempResults = realm.where(Event.class);
                    tempResults.equalTo("reminderSet", isFavorite);
                    tempResults.equalTo("id", getIntent().getExtras().getInt(intentExtra));
                    event = tempResults.findFirstAsync();
                    loadEventFromRealm(true);
                }
            } else if (getIntent().getExtras().containsKey(ListScope.ALL.toString())) {
                realm = Realm.getDefaultInstance();
                if (getIntent().getExtras().containsKey("EVENT_ID")) {
                    intentExtra = ListScope.ALL.toString();
                    RealmQuery<Event> tempResults = realm.where(Event.class);
                    tempResults.equalTo("id", getIntent().getExtras().getInt(intentExtra));
                    event = tempResults.findFirstAsync();
                    loadEventFromRealm(false);
                } else if (getIntent().getExtras().containsKey("EVENT_OBJECT")) {
                    intentExtra = ListScope.ALL.toString();
                    RealmQuery<Event> tempResults = realm.where(Event.class);
                    tempResults.equalTo("id", getIntent().getExtras().getInt(intentExtra));
                    event = tempResults.findFirstAsync();
                    loadEventFromRealm(true);
                } else if (getIntent().getExtras().containsKey("EVENT_PUSH_ID")) {
                    Log.i(EVENT, "entering push event");
                    intentExtra = "EVENT_PUSH_ID";
                    RealmQuery<Event> tempResults = realm.where(Event.class);
                    tempResults.equalTo("id", getIntent().getExtras().getInt(intentExtra));
                    event = tempResults.findFirstAsync();
                    loadEventFromRealm(true);
                }
            } else {
                // With neither scope key, no Realm is opened and no lookup starts; only the error
                // dialog shows.
                showErrorDialog();
            }
        } else {
            showErrorDialog();
        }
        // The bus listener is built and registered on every path, including those that showed the
        // error dialog.
        busListener = new EventListener() {

            @Override
            public void onEvent(BusEvent event) {
                // Bus events that arrive while the activity is finishing are dropped.
                if (!isFinishing()) {
                    if (event.getSource() == EventSource.Event) {
                        if (event.getPageInfo() != null) {
                            pageInfo = event.getPageInfo();
                        }
                        // A REFRESH sent from this screen, or tagged by the main activity, map or
                        // list, requests the next page when the total item count is at most two
                        // and a non-empty next page URL exists.
                        if (event.getType() == EventType.REFRESH && adapter != null && (event.getMessage().equals(EVENT) ||
                                event.getMessage().equals("BASEACTIVITY") || event.getMessage().equals("MAPFRAGMENT") ||
                                event.getMessage().equals("LISTFRAGMENT")) && pageInfo.getTotal_items() <= 2 &&
                                pageInfo.getNext_page_url() != null && !pageInfo.getNext_page_url().equals("")) {
                            loadNextPage();
                        }

                        // Error event delivered
                        if ((event.getType() == EventType.ERROR || event.getType() == EventType.TIMEOUT_ERROR) && adapter != null && (event.getMessage().equals(EVENT) ||
                                event.getMessage().equals("BASEACTIVITY") || event.getMessage().equals("MAPFRAGMENT") ||
                                event.getMessage().equals("LISTFRAGMENT"))) {
                            // An error with no loaded events sets load state 2. With events
                            // loaded, ERROR sets 0 and TIMEOUT_ERROR sets 1, and pageUrl is
                            // cleared so loadNextPage no longer treats the failed URL as already
                            // requested.
                            if (events.isEmpty()) {
                                adapter.setLoadState(2);
                            } else {
                                if (event.getType() == EventType.ERROR) {
                                    adapter.setLoadState(0);
                                } else {
                                    adapter.setLoadState(1);
                                }
                                pageUrl = "";
                            }
                        }
                    } else if (event.getSource() == EventSource.Venue && event.getMessage().equals(EVENT)) {
                        // A venue reply tagged for this screen means fetchVenue has stored the
                        // venue, so the lookup runs again for the shown event. The qualified name
                        // is needed because the listener parameter called event hides the field.
                        loadVenue(Activity_Event.this.event);
                    }
                }
            }
        };
        // Registered for both the generic and the specific notification scope.
        EventBus.register(busListener, new Registration(this, Arrays.asList(NotificationScope.Generic, NotificationScope.Specific)));
    }

    public void releaseResources() {
        // Change listeners are removed while their objects are still usable, before closeRealm
        // runs. Setting adapter to null makes the adapter-guarded branches in the bus listener
        // skip any later callback.
        if (event != null) {
            event.removeAllChangeListeners();
        }
        if (events != null) {
            events.removeAllChangeListeners();
        }
        if (recyclerView != null) {
            recyclerView.clearOnScrollListeners();
        }
        RealmUtils.closeRealm(realm);
        EventBus.unregister(busListener);
        adapter = null;
        if (recyclerView != null) {
            recyclerView.setAdapter(null);
        }
    }

    /**
     * withSetup becomes setupList's isFirstView: true for single-page intents, false for the paged
     * list.
     */
    public void loadEventFromRealm(boolean withSetup) {
        if (event != null) {
            // Old listeners are removed first, so the object carries only one listener even when
            // this runs again for a new intent.
            event.removeAllChangeListeners();
            event.addChangeListener((Event changedEvent, ObjectChangeSet changeSet) -> {
                if (changedEvent.isValid()) {
                    // A null change set leads to building the list. A non-null change set, which
                    // carries field changes, refreshes the bar and the venue for the changed
                    // object.
                    if (changeSet == null) {
                        setupList(withSetup);
                    } else if (changeSet != null) {
                        showEventDetails(changedEvent);
                        loadVenue(changedEvent);
                    }
                } else {
                    // An object that is no longer valid, such as one deleted from Realm, shows the
                    // error dialog instead.
                    showErrorDialog();
                }
            });
        }
    }

    public void setupList(boolean isFirstView) {
        // First-view mode: the list holds only this event, queried by id, with swiping and
        // over-scroll glow turned off.
        if (isFirstView) {
            canScroll = false;
            recyclerView.setOverScrollMode(View.OVER_SCROLL_NEVER);

            if (getIntent().getExtras().containsKey(ListScope.SAVED.toString())) {
                if (event != null) {
                    RealmQuery<Event> tmp = realm.where(Event.class);
                    tmp.equalTo("id", event.getId());
                    events = tmp.findAllAsync();

                    observeResults(ListScope.SAVED, isFirstView);

                    showEventDetails(event);
                } else {
                    showErrorDialog();
                }
            } else if (getIntent().getExtras().containsKey(ListScope.ALL.toString())) {
                // Unlike the saved branch, the full scope also requires the object to be valid
                // before querying by its id.
                if (event != null && event.isValid()) {
                    RealmQuery<Event> tmp = realm.where(Event.class);
                    tmp.equalTo("id", event.getId());
                    events = tmp.findAllAsync();

                    observeResults(ListScope.ALL, isFirstView);

                    showEventDetails(event);
                } else {
                    showErrorDialog();
                }
            }
        } else {
            // Full-list mode: swiping is allowed, and the list is the whole filtered query
            // containing the current event.
            canScroll = true;
            if (getIntent().getExtras().containsKey(ListScope.SAVED.toString())) {
                // A saved event that has ended shows the event-ended dialog instead of a list. A
                // null event shows the error dialog.
                if (event != null && !Event.hasEnded(event)) {
                    if (events != null) {
                        events.removeAllChangeListeners();
                    }

                    int filtered;
                    // When opened from a notification, the list is limited by the event's own city
                    // rather than by the user's city.
                    if (getIntent().getExtras().containsKey("NOTIFICATIONPUBLISHER")) {
                        filtered = event.getCityId();
                    } else {
                        filtered = Main_Application.cityId;
                    }

                    // The city, the DATE_CODE time filter, SEARCH_CODE and ISONEOFF_CODE from the
                    // intent narrow the query. ISONEOFF_CODE falls back to false when the key is
                    // absent.
                    RealmQuery<Event> tmp = Event.queryEvents(realm,
                            filtered,
                            (Event.TimeFilter) getIntent().getExtras().getSerializable("DATE_CODE"),
                            getIntent().getExtras().getString("SEARCH_CODE"),
                            getIntent().getExtras().getBoolean("ISONEOFF_CODE", false)
                    );
                    tmp.equalTo("reminderSet", true);
                    // Sorting uses Event.sortFields and sortOrders, so the adapter's positions
                    // line up with indices in events.
                    tmp.sort(Event.sortFields(), Event.sortOrders());
                    events = tmp.findAllAsync();

                    observeResults(ListScope.SAVED, isFirstView);

                    showEventDetails(event);
                } else if (event != null && Event.hasEnded(event)) {
                    showTitleDialog(event);
                } else {
                    showErrorDialog();
                }
            } else if (getIntent().getExtras().containsKey(ListScope.ALL.toString())) {
                if (event != null) {
                    if (events != null) {
                        events.removeAllChangeListeners();
                    }

                    // The full list takes its starting page info from the intent. Page info on
                    // later bus events replaces it.
                    pageInfo = Parcels.unwrap(getIntent().getExtras().getParcelable("PAGEINFO_OBJECT"));

                    RealmQuery<Event> tmp = Event.queryEvents(realm, Main_Application.cityId,
                            (Event.TimeFilter) getIntent().getExtras().getSerializable("DATE_CODE"),
                            getIntent().getExtras().getString("SEARCH_CODE"),
                            getIntent().getExtras().getBoolean("ISONEOFF_CODE", false)
                    );
                    // The full list keeps only entries with favorite (the from-server flag) set.
                    tmp.equalTo("favorite", true);
                    tmp.sort(Event.sortFields(), Event.sortOrders());
                    events = tmp.findAllAsync();

                    observeResults(ListScope.ALL, isFirstView);

                    showEventDetails(event);
                } else {
                    showErrorDialog();
                }
            }

            // Added only in full-list mode. releaseResources clears it.
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                // once scrolling stops, the visible page decides which event is shown
                @Override
                public void onScrollStateChanged(RecyclerView view, int scrollState) {
                    super.onScrollStateChanged(view, scrollState);
                    // State 0 is the idle state. The settled page decides the shown event only
                    // while realm.isClosed() is false.
                    if (scrollState == 0) {
                        canScroll = true;
                        scrollOffset = 0;

                        if (!realm.isClosed()) {
                            // The inner block runs when the settled page is the footer (type 2),
                            // or when the object at the first visible position differs from the
                            // current event. The comparison is by reference, not by id.
                            if ((adapter != null && adapter.getItemViewType(layoutManager.findFirstVisibleItemPosition()) == 2) ||
                                    (layoutManager.findFirstVisibleItemPosition() != -1 && event != events.get(layoutManager.findFirstVisibleItemPosition()))) {
                                // Positions for which the adapter's getItemViewType reports 1 hold an event.
                                // Reporting 2 marks the page past the loaded events: the bar is
                                // cleared and the next page is requested.
                                if (!events.isEmpty() && adapter.getItemViewType(layoutManager.findFirstVisibleItemPosition()) == 1) {
                                    // Settling on another event points the adapter, holder, venue
                                    // and bottom bar at that event.
                                    event = events.get(layoutManager.findFirstVisibleItemPosition());
                                    adapter.setEvent(event);
                                    currentHolder = (EventDetailViewHolder) recyclerView.findViewHolderForAdapterPosition(layoutManager.findFirstVisibleItemPosition());

                                    loadVenue(event);
                                    showEventDetails(event);
                                } else if (adapter.getItemViewType(layoutManager.findFirstVisibleItemPosition()) == 2) {
                                    // On the footer page no event is shown: the venue's listeners
                                    // are removed and the bar is hidden before the next page is
                                    // requested.
                                    event = null;
                                    if (venue != null) {
                                        venue.removeAllChangeListeners();
                                    }
                                    venue = null;
                                    currentHolder = null;
                                    showEventDetails((Event) null);
                                    loadNextPage();
                                }
                            }
                        }
                    }
                }

                // scrolling is blocked once almost a full screen width has been swiped
                @Override
                public void onScrolled(RecyclerView view, int dx, int dy) {
                    super.onScrolled(view, dx, dy);
                    scrollOffset += dx;

                    // On a 1080 pixel wide screen the limit is 1080 / 1.1 ≈ 981.8. After 982
                    // pixels of swipe in either direction canScroll turns false until the next
                    // idle state resets it, so one gesture moves about one page.
                    if (scrollOffset > 0 && scrollOffset >= ScreenUtils.getScreenWidth() / 1.1) {
                        canScroll = false;
                    }
                    if (scrollOffset < 0 && scrollOffset <= -ScreenUtils.getScreenWidth() / 1.1) {
                        canScroll = false;
                    }
                }
            });
        }
        // Runs in both modes. currentHolder may still be null here, in which case only the call
        // button is set up.
        loadVenue(event);
    }

    public void observeResults(ListScope scope, boolean isFirstView) {

        if (events != null) {
            events.removeAllChangeListeners();
            events.addChangeListener(new OrderedRealmCollectionChangeListener<RealmResults<Event>>() {
                @Override
                public void onChange(RealmResults<Event> collection, OrderedCollectionChangeSet changeSet) {
                    // The first result creates the adapter over the live collection and jumps
                    // straight to the current event's index.
                    if (changeSet.getState() == OrderedCollectionChangeSet.State.INITIAL) {
                        adapter = new EventDetailAdapter(activity, collection, layoutManager, scope, realm);

                        recyclerView.setAdapter(adapter);

                        // indexOf is taken once here, so the layout callback fetches the holder at
                        // the position that was scrolled to.
                        int index = collection.indexOf(event);

                        recyclerView.scrollToPosition(collection.indexOf(event));

                        // The holder exists only after layout, so it is fetched in a global layout
                        // listener that removes itself after one call. loadVenue then binds the
                        // holder's follow button.
                        recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                currentHolder = (EventDetailViewHolder) recyclerView.findViewHolderForLayoutPosition(index);
                                loadVenue(event);

                                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            }
                        });
                    } else {
                        if (adapter != null) {
                            OrderedCollectionChangeSet.Range[] deletions = changeSet.getDeletionRanges();
                            // deletion ranges are applied from the last one to the first
                            for (int i = deletions.length - 1; i >= 0; i--) {
                                OrderedCollectionChangeSet.Range range = deletions[i];
                                // Removing from the end keeps the start index of every earlier
                                // range valid. With ranges at 2 and 6, the range at 6 goes first,
                                // so index 2 still names the same item.
                                adapter.notifyItemRangeRemoved(range.startIndex, range.length);
                            }

                            // Insertions and then changes are passed on with the indices the
                            // change set gives.
                            OrderedCollectionChangeSet.Range[] insertions = changeSet.getInsertionRanges();
                            for (OrderedCollectionChangeSet.Range range : insertions) {
                                adapter.notifyItemRangeInserted(range.startIndex, range.length);
                            }

                            OrderedCollectionChangeSet.Range[] modifications = changeSet.getChangeRanges();
                            for (OrderedCollectionChangeSet.Range range : modifications) {
                                adapter.notifyItemRangeChanged(range.startIndex, range.length);
                            }
                        }

                        // An emptied saved list closes the screen. An emptied full list shows load
                        // state 2.
                        if (collection.isEmpty()) {
                            if (getIntent().getExtras().containsKey(ListScope.SAVED.toString())) {
                                activity.finish();
                            } else {
                                adapter.setLoadState(2);
                            }
                        } else {
                            // The shown event is picked again. It is the item at the first visible
                            // position, or the last item when nothing is visible or that position
                            // is past the end. With 5 items and the footer at position 5 visible,
                            // item 4 becomes the event.
                            if (layoutManager.findFirstVisibleItemPosition() == -1 || layoutManager.findFirstVisibleItemPosition() >= collection.size()) {
                                event = collection.get(collection.size() - 1);
                            } else {
                                event = collection.get(layoutManager.findFirstVisibleItemPosition());
                            }

                            showEventDetails(event);
                            final int index = collection.indexOf(event);
                            // When the picked item is the visible one, its holder is fetched after
                            // the next layout. Otherwise loadVenue runs at once with whatever
                            // holder is stored.
                            if (layoutManager.findFirstVisibleItemPosition() == index) {
                                // Where the footer stood before a new page, the event is shown.
                                recyclerView.scrollToPosition(index);
                                recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                                    @Override
                                    public void onGlobalLayout() {
                                        currentHolder = (EventDetailViewHolder) recyclerView.findViewHolderForLayoutPosition(index);
                                        loadVenue(event);

                                        recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                    }
                                });
                            } else {
                                loadVenue(event);
                            }

                            // In full-list mode, once items exist, the footer shows state 3 while
                            // a non-empty next page URL remains and state 4 when it does not.
                            if (!isFirstView && pageInfo != null && adapter != null) {
                                if (pageInfo.getNext_page_url() != null && (pageInfo.getNext_page_url() != null && !pageInfo.getNext_page_url().equals(""))) {
                                    adapter.setLoadState(3);
                                } else {
                                    adapter.setLoadState(4);
                                }
                            }
                        }
                    }
                }
            });
        }
    }

    public void loadNextPage() {
        if (pageInfo != null) {
            // Load state 4 when a loaded list has no next URL or the next URL is empty, and 0 when
            // offline. Otherwise state 3 is set and a fetch tagged with EVENT is sent; its reply
            // returns through the bus listener. An empty list while online does nothing.
            if ((!events.isEmpty() && pageInfo.getNext_page_url() == null)
                    || (pageInfo.getNext_page_url() != null && pageInfo.getNext_page_url().equals(""))) {
                adapter.setLoadState(4);
            } else if (NetworkUtils2.isOnline(getApplicationContext())) {
                if (!events.isEmpty()) {
                    adapter.setLoadState(3);
                    // Repeated calls for the same next URL, such as two idle states on the footer,
                    // send only one request, because pageUrl already holds that URL.
                    if (!pageUrl.equals(pageInfo.getNext_page_url())) {
                        pageUrl = pageInfo.getNext_page_url();
                        Event.fetchEventsFromUrl(getApplicationContext(), pageInfo.getNext_page_url(), EVENT);
                    }
                }
            } else {
                adapter.setLoadState(0);
            }
        }
    }

    /**
     * Called by the adapter through RetryListener. It fetches the current page URL again, not the
     * next one, and records it in pageUrl.
     */
    @Override
    public void retry() {
        if (pageInfo != null) {
            adapter.setLoadState(3);
            pageUrl = pageInfo.getCurrent_page_url();
            Event.fetchEventsFromUrl(getApplicationContext(), pageInfo.getCurrent_page_url(), EVENT);
        }
    }

    /**
     * Looks up the venue synchronously. When the venue is absent, fetchVenue is tagged with EVENT,
     * so the bus listener calls back here once the venue is stored.
     */
    public void loadVenue(final Event event) {
        if (event != null && event.isValid()) {
            RealmQuery<Venue> activeVenue = realm.where(Venue.class);
            activeVenue.equalTo("id", event.getVenueId());
            venue = activeVenue.findFirst();
            if (venue != null) {
                showVenueCall(venue);
                // The follow button is shown and bound only when both a holder and an adapter
                // exist. A venue that is not a managed, valid object hides the button.
                if (currentHolder != null) {
                    if (adapter != null) {
                        if (venue.isManaged() && venue.isValid()) {
                            currentHolder.followButton.setVisibility(View.VISIBLE);
                            if (venue.isFavorite()) {
                                adapter.bindFollowButton(true, venue, currentHolder);
                            } else {
                                adapter.bindFollowButton(false, venue, currentHolder);
                            }
                        } else {
                            currentHolder.followButton.setVisibility(View.INVISIBLE);
                        }
                    }
                }
            } else {
                Venue.fetchVenue(getApplicationContext(), event.getVenueId(), EVENT);
            }
        }
    }

    /**
     * Rebinds the bottom bar to the given event on every call, so the lantern, calendar and share
     * buttons act on the event on screen. A null event hides the title and the bar.
     */
    public void showEventDetails(final Event event) {
        if (event != null) {
            titleView.setVisibility(View.VISIBLE);
            bottomContainer.setVisibility(View.VISIBLE);
            lanternButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    animateFlashlight(event, lanternIcon);
                }
            });
            calendarButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Event.addToCalendar(activity, event);
                }
            });
            shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Event.shareEvent(activity, event);
                }
            });

            titleView.setText(event.getTitle());

            // Colours follow the reminder flag: green when no reminder is set, purple when one is.
            if (!event.isReminderSet()) {
                // setStatusBarColor exists only from Lollipop on, so older versions keep their
                // status bar colour.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    getWindow().setStatusBarColor(getResources().getColor(R.color.not_saved_green));
                }
                titleView.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.not_saved_green));

                backButtonIcon.setImageResource(R.drawable.ic_icon_close_green);

                lanternIcon.setImageResource(R.drawable.ic_icon_flashlight_greenoutline_trimmed);
                calendarIcon.setImageResource(R.drawable.ic_icon_calendar_green);
                callIcon.setImageResource(R.drawable.ic_icon_phone_green);
                shareIcon.setImageResource(R.drawable.ic_icon_share_green);
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    getWindow().setStatusBarColor(getResources().getColor(R.color.saved_purple));
                }
                titleView.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.saved_purple));

                backButtonIcon.setImageResource(R.drawable.ic_icon_close_purple);

                lanternIcon.setImageResource(R.drawable.ic_icon_flashlight_fullpurple);
                calendarIcon.setImageResource(R.drawable.ic_icon_calendar_purple);
                callIcon.setImageResource(R.drawable.ic_icon_phone_purple);
                shareIcon.setImageResource(R.drawable.ic_icon_share_purple);
            }
        } else {
            titleView.setVisibility(View.GONE);
            bottomContainer.setVisibility(View.GONE);
        }
    }

    public void showVenueCall(Venue venue) {
        if (venue != null) {
            callIcon.setVisibility(View.VISIBLE);
            // The listener reads the venue's phone number when clicked and hands it to
            // Event.dialPhone.
            callButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Event.dialPhone(activity, venue.getPhone());
                }
            });
        } else {
            // A null venue hides only the icon; the button's existing click listener stays in
            // place.
            callIcon.setVisibility(View.GONE);
        }
    }

    /**
     * The icon shrinks over 200 ms and is swapped for the state the event will have after the
     * toggle. It then grows back over 200 ms, and 200 ms after the swap the reminder is dismissed
     * or scheduled. Only then does canAnimate turn back on.
     */
    public void animateFlashlight(final Event finalEvent, final ImageView finalView) {
        if (canAnimate) {
            canAnimate = false;
            AnimatorSet scaleOut = ViewAnimations.scaleOut(finalView, 200);
            scaleOut.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // The flag is read before the toggle, so a set reminder shows the green
                    // outline icon and an unset one shows the full purple icon.
                    if (finalEvent.isReminderSet()) {
                        finalView.setImageResource(R.drawable.ic_icon_flashlight_greenoutline_trimmed);
                    } else {
                        finalView.setImageResource(R.drawable.ic_icon_flashlight_fullpurple);
                    }
                    ViewAnimations.scaleIn(finalView, 200).start();
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Same check as the icon swap, so the icon and the action agree unless
                            // the flag changes during the 200 ms wait.
                            if (finalEvent.isReminderSet()) {
                                Event.dismissReminder(activity, finalEvent, EVENT);
                            } else {
                                Event.scheduleReminder(activity, finalEvent, EVENT);
                            }
                            canAnimate = true;
                        }

                    }, 200);
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            scaleOut.start();
        }
    }

    public void showErrorDialog() {

        // Shown for a missing intent or scope key, for a null event, and for an event that is not
        // valid.
        DialogFactory.createNoEventAltDialog(activity).show();
    }

    public void showTitleDialog(Event event) {
        // Shown when a saved event has already ended, with that event's title.
        DialogFactory.createEventEndedDialog(activity, event.getTitle()).show();
    }
}
