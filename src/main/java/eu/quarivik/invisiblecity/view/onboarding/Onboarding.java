/*
 * Finds the user's closest city from the device location and lets them either continue into the
 * main screen or pick a city by hand. onStart either asks for location permission or connects a
 * Google API client. onConnected reads the last known location, and refreshLocationState checks it
 * and connectivity before fetchClosestCity asks the nearby-cities endpoint through Volley. The
 * reply is stored in Realm, and after 100 ms the text box shows the closest city or an error. That
 * text box is shared state: its current string decides whether detection runs again, and manual
 * picks return through onActivityResult using request code 10000.
 */
package eu.quarivik.invisiblecity.view.onboarding;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.util.Pair;
import androidx.appcompat.app.AppCompatActivity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import eu.quarivik.invisiblecity.AnalyticsTracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import eu.quarivik.invisiblecity.BaseActivity;
import eu.quarivik.invisiblecity.Main_Application;
import eu.quarivik.invisiblecity.R;
import eu.quarivik.invisiblecity.components.RequestManager;
import eu.quarivik.invisiblecity.data.City;
import eu.quarivik.invisiblecity.data.SystemUser;
import eu.quarivik.invisiblecity.helpers.NetworkUtils2;
import eu.quarivik.invisiblecity.helpers.LocationPermissionHelper;
import eu.quarivik.invisiblecity.helpers.RealmUtils;
import eu.quarivik.invisiblecity.view.change_location.Activity_ChangeLocation;

import io.realm.Realm;
import io.realm.exceptions.RealmException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own callback target for the API client connection, fused location updates and the
 * permission helper, so every result of those services arrives back in one of the methods below.
 */
