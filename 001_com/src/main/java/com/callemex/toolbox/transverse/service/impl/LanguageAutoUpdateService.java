/*
 * Keeps one language's message properties file and a shared metadata JSON, both in a "languages"
 * folder under the installation path, in step with a remote backend. updateLanguage first seeds
 * that folder from classpath copies when files are missing or the bundled version is newer. It
 * then reads the local metadata, downloads the remote metadata and compares the integer version
 * stored under the language key. When the language is absent locally or the remote version is
 * higher, the language file is downloaded to the temp folder and checked against the remote MD5,
 * and then the merged metadata and the file replace the external copies.
 */
package com.callemex.toolbox.transverse.service.impl;

import com.callemex.toolbox.transverse.exception.ToolboxException;
import com.callemex.toolbox.transverse.model.LanguageUpdateStatus;
import com.callemex.toolbox.transverse.service.ILanguageAutoUpdateService;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.stream.Collectors;

import javax.inject.Singleton;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FilenameUtils;
import org.json.JSONException;
import org.json.JSONObject;

@Singleton
public class LanguageAutoUpdateService extends AbstractCommonService implements ILanguageAutoUpdateService {

	/**
	 * One prefix serves both the metadata key and the file name: code "fr" gives key messages_fr
	 * and file messages_fr.properties.
	 */
	private static final String MESSAGES = "messages_";
	private static final String METADATA_JSON = "metadata.json";
	private static final String LANGUAGES_FOLDER = "languages";

	@Override
	public LanguageUpdateStatus updateLanguage(String languageCode, String urlToBackend, Proxy proxy) throws ToolboxException {
		// Starts with only the language code; the update flags are filled in by the branches
		// below.
		LanguageUpdateStatus updateStatus = new LanguageUpdateStatus(languageCode);

		File externalLanguageFolder = new File(getInstallationPath(true), LANGUAGES_FOLDER);
		// FilenameUtils.getName keeps only the last path segment, so the file is always placed
		// directly in the languages folder.
		File externalLanguageFile = new File(externalLanguageFolder, FilenameUtils.getName(getMessageFileName(languageCode)));
		File pathToExternalMetadata = new File(externalLanguageFolder, METADATA_JSON);

		// Seeding has to run before the metadata read below, because on a first run the external
		// metadata file does not exist yet.
		initializeExternalLanguagesFolder(languageCode, externalLanguageFolder, externalLanguageFile, pathToExternalMetadata);

		logger.info("Starting update of {} language", languageCode);

		JSONObject globalLocalMetadata = null;
		try {
			globalLocalMetadata = getJsonObjectFromInputStream(new FileInputStream(pathToExternalMetadata));
		} catch (IOException e) {
			logger.error("Unable to read local metadata : {}",  e );
			throw new ToolboxException("toolbox.technical.error");
		}

		JSONObject globalRemoteMetadata = downloadMetadata(urlToBackend, proxy);
		// getJsonObject returns null when the read fails, so null and an empty object are both
		// treated as an unusable server answer.
		if (globalRemoteMetadata == null || globalRemoteMetadata.isEmpty()) {
			logger.error("Empty or Null metadata file from update server");
			throw new ToolboxException("toolbox.technical.error");
		}

		String key = getKeyFromLanguageCode(languageCode);
		logger.debug("searching metadata for {}", key);
		JSONObject languageLocalMetadata;
		try {
			// getJSONObject throws JSONException for a missing key; that case becomes null so the
			// language is fetched as if new.
			languageLocalMetadata = globalLocalMetadata.getJSONObject(key);
			logger.debug("Local language metadata : {}",  languageLocalMetadata );
		} catch (JSONException e) {
			logger.info("{} language does not exist in local metadata : {}",  e );
			languageLocalMetadata = null;
		}

		try {
			JSONObject languageRemoteMetadata = globalRemoteMetadata.getJSONObject(key);

			// Example: local version 3 and remote version 4 gives an update, while remote 3 goes
			// to the up-to-date branch; a missing remote key or version throws JSONException,
			// which is caught below.
			if (languageLocalMetadata == null
					|| languageLocalMetadata.getInt(MetadataProperty.VERSION.toString()) < languageRemoteMetadata
							.getInt(MetadataProperty.VERSION.toString())) {
				// The in-memory metadata takes the remote entry before the download, but it is
				// written to disk only after the checksum has passed inside
				// downloadAndOverwriteRessource.
				globalLocalMetadata.put(key, languageRemoteMetadata);
				downloadAndOverwriteRessource(languageCode, urlToBackend, pathToExternalMetadata, globalLocalMetadata, languageRemoteMetadata, proxy, externalLanguageFile);
				updateStatus.setLanguageUpdated(true);
				// A missing legalUpdate property counts as false.
				updateStatus.setLegalUpdate(languageRemoteMetadata.has(MetadataProperty.LEGAL_UPDATE.toString()) &&
						languageRemoteMetadata.getBoolean(MetadataProperty.LEGAL_UPDATE.toString()));
				// The country list is set only when the array exists and is non-empty, and each
				// element is cast to String.
				if (languageRemoteMetadata.has(MetadataProperty.LEGAL_COUNTRIES_UPDATED.toString())
						&& !languageRemoteMetadata.getJSONArray(MetadataProperty.LEGAL_COUNTRIES_UPDATED.toString()).isEmpty()) {
					List<String> legalCountriesUpdated = languageRemoteMetadata.getJSONArray(MetadataProperty.LEGAL_COUNTRIES_UPDATED.toString()).toList().stream()
							.map(item -> (String) item).collect(Collectors.toList());
					logger.info("legal content has been updated for some countries : {}", legalCountriesUpdated);
					updateStatus.setLegalCountriesUpdated(legalCountriesUpdated);
				}
			} else {
				logger.info("{} language is already up to date. No need to update", languageCode);
				updateStatus.setLanguageUpdated(false);
				updateStatus.setLegalUpdate(false);
			}
		} catch (JSONException e) {
			logger.error("Language remote metadata is null or empty. Update will not be performed : {}",  e );
			throw new ToolboxException("toolbox.technical.error");
		}
		return updateStatus;
	}

