package com.callemex.toolbox.customer;

import java.net.URISyntaxException;

/**
 * Launcher.
 */
public class Launcher {

    /**
     * Main entry point.
     *
     * @param args arguments.
     * @throws java.net.URISyntaxException when the URI form is bad.
     *
     */
    public static void main(String[] args) throws URISyntaxException {
        // All startup work happens in MainApplication.main; arguments pass through unchanged.
        MainApplication.main(args);
    }

}
