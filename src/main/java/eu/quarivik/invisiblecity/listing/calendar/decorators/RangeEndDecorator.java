package eu.quarivik.invisiblecity.listing.calendar.decorators;

import android.text.style.ForegroundColorSpan;

import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.DayViewDecorator;
import com.prolificinteractive.materialcalendarview.DayViewFacade;

import eu.quarivik.invisiblecity.ui.spans.HighlightSpan;

/**
 * Decorate the last date of the range that the user has selected
 *
 * Used when the user has selected a range of dates
 */
public class RangeEndDecorator implements DayViewDecorator {

    /**
     * Null when no range is shown. The fragment sets it to null on every single-day selection.
     */
    private CalendarDay endDate;
    private ForegroundColorSpan colorSpan;
    private HighlightSpan endBackground;


    /**
     * Create a last date decorator
     *
     * @param color Date text color
     * @param backgroundColor Date background color
     */
    public RangeEndDecorator(int color, int backgroundColor) {
        colorSpan = new ForegroundColorSpan(color);
        // The end uses HighlightSpan, the start MirroredHighlightSpan and the middle
        // SquareHighlightSpan, so each part of a range gets its own background span.
        endBackground = new HighlightSpan(backgroundColor);
    }
    @Override
    public boolean shouldDecorate(CalendarDay day) {
        // Uses equals rather than identity, so any CalendarDay object for the last date matches.
        return endDate != null && endDate.equals(day);
    }

    /**
     * Configure the given date as the last date of the range
     *
     * @param date Last date of the range
     */
    public void setEndDate(CalendarDay date) {
        endDate = date;
    }

    @Override
    public void decorate(DayViewFacade view) {
        view.addSpan(colorSpan);
        view.addSpan(endBackground);
    }
}
