/*
 * Formats one fixed Date into short calendar labels using the device's default locale and time
 * zone: the two-digit day of month, the abbreviated weekday and the abbreviated month.
 */
package com.talraro.talraro.models;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class Day {

    Date actualDate;

    public Day(Date date) {
        this.actualDate = date;
    }

    public String getDayOfMonth() {

        SimpleDateFormat outputFormat = new SimpleDateFormat("dd", Locale.getDefault());

        outputFormat.setTimeZone(TimeZone.getDefault());

        return outputFormat.format(actualDate);

    }

    public String getDayOfWeek() {

        SimpleDateFormat outputFormat = new SimpleDateFormat("EEE", Locale.getDefault());

        outputFormat.setTimeZone(TimeZone.getDefault());

        return outputFormat.format(actualDate);

    }

    public String getMonth() {

        // LLL is the standalone month form, which differs from MMM in languages that inflect month
        // names inside dates.
        SimpleDateFormat outputFormat = new SimpleDateFormat("LLL", Locale.getDefault());

        outputFormat.setTimeZone(TimeZone.getDefault());

        return outputFormat.format(actualDate);

    }

    public Date getActualDate() {
        return actualDate;
    }
}
