/*
 * Wraps a list footer row, looking up its container, load image and text once when the holder is
 * built so the code that fills in the footer can change them directly.
 */
package eu.quarivik.invisiblecity.eventlist;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import eu.quarivik.invisiblecity.R;

public class EventFooterViewHolder extends RecyclerView.ViewHolder {
    protected LinearLayout footerLayout;
    protected ImageView loadImage;
    protected TextView footerText;

    /**
     * If the item view lacks one of these ids, findViewById returns null and the matching field
     * stays null instead of failing here.
     */
    protected EventFooterViewHolder(View itemView) {
        super(itemView);
        this.footerLayout = (LinearLayout) itemView.findViewById(R.id.viewholder_main_list_event_footer);
        this.loadImage = (ImageView) itemView.findViewById(R.id.viewholder_main_list_event_footer_load_image);
        this.footerText = (TextView) itemView.findViewById(R.id.viewholder_main_list_event_footer_text);
    }
}
