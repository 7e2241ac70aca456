package com.dorvevel.engine.vulkan;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Checks the DorvevelEngine release endpoint for a newer version.
 *
 * The check runs once on a background daemon thread; the result is exposed
 * through {@link #getStatus()} and {@link #getLatestVersion()}.
 */
public final class UpdateChecker {

    private static final Logger LOG = LoggerFactory.getLogger("cloudeengine/update");

    /** Version of this build. */
    public static final String CURRENT_VERSION = "8.2.0";

    /** Plain-text endpoint, single line: latest version string. The system property
     *  cloudeengine.updateUrl replaces it. */
    private static final String VERSION_URL =
            "https://releases.example/latest_version.txt";

    public enum Status {
        PENDING,
        UP_TO_DATE,
        UPDATE_AVAILABLE,
        ERROR
    }

    private static final AtomicReference<Status> status = new AtomicReference<>(Status.PENDING);
    private static volatile String latestVersion = CURRENT_VERSION;
    /**
     * Guards only the starting of the thread. Use status, not this flag, to tell whether a result
     * has arrived.
     */
    private static volatile boolean checked = false;

    private UpdateChecker() {}

    // ── Public API ──

    /**
     * Starts an async background thread to check the release server.
     * Only the first call starts a check.
     */
    public static void checkAsync() {
        if (checked) return;
        checked = true;

        Thread t = new Thread(UpdateChecker::doCheck, "cloudeengine-update-checker");
        // Daemon, so a pending or slow request never keeps the JVM alive on exit.
        t.setDaemon(true);
        t.start();
    }

    private static void doCheck() {
        try {
            URL url = URI.create(System.getProperty("cloudeengine.updateUrl", VERSION_URL)).toURL();
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            // Each wait, connect and read, is capped separately at 4 s before the check ends in
            // ERROR.
            conn.setConnectTimeout(4000);
            conn.setReadTimeout(4000);
            conn.setRequestProperty("User-Agent", "DorvevelEngine/" + CURRENT_VERSION);

            // Any status other than 200 ends in ERROR. Status stays PENDING only while the request
            // is in flight.
            int code = conn.getResponseCode();
            if (code == 200) {
                try (InputStream in = conn.getInputStream()) {
                    String remote = new String(in.readAllBytes()).trim();
                    // Stored even when it is not newer. After a non-200 reply or an exception it
                    // stays CURRENT_VERSION.
                    latestVersion = remote;
                    if (isNewer(remote, CURRENT_VERSION)) {
                        status.set(Status.UPDATE_AVAILABLE);
                        LOG.info("[DorvevelEngine/Update] New version available: {}", remote);
                    } else {
                        status.set(Status.UP_TO_DATE);
                        LOG.debug("[DorvevelEngine/Update] Up to date ({})", CURRENT_VERSION);
                    }
                }
            } else {
                status.set(Status.ERROR);
                conn.disconnect();
                LOG.debug("[DorvevelEngine/Update] HTTP {}", code);
            }
        } catch (Exception e) {
            status.set(Status.ERROR);
            LOG.debug("[DorvevelEngine/Update] Check failed: {}", e.getMessage());
        }
    }

    /**
     * Numeric dotted version comparison — returns true if remote > current.
     * Example: "1.1.0" beats "1.0.9".
     */
    static boolean isNewer(String remote, String current) {
        try {
            // Parts are compared left to right, and the loop stops at the first difference, so
            // later parts are never parsed. "8.3.x" beats "8.2.0", while "8.2.x" fails to parse
            // and yields false. Missing parts count as 0, so "8.2" equals "8.2.0".
            String[] r = remote.split("\\.");
            String[] c = current.split("\\.");
            int len = Math.max(r.length, c.length);
            for (int i = 0; i < len; i++) {
                int rv = i < r.length ? Integer.parseInt(r[i].trim()) : 0;
                int cv = i < c.length ? Integer.parseInt(c[i].trim()) : 0;
                if (rv > cv) return true;
                if (rv < cv) return false;
            }
            return false;
        } catch (Exception e) {
            // An unparsable part, an empty string or a null yields false, meaning no update, and
            // never an exception.
            return false;
        }
    }

    // ── Accessors ──

    public static Status getStatus() { return status.get(); }
    public static String getLatestVersion() { return latestVersion; }
    public static boolean isUpdateAvailable() { return status.get() == Status.UPDATE_AVAILABLE; }
    public static String getCurrentVersion() { return CURRENT_VERSION; }
}
