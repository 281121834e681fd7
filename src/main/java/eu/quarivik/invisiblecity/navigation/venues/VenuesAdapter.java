/*
 * Shows Realm venues in a RecyclerView as up to three sections: favorites first, one separator
 * row, then the rest with a letter badge. search builds an async Realm query sorted with favorites
 * first, narrowing the current results when the new text extends the old. Its change listener
 * recounts favorites, tells the hosting fragment whether results and favorites are empty, and maps
 * Realm's change set onto row notifications. Past the separator, rows and data indices differ by
 * one, which sectionOf and toDataIndex handle. Long clicks follow or unfollow a venue locally
 * first, then on the server.
 */
package eu.quarivik.invisiblecity.navigation.venues;

import android.content.Intent;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;

import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.VolleyError;
import com.blankj.utilcode.util.NetworkUtils;

import androidx.core.util.Pair;

import eu.quarivik.invisiblecity.Main_Application;
import eu.quarivik.invisiblecity.R;
import eu.quarivik.invisiblecity.data.SystemUser;
import eu.quarivik.invisiblecity.data.Venue;
import eu.quarivik.invisiblecity.filter.ListScope;
import eu.quarivik.invisiblecity.helpers.RealmUtils;
import eu.quarivik.invisiblecity.helpers.StringUtils;
import eu.quarivik.invisiblecity.network.ApiCallback;
import eu.quarivik.invisiblecity.network.ApiRequest;
import eu.quarivik.invisiblecity.dialog.DialogFactory;
import eu.quarivik.invisiblecity.view.venue.Activity_Venue;

import com.android.volley.NetworkResponse;

import io.realm.Case;
import io.realm.OrderedCollectionChangeSet;
import io.realm.OrderedRealmCollectionChangeListener;
import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.List;

public class VenuesAdapter extends RecyclerView.Adapter<VenueViewHolder> implements Filterable {

    private Fragment fragment;
    /**
     * Currently shown results, sorted favorite first; null before the first search and after
     * release, which makes getItemCount return 0.
     */
    private RealmResults<Venue> venues;
    /**
     * Base set that every non-incremental search starts from.
     */
    private RealmResults<Venue> allVenues;
    /**
     * Sentinel for no search yet; it differs from "" so that the first search("") still builds a
     * query.
     */
    private String searchQuery = "string_that_will_never_be_used_for_anything";
    /**
     * No-op until onAttachedToRecyclerView swaps in the fragment, so change callbacks arriving
     * earlier are ignored.
     */
    private VenueListener listener = new VenueListener() {
        @Override
        public void onResultsEmptyChanged(boolean isEmpty, String query) {

        }

        @Override
        public void onFavoritesEmptyChanged(boolean isEmpty, String query) {

        }
    };
    /**
     * Favorites in venues, counted in the change listener; when nonzero it is also the row index
     * of the separator.
     */
    private int favoriteCount = 0;
    /**
     * favoriteCount at the previous change notification, i.e. the row where the separator was
     * before this change.
     */
    private int lastFavoriteCount = 0;
    /**
     * Ids of venues whose follow or unfollow request is in flight; long clicks on them are refused
     * until a callback removes the id.
     */
    private List<Integer> followingIds;

    /**
     * Implemented by the hosting fragment to show empty states; query is the normalized search
     * text.
     */
    public interface VenueListener {
        void onResultsEmptyChanged(boolean isEmpty, String query);
        void onFavoritesEmptyChanged(boolean isEmpty, String query);
    }

    @Override
    public Filter getFilter() {
        return new VenueFilter(this);
    }

    VenuesAdapter(Fragment fragment, RealmResults<Venue> venues) {
        this.fragment = fragment;
        this.allVenues = venues;
        this.followingIds = new ArrayList<>();
    }

    private class VenueFilter extends Filter {

        private final VenuesAdapter adapter;

        private VenueFilter(VenuesAdapter adapter) {
            this.adapter = adapter;
        }

        /**
         * Returns empty results; the work happens in publishResults, which Filter calls on the UI
         * thread, where the Realm results this adapter holds are used.
         */
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {

            adapter.search(constraint.toString());
        }
    }

