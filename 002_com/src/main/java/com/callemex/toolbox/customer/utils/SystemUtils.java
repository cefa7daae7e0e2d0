/*
 * Returns the country of the default display locale, which can be empty when the locale has no
 * country.
 */
package com.callemex.toolbox.customer.utils;

import java.util.Locale;

public class SystemUtils {

    public static String getSystemCountryCode() {
        Locale defaultLocale = Locale.getDefault(Locale.Category.DISPLAY);
        return defaultLocale.getCountry();
    }

}
