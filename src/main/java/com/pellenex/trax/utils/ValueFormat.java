package com.pellenex.trax.utils;

import android.content.Context;
import android.content.res.Resources;

import com.pellenex.trax.R;

import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Static helpers that turn durations, distances, speeds and dates into display text. Formatters
 * are cached in static fields and rebuilt when the default locale changes, or for dates when the
 * 24-hour or date-order setting changes.
 */
public final class ValueFormat
{
    /**
     * Formatting styles.
     */ 
    public static final int kTiny = -1;
    public static final int kShort = 0;
    public static final int kMedium = 1;
    public static final int kLong = 2;
    
    /**
     * Bit flags for the components argument of formatDuration. Combine them with |; for example,
     * kHours | kMinutes is 6, and kAll is 15.
     */
    public static final int kDays = 1;   
    public static final int kHours = 2;   
    public static final int kMinutes = 4;
    public static final int kSeconds = 8;
    public static final int kAll = kDays | kHours | kMinutes | kSeconds;
      
    // Cached formatters
    private static Locale sm_formatterLocale = null;
    private static boolean sm_is24HourFormat = false;
    private static char [] sm_dateFormatOrder = null;
    private static DateFormat sm_shortDateFormatter = null;
    private static DateFormat sm_mediumDateFormatter = null;
    private static DateFormat sm_longDateFormatter = null;
    private static DateFormat sm_timeFormatter = null;
    private static Calendar sm_calendar = null;
    private static DateFormatSymbols sm_dateFormatSymbols = null;
    
    private static Locale sm_localeIsMetric = null;
    private static boolean sm_isMetric = true;

    private static Locale sm_localeNumberFormat = null;
    private static NumberFormat sm_numberFormat = null; 
    
    /**
     * Conversion factors from meters.
     */
    private static final double MultiplierMeterToKilometer = 0.001;
    private static final double MultiplierMeterToFeet = 3.2808399;
    private static final double MultiplierMeterToYard = 1.0936133;
    private static final double MultiplierMeterToMile = 0.0006213711922;
    
