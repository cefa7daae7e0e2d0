package com.callemex.toolbox.dealer.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Helpers for the Okta authentication.
 */
public class OktaUtils {

    /**
     * Throwing here means not even reflection can make an instance.
     */
    private OktaUtils() throws IllegalAccessException {
        throw new IllegalAccessException("Utils class");
    }

    /**
     * Formats a date as its name reads: year, day, month, hour, minutes (nn), seconds, e.g.
     * 31 December 2026 at 23:59:58 gives "20263112235958".
     *
     * @param date the date to format
     * @return the formatted date
     */
    public static String yyyyddmmhhnnss(Date date) {
        // A new formatter on each call, since SimpleDateFormat is not thread-safe; it uses the
        // default time zone.
        return new SimpleDateFormat("yyyyddMMHHmmss").format(date);
    }
}
