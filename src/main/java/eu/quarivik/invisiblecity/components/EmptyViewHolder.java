/*
 * Wraps a RecyclerView row whose layout holds a FrameLayout with id viewholder_empty, which is
 * looked up once when the holder is built.
 */
package eu.quarivik.invisiblecity.components;

import android.view.View;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import eu.quarivik.invisiblecity.R;

/*

Simple viewholder

*/

public class EmptyViewHolder extends RecyclerView.ViewHolder {

    public FrameLayout emptyView;

    public EmptyViewHolder(View itemView) {
        super(itemView);

        emptyView = itemView.findViewById(R.id.viewholder_empty);


    }

}
