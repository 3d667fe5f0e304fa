package com.mivorio.dev137436.app239225;

import android.text.format.DateUtils;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/** Dates as stored text and as shown to the user. */
public final class DateHelper {
    /** The stored form: UTC, so the text sorts in time order. */
    private static final String STORED_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
    /** Forms read by parse: the stored one, RFC 822 feed dates, ISO 8601 dates and plain years. */
    private static final String[] PARSE_FORMATS = {
            STORED_FORMAT,
            "EEE, dd MMM yyyy HH:mm:ss Z",
            "EEE, dd MMM yyyy HH:mm:ss zzz",
            "EEE, dd MMM yyyy HH:mm Z",
            "EEE, dd MMM yyyy HH:mm zzz",
            "dd MMM yyyy HH:mm:ss Z",
            "dd MMM yyyy HH:mm:ss zzz",
            "yyyy-MM-dd'T'HH:mm:ss'Z'",
            "yyyy-MM-dd'T'HH:mm:ssZ",
            "yyyy-MM-dd'T'HH:mm:ss.SSSZ",
            "yyyy-MM-dd",
            "yyyy",
    };

    private DateHelper() {
    }

    /** The current time in the stored form. */
    public static String getCurrentDate() {
        return format(new Date());
    }

    /** The date in the stored form. */
    public static String format(Date date) {
        return newFormat(STORED_FORMAT).format(date);
    }

    /** Reads a date in one of the known forms; null when the text is none of them. */
    public static Date parse(String text) {
        if (text == null) {
            return null;
        }
        // "+01:00" offsets become "+0100", the form that the Z pattern reads.
        String value = text.trim().replaceAll("([+-]\\d\\d):(\\d\\d)$", "$1$2");
        for (String pattern : PARSE_FORMATS) {
            ParsePosition position = new ParsePosition(0);
            Date date = newFormat(pattern).parse(value, position);
            if (date != null && position.getIndex() == value.length()) {
                return date;
            }
        }
        return null;
    }

    /** The item date relative to now, e.g. "5 minutes ago". */
    public static String formatRelativeDate(Date date, Date now) {
        return DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(),
                DateUtils.MINUTE_IN_MILLIS).toString();
    }

    private static SimpleDateFormat newFormat(String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        format.setLenient(false);
        return format;
    }
}
