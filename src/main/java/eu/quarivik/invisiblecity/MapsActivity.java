/*
 * Shows one event or venue from the local Realm on a map, with a marker, a custom info window and
 * a directions button. The static start methods build the launching intent from a list-scope key
 * plus one id key. onCreate reads those keys and looks the item up by id. It then wires the
 * toolbar through setupViews, colours it through showItem and bindItem, and always requests the
 * map. onMapReady later places the marker and camera from the same event or venue field.
 */
package eu.quarivik.invisiblecity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;
import androidx.fragment.app.FragmentActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import eu.quarivik.invisiblecity.data.Event;
import eu.quarivik.invisiblecity.data.Venue;
import eu.quarivik.invisiblecity.filter.ListScope;
import eu.quarivik.invisiblecity.helpers.DateUtils;
import eu.quarivik.invisiblecity.helpers.LocationPermissionHelper;
import eu.quarivik.invisiblecity.helpers.MapMarkers;
import eu.quarivik.invisiblecity.helpers.RealmUtils;
import eu.quarivik.invisiblecity.dialog.DialogFactory;

import io.realm.Realm;
import io.realm.RealmQuery;

import java.util.ArrayList;
import java.util.List;

/**
 * An activity that shows the location of a single event or venue on a map.
 */
public class MapsActivity extends FragmentActivity implements OnMapReadyCallback {

    /**
     * onCreate sets at most one of these; both stay null when the lookup finds nothing or no id
     * key is given, which onMapReady checks before adding a marker.
     */
    private Event event;
    private Venue venue;
    /**
     * Opened only when the intent carries a scope key. It stays open until onDestroy because event
     * and venue are managed Realm objects that onMapReady and the info window read again later.
     */
    private Realm realm;
    private GoogleMap googleMap;
    private SupportMapFragment mapFragment;
    /**
     * Reference to this activity for the anonymous click listeners and the error dialog.
     */
    private MapsActivity activity;
    /**
     * bindItem copies these from the bound item and the directions button reads them; they stay 0
     * if nothing was bound.
     */
    private double latitude = 0;
    private double longitude = 0;

    private FrameLayout directionsButtonContainer;

