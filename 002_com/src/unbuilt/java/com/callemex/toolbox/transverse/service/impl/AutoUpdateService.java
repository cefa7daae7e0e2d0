package com.callemex.toolbox.transverse.service.impl;

import com.callemex.toolbox.transverse.constants.ChecksumAlgorithm;
import com.callemex.toolbox.transverse.exception.TechnicalException;
import com.callemex.toolbox.transverse.model.BuildInfo;
import com.callemex.toolbox.transverse.model.VersionJar;
import com.callemex.toolbox.transverse.service.IAutoUpdateService;
import com.callemex.toolbox.transverse.utils.CheckSumUtils;
import com.callemex.toolbox.transverse.utils.DigitalSignatureUtils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;

import javax.inject.Singleton;

/**
 * Service de mise a jour automatique de l'application.<br>
 *
 */
@Singleton
public class AutoUpdateService extends AbstractCommonService implements IAutoUpdateService {

    /**
     * Name of the remote info file, appended to the base update URL and also used as the local
     * temp file name.
     */
    private static final String BUILD_INFO_TXT = "BuildInfo.txt";

    /**
     * Gets all the bytes of a {@link URLConnection}.
     *
     * @param aConnection
     *            the connection to read
     * @return the bytes held in the connection
     * @throws IOException
     *             the IO exception
     */
    public static byte[] getBytes(URLConnection aConnection) throws IOException {
        // The stream is not closed when getBytes throws.
        InputStream stream = aConnection.getInputStream();
        byte[] bytes = getBytes(stream);
        stream.close();
        return bytes;
    }

    /**
     * Gets all the bytes of a {@link InputStream}.
     *
     * @param aStream
     *            the stream to read
     * @return the bytes held in the stream
     * @throws IOException
     *             the IO exception
     */
    public static byte[] getBytes(InputStream aStream) throws IOException {
        // Reads until read returns 0 or -1; a read that returns 0 before the end would stop early.
        ByteArrayOutputStream bs = new ByteArrayOutputStream();
        // be forgiving about the number of bytes we read at a time whatever buffer size is fine
        byte[] chunk = new byte[8192];
        // read the bytes from the stream
        for (int len = aStream.read(chunk, 0, chunk.length); len > 0; len = aStream.read(chunk, 0, chunk.length))
            bs.write(chunk, 0, len);
        return bs.toByteArray();
    }

    @Override
    public BuildInfo getRemoteInfosUpdate(VersionJar currentVersion, Proxy proxy) throws TechnicalException {
        // Check for any updates...
        return this.getBuildInfo(currentVersion, proxy);
    }

    @Override
    public void downloadJar(String jarName, String ckecksumExpected, Proxy proxy) throws TechnicalException {
        logger.info("[Auto update] init  download new version. application name : {} ", jarName);
        // Build a java File object that points (for now) to the temp folder
        File updateFile = this.getAppFile(jarName, false);

        // Ensure there isn't already an old file left over top of which we can't overwrite...
        if (updateFile.exists())
            updateFile.delete();

        try {

            // Downloads into the temp directory first, so the installed jar is only replaced after
            // both checks pass.
            this.getOpenConnection(proxy, updateFile, jarName);

            // The signature is checked before the checksum; on a failure the temp file stays until
            // the next download deletes it.
            boolean verifySign = DigitalSignatureUtils.verify(//
                    this.getResourceAsStream("signature/www.alliance-2024.com.crt"), updateFile);

            if (!verifySign) {
                logger.error("Incorrect digital signature of the jar ( {}), removal of the jar download", jarName);
                throw new TechnicalException(4, "Incorrect digital signature of the jar");
            }

            String ckecksumCalculed = CheckSumUtils.getChecksumOfFile(updateFile, ChecksumAlgorithm.MD5);

            // MD5 comparison ignores case, so hex digits in either case match. A null expected
            // checksum always fails.
            if (!ckecksumCalculed.equalsIgnoreCase(ckecksumExpected)) {
                String message = "Bad checksum comparaison . calulated  : " + ckecksumCalculed + "  expected ?? : "
                        + ckecksumExpected;
                logger.error(message);
                throw new TechnicalException(4, message);

            }
            File finalJar = this.getAppFile(jarName, true);
            logger.debug("[Auto update] move jar from {} to {}", updateFile.getAbsolutePath(),
                    finalJar.getAbsolutePath());
            if (!finalJar.getParentFile().exists()) {
                Files.createDirectories(finalJar.getParentFile().toPath());
            }
            // Copies rather than moves, so the temp copy remains in the temp directory.
            com.google.common.io.Files.copy(updateFile, finalJar);

            logger.info("[Auto update] end  download new version successfully");

        } catch (Exception e) {
            logger.error("error when downloading jar for upadate : e : {}", e);
            // Every failure, including the signature and checksum ones thrown above, is wrapped
            // again with code 4.
            throw new TechnicalException(4, e);
        }

    }