    /**
     * Formats the duration provided (in milliseconds) into hours, minutes and seconds
     * in a human-friendly format.
     *
     * @param resources             Android Resources instance, needed for string formatting
     * @param abbreviated           if must format small words as abbreviations
     * @param appendLeftText        if should append the word "left" at the end of the human-format string
     *
     * @param duration              duration in milliseconds
     *
     * @return the formatted string representing the given duration
     */
    @Deprecated
    public static final String formatDuration(Resources resources, boolean abbreviated, boolean appendLeftText, long duration)
    {
        // The remainder after hours is under one hour; minutes that round up to 60 are carried
        // into the hours below.
        int numHours = (int)(duration / (60L * 60L * 1000L)); // skip decimal places for now
        duration %= (60L * 60L * 1000L);
        int numMinutes; 
        int numSeconds; 

        // Improve accuracy for durations less than two minutes (i.e. use exact floor instead of fast ceil)
        boolean exactMinutes = (numHours == 0) && (Math.floor(duration / (60.0 * 1000.0)) < 2.0);
        if (exactMinutes)
        {
            numMinutes = (int)Math.floor(duration / (60.0 * 1000.0)); // skip decimal places for now
        }
        else
        {
            numMinutes = (int)Math.ceil(duration / (60.0 * 1000.0)); // skip decimal places for now
        }
        duration %= (60L * 1000L);
        numSeconds = (int)(duration / 1000L); // skip decimal places for now
        if (numMinutes == 60)
        {
            numHours++;
            numMinutes = 0;
        }

        StringBuffer stringBuffer = new StringBuffer();

        if (numHours > 0)
        {
            int stringResourceId = 0;
            if (numHours > 1)
            {
                if (abbreviated)
                {
                    stringResourceId = R.string.format_time_hrs;//"hrs"
                }
                else
                {
                    stringResourceId = R.string.format_time_hours;//"hours"
                }
            }
            else
            {
                if (abbreviated)
                {
                    stringResourceId = R.string.format_time_hr;//"hr"
                }
                else
                {
                    stringResourceId = R.string.format_time_hour;//"hour"
                }
            }

            stringBuffer.append(String.format(Locale.getDefault(), "%d %s", numHours, resources.getString(stringResourceId)));
        }

        if (numMinutes > 0)
        {
            int stringResourceId = 0;

            if (numMinutes > 1)
            {
                if (abbreviated)
                {
                    stringResourceId = R.string.format_time_mins;//"mins"
                }
                else
                {
                    stringResourceId = R.string.format_time_minutes;//"minutes"
                }
            }
            else
            {
                if (abbreviated)
                {
                    stringResourceId = R.string.format_time_min;//"min"
                }
                else
                {
                    stringResourceId = R.string.format_time_minute;//"minute"
                }
            }

            stringBuffer.append(String.format(Locale.getDefault(), "%s%s%d %s",
                                              (stringBuffer.length() > 0) ? ", " : "",
                                              ((!exactMinutes) && (numSeconds != 0)) ? "~" : "",  // ~ 2 mins
                                              numMinutes,
                                              resources.getString(stringResourceId)));
        }

        // Seconds appear only in the exact case, either because they are nonzero or because
        // nothing was written yet. So a duration under one second still prints 0 with the singular
        // label.
        if ((exactMinutes) && (stringBuffer.length() == 0 || (numSeconds > 0)))
        {
            int stringResourceId = 0;

            if (numSeconds > 1)
            {
                if (abbreviated)
                {
                    stringResourceId = R.string.format_time_s;
                }
                else
                {
                    stringResourceId = R.string.format_time_seconds;//"seconds"
                }
            }
            else
            {
                if (abbreviated)
                {
                    stringResourceId = R.string.format_time_s;
                }
                else
                {
                    stringResourceId = R.string.format_time_second;//"second"
                }
            }

            stringBuffer.append(String.format(Locale.getDefault(), "%s%d %s",
                                              (stringBuffer.length() > 0) ? ", " : "",
                                              numSeconds,
                                              resources.getString(stringResourceId)));
        }

        if (stringBuffer.length() == 0)
        {
            stringBuffer.append(String.format("0 %s", abbreviated ? resources.getString(R.string.format_time_s) :
                                                                    resources.getString(R.string.format_time_second)));
        }

        // The "left" word follows any result, including the zero fallback.
        if (appendLeftText)
        {
            stringBuffer.append(" ");
            stringBuffer.append(resources.getString(R.string.format_time_left));         //"left"
        }
        return stringBuffer.toString();
    }  
 
