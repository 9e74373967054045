/*
 * Starts the host's bundles, the stand-in, the header bundle and the example in an embedded
 * framework on a free port, and checks each caching header job over HTTP.
 */
package com.welvera.osgi.fw.jaxrsconnector.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.Bundle;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

class ExampleIT {

    /**
     * One client sends every request of the test. The JDK client keeps no HTTP cache of its own,
     * so each conditional request carries only the headers that get adds.
     */
    private final HttpClient client = HttpClient.newHttpClient();

    private String base;

    @Test
    void servesCachingHeaders(@TempDir Path tmp) throws Exception {
        // The checked-in items are copied into the temporary root, so moving a node's time further
        // down leaves the source files untouched.
        Path items = Files.createDirectories(tmp.resolve("data/items"));
        for (File item : new File("data/items").listFiles()) {
            Files.copy(item.toPath(), items.resolve(item.getName()));
        }
        int port;
        // Port 0 lets the system pick a free port, and the socket is closed again so the HTTP
        // service can bind that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Map<String, String> config = new HashMap<>();
        // The bundle cache lives under the temporary folder, so every run installs the bundles
        // afresh.
        config.put("org.osgi.framework.storage", tmp.resolve("cache").toString());
        config.put("org.osgi.service.http.port", String.valueOf(port));
        config.put("org.apache.felix.http.host", "127.0.0.1");
        // The config tree service reads this through its bundle context as the folder that holds
        // the configurables.
        config.put("configtree.root", tmp.resolve("data").toString());
        Framework framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(config);
        framework.start();
        try {
            List<Bundle> bundles = new ArrayList<>();
            for (File jar : new File("target/bundles").listFiles()) {
                bundles.add(framework.getBundleContext().installBundle(jar.toURI().toString()));
            }
            // All bundles are installed before any is started, so each can resolve against the
            // others whatever order listFiles gives.
            for (Bundle bundle : bundles) {
                bundle.start();
            }
            // The trailing slash lets the empty path reach the collection method.
            base = "http://127.0.0.1:" + port + "/services/items/";
            // Besides waiting for startup, this gives the reference tag of node 1 without a
            // language.
            String eTag = waitForETag();

            HttpResponse<String> plain = get("plain");
            assertEquals("no-cache, no-store, must-revalidate", header(plain, "Cache-Control"));
            assertEquals("0", header(plain, "Expires"));
            assertEquals("no-cache", header(plain, "Pragma"));
            assertEquals("max-age=60", header(get("cached"), "Cache-Control"));

            // The paths 1, default and empty hit the id, default-node and collection methods. Each
            // must answer no-cache with a tag, then 304 with an empty body when that tag comes
            // back.
            for (String path : new String[] {"1", "default", ""}) {
                HttpResponse<String> response = get(path);
                assertEquals("no-cache", header(response, "Cache-Control"));
                assertNotNull(header(response, "ETag"));
                HttpResponse<String> notModified = get(path, "If-None-Match", header(response, "ETag"));
                assertEquals(304, notModified.statusCode());
                assertEquals("", notModified.body());
            }
            assertEquals(200, get("1", "If-None-Match", "\"other\"").statusCode());
            // An empty If-None-Match never matches.
            assertEquals(200, get("1", "If-None-Match", "").statusCode());
            // The language header joins the tag: a time of 1000 gives "1000" alone and "1000-fr"
            // with fr.
            assertNotEquals(eTag, header(get("1", "language", "fr"), "ETag"));

            // Moving node 1's time five seconds ahead must change its tag, so the old tag no
            // longer earns a 304.
            items.resolve("1").toFile().setLastModified(System.currentTimeMillis() + 5000);
            assertNotEquals(eTag, header(get("1"), "ETag"));
            assertEquals(200, get("1", "If-None-Match", eTag).statusCode());
        } finally {
            // This waits up to ten seconds for the bundles to stop before the temporary folder is
            // removed.
            framework.stop();
            framework.waitForStop(10000);
        }
    }

    private String waitForETag() throws Exception {
        // There are at most 120 tries half a second apart, about a minute for the bundles to start
        // and the port to open.
        for (int i = 0; i < 120; i++) {
            try {
                String eTag = header(get("1"), "ETag");
                if (eTag != null) {
                    return eTag;
                }
            } catch (IOException e) {
                // not listening yet
            }
            Thread.sleep(500);
        }
        throw new AssertionError("no ETag from " + base + "1");
    }

    /**
     * At most one extra header is sent: only the first name and value are used.
     */
    private HttpResponse<String> get(String path, String... header) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base + path));
        if (header.length > 0) {
            request.header(header[0], header[1]);
        }
        return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * This returns null when the header is absent, which waitForETag treats as not ready yet.
     */
    private static String header(HttpResponse<String> response, String name) {
        return response.headers().firstValue(name).orElse(null);
    }

}
