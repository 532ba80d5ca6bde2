package kd.tmc.fbp.common.util;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;

/** Stand-in for the treasury library's date helpers: day, month and quarter bounds, dates back in time. */
public class DateUtils {

    public static Timestamp getCurrentTime() {
        return new Timestamp(System.currentTimeMillis());
    }

    /** Today at 00:00. */
    public static Date getCurrentDate() {
        return getDataFormat(new Date(), false);
    }

    /** The first day of the date's month at 00:00. */
    public static Date getMinMonthDate(Date date) {
        Calendar c = calendar(date, false);
        c.set(Calendar.DAY_OF_MONTH, 1);
        return c.getTime();
    }

    /** The last day of the date's month at 23:59:59. */
    public static Date getMaxMonthDate(Date date) {
        Calendar c = calendar(date, true);
        c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));
        return c.getTime();
    }

    /** The first day of the date's quarter at 00:00. */
    public static Date getFirstSeasonDate(Date date) {
        Calendar c = calendar(date, false);
        c.set(Calendar.DAY_OF_MONTH, 1);
        c.set(Calendar.MONTH, c.get(Calendar.MONTH) / 3 * 3);
        return c.getTime();
    }

    /** The last day of the date's quarter at 23:59:59. */
    public static Date getLastSeasonDate(Date date) {
        Calendar c = calendar(date, true);
        c.set(Calendar.DAY_OF_MONTH, 1);
        c.set(Calendar.MONTH, c.get(Calendar.MONTH) / 3 * 3 + 2);
        c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));
        return c.getTime();
    }

    /** The date the given number of months back, same time of day. */
    public static Date getLastMonth(Date date, int months) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.add(Calendar.MONTH, -months);
        return c.getTime();
    }

    /** The date the given number of years back, same time of day. */
    public static Date getLastYear(Date date, int years) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.add(Calendar.YEAR, -years);
        return c.getTime();
    }

    /** The start (false) or end (true, 23:59:59) of the date's day; null stays null. */
    public static Date getDataFormat(Date date, boolean endOfDay) {
        return date == null ? null : calendar(date, endOfDay).getTime();
    }

    private static Calendar calendar(Date date, boolean endOfDay) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.HOUR_OF_DAY, endOfDay ? 23 : 0);
        c.set(Calendar.MINUTE, endOfDay ? 59 : 0);
        c.set(Calendar.SECOND, endOfDay ? 59 : 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }
}
