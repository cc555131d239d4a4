/*
 * Keeps a JSON file in the user's Documents folder holding three things: the active archive
 * password, each password set so far with the archive names recorded under it, and a flat list of
 * every password used. Each public method reads the file afresh, and the ones that change it
 * rewrite it whole, so nothing is kept in memory between calls. Archives are matched by name with
 * any leading "[Fav]" removed. When an archive is not listed, lookups fall back to the active
 * password.
 */
package com.fentatra.ar1backup;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Instant;

public class PasswordManager {
    /**
     * Allows 5 to 15 characters from letters, digits, '.' and ','; "abc" is too short, and "pass
     * word" fails because of the space.
     */
    private static final String PASSWORD_REGEX = "^[A-Za-z0-9.,]{5,15}$";
    private static final String FOLDER_NAME = "AR1 Backup PASSWORDS";
    private static final String FILE_NAME = "passwords.json";

    /**
     * Creates the folder under user.home/Documents. If that throws, it uses a folder of the same
     * name at the root of C: and ignores any failure to create it; readJson then finds no file,
     * and writeJson logs the IOException from its own directory creation.
     */
    private static Path getPasswordFilePath() {
        Path documents = Path.of(System.getProperty("user.home"), "Documents", FOLDER_NAME);
        try {
            Files.createDirectories(documents);
            return documents.resolve(FILE_NAME);
        } catch (IOException | SecurityException e) {
            Path fallback = Path.of("C:\\", FOLDER_NAME);
            try {
                Files.createDirectories(fallback);
            } catch (IOException | SecurityException ex) {}
            return fallback.resolve(FILE_NAME);
        }
    }

    public static String getActivePassword() {
        JsonObject root = readJson();
        if (root != null && root.has("activePassword")) {
            return root.get("activePassword").getAsString();
        }
        // An empty string covers a missing or unreadable file as well as a missing key.
        return "";
    }

    /**
     * An invalid password is ignored without any message. Otherwise the active password is
     * replaced. A history entry with the creation time and an empty archive list is added only if
     * the password is not in the history yet, and allUsedPasswords gains it only if it is absent.
     * Setting a known password again therefore only switches the active one. A single write at the
     * end saves all three changes.
     */
    public static void setActivePassword(String newPassword) {
        if (!isValidPassword(newPassword)) return;
        JsonObject root = readJson();
        if (root == null) root = createEmptyJson();
        root.addProperty("activePassword", newPassword);

        JsonArray history = root.has("passwordHistory") ? root.getAsJsonArray("passwordHistory") : new JsonArray();
        boolean exists = false;
        for (JsonElement element : history) {
            JsonObject entry = element.getAsJsonObject();
            if (entry.get("password").getAsString().equals(newPassword)) {
                exists = true;
                break;
            }
        }
        if (!exists) {
            JsonObject newEntry = new JsonObject();
            newEntry.addProperty("password", newPassword);
            newEntry.addProperty("created", Instant.now().toString());
            newEntry.add("archives", new JsonArray());
            history.add(newEntry);
        }
        root.add("passwordHistory", history);

        JsonArray allUsed = root.has("allUsedPasswords") ? root.getAsJsonArray("allUsedPasswords") : new JsonArray();
        boolean passwordInAll = false;
        for (JsonElement element : allUsed) {
            if (element.getAsString().equals(newPassword)) {
                passwordInAll = true;
                break;
            }
        }
        if (!passwordInAll) allUsed.add(newPassword);
        root.add("allUsedPasswords", allUsed);
        writeJson(root);
    }

    public static boolean isValidPassword(String password) {
        return password != null && password.matches(PASSWORD_REGEX);
    }

    /**
     * Returns true when the stripped name appears in any history entry's archive list, and false
     * when the file is missing or unreadable.
     */
    public static boolean isArchiveProtected(String archiveName) {
        // A favourite is listed under the name it had before "[Fav]" was put in front of it.
        if (archiveName.startsWith("[Fav]")) archiveName = archiveName.substring(5);
        JsonObject root = readJson();
        if (root == null) return false;
        JsonArray history = root.has("passwordHistory") ? root.getAsJsonArray("passwordHistory") : new JsonArray();
        for (JsonElement element : history) {
            JsonObject entry = element.getAsJsonObject();
            JsonArray archives = entry.has("archives") ? entry.getAsJsonArray("archives") : new JsonArray();
            for (JsonElement arch : archives) {
                if (arch.getAsString().equals(archiveName)) return true;
            }
        }
        return false;
    }

    /**
     * Returns the password of the first history entry that lists the archive; otherwise, including
     * when the file is missing, it returns the active password, which may be the empty string.
     */
    public static String findPasswordForArchive(String archiveName) {
        if (archiveName.startsWith("[Fav]")) archiveName = archiveName.substring(5);
        JsonObject root = readJson();
        if (root == null) return getActivePassword();
        JsonArray history = root.has("passwordHistory") ? root.getAsJsonArray("passwordHistory") : new JsonArray();
        for (JsonElement element : history) {
            JsonObject entry = element.getAsJsonObject();
            JsonArray archives = entry.has("archives") ? entry.getAsJsonArray("archives") : new JsonArray();
            for (JsonElement arch : archives) {
                if (arch.getAsString().equals(archiveName)) {
                    return entry.get("password").getAsString();
                }
            }
        }
        return getActivePassword();
    }

    /**
     * Adds the name as given to the first history entry whose password matches, without checking
     * for duplicates. If no entry matches, the file is still rewritten but unchanged, so a
     * password must already be in the history, through setActivePassword, before archives can be
     * recorded under it.
     */
    public static void addArchivePassword(String archiveName, String password) {
        JsonObject root = readJson();
        if (root == null) root = createEmptyJson();
        JsonArray history = root.has("passwordHistory") ? root.getAsJsonArray("passwordHistory") : new JsonArray();
        for (JsonElement element : history) {
            JsonObject entry = element.getAsJsonObject();
            if (entry.get("password").getAsString().equals(password)) {
                JsonArray archives = entry.has("archives") ? entry.getAsJsonArray("archives") : new JsonArray();
                archives.add(archiveName);
                entry.add("archives", archives);
                break;
            }
        }
        root.add("passwordHistory", history);
        writeJson(root);
    }

    private static JsonObject createEmptyJson() {
        JsonObject obj = new JsonObject();
        obj.addProperty("activePassword", "");
        obj.add("passwordHistory", new JsonArray());
        obj.add("allUsedPasswords", new JsonArray());
        return obj;
    }

    /**
     * Returns null for a missing or blank file, a JSON null, or a read or parse error, which is
     * logged; callers treat null as "no data".
     */
    private static JsonObject readJson() {
        Path file = getPasswordFilePath();
        if (!Files.exists(file)) return null;
        try {
            String content = Files.readString(file);
            if (content.isBlank()) return null;
            JsonElement element = JsonParser.parseString(content);
            if (element == null || element.isJsonNull()) return null;
            return element.getAsJsonObject();
        } catch (IOException | JsonParseException e) {
            ModLogger.error("backup.log.error.password_read", e);
            return null;
        }
    }

    /**
     * Pretty-prints and truncates, so the file holds only the new content; an IOException is
     * logged and not thrown, so callers cannot tell whether the write succeeded.
     */
    private static void writeJson(JsonObject json) {
        Path file = getPasswordFilePath();
        try {
            Files.createDirectories(file.getParent());
            Gson gson = new GsonBuilder().setPrettyPrinting().create();
            Files.writeString(file, gson.toJson(json), StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
        } catch (IOException e) {
            ModLogger.error("backup.log.error.password_write", e);
        }
    }
}
