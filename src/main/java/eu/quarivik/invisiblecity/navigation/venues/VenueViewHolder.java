/*
 * Holds the views of one venue-list row and two color filters the adapter switches between: one
 * leaves colors unchanged, the other fully desaturates to gray. The same holder serves favorite,
 * separator and other rows, and its views are looked up once here so binding needs no
 * findViewById.
 */
package eu.quarivik.invisiblecity.navigation.venues;

import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import eu.quarivik.invisiblecity.R;

public class VenueViewHolder extends RecyclerView.ViewHolder {

    protected FrameLayout separator;
    protected RelativeLayout container;
    protected ImageView savedIcon;
    protected TextView letterView;
    protected TextView nameView;
    /**
     * Saturation 0 renders the image in grayscale, and colorFilter's identity matrix restores
     * normal colors on a recycled row.
     */
    protected ColorMatrixColorFilter grayFilter;
    protected ColorMatrixColorFilter colorFilter;

    protected VenueViewHolder(View itemView) {
        super(itemView);

        ColorMatrix matrixA = new ColorMatrix();
        ColorMatrix matrixB = new ColorMatrix();
        matrixB.setSaturation(0);
        grayFilter = new ColorMatrixColorFilter(matrixB);
        colorFilter = new ColorMatrixColorFilter(matrixA);

        container = itemView.findViewById(R.id.viewholder_navigation_venues_list_venues_container);
        savedIcon = itemView.findViewById(R.id.viewholder_navigation_venues_list_venues_saved_icon);
        letterView = itemView.findViewById(R.id.viewholder_navigation_venues_list_venues_letter);
        nameView = itemView.findViewById(R.id.viewholder_navigation_venues_list_venues_name);
        separator = itemView.findViewById(R.id.viewholder_navigation_venues_list_venues_saved_notsaved_separator);
    }
}
