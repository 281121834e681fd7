/*
 * Computes day boundaries, a one-hour shift and same-day checks, and formats instants as text, all
 * in the device's default time zone except for the London variant. The methods that return a Date
 * work through java.util.Calendar. The String variants build a threetenbp ZonedDateTime in the
 * system zone and pass it to formatZoned, which stamps a numeric offset. formatLondonNow alone
 * goes through formatLocal and prints no offset.
 */
package eu.quarivik.invisiblecity.helpers;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.threeten.bp.Instant;
import org.threeten.bp.format.DateTimeFormatter;
import org.threeten.bp.ZoneId;
import org.threeten.bp.ZonedDateTime;

public class DateUtils {
    /**
     * The pattern is a SimpleDateFormat pattern, applied with the default locale and time zone. An
     * invalid pattern throws IllegalArgumentException.
     */
    public static String formatDate(Date date, String format) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(format);
        return simpleDateFormat.format(cal.getTime());
    }

    /**
     * The London wall-clock fields are copied into a default-zone Calendar by formatLocal, so the
     * text shows London's fields rather than a converted instant. Calendar is lenient: if the
     * London hour 0 is decremented to -1, it rolls back to 23 on the previous day.
     */
    public static String formatLondonNow(){
        //Ask for London time
        Calendar now = Calendar.getInstance(TimeZone.getTimeZone("Europe/London"));
        int yearLondon = now.get(Calendar.YEAR);
        int monthLondon = now.get(Calendar.MONTH);
        int dayLondon = now.get(Calendar.DAY_OF_MONTH);
        int hourLondon = now.get(Calendar.HOUR_OF_DAY);
        int minuteLondon = now.get(Calendar.MINUTE);
        int secondLondon = now.get(Calendar.SECOND);
        if (TimeZone.getDefault().inDaylightTime(now.getTime())) {
            hourLondon --; //one hour less while the default time zone is in daylight saving time
        }
        return formatLocal(yearLondon, monthLondon, dayLondon, hourLondon,minuteLondon,secondLondon);
    }

    public static String formatNow(){
        return formatZoned(ZonedDateTime.now());
    }

    /**
     * Only hour, minute and second are set; the millisecond field keeps the value Calendar read
     * from the clock.
     */
    public static Date endOfToday() {
        Calendar cal = Calendar.getInstance();
        int sYear = cal.get(Calendar.YEAR);
        int sMonth = cal.get(Calendar.MONTH);
        int sDay = cal.get(Calendar.DAY_OF_MONTH);
        cal.set(sYear, sMonth, sDay, 23, 59, 59);
        return cal.getTime();
    }

    public static String endOfTodayString() {
        // Nanoseconds from now() are kept, but the formatter's pattern has no fraction, so they
        // never appear in the text.
        return formatZoned(ZonedDateTime.now()
                .withHour(23)
                .withMinute(59)
                .withSecond(59));
    }

    public static Date startOfToday() {
        Calendar cal = Calendar.getInstance();
        int sYear = cal.get(Calendar.YEAR);
        int sMonth = cal.get(Calendar.MONTH);
        int sDay = cal.get(Calendar.DAY_OF_MONTH);
        cal.set(sYear, sMonth, sDay, 0, 0, 0);
        return cal.getTime();
    }

    public static String startOfTodayString() {
        return formatZoned(ZonedDateTime.now()
                .withHour(0)
                .withMinute(0)
                .withSecond(0));
    }

    public static Date endOfTomorrow() {
        Calendar cal = Calendar.getInstance();
        // add rolls over month and year: adding one day to the last day of a month gives the first
        // day of the next month.
        cal.add(Calendar.DATE, 1);
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);
        int day = cal.get(Calendar.DAY_OF_MONTH);
        cal.set(year, month, day, 23, 59, 59);
        return cal.getTime();
    }



    public static String endOfTomorrowString() {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DATE, 1);
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);
        int day = cal.get(Calendar.DAY_OF_MONTH);
        return formatZoned(ZonedDateTime.now().plusDays(1L).withHour(23).withMinute(59).withSecond(59));
    }

    public static Date startOfTomorrow() {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DATE, 1);
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);
        int day = cal.get(Calendar.DAY_OF_MONTH);
        cal.set(year, month, day, 0, 0, 0);
        return cal.getTime();
    }

    public static String startOfTomorrowString() {
        return formatZoned(ZonedDateTime.now().plusDays(1L).withHour(0).withMinute(0).withSecond(0));
    }

    /**
     * Year, month and day are read in the default zone, so the same instant can map to different
     * days on devices in different zones.
     */
    public static Date startOfDay(Date date){
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);
        int day = cal.get(Calendar.DAY_OF_MONTH);
        cal.set(year, month, day, 0, 0, 0);
        return cal.getTime();
    }

    /**
     * Returns the Calendar rather than a Date. Subtracting the hour crosses midnight: 00:30
     * becomes 23:30 on the previous day.
     */
    public static Calendar hourBefore(Date date){
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.add(Calendar.HOUR_OF_DAY, -1);
        return cal;
    }

    /**
     * Compares only year, month and day-of-month as seen in the default zone, so different times
     * on the same local day count as equal.
     */
    public static boolean isSameDay(Date date1, Date date2){
        Calendar cal1 = Calendar.getInstance();
        cal1.setTime(date1);
        Calendar cal2 = Calendar.getInstance();
        cal2.setTime(date2);
        return cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) &&
                cal1.get(Calendar.MONTH) == cal2.get(Calendar.MONTH) &&
                cal1.get(Calendar.DAY_OF_MONTH) == cal2.get(Calendar.DAY_OF_MONTH);
    }

    public static String formatStartOfDay(Date date){
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);
        int day = cal.get(Calendar.DAY_OF_MONTH);
        // The Calendar fields above are not used; the day comes from converting the instant to the
        // system zone before the time is replaced.
        return formatZoned(Instant.ofEpochMilli(date.getTime()).atZone(ZoneId.systemDefault())
                .withHour(0)
                .withMinute(0)
                .withSecond(0));

    }

    public static Date now(){
        Calendar now = Calendar.getInstance();
        return now.getTime();
    }

    public static String formatEndOfDay(Date date){
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);
        int day = cal.get(Calendar.DAY_OF_MONTH);
        return formatZoned(Instant.ofEpochMilli(date.getTime()).atZone(ZoneId.systemDefault())
                .withHour(23)
                .withMinute(59)
                .withSecond(59));
    }

    private static String formatZoned(ZonedDateTime date){
        // Pattern letter Z prints the offset as sign, hours and minutes without a colon, so an end
        // of day in a +02:00 zone ends in T23:59:59+0200. Every caller passes a value already in
        // the system zone, so withZone does not shift the time.
        DateTimeFormatter df = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssZ").withZone(ZoneId.systemDefault());

        String formatted = df.format(date);
        // Each formatted value is also written to the info log under the tag "formatted".
        Log.i("formatted", "time: "+formatted);
        return formatted;
    }

    private static String formatLocal(int year, int month, int day, int hour, int minute, int second){
        Calendar cal = Calendar.getInstance();
        // month is zero-based, as read from Calendar.MONTH, which is what set expects.
        // Milliseconds are not reset, but the pattern drops them.
        cal.set(year, month, day, hour, minute, second);
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        return dateFormat.format(cal.getTime());
    }

    public static Date endOfDay(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        int sYear = cal.get(Calendar.YEAR);
        int sMonth = cal.get(Calendar.MONTH);
        int sDay = cal.get(Calendar.DAY_OF_MONTH);
        cal.set(sYear, sMonth, sDay, 23, 59, 59);
        return cal.getTime();
    }
}
