/*
 * Marks Saturdays and Sundays in the date picker with a solid background color. The calendar
 * library calls shouldDecorate for each day, and decorate applies the background to the days that
 * match.
 */
package eu.quarivik.invisiblecity.listing.calendar.decorators;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import com.blankj.utilcode.util.Utils;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.DayViewDecorator;
import com.prolificinteractive.materialcalendarview.DayViewFacade;

import eu.quarivik.invisiblecity.R;

import java.util.Calendar;

/**
 * Decorate weekend days applying a custom background
 */
public class WeekendDecorator implements DayViewDecorator {

    /**
     * A single Calendar is reused for every day checked, so each shouldDecorate call overwrites
     * its fields.
     */
    private final Calendar calendar = Calendar.getInstance();
    /**
     * Resolved once at construction through the application context, so the app must be
     * initialised before this decorator is created.
     */
    private final int weekendColor = ContextCompat.getColor(Utils.getApp(), R.color.calendar_weekend_main_pink);
    private final Drawable weekendDrawable = new ColorDrawable(weekendColor);

    @Override
    public boolean shouldDecorate(CalendarDay day) {
        day.copyTo(calendar);
        int weekDay = calendar.get(Calendar.DAY_OF_WEEK);
        return weekDay == Calendar.SATURDAY || weekDay == Calendar.SUNDAY;
    }

    @Override
    public void decorate(DayViewFacade view) {
        // The same drawable instance is shared by every weekend cell.
        view.setBackgroundDrawable(weekendDrawable);
    }
}
