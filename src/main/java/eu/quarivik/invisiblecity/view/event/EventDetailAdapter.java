/*
 * Feeds a RecyclerView with full event detail pages built from Realm events, optionally followed
 * by a footer row that reports paging load state. When events is null, the adapter falls back to a
 * single event set through setEvent. Binding fills an EventDetailViewHolder with the cover image,
 * dates, venue, description, ticket button and an embedded Google map, and records the holder in
 * detailHolder for the follow and unfollow request callbacks. Maps arrive asynchronously, and
 * onMapReady resolves the holder's current event through realm by eventId. The activity must
 * implement RetryListener by the time the adapter is attached, and setLoadState redraws the last
 * footer holder.
 */
package eu.quarivik.invisiblecity.view.event;

import android.animation.ObjectAnimator;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;

import androidx.core.app.ActivityOptionsCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.blankj.utilcode.util.NetworkUtils;
import com.blankj.utilcode.util.ScreenUtils;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.LatLng;

import eu.quarivik.invisiblecity.Main_Application;
import eu.quarivik.invisiblecity.MapsActivity;
import eu.quarivik.invisiblecity.R;
import eu.quarivik.invisiblecity.dialog.DialogFactory;
import eu.quarivik.invisiblecity.filter.ListScope;
import eu.quarivik.invisiblecity.data.Event;
import eu.quarivik.invisiblecity.data.SystemUser;
import eu.quarivik.invisiblecity.data.Venue;
import eu.quarivik.invisiblecity.helpers.DateUtils;
import eu.quarivik.invisiblecity.helpers.NetworkUtils2;
import eu.quarivik.invisiblecity.network.ApiCallback;
import eu.quarivik.invisiblecity.network.ApiRequest;
import eu.quarivik.invisiblecity.view.venue.Activity_Venue;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.List;

