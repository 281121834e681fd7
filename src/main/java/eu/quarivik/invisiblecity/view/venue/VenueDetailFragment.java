/*
 * Shows one stored venue: its picture, street, phone, email, website, a description that can be
 * folded to four lines, and a map pin. onCreateView opens a Realm instance, and onViewCreated
 * binds the views, starts an async query for the venue whose id comes from the arguments, and asks
 * for the map. A change listener on the venue feeds refreshFields, which rebinds every view when
 * the whole object is reported or only the views tied to each changed field. The map and the venue
 * arrive in either order, so both onMapReady and refreshFields draw the pin once both are ready.
 * onDestroyView removes the listeners and closes Realm.
 */
package eu.quarivik.invisiblecity.view.venue;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.os.Handler;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import eu.quarivik.invisiblecity.Main_Application;
import eu.quarivik.invisiblecity.MapsActivity;
import eu.quarivik.invisiblecity.R;
import eu.quarivik.invisiblecity.data.Venue;
import eu.quarivik.invisiblecity.filter.ListScope;
import eu.quarivik.invisiblecity.helpers.RealmUtils;

import io.realm.ObjectChangeSet;
import io.realm.Realm;
import io.realm.RealmObjectChangeListener;
import io.realm.RealmQuery;

/**
 * Implements OnMapReadyCallback so that the fragment itself can be passed to getMapAsync and
 * receive the GoogleMap.
 */
public class VenueDetailFragment extends Fragment implements OnMapReadyCallback {

    /**
     * Opened in onCreateView and closed in onDestroyView, so it lives exactly as long as the view,
     * and the live venue object depends on it.
     */
    private Realm realm;

    /**
     * Live result of findFirstAsync: it exists at once but can be read only after the query
     * completes, which the change listener reports.
     */
    private Venue venue;
    /**
     * Set to this in onCreate, which runs before onViewCreated, so it is non-null wherever the
     * anonymous listeners, Glide and getMapAsync use it.
     */
    private VenueDetailFragment host;

    private ImageView venueImage;
    private SupportMapFragment mapFragment;
    /**
     * Null until onMapReady; showLocationOnMap does nothing while it is null.
     */
    private GoogleMap map;

    private TextView locationText;
    private TextView phoneText;
    private TextView emailText;
    private TextView urlText;

    private ImageView locationIcon;
    private ImageView phoneIcon;
    private ImageView emailIcon;
    private ImageView urlIcon;

    private TextView descriptionText;

    private TextView showMoreText;
    private FrameLayout showMoreContainer;

