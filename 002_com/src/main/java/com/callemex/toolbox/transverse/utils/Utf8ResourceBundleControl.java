package com.callemex.toolbox.transverse.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

/**
 * Resource bundle control that reads the {@code .properties} bundles (the messages) as UTF-8.
 * Other formats are loaded as the default control does.
 */
public class Utf8ResourceBundleControl extends ResourceBundle.Control {

	/**
	 * {@inheritDoc}
	 */
	@Override
	public ResourceBundle newBundle(String baseName, Locale locale, String format, ClassLoader loader, boolean reload)
			throws IllegalAccessException, InstantiationException, IOException {
		// Only the properties format needs another reader; class bundles keep the default loading.
		if (!"java.properties".equals(format)) {
			return super.newBundle(baseName, locale, format, loader, reload);
		}
		// Example: base name "com.x.messages" with locale en gives "com/x/messages_en.properties".
		String resourceName = toResourceName(toBundleName(baseName, locale), "properties");
		URL url = loader.getResource(resourceName);
		// Null tells ResourceBundle this candidate is missing, so it goes on to the next locale or
		// the fallback.
		if (url == null) {
			return null;
		}
		URLConnection connection = url.openConnection();
		// As the default control: a reload reads the file again instead of a cached copy.
		connection.setUseCaches(!reload);
		try (InputStream stream = connection.getInputStream();
				Reader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
			// The reader decodes UTF-8, so the files can hold non-ASCII messages without escapes.
			return new PropertyResourceBundle(reader);
		}
	}

}