    /**
     * Hands both result sets to RealmUtils.closeRealmAsync and drops them and the fragment;
     * afterwards getItemCount is 0 and search only calls notifyDataSetChanged.
     */
    void release() {
        RealmUtils.closeRealmAsync(venues);
        RealmUtils.closeRealmAsync(allVenues);
        venues = null;
        allVenues = null;
        favoriteCount = 0;
        fragment = null;
    }

    /**
     * Makes the next search run even if its text matches the last query.
     */
    void resetQuery() {
        this.searchQuery = "string_that_will_never_be_used_for_anything";
    }

    /**
     * Installs a new base set and reapplies the current search. Example: after searching "bar", a
     * different set resets searchQuery, so search("bar") no longer matches it and rebuilds from
     * the new allVenues; the same set leaves searchQuery as it is and search("bar") returns
     * without a new query.
     */
    void setVenues(RealmResults<Venue> venues) {
        String query = this.searchQuery;
        if (venues != allVenues) {
            // A new base set: the query, though unchanged, is run on it.
            resetQuery();
        }
        allVenues = venues;
        // With no search yet, an empty query shows every venue.
        if (query.equals("string_that_will_never_be_used_for_anything")) {
            search("");
        } else {
            search(query);
        }
    }

    /**
     * Takes a row position and returns 0 for favorite, 1 for separator, 2 for other. With
     * favoriteCount 3, positions 0 to 2 give 0, 3 gives 1, and 4 and up give 2; with favoriteCount
     * 0 there is no separator and position 0 is already section 2.
     */
    private int sectionOf(int viewType) {
        if (viewType < favoriteCount) {
            return 0;
        } else if (viewType == favoriteCount) {
            if (favoriteCount == 0) {
                return 2;
            } else {
                return 1;
            }
        } else {
            return 2;
        }
    }

