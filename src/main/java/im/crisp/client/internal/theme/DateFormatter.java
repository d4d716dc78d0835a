package im.crisp.client.internal.theme;

import android.content.Context;
import android.icu.text.MeasureFormat;
import android.icu.util.Measure;
import android.icu.util.MeasureUnit;
import android.os.Build;
import android.text.format.DateUtils;

import androidx.annotation.NonNull;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Formats the dates and durations shown in the chat.
 */
public final class DateFormatter {

    /**
     * @return The date header of a day of messages: "Today", "Yesterday", "3 days ago", then the
     * date.
     */
    @NonNull
    public static CharSequence format(@NonNull Date date) {
        return DateUtils.getRelativeTimeSpanString(date.getTime(), System.currentTimeMillis(), DateUtils.DAY_IN_MILLIS);
    }

    /**
     * @return How long ago the date is, for example "5 minutes ago".
     */
    @NonNull
    public static String formatDate(@NonNull Context context, @NonNull Date date) {
        return DateUtils.getRelativeTimeSpanString(date.getTime(), System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS).toString();
    }

    /**
     * @param duration A duration in milliseconds.
     * @return The duration in its largest whole unit (at least one minute), for example "5 minutes"
     * or "2 hours".
     */
    @NonNull
    public static String formatDuration(@NonNull Context context, long duration) {
        // Durations under a minute, and negative ones, show as one minute. 5,400,000 ms gives 90
        // minutes, 1 hour and 0 days, so "1 hour".
        long minutes = Math.max(1L, duration / DateUtils.MINUTE_IN_MILLIS);
        long hours = duration / DateUtils.HOUR_IN_MILLIS;
        long days = duration / DateUtils.DAY_IN_MILLIS;
        Locale locale = context.getResources().getConfiguration().locale;
        // MeasureFormat needs API 24; older devices get fixed English abbreviations instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Measure measure = days > 0 ? new Measure(days, MeasureUnit.DAY)
                    : hours > 0 ? new Measure(hours, MeasureUnit.HOUR)
                    : new Measure(minutes, MeasureUnit.MINUTE);
            return MeasureFormat.getInstance(locale, MeasureFormat.FormatWidth.WIDE).format(measure);
        }
        return days > 0 ? days + " d" : hours > 0 ? hours + " h" : minutes + " min";
    }

    /**
     * @return Whether both dates fall on the same day of the device's calendar.
     */
    public static boolean isSameDay(@NonNull Date first, @NonNull Date second) {
        Calendar firstCalendar = Calendar.getInstance();
        firstCalendar.setTime(first);
        Calendar secondCalendar = Calendar.getInstance();
        secondCalendar.setTime(second);
        // YEAR alone repeats across eras, so ERA is compared too. Both calendars use the device
        // time zone, so the answer depends on it.
        return firstCalendar.get(Calendar.ERA) == secondCalendar.get(Calendar.ERA)
                && firstCalendar.get(Calendar.YEAR) == secondCalendar.get(Calendar.YEAR)
                && firstCalendar.get(Calendar.DAY_OF_YEAR) == secondCalendar.get(Calendar.DAY_OF_YEAR);
    }
}
