/*
 * Turns a date string from a feed or tag into a Date. It normalises a trailing time zone, then
 * tries each pattern in turn and returns the first that reads the whole text.
 */
package com.mivorio.dev341420.app413745;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Reads the dates of feeds and tags: RFC 822 pubDates, ISO 8601 dates and plain years. */
public final class DateParser
{
    /**
     * Order matters. The first pattern that consumes all of the text wins, so a full form comes
     * before its shorter forms and "yyyy" comes last.
     */
    private static final String[] PATTERNS = {
        "EEE, d MMM yyyy HH:mm:ss z",
        "EEE, d MMM yyyy HH:mm z",
        "d MMM yyyy HH:mm:ss z",
        "d MMM yyyy HH:mm z",
        "EEE, d MMM yyyy",
        "d MMM yyyy",
        "yyyy-MM-dd'T'HH:mm:ssZ",
        "yyyy-MM-dd'T'HH:mm:ss.SSSZ",
        "yyyy-MM-dd'T'HH:mm:ss",
        "yyyy-MM-dd HH:mm:ss",
        "yyyy-MM-dd",
        "yyyy",
    };

    private DateParser()
    {
    }

    /** Returns the date, or null when the text is empty or in none of the known forms. */
    public static Date parse(String text)
    {
        if (text == null)
        {
            return null;
        }
        // A trailing "Z" or "+hh:mm" zone becomes "+hhmm", the form the patterns read.
        String value = text.trim().replaceFirst("Z$", "+0000").replaceFirst("([+-]\\d\\d):(\\d\\d)$", "$1$2");
        for (String pattern : PATTERNS)
        {
            // A new formatter on each pass, because SimpleDateFormat holds parse state and is not
            // thread-safe.
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            // Strict mode rejects out-of-range fields, such as month 13, instead of rolling them
            // over.
            format.setLenient(false);
            ParsePosition position = new ParsePosition(0);
            Date date = format.parse(value, position);
            // Rejects a partial match. A date followed by extra text stops short of the end, so
            // the next pattern is tried.
            if (date != null && position.getIndex() == value.length())
            {
                return date;
            }
        }
        return null;
    }
}
