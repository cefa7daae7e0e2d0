/*
 * Checks a remote blob location for a newer application build and installs it.
 * getRemoteInfosUpdate downloads a signed build-info file into the temp directory, verifies its
 * signature, parses the minimum version, remote version, jar name and checksum into a BuildInfo,
 * and then deletes the temporary copies. downloadJar then fetches the named jar, verifies its
 * signature and MD5 checksum, and copies it into the installation directory. updateCfgFile then
 * points the launcher's single .cfg file at the new jar. Every download goes through
 * getOpenConnection, which shares the static attempt counter, and caught failures are rethrown as
 * TechnicalException with code 4.
 */
package com.callemex.toolbox.transverse.service.impl;

import com.google.common.io.Files;
import com.callemex.toolbox.transverse.constants.ChecksumAlgorithm;
import com.callemex.toolbox.transverse.exception.TechnicalException;
import com.callemex.toolbox.transverse.model.BuildInfo;
import com.callemex.toolbox.transverse.model.GenericExtFilter;
import com.callemex.toolbox.transverse.model.UpdateFX;
import com.callemex.toolbox.transverse.model.VersionJar;
import com.callemex.toolbox.transverse.service.IAutoUpdateService;
import com.callemex.toolbox.transverse.utils.CheckSumUtils;
import com.callemex.toolbox.transverse.utils.DigitalSignatureUtils;
import com.callemex.toolbox.transverse.utils.UpdateRuntimeUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Path;

import javax.inject.Singleton;

/**
 * 
 * Common service
 *
 */
@Singleton
public class AutoUpdateService extends AbstractCommonService implements IAutoUpdateService {

    private static final String EXT_CFG = ".cfg";
    private static final String BUILD_INFO_TXT = "BuildInfo.txt";
    private static final String BUILD_INFO_TXT_JAVA_17 = "BuildInfo17.txt";
    /**
     * A current version at or above this one reads BUILD_INFO_TXT_JAVA_17, and a lower one reads
     * BUILD_INFO_TXT.
     */
    private static final String MIN_VERSION_FOR_JAVA_17 = "3.2.9";
    /**
     * It is static, so it counts failed downloads across all instances and calls. It is only ever
     * incremented, so once one non-200 response has triggered the fallback retry, later failures
     * are just logged.
     */
    private static int attempt = 0;

    /****
     * Reads the whole content of the given connection.
     *
     * 
     */
    public static byte[] getBytes(URLConnection aConnection) throws IOException {
        InputStream stream = aConnection.getInputStream();
        byte[] bytes = getBytes(stream);
        stream.close();
        return bytes;
    }

