package DraleTix.Api;

import DraleTix.Model.Document;
import DraleTix.Model.DocumentMeta;
import DraleTix.Model.Metrics;
import DraleTix.Model.ServiceError;
import DraleTix.Model.TagTree;
import DraleTix.Model.Template;
import DraleTix.Model.VersionInfo;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Wraps REST server API calls.
 */
public class WindwardClient {
    private CreateConnection connectionFactory;
    private String licenseKey;
    private String url;
    private static Logger log = LogManager.getLogger(WindwardClient.class);


    /**
     * Constructor
     *
     * @param urlHost is the host in the form "http://localhost:5000"
     */
    public WindwardClient(String urlHost) {
        connectionFactory = new SimpleCreateConnection(urlHost);
    }

    /**
     * Interface to create HttpURLConnection
     *
     * If you use the WindwardClient(String urlHost), this interface is implemented for you.
     * However, if you need to do some finangaling to make the connection, say you need to
     * add "?code=xxxxxxx" to the url, then you'll have to create your own version of this intercase.
     */
    public interface CreateConnection{
        /**
         * The path is relative with no leading slash, for example "v2/document/{guid}/status". The
         * returned connection must not be connected yet, because the request method and headers
         * are set after it is returned.
         */
        HttpURLConnection getConnection(String path) throws IOException;
        /**
         * WindwardClient never calls close(). Whoever creates the factory is responsible for it.
         */
        void close();
    }

    /**
     * Constructor
     *
     * @param connection provides important parts of the url, and may implement authorization
     */
    public WindwardClient(CreateConnection connection) {
        // The license key stays null until setLicense is called, so until then requests carry no
        // license header.
        connectionFactory = connection;
    }

    /**
     * Returns the license key sent to the server
     */
    public String getLicense() {
        return licenseKey;
    }

    /**
     * Send these parameters to the server
     *
     * @param licenseKey uniquely identifies your user
     */
    public void setLicense(String licenseKey) {
        this.licenseKey = licenseKey;
    }

    // *** Document Endpoints ***

    /**
     * Post a document to the server
     *
     * @param template that describes the document
     * @throws IOException if are unable to communicate with the server
     * @throws ApiException if called with bad data
     */
    public Document postDocument(Template template) throws IOException, ApiException {
        // Posts to "v2/document" and returns the server's reply, whose guid is used for the
        // status, get and delete calls.
        Document document = postJob("Document", "document", template, Document.class);
        if (log.isDebugEnabled())
            log.debug(String.format("postDocument(Guid=%s, Tag=%s) complete" , document.getGuid(), document.getTag()));

        return document;
    }

    /**
     * Get the status on a previous post of a document
     *
     * @param guid is the id of the document that was returned on a post of the document
     * @return the HTTP status code received
     * @throws IOException if we are unable to communicate with the server
     */
    public int getDocumentStatus(String guid) throws IOException {
        return getJobStatus("Document", "document", guid);
    }

    /**
     * Get a document from the server
     * @param guid is the id of the document that was returned on a post of the document
     * @return a Document object
     * @throws IOException if we are unable to communicate with the server
     * @throws ApiException if called with bad data (for example an unknown guid)
     */
    public Document getDocument(String guid) throws IOException, ApiException {
        Document document = Document.convertNullToEmptyList(getJob("Document", "document", guid, Document.class));
        if (log.isDebugEnabled()) {
            log.debug(String.format("getDocument(Guid=%s, Tag=%s) complete" , document.getGuid(), document.getTag()));
        }

        return document;
    }

    /**
     * Get information about the document from the server
     * @param guid is the id of the document that was returned on a post of the document
     * @return a DocumentMeta object
     * @throws IOException if we are unable to communicate with the server
     * @throws ApiException if called with bad data (for example an unknown guid)
     */
    public DocumentMeta getDocumentMeta(String guid) throws IOException, ApiException {
        DocumentMeta documentMeta = DocumentMeta.convertNullToEmptyList(getJob("Meta", "meta", guid, DocumentMeta.class));
        if (log.isDebugEnabled()) {
            log.debug(String.format("getDocument(Guid=%s, Tag=%s) complete" , documentMeta.getGuid(), documentMeta.getTag()));
        }

        return documentMeta;
    }

