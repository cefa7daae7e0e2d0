/*
 * Checks whether files and the service are reachable on an R-Box repository with HTTP HEAD
 * requests. It downloads and unmarshals the product catalog XML to look up a file's checksum, and
 * reads a remote file's size from its Content-Length header. Paths resolve in one of two ways,
 * chosen on each call from the current user's roles. With the DTB_CLOUD role, each path is sent to
 * an APIGEE endpoint, the Base64 URL it returns is decoded, and the request goes through the
 * proxy. Otherwise the path is appended to the configured R-Box URL, and a proxy is used only when
 * RboxUtils.useProxy asks for one. Each method builds its own HTTP client for a single request and
 * closes it in try-with-resources. Failures are sent to the backend log and rethrown as
 * ToolboxException carrying a message key.
 */
package com.callemex.toolbox.dealer.service.rbox.impl;

import com.callemex.toolbox.dealer.constants.RboxJsonKeys;
import com.callemex.toolbox.dealer.model.Context;
import com.callemex.toolbox.dealer.model.okta.OktaRole;
import com.callemex.toolbox.dealer.model.rbox.Catalog;
import com.callemex.toolbox.dealer.model.rbox.FileCatag;
import com.callemex.toolbox.dealer.model.rbox.ProductItem;
import com.callemex.toolbox.dealer.service.AbstractService;
import com.callemex.toolbox.dealer.service.ILogBackendService;
import com.callemex.toolbox.dealer.service.IPermissionService;
import com.callemex.toolbox.dealer.service.ISettingsService;
import com.callemex.toolbox.dealer.service.rbox.IRboxService;
import com.callemex.toolbox.dealer.utils.RboxUtils;
import com.callemex.toolbox.dealer.utils.ValidPathUtils;
import com.callemex.toolbox.transverse.enumeration.LogTypeEnum;
import com.callemex.toolbox.transverse.enumeration.TbxComTagEnum;
import com.callemex.toolbox.transverse.enumeration.TbxLogEventTypeEnum;
import com.callemex.toolbox.transverse.exception.ToolboxException;
import com.callemex.toolbox.transverse.model.okta.OktaBrand;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.Unmarshaller;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps no per-call state of its own; brand, roles and token are read from Context and the
 * permission service each time they are needed, so one shared instance serves all callers.
 */
@Singleton
public class RboxServiceImpl extends AbstractService implements IRboxService {

    /**
     * Used only by isProfileDtbCloud to read the current user's roles, which decide cloud or
     * direct routing in almost every method.
     */
    private IPermissionService permissionService;
    /**
     * JSON key under which getUrlFromRboxCloud sends the file path in the APIGEE request body.
     */
    private final String FILENAMES = "fileNames";

    @Inject
    public RboxServiceImpl(ILogBackendService logBackendService, ISettingsService settingsService, IPermissionService permissionService) {
        // Fills the logBackendService and settingsService fields inherited from AbstractService;
        // sendLogbackEnd and getRBoxUrl calls below depend on them.
        this.logBackendService = logBackendService;
        this.settingsService = settingsService;
        this.permissionService = permissionService;
    }

