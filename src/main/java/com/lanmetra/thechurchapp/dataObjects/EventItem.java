/*
 * Turns one event occurrence into the start and end a calendar entry needs and a readable date
 * range. All-day events map to UTC midnights, reading the calendar day in the event's own zone (or
 * the device zone when none is set), so the day does not shift with the viewer's zone. Timed
 * events pass their dates through unchanged. getDateDescription formats the range with the default
 * locale's full date and short time styles.
 */
package com.lanmetra.thechurchapp.dataObjects;

import com.google.gson.annotations.Expose;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * One occurrence (date and time) of an event.
 */
public class EventItem {
    private static final TimeZone UTC = TimeZone.getTimeZone("UTC");

    @Expose
    public Date startDate;
    @Expose
    public Date endDate;
    @Expose
    public boolean allDay;
    @Expose
    public String timeZone;

    private TimeZone getEventTimeZone() {
        return timeZone != null ? TimeZone.getTimeZone(timeZone) : TimeZone.getDefault();
    }

    /**
     * clear() zeroes the time fields, so only the local year, month and day survive, rebuilt at
     * 00:00 UTC and then shifted by addDays. E.g. 02:00 on the 5th in a zone ahead of UTC is still
     * the 5th locally, giving the 5th 00:00 UTC with addDays 0 or the 6th with 1.
     */
    private Date toUtcMidnight(Date date, int addDays) {
        Calendar local = Calendar.getInstance(getEventTimeZone());
        local.setTime(date);

        Calendar utc = Calendar.getInstance(UTC);
        utc.clear();
        utc.set(local.get(Calendar.YEAR), local.get(Calendar.MONTH), local.get(Calendar.DAY_OF_MONTH));
        utc.add(Calendar.DAY_OF_MONTH, addDays);
        return utc.getTime();
    }

    public Date getCalendarStartDate() {
        if (startDate == null) {
            return null;
        }
        return allDay ? toUtcMidnight(startDate, 0) : startDate;
    }

    /**
     * For all-day events the end is exclusive: midnight UTC after the last day, using the start
     * date when no end is set, so a one-day event spans 24 hours. Null only when both dates are
     * null.
     */
    public Date getCalendarEndDate() {
        if (allDay) {
            Date lastDay = endDate != null ? endDate : startDate;
            return lastDay != null ? toUtcMidnight(lastDay, 1) : null;
        }
        return endDate;
    }

    /**
     * Compares calendar days in the given zone, so two instants can share a day in one zone and
     * not in another.
     */
    private boolean isSameDay(Date first, Date second, TimeZone zone) {
        Calendar a = Calendar.getInstance(zone);
        a.setTime(first);
        Calendar b = Calendar.getInstance(zone);
        b.setTime(second);
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }

    public String getDateDescription() {
        if (startDate == null) {
            return null;
        }

        DateFormat dayFormat = DateFormat.getDateInstance(DateFormat.FULL);
        DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
        // All-day dates are shown in the event zone, matching how toUtcMidnight reads them, and
        // timed dates in the device zone; isSameDay uses the same zone.
        TimeZone zone = allDay ? getEventTimeZone() : TimeZone.getDefault();
        dayFormat.setTimeZone(zone);
        timeFormat.setTimeZone(zone);

        String start = dayFormat.format(startDate);
        if (allDay) {
            if (endDate == null || isSameDay(startDate, endDate, zone)) {
                return start;
            }
            return String.format("%s - %s", start, dayFormat.format(endDate));
        }

        start = String.format("%s %s", start, timeFormat.format(startDate));
        if (endDate == null) {
            return start;
        }
        if (isSameDay(startDate, endDate, zone)) {
            return String.format("%s - %s", start, timeFormat.format(endDate));
        }
        return String.format("%s - %s %s", start, dayFormat.format(endDate), timeFormat.format(endDate));
    }
}