    /**
     * Writes a byte array to a {@link File}; deletes the file when the array is null.
     *
     * @param aFile
     *            the file to write
     * @param theBytes
     *            the bytes to write
     * @throws IOException
     *             the IO exception
     * @throws TechnicalException
     *             when writing fails
     */
    public void writeBytes(File aFile, byte[] theBytes) throws IOException, TechnicalException {
        // A null array deletes the target instead of creating an empty file.
        if (theBytes == null) {
            aFile.delete();
            return;
        }

        try {
            try (FileOutputStream fileStream = new FileOutputStream(aFile);) {
                fileStream.write(theBytes);

            }
        } catch (Exception e) {
            throw new TechnicalException(4, e);
        }

    }

    /**
     * Gets the app file.
     *
     * @param aName
     *            the file name
     * @param install
     *            true for the installation directory, false for the temporary directory
     * @return the app file
     */
    private File getAppFile(String aName, boolean install) {
        logger.debug("Path to work  : {} - file name : {}", this.getInstallationPath(install), aName);
        return new File(this.getInstallationPath(install), aName);
    }

    /**
     * Read url for build info file and try to parse.<br>
     *
     * @param currentVersion
     *            current jar version {@link VersionJar}
     * @param proxy
     *            {@link Proxy} parameter to access to internet
     * @return {@link BuildInfo}
     * @throws TechnicalException
     *             when download, signature check or parsing fails
     */
    private BuildInfo getBuildInfo(VersionJar currentVersion, Proxy proxy) throws TechnicalException {

        logger.info("[Auto update] init check the availability of a new version. ");
        // Empty defaults are passed to readBuildInfo and kept for any key absent from the file.
        String minVersion = "";
        String jarName = "";
        String checkSumjar = "";
        String version = "";

        // Build a java File object that points (for now) to the temp folder
        File infoFile = this.getAppFile(BUILD_INFO_TXT, false);

        BuildInfo buildInfo;
        try {

            this.getOpenConnection(proxy, infoFile, BUILD_INFO_TXT);

            boolean verifySign = DigitalSignatureUtils.verifyMessageTxt(//
                    this.getResourceAsStream("signature/www.alliance-2024.com.crt"), infoFile);

            if (!verifySign) {
                logger.error("Incorrect digital signature of the file ( {}), removal of the jar download",
                        BUILD_INFO_TXT);
                this.deleteFileBuildInfos(infoFile);
                throw new TechnicalException(4, "Incorrect digital signature of file " + BUILD_INFO_TXT);
            }

            // A fixed backslash separator; the unsigned copy has the prefix "unsign_" and is
            // expected to be written by verifyMessageTxt.
            File infoFileUnsign = new File(
                    infoFile.getParent().concat("\\").concat("unsign_" + infoFile.getName()));

            buildInfo = this.readBuildInfo(currentVersion, minVersion, jarName, checkSumjar, infoFile, infoFileUnsign,
                    version);

        } catch (Exception e) {
            this.deleteFileBuildInfos(infoFile);
            logger.error("error when getBuildInfo for update : {}", e);
            throw new TechnicalException(4, e);
        }
        // Both temp files are removed on success as well as on failure.
        this.deleteFileBuildInfos(infoFile);
        logger.info(
                "[Auto update] end check the availability of a new version. Current version : {}, minimum version allowed : {}, remote version : {}",
                currentVersion.getVersion(), buildInfo.getMinVersion().getVersion(),
                buildInfo.getRemoteVersion().getVersion());
        return buildInfo;
    }

