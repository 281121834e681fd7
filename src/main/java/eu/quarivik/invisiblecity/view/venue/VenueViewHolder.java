/*
 * Holds the header row's frame; VenueDetailAdapter uses this frame's view id as the container when
 * it places the header fragment.
 */
package eu.quarivik.invisiblecity.view.venue;

import android.view.View;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import eu.quarivik.invisiblecity.R;

public class VenueViewHolder extends RecyclerView.ViewHolder {

    protected FrameLayout container;

    protected VenueViewHolder(View view) {
        super(view);

        container = (FrameLayout) view.findViewById(R.id.viewholder_venue_detail_venue_fragment);
    }

}