    /**
     * All sections share one layout; onBindViewHolder sets the visibility of all four views in
     * every section, so a recycled holder never shows another section's views.
     */
    @Override
    public VenueViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.viewholder_navigation_venues_list_venues, null);
        return new VenueViewHolder(view);
    }

    /**
     * Takes the fragment as listener; a fragment that does not implement VenueListener fails here
     * with IllegalStateException.
     */
    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        if (fragment instanceof VenueListener) {
            this.listener = (VenueListener) fragment;
        } else {
            throw new IllegalStateException("fragment must implement recyclerview's callbacks.");
        }
    }

    @Override
    public void onBindViewHolder(final VenueViewHolder holder, int position) {

        // Favorite rows lie before the separator, so the position is the data index and needs no
        // mapping.
        if (sectionOf(position) == 0) {
            holder.container.setClickable(true);
            holder.container.setBackground(ContextCompat.getDrawable(fragment.getContext(), R.drawable.ripple_with_border_rectangle));
            final Venue venue = venues.get(position);
            // Venues with events show in full color; the others are gray at alpha 153 of 255,
            // about 60%.
            if (venue.getHasEvents()) {
                holder.savedIcon.setColorFilter(holder.colorFilter);
                holder.savedIcon.setImageAlpha(255);
            } else {
                holder.savedIcon.setColorFilter(holder.grayFilter);
                holder.savedIcon.setImageAlpha(153);
            }
            holder.savedIcon.setVisibility(View.VISIBLE);
            holder.letterView.setVisibility(View.GONE);
            holder.nameView.setVisibility(View.VISIBLE);
            holder.separator.setVisibility(View.GONE);
            holder.nameView.setText(venue.getName());
            // Opens the venue screen with the id stored under ListScope.ALL's string as key. On
            // Lollipop and later, the status bar background is shared in a scene transition; if
            // building it throws IllegalArgumentException, the activity starts without it.
            holder.container.setOnClickListener(v -> {
                Intent i = new Intent(fragment.getActivity(), Activity_Venue.class);
                i.putExtra(ListScope.ALL.toString(), venue.getVenueId());
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    List<Pair<View, String>> transitions = new ArrayList<>();
                    transitions.add(Pair.create(fragment.getActivity().findViewById(android.R.id.statusBarBackground), "android:status:background"));
                    try {
                        ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(fragment.getActivity(), transitions.toArray(new Pair[transitions.size()]));
                        fragment.getActivity().startActivity(i, options.toBundle());
                    } catch (IllegalArgumentException e) {
                        fragment.getActivity().startActivity(i);
                    }
                } else {
                    fragment.getActivity().startActivity(i);
                }
            });
            // Long click on a favorite unfollows it unless a request for it is pending; returning
            // false then leaves the event unconsumed.
            holder.container.setOnLongClickListener(v -> {
                if (!followingIds.contains(venue.getVenueId())) {
                    unfollowVenue(venue);
                    return true;
                } else {
                    return false;
                }
            });

        } else if (sectionOf(position) == 1) {
            // The separator row has no venue; its listeners and background are cleared because the
            // holder may have been a venue row.
            holder.savedIcon.setVisibility(View.GONE);
            holder.letterView.setVisibility(View.GONE);
            holder.nameView.setVisibility(View.GONE);
            holder.separator.setVisibility(View.VISIBLE);
            holder.container.setClickable(false);
            holder.container.setBackground(null);
            holder.container.setOnClickListener(null);
            holder.container.setOnLongClickListener(null);
        } else {
            holder.container.setClickable(true);
            holder.container.setBackground(ContextCompat.getDrawable(fragment.getContext(), R.drawable.ripple_with_border_rectangle));
            holder.savedIcon.setVisibility(View.GONE);
            holder.nameView.setVisibility(View.VISIBLE);
            holder.separator.setVisibility(View.GONE);

            // Past the separator, the data index is one less than the row: with favoriteCount 2,
            // row 4 shows venue 3.
            final int pos = toDataIndex(position);
            final Venue venue = venues.get(pos);
            if (venue.getHasEvents()) {
                holder.letterView.getBackground().setColorFilter(holder.colorFilter);
                holder.letterView.getBackground().setAlpha(255);
            } else {
                holder.letterView.getBackground().setColorFilter(holder.grayFilter);
                holder.letterView.getBackground().setAlpha(153);
            }
            holder.letterView.setVisibility(View.VISIBLE);
            holder.nameView.setText(venue.getName());
            // Cleared first so that an empty name leaves no letter from a recycled row.
            holder.letterView.setText("");
            if (venues.get(pos).getName().length() > 0) {
                holder.letterView.setText(venue.getName().toUpperCase().charAt(0) + "");
            }

            holder.container.setOnClickListener(v -> {
                Intent i = new Intent(fragment.getActivity(), Activity_Venue.class);
                i.putExtra(ListScope.ALL.toString(), venue.getVenueId());
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    try {
                        List<Pair<View, String>> transitions = new ArrayList<>();
                        transitions.add(Pair.create(fragment.getActivity().findViewById(android.R.id.statusBarBackground), "android:status:background"));
                        ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(fragment.getActivity(), transitions.toArray(new Pair[transitions.size()]));
                        fragment.getActivity().startActivity(i, options.toBundle());
                    } catch (IllegalArgumentException e) {
                        fragment.getActivity().startActivity(i);
                    }
                } else {
                    fragment.getActivity().startActivity(i);
                }
            });

            // Long click on a non-favorite follows it, with the same pending check as favorite
            // rows.
            holder.container.setOnLongClickListener(v -> {
                if (!followingIds.contains(venue.getVenueId())) {
                    followVenue(venue);
                    return true;
                } else {
                    return false;
                }
            });
        }
    }

    /**
     * Like the other dialog helpers, does nothing once the fragment has no activity or its
     * activity is finishing.
     */
    public void showInfoDialog(Fragment fragment) {
        if (fragment == null || fragment.getActivity() == null || fragment.getActivity().isFinishing()) return;
        DialogFactory.createMissingIdFollowErrorDialog(fragment.getActivity()).show();
    }

    /**
     * Hands only the shown results to closeRealmAsync; allVenues is kept until release.
     */
    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        RealmUtils.closeRealmAsync(venues);
    }

    /**
     * Rows below favoriteCount, and all rows when there are no favorites, map directly; later rows
     * lose one for the separator.
     */
    private int toDataIndex(int position) {
        if (position < favoriteCount) {
            return position;
        } else if (favoriteCount == 0) {
            return position;
        } else {
            return position - 1;
        }
    }

    /**
     * Needs a server id first: without one, it shows the info dialog, asks SystemUser for an id
     * and returns, so the user must long-click again to follow. When online, the favorite mark is
     * set before the request, and onError undoes it.
     */
    private void followVenue(final Venue venue) {
        if (!SystemUser.hasServerId(fragment.getActivity().getApplicationContext())) {
            showInfoDialog(fragment);
            SystemUser.getServerIdOrCreate(fragment.getActivity().getApplicationContext());
            return;
        }
        if (NetworkUtils.isConnected()) {
            // Added before the request so that further long clicks on this venue are refused until
            // a callback removes it.
            followingIds.add(venue.getVenueId());
            Venue.markFavorite(venue);
            new ApiRequest<String>(fragment.getContext(), new ApiCallback<String>() {
                @Override
                public void onSuccess(String response) {
                    // Integer.valueOf makes List.remove drop the id itself rather than the element
                    // at that index.
                    followingIds.remove(Integer.valueOf(venue.getVenueId()));
                }

                @Override
                public void onError(VolleyError error) {
                    NetworkResponse serverError = error.networkResponse;
                    if (serverError != null) {
                        // With a network response whose status code is 400, the local change is kept;
                        // any other code, or no network response, rolls it back.
                        if (serverError.statusCode != 400) {
                            showErrorDialog(fragment, error.getMessage());
                            Venue.unfavorite(venue);
                            followingIds.remove(Integer.valueOf(venue.getVenueId()));
                        } else {
                            followingIds.remove(Integer.valueOf(venue.getVenueId()));
                        }
                    } else {
                        // No network response: the change is rolled back without a dialog.
                        Venue.unfavorite(venue);
                        followingIds.remove(Integer.valueOf(venue.getVenueId()));
                    }
                }
            }).performRequest(1, Main_Application.getProductionServerUrl() + "/venues/" + venue.getVenueId() + "/follow", "VENUE_" + venue.getVenueId() + "_FOLLOW_UNFOLLOW", null);
        } else {
            // Offline: nothing changes locally, and a retry dialog is shown.
            showWarningDialog(fragment);
        }
    }

    /**
     * Mirrors followVenue without the server-id check. It clears the favorite mark first and keeps
     * it cleared on success or a 400 response. On any other error it restores the mark, showing an
     * error dialog only when a response exists.
     */
    private void unfollowVenue(final Venue venue) {
        if (NetworkUtils.isConnected()) {
            followingIds.add(venue.getVenueId());
            Venue.unfavorite(venue);
            new ApiRequest<String>(fragment.getContext(), new ApiCallback<String>() {
                @Override
                public void onSuccess(String response) {
                    followingIds.remove(Integer.valueOf(venue.getVenueId()));
                }

                @Override
                public void onError(VolleyError error) {
                    NetworkResponse serverError = error.networkResponse;
                    if (serverError != null) {
                        if (serverError.statusCode != 400) {
                            showErrorDialog(fragment, error.getMessage());
                            Venue.markFavorite(venue);
                            followingIds.remove(Integer.valueOf(venue.getVenueId()));
                        } else {
                            followingIds.remove(Integer.valueOf(venue.getVenueId()));
                        }
                    } else {
                        Venue.markFavorite(venue);
                        followingIds.remove(Integer.valueOf(venue.getVenueId()));
                    }
                }
            }).performRequest(1, Main_Application.getProductionServerUrl() + "/venues/" + venue.getVenueId() + "/unfollow", "VENUE_" + venue.getVenueId() + "_FOLLOW_UNFOLLOW", null);
        } else {
            showWarningDialog(fragment);
        }
    }

    public void showErrorDialog(Fragment fragment, String parameterMessage) {
        if (fragment == null || fragment.getActivity() == null || fragment.getActivity().isFinishing())
            return;
        DialogFactory.createErrorMessageDialog(fragment.getActivity(), parameterMessage).show();
    }

    public void showWarningDialog(Fragment fragment) {
        if (fragment == null || fragment.getActivity() == null || fragment.getActivity().isFinishing())
            return;
        DialogFactory.createRetryDialog(fragment.getActivity()).show();
    }

    /**
     * One extra row holds the separator when favorites exist: 5 venues with 2 favorites give 6
     * rows.
     */
    @Override
    public int getItemCount() {
        return venues != null ? (favoriteCount == 0 ? venues.size() : venues.size() + 1) : 0;
    }

    /**
     * Normalizes the text and, when it differs from searchQuery, replaces venues with a new async
     * query; the shown rows change only when that query's listener fires.
     */
    void search(String query) {
        // With no fragment, getActivity() null or isFinishing(), no query is built; the list is only
        // refreshed.
        if (fragment == null || fragment.getActivity() == null || fragment.getActivity().isFinishing()) {
            notifyDataSetChanged();
            return;
        }

        if (query != null) {
            // Lower-cased and trimmed first, so letter case and surrounding spaces never make a
            // query count as new.
            query = StringUtils.normalize(query.toLowerCase().trim());
        }

        if (query != null && !query.equals(searchQuery)) {
            // A query that extends the last one can only narrow contains matches, so it filters
            // the current results. Typing "ca" then "caf" queries venues, while "caf" then "ca"
            // goes back to allVenues.
            boolean incremental = venues != null && query.startsWith(searchQuery);
            searchQuery = query;
            RealmQuery<Venue> realmQuery;
            if (incremental) {
                realmQuery = venues.where();
            } else {
                realmQuery = allVenues.where();
            }

            // An empty query adds no condition, so every venue of the base set matches.
            if (searchQuery != null && !"".equals(searchQuery)) {
                realmQuery.contains("searchName", searchQuery, Case.INSENSITIVE);
            }

            // The old results stop driving this adapter before they are replaced.
            if (venues != null) {
                venues.removeAllChangeListeners();
            }
            if (incremental) {
                // Sorting favorites first is what makes the first favoriteCount rows the favorite
                // section.
                venues = realmQuery.sort("favorite", Sort.DESCENDING).findAllAsync();
            } else {
                venues = realmQuery.sort("favorite", Sort.DESCENDING).findAllAsync();
            }

            venues.addChangeListener(new OrderedRealmCollectionChangeListener<RealmResults<Venue>>() {
                @Override
                public void onChange(RealmResults<Venue> collection, OrderedCollectionChangeSet changeSet) {
                    // Reported on every change, with the query current when the change arrives.
                    if (collection.isEmpty()) {
                        listener.onResultsEmptyChanged(true, searchQuery);
                    } else {
                        listener.onResultsEmptyChanged(false, searchQuery);
                    }
                    // Counting favorites in the sorted collection gives the separator's new row.
                    final RealmQuery<Venue> newQuery = collection.where();
                    newQuery.equalTo("favorite", true);
                    favoriteCount = (int) newQuery.count();

                    if (favoriteCount == 0) {
                        listener.onFavoritesEmptyChanged(true, searchQuery);
                    } else {
                        listener.onFavoritesEmptyChanged(false, searchQuery);
                    }

                    // The first delivery redraws everything and records the separator position.
                    if (changeSet.getState() == OrderedCollectionChangeSet.State.INITIAL) {
                        notifyDataSetChanged();
                        lastFavoriteCount = favoriteCount;
                        return;
                    }

                    // Update the RecyclerView's different sections.
                    // The separator row is taken out while the venue rows change, so that data
                    // indices are rows, and put back where the new count places it; a changed index
                    // is mapped to its row in the new sections.
                    if (lastFavoriteCount > 0) {
                        notifyItemRemoved(lastFavoriteCount);
                    }
                    // Removed ranges are handled from the last one back so earlier positions stay valid.
                    OrderedCollectionChangeSet.Range[] removedRanges = changeSet.getDeletionRanges();
                    for (int index = removedRanges.length - 1; index >= 0; index--) {
                        OrderedCollectionChangeSet.Range range = removedRanges[index];
                        notifyItemRangeRemoved(range.startIndex, range.length);
                    }

                    for (OrderedCollectionChangeSet.Range range : changeSet.getInsertionRanges()) {
                        notifyItemRangeInserted(range.startIndex, range.length);
                    }
                    if (favoriteCount > 0) {
                        notifyItemInserted(favoriteCount);
                    }

                    for (int index : changeSet.getChanges()) {
                        // With favoriteCount 2, a change at index 1 stays at row 1, while index 3
                        // becomes row 4, past the separator.
                        notifyItemChanged(index < favoriteCount || favoriteCount == 0 ? index : index + 1);
                    }
                    // Where the separator now is, so the next change removes it from here.
                    lastFavoriteCount = favoriteCount;
                }
            });
        }
    }
}
