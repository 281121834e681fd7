/*
 * Backs the city RecyclerView: position 0 is the closest-city row, position 1 is the planet-earth
 * row with city id 0, and the filtered cities start at position 2. When the search text is not
 * empty and nothing matches, a single footer row takes position 2 instead. filterCities runs an
 * async case-insensitive Realm query on searchName and turns the Realm change sets into
 * RecyclerView notifications shifted by two. A tap compares Main_Application.cityId with the
 * chosen id; if they differ it stores the new city and sets RESULT_OK, and it then either finishes
 * or, in tutorial mode, restarts the task at BaseActivity.
 */
package eu.quarivik.invisiblecity.view.change_location;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;

import androidx.core.app.ActivityOptionsCompat;
import androidx.recyclerview.widget.RecyclerView;

import androidx.core.util.Pair;

import eu.quarivik.invisiblecity.BaseActivity;
import eu.quarivik.invisiblecity.Main_Application;
import eu.quarivik.invisiblecity.R;
import eu.quarivik.invisiblecity.AnalyticsTracker;
import eu.quarivik.invisiblecity.data.City;
import eu.quarivik.invisiblecity.data.SystemUser;
import eu.quarivik.invisiblecity.helpers.RealmUtils;
import eu.quarivik.invisiblecity.helpers.StringUtils;

import io.realm.Case;
import io.realm.OrderedCollectionChangeSet;
import io.realm.OrderedRealmCollectionChangeListener;
import io.realm.RealmQuery;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.List;

public class CityListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Filterable {
    private final boolean isTutorial;
    private final Resources resources;
    /**
     * These defaults are replaced by string resources in the constructor. The click handler
     * compares currentCityName with these three to tell a status text from a real city name.
     */
    String searchingMessage = "Searching for current location";
    String errorMessage = "Error :( Check internet connection and press this row again to search";
    private String locationOffMessage = "Current location is off";
    /**
     * Holds either a status text or the name of the closest city; selectedCityId stays -1 whenever
     * it holds a status text.
     */
    private String currentCityName;
    private int selectedCityId = -1;
    private RealmResults<City> allCities;
    private RealmResults<City> filteredCities;
    /**
     * Holds the search text after it has been lowercased, trimmed and normalized; an empty string
     * means that no filter is applied.
     */
    private String searchText = "";
    /**
     * Whether the footer row is shown; it is taken out once, when matches are inserted.
     */
    private boolean isFooter;
    private final Activity_ChangeLocation activity;

    /**
     * Requires a RealmResults object with the generic type set to 'City'
     */
    /*package*/ CityListAdapter(Activity_ChangeLocation activity, RealmResults<City> allCities) {
        // The adapter starts in the location-off state, so the closest row ignores taps until a
        // city name arrives.
        this.currentCityName = locationOffMessage = activity.getString(R.string.location_off);
        this.selectedCityId = -1;
        this.searchingMessage = activity.getString(R.string.city_picker_closest_state_searching);
        this.errorMessage = activity.getString(R.string.city_picker_closest_state_error_internet);
        this.activity = activity;
        this.allCities = allCities;
        filteredCities = allCities;//By default all cities are listed
        this.resources = activity.getResources();
        // A TUTORIAL extra on the launching intent decides whether a pick opens BaseActivity or
        // just finishes this screen.
        isTutorial = this.activity.getIntent() != null && this.activity.getIntent().getExtras() != null && this.activity.getIntent().getExtras().containsKey("TUTORIAL");
    }

    /**
     * Returns true only for the last position when the search text is not empty and there are no
     * matches. For example, a search for "xyz" with no results gives getItemCount 3, so position 2
     * is the footer.
     */
    private boolean isFooterPosition(int position) {
        //This allows a filter to give no results, but still display the footer
        if (filteredCities != null && (!filteredCities.isEmpty() || searchText.equals(""))) {
            return false;
        }
        return position == getItemCount() - 1;
    }

    @Override
    public Filter getFilter() {
        // The filter does no work in the background; it only forwards the constraint to
        // filterCities, where the Realm query does the searching.
        return new CityFilter(this);
    }