    /**
     * Formats the duration provided (in milliseconds) into days, hours, minutes and seconds
     * in a human-friendly format.
     *
     * @param resources       Android Resources instance, needed for string formatting
     * @param format          one of kTiny, kShort, kMedium or kLong
     * @param components      any bitwise combination of kDays, kHours, kMinutes, and kSeconds
     *
     * @param duration        duration in milliseconds
     *
     * @return                the formatted string representing the given duration
     */
    public static final String formatDuration(Resources resources, int format, int components, long duration)
    {
        String valueTerminator = "";
        String componentTerminator = "";
        String singularDaysText = "";
        String  pluralDaysText = "";
        String singularHoursText = "";
        String pluralHoursText = "";
        String singularMinutesText = "";
        String pluralMinutesText = "";
        String singularSecondsText = "";
        String pluralSecondsText = "";
        // This starts true for every style except kShort. For kShort it is reconsidered at the
        // minutes step.
        boolean accurateTime = true; // used to improve accuracy in short terms

        // Select the unit labels for the requested style
        switch (format) 
        {
            case kLong:
                {
                    valueTerminator = " ";
                    componentTerminator = ", ";
                    singularDaysText = resources.getString(R.string.format_time_day);//"day"
                    pluralDaysText = resources.getString(R.string.format_time_days);//"days"
                    singularHoursText = resources.getString(R.string.format_time_hour);//"hour"
                    pluralHoursText = resources.getString(R.string.format_time_hours);//"hours"
                    singularMinutesText = resources.getString(R.string.format_time_minute);//"minute"
                    pluralMinutesText = resources.getString(R.string.format_time_minutes);//"minutes"
                    singularSecondsText = resources.getString(R.string.format_time_second);//"second"
                    pluralSecondsText = resources.getString(R.string.format_time_seconds);//"seconds"
                }
                break;
            // kShort falls through to kMedium on purpose. It uses the same labels, but minutes
            // round up and seconds are hidden.
            case kShort:
                accurateTime = false;   // skip accurate to the second formatting
            case kMedium:
                {
                    valueTerminator = " ";
                    componentTerminator = ", ";
                    singularDaysText = resources.getString(R.string.format_time_day);//"day"
                    pluralDaysText = resources.getString(R.string.format_time_days);//"days"
                    singularHoursText = resources.getString(R.string.format_time_hr);//"hr"
                    pluralHoursText = resources.getString(R.string.format_time_hrs);//"hrs"
                    singularMinutesText = resources.getString(R.string.format_time_min);//"min"
                    pluralMinutesText = resources.getString(R.string.format_time_mins);//"mins"
                    singularSecondsText = resources.getString(R.string.format_time_s);
                    pluralSecondsText = resources.getString(R.string.format_time_s);
                }
                break;
            case kTiny:
                {
                    valueTerminator = "";
                    componentTerminator = " ";
                    singularDaysText = resources.getString(R.string.format_time_d);
                    pluralDaysText = resources.getString(R.string.format_time_d);
                    singularHoursText = resources.getString(R.string.format_time_h);
                    pluralHoursText = resources.getString(R.string.format_time_h);
                    singularMinutesText = resources.getString(R.string.format_time_m);
                    pluralMinutesText = resources.getString(R.string.format_time_m);
                    singularSecondsText = resources.getString(R.string.format_time_s);
                    pluralSecondsText = resources.getString(R.string.format_time_s);
                }
                break;
        }

        StringBuffer stringBuffer = new StringBuffer();

        // Each enabled component is removed from duration before the next one. A disabled larger
        // unit is not removed, so with only kHours set a two-day duration prints 48 hours.
        if ((components & kDays) > 0)
        {
            int numTotalDays = (int)(duration / (24L * 60L * 60L * 1000L)); // skip decimal places for now

            // Add the day component to the result string (even if the number of days happens to be 0)
            if ((numTotalDays > 0) || (format == kTiny))
            {
                // Zero values print only in kTiny. Both 0 and 1 take the singular label. For
                // example, kTiny with kAll and 90,000 ms prints 0 days, 0 hours, 1 minute and 30
                // seconds, separated by single spaces with each label attached to its number.
                stringBuffer.append(String.format(Locale.getDefault(), "%d%s%s", numTotalDays, valueTerminator, ((numTotalDays > 1) ? pluralDaysText : singularDaysText)));
            }
            duration %= (24L * 60L * 60L * 1000L);
        }

        if ((components & kHours) > 0)
        {
            int numTotalHours = (int)(duration / (60L * 60L * 1000L)); // skip decimal places for now

            // In kShort the minutes below round up, so a remainder that would reach 60 minutes is
            // carried into the hours here.
            if ((!accurateTime) && ((components & kMinutes) > 0)
             && (Math.ceil((duration % (60L * 60L * 1000L)) / (60.0 * 1000.0)) >= 60.0))
            {
                numTotalHours++;
                duration = numTotalHours * (60L * 60L * 1000L);
            }

            // Add the hour component to the result string (even if the number of hours happens to be 0)
            if ((numTotalHours > 0) || (format == kTiny))
            {
                stringBuffer.append(String.format(Locale.getDefault(), "%s%d%s%s",
                                                  ((stringBuffer.length() > 0) ? componentTerminator : ""),
                                                  numTotalHours,
                                                  valueTerminator,
                                                  ((numTotalHours > 1) ? pluralHoursText : singularHoursText)));
            }
            duration %= (60L * 60L * 1000L);
        }

        if ((components & kMinutes) > 0)
        {
            // The fraction is kept so the choice between floor and ceil sees the partial minute.
            double numTotalMinutes = duration / (60.0 * 1000.0); // save decimal places for rounding logic

            // Improve accuracy when we only display minutes (i.e. use exact floor instead of faster ceil)
            if (!accurateTime)
            {
                // With kShort, exact flooring and seconds come back only when minutes lead the
                // output and are under two whole minutes. For example, 3,725,000 ms with kAll
                // prints the hour, then 125,000 ms left (2.08 minutes) rounds up to 3 with "~",
                // and no seconds.
                accurateTime = (stringBuffer.length() == 0) && (Math.floor(numTotalMinutes) < 2.0);
            }
            int numTotalMinutesInt = accurateTime ? (int)Math.floor(numTotalMinutes) : (int)Math.ceil(numTotalMinutes);
            duration %= (60L * 1000L);

            // Add the minute component to the result string (even if the number of minutes happens to be 0)
            if ((numTotalMinutesInt > 0) || (format == kTiny))
            {
                stringBuffer.append(String.format(Locale.getDefault(), "%s%s%d%s%s",
                                                  ((stringBuffer.length() > 0) ? componentTerminator : ""),
                                                  ((!accurateTime) && (duration >= 1000)) ? "~" : "",
                                                  numTotalMinutesInt,
                                                  valueTerminator,
                                                  ((numTotalMinutesInt > 1) ? pluralMinutesText : singularMinutesText)));
            }
        }

        if ((components & kSeconds) > 0)
        {
            int numTotalSeconds = (int)(duration / 1000L); // skip decimal places for now

            // Seconds print only in accurate mode, and then only when nonzero, when nothing came
            // before, or in kTiny. With kShort and no kMinutes bit, accurateTime stays false, so
            // seconds are never printed.
            if ((accurateTime) && ((stringBuffer.length() == 0) || (numTotalSeconds > 0) || format == kTiny))
            {
                stringBuffer.append(String.format(Locale.getDefault(), "%s%d%s%s",
                                                  ((stringBuffer.length() > 0) ? componentTerminator : ""),
                                                  numTotalSeconds,
                                                  valueTerminator,
                                                  ((numTotalSeconds > 1) ? pluralSecondsText : singularSecondsText)));
            }
        }

        if (stringBuffer.length() == 0)
        {
            // Reached when nothing was printed, e.g. components of 0, or only larger units
            // requested and all of them zero. The plural seconds label is used.
            stringBuffer.append(String.format("0%s%s", valueTerminator, pluralSecondsText));
        }

        return stringBuffer.toString();
    }
    
