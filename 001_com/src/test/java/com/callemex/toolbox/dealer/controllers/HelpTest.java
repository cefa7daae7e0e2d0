package com.callemex.toolbox.dealer.controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

import com.callemex.toolbox.dealer.DealerSignIn;
import com.callemex.toolbox.transverse.FxTestSupport;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.event.ActionEvent;
import javafx.scene.control.Button;
import javafx.scene.web.WebView;

/**
 * Help: the help screen shows the help text of the messages, written in markdown, as HTML in its web view.
 */
class HelpTest {

	@Test
	void helpMarkdownShownAsHtml() throws Exception {
		DealerSignIn.backend();
		// Starts true; closing the screen sets it to false, which is checked at the end.
		BooleanProperty opened = new SimpleBooleanProperty(true);
		HelpManager manager = new HelpManager(DealerSignIn.window());
		ActionEvent click = DealerSignIn.click();
		// the help screen waits until it closes
		Platform.runLater(() -> manager.showHelpScreen("en", click, opened));

		// The page loads asynchronously; an h1 element means the markdown has been rendered.
		assertTrue(FxTestSupport.waitFor(() -> {
			WebView webView = DealerSignIn.find("webView");
			Document page = webView == null ? null : webView.getEngine().getDocument();
			return page != null && page.getElementsByTagName("h1").getLength() > 0;
		}, Duration.ofSeconds(30)), "help page loaded");
		// The DOM is read on the JavaFX thread, as WebEngine requires.
		Document page = FxTestSupport.onFx(() -> DealerSignIn.<WebView>find("webView").getEngine().getDocument());
		assertEquals("Dealer toolbox help", FxTestSupport.onFx(() -> page.getElementsByTagName("h1").item(0).getTextContent().trim()));
		assertTrue(FxTestSupport.onFx(() -> page.getElementsByTagName("ol").getLength() == 1 && page.getElementsByTagName("table").getLength() == 1),
				"list and table rendered");

		FxTestSupport.onFx(() -> {
			DealerSignIn.<Button>find("helpCloseScreenButtonId").fire();
			return null;
		});
		// find skips hidden windows, so null means the help window has closed.
		assertTrue(FxTestSupport.waitFor(() -> DealerSignIn.find("webView") == null, Duration.ofSeconds(10)), "help closed");
		assertFalse(opened.get());
	}
}
