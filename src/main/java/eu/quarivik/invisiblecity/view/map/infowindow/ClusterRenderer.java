/*
 * Turns map markers into completion-circle icons for the map clustering library. An item shown
 * alone gets a badge drawn from its own progress and max. A cluster gets a progress ring drawn
 * from the sums over all its items. Both paths refresh each item's counts before reading them, and
 * one completion view, made in the constructor, draws every icon.
 */
package eu.quarivik.invisiblecity.view.map.infowindow;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

import eu.quarivik.invisiblecity.view.map.CircularCompletionView;
import eu.quarivik.invisiblecity.view.map.infowindow.marker.MapMarker;

/**
 * Draws single items and clusters as completion circle icons.
 */

public class ClusterRenderer extends DefaultClusterRenderer<MapMarker> {

    private CircularCompletionView completionView;

    public ClusterRenderer(Context context, GoogleMap map, ClusterManager<MapMarker> clusterManager) {
        super(context, map, clusterManager);

        this.completionView = new CircularCompletionView(context);
    }

    @Override
    protected boolean shouldRenderAsCluster(Cluster cluster) {
        // Groups of two or more items become one cluster icon, while a lone item keeps its own
        // badge.
        return cluster.getSize() > 1;
    }

    @Override
    protected void onBeforeClusterItemRendered(MapMarker item, MarkerOptions markerOptions) {
        // Refreshes the item's counts before getProgress() and getMax() are read for the badge.
        item.countEvents();

        markerOptions
                .icon(BitmapDescriptorFactory.fromBitmap(completionView.createBadgeBitmap(item.getProgress(), item.getMax())));
    }

    @Override
    protected void onBeforeClusterRendered(Cluster<MapMarker> cluster, MarkerOptions markerOptions) {
        int progress = 0;
        int max = 0;

        for (MapMarker item : cluster.getItems()) {
            item.countEvents();

            // Sums across all items, so markers at 1 of 3 and 2 of 5 give a ring at 3 of 8.
            progress += item.getProgress();
            max += item.getMax();
        }

        markerOptions.icon(
                BitmapDescriptorFactory.fromBitmap(completionView.createProgressBitmap(progress, max))
        );
    }
}