    /**
     * Read and return buildInfo from the unsigned build info file.
     *
     * @param currentVersion
     *            current jar version
     * @param minVersion
     *            default minimum version
     * @param jarName
     *            default jar name
     * @param checkSumjar
     *            default jar checksum
     * @param infoFile
     *            the downloaded build info file
     * @param infoFileUnsign
     *            the build info file without its signature
     * @param version
     *            default remote version
     * @return the build info
     * @throws TechnicalException
     *             when the file cannot be read
     */
    private BuildInfo readBuildInfo(VersionJar currentVersion, String minVersion, String jarName, String checkSumjar,
            File infoFile, File infoFileUnsign, String version) throws TechnicalException {

        try (BufferedReader bufferedReader = new BufferedReader(new FileReader(infoFileUnsign))) {

            String line;
            while ((line = bufferedReader.readLine()) != null) {

                // Matching uses contains in order, so one line can hit several keys. "app.version"
                // does not occur inside "app.update.version", but a line without "=" throws
                // ArrayIndexOutOfBoundsException, and any "=" after the first cuts the value
                // short.
                if (line.contains("app.version")) {
                    minVersion = line.split("=")[1];
                }
                if (line.contains("app.jar.name")) {
                    jarName = line.split("=")[1];
                }
                if (line.contains("app.jar.checksum")) {
                    checkSumjar = line.split("=")[1];
                }
                if (line.contains("app.update.version")) {
                    version = line.split("=")[1];
                }
            }

        } catch (Exception e) {
            this.deleteFileBuildInfos(infoFile);
            logger.error("error when getBuildInfo for upadate : e : {}", e);
            throw new TechnicalException(4, e);
        }

        BuildInfo buildInfo = new BuildInfo();
        buildInfo.setJarName(jarName);
        buildInfo.setCheckSumjar(checkSumjar);

        VersionJar minimumVersion = new VersionJar(minVersion, null);
        buildInfo.setMinVersion(minimumVersion);

        VersionJar remoteVersion = new VersionJar(version, null);
        buildInfo.setRemoteVersion(remoteVersion);

        // A new version is available only if the remote version is strictly greater; the current
        // version is invalid if it is strictly below the minimum.
        buildInfo.setAvailableNewVersion(remoteVersion.compareTo(currentVersion) > 0);
        buildInfo.setInvalidCurrentVersion(minimumVersion.compareTo(currentVersion) > 0);

        return buildInfo;
    }

    /**
     * Delete file buildInfos and its unsigned copy.
     *
     * @param infoFile
     *            the downloaded build info file
     */
    private void deleteFileBuildInfos(File infoFile) {
        // Must build the same path as getBuildInfo, so the unsigned copy gets deleted.
        File fileTmp = new File(infoFile.getParent().concat("\\").concat("unsign_" + infoFile.getName()));
        if (fileTmp.exists()) {
            fileTmp.delete();
        }
        if (infoFile.exists()) {
            infoFile.delete();
        }
    }

    /**
     * Open connection, get bytes and write them to the given file.
     *
     * @param proxy
     *            the proxy, may be null
     * @param infoFile
     *            the file to write
     * @param callMathod
     *            the remote file name appended to the base url
     * @throws IOException
     *             the IO exception
     * @throws TechnicalException
     *             when writing fails
     */
    private void getOpenConnection(Proxy proxy, File infoFile, String callMathod)
            throws IOException, TechnicalException {

        // The remote file name is appended straight onto the configured base URL, so that URL
        // needs its trailing separator.
        URL url = this.builUrl(getConfig().getProperty("http.backend.auto.update.blob").concat(callMathod));
        URLConnection urlConnection;
        if (proxy != null) {
            urlConnection = url.openConnection(proxy);
        } else {
            urlConnection = url.openConnection();
        }
        // Caches are off so a stale BuildInfo.txt or jar is never served.
        urlConnection.setUseCaches(false);

        byte[] bytes = getBytes(urlConnection);
        this.writeBytes(infoFile, bytes);

    }

    /**
     * Build an url, encoding spaces.
     *
     * @param value
     *            the url as string
     * @return the url
     * @throws MalformedURLException
     *             when the url is invalid
     */
    private URL builUrl(String value) throws MalformedURLException {
        // Only spaces are encoded; other special characters pass through unchanged.
        return new URL(value.replace(" ", "%20"));
    }

    /**
     * Open a classpath resource.
     *
     * @param relativePath
     *            the resource path
     * @return the resource stream
     */
    private InputStream getResourceAsStream(String relativePath) {
        // Null if the resource is missing from the classpath.
        return this.getClass().getClassLoader().getResourceAsStream(relativePath);
    }
}
