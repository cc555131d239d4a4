/*
 * Looks up client GUI strings in JSON files bundled in the mod jar, using the game's selected
 * language. Each get checks whether the language has changed and, if so, clears and reloads the
 * whole map, falling back to English when the selected file yields nothing. Unknown keys come back
 * as the key itself.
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
import net.minecraft.client.Minecraft;

public class GuiLocalization {
    private static final Map<String, String> messages = new HashMap<>();
    /**
     * The language the map was loaded for; null at first, so the first lookup always loads.
     */
    private static String currentLang = null;

    private static void ensureLoaded() {
        String langCode = getCurrentLangCode();
        if (langCode.equals(currentLang)) return;
        currentLang = langCode;
        messages.clear();
        loadFile(langCode);
        // The English fallback applies only when nothing at all was loaded; a partial file leaves
        // its missing keys showing as raw keys.
        if (messages.isEmpty() && !langCode.equals("en_us")) {
            loadFile("en_us");
        }
    }

    private static String getCurrentLangCode() {
        Minecraft mc = Minecraft.getInstance();
        String lang = mc.getLanguageManager().getSelected();
        // If no language is selected, the JVM locale decides: any locale starting with "ru" maps
        // to ru_ru, and everything else to en_us.
        if (!lang.isEmpty()) return lang.toLowerCase();
        String sys = Locale.getDefault().toString().toLowerCase();
        return sys.startsWith("ru") ? "ru_ru" : "en_us";
    }

    private static void loadFile(String langCode) {
        String path = "assets/ar1-backup/lang/guilang/" + langCode + ".json";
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

    public static String format(String key, Object... args) {
        String template = get(key);
        try {
            // If formatting throws, for example because an argument does not match its conversion,
            // the unformatted template is returned.
            return String.format(template, args);
        } catch (Exception e) {
            return template;
        }
    }
}
