/*
 * Controls the fingerprint screen and builds on the inherited fingerprint handling. The
 * constructor fills the inherited service fields, and initialize fills the header labels. The
 * manager then calls initFingerPrintView after loading. That method logs the start of the
 * fingerprint research to the backend, marks the current screen, and stores the scene and language
 * the back button later uses. It then wires the listeners, the modal overlay and the terms
 * listener.
 */
package com.callemex.toolbox.customer.controllers;

import com.callemex.toolbox.customer.model.Context;
import com.callemex.toolbox.customer.service.IFingerPrintService;
import com.callemex.toolbox.customer.service.ILogBackendService;
import com.callemex.toolbox.customer.service.IMapListService;
import com.callemex.toolbox.customer.service.IRegionalizationGeneriqueService;
import com.callemex.toolbox.customer.service.ISettingsService;
import com.callemex.toolbox.customer.service.IUpdateListService;
import com.callemex.toolbox.customer.utils.TextTransformUtils;
import com.callemex.toolbox.transverse.enumeration.LogTypeEnum;
import com.callemex.toolbox.transverse.enumeration.TbxComTagEnum;
import com.callemex.toolbox.transverse.enumeration.TbxLogEventTypeEnum;
import com.callemex.toolbox.transverse.service.IUsbDriveService;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;

import javax.inject.Inject;

public class FingerPrintController extends AutoSwitchFingerPrintController {

	@FXML
	private Button buttonBackHeader;

	@FXML
	private ScrollPane fingerPrintScrollPane;

	@FXML
	private Label appNameHeaderLabel;

	@FXML
	private Label appVersionLabel;

	private ISettingsService settingsService;

	@Inject
	public FingerPrintController(final ISettingsService service, final IUsbDriveService usbDriveService,
			final IFingerPrintService fingerPrintService, final IUpdateListService updatesListService,
			final IMapListService mapListService, final IRegionalizationGeneriqueService regionalizationGeneriqueService,
			final ILogBackendService logBackendService) {
		// The USB drive service is assigned only when no value has already been set on the
		// inherited field.
		if (this.usbDriveService == null) {
			this.usbDriveService = usbDriveService;
		}
		settingsService = service;
		this.fingerPrintService = fingerPrintService;
		this.updatesListService = updatesListService;
		this.mapListService = mapListService;
		this.regionalizationGeneriqueService = regionalizationGeneriqueService;

		this.logBackendService = logBackendService;
	}

	public void initialize() {
		if (appNameHeaderLabel != null) {
			appNameHeaderLabel.setText(getConfig().getProperty("app.business.name"));
		}

		if (appVersionLabel != null) {
			appVersionLabel.setText(getConfig().getProperty("app.version"));
		}

		TextTransformUtils.textTransformAsynchronously(parentAnchorPane);
	}

	public void initFingerPrintView(final FingerPrintManager fingerPrintManager) {
		logger.info("initFingerPrintView ...");

		// Log the message
		final String logDescription = "Fingerprint research process";
		sendLogbackEnd(LogTypeEnum.INFO, logDescription, TbxLogEventTypeEnum.VEH_AUTH, "msg.general.info",
				TbxComTagEnum.TBX_TBX, "FingerPrintController.initFingerPrintView");

		// Monitoring : Screen is launched
		Context.getInstance().setCurrentScreen("FINGER_PRINT");

		fingerPrintScrollPane.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
		// These inherited fields are read by the back-button handler when it is clicked, so they
		// have to be set before the screen can be left.
		currentScene = fingerPrintManager.getScene();
		screenLanguage = settingsService.getUserLanguage();

		// init listeners
		initListeners();
		// The modal overlay is shown whenever modality is enabled in the context
		genericModalRegion.visibleProperty().bind(Context.getInstance().enableModalityProperty());

		// Uses the stored screen language and this screen's FXML path, which is the same path that
		// FingerPrintManager loads.
		initTermsCondtionsAndSettingsWithAppVersionListener(screenLanguage, fingerPrintManager.getScene(),
				"com/callemex/toolbox/customer/fxml/FingerPrint.fxml");

	}

	private void initListeners() {

		// The handler reads currentScene and screenLanguage at click time, not when it is
		// registered.
		buttonBackHeader.setOnAction((event) -> backToPreviousScreen(currentScene, screenLanguage));

		// Starts the inherited USB fingerprint handling with true and the back button; what it
		// does is defined in the superclass.
		fingerPrintHandlingonUSB(true, buttonBackHeader, null);

	}

}
