/*
 * Shows one venue, found in the local Realm database by its contact email, with a loading label
 * until the venue is available. onCreate starts an asynchronous Realm query and, alongside it, a
 * network request for the same venue. The response is written into Realm in a background
 * transaction. The query's change listener then puts a VenueDetailFragment into the container and
 * styles the toolbar. If the query finished empty and the venue is stored afterwards, the activity
 * is recreated so a new query can find it.
 */
package eu.quarivik.invisiblecity.view.navigationview.navigationview.about;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.android.volley.VolleyError;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import eu.quarivik.invisiblecity.Main_Application;
import eu.quarivik.invisiblecity.R;
import eu.quarivik.invisiblecity.components.RequestManager;
import eu.quarivik.invisiblecity.data.Venue;
import eu.quarivik.invisiblecity.filter.ListScope;
import eu.quarivik.invisiblecity.helpers.RealmUtils;
import eu.quarivik.invisiblecity.view.venue.VenueDetailFragment;

import com.android.volley.Request;
import com.android.volley.Response;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import io.realm.ObjectChangeSet;
import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.RealmObjectChangeListener;
import io.realm.RealmQuery;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Activity_Quarivik_Venue extends AppCompatActivity {

    /**
     * Holds a reference to the activity so the back button's anonymous listener can finish it.
     */
    private Activity_Quarivik_Venue activity;

    private FrameLayout backButtonContainer;
    private ImageView backButtonIcon;
    private TextView titleView;
    private TextView loadingView;
    private FrameLayout divider;
    private FrameLayout container;

    private Venue venue;
    private Realm realm;

    @Override
    protected void attachBaseContext(Context base) {
        // Wrapping the base context with ViewPump lets its interceptors act on every view this
        // activity inflates.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(base));
    }

    public void updateTitle() {

        // isLoaded stays false until the async query completes, so until then the title is left
        // empty.
        if (venue.isLoaded()) {
            applyVenueStyle(venue);
        } else {
            titleView.setText("");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_venue_quarivik);
        this.activity = this;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Colours the status bar green right away, before any venue is known; applyVenueStyle
            // sets the same colour again later.
            getWindow().setStatusBarColor(getResources().getColor(R.color.not_saved_green));
        }
        // Views must be bound before the change listener and updateTitle below use titleView,
        // loadingView and container.
        initViews(savedInstanceState);

        realm = Realm.getDefaultInstance();
        RealmQuery<Venue> query = realm.where(Venue.class);
        query.equalTo("email", "contact@sample-vendor.example");
        // findFirstAsync returns at once with an unloaded object; its result arrives later through
        // the change listener.
        venue = query.findFirstAsync();
        // Both branches add the detail fragment under the tag VENUE_QUARIVIK, which later changes use
        // to find it.
        venue.addChangeListener(new RealmObjectChangeListener<Venue>() {
            @Override
            public void onChange(Venue venue, ObjectChangeSet changeSet) {
                // A null change set means the async query has just completed. isValid is false
                // when no venue with that email is stored yet, and in that case nothing is shown.
                if (changeSet == null) {
                    if (venue.isValid()) {
                        Activity_Quarivik_Venue.this.updateTitle();
                        loadingView.setVisibility(View.GONE);
                        FragmentManager fragmentManager = getSupportFragmentManager();
                        Fragment fragment = new VenueDetailFragment();
                        Bundle args = new Bundle();
                        // The venue id is passed to the detail fragment under the key
                        // ListScope.ALL.toString().
                        args.putInt(ListScope.ALL.toString(), venue.getVenueId());
                        fragment.setArguments(args);
                        // commitNow applies the replace immediately, so a findFragmentByTag in a
                        // later change already sees the fragment.
                        fragmentManager.beginTransaction()
                                .replace(container.getId(), fragment, "VENUE_QUARIVIK")
                                .commitNow();
                    }
                } else if (!changeSet.isDeleted()) {
                    // A later change shows the venue only if its fragment is not there yet
                    if (Activity_Quarivik_Venue.this.getSupportFragmentManager().findFragmentByTag("VENUE_QUARIVIK") == null) {
                        Activity_Quarivik_Venue.this.updateTitle();
                        loadingView.setVisibility(View.GONE);
                        Fragment fragment = new VenueDetailFragment();
                        Bundle args = new Bundle();
                        args.putInt(ListScope.ALL.toString(), venue.getVenueId());
                        fragment.setArguments(args);
                        FragmentManager fragmentManager = getSupportFragmentManager();
                        fragmentManager.beginTransaction()
                                .replace(container.getId(), fragment, "VENUE_QUARIVIK")
                                .commitNow();
                    }
                }
            }
        });
        // Runs while the query is still pending, so the title stays empty and the loading label
        // shows until the listener hides it.
        updateTitle();
        loadingView.setVisibility(View.VISIBLE);

        Request<JSONObject> request = new com.android.volley.toolbox.JsonObjectRequest(Request.Method.GET,
                Main_Application.getServerUrl() + "/venues?email=contact@sample-vendor.example", null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(final JSONObject response) {
                        // This caller-side Realm instance starts the async transaction and is
                        // closed in both onSuccess and onError.
                        final Realm backgroundRealm = Realm.getDefaultInstance();
                        backgroundRealm.executeTransactionAsync(new Realm.Transaction() {
                            @Override
                            public void execute(Realm realm) {
                                try {
                                    // The venues sit two levels deep, under data.data. A response
                                    // without a non-null data field writes nothing.
                                    if (response.has("data") && !response.isNull("data")) {
                                        JSONArray venues = response.getJSONObject("data").getJSONArray("data");
                                        for (int i = 0; i < venues.length(); i++) {
                                            // Each array element is converted by Venue.fromJson,
                                            // and null results are skipped.
                                            Venue receivedVenue = Venue.fromJson(realm, venues.getJSONObject(i));

                                            if (receivedVenue != null) {
                                                // Venues marked as deleted on the server are removed locally
                                                if (receivedVenue.getDeletedAt() != null) {
                                                    RealmQuery<Venue> query = realm.where(Venue.class);
                                                    query.equalTo("id", receivedVenue.getVenueId());
                                                    // The local copy is looked up by the server id and
                                                    // deleted only if it exists; a deleted venue never
                                                    // stored here is ignored.
                                                    RealmObject venue = query.findFirst();
                                                    if (venue != null) {
                                                        venue.deleteFromRealm();
                                                    }
                                                } else {
                                                    // Inserts a new venue or overwrites the stored one
                                                    // that has the same primary key.
                                                    realm.copyToRealmOrUpdate(receivedVenue);
                                                }
                                            }
                                        }
                                    }
                                } catch (JSONException e) {
                                    // The exception is caught inside execute, so a JSON error ends
                                    // the loop but the transaction still commits the venues
                                    // written before it.
                                    e.printStackTrace();
                                }
                            }
                        }, new Realm.Transaction.OnSuccess() {
                            @Override
                            public void onSuccess() {
                                // The async lookup above found no venue and stays empty: once it is stored, the page starts again to show it.
                                if (!venue.isValid() && realm.where(Venue.class).equalTo("email", "contact@sample-vendor.example").findFirst() != null) recreate();
                                RealmUtils.closeRealm(backgroundRealm);
                            }
                        }, new Realm.Transaction.OnError() {
                            @Override
                            public void onError(Throwable error) {
                                error.printStackTrace();
                                // Closed on failure too, so each outcome releases the instance
                                // opened in onResponse.
                                RealmUtils.closeRealm(backgroundRealm);
                            }
                        });
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.printStackTrace();
                        // Network errors are only logged and reported; the loading label stays
                        // visible unless a stored venue has already hidden it.
                        FirebaseCrashlytics.getInstance().recordException(error);
                    }
                });
        // Caching is turned off, so each opening of the page fetches the venue data again.
        request.setShouldCache(false);
        RequestManager.getInstance(this.getApplicationContext()).enqueue(request, "ACTIVITY_VENUE_QUARIVIK");
    }

    @Override
    public void onDestroy() {
        if (this.venue != null) {
            // Listeners are removed before the Realm is closed, so no change callback reaches the
            // destroyed activity.
            venue.removeAllChangeListeners();
        }
        RealmUtils.closeRealm(realm);
        super.onDestroy();
    }


    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public void initViews(Bundle bundle) {
        this.backButtonContainer = (FrameLayout) findViewById(R.id.activity_venue_toolbar_back_button_container);
        this.backButtonIcon = (ImageView) findViewById(R.id.activity_venue_toolbar_back_button_icon);
        this.backButtonContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // supportFinishAfterTransition runs the reverse of the entry scene transition, if
                // one was used, before finishing.
                activity.supportFinishAfterTransition();
            }
        });
        this.titleView = (TextView) findViewById(R.id.activity_venue_toolbar_title);
        this.loadingView = (TextView) findViewById(R.id.activity_venue_quarivik_loading);
        this.divider = (FrameLayout) findViewById(R.id.activity_venue_toolbar_divider);
        this.container = (FrameLayout) findViewById(R.id.activity_venue_quarivik_container);
    }

    /**
     * Sets the venue name and colours the status bar, title, divider and back icon in the same
     * green, with the green close icon on the back button.
     */
    public void applyVenueStyle(Venue venue) {
        this.titleView.setText(venue.getName());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(getResources().getColor(R.color.not_saved_green));
        }
        this.titleView.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.not_saved_green));
        this.divider.setBackgroundColor(ContextCompat.getColor(getBaseContext(), R.color.not_saved_green));
        this.backButtonIcon.setImageDrawable(ContextCompat.getDrawable(getBaseContext(), R.drawable.ic_icon_close_green));
    }

}
