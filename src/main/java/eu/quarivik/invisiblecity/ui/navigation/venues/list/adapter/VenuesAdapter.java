/*
 * Feeds a RecyclerView with venues read from Realm and narrows them with a text search. Each
 * search runs through findAllAsync, either on the full source or, when the new text extends the
 * previous one, on the current results. A change listener on those results reports whether they
 * are empty to the host fragment and turns Realm's change sets into RecyclerView notifications.
 * Filter requests reach applyQuery through getFilter's Filter, and updateSource reruns the last
 * search on a new source.
 */
package eu.quarivik.invisiblecity.ui.navigation.venues.list.adapter;

import android.content.Intent;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Filter;
import android.widget.Filterable;

import androidx.core.app.ActivityOptionsCompat;
import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import eu.quarivik.invisiblecity.R;
import eu.quarivik.invisiblecity.data.Venue;
import eu.quarivik.invisiblecity.filter.ListScope;
import eu.quarivik.invisiblecity.helpers.RealmUtils;
import eu.quarivik.invisiblecity.helpers.StringUtils;
import eu.quarivik.invisiblecity.view.venue.Activity_Venue;

import io.realm.Case;
import io.realm.OrderedCollectionChangeSet;
import io.realm.OrderedRealmCollectionChangeListener;
import io.realm.RealmQuery;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.List;

public class VenuesAdapter extends RecyclerView.Adapter<VenueViewHolder> implements Filterable {
    // marks that no query has been applied yet
    private static final String NO_QUERY = "string_that_will_never_be_used_for_anything";
    private String query = NO_QUERY;
    /**
     * venues holds the results currently shown. allVenues is the unfiltered source that
     * non-continuation searches start from.
     */
    private RealmResults<Venue> venues;
    private RealmResults<Venue> allVenues;
    private Fragment fragment;
    /**
     * A no-op default, so the change listener can call it before the adapter is attached.
     * onAttachedToRecyclerView replaces it with the fragment.
     */
    public ResultsListener listener = new ResultsListener() {
        @Override
        public void onEmptyStateChanged(boolean isEmpty, String s) {
        }
    };

    public VenuesAdapter(Fragment fragment, RealmResults<Venue> allVenues) {
        this.fragment = fragment;
        this.allVenues = allVenues;
    }

    public void release() {
        RealmUtils.closeRealmAsync(venues);
        allVenues = null;
    }

    public void clearQuery() {
        query = NO_QUERY;
    }

    @Override
    public Filter getFilter() {
        return new VenuesFilter(this);
    }

    /**
     * When the source object differs, the query is cleared first. The last search is then not
     * skipped as a duplicate, and it starts from the new source instead of narrowing the old
     * results. If no search had run, an empty search loads the whole source.
     */
    public void updateSource(final RealmResults<Venue> allVenues) {
        String lastQuery = query;
        if (allVenues != this.allVenues) {
            // A new source: the query, though unchanged, is run on it.
            clearQuery();
        }
        this.allVenues = allVenues;
        if (lastQuery.equals(NO_QUERY)) {
            applyQuery("");
        } else {
            applyQuery(lastQuery);
        }
    }

