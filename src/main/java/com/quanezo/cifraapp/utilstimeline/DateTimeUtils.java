package com.quanezo.cifraapp.utilstimeline;

import java.text.ParseException;
import java.text.SimpleDateFormat;

public class DateTimeUtils {

    /**
     * Rewrites a date from one SimpleDateFormat pattern to another, e.g. "2019-03-04 21:30" with
     * "yyyy-MM-dd HH:mm" -> "hh:mm a, " gives "09:30 PM, " (AM/PM in the device's language).
     * A date that does not parse gives "".
     */
    public static String parseDateTime(String dateString, String originalFormat, String outputFormat) {
        try {
            return new SimpleDateFormat(outputFormat)
                    .format(new SimpleDateFormat(originalFormat).parse(dateString));
        } catch (ParseException e) {
            e.printStackTrace();
            return "";
        }
    }
}
