/*
 * Checks PageInfo.parse on the JSON paging envelope, and a round trip of PageInfo through Parceler
 * inside a marshalled Bundle, the way it travels in intent extras. parse maps current_page, total,
 * last_page and the two page URLs. The asserts show that it encodes a space in a URL as %20 but
 * leaves an already encoded URL as it is. They also show that the first value of the wrong type
 * stops the parse, leaving the later numbers at -1.
 */
package eu.quarivik.invisiblecity.model.request;

import static org.junit.Assert.*;

import android.os.Bundle;
import android.os.Parcel;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.parceler.Parcels;
import org.robolectric.RobolectricTestRunner;

/** The page info of a list answer, and its way to the event page inside an intent's extras. */
@RunWith(RobolectricTestRunner.class)
public class PageInfoTest {

    @Test
    public void parseReadsThePageEnvelope() throws Exception {
        PageInfo info = PageInfo.parse(new JSONObject()
                .put("current_page", 2).put("total", 19).put("last_page", 3)
                .put("previous_page_url", "http://h/events?end_time>=2030-01-01 10:00:00&page=1")
                .put("next_page_url", "http://h/events?order_by=start_time%2Casc&page=3"));
        assertEquals(2, info.getCurrent_page());
        assertEquals(19, info.getTotal_items());
        assertEquals(3, info.getTotal_pages());
        // The space in the raw previous URL comes back as %20, while its other characters are
        // kept.
        assertEquals("http://h/events?end_time>=2030-01-01%2010:00:00&page=1", info.getPrevious_page_url());
        assertEquals("http://h/events?order_by=start_time%2Casc&page=3", info.getNext_page_url()); // already encoded

        // a value of the wrong type ends the parse there; the rest keep their defaults
        PageInfo broken = PageInfo.parse(new JSONObject().put("current_page", 1).put("total", "many").put("last_page", 3));
        assertEquals(1, broken.getCurrent_page());
        assertEquals(-1, broken.getTotal_items());
        assertEquals(-1, broken.getTotal_pages());
        // With no next_page_url key, the next URL stays null.
        assertNull(PageInfo.parse(new JSONObject()).getNext_page_url());
    }

    @Test
    public void pageInfoSurvivesTheIntentExtrasToTheEventPage() throws Exception {
        PageInfo info = PageInfo.parse(new JSONObject().put("current_page", 1).put("total", 19).put("last_page", 2)
                .put("next_page_url", "http://h/events?page=2"));
        // The current page URL is not in the JSON, so it is set by hand. That way a field outside
        // parse also makes the round trip.
        info.setCurrent_page_url("http://h/events?city_id=1&order_by=start_time,asc|name,asc");
        Bundle extras = new Bundle();
        extras.putParcelable("PAGEINFO_OBJECT", Parcels.wrap(PageInfo.class, info));

        Parcel parcel = Parcel.obtain();
        // Writing the Bundle out and reading it back forces real marshalling. A Bundle handed over
        // directly would keep the same objects.
        extras.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Bundle received = Bundle.CREATOR.createFromParcel(parcel);
        // The class loader lets the Parceler wrapper be found when the Parcelable is read back.
        received.setClassLoader(PageInfo.class.getClassLoader());
        PageInfo back = Parcels.unwrap(received.getParcelable("PAGEINFO_OBJECT"));
        parcel.recycle();

        // The two objects are compared through their toString output.
        assertEquals(info.toString(), back.toString());
    }
}
