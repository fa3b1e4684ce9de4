/*
 * A stand-in for the report server, for trying and testing the client. It renders nothing: a
 * document is the posted template's bytes unchanged, and the tags are the ${name} marks found in
 * the template read as UTF-8 text. Jobs are kept in memory, and no license key is accepted.
 */
package DraleTix.Stubs;

import DraleTix.Model.Document;
import DraleTix.Model.DocumentMeta;
import DraleTix.Model.Metrics;
import DraleTix.Model.ServiceError;
import DraleTix.Model.TagTree;
import DraleTix.Model.Template;
import DraleTix.Model.VersionInfo;
import DraleTix.VersionNumbers;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A stand-in for the report server's REST API under v2/, for trying and testing the client.
 */
public class ReportServer implements HttpHandler {
    private static final Pattern TAG = Pattern.compile("\\$\\{([^}]+)}");
    private final XmlMapper xmlMapper = new XmlMapper();
    /** The posted templates, under "{route}/{guid}". */
    private final Map<String, Template> jobs = new ConcurrentHashMap<>();

    private ReportServer() {
        xmlMapper.configure(MapperFeature.ACCEPT_CASE_INSENSITIVE_PROPERTIES, true);
        xmlMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }

    /**
     * Starts the stand-in on localhost
     * @param port the port to listen on, 0 for a free one
     * @return the running server, whose address gives the port
     * @throws IOException if the port can't be had
     */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/v2/", new ReportServer());
        server.start();
        return server;
    }

    /**
     * Starts the stand-in on the port in args[0], 8080 by default
     * @param args the port
     * @throws IOException if the port can't be had
     */
    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Report server stand-in listening on http://localhost:" + server.getAddress().getPort());
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            // the path after "/v2/": {route}[/{guid}[/status|/meta|/file]]
            String[] path = exchange.getRequestURI().getPath().substring(4).split("/");
            String method = exchange.getRequestMethod();
            if (exchange.getRequestHeaders().containsKey("X-WINDWARD-LICENSE")) {
                sendError(exchange, 401, "LicenseException", "the stand-in accepts no license key");
            } else if (path[0].equals("version")) {
                VersionInfo version = new VersionInfo();
                version.setEngineVersion(VersionNumbers.VERSION_STR);
                version.setServiceVersion(VersionNumbers.REST_API_VERSION);
                send(exchange, 200, version);
            } else if (method.equals("POST")) {
                Template template = xmlMapper.readValue(exchange.getRequestBody(), Template.class);
                if (template.getData() == null) {
                    sendError(exchange, 400, "TemplateException", "the template has no data");
                } else {
                    String guid = UUID.randomUUID().toString();
                    jobs.put(path[0] + "/" + guid, template);
                    send(exchange, 200, result(path[0], guid, template));
                }
            } else {
                Template template = method.equals("DELETE") ? jobs.remove(path[0] + "/" + path[1]) : jobs.get(path[0] + "/" + path[1]);
                if (template == null)
                    sendError(exchange, 404, "NotFoundException", "no " + path[0] + " has the guid " + path[1]);
                else if (method.equals("DELETE"))
                    send(exchange, 200, null);
                else if (path.length == 2)
                    send(exchange, 200, result(path[0], path[1], template));
                else if (path[2].equals("status"))
                    send(exchange, 200, null);
                else if (path[2].equals("file"))
                    send(exchange, 200, template.getData());
                else {
                    DocumentMeta meta = new DocumentMeta();
                    meta.setGuid(path[1]);
                    meta.setTag(template.getTag());
                    meta.setTags(tags(template));
                    send(exchange, 200, meta);
                }
            }
        } catch (Exception e) {
            sendError(exchange, 500, e.getClass().getSimpleName(), String.valueOf(e.getMessage()));
        }
    }

    /** The job's object for a route, holding the guid, the template's tag and the result. */
    private Object result(String route, String guid, Template template) {
        if (route.equals("document")) {
            Document document = new Document();
            document.setGuid(guid);
            document.setTag(template.getTag());
            document.setData(template.getData());
            return document;
        } else if (route.equals("metrics")) {
            Metrics metrics = new Metrics();
            metrics.setGuid(guid);
            metrics.setTag(template.getTag());
            metrics.setTags(tags(template));
            return metrics;
        }
        StringBuilder xml = new StringBuilder("<tags>");
        for (String name : tags(template))
            xml.append("<tag>").append(name.replace("&", "&amp;").replace("<", "&lt;")).append("</tag>");
        TagTree tagTree = new TagTree();
        tagTree.setGuid(guid);
        tagTree.setTag(template.getTag());
        tagTree.setXml(xml.append("</tags>").toString());
        return tagTree;
    }

    /** The distinct ${name} tags of the template, in order of first appearance. */
    private static List<String> tags(Template template) {
        List<String> names = new ArrayList<>();
        Matcher matcher = TAG.matcher(new String(template.getData(), StandardCharsets.UTF_8));
        while (matcher.find())
            if (!names.contains(matcher.group(1)))
                names.add(matcher.group(1));
        return names;
    }

    private void sendError(HttpExchange exchange, int code, String type, String message) throws IOException {
        ServiceError error = new ServiceError();
        error.setType(type);
        error.setMessage(message);
        send(exchange, code, error);
    }

    /** Sends a body of bytes as they are, another object as XML, or none for null. */
    private void send(HttpExchange exchange, int code, Object body) throws IOException {
        byte[] bytes = body == null ? new byte[0] : body instanceof byte[] ? (byte[]) body : xmlMapper.writeValueAsBytes(body);
        exchange.getResponseHeaders().set("Content-Type", body instanceof byte[] ? "application/octet-stream" : "application/xml");
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
