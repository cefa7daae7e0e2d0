package com.callemex.toolbox.dealer.utils;

import org.apache.commons.lang3.StringUtils;

public class RboxUtils {

    private RboxUtils() {
    }

    /**
     * Check if rbox should use proxy config
     * 
     * @param url rbox URL
     * @return true if the URL is not blank and uses HTTPS
     */
    public static boolean useProxy(String url) {

        return StringUtils.isNotBlank(url) && url.toUpperCase().startsWith("HTTPS");
    }
}