	@Override
	public void initializeExternalLanguagesFolder(String languageCode) throws ToolboxException {
		File externalLanguageFolder = new File(getInstallationPath(true), LANGUAGES_FOLDER);
		File externalLanguageFile = new File(externalLanguageFolder, FilenameUtils.getName(getMessageFileName(languageCode)));
		File pathToExternalMetadata = new File(externalLanguageFolder, METADATA_JSON);

		initializeExternalLanguagesFolder(languageCode, externalLanguageFolder, externalLanguageFile, pathToExternalMetadata);
	}

	/**
	 * Example: "de" gives messages_de.properties, which is looked up at the classpath root.
	 */
	private String getMessageFileName(String languageCode) {
		return MESSAGES + languageCode + ".properties";
	}

	/**
	 * The outdated check is computed once, before either copy: copying the metadata first would
	 * make a later check return false, and the language file would then not be refreshed.
	 */
	private void initializeExternalLanguagesFolder(String languageCode, File externalLanguageFolder, File externalLanguageFile, File externalMetadataFile) throws ToolboxException {
		// Create required folders
		if (!externalLanguageFolder.exists()) {
			logger.info("Initializing external languages folder : {}", externalLanguageFolder.getAbsolutePath() );

			try {
				Files.createDirectories(externalLanguageFolder.toPath());
			} catch (IOException e) {
				logger.error("Unable to initialize languages directory : {}",  e );
				throw new ToolboxException("toolbox.technical.error");
			}
		}

		// Init external resources from jar
		boolean isExternalResourceOutdated = isExternalResourceOutdated(languageCode);
		// The bundled metadata replaces the whole external file, so the entries of every language
		// are reset, not just this one.
		if (!externalMetadataFile.exists() || isExternalResourceOutdated) {
			InputStream resourceAsStream = getClass().getResourceAsStream("/" + METADATA_JSON);

			// getResourceAsStream returns null when the resource is not on the classpath.
			if (resourceAsStream == null) {
				logger.warn("Unable to find {} resource", METADATA_JSON);
				throw new ToolboxException("toolbox.technical.error");
			}

			try {
				Files.copy(resourceAsStream, externalMetadataFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
			} catch (IOException e) {
				logger.error("Unable to copy initial metadata : ", e);
				throw new ToolboxException("toolbox.technical.error");
			}
		}

		if (!externalLanguageFile.exists() || isExternalResourceOutdated) {
			logger.info("Initializing external resource {}", externalLanguageFile.getAbsolutePath());
			InputStream resourceAsStream = getClass().getResourceAsStream("/" + getMessageFileName(languageCode));

			if (resourceAsStream == null) {
				logger.warn("Unable to find {} resource", getMessageFileName(languageCode));
				throw new ToolboxException("toolbox.technical.error");
			}

			try {
				Files.copy(resourceAsStream, externalLanguageFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
			} catch (IOException e) {
				logger.error("Unable to initialize languages directory : {}",  e );
				throw new ToolboxException("toolbox.technical.error");
			}
		}
	}

	/**
	 * Returns true when the external version for this key is lower than the bundled classpath
	 * version, for example external 2 against bundled 5; external 5 against bundled 5 gives false.
	 * A missing or unreadable external file, or a missing key, counts as outdated, while a failure
	 * to read the bundled metadata throws.
	 */
	private boolean isExternalResourceOutdated(String languageCode) throws ToolboxException {
		String key = getKeyFromLanguageCode(languageCode);

		File pathToExternalMetadata = new File(new File(getInstallationPath(true), LANGUAGES_FOLDER), METADATA_JSON);
		if (!pathToExternalMetadata.exists()) {
			logger.debug("External metadata not found");
			return true;
		}

		int externalVersion = 0;
		try (FileInputStream externalMetadataFs = new FileInputStream(pathToExternalMetadata)) {
			JSONObject globalExternalMetadata = getJsonObjectFromInputStream(externalMetadataFs);

			logger.debug("searching metadata for {}", key);
			JSONObject languageExternalMetadata = globalExternalMetadata.getJSONObject(key);

			externalVersion = languageExternalMetadata.getInt(MetadataProperty.VERSION.toString());

			logger.debug("external language version {} is {}", languageCode, externalVersion );
		} catch (Exception e) {
			logger.error("Unable to read external metadata.json : {}",  e );
			return true;
		}

		int localVersion = 0;

		try (InputStream localMetadataFs = getClass().getResourceAsStream("/" + METADATA_JSON)) {
			JSONObject globalLocalMetadata = getJsonObjectFromInputStream(localMetadataFs);
			JSONObject languageLocalMetadata = globalLocalMetadata.getJSONObject(key);

			localVersion = languageLocalMetadata.getInt(MetadataProperty.VERSION.toString());

			logger.debug("local language version {} is {}", languageCode, localVersion );
		} catch (Exception e) {
			logger.error("Unable to read local metadata.json : {}",  e );
			throw new ToolboxException("toolbox.technical.error");
		}

		// The strict comparison keeps an external file whose version is equal to or higher than
		// the bundled one, such as a newer downloaded file.
		return externalVersion < localVersion;
	}

	/**
	 * Runs as download to temp, verify MD5, write metadata, then copy the file. A checksum
	 * mismatch throws before anything is written, while a failed metadata write is only logged and
	 * the copy still runs.
	 */
	private void downloadAndOverwriteRessource(String languageCode, String urlToBackend, File pathToLocalMetadata,
			JSONObject globalMetadataToWrite, JSONObject languageRemoteMetadata, Proxy proxy, File externalLanguageFile) throws ToolboxException {
		logger.info("{} language needs to be updated", languageCode);
		logger.info("Downloading new language data");

		// The file name comes from the remote entry's "name" property and is appended to the
		// backend URL.
		File downloadedFile = downloadFile(urlToBackend + "/"
				+ languageRemoteMetadata.getString(MetadataProperty.NAME.toString()), proxy);

		try {
			// md5Hex gives lowercase hex, and equalsIgnoreCase also accepts an uppercase expected
			// value.
			String checksum = DigestUtils.md5Hex(new FileInputStream(downloadedFile));
			String expectedChecksum = languageRemoteMetadata.getString(MetadataProperty.MD5.toString());

			if (!checksum.equalsIgnoreCase(expectedChecksum)) {
				logger.error("Invalid checksum. Expected : {} / Got : {}", expectedChecksum, checksum );
				throw new ToolboxException("toolbox.technical.error");
			}
		} catch (IOException e) {
			logger.error("Unable to get downloaded file checksum : {}",  e);
			throw new ToolboxException("toolbox.technical.error");
		}

		logger.info("Overriding metadata file");
		try (OutputStreamWriter file = new OutputStreamWriter(new FileOutputStream(pathToLocalMetadata.getAbsolutePath()), StandardCharsets.UTF_8);) {
			file.write(globalMetadataToWrite.toString());
			logger.info("New metadata file written");
		} catch (IOException e) {
			logger.error("Unable to write metadata.json : {}",  e);
		}

		try {
			Files.copy(downloadedFile.toPath(), externalLanguageFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			logger.error("Error during language data resource overriding : {}", e);
			throw new ToolboxException("toolbox.technical.error");
		}
	}

	/**
	 * The metadata is fetched from <backend>/metadata.json through the given proxy.
	 */
	private JSONObject downloadMetadata(String urlToBackend, Proxy proxy) throws ToolboxException {
		String urlToMetadata = urlToBackend + "/" + METADATA_JSON;
		logger.info("Downloading metadata file from {}", urlToMetadata);
		HttpURLConnection urlConnection;
		try {
			urlConnection = (HttpURLConnection) new URL(urlToMetadata).openConnection(proxy);
			return getJsonObject(urlConnection);
		} catch (IOException e) {
			logger.error("Unable to download metadata file : {}",  e);
			throw new ToolboxException("toolbox.technical.error");
		}
	}

	/**
	 * Returns null rather than throwing on IOException; updateLanguage treats null as a failure.
	 */
	private JSONObject getJsonObject(HttpURLConnection urlConnection) {
		try (InputStream inputStream = urlConnection.getInputStream();) {
			return getJsonObjectFromInputStream(inputStream);
		} catch (IOException e) {
			logger.error("An error has occurred when fetching metadata : {}",  e );
		}
		return null;
	}

	/**
	 * The whole stream is decoded as UTF-8 into one String before parsing, and malformed JSON
	 * throws an unchecked JSONException.
	 */
	private JSONObject getJsonObjectFromInputStream(InputStream inputStream) throws IOException {
		BufferedReader bufferedReader = new BufferedReader(
				new InputStreamReader(inputStream, Charset.forName("UTF-8")));

		String jsonText = readAll(bufferedReader);
		logger.debug("Metadata file content : {}", jsonText);
		return new JSONObject(jsonText);
	}

	private File downloadFile(String urlToFile, Proxy proxy) throws ToolboxException {
		// The temp name is the last URL segment plus ".tmp", e.g. .../messages_fr.properties
		// becomes messages_fr.properties.tmp, so repeated downloads reuse the same temp file.
		File downloadedFile = new File(System.getProperty("java.io.tmpdir"), FilenameUtils.getName(urlToFile) + ".tmp");

		logger.debug("Downloading language data file from {}", urlToFile);

		HttpURLConnection urlConnection;
		try {
			urlConnection = (HttpURLConnection) new URL(urlToFile).openConnection(proxy);
			return getFile(downloadedFile, urlConnection);
		} catch (IOException e) {
			logger.error("Unable to open connection to download file : {}",  e);
			throw new ToolboxException("toolbox.technical.error");
		}
	}

	/**
	 * The response is decoded as UTF-8 and written back as UTF-8, so the MD5 check runs on these
	 * re-encoded bytes.
	 */
	private File getFile(File downloadedFile, HttpURLConnection urlConnection) throws ToolboxException {
		try (InputStream inputStream = urlConnection.getInputStream();
				) {
			BufferedReader bufferedReader = new BufferedReader(
					new InputStreamReader(inputStream, Charset.forName("UTF-8")));

			String jsonText = readAll(bufferedReader);
			try (OutputStreamWriter file = new OutputStreamWriter(
					new FileOutputStream(downloadedFile.getAbsolutePath()), StandardCharsets.UTF_8);) {
				file.write(jsonText);
				logger.info("download finished");
			}

			return downloadedFile;
		} catch (IOException e) {
			logger.error("An error has occurred when writing file : {}",  e );
			throw new ToolboxException("toolbox.technical.error");
		}
	}

	/**
	 * Reads one char at a time until -1; the cast is lossless because read returns a single UTF-16
	 * unit from 0 to 65535.
	 */
	private String readAll(Reader rd) throws IOException {
		StringBuilder sb = new StringBuilder();
		int cp;
		while ((cp = rd.read()) != -1) {
			sb.append((char) cp);
		}
		return sb.toString();
	}

	/**
	 * The key is the file name without its .properties extension.
	 */
	private String getKeyFromLanguageCode(String languageCode) {
		return MESSAGES + languageCode;
	}

	/**
	 * Property names inside each per-language metadata entry; toString returns the JSON name, so
	 * constants go straight into JSONObject getters.
	 */
	private enum MetadataProperty {
		NAME("name"),
		VERSION("version"),
		MD5("md5"),
		LEGAL_UPDATE("legalUpdate"),
		LEGAL_COUNTRIES_UPDATED("legalCountriesUpdated");

		private final String value;

		MetadataProperty(String value) {
			this.value = value;
		}

		@Override
		public String toString() {
			return  value;
		}
	}

}
