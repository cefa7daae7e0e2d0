/*
 * Tracks how far a WebView's page is scrolled, as a ratio, in a DoubleProperty. The returned
 * property is refreshed by running a script in the view's engine whenever a scroll event or any
 * mouse event reaches the view.
 */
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

public class WebViewUtils {
    private static final Logger logger = LoggerFactory.getLogger(WebViewUtils.class.getName());

    /**
     * Throwing here stops instantiation even through reflection, so the class is used only through
     * its static methods.
     */
    private WebViewUtils() throws IllegalAccessException {
        throw new IllegalAccessException();
    }

    public static DoubleProperty getWebViewScrollRatioProperty(WebView webView) {
        // Scroll ratio property
        DoubleProperty result = new SimpleDoubleProperty();
        // Register listener for scroll event
        webView.setOnScroll(scrollEvent -> executeScriptAndUpdateScrollProperty(webView, result));
        // Mouse events, such as dragging the scroll bar, also refresh the ratio; Event.ANY is
        // narrowed to MouseEvent instances here.
        webView.addEventHandler(Event.ANY, event -> {
            if (event instanceof MouseEvent) {
                executeScriptAndUpdateScrollProperty(webView, result);
            }
        });

        return result;
    }

    /**
     * Executes the scroll ratio script and updates the given property.
     */
    private static void executeScriptAndUpdateScrollProperty(WebView webView, DoubleProperty result) {
        // Return scrollTop value in [0, 1] with respect to scrollable height
        String script = "document.body.scrollTop / (document.body.scrollHeight - document.body.clientHeight)";
        // Get WebEngine and execute script
        WebEngine webEngine = webView.getEngine();
        try {
            // For example, scrollTop 300, scrollHeight 1000 and clientHeight 400 give 300 / 600 =
            // 0.5.
            Object resultObject = webEngine.executeScript(script);
            // A whole-number result may come back as Integer, so both numeric types are accepted;
            // any other result type leaves the property unchanged.
            if (resultObject instanceof Double) {
                Double ratio = (Double) resultObject;
                result.set(ratio);
            } else if (resultObject instanceof Integer) {
                Integer ratio = (Integer) resultObject;
                result.set(ratio.doubleValue());
            }
        } catch (JSException e) {
            // On a script failure the property keeps its previous value.
            logger.error("Unable to retrieve content height", e);
        }
    }
}
