package com.callemex.toolbox.dealer.listeners;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Worker;
import javafx.scene.web.WebView;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.EventTarget;

/**
 * Once a page is loaded in the web view, its links to an absolute address open in the system
 * browser instead of the web view; in-page links stay in the web view.
 */
public class HyperlinkRedirectListener implements ChangeListener<Worker.State> {

	private static final Logger logger = LoggerFactory.getLogger(HyperlinkRedirectListener.class);

	private static final String CLICK_EVENT = "click";

	private static final String ANCHOR_TAG = "a";

	private static final String HREF_ATTRIBUTE = "href";

	private final WebView webView;

	/**
	 * @param webView the web view whose links are redirected
	 */
	public HyperlinkRedirectListener(WebView webView) {
		this.webView = webView;
	}

	/**
	 * Adds a click listener to every link of the document once it is loaded.
	 */
	@Override
	public void changed(ObservableValue<? extends Worker.State> observable, Worker.State oldValue, Worker.State newValue) {
		if (Worker.State.SUCCEEDED != newValue || webView.getEngine().getDocument() == null) {
			return;
		}
		NodeList links = webView.getEngine().getDocument().getElementsByTagName(ANCHOR_TAG);
		for (int i = 0; i < links.getLength(); i++) {
			((EventTarget) links.item(i)).addEventListener(CLICK_EVENT, new LinkClickListener(), false);
		}
	}

	/**
	 * Opens the clicked link in the system browser.
	 */
	private static class LinkClickListener implements EventListener {

		@Override
		public void handleEvent(Event event) {
			String href = ((Element) event.getCurrentTarget()).getAttribute(HREF_ATTRIBUTE);
			try {
				URI uri = new URI(href);
				if (!uri.isAbsolute()) {
					return;
				}
				event.preventDefault();
				Desktop.getDesktop().browse(uri);
			} catch (URISyntaxException | IOException | UnsupportedOperationException e) {
				logger.error("Unable to open link {} in the system browser : {}", href, e);
			}
		}
	}
}
