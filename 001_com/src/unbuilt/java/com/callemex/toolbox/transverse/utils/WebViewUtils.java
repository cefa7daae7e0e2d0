package com.callemex.toolbox.transverse.utils;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.event.Event;
import javafx.scene.input.MouseEvent;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;

import netscape.javascript.JSException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class for {@link WebView} JavaFX component
 */
public class WebViewUtils {
    private static final Logger logger = LoggerFactory.getLogger(WebViewUtils.class.getName());

    /**
     * Throwing in the private constructor blocks instantiation even through reflection.
     */
    private WebViewUtils() throws IllegalAccessException {
        throw new IllegalAccessException();
    }

    /**
     * Returns a DoubleProperty indicating the scroll ratio (value between 0 and 1) for a given {@link WebView}
     *
     * @param webView Webview
     * @return Webview's vertical ratio scroll
     */
    public static DoubleProperty getWebViewScrollRatioProperty(final WebView webView) {
        // The property starts at 0. setOnScroll replaces any scroll handler already on the view,
        // while the Event.ANY handler is added alongside existing ones.
        final DoubleProperty result = new SimpleDoubleProperty();

        webView.setOnScroll(scrollEvent -> executeScriptAndUpdateScrollProperty(webView, result));

        // Mouse events also rerun the script, so position changes that arrive without a scroll
        // event still refresh the ratio.
        webView.addEventHandler(Event.ANY, event -> {
            if (event instanceof MouseEvent) {
                executeScriptAndUpdateScrollProperty(webView, result);
            }
        });

        return result;
    }

    private static void executeScriptAndUpdateScrollProperty(WebView webView, DoubleProperty result) {
        String script = "document.body.scrollTop / (document.body.scrollHeight - document.body.clientHeight)";

        WebEngine webEngine = webView.getEngine();
        try {
            // Executing javascript command to get the scroll value
            Object resultObject = webEngine.executeScript("document.body.scrollTop / (document.body.scrollHeight - document.body.clientHeight)");

            // The script divides scrollTop by the scrollable height; for example, 300 / (1300 -
            // 500) gives 0.375. JavaScript numbers come back as Double or Integer, and any other
            // result type leaves the property unchanged.
            if (resultObject instanceof Double) {
                Double ratio = ((Double) resultObject);
                result.set(ratio);
            } else if (resultObject instanceof Integer) {
                Integer ratio = ((Integer) resultObject);
                result.set(ratio);
            }
        } catch (JSException e) {
            // A script error is logged, and the property keeps its previous value.
            logger.error("Unable to retrieve content height", e);
        }

    }


}
