package com.callemex.toolbox.dealer.utils;

import java.awt.Desktop;
import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.scene.Cursor;
import javafx.scene.input.MouseEvent;
import javafx.scene.text.Text;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The valid path utils class.
 */
public class ValidPathUtils {

	private static final String SLASH = "/";
	private static final Logger LOGGER = LoggerFactory.getLogger(ValidPathUtils.class.getName());

	/**
	 * Private constructor.
	 */
	private ValidPathUtils() {
	}

	/**
	 * Concat to valid url string.
	 *
	 * @param startURL the start url
	 * @param endURL   the end url
	 * @return the concatenated string.
	 */
	public static String concatToValidURL(String startURL, String endURL) {

		// Returns startURL unchanged when either part is empty or blank, so the result may be null
		// or "".
		String result = "";
		if (org.apache.commons.lang3.StringUtils.isNotEmpty(startURL) && StringUtils.isNotBlank(endURL)) {

			// Only startURL is trimmed; endURL keeps its surrounding spaces.
			String startURLTrim = startURL.trim();

			// Exactly one slash is kept at the join, e.g. "a/" + "/b" gives "a/b", "a" + "b" gives
			// "a/b", and "a/" + "b" gives "a/b".
			if (startURLTrim.substring(startURLTrim.length() - 1).equals(SLASH) && endURL.startsWith(SLASH)) {
				result = startURLTrim.substring(0, startURLTrim.length() - 1).concat(SLASH)
						.concat(endURL.substring(1));
			} else if (!startURLTrim.substring(startURLTrim.length() - 1).equals(SLASH) && !endURL.startsWith(SLASH)) {
				result = startURLTrim.concat(SLASH).concat(endURL);
			} else {
				// Only one side carries a slash here, so plain concatenation already yields a
				// single separator.
				result = startURLTrim.concat(endURL);
			}
		} else {
			result = startURL;
		}
		return result;
	}

	/**
	 * Convert to file system path string.
	 *
	 * @param path the path
	 * @return the converted string with file system path.
	 */
	public static String convertToFileSystemPath(String path) {
		// trim is to remove spaces at start and end of the path
		if (StringUtils.isNotBlank(path)) {
			// The slashes are replaced before trimming, so on Windows "/dir/file" becomes
			// "\dir\file".
			return path.replace(SLASH, File.separator).trim();
		} else {
			return null;
		}
	}

	/**
	 * Parse message with links list of text.
	 *
	 * @param message   the message
	 * @param textColor the text color
	 * @return the list of text.
	 */
	public static List<Text> parseMessageWithLinks(String message, String textColor) {
		
		List<Text> nodes = new ArrayList<>();
		// \S+ runs to the next whitespace, so punctuation directly after a link becomes part of
		// the URL.
		String urlPattern = "(https?://\\S+)";

		// Pattern and matcher
		Pattern pattern = Pattern.compile(urlPattern);
		Matcher matcher = pattern.matcher(message);

		// Index just past the previous link; text between links is emitted as plain Text before
		// each link.
		int lastEnd = 0;

		while (matcher.find()) {
			// static text from the beginning of the string to before the detected link
			if (matcher.start() > lastEnd) {
				Text staticText = new Text(message.substring(lastEnd, matcher.start()));

				// static text color
				staticText.setStyle("-fx-fill: " + textColor);
				nodes.add(staticText);
			}

			// add the link as a Text element
			String url = matcher.group();
			Text clickableText = createClickableUrlText(url);
			nodes.add(clickableText);

			// Update the end position of the last detected link
			lastEnd = matcher.end();
		}

		// add the rest of the text after the last link, if any
		if (lastEnd < message.length()) {
			Text staticText = new Text(message.substring(lastEnd));
			// static text color
			staticText.setStyle("-fx-fill: " + textColor);
			nodes.add(staticText);
		}

		return nodes;
	}

	private static Text createClickableUrlText(String url) {
		Text clickableText = new Text(url);
		// url color
		clickableText.setStyle("-fx-fill: blue; -fx-underline: true;");

		// URL hovering
		clickableText.setOnMouseEntered((MouseEvent event) -> {
			clickableText.setStyle("-fx-fill: darkblue; -fx-underline: true;");
			clickableText.setCursor(Cursor.HAND);
		});
		clickableText.setOnMouseExited((MouseEvent event) -> {
			clickableText.setStyle("-fx-fill: blue; -fx-underline: true;");
			clickableText.setCursor(Cursor.DEFAULT);
		});

		// open the URL in the default browser on click
		clickableText.setCursor(Cursor.HAND); // Change le curseur en main
		// Opening is skipped where Desktop is unsupported; an invalid URI or a browse failure is
		// only logged.
		clickableText.setOnMouseClicked((MouseEvent event) -> {
			try {
				if (Desktop.isDesktopSupported()) {
					Desktop desktop = Desktop.getDesktop();
					URI uri = new URI(url);
					desktop.browse(uri);
				}
			} catch (Exception e) {
				LOGGER.error("Failed to open URL: {}", url, e);
			}
		});

		return clickableText;
	}

}
