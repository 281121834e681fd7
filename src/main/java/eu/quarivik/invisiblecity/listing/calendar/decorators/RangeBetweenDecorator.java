package eu.quarivik.invisiblecity.listing.calendar.decorators;

import android.text.style.ForegroundColorSpan;

import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.DayViewDecorator;
import com.prolificinteractive.materialcalendarview.DayViewFacade;

import eu.quarivik.invisiblecity.ui.spans.SquareHighlightSpan;

import java.util.ArrayList;
import java.util.List;

/**
 * Decorate the middle dates of the range that the user has selected
 *
 * Used when the user has selected a range of dates
 */
public class RangeBetweenDecorator implements DayViewDecorator {

    /**
     * Starts empty. setDates may replace it with null, which shouldDecorate treats as no dates.
     */
    private List<CalendarDay> dates = new ArrayList<>();
    private ForegroundColorSpan colorSpan;
    private SquareHighlightSpan betweenBackground;


    /**
     * Create a range dates decorator
     *
     * @param color Date text color
     * @param backgroundColor Date background color
     */
    public RangeBetweenDecorator(int color, int backgroundColor) {
        colorSpan = new ForegroundColorSpan(color);
        betweenBackground = new SquareHighlightSpan(backgroundColor);
    }
    @Override
    public boolean shouldDecorate(CalendarDay day) {
        // Relies on CalendarDay equality, so any object for a date in the list matches. The list
        // is scanned once per day checked.
        return dates != null && dates.contains(day);
    }

    @Override
    public void decorate(DayViewFacade view) {
        view.addSpan(colorSpan);
        view.addSpan(betweenBackground);
    }

    /**
     * Configure the list of dates that are in the range
     *
     * @param dates Dates that will be decorated
     */
    public void setDates(List<CalendarDay> dates) {
        // Keeps the given list itself. The fragment passes a freshly built list each time, so its
        // later changes to the incoming range list do not reach here.
        this.dates = dates;
    }
}
