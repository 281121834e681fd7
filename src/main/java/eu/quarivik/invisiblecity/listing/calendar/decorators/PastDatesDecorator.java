package eu.quarivik.invisiblecity.listing.calendar.decorators;

import android.text.style.ForegroundColorSpan;

import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.DayViewDecorator;
import com.prolificinteractive.materialcalendarview.DayViewFacade;

import java.util.Calendar;

/**
 * Apply a custom text color for the days that are in the past
 */
public class PastDatesDecorator implements DayViewDecorator {

    private ForegroundColorSpan colorSpan;

    /**
     * Fixed when the decorator is constructed; it does not move for as long as the decorator
     * lives.
     */
    private Calendar cutoffDate;

    /**
     * Create a decorator that will paint past dates in the color specified
     *
     * @param color Color that past dates will have
     */
    public PastDatesDecorator(int color) {
        colorSpan = new ForegroundColorSpan(color);

        // Cutoff date (yesterday, to also paint yesterday dates)
        cutoffDate = Calendar.getInstance();
        // Built on the 10th at 14:00, the cutoff becomes the 9th at 23:59:59. Milliseconds keep
        // their current value.
        cutoffDate.add(Calendar.DATE, -1);

        // Set the limit at the end of the day, so today is not included
        cutoffDate.set(Calendar.HOUR_OF_DAY, 23);
        cutoffDate.set(Calendar.MINUTE, 59);
        cutoffDate.set(Calendar.SECOND, 59);
    }

    @Override
    public boolean shouldDecorate(CalendarDay day) {
        // Only values strictly earlier than the cutoff are painted.
        return day.getDate().compareTo(cutoffDate.getTime()) < 0;
    }

    @Override
    public void decorate(DayViewFacade view) {
        view.addSpan(colorSpan);
    }
}
