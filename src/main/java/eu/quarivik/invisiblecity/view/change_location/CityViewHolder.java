/*
 * Holds the row container and the city text view, which are looked up once in the constructor. The
 * adapter sets both views' colors and the container's click listener on each bind.
 */
package eu.quarivik.invisiblecity.view.change_location;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import eu.quarivik.invisiblecity.R;

public class CityViewHolder extends RecyclerView.ViewHolder {
    protected TextView cityText;
    protected LinearLayout container;

    protected CityViewHolder(View view) {
        super(view);

        //Reference the container and the city text
        container = (LinearLayout) view.findViewById(R.id.viewholder_changelocation_container);
        cityText = (TextView) view.findViewById(R.id.viewholder_changelocation_city_text);
    }
}
