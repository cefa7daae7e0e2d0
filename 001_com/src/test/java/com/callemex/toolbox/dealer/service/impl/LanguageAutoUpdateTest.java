package com.callemex.toolbox.dealer.service.impl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.callemex.toolbox.dealer.DealerSignIn;
import com.callemex.toolbox.dealer.service.ISettingsService;
import com.callemex.toolbox.transverse.model.LanguageUpdateStatus;
import com.callemex.toolbox.transverse.service.ILanguageAutoUpdateService;

/**
 * Language update: a newer messages file announced by the language server is downloaded into the program's
 * languages folder with its metadata; once there, the next check finds it up to date.
 */
class LanguageAutoUpdateTest {

	/**
	 * The second check relies on the files the first call wrote, so the two calls must stay in
	 * this order.
	 */
	@Test
	void newerMessagesDownloadedOnce() throws Exception {
		DealerSignIn.backend();
		Properties config = new Properties();
		try (InputStream in = getClass().getResourceAsStream("/config/config.properties")) {
			config.load(in);
		}
		String url = config.getProperty("language.auto.update.url");
		// on Linux the install folder is the working folder; start without downloaded languages
		File languages = new File(System.getProperty("user.dir"), "languages");
		// Without this, files left by an earlier run would make the first check find nothing to
		// update.
		FileUtils.deleteDirectory(languages);
		ILanguageAutoUpdateService languageUpdate = DealerSignIn.injector().getInstance(ILanguageAutoUpdateService.class);
		ISettingsService settings = DealerSignIn.injector().getInstance(ISettingsService.class);

		LanguageUpdateStatus status = languageUpdate.updateLanguage("en", url, settings.getProxyFromConfiguration(new URI(url)));

		assertTrue(status.isLanguageUpdated());
		assertFalse(status.isLegalUpdate());
		byte[] served;
		// The reference bytes are read straight from the language server, so the saved file must
		// match them byte for byte.
		try (InputStream in = new URL(url + "/messages_en.properties").openStream()) {
			served = in.readAllBytes();
		}
		assertArrayEquals(served, Files.readAllBytes(new File(languages, "messages_en.properties").toPath()));
		JSONObject metadata = new JSONObject(Files.readString(new File(languages, "metadata.json").toPath()));
		// The metadata entry is keyed by the file name without its .properties extension.
		assertEquals(2, metadata.getJSONObject("messages_en").getInt("version"));

		// The same check with the metadata in place reports nothing to update.
		assertFalse(languageUpdate.updateLanguage("en", url, settings.getProxyFromConfiguration(new URI(url))).isLanguageUpdated());
	}
}