    /**
     * Whether the user has opened the full description; kept across description rebinds, so a
     * later layout pass restores the user's choice rather than folding the text again.
     */
    private boolean expanded = false;

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // Listeners are removed before Realm is closed, so no change callback reaches the views
        // after they are torn down.
        if (venue != null) {
            venue.removeAllChangeListeners();
        }
        RealmUtils.closeRealm(realm);
        super.onDestroyView();
    }

    /**
     * Needs realm to be open, so it runs only after onCreateView. The argument key picks which id
     * is read: if the ALL key is present its int is used, otherwise the int under the SAVED key;
     * Bundle.getInt yields 0 for a missing key.
     */
    public void loadVenue() {
        if (getArguments() != null) {
            // For example, arguments holding the ALL key with 7 query the venue whose "id" equals
            // 7.
            if (getArguments().containsKey(ListScope.ALL.toString())) {
                RealmQuery<Venue> venueQuery = realm.where(Venue.class);
                venueQuery.equalTo("id", getArguments().getInt(ListScope.ALL.toString()));
                // findFirstAsync returns immediately; the fields are filled later and announced
                // through the listener added below.
                venue = venueQuery.findFirstAsync();
            } else {
                RealmQuery<Venue> venueQuery = realm.where(Venue.class);
                venueQuery.equalTo("id", getArguments().getInt(ListScope.SAVED.toString()));
                venue = venueQuery.findFirstAsync();
            }
        }
        // The listener keeps the views in sync with the stored venue. A null change set means the
        // whole object is reported, so every view is rebound, but only when isValid() holds. Otherwise
        // only the views tied to the changed field names are refreshed.
        venue.addChangeListener(new RealmObjectChangeListener<Venue>() {
            @Override
            public void onChange(Venue venue, ObjectChangeSet changeset) {
                if (changeset == null) {
                    if (venue.isValid()) refreshFields("", true);
                } else {
                    if (changeset.isDeleted()) return; //Object has been deleted. It is invalid
                    String[] changedAttributes = changeset.getChangedFields();
                    // Each changed field name is handled in its own call, so a change to phone and
                    // email runs refreshFields twice, each time updating one group of views.
                    for (String field : changedAttributes) {
                        refreshFields(field, false);
                    }
                }
            }
        });
    }

    /**
     * Recolors icons, texts, link colors and the toggle label by favorite status: purple drawables
     * and saved_purple when favorite, green drawables and not_saved_green otherwise. Both branches
     * set the same views, so a switch fully overrides the earlier look. Uses getContext(), so it
     * needs the fragment attached.
     */
    public void applyStatusColors() {
        if (venue != null) {
            if (venue.isFavorite()) {
                locationIcon.setImageResource(R.drawable.ic_icon_locationpin_purple);
                phoneIcon.setImageResource(R.drawable.ic_icon_phone_purple);
                emailIcon.setImageResource(R.drawable.ic_icon_email_purple);
                urlIcon.setImageResource(R.drawable.ic_icon_url_purple);

                locationText.setTextColor(ContextCompat.getColor(getContext(), R.color.saved_purple));
                phoneText.setTextColor(ContextCompat.getColor(getContext(), R.color.saved_purple));
                emailText.setTextColor(ContextCompat.getColor(getContext(), R.color.saved_purple));
                urlText.setTextColor(ContextCompat.getColor(getContext(), R.color.saved_purple));

                locationText.setLinkTextColor(ContextCompat.getColor(getContext(), R.color.saved_purple));
                phoneText.setLinkTextColor(ContextCompat.getColor(getContext(), R.color.saved_purple));
                emailText.setLinkTextColor(ContextCompat.getColor(getContext(), R.color.saved_purple));
                urlText.setLinkTextColor(ContextCompat.getColor(getContext(), R.color.saved_purple));

                showMoreText.setTextColor(ContextCompat.getColor(getContext(), R.color.saved_purple));
            } else {
                locationIcon.setImageResource(R.drawable.ic_icon_locationpin_green);
                phoneIcon.setImageResource(R.drawable.ic_icon_phone_green);
                emailIcon.setImageResource(R.drawable.ic_icon_email_green);
                urlIcon.setImageResource(R.drawable.ic_icon_url_green);

                locationText.setTextColor(ContextCompat.getColor(getContext(), R.color.not_saved_green));
                phoneText.setTextColor(ContextCompat.getColor(getContext(), R.color.not_saved_green));
                emailText.setTextColor(ContextCompat.getColor(getContext(), R.color.not_saved_green));
                urlText.setTextColor(ContextCompat.getColor(getContext(), R.color.not_saved_green));

                locationText.setLinkTextColor(ContextCompat.getColor(getContext(), R.color.not_saved_green));
                phoneText.setLinkTextColor(ContextCompat.getColor(getContext(), R.color.not_saved_green));
                emailText.setLinkTextColor(ContextCompat.getColor(getContext(), R.color.not_saved_green));
                urlText.setLinkTextColor(ContextCompat.getColor(getContext(), R.color.not_saved_green));

                showMoreText.setTextColor(ContextCompat.getColor(getContext(), R.color.not_saved_green));
            }
        }
    }

    /**
     * Reads latitude and longitude, so the venue must be loaded; callers reach it only from a full
     * rebind, a coordinate change, or onMapReady after a load check.
     */
    public void showLocationOnMap() {
        if (map != null) {
            final LatLng latLng = new LatLng(venue.getLatitude(), venue.getLongitude());
            com.google.android.gms.maps.model.MarkerOptions markerOptions = new com.google.android.gms.maps.model.MarkerOptions();
            markerOptions.position(latLng);
            // The venue's earlier marker goes, so a moved venue or a rebind shows one pin.
            map.clear();
            map.addMarker(markerOptions);

            // The camera is set now and again after 2 s and 4 s, all at zoom 16. Each delayed move
            // is skipped once host.getActivity() is null or finishing.
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 16));
            // new Handler() binds to the calling thread's looper, so the delayed moves run on that
            // same thread.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (host.getActivity() != null && !host.getActivity().isFinishing()) {
                        map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 16));
                        Handler handler = new Handler();
                        // Scheduled only inside the first callback and after its guard passes, so
                        // if the activity is gone at 2 s the 4 s move is never posted.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (host.getActivity() != null && !host.getActivity().isFinishing()) {
                                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 16));
                                }
                            }
                        }, 2000);
                    }
                }
            }, 2000);

            // A tap on the map opens MapsActivity for this venue, under the same host.getActivity() guard.
            map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                @Override
                public void onMapClick(LatLng latLng) {
                    if (host.getActivity() != null && !host.getActivity().isFinishing()) {
                        MapsActivity.startWithVenue(host.getActivity(), Main_Application.mode, "VENUE_ID", venue);
                    }
                }
            });
        }

    }

    /**
     * Must run before loadVenue, because the change listener writes into these fields.
     */
    public void bindViews(View rootView) {
        venueImage = (ImageView) rootView.findViewById(R.id.viewholder_detail_venue_image);
        // The map is a fragment nested in this fragment's layout, so it is looked up through the
        // child fragment manager, not the root view.
        mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.viewholder_detail_venue_map);

        locationText = (TextView) rootView.findViewById(R.id.viewholder_detail_venue_location_text);
        phoneText = (TextView) rootView.findViewById(R.id.viewholder_detail_venue_phone_text);
        emailText = (TextView) rootView.findViewById(R.id.viewholder_detail_venue_email_text);
        urlText = (TextView) rootView.findViewById(R.id.viewholder_detail_venue_url_text);

        locationIcon = (ImageView) rootView.findViewById(R.id.viewholder_detail_venue_location_icon);
        phoneIcon = (ImageView) rootView.findViewById(R.id.viewholder_detail_venue_phone_icon);
        emailIcon = (ImageView) rootView.findViewById(R.id.viewholder_detail_venue_email_icon);
        urlIcon = (ImageView) rootView.findViewById(R.id.viewholder_detail_venue_url_icon);

        descriptionText = (TextView) rootView.findViewById(R.id.viewholder_detail_venue_description_text);

        showMoreContainer = (FrameLayout) rootView.findViewById(R.id.viewholder_detail_venue_showmore_container);
        showMoreText = (TextView) rootView.findViewById(R.id.viewholder_detail_venue_showmore_text);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        host = this;
    }

    /**
     * field is one changed field name; bindAll forces every block. Each block runs when
     * Venue.matchesField accepts the name for its VenueField, or when bindAll is true. A full bind
     * passes an empty name with true; a change reported for the email field updates only emailText
     * and its links.
     */
    public void refreshFields(String field, boolean bindAll) {
        if (Venue.matchesField(field, Venue.VenueField.profilePic) || bindAll) {
            RequestBuilder<?> imageRequest = Glide.with(host).load(venue.getProfilePic()).centerCrop();
            // Glide.with(host) ties the load to this fragment's lifecycle; DiskCacheStrategy.ALL
            // caches both the source image and the center-cropped result.
            imageRequest.diskCacheStrategy(DiskCacheStrategy.ALL).into(venueImage);
        }

        if (Venue.matchesField(field, Venue.VenueField.street) || bindAll) {
            locationText.setText(venue.getStreet());
        }
        if (Venue.matchesField(field, Venue.VenueField.phone) || bindAll) {
            phoneText.setText(venue.getPhone());
            // addLinks works on the current text, so it has to follow setText; numbers in it
            // become tappable.
            Linkify.addLinks(phoneText, Linkify.PHONE_NUMBERS);
        }
        if (Venue.matchesField(field, Venue.VenueField.email) || bindAll) {
            emailText.setText(venue.getEmail());
            Linkify.addLinks(emailText, Linkify.EMAIL_ADDRESSES);
        }
        if (Venue.matchesField(field, Venue.VenueField.website) || bindAll) {
            urlText.setText(venue.getWebsite());
            Linkify.addLinks(urlText, Linkify.WEB_URLS);
        }

        if (Venue.matchesField(field, Venue.VenueField.description) || bindAll) {
            descriptionText.setText(venue.getDescription());
            // New text is shown from its first line rather than from any earlier scroll offset.
            descriptionText.scrollTo(0, 0);
            androidx.core.text.util.LinkifyCompat.addLinks(descriptionText, Linkify.ALL);

            // The line count is known only after layout, so the fold decision waits for the next
            // global layout; the listener removes itself after one run.
            descriptionText.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            // Text over four lines gets the toggle: folded to four lines with
                            // "show more" when not expanded, opened to 1000 lines with "show less"
                            // when expanded. For nine lines and expanded false, maxLines becomes 4
                            // and the container shows.
                            if (descriptionText.getLineCount() > 4) {
                                if (!expanded) {
                                    showMoreText.setText(getString(R.string.action_show_more));
                                    showMoreContainer.setVisibility(View.VISIBLE);
                                    // ObjectAnimator sets maxLines through the view's setter; with
                                    // duration 0 the value applies at once.
                                    ObjectAnimator animation = ObjectAnimator.ofInt(descriptionText, "maxLines", 4); // we animate towards that value
                                    animation.addListener(new Animator.AnimatorListener() {
                                        @Override
                                        public void onAnimationStart(Animator animation) {

                                        }

                                        @Override
                                        public void onAnimationEnd(Animator animation) {
                                            // The scroll reset is posted, so it runs after the
                                            // view handles the new line limit and leaves the first
                                            // four lines in sight.
                                            descriptionText.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    descriptionText.scrollTo(0, 0);
                                                }
                                            });
                                        }

                                        @Override
                                        public void onAnimationCancel(Animator animation) {

                                        }

                                        @Override
                                        public void onAnimationRepeat(Animator animation) {

                                        }
                                    });
                                    animation.setDuration(0).start();
                                } else {
                                    showMoreText.setText(getString(R.string.action_show_less));
                                    showMoreContainer.setVisibility(View.VISIBLE);
                                    // 1000 lines acts as no limit for the opened description.
                                    ObjectAnimator animation = ObjectAnimator.ofInt(descriptionText, "maxLines", 1000);
                                    animation.setDuration(0).start();
                                }
                            } else {
                                // With four lines or fewer no toggle is needed, so the container
                                // is hidden; the label still follows expanded so it is right if
                                // the text grows later.
                                if (!expanded) {
                                    showMoreText.setText(getString(R.string.action_show_more));
                                } else {
                                    showMoreText.setText(getString(R.string.action_show_less));
                                }
                                showMoreContainer.setVisibility(View.GONE);
                            }
                            descriptionText.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }
                    });

            // Set only on a full bind; setOnClickListener replaces any earlier listener, and
            // partial description updates keep the one already set.
            if (bindAll) {
                showMoreContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Each tap flips expanded and animates maxLines over 100 ms, to 1000 when
                        // opening and to 4 when closing. The label changes at once, before the
                        // animation ends.
                        if (!expanded) {
                            expanded = true;
                            ObjectAnimator animation = ObjectAnimator.ofInt(descriptionText, "maxLines", 1000);
                            animation.setDuration(100).start();

                            showMoreText.setText(getString(R.string.action_show_less));

                        } else {
                            expanded = false;

                            // Folding back also resets the scroll after the animation, as in the
                            // layout pass above, so the top four lines stay visible.
                            ObjectAnimator animation = ObjectAnimator.ofInt(descriptionText, "maxLines", 4); // we animate towards that value
                            animation.addListener(new Animator.AnimatorListener() {
                                @Override
                                public void onAnimationStart(Animator animation) {

                                }

                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    descriptionText.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            descriptionText.scrollTo(0, 0);
                                        }
                                    });
                                }

                                @Override
                                public void onAnimationCancel(Animator animation) {

                                }

                                @Override
                                public void onAnimationRepeat(Animator animation) {

                                }
                            });
                            animation.setDuration(100).start();

                            showMoreText.setText(getString(R.string.action_show_more));
                        }
                    }
                });
            }
        }

        // A favorite change only recolors; no text is rebound.
        if (Venue.matchesField(field, Venue.VenueField.favorite) || bindAll) {
            applyStatusColors();
        }

        // A change to either coordinate redraws the marker and moves the camera.
        if (Venue.matchesField(field, Venue.VenueField.latitude) ||
                Venue.matchesField(field, Venue.VenueField.longitude) || bindAll) {
            showLocationOnMap();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // initialize the realm instance
        realm = Realm.getDefaultInstance();

        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_venue_detail, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Views are bound first, then the venue query and its listener, then the map request, so
        // every callback finds its views set.
        bindViews(view);
        loadVenue(); // Loads the selected venue from the local Realm instance and adds a listener to it
        // host is this fragment, so onMapReady below receives the map.
        mapFragment.getMapAsync(host); // Assigns map
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        // Hides the built-in map toolbar buttons that would otherwise appear when the marker is
        // tapped.
        googleMap.getUiSettings().setMapToolbarEnabled(false);

        // The map can be ready before the async query finishes; then nothing is drawn here, and
        // the full rebind from the change listener draws the pin once the venue loads.
        if (venue.isLoaded() && venue.isValid()) {
            showLocationOnMap();
        }
    }
}
