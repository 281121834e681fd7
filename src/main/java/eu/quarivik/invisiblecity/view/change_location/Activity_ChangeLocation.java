/*
 * Shows the active cities stored in Realm as a searchable list, with a top row for the city
 * closest to the device. onCreate opens a Realm, starts an async query of active cities sorted by
 * name and hands it to CityListAdapter; text typed in the search bar is passed to
 * adapter.filterCities. onStart either shows the permission dialog or starts fused location
 * updates, and onStop removes them. A last known location is sent as a nearby-cities request, and
 * its response, through CityResponseListener, ends in adapter.setCurrentLocation. onDestroy closes
 * the results and the Realm and detaches the adapter.
 */
package eu.quarivik.invisiblecity.view.change_location;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.VolleyError;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import eu.quarivik.invisiblecity.R;
import eu.quarivik.invisiblecity.components.ExtendedEditText;
import eu.quarivik.invisiblecity.components.RequestManager;
import eu.quarivik.invisiblecity.components.WeakLocationCallback;
import eu.quarivik.invisiblecity.data.City;
import eu.quarivik.invisiblecity.helpers.LocationPermissionHelper;
import eu.quarivik.invisiblecity.helpers.NetworkUtils2;
import eu.quarivik.invisiblecity.helpers.RealmUtils;

import com.android.volley.Request;
import com.android.volley.Response;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import io.realm.Realm;
import io.realm.RealmChangeListener;
import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.Sort;

import org.json.JSONObject;

public class Activity_ChangeLocation extends AppCompatActivity implements LocationPermissionHelper.PermissionCallback {
    /**
     * Holds this activity once onCreate has run; callbacks test it together with isFinishing()
     * before touching the adapter, including CityUpdateRunnable through its listener chain.
     */
    Activity_ChangeLocation activity;
    CityListAdapter adapter;
    private ExtendedEditText searchBar;
    private ImageView clearIcon;
    private FrameLayout cancelBox;
    private RecyclerView cityList;
    private LinearLayoutManager layoutManager;
    private RealmResults<City> cities;
    private Realm realm;
    private LocationCallback locationCallback;
    /**
     * Set only by the last-known-location success listener; the periodic updates go to
     * onLocationReceived and do not change it. refreshCurrentLocation reuses it for a retry.
     */
    private Location lastLocation;

    @Override
    protected void attachBaseContext(Context base) {
        // The base context is wrapped with ViewPump before it is attached, so that view inflation
        // in this activity passes through ViewPump.
        base = ViewPumpContextWrapper.wrap(base);
        super.attachBaseContext(base);
    }

    @Override
    public void onPermissionGranted() {
        // Reached through the PermissionCallback interface; startLocationIfPermitted checks the
        // permission again before it starts anything.
        startLocationIfPermitted();
    }

    /**
     * Reached when the user taps the closest-city row while it shows the error text. A new lookup
     * runs only when a location is stored and the device is online; otherwise the row gets the
     * error text again, so another tap retries.
     */
    public void refreshCurrentLocation() {
        if (lastLocation != null) {
            if (NetworkUtils2.isOnline(getApplicationContext())) {
                fetchCityForLocation(lastLocation);
            } else {
                // The guard skips the update once the activity is finishing or after onDestroy has
                // set the adapter to null.
                if (activity != null && !activity.isFinishing() && adapter != null) {
                    adapter.setCurrentLocation(adapter.errorMessage, -1);
                }
            }
        } else {
            // No location has been received yet, so the error text is shown and the row stays
            // tappable for a retry.
            if (activity != null && !activity.isFinishing() && adapter != null) {
                adapter.setCurrentLocation(adapter.errorMessage, -1);
            }
        }
    }

    /**
     * Starts the location updates if the permission is already granted
     */
    public void startLocationIfPermitted() {
        // Check if the permission is already available.
        if (LocationPermissionHelper.isPermissionGranted(this)) {
            // startLocationUpdates checks the permission itself as well, so either path is
            // guarded.
            startLocationUpdates();
        }
    }