    /**
     * Get the file for this Document from the server
     *
     * @param guid is the id of the document that was returned on a post of the document
     * @return a stream of the file bytes
     */
    public BufferedInputStream getDocumentFile(String guid) throws IOException, ApiException {

        // The connection comes from createGetRequest, so the license header and whatever the
        // factory set on it are sent with the file request.
        HttpURLConnection conn = createGetRequest("v2/document/" + guid + "/file");
        int BUFF_SIZE = 8192;

        try {

            // The caller owns this stream and must close it.
            return new BufferedInputStream(conn.getInputStream(), BUFF_SIZE);
        }

        catch (Exception e){
            throw e;
        }
    }

    /**
     * Remove the document from the server
     *
     * @param guid is the id of the document that was returned on a post of the document
     * @return the HTTP status code received
     * @throws IOException if we are unable to communicate with the server
     */
    public int deleteDocument(String guid) throws IOException {
        return deleteJob("Document", "document", guid);
    }

    // *** End Document Endpoints ***

    // *** Start Metrics Functions ************************************
    // ******************************************************************

    /**
     * Post a metrics request to the server
     *
     * @param template describes a template and data
     * @return the Metrics object returned by the server
     * @throws IOException if we are unable to communicate with the server
     * @throws ApiException if called with bad data
     */
    public Metrics postMetrics(Template template) throws IOException, ApiException {
        Metrics metrics = postJob("Metrics", "metrics", template, Metrics.class);
        if (log.isDebugEnabled()) {
            log.debug(String.format("postMetrics(Guid=%s, Tag=%s) complete" , metrics.getGuid(), metrics.getTag()));
        }

        return metrics;
    }

    /**
     * Get the status on a previous post of a Metrics
     *
     * @return the returned status code
     * @throws IOException if we are unable to communicate with the server
     */
    public int getMetricsStatus(String guid) throws IOException {
        return getJobStatus("Metrics", "metrics", guid );
    }

    /**
     * Get a Metrics from the server
     *
     * @param guid is the id of the Metrics that was returned on a post of the Metrics
     * @return a Metrics object
     */
    public Metrics getMetrics(String guid) throws IOException, ApiException {
        Metrics metrics = Metrics.convertNullToEmptyList(getJob("Metrics", "metrics", guid, Metrics.class));
        if (log.isDebugEnabled()) {
            log.debug(String.format("getMetrics(Guid=%s, Tag=%s) complete" , metrics.getGuid(), metrics.getTag()));
        }

        return metrics;
    }

    /**
     * Remove the metrics from the server
     *
     * @param guid is the id of the metrics that was returned on a post of the metrics
     * @return the HTTP status code received
     * @throws IOException if we are unable to communicate with the server
     */
    public int deleteMetrics(String guid) throws IOException {
        return deleteJob("Metrics", "metrics", guid);
    }

    // *** End Metrics Functions ***************************************
    // ******************************************************************

    // *** Start TagTree Endpoints ***

    /**
     * Send a request to extract a tag tree to the server
     *
     * @param template describes a template and data
     * @return a TagTree object
     * @throws IOException if we are unable to communicate with the server
     * @throws ApiException if called with bad data
     */
        public TagTree postTagTree(Template template) throws IOException, ApiException {
        TagTree tagtree = postJob("TagTree", "tagtree", template, TagTree.class);
        if (log.isDebugEnabled()) {
            log.debug(String.format("postTagTree(Guid=%s, Tag=%s) complete" , tagtree.getGuid(), tagtree.getTag()));
        }

        return tagtree;
    }

