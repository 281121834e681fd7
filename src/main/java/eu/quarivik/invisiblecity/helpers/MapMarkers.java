/*
 * Keeps a marker list, a ClusterManager and a position-keyed HashMap in step when markers are
 * added or removed, and opens map directions. addMarker and removeMarker touch all three
 * collections, in an order that stops a bad index before anything changes. clearMarkers disposes
 * of markers through the map only and leaves the list and the cluster manager as they are.
 */
package eu.quarivik.invisiblecity.helpers;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.blankj.utilcode.util.ConvertUtils;
import com.google.android.gms.maps.model.LatLng;

import eu.quarivik.invisiblecity.AnalyticsTracker;
import eu.quarivik.invisiblecity.data.EventLocation;
import eu.quarivik.invisiblecity.view.map.infowindow.marker.MapMarker;

import java.util.HashMap;
import java.util.List;

public class MapMarkers {

    public static void addMarker(com.google.maps.android.clustering.ClusterManager<MapMarker> clusterManager,
                                 HashMap<LatLng, MapMarker> hashMap,
                                 List<MapMarker> items,
                                 EventLocation eventLocation,
                                 int index,
                                 Bundle arguments,
                                 Fragment fragment) {
        try {
            // Offsets the info window by 54 dp, converted to pixels for the current screen
            // density.
            MapMarker.InfoWindowOffset offset = new MapMarker.InfoWindowOffset(0, ConvertUtils.dp2px(54));
            MapMarker mapItem = new MapMarker(new LatLng(eventLocation.getLatitude(),
                    eventLocation.getLongitude()), arguments, offset, fragment);
            // Listed first: an index out of range then leaves the marker out of the map too.
            items.add(index, mapItem);
            clusterManager.addItem(mapItem);
            // The key is built from the same coordinates as the marker. A second location at the
            // same point replaces the first entry in the map, while both markers stay in the list
            // and the cluster manager.
            hashMap.put(new LatLng(eventLocation.getLatitude(), eventLocation.getLongitude()), mapItem);
        } catch (IndexOutOfBoundsException iobe) {
            //Insertion index out of bounds -> fail silently
        }
    }

    public static void removeMarker(com.google.maps.android.clustering.ClusterManager<MapMarker> clusterManager,
                                             HashMap<LatLng, MapMarker> hashMap,
                                             List<MapMarker> items,
                                             int index) {
        try {
            // Reading the marker first means an out-of-range index throws before anything is
            // disposed or removed.
            MapMarker toBeRemoved = items.get(index);
            toBeRemoved.dispose();
            clusterManager.removeItem(toBeRemoved);
            // The key is rebuilt from the marker's position, so the entry is found only if that
            // position still equals the coordinates used in addMarker.
            hashMap.remove(new LatLng(toBeRemoved.getPosition().latitude, toBeRemoved.getPosition().longitude));
            items.remove(index);
        } catch (IndexOutOfBoundsException iobe) {
            //Removal index out of bounds -> fail silently
        }
    }

    /**
     * A null map is ignored.
     */
    public static void clearMarkers(HashMap<LatLng, MapMarker> hashMap) {
        if (hashMap != null) {
            for (MapMarker mapItem : hashMap.values())
                mapItem.dispose();
            hashMap.clear();
        }
    }

    public static void openDirections(Activity activity, double destLatitude, double destLongitude) {
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://www.google.com/maps/dir/?api=1&destination=" + destLatitude + "," + destLongitude));
        activity.startActivity(intent);
        AnalyticsTracker.Companion.getValue().logGetDirections();
    }
}
