/*
 * Calls shouldDecorate on the material-calendarview decorators without drawing anything, so only
 * their choice of days is tested. daysFromToday shifts the system date, which makes the past-date
 * check relative to the clock. The range decorators decorate nothing until their dates are set
 * through setters. The single-day decorator matches only after setSelectedDay.
 */
package eu.quarivik.invisiblecity.listing.calendar;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import com.blankj.utilcode.util.Utils;
import com.prolificinteractive.materialcalendarview.CalendarDay;

import eu.quarivik.invisiblecity.listing.calendar.decorators.PastDatesDecorator;
import eu.quarivik.invisiblecity.listing.calendar.decorators.RangeBetweenDecorator;
import eu.quarivik.invisiblecity.listing.calendar.decorators.RangeEndDecorator;
import eu.quarivik.invisiblecity.listing.calendar.decorators.RangeStartDecorator;
import eu.quarivik.invisiblecity.listing.calendar.decorators.SingleDayDecorator;
import eu.quarivik.invisiblecity.listing.calendar.decorators.WeekendDecorator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class DecoratorsTest {

    /**
     * Adds the offset to today's date in the default zone and turns the result into a CalendarDay.
     */
    private static CalendarDay daysFromToday(int days) {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DATE, days);
        return CalendarDay.from(cal);
    }

    @Test
    public void pastDaysAndWeekendsAreDecorated() {
        Utils.init(RuntimeEnvironment.getApplication());
        PastDatesDecorator past = new PastDatesDecorator(Color.GRAY);
        // Yesterday is decorated as past, but today is not.
        assertTrue(past.shouldDecorate(daysFromToday(-1)));
        assertFalse(past.shouldDecorate(daysFromToday(0)));

        // The weekend decorator is checked on fixed calendar dates, so the result does not depend
        // on the clock.
        WeekendDecorator weekend = new WeekendDecorator();
        assertTrue(weekend.shouldDecorate(CalendarDay.from(2026, Calendar.DECEMBER, 19)));  // Saturday
        assertTrue(weekend.shouldDecorate(CalendarDay.from(2026, Calendar.DECEMBER, 20)));  // Sunday
        assertFalse(weekend.shouldDecorate(CalendarDay.from(2026, Calendar.DECEMBER, 21))); // Monday
    }

    @Test
    public void selectionDecoratorsMarkTheirOwnDays() {
        CalendarDay first = CalendarDay.from(2026, Calendar.DECEMBER, 3);
        CalendarDay middle = CalendarDay.from(2026, Calendar.DECEMBER, 4);
        CalendarDay last = CalendarDay.from(2026, Calendar.DECEMBER, 5);
        RangeStartDecorator start = new RangeStartDecorator(Color.WHITE, Color.RED);
        RangeBetweenDecorator between = new RangeBetweenDecorator(Color.WHITE, Color.RED);
        RangeEndDecorator end = new RangeEndDecorator(Color.WHITE, Color.RED);
        SingleDayDecorator single = new SingleDayDecorator(Color.WHITE, Color.RED);
        start.setStartDate(first);
        between.setDates(Arrays.asList(middle));
        end.setEndDate(last);

        // A freshly built CalendarDay with the same date still matches. This shows the decorator
        // compares dates by value, not by object identity.
        assertTrue(start.shouldDecorate(CalendarDay.from(2026, Calendar.DECEMBER, 3)));
        assertFalse(start.shouldDecorate(middle));
        assertTrue(between.shouldDecorate(middle));
        // The between decorator marks only the days in its list, never the start or end days.
        assertFalse(between.shouldDecorate(first) || between.shouldDecorate(last));
        assertTrue(end.shouldDecorate(last));
        assertFalse(end.shouldDecorate(first));
        // Before setSelectedDay is called, the single-day decorator decorates nothing.
        assertFalse(single.shouldDecorate(first));

        // a cleared selection decorates nothing
        between.setDates(null);
        single.setSelectedDay(first);
        // The middle day was decorated before, so this shows that the null list really clears the
        // selection.
        assertFalse(between.shouldDecorate(middle));
        assertTrue(single.shouldDecorate(first));
    }
}