    /**
     * Formats the distance from meters to human-friendly format.
     *
     * @param resources          Android Resources instance, needed for string formatting 
     * 
     * @param meters             The distance in meters.
     * 
     * @return                   the distance as text, unit included
     */    
    public static final String formatDistance(Resources resources, double meters)
    {
        String distanceText;
        // This is the shared cached formatter, so every branch must set both minimum and maximum
        // fraction digits. Otherwise the previous call's settings carry over. Separators and
        // rounding follow the default locale.
        NumberFormat numberFormat = getNumberFormatInstance();          
        
        if (ValueFormat.isMetric())
        {
            double kilometers = meters * MultiplierMeterToKilometer;
            // Metric ranges: below 1 km whole meters, below 10 km two decimals, otherwise whole
            // kilometers. So 850 m stays 850 m, 2,346 m gives 2.35 km, and 12,600 m gives 13 km.
            if (kilometers < 1)
            {
                numberFormat.setMinimumFractionDigits(0);
                numberFormat.setMaximumFractionDigits(0);
                distanceText = String.format("%s %s", numberFormat.format(meters), resources.getString(R.string.format_distance_m));            
            }
            else
            {
                if (kilometers < 10)
                {
                    numberFormat.setMinimumFractionDigits(2);
                    numberFormat.setMaximumFractionDigits(2);                
                }
                else
                {
                    numberFormat.setMinimumFractionDigits(0);
                    numberFormat.setMaximumFractionDigits(0);                
                }
                distanceText = String.format("%s %s", numberFormat.format(kilometers), resources.getString(R.string.format_distance_km));                            
            }            
        }
        else
        {
            double feet = meters * MultiplierMeterToFeet;  
            double yards = meters * MultiplierMeterToYard;
            double miles = meters * MultiplierMeterToMile; 
            
            // Imperial ranges: feet below 300 ft (about 91 m), then yards below 500 yd (about 457
            // m), then miles. So 100 m is 328 ft and shows as 109 yd, and 1,000 m shows 0.62 mi.
            if (feet < 300)
            {
                numberFormat.setMinimumFractionDigits(0);
                numberFormat.setMaximumFractionDigits(0);
                distanceText = String.format("%s %s", numberFormat.format(feet), resources.getString(R.string.format_distance_ft));            
            }
            else
            if (yards < 500)
            {
                numberFormat.setMinimumFractionDigits(0);
                numberFormat.setMaximumFractionDigits(0);
                distanceText = String.format("%s %s", numberFormat.format(yards), resources.getString(R.string.format_distance_yd));            
            }
            else
            {
                if (miles < 10)
                {
                    numberFormat.setMinimumFractionDigits(2);
                    numberFormat.setMaximumFractionDigits(2);                
                }
                else
                {
                    numberFormat.setMinimumFractionDigits(0);
                    numberFormat.setMaximumFractionDigits(0);                
                }                
                distanceText = String.format("%s %s", numberFormat.format(miles), resources.getString(R.string.format_distance_mi));                
            }
        }
        
        return distanceText;
    }  
    
