/*
 * Posts the TelemetryCollector report as compact JSON on a daemon background thread.
 * maybeSendAsync is the guarded path: it requires a loaded config, telemetryEnabled set, and a
 * week since telemetryLastSent. sendOnceNow skips all of those checks. Only an HTTP 200 reply
 * records the send time and saves the config, so after any failure the next maybeSendAsync call
 * tries again.
 */
package com.fentatra.ar1backup.telemetry;

import com.fentatra.ar1backup.AR1Backup;
import com.fentatra.ar1backup.ModLogger;
import com.fentatra.ar1backup.config.ModConfig;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import me.shedaniel.autoconfig.AutoConfig;

public final class TelemetrySender {
    /**
     * Can be overridden with the JVM system property ar1backup.telemetry.endpoint, which is read
     * once when the class loads.
     */
    private static final String ENDPOINT =
            System.getProperty("ar1backup.telemetry.endpoint", "https://telemetry-worker.example");

    /**
     * 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms.
     */
    private static final long SEND_INTERVAL_MS = 7L * 24L * 60L * 60L * 1000L; // неделя
    private static final int CONNECT_TIMEOUT_MS = 5000;
    private static final int READ_TIMEOUT_MS = 5000;

    private TelemetrySender() {}

    public static void maybeSendAsync() {
        var cfg = AR1Backup.CONFIG;
        if (cfg == null) return;

        if (!cfg.telemetryEnabled) {
            return;
        }

        long now = System.currentTimeMillis();
        // For a send three days ago, 259,200,000 ms is below the interval, so the call returns. A
        // value of 0 always passes.
        if (cfg.telemetryLastSent > 0 && now - cfg.telemetryLastSent < SEND_INTERVAL_MS) {
            return;
        }

        // The network work, up to 5 s to connect plus 5 s to read, stays off the caller's thread,
        // and the daemon flag keeps it from holding the JVM open at exit.
        Thread t = new Thread(TelemetrySender::sendBlocking, "AR1Backup-Telemetry");
        t.setDaemon(true);
        t.start();
    }

    public static void sendOnceNow() {
        Thread t = new Thread(TelemetrySender::sendBlocking, "AR1Backup-Telemetry-OneTime");
        t.setDaemon(true);
        t.start();
    }

    private static void sendBlocking() {
        HttpURLConnection conn = null;
        try {
            JsonObject data = TelemetryCollector.collect();
            String json = new Gson().toJson(data);

            URL url = URI.create(ENDPOINT).toURL();
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            conn.setRequestProperty("User-Agent", "AR1-Backup-Telemetry/1.0");
            conn.setDoOutput(true);
            conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
            conn.setReadTimeout(READ_TIMEOUT_MS);

            // Closing the body stream finishes the request body before getResponseCode waits for
            // the reply.
            try (OutputStream os = conn.getOutputStream()) {
                os.write(json.getBytes(StandardCharsets.UTF_8));
            }

            int code = conn.getResponseCode();

            if (code == 200) {
                var cfg = AR1Backup.CONFIG;
                if (cfg != null) {
                    // Updates the shared config instance from this background thread, then
                    // persists it through the AutoConfig holder so the weekly check survives
                    // restarts.
                    cfg.telemetryLastSent = System.currentTimeMillis();
                    AutoConfig.getConfigHolder(ModConfig.class).save();
                }
                ModLogger.info("backup.log.info.telemetry_sent");
            } else {
                ModLogger.warn("backup.log.warn.telemetry_failed", code);
            }
        } catch (Throwable t) {
            ModLogger.warn("backup.log.warn.telemetry_exception", t.getMessage());
        } finally {
            if (conn != null) conn.disconnect();
        }
    }
}
