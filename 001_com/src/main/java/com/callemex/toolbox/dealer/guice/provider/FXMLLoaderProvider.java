package com.callemex.toolbox.dealer.guice.provider;

import com.google.inject.Injector;

import javafx.fxml.FXMLLoader;

import javax.inject.Inject;
import javax.inject.Provider;

/**
 * Provides a new FXMLLoader for each injection, whose controllers are created by the injector.
 */
public class FXMLLoaderProvider implements Provider<FXMLLoader> {

	@Inject
	private Injector injector;

	/**
	 * Returns a new loader that asks the injector for each controller.
	 */
	@Override
	public FXMLLoader get() {
		FXMLLoader loader = new FXMLLoader();
		// Controllers named in the FXML come from the injector, so their @Inject members are
		// filled in.
		loader.setControllerFactory(injector::getInstance);
		return loader;
	}

}
