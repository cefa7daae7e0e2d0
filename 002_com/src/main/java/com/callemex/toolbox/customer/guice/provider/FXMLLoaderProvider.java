package com.callemex.toolbox.customer.guice.provider;

import com.google.inject.Injector;

import javafx.fxml.FXMLLoader;

import javax.inject.Inject;
import javax.inject.Provider;

/**
 * Provides a new FXMLLoader whose controllers are built by the Guice injector, so that controllers
 * with an @Inject constructor get their services.
 *
 */
public class FXMLLoaderProvider implements Provider<FXMLLoader> {

    private final Injector injector;

    @Inject
    public FXMLLoaderProvider(Injector injector) {
        this.injector = injector;
    }

    /**
     * @return a new FXMLLoader using the injector as controller factory
     */
    @Override
    public FXMLLoader get() {
        // A new loader on each call.
        FXMLLoader loader = new FXMLLoader();
        // Controllers named in the FXML are created with injector.getInstance, so each controller
        // class must be one the injector can build.
        loader.setControllerFactory(injector::getInstance);
        return loader;
    }
}
