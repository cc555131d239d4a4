/*
 * Turns message keys into localized text and sends it to the shared AR1Backup logger, and when
 * configured also appends it to a debug file. A level method checks the config, log looks up the
 * pattern by key, format fills "{}" placeholders and appends a trailing exception's stack trace,
 * and writeToFile resolves the configured path and appends one line. Nothing is logged before
 * AR1Backup.CONFIG is set, and info also needs devLoggingEnabled.
 */
package com.fentatra.ar1backup;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;

public class ModLogger {

    public static void info(String key, Object... args) {
        // Если конфиг не инициализирован - не логируем
        // Если dev-логирование выключено - не логируем
        if (AR1Backup.CONFIG == null || !AR1Backup.CONFIG.devLoggingEnabled)
            return;
        log("INFO", key, args);
    }

    public static void warn(String key, Object... args) {
        if (AR1Backup.CONFIG == null)
            return; // Даже warn пропускаем до инициализации
        log("WARN", key, args);
    }

    public static void error(String key, Object... args) {
        if (AR1Backup.CONFIG == null)
            return; // Даже error пропускаем до инициализации
        log("ERROR", key, args);
    }

    private static void log(String level, String key, Object... args) {
        String pattern = LogLocalization.get(key);
        // A key with no localized pattern is dropped silently rather than logged raw.
        if (pattern == null)
            return;

        String msg = format(pattern, args);

        switch (level) {
            case "ERROR" -> AR1Backup.LOGGER.error(msg);
            case "WARN" -> AR1Backup.LOGGER.warn(msg);
            default -> AR1Backup.LOGGER.info(msg);
        }

        // Пишем в debug-лог, если включено в конфиге
        if (AR1Backup.CONFIG.saveDebugLog) {
            writeToFile(level, msg);
        }
    }

    // Подставляет значения в плейсхолдеры {}
    private static String format(String pattern, Object... args) {
        if (args == null || args.length == 0)
            return pattern;

        Throwable throwable = null;
        // A Throwable is taken only from the last position, e.g. ("Failed {}", path, e) fills {}
        // with path and appends e's stack trace on a new line.
        if (args[args.length - 1] instanceof Throwable last) {
            throwable = last;
            args = Arrays.copyOf(args, args.length - 1);
        }

        String result = applyTemplate(pattern, args);

        if (throwable != null) {
            StringWriter sw = new StringWriter();
            throwable.printStackTrace(new PrintWriter(sw));
            result += System.lineSeparator() + sw;
        }

        return result;
    }

    // Заменяет плейсхолдеры {} в строке на переданные значения
    private static String applyTemplate(String template, Object[] args) {
        int placeholderCount = 0;
        int idx = 0;
        while ((idx = template.indexOf("{}", idx)) != -1) {
            placeholderCount++;
            idx += 2;
        }
        // With no placeholders, every argument is appended after a space, e.g. "Done" with 5 gives
        // "Done 5".
        if (placeholderCount == 0) {
            if (args.length == 0)
                return template;
            StringBuilder sb = new StringBuilder(template);
            for (Object o : args) {
                sb.append(" ").append(o);
            }
            return sb.toString();
        }

        // Arguments beyond the placeholder count are dropped, and placeholders without an argument
        // stay as a literal "{}", e.g. "{} of {}" with (3) gives "3 of {}" and with (3, 4, 5)
        // gives "3 of 4".
        Object[] used = args.length <= placeholderCount ? args
                : Arrays.copyOf(args, placeholderCount);

        StringBuilder sb = new StringBuilder();
        int last = 0;
        int argIdx = 0;

        while (last < template.length()) {
            int pos = template.indexOf("{}", last);
            if (pos == -1) {
                sb.append(template, last, template.length());
                break;
            }
            sb.append(template, last, pos);

            if (argIdx < used.length) {
                sb.append(used[argIdx++]);
            } else {
                sb.append("{}");
            }

            last = pos + 2;
        }

        // Дописываем лишние аргументы через пробел
        for (int i = argIdx; i < used.length; i++) {
            sb.append(" ").append(used[i]);
        }
        return sb.toString();
    }

    // Дописывает сообщение в файл debug-лога
    private static void writeToFile(String level, String msg) {
        // Repeats log's checks, so the method does nothing without a config or with the debug log
        // turned off.
        if (AR1Backup.CONFIG == null || !AR1Backup.CONFIG.saveDebugLog)
            return;

        String pathStr = sanitizePath(AR1Backup.CONFIG.debugLogPath);
        if (pathStr == null || pathStr.isBlank())
            return;

        try {
            Path path = Path.of(pathStr);
            // A path that is an existing directory, or that ends with a separator, gets the file
            // name "ar1backup_debug.log" appended.
            if (Files.isDirectory(path) || pathStr.endsWith("\\") || pathStr.endsWith("/")) {
                path = path.resolve("ar1backup_debug.log");
            }

            Path parent = path.toAbsolutePath().getParent();
            if (parent != null) {
                Files.createDirectories(parent);
            }

            String line = "[" + level + "] " + msg + System.lineSeparator();
            // CREATE with APPEND creates the file on the first write and adds to its end
            // afterwards, one "[LEVEL] message" line per call.
            Files.writeString(
                    path,
                    line,
                    StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE,
                    StandardOpenOption.APPEND
                    );
        } catch (InvalidPathException e) {
            // Failures go straight to AR1Backup.LOGGER, because routing them through
            // ModLogger.error would call writeToFile again with the same path.
            AR1Backup.LOGGER.error("Некорректный путь к debug-логу: {}", pathStr);
        } catch (IOException e) {
            AR1Backup.LOGGER.error("Ошибка записи в debug-лог", e);
        }
    }

    /**
     * Trims the value and then strips one pair of matching surrounding quotes, e.g. "'logs/'"
     * gives logs/. A lone quote or a mismatched pair is kept, and the text inside the quotes is
     * not trimmed again.
     */
    private static String sanitizePath(String value) {
        if (value == null) return null;
        String trimmed = value.trim();
        if (trimmed.length() >= 2) {
            char first = trimmed.charAt(0);
            char last = trimmed.charAt(trimmed.length() - 1);
            if ((first == '"' && last == '"') || (first == '\'' && last == '\'')) {
                return trimmed.substring(1, trimmed.length() - 1);
            }
        }
        return trimmed;
    }
}
