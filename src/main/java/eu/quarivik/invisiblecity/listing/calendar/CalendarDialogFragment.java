package eu.quarivik.invisiblecity.listing.calendar;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.core.content.ContextCompat;

import com.blankj.utilcode.util.Utils;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.prolificinteractive.materialcalendarview.OnDateSelectedListener;
import com.prolificinteractive.materialcalendarview.OnRangeSelectedListener;

import eu.quarivik.invisiblecity.R;
import eu.quarivik.invisiblecity.listing.calendar.decorators.PastDatesDecorator;
import eu.quarivik.invisiblecity.listing.calendar.decorators.RangeBetweenDecorator;
import eu.quarivik.invisiblecity.listing.calendar.decorators.RangeEndDecorator;
import eu.quarivik.invisiblecity.listing.calendar.decorators.RangeStartDecorator;
import eu.quarivik.invisiblecity.listing.calendar.decorators.SingleDayDecorator;
import eu.quarivik.invisiblecity.listing.calendar.decorators.WeekendDecorator;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Range date picker shown as a dialog. It hands the chosen start and end dates to the host
 * context, which must implement OnDatesSelectedListener or attaching fails.
 */
public class CalendarDialogFragment extends AppCompatDialogFragment implements
        OnDateSelectedListener, OnRangeSelectedListener {

    private MaterialCalendarView calendarView;

    private Button finishButton;

    // Current selected start date
    private CalendarDay selectedStartDate;

    // Current selected end date (for selecting a single date the end date is same as the start date)
    private CalendarDay selectedEndDate;

    /**
     * Assigned in onAttach from the host context. The finish button calls it, so the dialog
     * depends on having been attached first.
     */
    private OnDatesSelectedListener listener;

    /* ~~~~~~~~ DECORATOR INSTANCES ~~~~~~~~ */
    private WeekendDecorator weekendDecorator = new WeekendDecorator();

    /**
     * Decorators are created at field initialisation with colours from the application context, so
     * they exist before onCreateDialog and keep their state for this fragment instance only.
     */
    private PastDatesDecorator pastDatesDecorator = new PastDatesDecorator(
            ContextCompat.getColor(Utils.getApp(), R.color.separators));

    /**
     * The single day and the three range decorators share white text on the same pink, so a single
     * day and a range differ only in the background span each decorator uses.
     */
    private SingleDayDecorator singleDayDecorator = new SingleDayDecorator(
            Color.WHITE,
            ContextCompat.getColor(Utils.getApp(), R.color.calendar_main_pink));

    private RangeStartDecorator rangeStartDecorator = new RangeStartDecorator(
            Color.WHITE,
            ContextCompat.getColor(Utils.getApp(), R.color.calendar_main_pink));

    private RangeBetweenDecorator rangeBetweenDecorator = new RangeBetweenDecorator(
            Color.WHITE,
            ContextCompat.getColor(Utils.getApp(), R.color.calendar_main_pink));

    private RangeEndDecorator rangeEndDecorator = new RangeEndDecorator(
            Color.WHITE,
            ContextCompat.getColor(Utils.getApp(), R.color.calendar_main_pink));

    /**
     * Return max date that is available for the date picker
     *
     * @return The max date that can be selected in the date picker
     */
    private Calendar getMaxDate() {
        Calendar maxCalendar = Calendar.getInstance();

        // Set the maximum date in two years
        maxCalendar.add(Calendar.YEAR, 2);

        return maxCalendar;
    }


    /**
     * Return min date that is available for the date picker. By default is the current day
     *
     * @return The minimum date that can be selected in the date picker
     */
    private Calendar getMinDate() {
        Calendar minCalendar = Calendar.getInstance();
        return minCalendar;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Inflate custom layout
        View calendarDialogView = getActivity().getLayoutInflater().inflate(
                R.layout.dialog_calendar,
                null);

        calendarView = calendarDialogView.findViewById(R.id.calendar_dialog_calendar);

        // Configure the calendar with the given minimum date, maximum date
        MaterialCalendarView.StateBuilder calendarBuilder =  calendarView.state().edit();
        calendarBuilder.setMinimumDate(getMinDate());
        calendarBuilder.setMaximumDate(getMaxDate());
        calendarBuilder.commit();

        finishButton = calendarDialogView.findViewById(R.id.calendar_dialog_finish_button);

        finishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If the user has removed all the selected dates, the range will be null
                if (selectedStartDate == null && selectedEndDate == null) {
                   listener.onDatesSelected(
                           null,
                           null);
                    // Otherwise return the corresponding dates
                } else {
                    // Start and end are always set together in both selection callbacks, so here
                    // both are non-null.
                    listener.onDatesSelected(
                            selectedStartDate.getDate(),
                            selectedEndDate.getDate());
                }

                dismiss();
            }
        });

        // Calendar will work in range selection mode
        calendarView.setSelectionMode(MaterialCalendarView.SELECTION_MODE_RANGE);

        calendarView.setOnDateChangedListener(this);
        calendarView.setOnRangeSelectedListener(this);

        calendarView.removeDecorators();

        // Add decorators
        calendarView.addDecorators(weekendDecorator,
                pastDatesDecorator,
                singleDayDecorator,
                rangeStartDecorator,
                rangeBetweenDecorator,
                rangeEndDecorator);

        return new AlertDialog.Builder(getActivity())
                .setView(calendarDialogView)
                .create();

    }

    @Override
    public void onDateSelected(MaterialCalendarView widget, CalendarDay date, boolean selected) {

        // A tap on one day ends any earlier range, so all three range decorators are cleared
        // before the single-day state is set.
        rangeStartDecorator.setStartDate(null);
        rangeBetweenDecorator.setDates(null);
        rangeEndDecorator.setEndDate(null);

        // Single day selection
        if (selected) {
            singleDayDecorator.setSelectedDay(date);
            finishButton.setText(getString(R.string.calendar_picker_action_done));
            selectedStartDate = date;
            // For a single day the end equals the start, so the listener receives the same date
            // twice.
            selectedEndDate = date;
        }
        else {
            singleDayDecorator.setSelectedDay(null);
            // With nothing selected the button reads as cancel, and pressing it reports null for
            // both dates.
            finishButton.setText(getString(R.string.action_cancel));
            selectedStartDate = null;
            selectedEndDate = null;
        }

        widget.invalidateDecorators();
    }

    @Override
    public void onRangeSelected(MaterialCalendarView widget, List<CalendarDay> dates) {
        // Set the corresponding decorators to the selected dates
        rangeStartDecorator.setStartDate(dates.get(0));

        // Works on a copy so the list passed in is not changed. With days [3,4,5,6] the middle is
        // [4,5]; a two-day range leaves it empty.
        List<CalendarDay> middleDates = new ArrayList<>(dates);
        middleDates.remove(0);
        middleDates.remove(middleDates.size() - 1);

        rangeBetweenDecorator.setDates(middleDates);

        rangeEndDecorator.setEndDate(dates.get(dates.size() - 1));
        // Clears the single-day mark so a day first picked on its own does not keep its single
        // highlight inside the range.
        singleDayDecorator.setSelectedDay(null);

        widget.clearSelection();
        widget.invalidateDecorators();

        finishButton.setText(getString(R.string.calendar_picker_action_done));

        selectedStartDate = dates.get(0);
        selectedEndDate = dates.get(dates.size() - 1);
    }

    // Callback method to return the dates selected in the picker
    public interface OnDatesSelectedListener {
        void onDatesSelected(Date startDate, Date endDate);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            listener = (OnDatesSelectedListener) context;
        } catch (ClassCastException e) {
            // Rethrown with the host in the message, so a host without the interface fails at
            // attach time rather than on the first button press.
            throw new ClassCastException(context.toString()
                + " must implement onDatesSelectedListener");
        }
    }
}
