/*
 * Exercises each WindwardClient call end to end over HTTP against the local ReportServer. One
 * server starts on a free port before all tests and stops after them. Each test instance builds
 * its own client from the shared host URL, so the static setup must run before any instance
 * exists. The tests post LETTER and then check the status, fetch, delete and error paths. They
 * rely on the server handing the template bytes back unchanged and reporting its ${...} names as
 * tags.
 */
package DraleTix.Api;

import DraleTix.Model.Document;
import DraleTix.Model.Metrics;
import DraleTix.Model.TagTree;
import DraleTix.Model.Template;
import DraleTix.Model.VersionInfo;
import DraleTix.Stubs.ReportServer;
import DraleTix.VersionNumbers;

import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Runs each job of WindwardClient against the stand-in report server.
 */
class WindwardClientTest {
    /**
     * Repeats name so the tag checks prove that duplicates collapse: four marks give the three
     * entries name, order and date, in order of first appearance.
     */
    private static final byte[] LETTER = "Dear ${name}, your ${order} of ${date} for ${name}.".getBytes(StandardCharsets.UTF_8);
    private static HttpServer server;
    private static String host;
    private final WindwardClient client = new WindwardClient(host);

    @BeforeAll
    static void startServer() throws IOException {
        // Port 0 lets the system pick a free port, which is then read back from the bound address.
        server = ReportServer.start(0);
        host = "http://localhost:" + server.getAddress().getPort();
    }

    @AfterAll
    static void stopServer() {
        server.stop(0);
    }

    /**
     * Builds a pdf template; a null data array is passed below to provoke the server's 400 answer.
     */
    private static Template template(byte[] data, String tag) {
        Template template = new Template();
        template.setData(data);
        template.setOutputFormat("pdf");
        template.setTag(tag);
        return template;
    }

    @Test
    void generatesDocument() throws Exception {
        Document posted = client.postDocument(template(LETTER, "letter"));
        assertEquals("letter", posted.getTag());
        assertEquals(200, client.getDocumentStatus(posted.getGuid()));
        Document document = client.getDocument(posted.getGuid());
        assertEquals(posted.getGuid(), document.getGuid());
        assertEquals("letter", document.getTag());
        // ReportServer returns the template itself as the document, so the bytes must match LETTER
        // exactly.
        assertArrayEquals(LETTER, document.getData());
        assertEquals(Collections.emptyList(), document.getErrors());
    }

    @Test
    void readsDocumentMeta() throws Exception {
        String guid = client.postDocument(template(LETTER, "meta")).getGuid();
        assertEquals(Arrays.asList("name", "order", "date"), client.getDocumentMeta(guid).getTags());
    }

    @Test
    void readsDocumentFile() throws Exception {
        String guid = client.postDocument(template(LETTER, null)).getGuid();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = client.getDocumentFile(guid)) {
            // Reads one byte at a time until read returns -1 at the end of the stream;
            // try-with-resources closes the stream the client opened.
            for (int b = in.read(); b >= 0; b = in.read())
                bytes.write(b);
        }
        assertArrayEquals(LETTER, bytes.toByteArray());
    }

    @Test
    void deletesDocument() throws Exception {
        String guid = client.postDocument(template(LETTER, null)).getGuid();
        assertEquals(200, client.deleteDocument(guid));
        // After the delete, both the status call and a second delete give 404, so a repeated
        // delete does not report 200 again.
        assertEquals(404, client.getDocumentStatus(guid));
        assertEquals(404, client.deleteDocument(guid));
    }

    @Test
    void readsMetrics() throws Exception {
        Metrics posted = client.postMetrics(template(LETTER, "metrics"));
        assertEquals(200, client.getMetricsStatus(posted.getGuid()));
        Metrics metrics = client.getMetrics(posted.getGuid());
        assertEquals("metrics", metrics.getTag());
        assertEquals(Arrays.asList("name", "order", "date"), metrics.getTags());
        assertEquals(200, client.deleteMetrics(posted.getGuid()));
        assertEquals(404, client.getMetricsStatus(posted.getGuid()));
    }

    @Test
    void readsTagTree() throws Exception {
        TagTree posted = client.postTagTree(template(LETTER, "tree"));
        assertEquals(200, client.getTagTreeStatus(posted.getGuid()));
        TagTree tagTree = client.getTagTree(posted.getGuid());
        assertEquals("tree", tagTree.getTag());
        assertEquals("<tags><tag>name</tag><tag>order</tag><tag>date</tag></tags>", tagTree.getXml());
        assertEquals(200, client.deleteTagTree(posted.getGuid()));
        assertEquals(404, client.getTagTreeStatus(posted.getGuid()));
    }

    @Test
    void readsVersion() throws Exception {
        VersionInfo version = client.getVersion();
        assertEquals(VersionNumbers.VERSION_STR, version.getEngineVersion());
        assertEquals(VersionNumbers.REST_API_VERSION, version.getServiceVersion());
    }

    @Test
    void sendsLicenseWithEveryRequest() throws Exception {
        String guid = client.postDocument(template(LETTER, null)).getGuid();
        client.setLicense("some-key");
        // The test expects the key to travel with each request; ReportServer refuses any request
        // carrying the license header with 401 and the type LicenseException.
        ServerException refused = assertThrows(ServerException.class, () -> client.getDocument(guid));
        assertEquals(401, refused.getHttpStatusCode());
        assertEquals("LicenseException", refused.getType());
        // The raw file stream is expected to surface the refusal as an IOException rather than a
        // ServerException.
        assertThrows(IOException.class, () -> client.getDocumentFile(guid));
        // The test expects an empty key to stop the header being sent, since the following status
        // call must give 200.
        client.setLicense("");
        assertEquals(200, client.getDocumentStatus(guid));
    }

    @Test
    void usesCallersConnectionFactory() throws Exception {
        List<String> paths = new ArrayList<>();
        WindwardClient own = new WindwardClient(new WindwardClient.CreateConnection() {
            @Override
            public HttpURLConnection getConnection(String path) throws IOException {
                paths.add(path);
                // Each path arrives without a leading slash, so one is added between host and
                // path.
                return (HttpURLConnection) new URL(host + "/" + path).openConnection();
            }

            @Override
            public void close() {
            }
        });
        String guid = own.postDocument(template(LETTER, null)).getGuid();
        assertArrayEquals(LETTER, own.getDocument(guid).getData());
        assertEquals(Arrays.asList("v2/document", "v2/document/" + guid), paths);
    }

    @Test
    void reportsServerErrors() throws Exception {
        ServerException unknown = assertThrows(ServerException.class, () -> client.getDocument("no-such-guid"));
        assertEquals(404, unknown.getHttpStatusCode());
        assertEquals("NotFoundException", unknown.getType());
        assertTrue(unknown.getMessage().contains("no-such-guid"));

        // A template with null data is expected to be rejected with 400, and ReportServer stores
        // no job for it.
        ServerException noData = assertThrows(ServerException.class, () -> client.postMetrics(template(null, null)));
        assertEquals(400, noData.getHttpStatusCode());

        // a body that is no ServiceError gives a plain ApiException
        ApiException other = assertThrows(ApiException.class, () -> new WindwardClient(host + "/none").getVersion());
        assertFalse(other instanceof ServerException);
        assertEquals(404, other.getHttpStatusCode());
    }
}
