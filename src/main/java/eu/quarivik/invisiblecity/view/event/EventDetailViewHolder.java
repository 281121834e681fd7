/*
 * Holds the views of one event detail page and, at creation, sizes the map and cover image to half
 * the screen width. A 1080 px wide screen, for example, gives both a 540 px height, the same size
 * the adapter requests for the cover. The casts assume the map sits in a LinearLayout and the
 * image in a RelativeLayout. The adapter fills the views on each bind and tracks the asynchronous
 * map through googleMap and eventId.
 */
package eu.quarivik.invisiblecity.view.event;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;

import eu.quarivik.invisiblecity.R;

public class EventDetailViewHolder extends RecyclerView.ViewHolder {
    protected ScrollView scrollView;
    /**
     * Its lifecycle calls are made by the adapter, not by an activity.
     */
    protected MapView mapView;
    /**
     * Null until onMapReady accepts a map. The adapter's bind checks it to choose between moving
     * the existing map and requesting a new one.
     */
    protected GoogleMap googleMap;
    /**
     * Set on each bind; onMapReady and the map's tap find the holder's event by it.
     */
    protected int eventId;
    protected ImageView image;
    protected TextView venueText;
    protected ImageView followIcon;
    protected LinearLayout followButton;
    protected TextView followText;
    protected FrameLayout showMoreButton;
    protected TextView showMoreText;
    protected TextView dateText;
    protected TextView locationText;
    protected TextView descriptionText;
    protected FrameLayout getTicketButton;
    protected TextView getTicketText;

    protected EventDetailViewHolder(View itemView, int screenWidth) {
        super(itemView);

        scrollView = (ScrollView) itemView.findViewById(R.id.viewholder_event_detail_event_scrollView);
        mapView = (MapView) itemView.findViewById(R.id.viewholder_event_detail_event_map);
        // The params object is changed in place before the view is laid out.
        LinearLayout.LayoutParams params1 = (LinearLayout.LayoutParams) mapView.getLayoutParams();
        double imageHeight = screenWidth * 0.5;
        // Truncated to int, so a 1081 px wide screen gives 540.
        params1.height = (int) imageHeight;
        image = (ImageView) itemView.findViewById(R.id.viewholder_event_detail_event_image);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) image.getLayoutParams();
        params.height = (int) imageHeight;
        venueText = (TextView) itemView.findViewById(R.id.viewholder_event_detail_event_venue);
        followButton = (LinearLayout) itemView.findViewById(R.id.viewholder_event_detail_event_venue_follow);
        followIcon = (ImageView) itemView.findViewById(R.id.viewholder_event_detail_event_venue_follow_icon);
        followText = (TextView) itemView.findViewById(R.id.viewholder_event_detail_event_venue_follow_text);
        showMoreButton = (FrameLayout) itemView.findViewById(R.id.viewholder_event_detail_event_venue_showmore_button);
        showMoreText = (TextView) itemView.findViewById(R.id.viewholder_event_detail_event_venue_showmore_text);
        dateText = (TextView) itemView.findViewById(R.id.viewholder_event_detail_event_date);
        locationText = (TextView) itemView.findViewById(R.id.viewholder_event_detail_event_location);
        descriptionText = (TextView) itemView.findViewById(R.id.viewholder_event_detail_event_description);
        getTicketButton = (FrameLayout) itemView.findViewById(R.id.viewholder_event_detail_event_getticket_button);
        getTicketText = (TextView) itemView.findViewById(R.id.viewholder_event_detail_event_getticket_text);
    }
}
