/*
 * Checks the DateUtils day-boundary helpers against java.util.Calendar fields in the default time
 * zone. Some of the checks compare with the current clock.
 */
package eu.quarivik.invisiblecity.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class DateUtilsTest {

    /**
     * Reads a single Calendar field from a date in the default zone.
     */
    private static int field(Date date, int field) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        return cal.get(field);
    }

    @Test
    public void dayBoundsFrameTheGivenDay() {
        // A mid-day instant, so that both bounds must fall strictly on either side of it.
        Date noon = new GregorianCalendar(2026, Calendar.DECEMBER, 31, 12, 30).getTime();
        Date start = DateUtils.startOfDay(noon);
        Date end = DateUtils.endOfDay(noon);
        assertTrue(start.before(noon) && end.after(noon));
        assertTrue(DateUtils.isSameDay(start, noon) && DateUtils.isSameDay(end, noon));
        assertEquals(0, field(start, Calendar.HOUR_OF_DAY));
        assertEquals(23, field(end, Calendar.HOUR_OF_DAY));
        // The end of day is 23:59:59, which is why the gap to the next midnight is about one
        // second.
        assertEquals(59, field(end, Calendar.SECOND));
    }

    @Test
    public void tomorrowFollowsToday() {
        Date endOfToday = DateUtils.endOfToday();
        Date startOfTomorrow = DateUtils.startOfTomorrow();
        assertTrue(DateUtils.startOfToday().before(DateUtils.now()));
        assertTrue(endOfToday.after(DateUtils.now()));
        // one second apart, give or take the carried-over milliseconds
        long gap = startOfTomorrow.getTime() - endOfToday.getTime();
        // The gap must be positive and under 2000 ms. That accepts one second plus whatever
        // milliseconds the end bound keeps.
        assertTrue(gap > 0 && gap < 2000);
        // Both bounds of tomorrow fall on the same calendar day.
        assertTrue(DateUtils.isSameDay(startOfTomorrow, DateUtils.endOfTomorrow()));
        assertFalse(DateUtils.isSameDay(endOfToday, startOfTomorrow));
    }
}