    /**
     * Get the status on a previous post of a TagTree
     *
     * @param guid is the id of the TagTree that was returned on a post of the TagTree
     * @return the returned status code
     * @throws IOException if we are unable to communicate with the server
     */
    public int getTagTreeStatus(String guid) throws IOException {
        return getJobStatus("TagTree", "tagtree", guid);
    }

    /**
     * Get a TagTree from the server
     *
     * @param guid is the id of the TagTree that was returned on a post of the TagTree
     * @return a TagTree object
     * @throws IOException if we are unable to communicate with the server
     */
    public TagTree getTagTree(String guid) throws IOException, ApiException {
        TagTree tagtree = getJob("TagTree", "tagtree", guid, TagTree.class);
        if (log.isDebugEnabled()) {
            log.debug(String.format("getTagTree(Guid=%s, Tag=%s) complete" , tagtree.getGuid(), tagtree.getTag()));
        }

        return tagtree;
    }

    /**
     * Remove the TagTree from the server
     *
     * @param guid is the id of the TagTree that was returned on a post of the TagTree
     * @return the HTTP status code received
     * @throws IOException if we are unable to communicate with the server
     */
    public int deleteTagTree(String guid) throws IOException {
        return deleteJob("TagTree", "tagtree", guid);
    }

    // *** End TagTree Functions ***

    // *** Common functions ***

    /**
     * Send the template to the server
     *
     * @param templateDescription is the job name ("Document", "Metrics" or "TagTree") used in log and error messages
     * @param route is the url string that this object was to is sent.
     * @param template that describes the template and data to render
     * @param tClass is the return type
     *
     * @return the object of type tClass (Document, Metrics, Tagtree)
     * @throws IOException if unable to communicate with the server
     */
    private <T> T postJob(String templateDescription, String route, Template template, Class<T> tClass) throws IOException, ApiException{
        String errMsg;
        try {
            if (log.isDebugEnabled())
                log.debug(String.format("post%s(Tag=%s)" , templateDescription, template.getTag()));

            XmlMapper xmlMapper = new XmlMapper();
            // Null fields of the Template are left out of the XML instead of being sent as empty
            // elements.
            xmlMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);

            ByteArrayOutputStream streamTemplate = new ByteArrayOutputStream();
            xmlMapper.writeValue(streamTemplate, template);
            streamTemplate.flush();

            // The request method and headers are set before anything is written, because
            // HttpURLConnection rejects those changes once the connection is open.
            HttpURLConnection conn = createPostRequest(String.format("v2/%s", route));

            // The template is serialized into memory first so its exact byte count is known for
            // Content-Length before the body is written.
            int len = streamTemplate.size();
            conn.setRequestProperty("Content-Length", "" + len);
            conn.setDoOutput(true);
            conn.setDoInput(true);

            // HttpURLConnection hands back the same output stream on each call. Closing it ends
            // the request body, and that has to happen before getResponseCode is read.
            conn.getOutputStream().write(streamTemplate.toByteArray(), 0, len);
            conn.getOutputStream().close();

            int code = conn.getResponseCode();
            // Any status from 200 to 203 inclusive counts as success. Every other code, including
            // other 2xx codes, is turned into an exception built from the response body.
            if (code < 200 || 203 < code) {
                errMsg = String.format("post%s() returned statusCode=%d", templateDescription, code);
                throw createException(errMsg, code, conn);
            }

            // This setting is applied only after the request is serialized, so it affects only how
            // the response is parsed.
            xmlMapper.configure(MapperFeature.ACCEPT_CASE_INSENSITIVE_PROPERTIES, true);
            return xmlMapper.readValue(conn.getInputStream(), tClass);
        }

