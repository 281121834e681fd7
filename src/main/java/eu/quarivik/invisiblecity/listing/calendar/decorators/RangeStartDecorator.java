package eu.quarivik.invisiblecity.listing.calendar.decorators;

import android.text.style.ForegroundColorSpan;

import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.DayViewDecorator;
import com.prolificinteractive.materialcalendarview.DayViewFacade;

import eu.quarivik.invisiblecity.ui.spans.MirroredHighlightSpan;

/**
 * Decorate the first date of the range that the user has selected
 *
 * Used when the user has selected a range of dates
 */
public class RangeStartDecorator implements DayViewDecorator {

    /**
     * Null means no range start. The fragment clears it on every single-day selection.
     */
    private CalendarDay startDate;
    private ForegroundColorSpan colorSpan;
    private MirroredHighlightSpan startBackground;


    /**
     * Create a first date decorator
     *
     * @param color Date text color
     * @param backgroundColor Date background color
     */
    public RangeStartDecorator(int color, int backgroundColor) {
        colorSpan = new ForegroundColorSpan(color);
        // Only the start uses MirroredHighlightSpan. The fragment passes it the same colours as
        // the middle and end decorators.
        startBackground = new MirroredHighlightSpan(backgroundColor);
    }
    @Override
    public boolean shouldDecorate(CalendarDay day) {
        // Uses equals rather than identity, so any CalendarDay object for the first date matches.
        return startDate != null && startDate.equals(day);
    }

    /**
     * Configure the given date as the first day of the range
     *
     * @param date First date of the range
     */
    public void setStartDate(CalendarDay date) {
        startDate = date;
    }

    @Override
    public void decorate(DayViewFacade view) {
        view.addSpan(colorSpan);
        view.addSpan(startBackground);
    }
}