    /**
     * Formats the speed from meters-per-hour to kph or mph.
     *
     * @param resources           Android Resources instance, needed for string formatting
     * 
     * @param metersPerHour       speed in meters per hour
     * 
     * @return                    speed as text, symbol included, in kph or mph 
     */
    public static final String formatSpeed(Resources resources, double metersPerHour)
    {
        String speedText = "";        
        NumberFormat numberFormat = getNumberFormatInstance();
        
        if (ValueFormat.isMetric())
        {
            // The meter factor gives kph directly because the input is already per hour: 20,000
            // m/h gives 20 kph. Below 10, up to two decimals are shown with trailing zeros
            // dropped, e.g. 5.5 rather than 5.50.
            double kph = metersPerHour * MultiplierMeterToKilometer;

            if (kph < 10)
            {
                numberFormat.setMinimumFractionDigits(0);
                numberFormat.setMaximumFractionDigits(2);                
            }
            else
            {
                numberFormat.setMinimumFractionDigits(0);
                numberFormat.setMaximumFractionDigits(0);                
            }
            speedText = String.format("%s %s", numberFormat.format(kph), resources.getString(R.string.format_speed_kph));            
        }
        else
        {
            // The same per-hour reasoning applies to miles: 8,000 m/h gives 4.97 mph.
            double mph = metersPerHour * MultiplierMeterToMile;  
            
            if (mph < 10)
            {
                numberFormat.setMinimumFractionDigits(0);
                numberFormat.setMaximumFractionDigits(2);                
            }
            else
            {
                numberFormat.setMinimumFractionDigits(0);
                numberFormat.setMaximumFractionDigits(0);                
            }            
            speedText = String.format("%s %s", numberFormat.format(mph), resources.getString(R.string.format_speed_mph));                
        }
                
        return speedText;
    }  
    
    
    /**
     * Returns a date-time string in the default locale format.
     * Returns an empty string if the context or the date is null.
     *
     * @param context
     * @param format     one of kShort, kMedium or kLong
     * @param date
     * @return
     */
    public static final String formatDateTime(Context context, int format, Date date)
    {
        String dateAndTime = "";

        // A null context or date returns an empty string instead of throwing.
        if (context == null)
        {
            dateAndTime = "";
            return dateAndTime;
        }

        if (date == null)
        {
            dateAndTime = "";
            return dateAndTime;
        }

        try
        {
            initDateTimeSubsystem(context);

            // An unknown format leaves the empty string, unlike formatDate, which falls back to
            // short.
            switch (format) 
            {
                case kShort:
                    dateAndTime = String.format("%s %s", sm_shortDateFormatter.format(date), sm_timeFormatter.format(date));
                    break;
                case kMedium:
                    dateAndTime = String.format("%s %s", sm_mediumDateFormatter.format(date), sm_timeFormatter.format(date));
                    break;
                case kLong:
                    dateAndTime = String.format("%s %s", sm_longDateFormatter.format(date), sm_timeFormatter.format(date));
                    break;
            }                
        }
        catch (Exception e)
        {
            // Any failure while formatting falls back to Date.toString(), a fixed pattern that
            // ignores the user's date settings.
            dateAndTime = date.toString();
        }
        return dateAndTime;
    }
    