    private FrameLayout backButtonContainer;
    private ImageView backButtonIcon;
    private TextView titleView;
    private FrameLayout toolbarDivider;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with ViewPump so view inflation for this activity passes through
        // its interceptors.
        super.attachBaseContext(io.github.inflationx.viewpump.ViewPumpContextWrapper.wrap(newBase));
    }

    public void showErrorDialog() {
        DialogFactory.createNoEventDialog(activity).show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maps);
        // The map fragment is declared in the layout, so it exists once setContentView returns;
        // the getMapAsync call at the end relies on it.
        mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);

        activity = this;

        // The extras route the lookup: first a scope key, SAVED or ALL, then one of four id keys.
        // Both scopes take identical paths. EVENT_ID and EVENT_OBJECT both query Event by the id
        // field, and VENUE_ID and VENUE_OBJECT both query Venue the same way; only the key name
        // differs. For example, an intent from startWithEvent with scope ALL and event id 42
        // queries Event where id equals 42.
        if (getIntent() != null && getIntent().getExtras() != null) {
            if (getIntent().getExtras().containsKey(ListScope.SAVED.toString())) {
                this.realm = Realm.getDefaultInstance();
                if (getIntent().getExtras().containsKey("EVENT_ID")) {
                    RealmQuery<Event> query = realm.where(Event.class);
                    query.equalTo("id", getIntent().getExtras().getInt("EVENT_ID"));
                    // findFirst yields null when no row matches, and showItem then shows the error
                    // dialog instead of binding.
                    this.event = query.findFirst();
                    // setupViews must run before showItem, because bindItem writes to the views it
                    // looks up.
                    setupViews(savedInstanceState);
                    showItem(event);
                } else if (getIntent().getExtras().containsKey("VENUE_ID")) {
                    RealmQuery<Venue> query = realm.where(Venue.class);
                    query.equalTo("id", getIntent().getExtras().getInt("VENUE_ID"));
                    this.venue = query.findFirst();
                    setupViews(savedInstanceState);
                    showItem(venue);
                } else if (getIntent().getExtras().containsKey("EVENT_OBJECT")) {
                    RealmQuery<Event> query = realm.where(Event.class);
                    query.equalTo("id", getIntent().getExtras().getInt("EVENT_OBJECT"));
                    this.event = query.findFirst();
                    setupViews(savedInstanceState);
                    showItem(event);
                } else if (getIntent().getExtras().containsKey("VENUE_OBJECT")) {
                    RealmQuery<Venue> query = realm.where(Venue.class);
                    query.equalTo("id", getIntent().getExtras().getInt("VENUE_OBJECT"));
                    this.venue = query.findFirst();
                    setupViews(savedInstanceState);
                    showItem(venue);
                } else {
                    // A scope key without any of the four id keys gets the error dialog and no
                    // bound item.
                    showErrorDialog();
                }
            } else if (getIntent().getExtras().containsKey(ListScope.ALL.toString())) {
                this.realm = Realm.getDefaultInstance();
                if (getIntent().getExtras().containsKey("EVENT_ID")) {
                    RealmQuery<Event> query = realm.where(Event.class);
                    query.equalTo("id", getIntent().getExtras().getInt("EVENT_ID"));
                    this.event = query.findFirst();
                    setupViews(savedInstanceState);
                    showItem(event);
                } else if (getIntent().getExtras().containsKey("VENUE_ID")) {
                    RealmQuery<Venue> query = realm.where(Venue.class);
                    query.equalTo("id", getIntent().getExtras().getInt("VENUE_ID"));
                    this.venue = query.findFirst();
                    setupViews(savedInstanceState);
                    showItem(venue);
                } else if (getIntent().getExtras().containsKey("EVENT_OBJECT")) {
                    RealmQuery<Event> query = realm.where(Event.class);
                    query.equalTo("id", getIntent().getExtras().getInt("EVENT_OBJECT"));
                    this.event = query.findFirst();
                    setupViews(savedInstanceState);
                    showItem(event);
                } else if (getIntent().getExtras().containsKey("VENUE_OBJECT")) {
                    RealmQuery<Venue> query = realm.where(Venue.class);
                    query.equalTo("id", getIntent().getExtras().getInt("VENUE_OBJECT"));
                    this.venue = query.findFirst();
                    setupViews(savedInstanceState);
                    showItem(venue);
                } else {
                    showErrorDialog();
                }
            } else if (!getIntent().getExtras().containsKey("ID")) {
                showErrorDialog();
            }
        } else {
            showErrorDialog();
        }


        // Obtain the SupportMapFragment and get notified when the map is ready to be used.
        mapFragment.getMapAsync(this);
    }

    @Override
    public void onDestroy() {
        // Closes the Realm opened in onCreate; event and venue cannot be read after this.
        RealmUtils.closeRealm(realm);
        super.onDestroy();
    }

    /**
     * Looks up the toolbar and directions views and wires their clicks; bindItem relies on
     * titleView, backButtonIcon and toolbarDivider being set here. savedInstanceState is not read.
     */
    public void setupViews(Bundle savedInstanceState) {
        backButtonContainer = (FrameLayout) findViewById(R.id.activity_map_toolbar_back_button_container);
        backButtonIcon = (ImageView) findViewById(R.id.activity_map_toolbar_back_button_icon);
        backButtonContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Finishes with the reverse of the status-bar scene transition, when the start
                // methods launched with one.
                supportFinishAfterTransition();
            }
        });
        directionsButtonContainer = (FrameLayout) findViewById(R.id.activity_map_getdirections_button_container);
        directionsButtonContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reads latitude and longitude at click time, so it uses whatever bindItem last
                // stored.
                MapMarkers.openDirections(activity, latitude, longitude);
            }
        });
        titleView = (TextView) findViewById(R.id.activity_map_toolbar_title);
        toolbarDivider = (FrameLayout) findViewById(R.id.activity_map_toolbar_divider);
    }

    /**
     * A null model is how a failed Realm lookup arrives here.
     */
    public void showItem(Object model) {
        if (model != null) {
            bindItem(model);
        } else {
            showErrorDialog();
        }
    }

    /**
     * Copies coordinates and title from an Event or a Venue, then picks the colours. A reminder on
     * an event or the favourite flag on a venue counts as saved and paints the status bar, title,
     * back arrow and divider purple; otherwise they turn green. Any other model type leaves the
     * coordinates and title untouched and gets the green scheme.
     */
    public void bindItem(Object model) {
        boolean isSaved = false;
        if (model instanceof Event) {
            Event event = ((Event) model);
            latitude = event.getLatitude();
            longitude = event.getLongitude();
            titleView.setText(event.getTitle());
            isSaved = event.isReminderSet();
        } else if (model instanceof Venue) {
            Venue venue = ((Venue) model);
            latitude = venue.getLatitude();
            longitude = venue.getLongitude();
            titleView.setText(venue.getName());
            isSaved = venue.isFavorite();
        }
        if (isSaved) {
            // setStatusBarColor exists only from API 21, so older devices keep the default status
            // bar colour.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getWindow().setStatusBarColor(getResources().getColor(R.color.saved_purple));
            }
            titleView.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.saved_purple));
            backButtonIcon.setImageResource(R.drawable.ic_arrow_back_purple_24dp);
            toolbarDivider.setBackgroundColor(ContextCompat.getColor(getBaseContext(), R.color.saved_purple));
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getWindow().setStatusBarColor(getResources().getColor(R.color.not_saved_green));
            }
            titleView.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.not_saved_green));
            backButtonIcon.setImageResource(R.drawable.ic_arrow_back_green_24dp);
            toolbarDivider.setBackgroundColor(ContextCompat.getColor(getBaseContext(), R.color.not_saved_green));
        }
    }

    /**
     * Manipulates the map once available.
     * This callback is triggered when the map is ready to be used.
     * Adds a marker for the shown event or venue and moves the camera to it.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;

        // Enabling the my-location layer without the location permission throws a
        // SecurityException, so it is switched on only when the permission is granted.
        if (LocationPermissionHelper.isPermissionGranted(activity)) {
            this.googleMap.setMyLocationEnabled(true);
        }
        this.googleMap.getUiSettings().setAllGesturesEnabled(true);
        this.googleMap.getUiSettings().setCompassEnabled(true);

        // Nothing is drawn when neither lookup produced an item; if both were set, the event
        // decides the marker position.
        if (event != null || venue != null) {
            this.googleMap.setInfoWindowAdapter(new MarkerInfoWindowAdapter());
            LatLng markerLatLng = null;
            if (event != null)
                markerLatLng = new LatLng(event.getLatitude(), event.getLongitude());
            else if (venue != null)
                markerLatLng = new LatLng(venue.getLatitude(), venue.getLongitude());

            MarkerOptions markerOptions = new MarkerOptions();
            markerOptions.position(markerLatLng);
            this.googleMap.addMarker(markerOptions);

            /** Moves the map camera to the position of the marker using Google Maps API */

            float zoom = 14.0f;

            // Jumps to the marker without animation, at zoom level 14.
            this.googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(markerLatLng, zoom));
        }


    }

    /**
     * Launches this activity for an event on the UI thread. The scope name is added as a key so
     * that onCreate picks a lookup branch. idParameter picks the id key: exactly EVENT_ID gives
     * EVENT_ID, and any other non-null string gives EVENT_OBJECT; both carry event.getId(). A null
     * activity does nothing.
     */
    public static void startWithEvent(final Activity activity, final ListScope scope, final String idParameter, final Event event) {
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(activity, MapsActivity.class);
                    intent.putExtra(scope.toString(), event.getId());
                    if (idParameter.equals("EVENT_ID")) {
                        intent.putExtra("EVENT_ID", event.getId());
                    } else {
                        intent.putExtra("EVENT_OBJECT", event.getId());
                    }
                    // From API 21 the status bar background is shared into the new activity as a
                    // scene transition; if building those options throws IllegalArgumentException,
                    // the intent is started plainly instead.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        try {
                            List<Pair<View, String>> pairs = new ArrayList<>();
                            pairs.add(Pair.create(activity.findViewById(android.R.id.statusBarBackground), Window.STATUS_BAR_BACKGROUND_TRANSITION_NAME));
                            ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(activity,
                                    pairs.toArray(new Pair[pairs.size()]));
                            activity.startActivity(intent, options.toBundle());
                        } catch (IllegalArgumentException ex) {
                            activity.startActivity(intent);
                        }
                    } else {
                        activity.startActivity(intent);
                    }
                }
            });
        }
    }

    /**
     * The venue counterpart of startWithEvent: the scope key and either VENUE_ID, when idParameter
     * equals it, or VENUE_OBJECT carry venue.getVenueId(), with the same status-bar transition and
     * plain fallback.
     */
    public static void startWithVenue(final Activity activity, final ListScope scope, final String idParameter, final Venue venue) {
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(activity, MapsActivity.class);
                    intent.putExtra(scope.toString(), venue.getVenueId());
                    if (idParameter.equals("VENUE_ID")) {
                        intent.putExtra("VENUE_ID", venue.getVenueId());
                    } else {
                        intent.putExtra("VENUE_OBJECT", venue.getVenueId());
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        try {
                            List<Pair<View, String>> pairs = new ArrayList<>();
                            pairs.add(Pair.create(activity.findViewById(android.R.id.statusBarBackground), Window.STATUS_BAR_BACKGROUND_TRANSITION_NAME));
                            ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(activity,
                                    pairs.toArray(new Pair[pairs.size()]));
                            activity.startActivity(intent, options.toBundle());
                        } catch (IllegalArgumentException ex) {
                            activity.startActivity(intent);
                        }
                    } else {
                        activity.startActivity(intent);
                    }
                }
            });
        }
    }

    /**
     * Draws the whole marker window from one view, inflated once per adapter and refilled on every
     * call. If both an event and a venue are set, the venue's values overwrite the event's.
     * Because getInfoWindow always returns a view, the map does not ask getInfoContents.
     */
    class MarkerInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

        private final View infoWindowView = getLayoutInflater()
                .inflate(R.layout.viewholder_maps_infowindow, null);

        @Override
        public View getInfoWindow(final Marker marker) {

            final ImageView imageInfoWindow = (ImageView) infoWindowView.findViewById(R.id.viewholder_maps_infowindow_image);
            String coverUrl = "";
            if (event != null) {
                coverUrl = event.getCoverUrl();
            }
            if (venue != null) {
                coverUrl = venue.getProfilePic();
            }
            RequestBuilder<Drawable> drawableRequestBuilder = Glide.with(getApplicationContext()).load(coverUrl).centerCrop()
                    .diskCacheStrategy(DiskCacheStrategy.ALL);
            drawableRequestBuilder.listener(new RequestListener<Drawable>() {

                @Override
                public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                    return false;
                }

                @Override
                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                    // Re-open the info window so it is redrawn with the freshly loaded image
                    if (dataSource != DataSource.MEMORY_CACHE) {
                        // Re-showing calls getInfoWindow again, which loads the same URL once
                        // more. Skipping results that come from the memory cache lets that second
                        // pass end the cycle once the image is held in memory.
                        marker.hideInfoWindow();
                        marker.showInfoWindow();
                    }
                    // Returning false lets Glide go on to set the image into the target as usual.
                    return false;
                }
            });
            // The image is set without a fade, since the window is a static snapshot taken when it
            // is shown.
            drawableRequestBuilder.dontAnimate().into(imageInfoWindow);

            TextView titleText = (TextView) infoWindowView.findViewById(R.id.viewholder_maps_infowindow_title);
            if (event != null) {
                titleText.setText(event.getTitle());
                if (event.isReminderSet()) {
                    titleText.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.saved_purple));
                } else {
                    titleText.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.not_saved_green));
                }
            }
            if (venue != null) {
                titleText.setText(venue.getName());
                if (venue.isFavorite()) {
                    titleText.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.saved_purple));
                } else {
                    titleText.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.not_saved_green));
                }
            }

            TextView locationText = (TextView) infoWindowView.findViewById(R.id.viewholder_maps_infowindow_location_text);
            if (event != null) {
                locationText.setText(event.getVenuesName());
            }
            if (venue != null) {
                locationText.setText(venue.getStreet());
            }

            TextView dateText = (TextView) infoWindowView.findViewById(R.id.viewholder_maps_infowindow_date_text);
            if (event != null) {
                // Fills the two placeholders of filter_custom_date: the start with weekday, month,
                // day and time, and the end with day, month and time.
                dateText.setText(getString(R.string.filter_custom_date,
                        DateUtils.formatDate(event.getStartTime(), "EEE, MMM d, HH:mm"),
                        DateUtils.formatDate(event.getEndTime(), "d MMM, HH:mm")));
            }
            if (venue != null) {
                // A venue has no dates, so the reused view is cleared rather than keeping text
                // from an earlier fill.
                dateText.setText("");
            }

            return infoWindowView;
        }


        @Override
        public View getInfoContents(Marker marker) {
            return null;
        }
    }
}
