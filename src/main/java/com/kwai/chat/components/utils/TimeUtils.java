/*
 * Classifies a millisecond timestamp against the local calendar of the default time zone and
 * locale: as yesterday, or as within the current week.
 */
package com.kwai.chat.components.utils;

import java.util.Calendar;

/**
 * 时间判断，按本地日历计算
 */
public class TimeUtils {

    public static boolean isYesterday(long time) {
        Calendar yesterday = Calendar.getInstance();
        // Calendar.add carries across the year boundary. On January 1st this gives December 31st
        // of the previous year, so the year comparison below still matches.
        yesterday.add(Calendar.DAY_OF_YEAR, -1);
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time);
        return cal.get(Calendar.YEAR) == yesterday.get(Calendar.YEAR)
                && cal.get(Calendar.DAY_OF_YEAR) == yesterday.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * True when the time falls in the current calendar week, which starts on the locale's first
     * day of the week.
     */
    public static boolean isThisWeek(long time) {
        Calendar start = Calendar.getInstance();
        // Cuts today back to midnight, so the week starts at the beginning of its first day and
        // not at the current time of day.
        start.set(Calendar.HOUR_OF_DAY, 0);
        start.set(Calendar.MINUTE, 0);
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MILLISECOND, 0);
        // Walks back one day at a time to the locale's first weekday. With Sunday first, a
        // Wednesday steps back 3 days; if today already is that day, nothing moves.
        while (start.get(Calendar.DAY_OF_WEEK) != start.getFirstDayOfWeek()) {
            start.add(Calendar.DAY_OF_YEAR, -1);
        }
        Calendar end = (Calendar) start.clone();
        end.add(Calendar.DAY_OF_YEAR, 7);
        // The range is half-open, so midnight seven days after the start already belongs to next
        // week.
        return time >= start.getTimeInMillis() && time < end.getTimeInMillis();
    }
}
