package com.callemex.toolbox.customer.guice;

import com.google.inject.Guice;
import com.google.inject.Injector;

/**
 * Class responsible for creating an instance of the Guice Injector (descriptor of dependencies)
 *
 */
public class GuiceInjector {

    /**
     * Variable representing the instance of the global injector.
     */
    private static Injector globalInjector;

    /**
     * Method for creation of the global injector.
     *
     * @return
     */
    public static Injector getGlobalInjector() {
        // Created lazily on first call and reused afterwards. The null check is not synchronized,
        // so two threads calling this at the same moment could each build an injector.
        if (globalInjector == null) {
            globalInjector = Guice.createInjector(new GuiceModule());
        }
        return globalInjector;
    }
}
