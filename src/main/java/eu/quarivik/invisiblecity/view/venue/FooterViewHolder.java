/*
 * Holds the footer row's container, image and text, looked up once by id when the row is inflated;
 * VenueDetailAdapter.updateFooter changes their text, image visibility and click handling to match
 * the footer state.
 */
package eu.quarivik.invisiblecity.view.venue;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import eu.quarivik.invisiblecity.R;

public class FooterViewHolder extends RecyclerView.ViewHolder {

    protected RelativeLayout container;
    protected ImageView footerImage;
    protected TextView footerText;

    protected FooterViewHolder(View view) {
        super(view);

        container = (RelativeLayout) view.findViewById(R.id.viewholder_detail_venue_list_event_footer_container);
        footerImage = (ImageView) view.findViewById(R.id.viewholder_detail_venue_list_event_footer_image);
        footerText = (TextView) view.findViewById(R.id.viewholder_detail_venue_list_event_footer_text);
    }

}