        catch (IOException e) {
            // IOExceptions are logged here with the tag and then rethrown unchanged.
            log.error(String.format("post%s(Tag=%s) threw exception %s", templateDescription, template.getTag(), e.getMessage()), e);
            throw e;
        }
    }

    /**
     * Get the status from a previous post for a job.
     *
     * @param templateDescription is the job name ("Document", "Metrics" or "TagTree") used in log messages
     * @param route is the url string that this object was to is sent.
     * @param guid is the id of the template that was returned on a post of the template
     *
     * @return an HTTP status code
     * @throws IOException if we are unable to communicate with the server
     */
    private int getJobStatus(String templateDescription, String route, String guid) throws IOException {
        try {
            HttpURLConnection conn = createGetRequest(String.format("v2/%s/%s/status", route, guid));

            if (log.isDebugEnabled())
                log.debug(String.format("get%sStatus(%s) returning %d", templateDescription, guid, conn.getResponseCode()));

            // The status code is returned as-is, and an error status is not thrown as an
            // exception. Only failures to communicate throw. The unread body is closed so the
            // connection can be reused.
            int code = conn.getResponseCode();
            InputStream body = code < 400 ? conn.getInputStream() : conn.getErrorStream();
            if (body != null)
                body.close();
            return code;
        }

        catch (IOException e) {
            log.error(String.format("get%sStatus(%s) threw exception %s", templateDescription, guid, e.getMessage()), e);
            throw e;
        }
    }

    /**
     * Get the result of a job that was posted previously
     *
     * @param templateDescription is the job name ("Document", "Meta", "Metrics" or "TagTree") used in log and error messages
     * @param route is the url string that this object was to is sent.
     * @param guid is the id of the template object that was returned when the data was kicked off for processing.
     *
     * @return an object of type tClass
     * @throws IOException if we are unable to communicate with the server
     */
    private <T> T getJob(String templateDescription, String route, String guid, Class<T> tClass) throws IOException, ApiException {

        HttpURLConnection conn;
        String errMsg;

        try {
            if (log.isDebugEnabled())
                log.debug(String.format("get%s(%s)", templateDescription, guid));

            // the meta route lives under the document
            if (route == "meta")
                conn = createGetRequest(String.format("v2/document/%s/%s", guid, route));
            else
                conn = createGetRequest(String.format("v2/%s/%s", route, guid));

            int code = conn.getResponseCode();
            // Only 200 is accepted here, which is stricter than postJob's 200 to 203 range.
            if (code != 200){
                errMsg = String.format("get%s() returned statusCode=%d", templateDescription, code);
                throw createException(errMsg, code, conn);
            }

            XmlMapper xmlMapper = new XmlMapper();
            xmlMapper.configure(MapperFeature.ACCEPT_CASE_INSENSITIVE_PROPERTIES, true);
            xmlMapper.configure(MapperFeature.ACCEPT_CASE_INSENSITIVE_ENUMS, true);
            // Element names, enum values and unknown elements are all handled leniently here, so
            // extra fields the server adds do not make parsing fail.
            xmlMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

            return xmlMapper.readValue(conn.getInputStream(), tClass);
        }

        catch (IOException e) {
            log.error(String.format("get%s(%s) threw exception %s", templateDescription, guid, e.getMessage()), e);
            throw e;
        }
    }

    /**
     * Delete a job that was sent to the server previously
     *
     * @param templateDescription is the job name ("Document", "Metrics" or "TagTree") used in log messages
     * @param route is the url string that this object was to is sent.
     * @param guid is the id of the template that was returned on a post of the template

     * @return an HTTP status code
     * @throws IOException if we are unable to communicate with the server
     */
    private int deleteJob(String templateDescription, String route, String guid) throws IOException {
        try {
            HttpURLConnection conn = createDeleteRequest(String.format("v2/%s/%s", route, guid));

            if (log.isDebugEnabled())
                log.debug(String.format("delete%s(%s) returning %d", templateDescription, guid, conn.getResponseCode()));

            // The unread body is closed so the connection can be reused.
            int code = conn.getResponseCode();
            InputStream body = code < 400 ? conn.getInputStream() : conn.getErrorStream();
            if (body != null)
                body.close();
            return code;
        }

        catch (IOException e) {
            log.error(String.format("delete%s(%s) threw exception %s", templateDescription, guid, e.getMessage()), e);
            throw e;
        }
    }

    public VersionInfo getVersion() throws IOException, ApiException {
        HttpURLConnection conn = createGetRequest("v2/version");
        // getResponseCode would connect on its own. The explicit connect simply makes the request
        // go out at this point.
        conn.connect();
        int code = conn.getResponseCode();
        if (code != 200){
            String errMsg = String.format("getVersion() returned statusCode=%d", code);
            throw createException(errMsg, code, conn);
        }

        XmlMapper xmlMapper = new XmlMapper();
        xmlMapper.configure(MapperFeature.ACCEPT_CASE_INSENSITIVE_PROPERTIES, true);

        return xmlMapper.readValue(conn.getInputStream(), VersionInfo.class);
    }

    private HttpURLConnection createPostRequest(String urlPath) throws IOException{
        return createRequest(urlPath, "POST");
    }

    private HttpURLConnection createGetRequest(String urlPath) throws IOException{
        return createRequest(urlPath, "GET");
    }

    private HttpURLConnection createDeleteRequest(String urlPath) throws IOException{
        return createRequest(urlPath, "DELETE");
    }

    private HttpURLConnection createRequest(String urlPath, String method) throws IOException {
        try {
            HttpURLConnection conn = connectionFactory.getConnection(urlPath);
            conn.setRequestMethod(method);
            conn.setRequestProperty("Content-Type", "application/xml");
            conn.setRequestProperty("Accept", "application/xml");
            // The license header is added only when a non-empty key has been set. With a null or
            // empty key the request goes out without it.
            if (null != licenseKey && licenseKey.length() > 0) {
                conn.setRequestProperty("X-WINDWARD-LICENSE", licenseKey);
            }

            return conn;
        }

        catch (IOException e){
            log.error(String.format("createRequest(%s, %s) threw exception %s", urlPath, method, e.getMessage()), e);
            throw e;
        }
    }

    /**
     * This returns the exception instead of throwing it, so callers write "throw
     * createException(...)". Any IOException while reading the body is swallowed and replaced by a
     * plain ApiException.
     */
    private ApiException createException(String message, int httpStatusCode, HttpURLConnection conn){
        try {
            //convert the response stream into a ServiceError, and if sucessful return as serviceEx;
            ObjectMapper objectMapper = new XmlMapper();
            ServiceError srvcErr = objectMapper.readValue(conn.getErrorStream() != null ? conn.getErrorStream() : conn.getInputStream(), ServiceError.class);
            if (null != srvcErr) {
                ServerException srvEx = new ServerException(srvcErr, httpStatusCode);
                log.warn(String.format("throwing ServerException %s", srvEx.getMessage()), srvEx);
                return srvEx;
            }
        }
        catch (IOException e){
            // the response is not a ServiceError, fall back to a generic ApiException
        }

        // For example: "postDocument() returned statusCode=500, HttpStatusCode=500".
        ApiException apiEx = new ApiException(message + ", HttpStatusCode=" + httpStatusCode, httpStatusCode);
        log.warn(String.format("throwing ApiException %s", apiEx.getMessage()), apiEx);
        return apiEx;
    }

    private static class SimpleCreateConnection implements CreateConnection{
        private String urlHost;

        public SimpleCreateConnection(String urlHost){
            if (!urlHost.endsWith("/"))
                urlHost += "/";
            this.urlHost = urlHost;
        }

        @Override
        public HttpURLConnection getConnection(String url) throws IOException {
            // openConnection does not connect yet, so createRequest can still set the method and
            // headers afterwards.
            return (HttpURLConnection)(new URL(urlHost + url).openConnection());
        }

        @Override
        public void close() {

        }
    }
}
