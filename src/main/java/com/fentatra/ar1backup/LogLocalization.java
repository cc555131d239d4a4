/*
 * Loads log-message strings once per JVM from bundled JSON. It picks ru_ru for a Russian system
 * locale and en_us otherwise, and uses English when the chosen file yields no entries. Unlike the
 * GUI strings it never reloads, and missing keys return the key itself.
 */
package com.fentatra.ar1backup;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.fabricmc.loader.api.FabricLoader;

public class LogLocalization {
    private static final Map<String, String> messages = new HashMap<>();
    private static boolean loaded = false;

    private static void ensureLoaded() {
        if (loaded) return;
        // The flag is set before loading, so a failed load is never retried and get falls back to
        // raw keys for the rest of the run.
        loaded = true;
        String langCode = Locale.getDefault().toString().toLowerCase();
        if (langCode.startsWith("ru")) langCode = "ru_ru";
        else langCode = "en_us";
        loadFile(langCode);
        if (messages.isEmpty() && !langCode.equals("en_us")) loadFile("en_us");
    }

    private static void loadFile(String langCode) {
        String path = "assets/ar1-backup/lang/logmessage/" + langCode + ".json";
        try {
            Optional<Path> file = FabricLoader.getInstance()
                    .getModContainer(AR1Backup.MOD_ID)
                    .flatMap(container -> container.findPath(path));
            if (file.isPresent()) {
                try (Reader reader = Files.newBufferedReader(file.get())) {
                    JsonObject obj = JsonParser.parseReader(reader).getAsJsonObject();
                    for (Map.Entry<String, JsonElement> entry : obj.entrySet()) {
                        messages.put(entry.getKey(), entry.getValue().getAsString());
                    }
                }
            }
        } catch (Exception ignored) {}
    }

    public static String get(String key) {
        ensureLoaded();
        return messages.getOrDefault(key, key);
    }
}