    private void finishActivity() {
        // On Lollipop and later, supportFinishAfterTransition lets a running shared-element
        // transition play out as the activity closes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            activity.supportFinishAfterTransition();
        } else {
            activity.finish();
        }
    }

    private void openBaseActivity() {
        Intent intent = new Intent(activity, BaseActivity.class);
        // NEW_TASK together with CLEAR_TASK makes BaseActivity the root of a fresh task, and
        // finishAffinity then closes the activities still open here.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                List<Pair<View, String>> androidPairs = new ArrayList<>();
                //Status bar transition
                androidPairs.add(Pair.create(activity.findViewById(android.R.id.statusBarBackground), "android:status:background"));

                ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(activity, androidPairs.toArray(new Pair[androidPairs.size()]));
                activity.startActivity(intent, options.toBundle());

                // Turns off the default window animation, so that only the scene transition plays.
                activity.overridePendingTransition(0, 0);
                activity.setResult(Activity.RESULT_CANCELED);
                activity.finishAffinity();
            } catch (IllegalArgumentException e) {
                //Try again without transitions
                activity.startActivity(intent);
                activity.setResult(Activity.RESULT_CANCELED);
                activity.finishAffinity();
            }
        } else {
            activity.startActivity(intent);
            activity.setResult(Activity.RESULT_CANCELED);
            activity.finishAffinity();
        }
    }

    /* package*/ void setCities(RealmResults<City> cities) {
        // Replaces the source list and then runs the current search again, so the list shows the
        // new data with the same filter applied.
        this.allCities = cities;

        //Re-filter based on the current search text
        this.filterCities(searchText);
    }

    /*package*/ void releaseCities() {
        // Both result sets are passed to RealmUtils.closeRealmAsync. The activity calls this from
        // onDestroy.
        RealmUtils.closeRealmAsync(filteredCities);
        RealmUtils.closeRealmAsync(allCities);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Types 0, 1 and 2 all use the same city row layout, type 3 uses the no-match footer
        // layout, and any other type throws.
        if (viewType == 0) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.viewholder_changelocation_city, parent, false);
            return new CityViewHolder(view);
        } else if (viewType == 1) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.viewholder_changelocation_city, parent, false);
            return new CityViewHolder(view);
        } else if (viewType == 2) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.viewholder_changelocation_city, parent, false);
            return new CityViewHolder(view);
        } else if (viewType == 3) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.viewholder_changelocation_no_city_footer, parent, false);
            return new NoCityViewHolder(view);
        } else {
            throw new RuntimeException("There is no type that matches the type " + viewType);
        }
    }

    @Override
    public int getItemCount() {
        //Return the number of cities (accounting for two extra rows, or the footer when nothing matches)
        if (filteredCities != null) {
            // Worked example: 10 matches give 12 rows, an empty search over an empty list gives 2,
            // and a search with no matches gives 3, which is the two fixed rows plus the footer.
            if (!filteredCities.isEmpty() || searchText.equals("")) {
                return filteredCities.size() + 2;
            } else {
                return 3;
            }
        }
        // Without a result set, only the closest row and the planet-earth row are shown.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return 0;
        }
        if (position == 1) {
            return 1;
        }
        // Positions 0 and 1 are tested first, so they are never reported as the footer.
        if (isFooterPosition(position)) {
            return 3;
        }
        return 2;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        //Check the type of the item, and set the required values
        if (getItemViewType(position) == 0) {
            //Closest item
            CityViewHolder viewHolder = (CityViewHolder) holder;
            // For a status text selectedCityId is -1, so the row is highlighted only if
            // Main_Application.cityId is also -1.
            viewHolder.cityText.setText(resources.getString(R.string.generic_closest_city, currentCityName));
            if (Main_Application.cityId == selectedCityId) {
                viewHolder.cityText.setTextColor(resources.getColor(R.color.not_saved_green));
                viewHolder.container.setBackgroundColor(resources.getColor(R.color.search_rounded_rectangle_background));
            } else {
                viewHolder.cityText.setTextColor(resources.getColor(R.color.grey_text));
                viewHolder.container.setBackgroundColor(resources.getColor(android.R.color.transparent));
            }
        } else if (getItemViewType(position) == 1) {
            //Planet earth
            CityViewHolder viewHolder = (CityViewHolder) holder;
            viewHolder.cityText.setText(resources.getString(R.string.city_planet_earth));
            // Here id 0 stands for planet earth, matching the SystemUser.updateCity(0, "") call in
            // the click handler.
            if (Main_Application.cityId == 0) {
                viewHolder.cityText.setTextColor(resources.getColor(R.color.not_saved_green));
                viewHolder.container.setBackgroundColor(resources.getColor(R.color.search_rounded_rectangle_background));
            } else {
                viewHolder.cityText.setTextColor(resources.getColor(R.color.grey_text));
                viewHolder.container.setBackgroundColor(resources.getColor(android.R.color.transparent));
            }
        } else if (getItemViewType(position) == 2) {
            //Regular city
            CityViewHolder viewHolder = (CityViewHolder) holder;
            // The offset of 2 skips the two fixed rows; for example, adapter position 5 shows
            // filteredCities index 3.
            City city = filteredCities.get(position - 2);
            viewHolder.cityText.setText(city.getName());
            if (Main_Application.cityId == city.getCityId()) {
                viewHolder.cityText.setTextColor(resources.getColor(R.color.not_saved_green));
                viewHolder.container.setBackgroundColor(resources.getColor(R.color.search_rounded_rectangle_background));
            } else {
                viewHolder.cityText.setTextColor(resources.getColor(R.color.grey_text));
                viewHolder.container.setBackgroundColor(resources.getColor(android.R.color.transparent));
            }
        }

        // The footer is not a city, so it gets no click listener. Every other row gets a fresh
        // listener on each bind.
        if (!(getItemViewType(position) == 3)) {
            CityViewHolder viewHolder = (CityViewHolder) holder;
            viewHolder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The row's position now: rows move when cities are inserted or removed.
                    int position = viewHolder.getAdapterPosition();
                    // NO_POSITION means the row was removed or its position is not known yet, so
                    // the tap is ignored.
                    if (position == RecyclerView.NO_POSITION) {
                        return;
                    }
                    if (getItemViewType(position) == 0) {
                        //Don't do anything when we're not sure yet
                        if (currentCityName.equals(locationOffMessage) || currentCityName.equals(searchingMessage) || currentCityName.equals(errorMessage)) {
                            //Location is off or still searching
                            if (currentCityName.equals(errorMessage)) {
                                //Search the closest city again
                                activity.refreshCurrentLocation();
                            }
                            // No result is set and the activity stays open, so the user can pick
                            // another row.
                            return;
                        }

                        //Check if this city was selected and prepare the result for the activity
                        if (Main_Application.cityId == selectedCityId) {
                            //Don't change the city
                            activity.setResult(Activity.RESULT_CANCELED);
                        } else {
                            //Update the city
                            activity.setResult(Activity.RESULT_OK);
                            // Stores the id and name of the closest city that setCurrentLocation
                            // delivered.
                            SystemUser.updateCity(selectedCityId, currentCityName);

                            //Track that the closest city was picked, and which one
                            AnalyticsTracker.Companion.getValue().logCityPickedClosest();
                            AnalyticsTracker.Companion.getValue().logCityPicked(currentCityName);
                        }
                    } else if (getItemViewType(position) == 1) {
                        //Check if this city was selected and prepare the result for the activity
                        if (Main_Application.cityId == 0) {
                            //Don't change the city
                            activity.setResult(Activity.RESULT_CANCELED);
                        } else {
                            //Update the city
                            activity.setResult(Activity.RESULT_OK);
                            // Planet earth is stored as id 0 with an empty name.
                            SystemUser.updateCity(0, "");
                            AnalyticsTracker.Companion.getValue().logCityPickedPlanetEarth();
                        }
                    } else {
                        //Check if this city was selected and prepare the result for the activity
                        City city = filteredCities.get(position - 2);
                        if (Main_Application.cityId == city.getCityId()) {
                            //Don't change the city
                            activity.setResult(Activity.RESULT_CANCELED);
                        } else {
                            //Update the city
                            activity.setResult(Activity.RESULT_OK);
                            SystemUser.updateCity(city.getCityId(), city.getName());
                            AnalyticsTracker.Companion.getValue().logCityPicked(city.getName());
                        }
                    }

                    // In tutorial mode the task is rebuilt around BaseActivity; otherwise the
                    // caller gets the result set above.
                    if (isTutorial) {
                        //Coming from the tutorial, so start the base activity
                        openBaseActivity();
                    } else {
                        //Return to the previous activity
                        finishActivity();
                    }
                }
            });
        }
    }

    /*package*/ void setCurrentLocation(String cityName, int cityId) {
        // Called by the activity with a status text and -1, or by CityUpdateRunnable with a real
        // name and id.
        currentCityName = cityName;
        selectedCityId = cityId;

        //Notify change of first item
        notifyItemChanged(0);
    }

    // Start filtering methods

    /*package*/ void filterCities(String text) {
        // While the activity is finishing, no query is built and the existing list is just
        // refreshed.
        if (activity == null || activity.isFinishing()) {
            notifyDataSetChanged();
            return;
        }

        // For example, "  Rome " becomes "rome" before StringUtils.normalize runs. A null text
        // stays null, and then no filter is applied.
        searchText = text == null ? null : StringUtils.normalize(text.toLowerCase().trim());

        //Query using the new search text
        RealmQuery<City> query = allCities.where();
        if (searchText != null && !"".equals(searchText)) {
            query.contains("searchName", searchText, Case.INSENSITIVE);
        }

        //Release the listeners of the current cities
        if (filteredCities != null) {
            // The old result set stops sending notifications, so its changes cannot shift
            // positions in the new list.
            filteredCities.removeAllChangeListeners();
        }

        // The footer state is recorded from the old results before they are replaced; the INITIAL
        // callback computes it again for the new set.
        isFooter = isFooterPosition(getItemCount() - 1);

        filteredCities = query.findAllAsync();
        filteredCities.addChangeListener(new OrderedRealmCollectionChangeListener<RealmResults<City>>() {
            @Override
            public void onChange(RealmResults<City> city, OrderedCollectionChangeSet changeset) {
                // The first callback is a complete swap from the old set to the new one, so a full
                // refresh is used instead of range notifications.
                if (changeset.getState() == OrderedCollectionChangeSet.State.INITIAL) {
                    notifyDataSetChanged();
                    isFooter = isFooterPosition(getItemCount() - 1);
                    return;
                }

                //Removals are handled from the last range to the first so the positions stay valid
                OrderedCollectionChangeSet.Range[] deletions = changeset.getDeletionRanges();
                // Going from the last range to the first keeps earlier indexes valid. For example,
                // with deletions [0,1] and [5,6], adapter rows 7–8 are removed before rows 2–3.
                for (int index = deletions.length - 1; index >= 0; index--) {
                    OrderedCollectionChangeSet.Range range = deletions[index];
                    //First cell = closest, second cell = planet earth
                    notifyItemRangeRemoved((range.startIndex + 2), range.length);
                }
                for (OrderedCollectionChangeSet.Range range : changeset.getInsertionRanges()) {
                    // The footer sat at position 2, so it is removed once, before the first
                    // inserted range, and isFooter is cleared so later ranges skip this step.
                    if (isFooter) {
                        //Remove the footer
                        notifyItemRangeRemoved(2, 1);
                        isFooter = false;
                    }

                    //First cell = closest, second cell = planet earth
                    notifyItemRangeInserted((range.startIndex + 2), range.length);
                }
                // Changed ranges keep their positions and are only rebound.
                for (OrderedCollectionChangeSet.Range range : changeset.getChangeRanges()) {
                    //First cell = closest, second cell = planet earth
                    CityListAdapter.this.notifyItemRangeChanged((range.startIndex + 2), range.length);
                }
            }
        });
    }

    private class CityFilter extends Filter {
        private final CityListAdapter adapter;

        private CityFilter(CityListAdapter adapter) {
            super();
            this.adapter = adapter;
        }

        @Override
        protected Filter.FilterResults performFiltering(CharSequence constraint) {
            // Returns empty results; by the Filter contract, publishResults then runs on the UI
            // thread and does the actual filtering there.
            return new Filter.FilterResults();
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            adapter.filterCities(constraint.toString());
        }
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        // Once the adapter is detached, the listener no longer notifies it.
        if (filteredCities != null) {
            filteredCities.removeAllChangeListeners();
        }
    }
}
