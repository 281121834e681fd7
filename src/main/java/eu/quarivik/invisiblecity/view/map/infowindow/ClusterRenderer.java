package eu.quarivik.invisiblecity.view.map.infowindow;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.d_2;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

import eu.quarivik.invisiblecity.view.map.CircularCompletionView;
import eu.quarivik.invisiblecity.view.map.infowindow.cluster.MapItem;

/**
 * Draws single items and clusters as completion circle icons.
 */

public class ClusterRenderer extends DefaultClusterRenderer<MapItem> {

    /**
     * One view draws every marker icon, both single items and clusters.
     */
    private CircularCompletionView completionView;

    public ClusterRenderer(Context context, GoogleMap map, ClusterManager<MapItem> clusterManager) {
        super(context, map, clusterManager);

        this.completionView = new CircularCompletionView(context);
    }

    @Override
    protected boolean c(Cluster cluster) {
        return cluster.b() > 1;
    }

    @Override
    protected void a(MapItem item, d_2 markerOptions) {
        item.b();

        // A single item's icon shows its own progress out of its own max.
        markerOptions
                .a(BitmapDescriptorFactory.a(completionView.createItemIcon(item.getProgress(), item.getMax())));
    }

    @Override
    protected void a(Cluster<MapItem> cluster, d_2 markerOptions) {
        // A cluster's icon uses the summed progress over the summed max. Items at 1/3 and 2/5 give
        // 3/8.
        int progress = 0;
        int max = 0;

        for (MapItem item : cluster.a()) {
            item.b();

            progress += item.getProgress();
            max += item.getMax();
        }

        markerOptions.a(
                BitmapDescriptorFactory.a(completionView.createClusterIcon(progress, max))
        );
    }
}
