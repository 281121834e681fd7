package eu.quarivik.invisiblecity.helpers;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.blankj.utilcode.util.ConvertUtils;
import com.google.android.gms.maps.model.LatLng;

import eu.quarivik.invisiblecity.analytics.AnalyticsManager;
import eu.quarivik.invisiblecity.data.EventLocation;
import eu.quarivik.invisiblecity.view.map.infowindow.model.MapItem;

import java.util.HashMap;
import java.util.List;

public class MapMarkers {

    public static void addMarker(f.d.b.a.e.c clusterManager,
                                 HashMap<LatLng, MapItem> hashMap,
                                 List<MapItem> items,
                                 EventLocation eventLocation,
                                 int index,
                                 Bundle arguments,
                                 Fragment fragment) {
        try {
            // The vertical offset of 54 dp is converted to pixels for the screen density, e.g. 108
            // px at density 2.0.
            MapItem.InfoWindowOffset offset = new MapItem.InfoWindowOffset(0, ConvertUtils.dp2px(54));
            MapItem mapItem = new MapItem(new LatLng(eventLocation.getLatitude(),
                    eventLocation.getLongitude()), arguments, offset, fragment);
            clusterManager.a(mapItem);
            // Keyed by coordinates, so a second location at the same point replaces the first in
            // the map while the list keeps both.
            hashMap.put(new LatLng(eventLocation.getLatitude(), eventLocation.getLongitude()), mapItem);
            items.add(index, mapItem);
        } catch (IndexOutOfBoundsException iobe) {
            //Insertion index out of bounds -> fail silently
        }
    }

    public static void removeMarker(f.d.b.a.e.c clusterManager,
                                             HashMap<LatLng, MapItem> hashMap,
                                             List<MapItem> items,
                                             int index) {
        try {
            // Fetching first means an out-of-range index throws before anything is disposed or
            // removed.
            MapItem toBeRemoved = items.get(index);
            toBeRemoved.dispose();
            clusterManager.b(toBeRemoved);
            // LatLng compares by value, so rebuilding it finds the key as long as the position
            // matches the coordinates used in addMarker.
            hashMap.remove(new LatLng(toBeRemoved.getPosition().latitude, toBeRemoved.getPosition().longitude));
            items.remove(index);
        } catch (IndexOutOfBoundsException iobe) {
            //Removal index out of bounds -> fail silently
        }
    }

    /**
     * Disposes and removes only the map entries. The item list and clusterManager are left
     * untouched. Null is ignored.
     */
    public static void clearMarkers(HashMap<LatLng, MapItem> hashMap) {
        if (hashMap != null) {
            for (MapItem mapItem : hashMap.values())
                mapItem.dispose();
            hashMap.clear();
        }
    }

    public static void openDirections(Activity activity, double destLatitude, double destLongitude) {
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://www.google.com/maps/dir/?api=1&destination=" + destLatitude + "," + destLongitude));
        activity.startActivity(intent);
        AnalyticsManager.getInstance().logOpenDirections();
    }
}
