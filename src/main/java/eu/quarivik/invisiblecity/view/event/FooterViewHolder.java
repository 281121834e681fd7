/*
 * Holds the footer row's image and text, which the adapter's bindFooter fills according to the
 * load state. The image doubles as the retry tap target.
 */
package eu.quarivik.invisiblecity.view.event;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import eu.quarivik.invisiblecity.R;

public class FooterViewHolder extends RecyclerView.ViewHolder {

    /**
     * Hidden in load states 3 and 4 and shown as a retry button in states 0 and 1.
     */
    protected ImageView loadImage;
    protected TextView footerText;

    public FooterViewHolder(View view) {
        super(view);
        LinearLayout footerLayout = (LinearLayout) view.findViewById(R.id.viewholder_event_detail_event_footer);
        loadImage = (ImageView) view.findViewById(R.id.viewholder_event_detail_event_footer_load_image);
        footerText = (TextView) view.findViewById(R.id.viewholder_event_detail_event_footer_text);
    }
}
