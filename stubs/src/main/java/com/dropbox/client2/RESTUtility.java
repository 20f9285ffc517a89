package com.dropbox.client2;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Stand-in for the old Dropbox SDK's REST helpers: the date form of its metadata. */
public class RESTUtility {
    private static final String DATE_FORMAT = "EEE, dd MMM yyyy HH:mm:ss Z";

    static String formatDate(Date date) {
        return new SimpleDateFormat(DATE_FORMAT, Locale.US).format(date);
    }

    /** The date of a metadata field, or null when it is not one. */
    public static Date parseDate(String date) {
        try {
            return new SimpleDateFormat(DATE_FORMAT, Locale.US).parse(date);
        } catch (ParseException e) {
            return null;
        }
    }
}