    /**
     * Requests location updates and the last known location
     */
    public void startLocationUpdates() {
        // Balanced power accuracy, with updates about every 30 s and never more often than every
        // 15 s.
        LocationRequest mLocationRequest = new LocationRequest();
        mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        // Update intervals in milliseconds
        mLocationRequest.setFastestInterval(15000L);
        mLocationRequest.setInterval(30000L);

        // Check if the permission is already available. If it's not, don't do anything
        if (LocationPermissionHelper.isPermissionGranted(this)) {
            LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
            builder.addLocationRequest(mLocationRequest);
            LocationSettingsRequest locationSettingsRequest = builder.build();

            LocationServices.getSettingsClient(this).checkLocationSettings(locationSettingsRequest);

            LocationCallback callback = new LocationCallback() {
                @Override
                public void onLocationResult(LocationResult locationResult) {
                    super.onLocationResult(locationResult);

                    onLocationReceived(locationResult.getLastLocation());
                }
            };

            // The wrapper, not the inner callback, is stored and registered, so that
            // stopLocationUpdates removes the same object that was registered.
            locationCallback = new WeakLocationCallback(callback);

            // Updates are delivered on the looper of the calling thread. When this runs from
            // onStart, that is the main thread.
            LocationServices.getFusedLocationProviderClient(this).requestLocationUpdates(mLocationRequest, locationCallback, Looper.myLooper());

            Task<Location> lastLocationTask = LocationServices.getFusedLocationProviderClient(this).getLastLocation();

            // The provider may answer with null when it has no cached fix. In that case nothing
            // happens, and the row keeps whatever it showed before.
            lastLocationTask.addOnSuccessListener(new OnSuccessListener<Location>() {
                @Override
                public void onSuccess(Location location) {
                    // Only act on a known location
                    if (location != null) {
                        onLocationReceived(location);

                        // The location is stored before the lookup, so that refreshCurrentLocation
                        // can repeat it if the request fails.
                        lastLocation = location;

                        fetchCityForLocation(location);
                    }
                }
            });

            // A failure is only printed, so the closest-city row keeps its current text.
            lastLocationTask.addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    e.printStackTrace();
                }
            });
        }
    }

    /**
     * Called once per instance. It builds the views, the Realm query and the listeners that the
     * later lifecycle methods depend on.
     */
    @Override
    protected void onCreate(Bundle onSavedInstanceState) {
        super.onCreate(onSavedInstanceState);

        //Inflate view
        setContentView(R.layout.activity_changelocation);

        // Assigned here, so the guards in the callbacks see null until onCreate has run.
        activity = this;

        // Set status bar color
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Lollipop required for setting the status bar background
            getWindow().setStatusBarColor(getResources().getColor(R.color.not_saved_green));
        }

        // The slide-up animation is used only when the launching intent carries a BASE_ACTIVITY
        // extra. onPause and onResume make the same check.
        if (getIntent() != null && getIntent().getExtras() != null) {
            if(getIntent().getExtras().containsKey("BASE_ACTIVITY")){
                overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up);
            }
        }

        //Bind items (edittext, clear icon, cancel box and city list)
        searchBar = (ExtendedEditText) findViewById(R.id.searchbar_cancel_search_input);
        clearIcon = (ImageView) findViewById(R.id.searchbar_cancel_clear_icon);
        cancelBox = (FrameLayout) findViewById(R.id.searchbar_cancel_cancel_box_button_animation);
        cityList = (RecyclerView) findViewById(R.id.changelocation_city_list);

        //Create city list of the active cities, sorted by name
        realm = Realm.getDefaultInstance();
        RealmQuery<City> query = realm.where(City.class);
        query.equalTo("active", true);
        query.sort("name", Sort.ASCENDING);
        // findAllAsync returns at once and fills in later. The change listener registered further
        // down passes the loaded results to the adapter.
        cities = query.findAllAsync();
        adapter = new CityListAdapter(this, cities);
        layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        cityList.setLayoutManager(layoutManager);
        cityList.setAdapter(adapter);
        cityList.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL));
        // A change duration of zero stops the closest row from cross-fading each time
        // setCurrentLocation calls notifyItemChanged(0).
        cityList.getItemAnimator().setChangeDuration(0L);

        //Bind edittext watcher, clear icon and cancel box
        searchBar.setHint(getString(R.string.city_search_placeholder));
        searchBar.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Both branches filter with the raw text, since filterCities lowercases, trims and
                // normalizes it. Only the clear icon's visibility differs: blank or
                // whitespace-only text hides it.
                if (editable.toString().trim().equals("")){
                    clearIcon.setVisibility(View.GONE);
                    adapter.filterCities(editable.toString());
                } else {
                    clearIcon.setVisibility(View.VISIBLE);
                    adapter.filterCities(editable.toString());
                }
            }
        });
        clearIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Setting empty text fires afterTextChanged, which hides the icon and resets the
                // filter to all cities.
                searchBar.setText("");
            }
        });
        cancelBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancelling reports RESULT_CANCELED, so the caller keeps its current city.
                setResult(Activity.RESULT_CANCELED);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    supportFinishAfterTransition();
                } else {
                    finish();
                }
            }
        });

        // Each change to the active cities, the first async load included, makes the adapter run
        // the current search again against the new results.
        cities.addChangeListener(new RealmChangeListener<RealmResults<City>>() {
            @Override
            public void onChange(RealmResults<City> results) {
                adapter.setCities(results);
            }
        });

        // Asks City.loadCities to load cities under this screen's tag; if that writes cities to
        // Realm, they reach the list through the listener above.
        City.loadCities(getApplicationContext(), "ACTIVITY_CHANGELOCATION");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The query results are released before the Realm they belong to is closed.
        RealmUtils.closeRealmAsync(cities);
        RealmUtils.closeRealm(realm);

        //Destroy the adapter
        if (adapter != null) {
            adapter.releaseCities();
            // Setting adapter to null makes the guards in refreshCurrentLocation,
            // fetchCityForLocation and CityUpdateRunnable skip callbacks that arrive after
            // destruction.
            adapter = null;
        }
        //Destroy the recyclerview
        if (cityList != null) {
            cityList.setAdapter(null);
            cityList = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        //Slide transition when opened from the base activity
        if (getIntent() != null && getIntent().getExtras() != null) {
            if(getIntent().getExtras().containsKey("BASE_ACTIVITY")){
                overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The permission result is handed to LocationPermissionHelper together with this activity
        // as the callback target.
        LocationPermissionHelper.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();

        //Slide transition when opened from the base activity
        if (getIntent() != null && getIntent().getExtras() != null) {
            if(getIntent().getExtras().containsKey("BASE_ACTIVITY")){
                // The slide-down pair is used here, while onCreate and onPause use the slide-up
                // pair.
                overridePendingTransition(R.anim.slide_in_down, R.anim.slide_out_down);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Updates start on every onStart and are removed on every onStop, so they run only while
        // the activity is visible.
        if (!LocationPermissionHelper.isPermissionGranted(this)){
            // Ask for the permission if it isn't granted yet
            LocationPermissionHelper.showPermissionDialog(this);
        }
        else {
            startLocationIfPermitted();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        //Remove location updates
        if (LocationPermissionHelper.isPermissionGranted(this)) {
            stopLocationUpdates();
        }
    }

    /**
     * Removes the location updates.
     */
    protected void stopLocationUpdates() {
        if (locationCallback != null) {
            LocationServices.getFusedLocationProviderClient(this).removeLocationUpdates(locationCallback);
        }
    }

    /**
     * The text comes from the same R.string.location_off resource that the adapter stores as
     * locationOffMessage, so a tap on the closest row is then ignored.
     */
    @Override
    public void onPermissionDenied() {
        // Show that the current location is off
        adapter.setCurrentLocation(getString(R.string.location_off), -1);
    }

    /**
     * Both the periodic updates and the last known location arrive here; the body is empty, so
     * they have no effect in this class.
     */
    public void onLocationReceived(Location location) {

    }

    /**
     * Fetches the closest city for the given location
     */
    public void fetchCityForLocation(Location location) {//Inform the user that we are fetching the closest city
        // The searching text makes the adapter ignore taps on the closest row until a result or an
        // error replaces it.
        if (activity != null && !activity.isFinishing() && adapter != null) {
            adapter.setCurrentLocation(adapter.searchingMessage, -1);
        }

        // This is a GET request to the nearby-cities URL built from the latitude and longitude. A
        // successful JSON body goes to CityResponseListener, which stores the city and updates the
        // closest row.
        Request<JSONObject> cityRequest = new com.android.volley.toolbox.JsonObjectRequest(Request.Method.GET,
                City.getNearbyCitiesUrl(location.getLatitude(), location.getLongitude()), null, new CityResponseListener(this), new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                // Errors are printed and sent to Crashlytics. The row then switches to the error
                // text, which makes it tappable for a retry.
                FirebaseCrashlytics.getInstance().recordException(error);

                if (activity != null && !activity.isFinishing() && adapter != null) {
                    adapter.setCurrentLocation(adapter.errorMessage, -1);
                }
            }
        });
        // Caching is turned off, so each retry really goes to the network.
        cityRequest.setShouldCache(false);
        // The request is added to the queue of the shared RequestManager, which is created from
        // the application context.
        RequestManager.getInstance(getApplicationContext()).addToQueue(cityRequest);
    }

}
