/*
 * Keeps a cache directory in the user's home folder in step with an update server. It reads the
 * version stored in a local JSON manifest and asks the server for the latest version. With no
 * usable local version it downloads one combined ZIP; otherwise it downloads each newer patch ZIP
 * in version order, unpacking each into the cache directory. The manifest is rewritten only after
 * every download and extraction has finished, so an interrupted run leaves the old version
 * recorded and the next run starts again from it. Progress and error text live in volatile fields
 * that the worker thread writes and Check's accessors read, and fail() turns network exceptions
 * into user-facing messages.
 */
package com.ralranor.net;

import com.ralranor.client.Client;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class CacheUpdateManager {

    /**
     * Base address for every request; the ralranor.updates system property overrides the default,
     * and endpoint paths that begin with a slash are appended to it directly.
     */
    private final String API_URL = System.getProperty("ralranor.updates", "https://updates.example");
    /**
     * The trailing slash matters because the manifest and temporary ZIP file names are
     * concatenated onto this path with no separator.
     */
    public static final String CACHE_DIR = System.getProperty("user.home") + "/.aragon-cache/";
    private static final String MANIFEST_FILE = CACHE_DIR + "patches-manifest.json";

    // Timeouts for the update server connections, in milliseconds.
    private static final int CONNECT_TIMEOUT_MS = 10_000;
    private static final int VERSION_READ_TIMEOUT_MS = 10_000;
    /**
     * These are read timeouts, which bound each wait for the next data rather than the whole
     * transfer, so a large download can run well past 30 seconds as long as bytes keep arriving.
     */
    private static final int DOWNLOAD_READ_TIMEOUT_MS = 30_000;

    private final Gson gson = new Gson();
    private final Client client;
    /**
     * The four state fields are volatile because the check thread writes them while another thread
     * polls them through Check.
     */
    private volatile String status = "Checking for cache updates...";
    /**
     * Always within 0 to 100, because update() clamps every value stored here.
     */
    private volatile int percent;
    /**
     * Stays null until something fails; once set, the catch in checkAndUpdateCache replaces it
     * only for a timeout, so the first specific reason is kept.
     */
    private volatile String lastError;
    /**
     * Set only by fail() for a SocketTimeoutException and never cleared, so each manager reports
     * at most one run.
     */
    private volatile boolean timedOut;

    public CacheUpdateManager(Client client) {
        this.client = client;
    }

    /**
     * Handle for the loading-screen check: {@link #startCheck()} kicks it off on a
     * background thread and returns immediately; its state can be polled while the
     * check runs.
     */
    public static final class Check {

        /**
         * Each handle builds its own manager, so the status, percent and error it exposes belong
         * to this one run and nothing is shared between checks.
         */
        private final CacheUpdateManager manager = new CacheUpdateManager(null);
        private final long startedAt = System.currentTimeMillis();
        private volatile boolean done;
        private volatile boolean succeeded;

        private Check() {
            // Throwable is caught so that done is still set after an unexpected error, which keeps
            // a poller from waiting forever; succeeded keeps its default false in that case.
            Thread thread = new Thread(() -> {
                try {
                    succeeded = manager.checkAndUpdateCache();
                } catch (Throwable t) {
                    t.printStackTrace();
                    manager.lastError = "Update check failed: " + t;
                } finally {
                    done = true;
                }
            }, "Cache update check");
            // As a daemon thread it does not keep the JVM alive, so the program can exit while the
            // check is still blocked on the network.
            thread.setDaemon(true);
            thread.start();
        }

        public boolean isDone() { return done; }

        /** Whether the cache is now up to date (freshly checked or updated). */
        public boolean succeeded() { return succeeded; }

        /**
         * Returns the generic text only when the run ended without recording a reason; read it
         * once isDone() is true.
         */
        public String error() {
            String e = manager.lastError;
            return e != null ? e : "The update check failed.";
        }

        /** True when the check failed because the update server took too long. */
        public boolean timedOut() { return manager.timedOut; }

        public String status() { return manager.status; }

        public int percent() { return manager.percent; }

        /**
         * Measured from the handle's construction, which is just before the worker thread starts.
         */
        public long elapsedMs() {
            return System.currentTimeMillis() - startedAt;
        }
    }

    public static Check startCheck() {
        return new Check();
    }

    /**
     * Records a human-readable reason the update check failed, distinguishing a
     * round-trip timeout from other connectivity failures.
     */
    private void fail(String message, Exception e) {
        // A timeout is checked first because it is the only case that sets timedOut;
        // unreachable-host errors get a fixed message, and any other exception keeps the caller's
        // message, such as "Couldn't check for updates (...)".
        if (e instanceof SocketTimeoutException) {
            timedOut = true;
            lastError = "The update server did not respond in time.";
        } else if (e instanceof UnknownHostException || e instanceof ConnectException
                || e instanceof NoRouteToHostException) {
            lastError = "Couldn't reach the update server. Check your internet connection.";
        } else {
            lastError = message;
        }
    }

    /**
     * Runs the same check synchronously on the main thread, with no Check handle and no polling.
     */
    public static void main(String[] args) {
        CacheUpdateManager cacheUpdateManager = new CacheUpdateManager(null);
        // The exit status tells a script whether the cache is now up to date.
        System.exit(cacheUpdateManager.checkAndUpdateCache() ? 0 : 1);
    }

    /**
     * Returns true when the cache already matched or was updated; every failure is logged,
     * recorded in lastError and reported as false rather than thrown.
     */
    public boolean checkAndUpdateCache() {
        try {
            System.out.println("Checking for cache updates...");

            // Check for existing manifest (should have "version" field)
            File manifestFile = new File(MANIFEST_FILE);
            String localVersion = null;

            // A missing manifest or one without a version both leave localVersion null, and both
            // lead to the full combined download.
            if (manifestFile.exists()) {
                localVersion = getLocalVersion();
                System.out.println("Current local cache version: " + localVersion);
            } else {
                // No manifest = fresh install, download everything
                System.out.println("No local cache found - will download all patches");
            }

            // Query server for current version
            update(0, "Contacting update server...");
            LatestVersionInfo serverInfo = getLatestVersionFromServer();
            // When this returns false, lastError has usually been set already by
            // getLatestVersionFromServer, and the fallback here covers a 200 reply that did not
            // parse into a latest_version.
            if (serverInfo == null || serverInfo.latestVersion == null) {
                System.err.println("Failed to connect to update server or invalid response.");
                if (lastError == null) lastError = "The update server sent an invalid response.";
                return false;
            }

            System.out.println("Server cache version: " + serverInfo.latestVersion);

            // Check if update needed
            if (localVersion != null && localVersion.equals(serverInfo.latestVersion)) {
                System.out.println("Cache is up to date!");
                return true;
            }

            // Download updates
            if (localVersion == null) {
                // No local cache - download all patches combined
                System.out.println("Downloading all patches...");
                downloadAllPatches(serverInfo);
            } else {
                // Download incremental patches from current version to latest
                System.out.println("Downloading updates from " + localVersion + " to " + serverInfo.latestVersion);
                downloadIncrementalPatches(localVersion, serverInfo.latestVersion);
            }

            // Update local manifest with version tracking (AFTER successful download)
            updateLocalManifest(serverInfo.latestVersion);

            System.out.println("Cache update complete! Version: " + serverInfo.latestVersion);
            return true;

        } catch (Exception e) {
            System.err.println("Cache update failed: " + e.getMessage());
            e.printStackTrace();
            // A recorded reason from an earlier step is kept, but a timeout always goes through
            // fail() so that timedOut gets set.
            if (lastError == null || e instanceof SocketTimeoutException) {
                fail("Downloading the cache update failed (" + e.getMessage() + ").", e);
            }
            return false;
        }
    }

    // Read version from existing manifest
    private String getLocalVersion() throws IOException {
        // Malformed JSON makes Gson throw, which reaches the catch in checkAndUpdateCache and
        // fails the run; an empty file parses to null and is treated as a fresh install.
        String content = new String(Files.readAllBytes(Paths.get(MANIFEST_FILE)));
        JsonObject manifest = gson.fromJson(content, JsonObject.class);

        // Manifest must have the "version" field; anything else is treated as fresh
        if (manifest != null && manifest.has("version") && !manifest.get("version").isJsonNull()) {
            return manifest.get("version").getAsString();
        }

        // Manifest exists but missing required version → treat as fresh start
        System.err.println("Local manifest missing 'version' field \u2014 treating as fresh install.");
        return null;
    }

    private LatestVersionInfo getLatestVersionFromServer() {
        try {
            // Both the version check and the incremental patch list come from this single
            // endpoint.
            URL url = new URL(API_URL + "/api/cache/patches/latest");
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
            conn.setReadTimeout(VERSION_READ_TIMEOUT_MS);

            // Only status 200 counts as success; any other code is recorded as an HTTP error, and
            // the method returns null.
            if (conn.getResponseCode() == 200) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                StringBuilder response = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    // Lines are joined without newlines, which leaves the JSON meaning unchanged.
                    response.append(line);
                }
                reader.close();

                System.out.println("Server JSON response: " + response);
                // Keys absent from the reply leave their fields null or zero, which is why the
                // caller also checks latestVersion for null.
                return gson.fromJson(response.toString(), LatestVersionInfo.class);
            } else {
                System.err.println("Server returned: " + conn.getResponseCode());
                lastError = "The update server returned an error (HTTP " + conn.getResponseCode() + ").";
            }
        } catch (Exception e) {
            e.printStackTrace();
            fail("Couldn't check for updates (" + e.getMessage() + ").", e);
        }
        return null;
    }

    /**
     * Used when there is no usable local version; asking for changes from 0.0.0 requests every
     * file up to the latest version in one archive.
     */
    private void downloadAllPatches(LatestVersionInfo serverInfo) throws IOException {
        System.out.println("Downloading combined patches (all files)...");

        // Create cache directory
        new File(CACHE_DIR).mkdirs();

        // Use combined download to get all patches at once
        String requestBody = String.format(
            "{\"from_version\":\"0.0.0\",\"to_version\":\"%s\"}",
            serverInfo.latestVersion
        );

        downloadAndExtractPatch(
            API_URL + "/api/cache/patches/download-combined",
            requestBody,
            "POST"
        );
    }

    /**
     * Fetches the patch list again and keeps the half-open range (from, to]; for example, from
     * 0.0.1 to 0.0.3 with patches 0.0.1, 0.0.2 and 0.0.3 keeps 0.0.2 and 0.0.3.
     */
    private void downloadIncrementalPatches(String fromVersion, String toVersion) throws IOException {
        System.out.println("Downloading incremental patches...");

        // Fetch the patch list from the server
        LatestVersionInfo serverInfo = getLatestVersionFromServer();
        if (serverInfo != null && serverInfo.patches != null) {
            // Keep patches newer than the current version, up to the target version
            List<LatestVersionInfo.PatchInfo> patchesToDownload = new ArrayList<>();

            for (LatestVersionInfo.PatchInfo patch : serverInfo.patches) {
                if (compareVersions(patch.version, fromVersion) > 0 &&
                    compareVersions(patch.version, toVersion) <= 0) {
                    patchesToDownload.add(patch);
                }
            }

            // Sort patches by version (oldest first)
            patchesToDownload.sort((p1, p2) -> compareVersions(p1.version, p2.version));

            // Download and apply each patch in order
            for (int i = 0; i < patchesToDownload.size(); i++) {
                LatestVersionInfo.PatchInfo patch = patchesToDownload.get(i);
                System.out.printf("Downloading patch %d/%d: v%s%n",
                    i + 1, patchesToDownload.size(), patch.version);

                // Download this patch
                downloadAndExtractSinglePatch(patch.id, "Downloading update " + (i+1) + " of " + patchesToDownload.size());
            }

            System.out.println("All incremental patches downloaded successfully!");
        } else {
            throw new IOException("Failed to get patch list from server");
        }
    }

    /**
     * Each patch gets its own temporary ZIP and its own progress label, and the percentage
     * restarts at zero for every patch.
     */
    private void downloadAndExtractSinglePatch(int patchId, String label) throws IOException {
        URL url = new URL(API_URL + "/api/cache/patches/" + patchId + "/download");
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("GET");
        conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
        conn.setReadTimeout(DOWNLOAD_READ_TIMEOUT_MS);

        update(0, label + "...");

        if (conn.getResponseCode() == 200) {
            // Download the patch ZIP
            File tempZip = new File(CACHE_DIR + "temp_patch_" + patchId + ".zip");

            try (InputStream in = conn.getInputStream();
                 FileOutputStream out = new FileOutputStream(tempZip)) {

                byte[] buffer = new byte[8192];
                int bytesRead;
                long totalBytes = 0;
                // This is -1 when the server sends no length, and updateDownload then shows only
                // the megabytes received.
                int fileSize = conn.getContentLength();

                while ((bytesRead = in.read(buffer)) != -1) {
                    out.write(buffer, 0, bytesRead);
                    totalBytes += bytesRead;

                    // Real byte-for-byte download progress for the loading screen.
                    updateDownload(label, totalBytes, fileSize);
                }

                System.out.println("Downloaded v" + patchId + ": " + totalBytes + " bytes");
            }

            // Extract and apply the patch
            extractZipFile(tempZip, new File(CACHE_DIR));
            // The temporary ZIP is removed only after a successful extraction; an exception leaves
            // it in place.
            tempZip.delete();
        } else {
            throw new IOException("Failed to download patch " + patchId + ": " + conn.getResponseCode());
        }
    }

    /**
     * Compares dot-separated numbers segment by segment, padding the shorter one with zeros, and
     * only the sign of the result matters: "1.10" against "1.9" gives 10 - 9 = 1, and "1.0"
     * against "1.0.0" gives 0.
     */
    private int compareVersions(String v1, String v2) {
        String[] parts1 = v1.split("\\.");
        String[] parts2 = v2.split("\\.");

        int length = Math.max(parts1.length, parts2.length);
        for (int i = 0; i < length; i++) {
            // A segment that is not a number throws NumberFormatException, which ends the run
            // through the catch in checkAndUpdateCache.
            int num1 = i < parts1.length ? Integer.parseInt(parts1[i]) : 0;
            int num2 = i < parts2.length ? Integer.parseInt(parts2[i]) : 0;

            if (num1 != num2) {
                return num1 - num2;
            }
        }
        return 0;
    }

    /**
     * Used for the combined download, which sends the version range as a JSON body.
     */
    private void downloadAndExtractPatch(String urlString, String requestBody, String method) throws IOException {
        URL url = new URL(urlString);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod(method);
        conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
        conn.setReadTimeout(DOWNLOAD_READ_TIMEOUT_MS);
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/json");

        // Send request body for POST requests
        if ("POST".equals(method) && requestBody != null) {
            // The body has to be written before getResponseCode(), because asking for the response
            // sends the request.
            try (OutputStream os = conn.getOutputStream()) {
                os.write(requestBody.getBytes("UTF-8"));
            }
        }

        if (conn.getResponseCode() == 200) {
            // Download the ZIP file
            File tempZip = new File(CACHE_DIR + "temp_patch.zip");

            try (InputStream in = conn.getInputStream();
                 FileOutputStream out = new FileOutputStream(tempZip)) {

                byte[] buffer = new byte[8192];
                int bytesRead;
                long totalBytes = 0;
                int fileSize = conn.getContentLength();

                while ((bytesRead = in.read(buffer)) != -1) {
                    out.write(buffer, 0, bytesRead);
                    totalBytes += bytesRead;

                    // Real byte-for-byte download progress for the loading screen.
                    updateDownload("Downloading the game cache", totalBytes, fileSize);

                    // Logs only when the running total lands exactly on a whole mebibyte.
                    if (totalBytes % (1024 * 1024) == 0) {
                        System.out.println("Downloaded: " + (totalBytes / 1024 / 1024) + " MB");
                    }
                }

                System.out.println("Download complete: " + totalBytes + " bytes");
            }

            // Extract the ZIP file
            extractZipFile(tempZip, new File(CACHE_DIR));

            // Clean up temp file
            tempZip.delete();
        } else {
            throw new IOException("Failed to download patch: " + conn.getResponseCode());
        }
    }

    /**
     * Unpacks every entry of the archive under destDir, overwriting existing files and creating
     * folders as needed.
     */
    private void extractZipFile(File zipFile, File destDir) throws IOException {
        System.out.println("Extracting patch files...");

        byte[] buffer = new byte[8192];
        int filesExtracted = 0;
        // Progress is reported against the archive size while unpacking.
        long totalSize = Files.size(Paths.get(zipFile.getAbsolutePath()));
        long extractedSize = 0;
        String destPath = destDir.getCanonicalPath();

        try (ZipInputStream zis = new ZipInputStream(new FileInputStream(zipFile))) {
            ZipEntry entry;

            while ((entry = zis.getNextEntry()) != null) {
                File newFile = new File(destDir, entry.getName());

                // Reject entries that would land outside the destination directory
                String newPath = newFile.getCanonicalPath();
                // Comparing canonical paths rejects entries such as "../x", and adding the
                // separator stops a sibling folder whose name merely begins with the cache path
                // from passing the check.
                if (!newPath.equals(destPath) && !newPath.startsWith(destPath + File.separator)) {
                    throw new IOException("Zip entry outside target directory: " + entry.getName());
                }

                if (entry.isDirectory()) {
                    newFile.mkdirs();
                } else {
                    // Create parent directories
                    new File(newFile.getParent()).mkdirs();

                    // Extract file
                    try (FileOutputStream fos = new FileOutputStream(newFile)) {
                        int len;
                        // The stream returns only the current entry's bytes and signals its end,
                        // which is why the loop stops at each entry boundary.
                        while ((len = zis.read(buffer)) > 0) {
                            fos.write(buffer, 0, len);
                            extractedSize += len;
                            int progress = (int) ((extractedSize * 100) / totalSize);
                            update(progress, "Unpacking update files...");
                        }
                    }

                    filesExtracted++;
                    if (filesExtracted % 100 == 0) {
                        System.out.println("Extracted: " + filesExtracted + " files");
                    }
                }

                zis.closeEntry();
            }
        }

        System.out.println("Extraction complete: " + filesExtracted + " files extracted");
    }

    // Container class for JSON parsing
    private static class LatestVersionInfo {
        @SerializedName("latest_version")
        String latestVersion;
        PatchInfo[] patches;  // Array of patches

        static class PatchInfo {
            int id;
            String version;  // e.g., "0.0.1", "0.0.2"
            String patchType;
            @SerializedName("is_base")
            boolean isBase;
            String basedOnVersion;
            @SerializedName("created_at")
            String createdAt;
            long size;
            long totalSize;
            long compressedSize;
            @SerializedName("file_count")
            int fileCount;
        }
    }

    /**
     * Replaces the whole manifest with just the version and the current time in epoch
     * milliseconds, so any other content is lost.
     */
    private void updateLocalManifest(String version) throws IOException {
        // Safety check to prevent saving "version": null
        if (version == null || version.isEmpty()) {
            System.err.println("Warning: Tried to update manifest with null/empty version!");
            // Writing "unknown" instead of null keeps the version field present, so
            // getLocalVersion later reads a string rather than falling back to a fresh install.
            version = "unknown";
        }

        JsonObject manifest = new JsonObject();
        // Store only the version number and timestamp
        manifest.addProperty("version", version);
        manifest.addProperty("updated_at", System.currentTimeMillis());

        // Write to disk
        Files.write(Paths.get(MANIFEST_FILE), gson.toJson(manifest).getBytes());

        System.out.println("Updated local manifest to version: " + version);
    }

    /**
     * Both fields are written together, but a poller can still read them between the two writes
     * and see a new percent with the old status.
     */
    private void update(int percent, String status) {
        this.percent = Math.max(0, Math.min(100, percent));
        this.status = status;
    }

    /**
     * With 5,242,880 of 10,485,760 bytes this gives 50% and "label - 5.0 / 10.0 MB"; the
     * multiplication is done in long, so large files do not overflow.
     */
    private void updateDownload(String label, long bytes, int total) {
        String mb = String.format("%.1f", bytes / (1024.0 * 1024.0));
        if (total > 0) {
            update((int) (bytes * 100 / total), label + " - " + mb + " / "
                    + String.format("%.1f", total / (1024.0 * 1024.0)) + " MB");
        } else {
            // A total of zero or less, such as -1 for an unknown length, leaves the bar at 0 and
            // shows only the running megabytes.
            update(0, label + " - " + mb + " MB");
        }
    }
}