    @Override
    public VenueViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // With a null parent, the layout_ attributes on the row's XML root are not applied.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.viewholder_navigation_venues_list_quarivik_venues, null);
        return new VenueViewHolder(v);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Throws when the fragment does not implement ResultsListener, so the host must implement
        // it before the adapter is set on a RecyclerView.
        if (fragment instanceof VenuesAdapter.ResultsListener) {
            listener = (VenuesAdapter.ResultsListener) fragment;
        } else {
            throw new IllegalStateException("fragment must implement recyclerview's callbacks.");
        }
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        RealmUtils.closeRealmAsync(venues);
    }

    @Override
    public void onBindViewHolder(VenueViewHolder holder, int position) {
        final Venue venue = venues.get(position);
        Glide.with(holder.image.getContext())
                .load(venue.getProfilePic())
                .centerCrop()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(holder.image);

        // Venues without events are desaturated and drawn at alpha 153 of 255, about 60 percent
        // opacity. Rows with events get the identity filter and full alpha, which also resets a
        // recycled holder.
        if (venue.getHasEvents()) {
            holder.image.setColorFilter(holder.colorFilter);
            holder.image.setImageAlpha(255);
        } else {
            holder.image.setColorFilter(holder.grayFilter);
            holder.image.setImageAlpha(153);
        }
        holder.name.setText(venue.getName());
        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(fragment.getActivity(), Activity_Venue.class);
                // The venue id goes under the ListScope.ALL key, the same key the venue push
                // intent uses.
                intent.putExtra(ListScope.ALL.toString(), venue.getVenueId());
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    List<Pair<View, String>> transitionList = new ArrayList<>();
                    // The status bar background takes part in the scene transition. If the
                    // transition cannot be built, the IllegalArgumentException path starts the
                    // activity without animation.
                    transitionList.add(Pair.create(fragment.getActivity().findViewById(android.R.id.statusBarBackground), Window.STATUS_BAR_BACKGROUND_TRANSITION_NAME));
                    try {
                        ActivityOptionsCompat transitions = ActivityOptionsCompat.makeSceneTransitionAnimation(fragment.getActivity(), transitionList.toArray(new Pair[transitionList.size()]));
                        fragment.getActivity().startActivity(intent, transitions.toBundle());
                    } catch (IllegalArgumentException ex) {
                        fragment.getActivity().startActivity(intent);
                    }
                } else {
                    fragment.getActivity().startActivity(intent);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // Stays zero until the first applyQuery has created results.
        if (venues != null) {
            return venues.size();
        } else {
            return 0;
        }
    }

    public void applyQuery(String query) {
        String rawQuery;
        if (query == null) {
            rawQuery = null;
        } else {
            rawQuery = StringUtils.normalize(query.toLowerCase().trim());
        }

        // skip null and duplicate requests
        if (rawQuery == null || rawQuery.equals(this.query)) {
            // Null input, or the same normalized text as the current search, leaves the results
            // and their listener as they are.
            return;
        }

        // case 1) the current query is a continuation of the previous one
        //          -> query on the previous results
        // case 2) anything else
        //          -> search on the realm source
        boolean isQueryContinuation = venues != null && rawQuery.startsWith(this.query);

        // new query
        this.query = rawQuery;

        // apply the query
        RealmQuery<Venue> temporaryQuery;
        // For example, after "ca", the search "caf" starts with "ca" and filters only the current
        // results, while "c" does not and searches allVenues again. Every text starts with an
        // empty previous query, so once results exist, a search after an empty one narrows them.
        if (isQueryContinuation) {
            temporaryQuery = venues.where();
        } else {
            temporaryQuery = allVenues.where();
        }

        // An empty search adds no condition, so every row of the chosen base is returned.
        if (this.query != null && !"".equals(this.query)) {
            temporaryQuery.contains("searchName", this.query, Case.INSENSITIVE);
        }

        if (venues != null) {
            // The old results lose their listener so that only the newest search notifies the
            // adapter.
            venues.removeAllChangeListeners();
        }

        // set new results
        venues = temporaryQuery.findAllAsync();

        // add a listener that will help us to determine when the result's content has changed
        venues.addChangeListener(new OrderedRealmCollectionChangeListener<RealmResults<Venue>>() {
            @Override
            public void onChange(RealmResults<Venue> results, OrderedCollectionChangeSet changeSet) {
                if (results.isEmpty()) {
                    listener.onEmptyStateChanged(true, VenuesAdapter.this.query);
                } else {
                    listener.onEmptyStateChanged(false, VenuesAdapter.this.query);
                }

                // Once the async query finishes, the first call carries the INITIAL state and
                // refreshes the whole list. Later calls carry ranges for deletions, insertions and
                // changes.
                if (changeSet.getState() == OrderedCollectionChangeSet.State.INITIAL) {
                    // this is just the initial load, update the recycler view as a whole and return
                    notifyDataSetChanged();
                    return;
                }

                OrderedCollectionChangeSet.Range[] removedRanges = changeSet.getDeletionRanges();
                // Deletion ranges are applied from the last to the first, so each removal leaves
                // the start indexes of the earlier ranges valid.
                for (int i = removedRanges.length - 1; i >= 0; i--) {
                    OrderedCollectionChangeSet.Range range = removedRanges[i];
                    notifyItemRangeRemoved(range.startIndex, range.length);
                }

                OrderedCollectionChangeSet.Range[] insertedRanges = changeSet.getInsertionRanges();
                for (OrderedCollectionChangeSet.Range range : insertedRanges) {
                    notifyItemRangeInserted(range.startIndex, range.length);
                }

                OrderedCollectionChangeSet.Range[] changedRanges = changeSet.getChangeRanges();
                for (OrderedCollectionChangeSet.Range range : changedRanges) {
                    notifyItemRangeChanged(range.startIndex, range.length);
                }
            }
        });
    }

    private class VenuesFilter extends Filter {
        private final VenuesAdapter adapter;

        private VenuesFilter(VenuesAdapter adapter) {
            super();
            this.adapter = adapter;
        }

        /**
         * Does no work on the filter's worker thread. publishResults, which Filter runs on the UI
         * thread, calls applyQuery, so the Realm query and its listener are set up on the main
         * thread.
         */
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            return new FilterResults();
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            adapter.applyQuery(constraint.toString());
        }
    }

    /**
     * Implemented by the host fragment. It receives whether the current results are empty,
     * together with the normalized query that produced them.
     */
    public interface ResultsListener {
        void onEmptyStateChanged(boolean isEmpty, String query);
    }
}