    /****
     * Reads the whole content of the given stream.
     *
     * 
     */
    public static byte[] getBytes(InputStream aStream) throws IOException {
        ByteArrayOutputStream bs = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        // Reads in 8192-byte chunks until read signals end of stream; a 20000-byte body could
        // arrive as 8192, 8192 and 3616 bytes.
        int len = aStream.read(chunk, 0, 8192);
        while (len > 0) {
            bs.write(chunk, 0, len);
            len = aStream.read(chunk, 0, 8192);
        }
        return bs.toByteArray();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public BuildInfo getRemoteInfosUpdate(VersionJar currentVersion, Proxy proxy) throws TechnicalException {
        // The build-info file is chosen by VersionJar ordering: a current version comparing at or
        // above 3.2.9 reads BuildInfo17.txt, and one below reads BuildInfo.txt.
        if (currentVersion.compareTo(new VersionJar(MIN_VERSION_FOR_JAVA_17, null)) >= 0) {
            return getBuildInfo(currentVersion, proxy, BUILD_INFO_TXT_JAVA_17);
        } else {
            return getBuildInfo(currentVersion, proxy, BUILD_INFO_TXT);
        }

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void downloadJar(String jarName, String ckecksumExpected, Proxy proxy) throws TechnicalException {

        // The target lies in java.io.tmpdir (install = false). Deleting any leftover first means a
        // stale jar is not verified when the new download writes nothing.
        File updateFile = getAppFile(jarName, false);
        if (updateFile.exists()) {
            updateFile.delete();
        }
        try {
            getOpenConnection(proxy, updateFile, jarName);

            // The signature is checked first against the certificate bundled under signature/,
            // then the MD5 checksum from BuildInfo. A failure in either throws before the jar
            // reaches the installation directory.
            boolean verifySign = DigitalSignatureUtils.verify(getResourceAsStream("signature/www.alliance-2024.com.crt"), updateFile);
            if (!verifySign) {
                logger.error("Incorrect digital signature of the jar ( {}), removal of the jar download", jarName);
                throw new TechnicalException(4, "Incorrect digital signature of the jar");
            }

            String ckecksumCalculed = CheckSumUtils.getChecksumOfFile(updateFile, ChecksumAlgorithm.MD5);
            // The comparison ignores case, so hex digits match whatever their case.
            if (!ckecksumCalculed.equalsIgnoreCase(ckecksumExpected)) {
                String message = "Bad checksum comparaison . calulated  : " + ckecksumCalculed + "  expected ?? : " + ckecksumExpected;
                logger.error(message);
                throw new TechnicalException(4, message);
            }

            File finalJar = getAppFile(jarName, true);
            logger.debug("[Auto update] move jar to app");

            // The file is copied rather than moved, so the downloaded jar also stays in the temp
            // directory.
            Files.copy(updateFile, finalJar);

            logger.info("[Auto update] end  download new version successfully");
        } catch (Exception e) {
            logger.error("error when downloading jar for upadate : e : {}", e);
            throw new TechnicalException(4, e);
        }

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void downloadNewRuntime() {

        logger.info("Starting download of new runtime...");
        // The runtime is staged under update_tmp in the installation directory, not in the temp
        // directory used by downloadJar.
        Path installPath = UpdateFX.appInstallDir;
        Path updateTmpDir = installPath.resolve("update_tmp");
        try {
            UpdateRuntimeUtils updateRuntimeUtils = new UpdateRuntimeUtils();
            updateRuntimeUtils.downloadNewRuntime(updateTmpDir);
        } catch (IOException e) {
            logger.error("Download new runtime has failed", e);
        }
    }

    /**
     * Writes an byte array to a file.
     *
     * @param aFile
     *            the file to write to.
     * @param theBytes
     *            the byte array to write.
     * @throws TechnicalException
     */
    public void writeBytes(File aFile, byte[] theBytes) throws IOException, TechnicalException {
        // A null array deletes the target instead of writing an empty file.
        if (theBytes == null) {
            aFile.delete();
            return;
        }
        try {
            // FileOutputStream truncates an existing file, so the previous content is fully
            // replaced.
            try (FileOutputStream fileStream = new FileOutputStream(aFile)) {

                fileStream.write(theBytes);
            }
        } catch (Exception e) {
            throw new TechnicalException(4, e);
        }
    }

    /**
     * Method getAppFile, get the downloaded file directory
     *
     * 
     * @return File, the downloaded file directory
     */
    private File getAppFile(String aName, boolean install) {

        logger.debug("Path to work  : {} - file name : {}", UpdateFX.appInstallDir.resolve("update_tmp/app").toString(), aName);

        // With install = true the file resolves against the OS-specific application directory from
        // getInstallationPath; with false it resolves against java.io.tmpdir.
        return new File(getInstallationPath(install), aName);
    }

    /**
     * Method getBuildInfo, build info update, get the new jar name and a few other variables
     *
     * @return BuildInfo jar, file with info for update
     * @throws TechnicalException
     */
    private BuildInfo getBuildInfo(VersionJar currentVersion, Proxy proxy, String buildInfoName) throws TechnicalException {

        logger.info("[Auto update] init check the availability of a new version. ");

        BuildInfo buildInfo;

        // These empty strings are passed by value. readBuildInfo assigns only its own copies, so
        // these stay empty here and only act as the default for keys missing from the file.
        String minVersion = "";

        String jarName = "";

        String checkSumjar = "";

        String version = "";

        // The build-info file is downloaded to the temp directory under its remote name.
        File infoFile = getAppFile(buildInfoName, false);

        try {

            getOpenConnection(proxy, infoFile, buildInfoName);

            // On a failed check, both the download and its unsign_ copy are deleted before
            // throwing.
            boolean verifySign = DigitalSignatureUtils.verifyMessageTxt(getResourceAsStream("signature/www.alliance-2024.com.crt"), infoFile);
            if (!verifySign) {
                logger.error("Incorrect digital signature of the file ( {}), removal of the jar download", buildInfoName);
                deleteFileBuildInfos(infoFile);
                throw new TechnicalException(4, "Incorrect digital signature of file BuildInfo.txt");

            }

            // get message from file ( the file BuildInfo.txt file is composed of a message (txt ) and a signature
            File infoFileUnsign = new File(infoFile.getParentFile(), "unsign_" + infoFile.getName());
            // readBuildInfo parses the unsign_ copy, which holds the message part of the signed
            // file and sits in the same directory.
            buildInfo = readBuildInfo(currentVersion, minVersion, jarName, checkSumjar, infoFile, infoFileUnsign, version);

        } catch (Exception e) {

            // Cleanup runs on this failure path and on the success path below, so neither the
            // build-info file nor its unsigned copy is left in the temp directory.
            deleteFileBuildInfos(infoFile);

            logger.error("error when getBuildInfo for upadate : e : {}", e);
            throw new TechnicalException(4, e);

        }
        deleteFileBuildInfos(infoFile);

        logger.info("[Auto update] end check the availability of a new version. Current version : {}, minimum version allowed : {}, remote version : {}", currentVersion.getVersion(),
                buildInfo.getMinVersion().getVersion(), buildInfo.getRemoteVersion().getVersion());

        return buildInfo;
    }

    private BuildInfo readBuildInfo(VersionJar currentVersion, String minVersion, String jarName, String checkSumjar, File infoFile, File infoFileUnsign, String version)
            throws TechnicalException {
        try (BufferedReader bufferedReader = new BufferedReader(new FileReader(infoFileUnsign))) {

            String line;

            // Each key is matched as a substring anywhere on the line, and its value is the text
            // between the first and second '='. For example, app.jar.name=toolbox-3.3.0.jar yields
            // toolbox-3.3.0.jar. A matching line without '=' throws
            // ArrayIndexOutOfBoundsException, which the catch below handles, and a repeated key
            // keeps its last value.
            while ((line = bufferedReader.readLine()) != null) {

                // The app.version key supplies the minimum allowed version, not the remote one.
                if (line.contains("app.version")) {

                    minVersion = line.split("=")[1];
                }

                if (line.contains("app.jar.name")) {

                    jarName = line.split("=")[1];
                }

                if (line.contains("app.jar.checksum")) {

                    checkSumjar = line.split("=")[1];
                }

                // app.update.version is the remote version offered for update. It does not contain
                // app.version as a substring, so it never overwrites minVersion.
                if (line.contains("app.update.version")) {
                    version = line.split("=")[1];
                }
            }

        } catch (Exception e) {
            // delete file
            deleteFileBuildInfos(infoFile);

            logger.error("error when getBuildInfo for upadate : e : {}", e);

            throw new TechnicalException(4, e);
        }

        BuildInfo buildInfo = new BuildInfo();

        buildInfo.setJarName(jarName);

        buildInfo.setCheckSumjar(checkSumjar);

        // A key absent from the file leaves an empty string, which is handed to VersionJar as it
        // is.
        VersionJar minimumVersion = new VersionJar(minVersion, null);

        buildInfo.setMinVersion(minimumVersion);

        VersionJar remoteVersion = new VersionJar(version, null);

        buildInfo.setRemoteVersion(remoteVersion);

        // compare version distant with version current
        buildInfo.setAvailableNewVersion(remoteVersion.compareTo(currentVersion) > 0);

        // compare minimum version with version current
        buildInfo.setInvalidCurrentVersion(minimumVersion.compareTo(currentVersion) > 0);
        // Both flags compare strictly. With current 3.2.9, a remote 3.3.0 sets availableNewVersion
        // and a minimum of 3.3.0 sets invalidCurrentVersion, while equal versions set neither.
        return buildInfo;
    }

    /**
     * Functio for delete BuildInfos files
     *
     * 
     */
    private void deleteFileBuildInfos(File infoFile) {

        // Removes the unsigned copy as well as the downloaded file, skipping whichever does not
        // exist.
        File fileTmp = new File(infoFile.getParentFile(), "unsign_" + infoFile.getName());
        if (fileTmp.exists()) {
            fileTmp.delete();
        }
        if (infoFile.exists()) {
            infoFile.delete();
        }
    }

    /**
     * Functio for Get connection to Azure and downoad
     *
     * 
     */
    private void getOpenConnection(Proxy proxy, File infoFile, String callMathod) throws IOException, TechnicalException {
        // The URL is the configured base location with the requested file name appended, such as
        // the base followed by BuildInfo17.txt.
        URL url = builUrl(getConfig().getProperty("http.backend.auto.update.blob").concat(callMathod));

        URLConnection urlConnection;
        if (proxy != null) {
            urlConnection = url.openConnection(proxy);
        } else {
            urlConnection = url.openConnection();
        }

        // Caching is turned off so that each check fetches a fresh file.
        urlConnection.setUseCaches(false);

        // The cast requires an http or https URL, and getResponseCode is what sends the request.
        int codeResponse = ((HttpURLConnection) urlConnection).getResponseCode();
        if (codeResponse == 200) {
            // build file
            byte[] bytes = getBytes(urlConnection);

            writeBytes(infoFile, bytes);
        } else {
            // On the first non-200 response in the process, the download is retried once with
            // BuildInfo.txt, whatever file was requested, into the same target file. Any later
            // non-200 response is only logged and nothing is written.
            if (attempt < 1) {
                logger.warn("No file found : {}", url.toString());
                attempt++;
                getOpenConnection(proxy, infoFile, BUILD_INFO_TXT);
            } else {
                logger.warn("No file found : {}", url.toString());
            }
        }

    }

    /**
     * Only spaces are encoded as %20; other characters reach the URL constructor unchanged.
     */
    private URL builUrl(String value) throws MalformedURLException {
        // spaces in the file path are encoded for the URL
        return new URL(value.replace(" ", "%20"));
    }

    private InputStream getResourceAsStream(String relativePath) {
        return getClass().getClassLoader().getResourceAsStream(relativePath);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void updateCfgFile(String jarName) throws TechnicalException {

        GenericExtFilter filter = new GenericExtFilter(EXT_CFG);

        String folder = getInstallationPath(true);

        File dir = new File(folder);

        // A missing installation directory is not treated as an error; the cfg update is simply
        // skipped.
        if (dir.isDirectory() == false) {

            return;
        }

        File[] list = dir.listFiles(filter);
        // The file is rewritten only when exactly one .cfg file is found. None, several, or a
        // failed listing (null) skip the update.
        if (list != null && list.length == 1) {

            renameCfg(jarName, list);
        }
    }

    /**
     * Method renameCfg, rewrites the cfg file with the version and the class path of the given jar.
     *
     * 
     * @param jarName
     * @param list
     * @throws TechnicalException Throws TechnicalException in case of Error
     */
    private void renameCfg(String jarName, File[] list) throws TechnicalException {
        logger.info("[Auto update] init  update cfg file for inno setup laucher");

        File oldCfg = list[0];

        // Lines go to a tmp_ file beside the original, which replaces the original only after the
        // whole copy has been written without an IOException.
        File tmpCfg = new File(oldCfg.getParentFile(), "tmp_" + oldCfg.getName());

        try (BufferedReader br = new BufferedReader(new FileReader(oldCfg));

                BufferedWriter bw = new BufferedWriter(new FileWriter(tmpCfg));) {

            String line;

            while ((line = br.readLine()) != null) {

                // The version is the text after the first '-' in the jar name once .jar is
                // removed, so toolbox-3.3.0.jar becomes 3.3.0. A name without '-' throws
                // ArrayIndexOutOfBoundsException, which the IOException handler below does not
                // catch.
                if (line.contains("-Djpackage.app-version=")) {

                    line = "-Djpackage.app-version=".concat(jarName.replace(".jar", "").split("-")[1]);

                }

                // Any line containing -cp is replaced, giving -cp $APPDIR\toolbox-3.3.0.jar. This
                // check runs after the version one, so it wins on a line that matches both.
                if (line.contains("-cp")) {

                    line = "-cp $APPDIR\\".concat(jarName);

                }

                // Every line is written ending in \n, whatever line ending the original used.
                bw.write(line + "\n");
            }

        } catch (IOException e) {
            logger.error("error when rename cfg file ex : {}", e);

            throw new TechnicalException(4, e);
        }

        // The delete and rename run after the try block has closed both files.
        oldCfg.delete();

        File newFile = tmpCfg;

        newFile.renameTo(oldCfg);
        logger.info("[Auto update] end  update cfg file for inno setup laucher");
    }

}
