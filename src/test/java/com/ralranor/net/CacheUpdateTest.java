package com.ralranor.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralranor.server.UpdateServer;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The patch updater against the update server stand-in on a loopback port. */
class CacheUpdateTest {

    @TempDir
    Path served;

    /**
     * This is the real cache folder, not a temporary one, so cleanUp deletes each file the tests
     * write there.
     */
    private final Path cache = Path.of(CacheUpdateManager.CACHE_DIR);
    private UpdateServer server;

    @AfterEach
    void cleanUp() throws IOException {
        if (server != null) server.close();
        // The property is JVM-wide. Pointing it at a loopback port where no server from these
        // tests listens keeps a later test away from the closed server's port.
        System.setProperty("ralranor.updates", "http://127.0.0.1:9");
        // The file inside sprites is listed before sprites itself, because deleteIfExists throws
        // on a folder that is not empty.
        for (String name : new String[] {"patches-manifest.json", "sprites/a.dat", "b.dat", "sprites"}) {
            Files.deleteIfExists(cache.resolve(name));
        }
    }

    @Test
    void downloadsNewerCacheThenFindsItUpToDate() throws Exception {
        // With no version in the manifest, the whole cache comes from combined-<latest>.zip.
        serve("1.0.0", "[]");
        zip("patches/combined-1.0.0.zip", "sprites/a.dat", "v1");
        // An empty manifest, as an interrupted write leaves it, counts as a fresh install.
        Files.createDirectories(cache);
        Files.writeString(cache.resolve("patches-manifest.json"), "");
        assertTrue(new CacheUpdateManager(null).checkAndUpdateCache());
        assertEquals("v1", Files.readString(cache.resolve("sprites/a.dat")));
        assertTrue(Files.readString(cache.resolve("patches-manifest.json")).contains("\"version\":\"1.0.0\""));

        // Only the patches after 1.0.0 are fetched (there is no 1.zip), oldest first.
        serve("1.2.0", "[{\"id\":3,\"version\":\"1.2.0\"},{\"id\":1,\"version\":\"1.0.0\"},{\"id\":2,\"version\":\"1.1.0\"}]");
        // The patch list is not sorted. 3.zip must be applied after 2.zip, or a.dat would read v2.
        zip("patches/2.zip", "sprites/a.dat", "v2", "b.dat", "b");
        zip("patches/3.zip", "sprites/a.dat", "v3");
        assertTrue(new CacheUpdateManager(null).checkAndUpdateCache());
        assertEquals("v3", Files.readString(cache.resolve("sprites/a.dat")));
        assertEquals("b", Files.readString(cache.resolve("b.dat")));
        assertTrue(Files.readString(cache.resolve("patches-manifest.json")).contains("\"version\":\"1.2.0\""));

        // Up to date: no download is asked for (the zips are gone, so one would fail).
        Files.move(served.resolve("patches"), served.resolve("gone"));
        assertTrue(new CacheUpdateManager(null).checkAndUpdateCache());
    }

    @Test
    void mainExitStatusTellsWhetherTheUpdateWorked(@TempDir Path home) throws Exception {
        serve("1.0.0", "[]");
        zip("patches/combined-1.0.0.zip", "sprites/a.dat", "v1");
        // The child keeps its cache under home/.aragon-cache, apart from the test JVM's cache
        // folder.
        assertEquals(0, runMain(home));
        assertEquals("v1", Files.readString(home.resolve(".aragon-cache/sprites/a.dat")));
        // The property still names the closed server's port, so the second run cannot reach it and
        // must exit non-zero. Setting the field to null stops cleanUp from closing the server
        // again.
        server.close();
        server = null;
        assertNotEquals(0, runMain(home));
    }

    /** Runs the updater's own main in a child JVM with its home in {@code home}. */
    private int runMain(Path home) throws Exception {
        // The child uses the same JDK and classpath as the test. user.home and the updates address
        // reach the separate JVM only as -D system properties.
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-cp", System.getProperty("java.class.path"), "-Duser.home=" + home,
                "-Dralranor.updates=" + System.getProperty("ralranor.updates"),
                "com.ralranor.net.CacheUpdateManager").inheritIO().start();
        // Blocks until the child exits, and its exit code is the result.
        return p.waitFor();
    }

    /** Starts the stand-in (once) and sets the latest version it announces. */
    private void serve(String latest, String patches) throws IOException {
        Path json = served.resolve("api/cache/patches/latest");
        Files.createDirectories(json.getParent());
        // Rewritten on each call. The second call relies on the already running server serving
        // what this file holds when it is requested.
        Files.writeString(json, "{\"latest_version\":\"" + latest + "\",\"patches\":" + patches + "}");
        if (server == null) {
            // Port 0 lets the system pick a free port, and getPort reports the one that was bound.
            server = new UpdateServer(served, 0);
            server.start();
            System.setProperty("ralranor.updates", "http://127.0.0.1:" + server.getPort());
        }
    }

    /** Writes a served zip of (entry name, text) pairs. */
    private void zip(String zipName, String... entries) throws IOException {
        Path zip = served.resolve(zipName);
        Files.createDirectories(zip.getParent());
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip))) {
            // Entries alternate name and text, so an odd count throws on the missing text.
            for (int i = 0; i < entries.length; i += 2) {
                out.putNextEntry(new ZipEntry(entries[i]));
                out.write(entries[i + 1].getBytes());
            }
        }
    }
}
