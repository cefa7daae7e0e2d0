package com.callemex.toolbox.customer.utils;

import java.awt.Desktop;
import java.net.URI;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Worker;
import javafx.scene.web.WebView;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.EventTarget;

/**
 * Listener on the load state of a web view: once the page is loaded, the links clicked in it open
 * in the system browser instead of the web view. Links to an anchor of the page stay in the page.
 */
public class HyperlinkRedirectListener implements ChangeListener<Worker.State> {

    private static final Logger LOGGER = LoggerFactory.getLogger(HyperlinkRedirectListener.class.getName());

    private final WebView webView;

    /**
     * @param webView the web view whose links are redirected
     */
    public HyperlinkRedirectListener(WebView webView) {
        this.webView = webView;
    }

    @Override
    public void changed(ObservableValue<? extends Worker.State> observable, Worker.State oldValue, Worker.State newValue) {
        // Only the anchors present when loading succeeds get the listener; anchors added later by
        // script open inside the web view. Each successful load sets the listeners again on the
        // new document.
        if (Worker.State.SUCCEEDED.equals(newValue) && webView.getEngine().getDocument() != null) {
            EventListener clickListener = event -> {
                // getCurrentTarget is the anchor the listener was added to, not the clicked child
                // (an image inside the link, for example), so the href is always read from the
                // anchor.
                String href = ((Element) event.getCurrentTarget()).getAttribute("href");
                // A blank href or a "#..." anchor keeps the default behaviour and stays in the web
                // view.
                if (StringUtils.isNotBlank(href) && !href.startsWith("#")) {
                    event.preventDefault();
                    openInBrowser(resolve(href));
                }
            };
            NodeList links = webView.getEngine().getDocument().getElementsByTagName("a");
            for (int i = 0; i < links.getLength(); i++) {
                ((EventTarget) links.item(i)).addEventListener("click", clickListener, false);
            }
        }
    }

    /**
     * Resolves the link against the location of the loaded page; returns it as is when that fails.
     */
    private String resolve(String href) {
        try {
            // A relative link such as "page.html" becomes absolute against the page location; any
            // failure, such as a location that is no valid URI, leaves the href unchanged.
            return new URI(webView.getEngine().getLocation()).resolve(href).toString();
        } catch (Exception e) {
            return href;
        }
    }

    /**
     * Opens the link in the system browser, off the JavaFX thread. Does nothing when the desktop
     * cannot browse; a failure is only logged.
     */
    private void openInBrowser(String href) {
        // Browsing can block, so it runs on its own thread to keep the click handler from waiting
        // on it.
        new Thread(() -> {
            try {
                if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                    Desktop.getDesktop().browse(new URI(href));
                } else {
                    LOGGER.warn("Browse desktop operation is not supported. Unable to open {}", href);
                }
            } catch (Exception e) {
                LOGGER.error("Failed to open URL: {}", href, e);
            }
        }).start();
    }
}
