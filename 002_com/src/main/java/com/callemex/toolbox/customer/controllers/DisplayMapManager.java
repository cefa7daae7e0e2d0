/*
 * Shows the display-map screen, which has a main controller and nested download and country
 * controllers, on one scene held by a single shared manager. showDisplayCarScreen loads the FXML
 * through a controller factory and passes the update, country and vehicle data to the main
 * controller. reloadLanguage loads the same FXML again in another language. The factory stores
 * each controller it hands out in the manager's fields. The main controller is new on every load,
 * while the two nested controllers are created once and returned again on later loads, so their
 * state carries over a language reload.
 */
package com.callemex.toolbox.customer.controllers;

import com.google.inject.Injector;
import com.callemex.toolbox.customer.controllers.displaymap.DisplayMapControllerRefactored;
import com.callemex.toolbox.customer.controllers.displaymap.DownloadUpdatesController;
import com.callemex.toolbox.customer.controllers.displaymap.ManageCountriesController;
import com.callemex.toolbox.customer.entity.displaymap.CountryEntity;
import com.callemex.toolbox.customer.entity.displaymap.UpdateRootEntity;
import com.callemex.toolbox.customer.guice.GuiceInjector;
import com.callemex.toolbox.transverse.exception.TechnicalException;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.util.Callback;

import net.samuelcampos.usbdrivedetector.USBStorageDevice;

public class DisplayMapManager extends AbstractManager {

	/**
	 * Created lazily by getInstance; the scene passed on the first call is the one kept, and the
	 * scene argument of every later call is ignored.
	 */
	private static DisplayMapManager instance = null;

	/**
	 * Set by the factory when it creates the main controller, so a non-null value means the screen
	 * has been loaded at least once.
	 */
	private DisplayMapControllerRefactored displayMapController = null;
	private ManageCountriesController manageCountriesController = null;
	private DownloadUpdatesController downloadUpdatesController = null;

	private DisplayMapManager(final Scene scene) {
		this.scene = scene;
	}

	public static DisplayMapManager getInstance(final Scene scene) {
		if (instance == null) {
			instance = new DisplayMapManager(scene);
		}

		return instance;
	}

	public void showDisplayCarScreen(final String languageCode, final List<UpdateRootEntity> listOfUpdateEntity,
			final List<CountryEntity> listCountryEntity, final String vin, final String vehicleFfp,
			final long availableSpaceOnVehicle, final USBStorageDevice usbStorageDevice) {
		try {

			logger.info(" showDisplayCarScreen ...... ");

			final FXMLLoader fxmlLoader = getGuiceFxmlLoader(languageCode);
			// Controllers are supplied by the factory, which reuses existing sub-controllers
			fxmlLoader.setControllerFactory(new DisplayMapControllerFactory());

			final InputStream fxmlInputStream = getClass().getClassLoader()
					.getResourceAsStream("com/callemex/toolbox/customer/fxml/DisplayMap/DisplayMap.fxml");
			// The controller is read from the loader only after load, because the factory creates
			// it while the FXML is parsed.
			scene.setRoot((Parent) fxmlLoader.load(fxmlInputStream));
			final DisplayMapControllerRefactored controller = (DisplayMapControllerRefactored) fxmlLoader
					.getController();

			controller.initDisplayMapView(this, listOfUpdateEntity, listCountryEntity, vin, vehicleFfp,
					availableSpaceOnVehicle, usbStorageDevice, languageCode);
			controller.initTextTransformation(isRightToLeftLanguage(languageCode));

		} catch (IOException | TechnicalException ex) {
			logger.error("Error showDisplayCarScreen : ", ex);
		}
	}

	public void reloadLanguage(final String languageCode) {
		// Does nothing until a display-map screen has been shown, since before that there is no
		// controller to reload. The reloaded main controller does not get a new initDisplayMapView
		// call here.
		if (displayMapController != null) {
			final FXMLLoader fxmlLoader = getGuiceFxmlLoader(languageCode);
			// Controllers are supplied by the factory, which reuses existing sub-controllers
			fxmlLoader.setControllerFactory(new DisplayMapControllerFactory());
			final InputStream fxmlInputStream = getClass().getClassLoader()
					.getResourceAsStream("com/callemex/toolbox/customer/fxml/DisplayMap/DisplayMap.fxml");
			try {
				scene.setRoot((Parent) fxmlLoader.load(fxmlInputStream));
			} catch (final IOException e) {
				logger.error("Unable to show displayCarScreen ex : ", e);
			}
		}
	}

	private class DisplayMapControllerFactory implements Callback<Class<?>, Object> {

		@Override
		public Object call(final Class<?> type) {
			Object controllerToReturn = null;
			// The global injector builds the controllers together with their dependencies and is
			// fetched again on each call.
			final Injector injector = GuiceInjector.getGlobalInjector();
			logger.debug("An instance of {} is requested", type.getName());

			// isAssignableFrom is true when the requested type is the class itself or one of its
			// supertypes.
			if (type.isAssignableFrom(DisplayMapControllerRefactored.class)) {
				controllerToReturn = injector.getInstance(DisplayMapControllerRefactored.class);
				displayMapController = (DisplayMapControllerRefactored) controllerToReturn;

			} else if (type.isAssignableFrom(DownloadUpdatesController.class)) {
				// For example, the first load creates instance A, and a later reloadLanguage load
				// gets the same A back instead of a fresh one.
				if (downloadUpdatesController == null) {
					logger.debug("instance of DownloadUpdatesController is null. Creating new instance");
					controllerToReturn = injector.getInstance(DownloadUpdatesController.class);
				} else {
					logger.debug("instance of DownloadUpdatesController already exists. Using existing instance");
					controllerToReturn = downloadUpdatesController;
				}

				downloadUpdatesController = (DownloadUpdatesController) controllerToReturn;

			} else if (type.isAssignableFrom(ManageCountriesController.class)) {
				if (manageCountriesController == null) {
					logger.debug("instance of ManageCountriesController is null. Creating new instance");
					controllerToReturn = injector.getInstance(ManageCountriesController.class);
				} else {
					logger.debug("instance of ManageCountriesController already exists. Using existing instance");
					controllerToReturn = manageCountriesController;
				}

				manageCountriesController = (ManageCountriesController) controllerToReturn;

			} else {
				// An unrecognized type gets null back from the factory.
				logger.error("Unrecognized Controller !");
			}
			return controllerToReturn;
		}
	}
}
