/*
 * Each test builds the map screen from an intent and reads the GoogleMap through map(), which asks
 * the fragment for it and runs the looper until the callback has stored it in the field. The first
 * test takes the intent the main list's location tab starts; the second names an event id that is
 * not stored.
 */
package eu.quarivik.invisiblecity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import eu.quarivik.invisiblecity.eventlist.EventViewHolder;
import eu.quarivik.invisiblecity.filter.ListScope;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** The single-item map, opened from an event card of the main list (seed.json's Berlin events). */
@RunWith(RobolectricTestRunner.class)
public class MapsActivityTest extends AppTestCase {

    private GoogleMap map;

    @Test
    public void cardsLocationShowsTheEventOnTheMapWithDirectionsThere() {
        chooseBerlin();
        BaseActivity main = Robolectric.buildActivity(BaseActivity.class).setup().get();
        RecyclerView list = main.findViewById(R.id.fragment_main_list);
        // The list fills asynchronously, so this waits until the row at adapter position 1 is
        // bound as an event card.
        assertTrue(waitFor(() -> list.findViewHolderForAdapterPosition(1) instanceof EventViewHolder, 8000));
        ((EventViewHolder) list.findViewHolderForAdapterPosition(1)).bottomTabLocationContainer.performClick();
        // Runs the work the click posted, so the map intent has been started.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(main).getNextStartedActivity();

        MapsActivity maps = Robolectric.buildActivity(MapsActivity.class, intent).setup().get();
        assertEquals("Late Jazz Session", ((TextView) maps.findViewById(R.id.activity_map_toolbar_title)).getText().toString());
        // The event's venue in the seed data.
        LatLng spreeufer = new LatLng(52.5005, 13.4421);
        assertEquals(spreeufer, map(maps).getMarkers().get(0).getPosition());
        // The camera is centred on the marker.
        assertEquals(spreeufer, map.getCameraPosition().target);

        maps.findViewById(R.id.activity_map_getdirections_button_container).performClick();
        Intent directions = shadowOf(maps).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, directions.getAction());
        // Directions take the venue's latitude and longitude as the destination.
        assertEquals("https://www.google.com/maps/dir/?api=1&destination=52.5005,13.4421", directions.getDataString());
    }

    @Test
    public void anEventNoLongerStoredShowsTheNoEventDialogAndNoMarker() {
        // 4242 goes under both keys and matches no stored event.
        Intent intent = new Intent(Main_Application.instance, MapsActivity.class)
                .putExtra(ListScope.ALL.toString(), 4242).putExtra("EVENT_ID", 4242);
        MapsActivity maps = Robolectric.buildActivity(MapsActivity.class, intent).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(List.of(), map(maps).getMarkers());
    }

    private GoogleMap map(MapsActivity maps) {
        ((SupportMapFragment) maps.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map = m);
        assertTrue(waitFor(() -> map != null, 5000));
        return map;
    }
}