    /**
     * {@inheritDoc}
     *
     * @throws ToolboxException
     */
    @Override
    public boolean isFileAvailable(String url, String fileName, boolean isTestConnectionRBoxConfiguration) throws ToolboxException {
        if (StringUtils.isNotBlank(url)) {
            //adding the trailing "/" (only if not blank value and last char is not a "/")
            if (url.charAt(url.length() - 1) != '/') {
                url += "/";
            }
        }

        // The lower-cased endsWith test keeps an existing brand folder such as "Nissan/" from
        // being appended twice; other brands get no suffix.
        if ((Context.getInstance().getBrand().equals(OktaBrand.NISSAN)) && (!url.toLowerCase().endsWith("nissan/"))) {
            url += "nissan/";
        } else if ((Context.getInstance().getBrand().equals(OktaBrand.MITSUBISHI)) && (!url.toLowerCase().endsWith("mitsubishi/"))) {
            url += "mitsubishi/";
        }


        String result = url;
        // Only in test-connection mode is the configured repository inserted between the brand
        // folder and the file name.
        if (isTestConnectionRBoxConfiguration) {
            result = ValidPathUtils.concatToValidURL(url, this.getConfig().getProperty("rbox.environment.repository"));
        }

        // Any failure inside checkResource yields false rather than an exception.
        return checkResource(result, fileName);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isServiceAvailable(String rboxURL) throws ToolboxException {
        // Same slash and brand-folder normalisation as isFileAvailable, so both methods probe the
        // same base location.
        if (StringUtils.isNotBlank(rboxURL)) {
            //adding the trailing "/" (only if not blank value and last char is not a "/")
            if (rboxURL.charAt(rboxURL.length() - 1) != '/') {
                rboxURL += "/";
            }
        }
        if ((Context.getInstance().getBrand().equals(OktaBrand.NISSAN)) && (!rboxURL.toLowerCase().endsWith("nissan/"))) {
            rboxURL += "nissan/";
        } else if ((Context.getInstance().getBrand().equals(OktaBrand.MITSUBISHI)) && (!rboxURL.toLowerCase().endsWith("mitsubishi/"))) {
            rboxURL += "mitsubishi/";
        }
        // adding IVI repository to rbox url
        String urlRboxWithIviRepository = ValidPathUtils.concatToValidURL(rboxURL, this.getConfig().getProperty("rbox.environment.repository"));
        // The service counts as available when productcatalog.xml answers with a 2xx status inside
        // the configured repository.
        return checkResource(urlRboxWithIviRepository, "productcatalog.xml");
    }

    /**
     * @param host rbox host
     * @param path path
     * @return true if the resource answers with a 2xx status code
     */
    private boolean checkResource(String host, String path) {
        try {
            // A null host is reported as reachable without sending any request.
            if (host == null) {
                return true;
            }
            String rboxURL;

            // In the cloud profile the host argument is not used; the configured R-Box URL is
            // stripped from the path, and a bare "productcatalog.xml" is prefixed with the
            // repository, e.g. "ivi/productcatalog.xml", before APIGEE turns it into a download
            // URL.
            if (StringUtils.isNotBlank(path) && isProfileDtbCloud()) {
                String fullFileName = StringUtils.replace(path, settingsService.getRBoxUrl(), "");

                if ("productcatalog.xml".equals(fullFileName)) {
                    fullFileName = getConfig().getProperty("rbox.environment.repository") + "/" + fullFileName.trim();
                }
                rboxURL = getUrlFromRboxCloud(fullFileName.trim());
            } else if (StringUtils.isNotBlank(path) && !isProfileDtbCloud()) {
                // Direct profile: the trimmed path is joined onto the host; a blank path falls
                // through to probing the host itself.
                rboxURL = ValidPathUtils.concatToValidURL(host, path.trim());
            } else {
                rboxURL = host;
            }
            // The same timeout is used for connecting, for getting a pooled connection and for
            // reading the answer.
            final int timeout = Integer.parseInt(this.getConfig().getProperty("http.head.timeout.connexion"));
            RequestConfig.Builder requestBuilder = RequestConfig.custom();
            requestBuilder = requestBuilder.setConnectTimeout(timeout);
            requestBuilder = requestBuilder.setConnectionRequestTimeout(timeout);
            requestBuilder = requestBuilder.setSocketTimeout(timeout);

            HttpClientBuilder builder = HttpClientBuilder.create();
            builder.setDefaultRequestConfig(requestBuilder.build());

            logger.info("Rbox Url: " + rboxURL);
            final HttpHead httpHead = new HttpHead(rboxURL.trim());

            // Cloud URLs always go through the proxy; direct URLs only when RboxUtils.useProxy
            // decides so for this URL.
            if (isProfileDtbCloud() || RboxUtils.useProxy(rboxURL)) {
                logger.info("R-Box is requested from the internet. Using proxy ...");
                setupRequestViaProxy(httpHead, builder);
            }

            logger.info("Requesting {} ...", rboxURL);

            // Both the client and the response are closed when the block exits, including on the
            // early return.
            try (CloseableHttpClient httpClient = builder.build();
                 CloseableHttpResponse response = httpClient.execute(httpHead)) {
                logger.info("Status code : {}", response.getStatusLine().getStatusCode());

                // Integer division groups statuses by hundreds: 204 / 100 = 2 gives true, while
                // 304 / 100 = 3 and 404 / 100 = 4 give false.
                return response.getStatusLine().getStatusCode() / 100 == 2;
            }
        } catch (IOException | IllegalArgumentException | ToolboxException e) {
            logger.error("Error when during the request {}", e);
            return false;
        }
    }

    /**
     * {@inheritDoc}
     *
     * @throws ToolboxException
     */
    @Override
    public String getChecksumFromProductCatalog(String pathToFile, int ccsType) throws ToolboxException {
        // With a blank path no catalog is fetched, and the empty checksum leads straight to the
        // error branch below.
        String checksum = "";
        if (StringUtils.isNotBlank(pathToFile)) {
            // The catalog is looked up from the directory derived from this same path by
            // buildUrlGetProducCatalog.
            final Catalog catalog = getProductCatalog(pathToFile);
            Path pathOri;
            if (pathToFile.toUpperCase().startsWith("HTTPS")) {
                try {
                    pathOri = Paths.get(new URL(pathToFile.split("\\?")[0]).toURI().getPath());
                } catch (MalformedURLException | URISyntaxException e2) {
                    throw new ToolboxException(e2.getMessage());
                }
            } else {
                pathOri = Paths.get(pathToFile);
            }
            final String fileName = pathOri.getFileName().toString();
            checksum = getCheckSumFromResponse(fileName, catalog);

        }

        logger.info("checksum from product catalog :  {} ", checksum);

        // A null or blank checksum (no catalog, non-200 answer, or no matching entry) is logged to
        // the backend and thrown; ccsType 2 selects the CCS2 message, and every other value
        // selects the IVI/MAP one.
        if (StringUtils.isBlank(checksum)) {
            String descriptionLog;
            String exceptionMessage;
            if (ccsType == 2) {
                descriptionLog = "Sorry, the CCS2 file could not be validated. Please retry later. (0027)";
                exceptionMessage = "download.process.ccs2";
            } else {
                descriptionLog = "Sorry, the IVI and MAP files could not be validated. Please retry later. (0027)";
                exceptionMessage = "download.process.ivi";
            }
            this.sendLogbackEnd(LogTypeEnum.ERROR, descriptionLog, TbxLogEventTypeEnum.DOWNLOAD_PROCESS, "checksum.map.incorrect.0027", TbxComTagEnum.TBX_RBOX, "RboxServiceImpl.getChecksumFromProductCatalog");
            throw new ToolboxException(exceptionMessage);
        }
        return checksum;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isProfileDtbCloud() {
        logger.info("Checking user role");
        // Roles are read again on every call, and most request methods call this several times per
        // request.
        return permissionService.getCurrentUserListOfRoles().contains(OktaRole.DTB_CLOUD);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Deprecated
    public CredentialsProvider getRboxCredentials() {
        logger.info("Checking R-Box credentials ...");
        String rboxURLString = settingsService.getRBoxUrl();
        try {
            URL rboxURL = new URL(rboxURLString);
            String userInfo = rboxURL.getUserInfo();
            // A URL without user info means no credentials, signalled by returning null.
            if (!StringUtils.isNotBlank(userInfo)) {
                return null;
            }

            logger.debug("Found user info part from R-Box URL");

            // Only the first two colon-separated parts are used, so text after a second ':' is not
            // part of the password.
            String[] userInfoTab = userInfo.split(":");

            String username = userInfoTab[0];
            String password = userInfoTab[1];

            CredentialsProvider credsProvider = new BasicCredentialsProvider();
            // AuthScope.ANY offers these credentials to any host, port and realm the client talks
            // to.
            credsProvider.setCredentials(
                    new AuthScope(AuthScope.ANY),
                    new UsernamePasswordCredentials(username, password)
            );

            return credsProvider;
        } catch (MalformedURLException e) {
            // A malformed URL is treated like a URL without credentials.
            logger.error("Malformed R-Box URL", e);
            return null;
        }
    }

    /**
     * @param fileName fileName
     * @param catalog  catalog
     * @return checksum value
     */
    private String getCheckSumFromResponse(String fileName, Catalog catalog) {
        String checksum = null;
        // A null catalog or any null level of the product list, item or file list gives a null
        // checksum.
        if (catalog != null && catalog.getProductList() != null && catalog.getProductList().getProductItem() != null) {
            ProductItem productItem = catalog.getProductList().getProductItem();
            if (productItem.getFileList() != null && productItem.getFileList().getFile() != null) {

                // The loop does not stop at a match, so if several entries share the file name the
                // last one's checksum wins.
                for (FileCatag file : productItem.getFileList().getFile()) {
                    // Matching is exact and case-sensitive on the bare file name.
                    if (StringUtils.isNotBlank(fileName) && fileName.equals(file.getFilename())) {
                        checksum = file.getChecksum();
                    }
                }
            }
        }
        return checksum;
    }

    /**
     * @param pathToFileCatalog path to file catalog
     * @return url get product catalog
     * @throws ToolboxException
     */
    private String buildUrlGetProducCatalog(String pathToFileCatalog) throws ToolboxException {
        String urlProductCatalog;

        // Cloud profile: the OTS repository value (compared ignoring case) is used as is;
        // otherwise the URL's path without its query is reduced by getBuildPath, and the leading
        // "/" is removed before APIGEE resolves "<dir>/productcatalog.xml".
        if (isProfileDtbCloud()) {
            try {
                boolean isOts = pathToFileCatalog.equalsIgnoreCase(getConfig().getProperty("rbox.environment.repository.ots"));
                String fileNameCatalog = isOts ? pathToFileCatalog : getBuildPath(new URL(pathToFileCatalog.split("\\?")[0]).toURI().getPath());
                String fileNameCatalogFinal = isOts ? fileNameCatalog : fileNameCatalog.substring(1);
                urlProductCatalog = getUrlFromRboxCloud(ValidPathUtils.concatToValidURL(fileNameCatalogFinal, "productcatalog.xml"));
            } catch (MalformedURLException | URISyntaxException e2) {
                throw new ToolboxException("toolbox.technical.error");
            }
        } else {
            // Direct profile: the catalog directory is joined onto the configured R-Box URL, with
            // a null URL treated as "", and then the catalog file name is appended.
            String path;
            if (pathToFileCatalog.equalsIgnoreCase(this.getConfig().getProperty("rbox.environment.repository.ots"))) {
                path = pathToFileCatalog;
            } else {
                path = getBuildPath(pathToFileCatalog);
            }
            String rboxURL = settingsService.getRBoxUrl();
            String urlRboxGet1 = ValidPathUtils.concatToValidURL(rboxURL == null ? "" : rboxURL.trim(), path.trim());
            urlProductCatalog = ValidPathUtils.concatToValidURL(urlRboxGet1, "productcatalog.xml");
        }
        return urlProductCatalog;
    }

    /**
     * Strips the file name and its parent directory, keeping a trailing separator:
     * "/a/b/c/file.zip" has parent "/a/b/c" and name element 2 "c", so "/a/b/" is returned. The
     * path needs at least two name elements, or getName gets a negative index and throws.
     * Backslashes are turned into "/" so Windows paths also produce URL segments.
     */
    private String getBuildPath(String pathToFileCatalog) {
        Path pathOri = Paths.get(pathToFileCatalog);

        String pathParent = pathOri.getParent().toString();
        String subDirecory = pathOri.getName(pathOri.getNameCount() - 2).toString();
        String path = pathParent.substring(0, pathParent.length() - subDirecory.length());
        path = path.replace("\\", "/");
        return path;
    }

    /**
     * {@inheritDoc}
     *
     * @throws ToolboxException
     */
    @Override
    public Catalog getProductCatalog(String pathToFileCatalog) throws ToolboxException {
        Catalog catalog = null;
        // A blank path returns null without any request.
        if (StringUtils.isNotBlank(pathToFileCatalog)) {
            logger.info("get product catalog from rbox pathToFileCatalog : {}", pathToFileCatalog);
            String urlRboxGet = buildUrlGetProducCatalog(pathToFileCatalog);
            logger.info("get product catalog from rbox url : {}", urlRboxGet);
            HttpClientBuilder httpClientBuilder = HttpClientBuilder.create();
            final HttpGet httpGet = new HttpGet(urlRboxGet);
            if (isProfileDtbCloud() || RboxUtils.useProxy(urlRboxGet)) {
                setupRequestViaProxy(httpGet, httpClientBuilder);
            }
            try (CloseableHttpClient httpClient = httpClientBuilder.build();
                 CloseableHttpResponse response = httpClient.execute(httpGet)) {

                logger.info("get product catalog from rbox url : {} :: statut code {} ", urlRboxGet, response.getStatusLine().getStatusCode());
                // Any status other than 200 leaves the catalog null without an exception, which
                // getChecksumFromProductCatalog then reports as a missing checksum.
                if (response.getStatusLine().getStatusCode() == 200) {
                    // A new JAXBContext is created on each call and unmarshals the response stream
                    // directly into Catalog.
                    JAXBContext jaxbContext = JAXBContext.newInstance(Catalog.class);

                    // Create Unmarshaller
                    Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();
                    catalog = (Catalog) jaxbUnmarshaller.unmarshal(response.getEntity().getContent());
                }
            } catch (IOException | JAXBException e) {
                logger.error("Error donwload  product catalog : {}", e);
                String descriptionLog = "Error donwload product catalog :" + e.getMessage();
                this.sendLogbackEnd(LogTypeEnum.ERROR, descriptionLog, TbxLogEventTypeEnum.DOWNLOAD_PROCESS, "toolbox.technical.exception", TbxComTagEnum.TBX_RBOX, "RboxServiceImpl.getProductCatalog");
                throw new ToolboxException("toolbox.technical.error");
            }
        }
        return catalog;
    }


    /**
     * {@inheritDoc}
     *
     * @throws ToolboxException
     */
    @Override
    public long getFileSizeWithoutDownload(String urlFile) throws ToolboxException {
        long size = 0;
        String rboxUrl = settingsService.getRBoxUrl();
        // A blank file path, or a direct profile with no R-Box URL configured, returns 0 without
        // any request.
        if (StringUtils.isNotBlank(urlFile) && (StringUtils.isNotBlank(rboxUrl) || isProfileDtbCloud())) {
            String fullUrl = null;
            if (isProfileDtbCloud()) {
                fullUrl = getUrlFromRboxCloud(urlFile);
            } else {
                fullUrl = ValidPathUtils.concatToValidURL(rboxUrl, urlFile);
            }

            logger.info("Url to get size of file : {}", fullUrl);
            HttpClientBuilder httpClientBuilder = HttpClientBuilder.create();

            final HttpHead httpHead = new HttpHead(fullUrl);

            if (isProfileDtbCloud() || RboxUtils.useProxy(fullUrl)) {
                setupRequestViaProxy(httpHead, httpClientBuilder);
            }

            try (CloseableHttpClient httpClient = httpClientBuilder.build()) {
                HttpResponse response = httpClient.execute(httpHead);
                logger.info("Url to get size of file : {} :: statut code {} ", fullUrl, response.getStatusLine().getStatusCode());
                // A 200 answer gives the Content-Length value; 404 maps to the "no update" key and
                // any other status to the technical error key.
                if (response.getStatusLine().getStatusCode() == 200) {
                    Header headerContentLength = response.getFirstHeader("content-length");
                    size = Long.parseLong(headerContentLength.getValue());
                } else if (response.getStatusLine().getStatusCode() == 404) {
                    // These ToolboxExceptions are not IOExceptions, so they pass the catch below
                    // unchanged, while the client is still closed by try-with-resources.
                    throw new ToolboxException("screen.updateslist.ots.noupdate");
                } else {
                    throw new ToolboxException("toolbox.technical.error");
                }
            } catch (IOException e) {
                logger.error("Error to get size of file  : {}", e);
                throw new ToolboxException("toolbox.technical.error");
            }
        }
        return size;
    }

    /**
     * {@inheritDoc}
     *
     * @throws ToolboxException
     */
    @Override
    public String getUrlFromRboxCloud(String rboxFilePath) throws ToolboxException {

        HttpClientBuilder httpClientBuilder = HttpClientBuilder.create();
        // The POST goes to the configured APIGEE URL with the configured API key and the current
        // IdP access token from Context as a Bearer token.
        final HttpPost httpPost = new HttpPost(this.getConfig().getProperty("r2d2.apigee.api.url"));
        httpPost.addHeader("Content-Type", ContentType.APPLICATION_JSON.toString());
        httpPost.addHeader("apiKey", this.getConfig().getProperty("r2d2.apigee.api.key"));
        httpPost.addHeader("Authorization", "Bearer " + Context.getInstance().currentTokenIdp().getIdpAccessToken());

        JSONObject json = new JSONObject();

        // Everything up to the first "r2d2-drl-ope/" is removed, e.g. "x/r2d2-drl-ope/ivi/a.zip"
        // becomes "ivi/a.zip"; if the marker appears again, text after that second occurrence is
        // also lost.
        if (rboxFilePath.contains("r2d2-drl-ope/")) {
            rboxFilePath = rboxFilePath.split("r2d2-drl-ope/")[1];
        }
        // The body carries one path as a plain string, e.g. {"fileNames":"ivi/a.zip"}.
        json.put(FILENAMES, rboxFilePath);
        try {
            logger.info("[getUrlfromRboxCloud ] Appel à APIGEE  url - body : {}", this.getConfig().getProperty("r2d2.apigee.api.url") + " - " + rboxFilePath);
            final StringEntity entity = new StringEntity(json.toString(), ContentType.APPLICATION_JSON);
            httpPost.setEntity(entity);
            // This request always uses the proxy, whatever the profile or URL.
            setupRequestViaProxy(httpPost, httpClientBuilder);

            try (CloseableHttpClient httpClient = httpClientBuilder.build()) {
                HttpResponse response = httpClient.execute(httpPost);
                // The HTTP status is not examined; the body is parsed in all cases, and an error
                // body is recognised only by its JSON content.
                String responseEntity = EntityUtils.toString(response.getEntity());

                return getDecodedUrlFromResponse(responseEntity);
            }

        } catch (IOException | JSONException e) {
            String descriptionLog = "[getUrlfromRboxCloud ] erreur lors de l'appel à APIGEE :" + e.getMessage();
            logger.error("[getUrlfromRboxCloud ] erreur lors de l'appel à APIGEE  : {}", e);
            this.sendLogbackEnd(LogTypeEnum.ERROR, descriptionLog, TbxLogEventTypeEnum.DOWNLOAD_PROCESS, "toolbox.technical.exception", TbxComTagEnum.TBX_RBOX, "RboxServiceImpl.getUrlFromRboxCloud");
            throw new ToolboxException("toolbox.technical.error");
        }
    }

    /**
     * @param responseEntity JSON body returned by APIGEE
     * @return decoded url from getmatadatas response
     * @throws ToolboxException
     */
    private String getDecodedUrlFromResponse(String responseEntity) throws ToolboxException {
        JSONObject jsonResponse = new JSONObject(responseEntity);
        // A body without the urls key is treated as an error; only the message of the first entry
        // in the errors array is logged.
        if (!jsonResponse.has(RboxJsonKeys.URLS_KEY.getValue())) {

            JSONArray errors = (JSONArray) jsonResponse.get(RboxJsonKeys.ERRORS_KEY.getValue());
            String error = ((JSONObject) errors.get(0)).getString(RboxJsonKeys.ERROR_MESSAGE_KEY.getValue());
            logger.error("[getDecodedUrlFromResponse ] erreur lors du traitement de la reponse de l'APIGEE  : {}", error);

            throw new ToolboxException("toolbox.technical.error");
        }
        // Only the first element of the urls array is used, even when several URLs are returned.
        JSONArray urls = (JSONArray) jsonResponse.get(RboxJsonKeys.URLS_KEY.getValue());

        // An entry without a url field carries a message instead, which is logged before the
        // technical error is thrown.
        if (!((JSONObject) urls.get(0)).has(RboxJsonKeys.URL_KEY.getValue())) {
            String error = ((JSONObject) urls.get(0)).getString(RboxJsonKeys.MESSAGE_KEY.getValue());
            logger.error("[getDecodedUrlFromResponse ] erreur lors du traitement de la reponse de l'APIGEE  : {}", error);
            throw new ToolboxException("toolbox.technical.error");
        }

        String url = ((JSONObject) urls.get(0)).getString(RboxJsonKeys.URL_KEY.getValue());
        return decodeUrl(url);
    }

    private String decodeUrl(String url) {
        // Uses the standard Base64 alphabet, not the URL-safe one; input that is not valid Base64
        // throws IllegalArgumentException.
        byte[] urlDecoded = Base64.getDecoder().decode(url);
        // The decoded bytes are turned into text with the platform default charset.
        return new String(urlDecoded);
    }

}