public class EventDetailAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Also the context for strings, colors, dialogs and activity launches; it must implement
     * RetryListener, as checked in onAttachedToRecyclerView.
     */
    private Activity_Event activity;
    /**
     * Only ListScope.ALL adds the trailing footer row, both in getItemCount and in
     * isFooterPosition.
     */
    private ListScope filter;

    /**
     * May be null, in which case the adapter shows selectedEvent instead.
     */
    private RealmResults<Event> events;

    private int screenWidth;
    /**
     * Used to look events up by id when a map arrives or is tapped.
     */
    private Realm realm;
    /**
     * Set by setEvent and overwritten with the bound event on every detail bind.
     */
    private Event selectedEvent;
    /**
     * Starts at 2, which no case in bindFooter handles, so the footer keeps its inflated look
     * until setLoadState picks another value.
     */
    private int loadState = 2;
    /**
     * No-op placeholder until onAttachedToRecyclerView installs the activity.
     */
    private RetryListener retryListener = new RetryListener() {
        @Override
        public void retry() { }
    };
    /**
     * Most recently bound detail holder. Request callbacks act on this holder, not
     * on whichever holder started them.
     */
    private EventDetailViewHolder detailHolder;
    /**
     * Last footer created or bound; setLoadState redraws it.
     */
    private FooterViewHolder footerHolder;


    public EventDetailAdapter(Activity_Event activity, RealmResults<Event> events, LinearLayoutManager linearLayoutManager, ListScope filter, Realm realm) {
        this.activity = activity;
        this.events = events;
        this.filter = filter;
        updateScreenWidth();
        this.realm = realm;
    }

    /**
     * Styles the follow button for the given state and installs a click handler that flips it
     * optimistically. The local favorite flag and the button change first, the button is disabled,
     * and then the server request is sent. followVenue or unfollowVenue re-enables the button and
     * rolls back on failure.
     */
    protected void bindFollowButton(boolean isFollowed, final Venue venue, final EventDetailViewHolder holder) {
        if (isFollowed) {
            holder.followButton.setBackground(androidx.core.content.ContextCompat.getDrawable(activity, R.drawable.event_venue_button_unfollow_background));
            holder.followText.setText(activity.getString(R.string.action_unfollow));
            holder.followText.setTextColor(androidx.core.content.ContextCompat.getColor(activity, R.color.saved_purple));
        holder.followIcon.setVisibility(View.VISIBLE);
            holder.followButton.setOnClickListener(v -> {
                // Unfollowing needs a server id. Without one, a dialog is shown, an id is
                // requested, and the follow state does not change.
                if (SystemUser.hasServerId(activity.getApplicationContext())) {
                    if (NetworkUtils.isConnected()) {
                        holder.followButton.setEnabled(false);
                        Venue.unfavorite(venue);
                        // Rebinding with the opposite state swaps in the follow handler, so the
                        // next tap reverses this one.
                        bindFollowButton(false, venue, holder);
                        unfollowVenue(venue);
                    } else {
                        if (activity != null && !activity.isFinishing()) {
                            DialogFactory.createGenericErrorDialog(activity).show();
                        }
                    }
                } else {
                    if (activity != null && !activity.isFinishing()) {
                        DialogFactory.createMissingIdFollowDialog(activity).show();
                    }
                    SystemUser.getServerIdOrCreate(activity.getApplicationContext());
                }
            });
        } else {
            holder.followButton.setBackground(androidx.core.content.ContextCompat.getDrawable(activity, R.drawable.event_venue_button_follow_background));
            holder.followText.setText(activity.getString(R.string.action_follow));
            holder.followText.setTextColor(androidx.core.content.ContextCompat.getColor(activity, R.color.white));
            holder.followIcon.setVisibility(View.GONE);
            // Following checks only connectivity before acting.
            holder.followButton.setOnClickListener(v -> {
                if (NetworkUtils.isConnected()) {
                    holder.followButton.setEnabled(false);
                    Venue.markFavorite(venue);
                    bindFollowButton(true, venue, holder);
                    followVenue(venue);
                } else {
                    if (activity != null && !activity.isFinishing()) {
                        DialogFactory.createGenericErrorDialog(activity).show();
                    }
                }
            });
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Type 1 is an event detail page and type 2 the footer, matching getItemViewType.
        switch (viewType) {
            case 1:
                final View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.viewholder_event_detail_event, parent, false);
                EventDetailViewHolder viewholder = new EventDetailViewHolder(v, screenWidth);
                // Maps must be initialized before the MapView is used.
                MapsInitializer.initialize(activity);
                try {
                    // MapView needs its lifecycle calls forwarded. They are made at once so the
                    // map starts loading as soon as the holder exists, and the map is handed to
                    // onMapReady together with this holder.
                    viewholder.mapView.onCreate((Bundle) null);
                    viewholder.mapView.getMapAsync(googleMap -> onMapReady(googleMap, viewholder));
                    viewholder.mapView.onStart();
                    viewholder.mapView.onResume();
                } catch (Resources.NotFoundException e) {
                    e.printStackTrace();
                }
        return viewholder;
            case 2:
                View v2 = LayoutInflater.from(parent.getContext()).inflate(R.layout.viewholder_event_detail_event_footer, parent, false);
                // Kept so setLoadState can update the footer without a rebind.
                footerHolder = new FooterViewHolder(v2);
                return footerHolder;
        }
        // Reached only for view types other than 1 and 2.
        throw new RuntimeException("There is no type that matches the type " + viewType);
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        super.onViewRecycled(holder);
    }

    public void updateScreenWidth() {
        // Read in the constructor. New detail holders size their map and image from it and each
        // bind uses it for the image request, so holders created earlier keep their old heights.
        screenWidth = ScreenUtils.getScreenWidth();
    }

    /**
     * With filter ALL and five events, the count is 6 and position 5 is the footer.
     */
    private boolean isFooterPosition(int _position) {
        return filter == ListScope.ALL &&
                _position == getItemCount() - 1;
    }

    public void setLoadState(int _loadState) {
        // If no footer holder exists yet, bindFooter ignores the null, and the state shows once
        // the footer is first bound.
        loadState = _loadState;
        bindFooter(footerHolder, false);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder _holder, final int _position) {

        // Footer rows are bound from loadState and skip all event work.
        if (getItemViewType(_position) == 2) {
            bindFooter((FooterViewHolder) _holder, true);
            return;
        }

        final EventDetailViewHolder holder = (EventDetailViewHolder) _holder;
        // Holders are reused, so the page scroll is reset to the top for the new event.
        holder.scrollView.scrollTo(0, 0);

        // With neither a result list nor a selected event, the holder is left as it was.
        if (events != null || selectedEvent != null) {
            final Event event = events != null ? events.get(_position) : selectedEvent;
            // The event just bound to detailHolder.
            selectedEvent = event;

            // Events with a reminder get the saved color on the ticket text, venue text and image
            // background; others get the not-saved color.
            if(event.isReminderSet()){
                holder.getTicketText.setTextColor(androidx.core.content.ContextCompat.getColor(activity.getBaseContext(), R.color.saved_purple));
                holder.venueText.setTextColor(androidx.core.content.ContextCompat.getColor(activity.getBaseContext(), R.color.saved_purple));
                holder.image.setBackgroundColor(androidx.core.content.ContextCompat.getColor(activity.getBaseContext(), R.color.saved_purple));
            }else{
                holder.getTicketText.setTextColor(androidx.core.content.ContextCompat.getColor(activity.getBaseContext(), R.color.not_saved_green));
                holder.venueText.setTextColor(androidx.core.content.ContextCompat.getColor(activity.getBaseContext(), R.color.not_saved_green));
                holder.image.setBackgroundColor(androidx.core.content.ContextCompat.getColor(activity.getBaseContext(), R.color.not_saved_green));
            }

            com.bumptech.glide.request.BaseRequestOptions requestBuilder = com.bumptech.glide.Glide.with(activity)
                    .load(event.getCoverUrl());

            // The cover is decoded at screen width by half of it, e.g. 1080 × 540 px, matching the
            // image height set in EventDetailViewHolder.
            double imageHeight = screenWidth * 0.5;
            requestBuilder = requestBuilder.override(screenWidth, (int) imageHeight);

            RequestBuilder builder = (RequestBuilder) requestBuilder
                    .centerCrop()
                    .diskCacheStrategy(DiskCacheStrategy.ALL);

            builder.into(holder.image);

            holder.venueText.setText("");
            holder.dateText.setText(activity.getString(R.string.filter_custom_date, DateUtils.formatDate(event.getStartTime(), "EEE, MMM d, HH:mm"), DateUtils.formatDate(event.getEndTime(), "EEE, MMM d, HH:mm")));
            holder.locationText.setText(event.getStreet());
            // From here on, the follow and unfollow callbacks act on this holder.
            detailHolder = holder;

            // onMapReady and the map's tap find the holder's event by this id, so a map that arrives
            // after the holder was rebound shows the new event.
            holder.eventId = event.getId();

            // A holder that already has a map only needs its marker and camera moved to the new
            // event at zoom 16.
            if(holder.googleMap != null){
                holder.googleMap.clear();
                final LatLng position = new LatLng(event.getLatitude(),
                        event.getLongitude());

                com.google.android.gms.maps.model.MarkerOptions marker = new com.google.android.gms.maps.model.MarkerOptions();
                marker.position(position);
                holder.googleMap.addMarker(marker);
                holder.googleMap.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(position, 16f));
            }else{
                // Without a map the request is made again, and onMapReady uses the eventId just
                // set.
                holder.mapView.onCreate((Bundle) null);
                holder.mapView.getMapAsync(googleMap -> onMapReady(googleMap, holder));
                holder.mapView.onStart();
                holder.mapView.onResume();
            }

            holder.venueText.setText(event.getVenuesName());
            // The follow button is hidden but keeps its space in the layout.
            holder.followButton.setVisibility(View.INVISIBLE);

            holder.venueText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // If a venue screen for this venue is already pending, the current activity is
                    // finished instead of opening another one.
                    if (!Main_Application.containsPending("ACTIVITY_VENUE_"+event.getVenueId())) {
                        // prepare the intent for launching the VenueActivity
                        Intent intent = new Intent(activity, Activity_Venue.class);
                        // The venue id travels under the string form of ListScope.ALL as the extra
                        // key.
                        intent.putExtra(ListScope.ALL.toString(), event.getVenueId());
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                            try {
                                List<androidx.core.util.Pair<View, String>> pairs = new ArrayList<>();
                                // The status bar background is shared in the scene transition.
                                pairs.add(androidx.core.util.Pair.create(activity.findViewById(android.R.id.statusBarBackground), Window.STATUS_BAR_BACKGROUND_TRANSITION_NAME));

                                ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(activity, pairs.toArray(new androidx.core.util.Pair[pairs.size()]));
                                activity.startActivity(intent, options.toBundle());
                            } catch (IllegalArgumentException e) {
                                activity.startActivity(intent);
                            }
                        } else {
                            activity.startActivity(intent);
                        }
                    } else {
                        activity.finish();
                    }
                }
            });

            holder.showMoreButton.setVisibility(View.GONE);
            holder.showMoreText.setText(activity.getString(R.string.action_show_more));
            // Raising maxLines to 100 with no animation lets the next layout measure the full line
            // count.
            ObjectAnimator objectAnimator = ObjectAnimator.ofInt(holder.venueText, "maxLines", new int[]{100});
            objectAnimator.setDuration(0).start();
            // Runs once after the next layout and then removes itself. More than two lines
            // collapses the text to two and shows the toggle; otherwise the text stays open and
            // the toggle stays hidden.
            holder.venueText.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (holder.venueText.getLineCount() > 2) {
                        holder.showMoreButton.setVisibility(View.VISIBLE);
                        ObjectAnimator objectAnimator = ObjectAnimator.ofInt(holder.venueText, "maxLines", new int[]{2});
                        objectAnimator.setDuration(0).start();
                    } else {
                        ObjectAnimator objectAnimator = ObjectAnimator.ofInt(holder.venueText, "maxLines", new int[]{100});
                        objectAnimator.setDuration(0).start();
                        holder.showMoreButton.setVisibility(View.GONE);
                    }
                    holder.venueText.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });
            holder.showMoreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A line count of two or less is taken as the collapsed state, so the tap
                    // expands the text over 100 ms; otherwise it collapses back to two lines.
                    if (holder.venueText.getLineCount() <= 2) {
                        ObjectAnimator objectAnimator = ObjectAnimator.ofInt(holder.venueText, "maxLines", new int[]{100});
                        objectAnimator.setDuration(100).start();
                        holder.showMoreText.setText(activity.getString(R.string.action_show_less));
                    } else {
                        ObjectAnimator objectAnimator = ObjectAnimator.ofInt(holder.venueText, "maxLines", new int[]{2});
                        objectAnimator.setDuration(100).start();
                        holder.showMoreText.setText(activity.getString(R.string.action_show_more));
                    }
                }
            });

            holder.descriptionText.setText(event.getDescription());
            // Linkify.ALL is the mask for web URLs, email addresses, phone numbers and map
            // addresses together.
            androidx.core.text.util.LinkifyCompat.addLinks(holder.descriptionText, Linkify.ALL);

            // The ticket button shows only for a non-null, non-empty ticket URI.
            if (event.getTicketUri() != null && !event.getTicketUri().equals("")) {
                holder.getTicketButton.setVisibility(View.VISIBLE);
                holder.getTicketButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Event.openUrl(activity, event.getTicketUri());
                    }
                });
            } else {
                holder.getTicketButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Posts a follow for the venue, using a request tag shared with unfollowVenue. On a 400 error
     * the optimistic state stays and no dialog appears. Any other status shows a retry dialog and
     * reverts to unfollowed. A failure with no response reverts without a dialog. The button is
     * re-enabled in every case.
     */
    private void followVenue(final Venue venue) {
        new ApiRequest<String>(activity, new ApiCallback<String>() {
            @Override
            public void onSuccess(String result) {
                detailHolder.followButton.setEnabled(true);
            }

            @Override
            public void onError(VolleyError e) {
                com.android.volley.NetworkResponse response = e.networkResponse;
                if (response != null) {
                    if (response.statusCode != 400) {
                        if (activity != null && !activity.isFinishing()) {
                            DialogFactory.createErrorMessageRetryDialog(activity, e.getMessage()).show();
                        }

                        // rollback
                        Venue.unfavorite(venue);
                        bindFollowButton(false, venue, detailHolder);
                    }
                } else {
                    // rollback
                    Venue.unfavorite(venue);
                    bindFollowButton(false, venue, detailHolder);
                }
                detailHolder.followButton.setEnabled(true);
            }
        }).performRequest(Request.Method.POST, Main_Application.getProductionServerUrl() + "/venues/" + venue.getVenueId() + "/follow", "VENUE_" + venue.getVenueId() + "_FOLLOW_UNFOLLOW", null);
    }

    @Override
    public int getItemCount() {
        // Without a result list there are 2 rows when an event is selected and 1 row otherwise,
        // which getItemViewType makes the footer.
        if (events == null) {
                        return selectedEvent != null ? 2 : 1;
                    }
                    // The extra row under filter ALL is the footer.
                    return filter == ListScope.ALL ? events.size() + 1 : events.size();
    }

    /**
     * Shows the footer for loadState. States 1 and 0 show the image as a retry button, with text
     * chosen by NetworkUtils2.isOnline. States 3 and 4 hide the image and show loading or
     * all-loaded text. Other values leave the views untouched.
     */
    private void bindFooter(FooterViewHolder holder, boolean animate) {
        if (holder != null) {
        	// Remembered so later setLoadState calls reach this holder.
        	this.footerHolder = holder;
	        switch (loadState) {
	            case 1:
	                holder.loadImage.setVisibility(View.VISIBLE);
	                if (NetworkUtils2.isOnline(activity.getApplicationContext())) {
	                    footerHolder.footerText.setText(activity.getString(R.string.generic_check_internet_weak_connection));
	                } else {
	                    footerHolder.footerText.setText(activity.getString(R.string.generic_check_internet_retry));
	                }
	
	                // Taps go to whatever retryListener is current at tap time.
	                footerHolder.loadImage.setOnClickListener(new View.OnClickListener() {
	                    @Override
	                    public void onClick(View v) {
	                        retryListener.retry();
	                    }
	                });
	                break;
	            case 0:
	                holder.loadImage.setVisibility(View.VISIBLE);
	                if (NetworkUtils2.isOnline(activity.getApplicationContext())) {
	                    footerHolder.footerText.setText(activity.getString(R.string.generic_positive_action_retry));
	                } else {
	                    footerHolder.footerText.setText(activity.getString(R.string.generic_check_internet_retry));
	                }
	                footerHolder.loadImage.setOnClickListener(new View.OnClickListener() {
	                    @Override
	                    public void onClick(View v) {
	                        retryListener.retry();
	                    }
	                });
	                break;
                case 3:
                    holder.loadImage.setVisibility(View.GONE);
                    footerHolder.footerText.setText(activity.getString(R.string.action_loading_culture));
                    break;
                case 4:
                    holder.loadImage.setVisibility(View.GONE);
                    footerHolder.footerText.setText(activity.getString(R.string.events_all_loaded));
	                break;
	        }
    	}
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);

        // Fails fast when the adapter is attached for an activity that cannot handle retries.
        if (activity instanceof RetryListener) {
            retryListener = (RetryListener)activity;
        } else {
            throw new IllegalStateException("activity/fragment must implement recyclerview's callbacks.");
        }
    }

    /**
     * Does not notify the adapter, so the caller must refresh it before the change in getItemCount
     * takes effect.
     */
    public void setEvent(Event event) {
        this.selectedEvent = event;
    }
    /**
     * Shows the position of the holder's event once the holder's map is ready.
     *
     * @param googleMap
     * @param detailHolder the holder whose map view delivered the map, not the holder bound last
     */
    public void onMapReady(GoogleMap googleMap, final EventDetailViewHolder detailHolder) {
        // The event the holder shows now, which may have changed while the map was on its way.
        final Event selectedEvent = realm.where(Event.class).equalTo("id", detailHolder.eventId).findFirst();
        // A map whose event is no longer stored is dropped, and the holder's googleMap stays null.
        if (selectedEvent != null && detailHolder != null && selectedEvent.getId() == detailHolder.eventId) {
            detailHolder.googleMap = googleMap;
            // Turns off the Maps toolbar for this embedded map.
            googleMap.getUiSettings().setMapToolbarEnabled(false);
            detailHolder.googleMap.clear();
            LatLng position = new LatLng(selectedEvent.getLatitude(),
                    selectedEvent.getLongitude());
            // Camera first, then a single marker at the event's coordinates, at zoom 16 as in the
            // bind path.
            detailHolder.googleMap.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(position, 16f));

            com.google.android.gms.maps.model.MarkerOptions marker = new com.google.android.gms.maps.model.MarkerOptions();
            marker.position(position);
            detailHolder.googleMap.addMarker(marker);
            detailHolder.googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                @Override
                public void onMapClick(LatLng latLng) {
                    if (activity != null && !activity.isFinishing()) {
                        // A recycled holder keeps its map and this listener: the event is the one
                        // the holder shows when tapped.
                        Event tapped = realm.where(Event.class).equalTo("id", detailHolder.eventId).findFirst();
                        // The tapped event is passed under "EVENT_ID" when the adapter has a
                        // result list, and under "EVENT_OBJECT" when it shows a single selected
                        // event.
                        if (events != null) {
                            MapsActivity.startWithEvent(activity, filter, "EVENT_ID", tapped);
                        } else {
                            MapsActivity.startWithEvent(activity, filter, "EVENT_OBJECT", tapped);
                        }
                    }
                }
            });
        }
    }

    /**
     * Mirror of followVenue for the unfollow endpoint. Errors other than 400, and failures with no
     * response, mark the venue favorite again and restore the unfollow button; the button is
     * re-enabled afterwards.
     */
    private void unfollowVenue(final Venue venue) {
        new ApiRequest<String>(activity, new ApiCallback<String>() {
            @Override
            public void onSuccess(String result) {
                detailHolder.followButton.setEnabled(true);
            }

            @Override
            public void onError(VolleyError e) {
                com.android.volley.NetworkResponse response = e.networkResponse;
                if (response != null) {
                    if (response.statusCode != 400) {
                        if (activity != null && !activity.isFinishing()) {
                            DialogFactory.createErrorMessageRetryDialog(activity, e.getMessage()).show();
                        }

                        // rollback
                        Venue.markFavorite(venue);
                        bindFollowButton(true, venue, detailHolder);
                    }
                } else {
                    // rollback
                    Venue.markFavorite(venue);
                    bindFollowButton(true, venue, detailHolder);
                }
                detailHolder.followButton.setEnabled(true);
            }
        }).performRequest(Request.Method.POST, Main_Application.getProductionServerUrl() + "/venues/" + venue.getVenueId() + "/unfollow", "VENUE_" + venue.getVenueId() + "_FOLLOW_UNFOLLOW", null);
    }

    @Override
    public int getItemViewType(int position) {
    	// Also returns the footer type for the single row when there is nothing to show.
    	return isFooterPosition(position) || (events == null && selectedEvent == null) ? 2 : 1;
    }

    /**
     * Implemented by the activity and called from footer taps in load states 0 and 1.
     */
    public static interface RetryListener {
        public void retry();
    }
}
