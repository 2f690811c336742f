/*
 * Builds a private copy of the sample content for one test. stubs/content is copied into a new
 * temporary folder, and the given flags are merged into its application.json. The copy is served
 * by a ContentServer on a port it picks at start. The server, services, share and payment
 * addresses in Project are then pointed at that server. Tests build it in setUp, before launching
 * the app, and call stop in tearDown.
 */
package com.brisalio.acoustiguidemobile.activity;

import com.brisalio.autour.Project;

import contentserver.ContentServer;

import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.stream.Stream;

/**
 * A copy of the sample content with some server flags changed, served by the content stand-in on
 * a free port that the app's settings point at.
 */
final class SampleCopy {
    final Path folder;
    final ContentServer server;

    SampleCopy(Map<String, Object> applicationFlags) throws Exception {
        folder = Files.createTempDirectory("sample");
        server = new ContentServer(folder.toFile());
        // Port 0 lets the server take any free port; getPort then gives the one it took.
        server.start(0);
        String address = "127.0.0.1:" + server.getPort();
        // Resolved against the working directory of the test run.
        Path source = Paths.get("stubs/content");
        try (Stream<Path> files = Files.walk(source)) {
            // Files.walk lists a directory before its contents, so createDirectories runs before
            // any copy into it. The source root relativizes to an empty path and maps to the
            // folder itself. Example: stubs/content/bundles/core/x.json goes to
            // folder/bundles/core/x.json.
            for (Path file : (Iterable<Path>) files::iterator) {
                Path target = folder.resolve(source.relativize(file).toString());
                if (Files.isDirectory(file))
                    Files.createDirectories(target);
                else
                    Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING);
            }
        }
        JSONObject application = new JSONObject(new String(Files.readAllBytes(folder.resolve("application.json")), StandardCharsets.UTF_8));
        // Each flag adds or overwrites a top-level key, e.g. "rental" becomes true.
        for (Map.Entry<String, Object> flag : applicationFlags.entrySet())
            application.put(flag.getKey(), flag.getValue());
        write(folder.resolve("application.json"), application.toString());
        Project.SERVER_ADDRESS = Project.SERVICES_URL_BASE = Project.SHARE_URL_BASE = "http://" + address;
        Project.PAYMENT_URL_BASE = Project.SERVER_ADDRESS + "/payment";
    }

    /** Adds a file model to the core bundle, its bytes copied from a file of the sample. */
    void addFile(long id, String name, String copyOf) throws Exception {
        Path core = folder.resolve("bundles/core");
        // Without REPLACE_EXISTING, this copy throws if a file of that name is already there.
        Files.copy(core.resolve("files/" + copyOf), core.resolve("files/" + name));
        // Written as <id>-file.json, e.g. 250-file.json: a mandatory image/png file at version 1,
        // with no content language.
        write(core.resolve(id + "-file.json"), new JSONObject().put("id", id).put("version_id", 1).put("type", "file")
                .put("name", name).put("tags", "").put("content_language", "").put("content_type", "image/png")
                .put("mandatory", true).toString());
    }

    static void write(Path file, String text) throws Exception {
        // Files.write with no options creates the file, or truncates it if it exists.
        Files.write(file, text.getBytes(StandardCharsets.UTF_8));
    }

    void stop() {
        server.stop();
    }
}
