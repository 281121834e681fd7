package eu.quarivik.invisiblecity.listing.calendar.decorators;

import android.text.style.ForegroundColorSpan;

import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.DayViewDecorator;
import com.prolificinteractive.materialcalendarview.DayViewFacade;

import eu.quarivik.invisiblecity.ui.spans.PillHighlightSpan;

/**
 * Decorate the date that the user has selected
 *
 * Used when the user has only selected a date
 */
public class SingleDayDecorator implements DayViewDecorator {

    /**
     * Null means no single day is selected, and then shouldDecorate returns false for every day.
     */
    private CalendarDay selectedDay;
    private ForegroundColorSpan colorSpan;
    private PillHighlightSpan selectedBackground;

    /**
     * Create a single day decorator
     *
     * @param color Date text color
     * @param backgroundColor Date background color
     */
    public SingleDayDecorator(int color, int backgroundColor) {
        // The spans are created once, and the same instances are passed for every decorated day.
        colorSpan = new ForegroundColorSpan(color);
        selectedBackground = new PillHighlightSpan(backgroundColor);
    }
    @Override
    public boolean shouldDecorate(CalendarDay day) {
        // Uses equals rather than identity, so a different CalendarDay object for the same date
        // still matches.
        return selectedDay != null && selectedDay.equals(day);
    }

    /**
     * Configure the given date as the selected date
     *
     * @param date Single date that has been selected
     */
    public void setSelectedDay(CalendarDay date) {
        selectedDay = date;
    }

    @Override
    public void decorate(DayViewFacade view) {
        view.addSpan(colorSpan);
        view.addSpan(selectedBackground);
    }
}
