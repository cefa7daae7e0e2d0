/*
 * Shows help content in a popup. At FXML initialization, it takes the localized markdown help
 * text, converts it to HTML and loads it in a WebView whose user data directory comes from the
 * local cache service. initHelpView marks the popup as open and wires the close button to clear
 * that flag, drop the popup stage from the shared Context and close the window.
 */
package com.callemex.toolbox.dealer.controllers;

import com.google.inject.Injector;
import com.callemex.toolbox.dealer.constants.CacheFolder;
import com.callemex.toolbox.dealer.guice.GuiceInjector;
import com.callemex.toolbox.dealer.listeners.HyperlinkRedirectListener;
import com.callemex.toolbox.dealer.model.Context;
import com.callemex.toolbox.dealer.service.ILocalCacheService;
import com.callemex.toolbox.transverse.utils.markdown.MarkdownUtils;

import javafx.beans.property.BooleanProperty;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.text.Text;
import javafx.scene.web.WebView;
import javafx.stage.Stage;

public class HelpController extends AbstractController {

	@FXML
	private WebView webView;

	@FXML
	private Button helpCloseScreenButtonId;

	@FXML
	private Text helpLabelTitle;

	private ILocalCacheService localCacheService;

	@FXML
	public void initialize() {
		// The cache service is fetched from the global injector here because initializeWebView,
		// called next, needs it.
		Injector injector = GuiceInjector.getGlobalInjector();
		localCacheService = injector.getInstance(ILocalCacheService.class);
		initializeWebView(getCodeUserLanguage(), webView);
		helpLabelTitle.setText(getMessage("helpme.title", getCodeUserLanguage()));
	}

	public void initHelpView(BooleanProperty popupOpened) {
		popupOpened.setValue(true);

		// Click on close button help screen
		helpCloseScreenButtonId.setOnAction(event -> {
			logger.info("Click on button close screen help ......");
			// Put popup opened to false
			popupOpened.setValue(false);
			// The window to close is the one holding the clicked button.
			Node source = (Node) event.getSource();
			Stage stage = (Stage) source.getScene().getWindow();
			Context.getInstance().setCurrentPopupStage(null); // avoid keep stage popup that will be closed
			stage.close();
		});
	}

	private void initializeWebView(String screenLanguage, WebView webView) {
		String markdownContent = getMessage("helpme.markdown", screenLanguage);
		String htmlContent = MarkdownUtils.convertMarkdownToHtml(markdownContent);
		// Create a custom data path
		webView.getEngine().setUserDataDirectory(localCacheService.getFolderFromCache(CacheFolder.datas));

		// The load-state listener is attached before loadContent, so it observes the load of this
		// help page.
		webView.getEngine().getLoadWorker().stateProperty().addListener(new HyperlinkRedirectListener(webView));

		webView.getEngine().loadContent(htmlContent);
	}
}