    /**
     * Returns a short date-time string in the default locale format.
     * @param context
     * @param date
     * @return
     */
    public static final String formatDateTime(Context context, Date date)
    {
        return formatDateTime(context, ValueFormat.kShort, date);
    }


    /**
     * Returns a short date-time string in the default locale format.
     * @param context
     * @param milliseconds
     * @return
     */
    public static final String formatDateTime(Context context, long milliseconds)
    {
        // Milliseconds count from the epoch, as for java.util.Date.
        return formatDateTime(context, ValueFormat.kShort, new Date(milliseconds));
    }    
    
    /**
     * Returns a date-time string in the default locale format.
     * @param context
     * @param format
     * @param milliseconds
     * @return
     */
    public static final String formatDateTime(Context context, int format, long milliseconds)
    {
        return formatDateTime(context, format, new Date(milliseconds));
    }    
    
    /**
     * Returns a date string in the default locale format.
     * @param context
     * @param format
     * @param date
     * @return
     */
    public static final String formatDate(Context context, int format, Date date)
    {
        // Nothing here catches failures. An unknown format uses the short style.
        String str;
        initDateTimeSubsystem(context);
        switch (format) 
        {
            case kShort:
                str = sm_shortDateFormatter.format(date);
                break;
            case kMedium:
                str = sm_mediumDateFormatter.format(date);
                break;
            case kLong:
                str = sm_longDateFormatter.format(date);
                break;                
            default:
                str = sm_shortDateFormatter.format(date);
                break;
        }        
        return str;
    }
    
    /**
     * Returns a short date string in the default locale format.
     * @param context
     * @param date
     * @return 
     */
    public static final String formatDate(Context context, Date date)
    {
        return formatDate(context, kShort, date);
    }
    
    /**
     * Returns a short date string in the default locale format.
     * @param context
     * @param milliseconds
     * @return 
     */    
    public static final String formatDate(Context context, long milliseconds)
    {
        return formatDate(context, kShort, new Date(milliseconds));
    }

    /**
     * Returns the time of the given date in the default locale format.
     * @param context
     * @param date
     * @return 
     */
    public static final String formatTime(Context context, Date date)
    {
        initDateTimeSubsystem(context);
        return sm_timeFormatter.format(date);
    }
    
    /**
     * Returns the time of the given date in the default locale format.
     * @param context
     * @param milliseconds
     * @return 
     */
    public static final String formatTime(Context context, long milliseconds)
    {
        return formatTime(context, new Date(milliseconds));
    }

    
    /**
     * Formats a duration as a time of day, counted from midnight of the
     * cached calendar's date, in the default locale time format.
     *
     * @param context
     * @param duration
     * @return
     */
    public static final String formatDayTime(Context context, long duration)
    {
        initDateTimeSubsystem(context);
            
        // This uses the shared cached calendar, so its date part is whatever the last rebuild or
        // earlier calls left. Only the time of day reaches the output. Durations of a day or more
        // wrap: 5,400,000 ms and 91,800,000 ms both show 1:30.
        Calendar calendar = sm_calendar;
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.add(Calendar.SECOND, (int) (duration / 1000));

        return sm_timeFormatter.format(calendar.getTime());
    }    
    
