package com.pellenex.trax.settings.geofence;

import android.content.Context;

import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Locale;

/**
 * A date formatting helper class.
 */
public final class ScheduleDateTimeFormat {

    /**
     * Formatter state shared by all calls. init() rebuilds it only when the default locale or the
     * user's 12/24-hour setting has changed since the last call.
     */
    private static Locale sm_formatterLocale;
    private static DateFormat sm_dateFormatter;
    private static DateFormatSymbols sm_dateFormatSymbols;
    private static Calendar sm_calendar;
    private static boolean  sm_is24HourFormat;

    /**
     * @return A date format symbols instance for current formatting mode.
     */
    @Deprecated
    public static final DateFormatSymbols getDateFormatSymbolsInstance(Context context) {
        init(context);

        return sm_dateFormatSymbols;
    }

    /**
     * Formats the specified date/time by the localized time format.
     * @param context Any context
     * @param minutesNumberOfTheDay    Date/time to format as a number of minutes since day began
     * @return Date/time formatted by the localized time format
     */
    @Deprecated
    public static final String formatScheduleTime(Context context, final int minutesNumberOfTheDay) {
        init(context);

        // The cached calendar is reset to midnight of its current date, then the minutes are
        // added. For example, 90 gives 01:30, shown as "1:30 AM" or "01:30" depending on the clock
        // setting. Values of 1440 or more roll into the next day, and only the time is printed, so
        // 1500 formats the same as 60.
        Calendar cal = sm_calendar;
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        cal.add(Calendar.MINUTE, minutesNumberOfTheDay);
        return sm_dateFormatter.format(cal.getTime());
    }

    /**
     * Initializes dateFormatter as a date/time format for current locale
     * and an instance of DateFormatSymbols for current locale. Modifies only
     * changed.
     *
     * @param context Any context
     */
    private static void init(Context context) {
        final Locale locale = Locale.getDefault();
        final boolean is24HourFormat = android.text.format.DateFormat.is24HourFormat(context);

        // A null cached locale means this is the first call.
        final boolean isDateTimeFormatterInvalidated =
                sm_formatterLocale == null ||
                        !sm_formatterLocale.equals(locale) ||
                        sm_is24HourFormat != is24HourFormat;

        if (isDateTimeFormatterInvalidated) {
            // Usage of android.text.format.DateFormat's methods instead of just java.text.DateFormat's
            // are caused by respecting user 12/24 hour clock format preference.
            sm_formatterLocale = locale;
            sm_dateFormatter = android.text.format.DateFormat.getTimeFormat(context);
            sm_calendar = Calendar.getInstance(locale);
            sm_is24HourFormat = is24HourFormat;

            // Uses the default locale, the same one captured above.
            sm_dateFormatSymbols = DateFormatSymbols.getInstance();
        }
    }
}
