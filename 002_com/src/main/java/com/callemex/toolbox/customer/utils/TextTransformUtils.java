/*
 * Rewrites the text of JavaFX nodes to upper or lower case, choosing nodes by the CSS selector of
 * each TextTransformType. It also splits a message into plain and clickable Text nodes around http
 * and https URLs, where a click on a link opens the system browser. The transform methods change
 * nodes in place, so they must run on the JavaFX thread. The asynchronous variant handles this by
 * queueing the work there.
 */
package com.callemex.toolbox.customer.utils;

import com.callemex.toolbox.customer.model.TextTransformType;

import java.awt.Desktop;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.application.Platform;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.text.Text;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TextTransformUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(TextTransformUtils.class.getName());

    private TextTransformUtils() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * Runs the uppercase pass and then the lowercase pass, so a node matched by both selectors
     * ends up in lower case.
     */
    public static void textTransform(Node root) {
        textTransform(root, TextTransformType.UPPERCASE);
        textTransform(root, TextTransformType.LOWERCASE);
    }

    public static void textTransformAsynchronously(Node root) {
        // Returns at once. The passes run later on the JavaFX application thread, so callers that
        // are not on that thread can still trigger the transform.
        Platform.runLater(() -> {
            textTransform(root, TextTransformType.UPPERCASE);
            textTransform(root, TextTransformType.LOWERCASE);
        });
    }

    private static void textTransform(Node root, TextTransformType textTransformType) {
        // lookupAll also returns the root itself when it matches the selector.
        Set<Node> nodes = root.lookupAll(textTransformType.getCssSelector());
        LOGGER.debug("Transforming {} nodes to {}", nodes.size(), textTransformType.getValue());
        for (Node node : nodes) {
            // Only these node kinds are rewritten. Any other matched node keeps its text.
            if (node instanceof Text) {
                Text text = (Text) node;
                text.setText(getTransformedText(text.getText(), textTransformType));
            }
            else if (node instanceof Label) {
                Label label = (Label) node;
                label.setText(getTransformedText(label.getText(), textTransformType));
            }
            else if (node instanceof Button) {
                Button button = (Button) node;
                button.setText(getTransformedText(button.getText(), textTransformType));
            }
            else if (node instanceof RadioButton) {
                RadioButton radioButton = (RadioButton) node;
                radioButton.setText(getTransformedText(radioButton.getText(), textTransformType));
            }
            else if (node instanceof TabPane) {
                // Tabs are not nodes inside the tab pane, so the selector reaches their titles
                // only through a matched TabPane.
                TabPane tabPane = (TabPane) node;
                for (Tab tab : tabPane.getTabs()) {
                    tab.setText(getTransformedText(tab.getText(), textTransformType));
                } 
            }
        }
    }

    private static String getTransformedText(String originValue, TextTransformType textTransformType) {
        switch (textTransformType) {
            case UPPERCASE:
                // Uses the default JVM locale, so the case mapping follows the user's language.
                // StringUtils returns null for null text.
                return StringUtils.upperCase(originValue, Locale.getDefault());
            case LOWERCASE:
                return StringUtils.lowerCase(originValue, Locale.getDefault());
            default:
                return originValue;
        }
    }

    public static List<Text> parseMessageWithLinks(String message, String textColor) {
        List<Text> nodes = new ArrayList<>();
        String urlPattern = "(https?://\\S+)"; // Regular expression for matching URLs

        // Create a regex matcher
        Pattern pattern = Pattern.compile(urlPattern);
        Matcher matcher = pattern.matcher(message);

        // Marks the end of the last consumed URL. The text between it and the next match becomes a
        // plain node.
        int lastEnd = 0;

        while (matcher.find()) {
            // Text before the URL
            if (matcher.start() > lastEnd) {
                Text staticText = new Text(message.substring(lastEnd, matcher.start()));
                // textColor is placed directly into the -fx-fill style, so it must be a valid
                // JavaFX CSS color.
                staticText.setStyle("-fx-fill: " + textColor);
                nodes.add(staticText);
            }

            // The URL itself
            String url = matcher.group();
            Text clickableText = createClickableUrlText(url);
            nodes.add(clickableText);

            // Update the last end index
            lastEnd = matcher.end();
        }

        // Add any remaining text after the last URL
        if (lastEnd < message.length()) {
            Text staticText = new Text(message.substring(lastEnd));
            staticText.setStyle("-fx-fill: " + textColor);
            nodes.add(staticText);
        }

        return nodes;
    }

    /**
     * Returns a blue underlined Text that turns dark blue under the mouse and opens its URL in the
     * desktop browser when clicked.
     */
    public static Text createClickableUrlText(String url) { 
        // Initialize with blue color and underline style
        Text clickableText = new Text(url);
        clickableText.setStyle("-fx-fill: blue; -fx-underline: true;");

        // Change color on hover
        clickableText.setOnMouseEntered(event -> {
            clickableText.setStyle("-fx-fill: darkblue; -fx-underline: true;");
            clickableText.setCursor(Cursor.HAND);
        });

        clickableText.setOnMouseExited(event -> {
            clickableText.setStyle("-fx-fill: blue; -fx-underline: true;");
            clickableText.setCursor(Cursor.DEFAULT);
        });

        // Sets the hand cursor from the start, before any hover event has fired.
        clickableText.setCursor(Cursor.HAND);

        // Make clickable
        clickableText.setOnMouseClicked(event -> {
            try {
                // Where the Desktop API is unsupported, a click does nothing.
                if (Desktop.isDesktopSupported()) {
                    Desktop desktop = Desktop.getDesktop();
                    URI oURL = new URI(url);
                    desktop.browse(oURL);
                }
            } catch (Exception e) {
                LOGGER.error("Failed to open URL: {}", url, e);
            }
        });

        return clickableText; 
    }
}
