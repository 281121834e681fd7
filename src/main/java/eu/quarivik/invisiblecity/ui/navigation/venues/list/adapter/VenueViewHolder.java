/*
 * Holds the views of one venue list row, plus two colour filters the adapter switches between for
 * each row's image.
 */
package eu.quarivik.invisiblecity.ui.navigation.venues.list.adapter;

import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import eu.quarivik.invisiblecity.R;

public class VenueViewHolder extends RecyclerView.ViewHolder {
    protected LinearLayout container;
    protected ImageView image;
    protected TextView name;

    protected ColorMatrixColorFilter grayFilter;
    protected ColorMatrixColorFilter colorFilter;

    protected VenueViewHolder(View itemView) {
        super(itemView);

        // A new ColorMatrix is the identity, so colorFilter leaves the image unchanged, while
        // saturation 0 makes grayFilter render it in greyscale.
        ColorMatrix matrix = new ColorMatrix();
        ColorMatrix matrixGrey = new ColorMatrix();
        matrixGrey.setSaturation(0);
        grayFilter = new ColorMatrixColorFilter(matrixGrey);
        colorFilter = new ColorMatrixColorFilter(matrix);

        container = (LinearLayout) itemView.findViewById(R.id.viewholder_navigation_venues_list_quarivik_venues_container);
        image = (ImageView) itemView.findViewById(R.id.viewholder_navigation_venues_list_quarivik_venues_image);
        name = (TextView) itemView.findViewById(R.id.viewholder_navigation_venues_list_quarivik_venues_name);
    }
}