public class Onboarding extends AppCompatActivity
        implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener, LocationPermissionHelper.PermissionCallback {

    /**
     * Replaced by buildApiClient both in onCreate and after a failed connection, so later connect
     * and disconnect calls always act on the latest instance.
     */
    private GoogleApiClient apiClient;
    /**
     * Built anew on each successful connection in onConnected.
     */
    private LocationRequest locationRequest;
    /**
     * Null when the fused provider has no cached fix; refreshLocationState then shows the location
     * error instead of querying the server.
     */
    private Location lastLocation;
    private TextView titleText;
    private RelativeLayout inputContainer;
    private TextView cityTextBox;
    private ProgressBar loadingBox;
    private FrameLayout clearIcon;
    private FrameLayout nextButton;
    private LinearLayout nextContainer;
    /**
     * Holds this activity so the anonymous listeners and the delayed runnable can use it as a
     * Context and check isFinishing before touching views.
     */
    private Onboarding activity;
    /** Set once permission was asked for, so a denial that opens the city picker is not asked again. */
    private boolean permissionAsked;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_onboarding);
        // Assigned before any listener is registered, because every click handler builds its
        // Intent from this field.
        activity = this;

        // setStatusBarColor only exists from API 21, so older devices keep the theme's status bar
        // colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            activity.getWindow().setStatusBarColor(getResources().getColor(R.color.not_saved_green));
        }

        titleText = (TextView) findViewById(R.id.onboarding_text);

        inputContainer = (RelativeLayout) findViewById(R.id.onboarding_input_container);
        // Opening the picker with request code 10000 makes a chosen city appear in the text box
        // through onActivityResult; the "ONBOARDING" extra tells the picker where it was launched
        // from.
        inputContainer.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("RestrictedApi")
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(activity, Activity_ChangeLocation.class);
                intent.putExtra("ONBOARDING", "ONBOARDING");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    try {
                        // Two shared elements are animated: the system status bar background and
                        // the input container under the name "searchbar", which the picker must
                        // use as its transition name for the morph to match.
                        List<Pair<View, String>> pairs = new ArrayList<>();
                        Pair statusBar = Pair.create(findViewById(android.R.id.statusBarBackground), "android:status:background");
                        Pair searchBar = Pair.create(inputContainer, "searchbar");
                        pairs.add(statusBar);
                        pairs.add(searchBar);
                        ActivityOptionsCompat transitionActivityOptions = ActivityOptionsCompat.makeSceneTransitionAnimation(activity, pairs.toArray(new Pair[pairs.size()]));
                        startActivityForResult(intent, 10000, transitionActivityOptions.toBundle());
                        // Zero animations stop the default window transition from playing on top
                        // of the shared-element one.
                        overridePendingTransition(0, 0);
                    } catch (IllegalArgumentException exception) {
                        // If building the scene transition fails with IllegalArgumentException,
                        // the picker is still opened, just without the animation.
                        startActivityForResult(intent, 10000);
                    }
                } else {
                    startActivityForResult(intent, 10000);
                }

            }
        });

        cityTextBox = (TextView) findViewById(R.id.onboarding_text_box);
        loadingBox = (ProgressBar) findViewById(R.id.onboarding_loading_box);
        clearIcon = (FrameLayout) findViewById(R.id.onboarding_clear_icon);
        // The clear icon opens the same picker in the same way as tapping the input container, so
        // either leads to the manual choice.
        clearIcon.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("RestrictedApi")
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(activity, Activity_ChangeLocation.class);
                intent.putExtra("ONBOARDING", "ONBOARDING");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    try {
                        List<Pair<View, String>> pairs = new ArrayList<>();
                        Pair statusBar = Pair.create(findViewById(android.R.id.statusBarBackground), "android:status:background");
                        Pair searchBar = Pair.create(inputContainer, "searchbar");
                        pairs.add(statusBar);
                        pairs.add(searchBar);
                        ActivityOptionsCompat transitionActivityOptions = ActivityOptionsCompat.makeSceneTransitionAnimation(activity, pairs.toArray(new Pair[pairs.size()]));
                        startActivityForResult(intent, 10000, transitionActivityOptions.toBundle());
                        overridePendingTransition(0, 0);
                    } catch (IllegalArgumentException exception) {
                        startActivityForResult(intent, 10000);
                    }
                } else {
                    startActivityForResult(intent, 10000);
                }
            }
        });
        nextButton = (FrameLayout) findViewById(R.id.onboarding_next_button);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Both events are logged on every tap, the second with whatever name
                // Main_Application.cityName holds at that moment, whether it came from detection
                // or from the picker.
                AnalyticsTracker.Companion.getValue().logCityPickedClosest();
                AnalyticsTracker.Companion.getValue().logCityPicked(Main_Application.cityName);
                Intent intent = new Intent(activity, BaseActivity.class);
                // Start the main screen as a fresh task
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                // Only the status bar is shared here, since the search bar has no counterpart in
                // the main screen.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    try {
                        List<Pair<View, String>> pairs = new ArrayList<>();
                        Pair statusBar = Pair.create(findViewById(android.R.id.statusBarBackground), "android:status:background");
                        pairs.add(statusBar);
                        ActivityOptionsCompat transitionActivityOptions = ActivityOptionsCompat.makeSceneTransitionAnimation(activity, pairs.toArray(new Pair[pairs.size()]));
                        startActivity(intent, transitionActivityOptions.toBundle());
                        overridePendingTransition(0, 0);
                    } catch (IllegalArgumentException exception) {
                        startActivity(intent);
                    }
                } else {
                    startActivity(intent);
                }
            }
        });
        // Kept hidden until refreshLocationState makes it visible once detection has started.
        nextContainer = (LinearLayout) findViewById(R.id.onboarding_next_container);
        // The client is only built here; the connection is opened later by requestLocation, which
        // runs from onStart.
        buildApiClient();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 10000 is shared by both input clicks and the picker a denial opens.
        // Id 0 means no specific city, so the
        // planet earth label is shown instead of a name.
        if (requestCode == 10000) {
            // A cancelled picker returns a result other than RESULT_OK, so the text box keeps
            // whatever it showed before.
            if (resultCode == RESULT_OK) {
                if (Main_Application.cityId == 0) {
                    cityTextBox.setText(getString(R.string.city_planet_earth));
                } else {
                    cityTextBox.setText(Main_Application.cityName);
                }
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Asks for permission on the first start without it. The result arrives in
        // onPermissionGranted or onPermissionDenied.
        if (!LocationPermissionHelper.isPermissionGranted(this) && !permissionAsked) {
            // Setting the flag before showing the dialog means a later onStart, for example after
            // returning from the picker opened on denial, goes to requestLocation instead of
            // asking again.
            permissionAsked = true;
            LocationPermissionHelper.showPermissionDialog(this);
        } else {
            // Also reached when permission was already asked and denied; requestLocation then does
            // nothing because it checks the permission itself.
            requestLocation();
        }
    }

    public void requestLocation() {
        if (LocationPermissionHelper.isPermissionGranted(this)) {
            // The label is reset to the locating text only from the initial state or one of the
            // three error states, so a city found on an earlier start stays visible and is not
            // fetched again.
            if (cityTextBox.getText().toString().equals(getString(R.string.onboarding_city_detector_input_initial_state)) ||
                    cityTextBox.getText().toString().equals(getString(R.string.generic_check_internet)) ||
                    cityTextBox.getText().toString().equals(getString(R.string.onboarding_city_detector_error_detecting_closest_city)) ||
                    cityTextBox.getText().toString().equals(getString(R.string.onboarding_city_detector_error_location))) {
                cityTextBox.setText(getString(R.string.onboarding_location_locating));
            }
            // The outcome arrives asynchronously in onConnected, onConnectionSuspended or
            // onConnectionFailed.
            apiClient.connect();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (LocationPermissionHelper.isPermissionGranted(this)) {
            if (apiClient != null) {
                // Updates are removed while the client is still connected, because
                // stopLocationUpdates does nothing once the client is disconnected.
                stopLocationUpdates();
                // onStart connects again, and onConnected runs the detection again.
                apiClient.disconnect();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Also disconnected here, for a client that onStop left connected.
        if (apiClient != null) {
            apiClient.disconnect();
        }
    }

    @Override
    public void onPermissionGranted() {
                // Follows the same path as an onStart that already has permission: reset the label
                // if needed and connect.
                requestLocation();
    }

    @Override
    public void onPermissionDenied() {
                // Started for a result, so onActivityResult shows a city picked from here.
                Intent intent = new Intent(activity, Activity_ChangeLocation.class);
                intent.putExtra("ONBOARDING", "ONBOARDING");
                // Same shared-element launch as the input container click, with the same fallback
                // when the transition cannot be built.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    try {
                        List<Pair<View, String>> pairs = new ArrayList<>();
                        Pair statusBar = Pair.create(findViewById(android.R.id.statusBarBackground), "android:status:background");
                        Pair searchBar = Pair.create(inputContainer, "searchbar");
                        pairs.add(statusBar);
                        pairs.add(searchBar);
                        ActivityOptionsCompat transitionActivityOptions = ActivityOptionsCompat.makeSceneTransitionAnimation(activity, pairs.toArray(new Pair[pairs.size()]));
                        startActivityForResult(intent, 10000, transitionActivityOptions.toBundle());
                        overridePendingTransition(0, 0);
                    } catch (IllegalArgumentException exception) {
                        startActivityForResult(intent, 10000);
                    }
                } else {
                    startActivityForResult(intent, 10000);
                }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Forwards the system result to LocationPermissionHelper, passing this activity, which
        // implements its PermissionCallback.
        LocationPermissionHelper.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    protected void stopLocationUpdates() {
        // Guarded because onStop can run before a pending connection has completed, and removing
        // updates needs a connected client.
        if (apiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, this);
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        if (LocationPermissionHelper.isPermissionGranted(this)) {
            // Balanced power accuracy with updates every 10 s and at most every 5 s; the city
            // itself is worked out from the last location read just below, not from these updates.
            locationRequest = LocationRequest.create();
            locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
            locationRequest.setFastestInterval(5000);
            locationRequest.setInterval(10 * 1000);
            LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, this);
            // Can be null when the device has no cached fix yet.
            lastLocation = LocationServices.FusedLocationApi.getLastLocation(apiClient);
            // Detection runs only when requestLocation has just put the locating label in place,
            // so reconnecting after onStop does not replace a city already shown.
            if (cityTextBox.getText().toString().equals(getString(R.string.onboarding_location_locating))) {
                refreshLocationState();
            }
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
        // Reconnects the same client; onConnected then runs its checks again.
        apiClient.connect();
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // Swaps in a fresh, unconnected client; it is connected again the next time
        // requestLocation runs.
        buildApiClient();
    }

    public void buildApiClient() {
        // Registers this activity for both the connection callbacks and the failure listener, so
        // all client events land in the methods above.
        apiClient = new GoogleApiClient.Builder(this)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
    }

    @Override
    public void onLocationChanged(Location location) {

    }

    public void refreshLocationState() {
        // Shows the spinner and the next button area before the result is known, hiding the clear
        // icon until detection finishes either way.
        loadingBox.setVisibility(View.VISIBLE);
        clearIcon.setVisibility(View.GONE);
        nextContainer.setVisibility(View.VISIBLE);

        if (lastLocation != null) {
            // Connectivity is checked first; offline leaves the check-internet label, which
            // requestLocation treats as a state to retry on the next start.
            if (NetworkUtils2.isOnline(getApplicationContext())) {
                fetchClosestCity(lastLocation);
            } else {
                // The activity may be finishing by the time a late connection callback runs, so
                // views are only changed while it is still active.
                if (activity != null && !activity.isFinishing() && cityTextBox != null) {
                    loadingBox.setVisibility(View.GONE);
                    clearIcon.setVisibility(View.VISIBLE);
                    cityTextBox.setText(getString(R.string.generic_check_internet));
                }
            }
        } else {
            if (activity != null && !activity.isFinishing() && cityTextBox != null) {
                loadingBox.setVisibility(View.GONE);
                clearIcon.setVisibility(View.VISIBLE);
                cityTextBox.setText(getString(R.string.onboarding_city_detector_error_location));
            }
        }
    }

    /**
     * Asks the server for the city nearest the given location, writes it to Realm, and later shows
     * its name or the detection error.
     */
    public void fetchClosestCity(Location location) {

        if (activity != null && !activity.isFinishing() && cityTextBox != null) {
            cityTextBox.setText(getString(R.string.onboarding_location_locating));
        }
        // A GET request with no body to the URL built from the location's latitude and longitude.
        com.android.volley.toolbox.JsonObjectRequest jsonObjectRequest = new com.android.volley.toolbox.JsonObjectRequest(Request.Method.GET,
                City.getNearbyCitiesUrl(location.getLatitude(), location.getLongitude()),
                null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Realm realm = null;
                        String cityName = null;
                        // Starts at -1 and is only used when a city name was found, since both are
                        // set together from the same city.
                        int cityId = -1;
                        // Store the returned city in Realm and keep its name and id for display
                        try {
                            realm = Realm.getDefaultInstance();
                            // With no "data", or on a Realm or JSON exception, cityName stays null
                            // and the delayed runnable shows the detection error.
                            if (response.has("data") && !response.isNull("data")) {
                                JSONObject data = response.getJSONObject("data");
                                // A transaction is opened only if none is open yet; the commit
                                // below is reached only through this same "data" branch.
                                if (!realm.isInTransaction()) {
                                    realm.beginTransaction();
                                }
                                // When fromJson returns null the transaction is still committed,
                                // with nothing written, and cityName stays null.
                                City city = City.fromJson(realm, data);
                                if (city != null) {

                                    // A city with a deletion date is removed from Realm by id. Either way
                                    // its name and id are kept for display below.
                                    if (city.getDeletedAt() != null) {
                                        City realmCity = realm.where(City.class).equalTo("id", city.getCityId()).findFirst();
                                        if (realmCity != null) {
                                            realmCity.deleteFromRealm();
                                        }
                                    } else {
                                        // Inserts the city or overwrites the stored row that has
                                        // the same primary key.
                                        realm.copyToRealmOrUpdate(city);
                                    }

                                    cityName = city.getName();
                                    cityId = city.getCityId();
                                }
                                realm.commitTransaction();
                            }
                        } catch (RealmException e) {
                            e.printStackTrace();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } finally {
                            // Runs on success and on both caught exceptions, so the Realm instance
                            // opened above is released in each case.
                            RealmUtils.closeRealm(realm);
                        }

                        final String closestCity = cityName;
                        final int closestCityId = cityId;
                        // Volley delivers responses on the main thread, so this Handler posts to
                        // the main looper and the UI changes run there after 100 ms.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // The two conditions differ only in closestCity being null or not,
                                // so exactly one of the two branches updates the views.
                                if (activity != null && !activity.isFinishing() && cityTextBox != null && closestCity != null) {
                                    loadingBox.setVisibility(View.GONE);
                                    clearIcon.setVisibility(View.VISIBLE);
                                    cityTextBox.setText(getString(R.string.generic_closest_city, closestCity));

                                    // The id and name are passed to SystemUser.updateCity only
                                    // when a city was found.
                                    SystemUser.updateCity(closestCityId, closestCity);
                                }
                                if (activity != null && !activity.isFinishing() && cityTextBox != null && closestCity == null) {
                                    loadingBox.setVisibility(View.GONE);
                                    clearIcon.setVisibility(View.VISIBLE);
                                    cityTextBox.setText(getString(R.string.onboarding_city_detector_error_detecting_closest_city));
                                }
                            }
                        }, 100);
                    }

                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // Any network or server error ends in the same detection error label as an empty
                // reply.
                if (activity != null && !activity.isFinishing() && cityTextBox != null) {
                    loadingBox.setVisibility(View.GONE);
                    clearIcon.setVisibility(View.VISIBLE);
                    cityTextBox.setText(getString(R.string.onboarding_city_detector_error_detecting_closest_city));
                }
            }
        });

        // Caching is turned off so each detection asks the server for the current location instead
        // of reusing an earlier reply.
        jsonObjectRequest.setShouldCache(false);

        // The request joins the shared queue obtained with the application context rather than
        // this activity.
        RequestManager.getInstance(getApplicationContext()).addToQueue(jsonObjectRequest);
    }
}
