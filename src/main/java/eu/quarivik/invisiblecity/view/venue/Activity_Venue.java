/*
 * Shows one venue and its events. A venue id from the intent drives an asynchronous Realm lookup;
 * once the venue loads, an async events query feeds a RecyclerView adapter, and a network fetch
 * reports paging through the event bus. The bus listener keeps pageInfo, which decides the footer
 * state and whether more pages are requested. A follow toggle posts follow or unfollow requests
 * and re-enables itself only after both the server answer and the icon animation finish, using
 * responseReceived and toggleEnabled.
 */
package eu.quarivik.invisiblecity.view.venue;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Request;
import com.android.volley.VolleyError;

import eu.quarivik.invisiblecity.Main_Application;
import eu.quarivik.invisiblecity.R;
import eu.quarivik.invisiblecity.data.Event;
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
import eu.quarivik.invisiblecity.helpers.RealmUtils;
import eu.quarivik.invisiblecity.helpers.ViewAnimations;
import eu.quarivik.invisiblecity.model.request.PageInfo;
import eu.quarivik.invisiblecity.network.ApiCallback;
import eu.quarivik.invisiblecity.network.ApiRequest;
import eu.quarivik.invisiblecity.dialog.DialogFactory;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import io.realm.ObjectChangeSet;
import io.realm.OrderedCollectionChangeSet;
import io.realm.OrderedRealmCollectionChangeListener;
import io.realm.Realm;
import io.realm.RealmObjectChangeListener;
import io.realm.RealmQuery;
import io.realm.RealmResults;

import java.util.Arrays;

public class Activity_Venue extends AppCompatActivity implements VenueDetailAdapter.VenueAdapterCallbacks {

    /**
     * Holds this activity for use inside the anonymous listeners and callbacks below.
     */
    private Activity_Venue venueActivity;
    private Venue venue;
    private RealmResults<Event> results;
    private Realm realm;
    private PageInfo pageInfo;
    /**
     * This flag and toggleEnabled form a two-step gate. Whichever of the request callback and the
     * post-animation runnable finishes first sets this flag, and the second one re-enables
     * toggling. Example: a response at 150 ms sets this flag, and the runnable at about 400 ms
     * then sets toggleEnabled.
     */
    private boolean responseReceived = false;
    private boolean toggleEnabled = true;
    private EventListener eventListener;
    /**
     * Stays -1 until the venue loads; onDestroy builds its tag strings from this value in either
     * case.
     */
    private int venueId = -1;

    private SwipeRefreshLayout swipeRefresh;
    private FrameLayout backButtonContainer;
    private ImageView backButtonIcon;
    private TextView titleText;
    private FrameLayout toolbarDivider;

    private LinearLayout bottomTabContainer;
    private ImageView lanternIcon;
    private TextView lanternText;

    private LinearLayoutManager layoutManager;