    /**
     *
     * @param context
     * @return the cached date format symbols
     */
    public static final DateFormatSymbols getDateFormatSymbolsInstance(Context context)
    {
        initDateTimeSubsystem(context);
        // These symbols are built from the default locale at the last rebuild.
        return sm_dateFormatSymbols;
    }

 
    /**
     * @return true if the current locale uses the metric system
     */
    public static final boolean isMetric()
    {
        // Determine if we apply the metric system or imperial
        // based on the current country of the locale
        boolean metric;
        // The result is cached per default locale and recomputed only when that locale changes.
        Locale locale = Locale.getDefault();

        if ((sm_localeIsMetric != null) && (locale.equals(sm_localeIsMetric)))
        {
            metric = sm_isMetric;
        }
        else
        {
            // A locale with an empty country code counts as metric.
            String countryCode = Locale.getDefault().getCountry();
            // Inverse logic: only the following are not metric
            metric = !("US".equals(countryCode) || "LR".equals(countryCode) || "MM".equals(countryCode));

            sm_isMetric = metric;
            sm_localeIsMetric = locale;    
        }   
        return metric;
    }
    
    
    /**
     * @return the number format cached for the current locale
     */
    private static final  NumberFormat getNumberFormatInstance()
    {
        NumberFormat numberFormat;
        // The instance is rebuilt only when the default locale changes. Until then all callers
        // share it, including its fraction-digit settings.
        Locale locale = Locale.getDefault();
        
        if ((sm_localeNumberFormat != null) && (locale.equals(sm_localeNumberFormat)))
        {
            numberFormat = sm_numberFormat;
        }
        else
        {
            numberFormat = NumberFormat.getNumberInstance();

            sm_numberFormat = numberFormat;
            sm_localeNumberFormat = locale;    
        }   
        return numberFormat;
    }

    /**
     * Initialize the subsystems for time format.
     *
     * @param context
     */
    private static void initDateTimeSubsystem(Context context)
    {
        Locale locale = Locale.getDefault();
        // These are read on every call so a change in device settings is picked up on the next
        // call.
        boolean is24HourFormat = android.text.format.DateFormat.is24HourFormat(context);
        char[] dateFormatOrder = android.text.format.DateFormat.getDateFormatOrder(context);

        // The null-locale test must come first: its short-circuit skips sm_dateFormatOrder, which
        // is still null before the first build. Only the first three date-order entries are
        // compared.
        if ((sm_formatterLocale == null) || (!sm_formatterLocale.equals(locale))
         || (sm_is24HourFormat != is24HourFormat)
         || (sm_dateFormatOrder[0] != dateFormatOrder[0])
         || (sm_dateFormatOrder[1] != dateFormatOrder[1])
         || (sm_dateFormatOrder[2] != dateFormatOrder[2]))
        {
            sm_formatterLocale = locale;
            sm_shortDateFormatter = android.text.format.DateFormat.getDateFormat(context);
            sm_mediumDateFormatter = android.text.format.DateFormat.getMediumDateFormat(context);
            sm_longDateFormatter = android.text.format.DateFormat.getLongDateFormat(context);
            sm_timeFormatter = android.text.format.DateFormat.getTimeFormat(context);
            // The calendar starts at the time of the rebuild. formatDayTime overwrites its hour,
            // minute and second fields before use.
            sm_calendar = Calendar.getInstance(locale);
            sm_is24HourFormat = is24HourFormat;
            sm_dateFormatOrder = dateFormatOrder;
            // DateFormatSymbols uses the default locale, the same one tested above.
            sm_dateFormatSymbols = DateFormatSymbols.getInstance();
        }
    }

}
