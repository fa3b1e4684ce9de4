/*
 * Walks through every client job once against the server named in args[0], using the template file
 * in args[1] and, if given, the license in args[2]. It prints both sets of versions, then runs the
 * document job through status, fetch, metadata, file download and delete. Finally it posts, reads
 * and deletes a metrics job and a tag-tree job. A failure reading the template file, or an
 * IOException from the client, escapes main uncaught.
 */
package DraleTix;

import DraleTix.Api.ApiException;
import DraleTix.Api.ServerException;
import DraleTix.Api.WindwardClient;
import DraleTix.Model.Document;
import DraleTix.Model.Metrics;
import DraleTix.Model.TagTree;
import DraleTix.Model.Template;
import DraleTix.Model.VersionInfo;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

/**
 * A short example of the client's jobs, run against a report server.
 */
public class Example {

    /**
     * Runs each job once and prints what the server answers
     *
     * @param args the server URL, a template file and, optionally, a license key
     * @throws IOException if the template can't be read or the server can't be reached
     */
    public static void main(String[] args) throws IOException {
        WindwardClient client = new WindwardClient(args[0]);
        // The license is set before any call, so it already applies to the version request.
        if (args.length > 2)
            client.setLicense(args[2]);
        Template template = new Template();
        template.setData(Files.readAllBytes(Paths.get(args[1])));
        template.setOutputFormat("pdf");
        template.setTag("example");

        try {
            VersionInfo version = client.getVersion();
            System.out.printf("server: engine %s, API %s; client made for engine %s, API %s%n", version.getEngineVersion(),
                    version.getServiceVersion(), VersionNumbers.VERSION_STR, VersionNumbers.REST_API_VERSION);

            String guid = client.postDocument(template).getGuid();
            System.out.println("document status: " + client.getDocumentStatus(guid));
            Document document = client.getDocument(guid);
            System.out.printf("document: tag %s, %d bytes, errors %s%n", document.getTag(), document.getData().length, document.getErrors());
            System.out.println("document tags: " + client.getDocumentMeta(guid).getTags());
            try (InputStream file = client.getDocumentFile(guid)) {
                // The file is saved next to the template with .out appended, replacing the output
                // of an earlier run.
                Files.copy(file, Paths.get(args[1] + ".out"), StandardCopyOption.REPLACE_EXISTING);
            }
            System.out.println("saved " + args[1] + ".out; delete: " + client.deleteDocument(guid));

            // Fetches by the guid that the post returned; the fetched object then supplies that
            // guid for its own delete.
            Metrics metrics = client.getMetrics(client.postMetrics(template).getGuid());
            System.out.println("metrics tags: " + metrics.getTags() + "; delete: " + client.deleteMetrics(metrics.getGuid()));

            TagTree tagTree = client.getTagTree(client.postTagTree(template).getGuid());
            System.out.println("tag tree: " + tagTree.getXml() + "; delete: " + client.deleteTagTree(tagTree.getGuid()));
        } catch (ServerException e) {
            System.out.printf("server error %d: %s: %s%n", e.getHttpStatusCode(), e.getType(), e.getMessage());
        } catch (ApiException e) {
            System.out.printf("error %d: %s%n", e.getHttpStatusCode(), e.getMessage());
        }
    }
}