    private RecyclerView recyclerView;
    private VenueDetailAdapter adapter;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(base));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_venue);
        venueActivity = this;

        bindViews(savedInstanceState);

        recyclerView = (RecyclerView) findViewById(R.id.activity_detail_venue_list);
        layoutManager = new LinearLayoutManager(venueActivity, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(false);
        // A zero change duration makes notifyItemRangeChanged redraw rows without the change
        // cross-fade.
        recyclerView.getItemAnimator().setChangeDuration(0);
        swipeRefresh.setColorSchemeResources(R.color.not_saved_green, R.color.not_saved_green, R.color.not_saved_green);

        if(getIntent() !=null && getIntent().getExtras()!=null){
            // The venue id is expected as an int extra stored under the ListScope.ALL name.
            if(getIntent().getExtras().containsKey(ListScope.ALL.toString())){
                realm = Realm.getDefaultInstance();
                if(venue != null){
                    venue.removeAllChangeListeners();
                }
                RealmQuery query = realm.where(Venue.class);
                query.equalTo("id", getIntent().getExtras().getInt(ListScope.ALL.toString()));
                // findFirstAsync returns at once; the object becomes usable only when the listener
                // below reports that it has loaded.
                venue = (Venue) query.findFirstAsync();
                venue.addChangeListener(new RealmObjectChangeListener<Venue>() {
                    @Override
                    public void onChange(Venue element, ObjectChangeSet changeSet) {
                        // A null change set is the first delivery of the async query. Later
                        // deliveries carry a change set that describes field changes.
                        if (changeSet == null) {
                            // An object that is not valid here means that no venue matched the id.
                            if (element.isValid()) {
                                venueId = element.getVenueId();
                                // The same venueId string is removed again in onDestroy.
                                Main_Application.addPending("ACTIVITY_VENUE_" + venueId);
                                if(results != null)
                                    results.removeAllChangeListeners();
                                RealmQuery query = Event.queryVenueEvents(realm, element);
                                query.sort(Event.sortFields(), Event.sortOrders());
                                // This query also runs asynchronously. loadVenueEvents hands these
                                // still-loading results to the adapter, and the listener below
                                // reports when rows arrive.
                                results = query.findAllAsync();
                                loadVenueEvents();
                                results.addChangeListener(new OrderedRealmCollectionChangeListener<RealmResults<Event>>() {
                                    @Override
                                    public void onChange(RealmResults<Event> element, OrderedCollectionChangeSet changeSet) {

                                        if (adapter != null) {
                                            // When no rows remain, a full refresh replaces any
                                            // range updates, and updateEmptyState then picks the
                                            // footer.
                                            if (element.isEmpty()) {
                                                adapter.notifyDataSetChanged();
                                                updateEmptyState(element);
                                            } else {
                                                // INITIAL marks the first load of the results, so
                                                // there are no ranges to apply yet.
                                                if (changeSet.getState() == OrderedCollectionChangeSet.State.INITIAL) {
                                                    adapter.notifyDataSetChanged();
                                                    updateEmptyState(element);
                                                } else {
                                                    // the adapter's positions are shifted by one against the results
                                                    OrderedCollectionChangeSet.Range[] deletions = changeSet.getDeletionRanges();
                                                    // Deletions are applied from the last range
                                                    // backwards, so removing later rows does not move
                                                    // earlier start indexes. Example: a range starting
                                                    // at result index 3 with length 2 becomes
                                                    // notifyItemRangeRemoved(4, 2).
                                                    for (int i = deletions.length - 1; i >= 0; i--) {
                                                        OrderedCollectionChangeSet.Range range = deletions[i];
                                                        adapter.notifyItemRangeRemoved(range.startIndex + 1, range.length);
                                                    }

                                                    OrderedCollectionChangeSet.Range[] insertions = changeSet.getInsertionRanges();
                                                    for (OrderedCollectionChangeSet.Range range : insertions) {
                                                        adapter.notifyItemRangeInserted(range.startIndex + 1, range.length);
                                                    }

                                                    OrderedCollectionChangeSet.Range[] modifications = changeSet.getChangeRanges();
                                                    for (OrderedCollectionChangeSet.Range range : modifications) {
                                                        adapter.notifyItemRangeChanged(range.startIndex + 1, range.length);
                                                    }
                                                    updateEmptyState(element);
                                                }
                                            }
                                        }
                                    }
                                });
                            }else{ showErrorDialog(); }
                        }else{
                            // A deleted venue is not rebound; any other field change refreshes the
                            // header.
                            if(!changeSet.isDeleted()){
                                bindVenue(element);
                            }
                        }
                    }
                });
            }else if(!getIntent().getExtras().containsKey("ID")){
                    showErrorDialog();

            }
        }else{
            showErrorDialog();
        }

        // Reacts to bus events from the Venue_Events source whose message is ACTIVITY_VENUE, which
        // is the tag that this activity's fetches pass.
        eventListener = new EventListener() {
            @Override
            public void onEvent(BusEvent event) {
                // While the activity is finishing, every step is skipped, including stopping the
                // refresh spinner.
                if(!isFinishing()) {
                    if (event.getSource() == EventSource.Venue_Events && event.getMessage().equals("ACTIVITY_VENUE")) {
                        if (adapter != null) {
                            if (event.getPageInfo() != null) {
                                pageInfo = event.getPageInfo();
                            }
                        }
                    }

                    if (event.getSource() == EventSource.Venue_Events && event.getMessage().equals("ACTIVITY_VENUE")) {

                        if (adapter != null) {
                            if (event.getType() == EventType.REFRESH) {
                                if(adapter != null) {
                                    if(event.getMessage().equals("ACTIVITY_VENUE")){
                                        // When the reported total is two items or fewer, the
                                        // footer is set from the current results, and the next
                                        // page is requested at once if a next URL is present.
                                        if (pageInfo.getTotal_items() <= 2) {
                                            updateEmptyState(results);
                                            if (pageInfo.getNext_page_url() != null && !pageInfo.getNext_page_url().equals("")) {
                                                onLoadMoreRequested();
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                    if (event.getSource() == EventSource.Venue_Events) {
                        if (event.getType() == EventType.ERROR) {
                            if (adapter != null) {
                                // Any ERROR event from Venue_Events shows the retry footer,
                                // whatever its message.
                                adapter.setFooterState(adapter.ITEM_ERROR);
                            }
                        }
                    }

                    // This runs for every bus event while the activity is not finishing, so any
                    // event stops the refresh spinner.
                    swipeRefresh.setRefreshing(false);
                }

            }
        };
        // The same listener object is unregistered in onDestroy.
        EventBus.register(
                eventListener,  new Registration(this, Arrays.asList(NotificationScope.Generic, NotificationScope.Specific))
        );
    }

    @Override
    public void onDestroy() {
        if (venue != null) {
            // Listeners are removed before the Realm is closed, because Realm objects cannot be
            // used once their Realm is closed.
            venue.removeAllChangeListeners();
        }
        if (results != null) {
            results.removeAllChangeListeners();
        }
        pageInfo = null;
        Main_Application.removePending("ACTIVITY_VENUE_" + venueId);
        RealmUtils.closeRealm(realm);
        EventBus.unregister(eventListener);
        Event.removeVenueEventTags(venueId);
        super.onDestroy();
    }

    @Override
    public void onPause(){
        super.onPause();
    }

    @Override
    public void onResume(){
        super.onResume();
    }

    /**
     * Called once the venue has loaded. It binds the header, creates the adapter over the
     * still-loading results, starts the first network fetch and makes pull-to-refresh repeat that
     * same fetch.
     */
    public void loadVenueEvents(){
        if(venue != null) {
            bindVenue(venue);
            adapter = new VenueDetailAdapter(venueActivity, results, layoutManager, ListScope.ALL);
            recyclerView.setAdapter(adapter);
            // ACTIVITY_VENUE comes back as the bus event message that the listener in onCreate
            // filters on.
            Venue.fetchVenueEvents(getApplicationContext(), venue.getVenueId(), "ACTIVITY_VENUE", venue.getVenueId());
            swipeRefresh.setOnRefreshListener(() -> {
                Venue.fetchVenueEvents(getApplicationContext(), venue.getVenueId(), "ACTIVITY_VENUE", venue.getVenueId());
            });
        }else{
            showErrorDialog();
        }
    }

    public void follow(){
            // Without a server id, no request is sent. Instead, the header is rebound to its
            // stored state, the missing-id dialog is shown and a server id is requested; the
            // rebind counts as the response side of the toggle gate.
            if (SystemUser.hasServerId(getApplicationContext())) {
                ApiCallback<String> callback = new ApiCallback<String>() {
                    @Override
                    public void onSuccess(String result) {
                        Venue.markFavorite(venue);
                        if(responseReceived){
                            toggleEnabled = true;
                        }else{
                            responseReceived = true;
                        }
                    }
                    @Override
                    public void onError(VolleyError volleyError) {
                        // On failure, the stored flag reverts to not favourite, except that a 400
                        // response still marks the venue favourite.
                        if(volleyError.networkResponse !=null){
                            if(volleyError.networkResponse.statusCode != 400){
                                Venue.unfavorite(venue);
                            }else{
                                Venue.markFavorite(venue);
                            }
                        }else{
                            Venue.unfavorite(venue);
                        }
                        if(responseReceived){
                            toggleEnabled = true;
                        }else{
                            responseReceived = true;
                        }
                    }
                };

                ApiRequest<String> apiRequest = new ApiRequest<>(this, callback);
                // The request tag is shared with unfollow; for example, venue 42 gives
                // VENUE_42_FOLLOW_UNFOLLOW.
                apiRequest.performRequest(Request.Method.POST, Main_Application.getProductionServerUrl() + "/venues/" + venue.getVenueId() + "/follow", "VENUE_" + venue.getVenueId() + "_FOLLOW_UNFOLLOW", null);
            }else{
                if(venue != null){
                    bindVenue(venue);
                }
                if(responseReceived){
                    toggleEnabled = true;
                }else{
                    responseReceived = true;
                }
                if (!venueActivity.isFinishing()) {
                    DialogFactory.createMissingIdDialog(venueActivity).show();
                }

                SystemUser.getServerIdOrCreate(getApplicationContext());
            }
    }

    public void unfollow(){
        // Unlike follow, this method sends its request without checking for a server id.
        ApiCallback<String> callback = new ApiCallback<String>() {
            @Override
            public void onSuccess(String result) {
                Venue.unfavorite(venue);
                if(responseReceived){
                    toggleEnabled = true;
                }else{
                    responseReceived = true;
                }
            }
            @Override
            public void onError(VolleyError volleyError) {
                // Mirrors follow: no response, or any status other than 400, restores the
                // favourite flag, while a 400 leaves the venue unfavourited.
                if(volleyError.networkResponse !=null){
                    if(volleyError.networkResponse.statusCode != 400){
                        Venue.markFavorite(venue);
                    }else{
                        Venue.unfavorite(venue);
                    }
                }else{
                    Venue.markFavorite(venue);
                }
                if(responseReceived){
                    toggleEnabled = true;
                }else{
                    responseReceived = true;
                }
            }
        };
        ApiRequest<String> apiRequest = new ApiRequest<>(this, callback);
        apiRequest.performRequest(Request.Method.POST, Main_Application.getProductionServerUrl() + "/venues/" + venue.getVenueId() + "/unfollow", "VENUE_" + venue.getVenueId() + "_FOLLOW_UNFOLLOW", null);
    }

    public void showErrorDialog(){
        DialogFactory.createNoVenueDialog(venueActivity).show();
    }

    @Override
    public void onLoadMoreRequested() {
        //A null or empty next_page_url means there are no more pages
        if (pageInfo != null) {
            if (pageInfo.getNext_page_url() == null || pageInfo.getNext_page_url() != null && pageInfo.getNext_page_url().equals("")) {
                adapter.setFooterState(adapter.ITEM_END);
            } else {

                if (venue != null) {
                    if (adapter.getFooterState() != adapter.ITEM_LOADING) {
                        adapter.setFooterState(adapter.ITEM_LOADING);
                    }
                    // The page is fetched under the same ACTIVITY_VENUE tag, so its paging info
                    // returns through the bus listener and replaces pageInfo.
                    Venue.fetchVenueEventsPage(getApplicationContext(), pageInfo.getNext_page_url(), "ACTIVITY_VENUE", venue.getVenueId());
                }
            }
        }
    }

    public void bindViews(Bundle savedInstanceState){
        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.activity_detail_venue_swipe_refresh);

        backButtonContainer = (FrameLayout) findViewById(R.id.activity_venue_toolbar_back_button_container);
        backButtonIcon = (ImageView) findViewById(R.id.activity_venue_toolbar_back_button_icon);
        // supportFinishAfterTransition lets a shared-element return transition play before the
        // activity finishes.
        backButtonContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                supportFinishAfterTransition();
            }
        });
        titleText = (TextView) findViewById(R.id.activity_venue_toolbar_title);
        toolbarDivider = (FrameLayout) findViewById(R.id.activity_venue_toolbar_divider);

        bottomTabContainer = (LinearLayout) findViewById(R.id.activity_venue_bottom_tab_location_container);
        lanternIcon = (ImageView) findViewById(R.id.activity_venue_bottom_tab_lantern_icon);
        lanternText = (TextView) findViewById(R.id.activity_venue_bottom_tab_lantern_text);
    }

    @Override
    public void onRetryClicked() {
        if(venue != null) {
            adapter.setFooterState(adapter.ITEM_LOADING);
            // Retries by refetching pageInfo's current page URL under the same tag.
            Venue.fetchVenueEventsPage(getApplicationContext(), pageInfo.getCurrent_page_url(), "ACTIVITY_VENUE", venue.getVenueId());
        }
    }

    /**
     * Chooses the footer from the row count and pageInfo. Example: 0 rows with a next URL present
     * gives the error footer, while 5 rows with a next URL present gives the loading footer.
     */
    public void updateEmptyState(RealmResults<Event> element){
        if(element.isEmpty()){
            if(pageInfo != null){
                //if next page is null or empty we know its the last page
                if(pageInfo.getNext_page_url() == null || pageInfo.getNext_page_url() != null && pageInfo.getNext_page_url().equals("")) {
                    adapter.setFooterState(adapter.EMPTY_ITEM);
                }else{
                    //more pages exist but nothing is stored yet
                    adapter.setFooterState(adapter.ITEM_ERROR);
                }
            }else{
                //keeps showing the loader
                adapter.setFooterState(adapter.ITEM_LOADING);
            }
        }else{
            if(pageInfo != null) {
                //if next page is null or empty we know its the last page
                if (pageInfo.getNext_page_url() == null || pageInfo.getNext_page_url() != null && pageInfo.getNext_page_url().equals("")) {
                    adapter.setFooterState(adapter.ITEM_END);
                } else {
                    adapter.setFooterState(adapter.ITEM_LOADING);
                }
            }else{
                adapter.setFooterState(adapter.ITEM_END);
            }

        }
    }


    /**
     * Favourite venues get purple colours and the unfollow label; all others get green colours and
     * the follow label. Each rebind replaces the tab's click listener with one that captures
     * venueF.
     */
    public void bindVenue(Venue venueF){
        titleText.setText(venueF.getName());
        if (venueF.isFavorite()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getWindow().setStatusBarColor(getResources().getColor(R.color.saved_purple));
            }
            titleText.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.saved_purple));
            toolbarDivider.setBackgroundColor(ContextCompat.getColor(getBaseContext(), R.color.saved_purple));
            backButtonIcon.setImageDrawable(ContextCompat.getDrawable(getBaseContext(), R.drawable.ic_icon_close_purple));

            lanternIcon.setImageResource(R.drawable.ic_icon_flashlight_purpleoutline_trimmed);
            lanternText.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.saved_purple));
            lanternText.setText(getString(R.string.action_unfollow));
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getWindow().setStatusBarColor(getResources().getColor(R.color.not_saved_green));
            }
            titleText.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.not_saved_green));
            toolbarDivider.setBackgroundColor(ContextCompat.getColor(getBaseContext(), R.color.not_saved_green));
            backButtonIcon.setImageDrawable(ContextCompat.getDrawable(getBaseContext(), R.drawable.ic_icon_close_green));

            lanternIcon.setImageResource(R.drawable.ic_icon_flashlight_greenoutline_trimmed);
            lanternText.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.not_saved_green));
            lanternText.setText(getString(R.string.action_follow));
        }
        bottomTabContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleFollow(venueF, lanternIcon);
            }
        });
    }

    public void toggleFollow(Venue venue, ImageView icon){
        if (toggleEnabled) {
            // The flag is read before the request is sent, so the animation end uses the state at
            // click time even if a callback changes the stored flag in the meantime.
            boolean isFavorite = venue.isFavorite();
            toggleEnabled = false;
            responseReceived = false;
            if (isFavorite) {
                unfollow();
            } else {
                follow();
            }
            // After the 200 ms scale-out, the icon switches to the opposite state before the
            // server has answered.
            AnimatorSet animatorSet = ViewAnimations.scaleOut(icon, 200);
            animatorSet.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    if (isFavorite) {
                        icon.setImageResource(R.drawable.ic_icon_flashlight_greenoutline_trimmed);
                    } else {
                        icon.setImageResource(R.drawable.ic_icon_flashlight_purpleoutline_trimmed);
                    }
                    ViewAnimations.scaleIn(icon, 200).start();
                    // The runnable fires 200 ms after the scale-in starts and acts as the
                    // animation side of the two-step gate with the request callbacks.
                    Handler mTimerHandler = new Handler(Looper.getMainLooper());
                    mTimerHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if(responseReceived){
                                toggleEnabled = true;
                            }else{
                                responseReceived = true;
                            }
                        }
                    }, 200);
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            });
            animatorSet.start();
        }
    }
}
