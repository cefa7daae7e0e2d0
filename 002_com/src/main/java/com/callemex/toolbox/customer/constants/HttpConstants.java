/*
 * Holds HTTP header names for range support, body length, and the Content-MD5 and x-goog-hash
 * digest headers.
 */
package com.callemex.toolbox.customer.constants;

public class HttpConstants {
    /**
     * A non-static inner class may still declare these fields because they are compile-time
     * constant strings.
     */
    public class HttpHeadersConstants {
        
        //HTTP HEADERS
        public static final String ACCEPT_RANGE_HEADER = "Accept-Ranges";
        public static final String CONTENT_LENGTH_HEADER = "Content-Length";
        public static final String CONTENT_MD5 = "Content-MD5";
        public static final String  X_GOOG_HASH = "x-goog-hash";
        
        private HttpHeadersConstants() {
            
        }
    }
}
