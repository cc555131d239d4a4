package com.fentatra.ar1backup;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.EncryptionMethod;

/** Backup archives and folders as the tests find or lay them out on disk. */
final class Backups {
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("dd-MM-yyyy_HH-mm-ss");

    /** A backup file name stamped as the mod stamps it. */
    static String name(String world, LocalDateTime time) {
        return world + "_" + time.format(STAMP) + ".zip";
    }

    /** Writes a zip holding the named entries, each with its own name as content, modified minutesAgo. */
    static Path zip(Path file, long minutesAgo, String... entries) throws IOException {
        Files.createDirectories(file.getParent());
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(file))) {
            for (String entry : entries) {
                zip.putNextEntry(new ZipEntry(entry));
                zip.write(entry.getBytes());
                zip.closeEntry();
            }
        }
        Files.setLastModifiedTime(file, FileTime.fromMillis(System.currentTimeMillis() - minutesAgo * 60_000));
        return file;
    }

    /** Writes an AES-encrypted zip holding the named entries, modified minutesAgo. */
    static Path protectedZip(Path file, long minutesAgo, String password, String... entries) throws IOException {
        Files.createDirectories(file.getParent());
        ZipParameters params = new ZipParameters();
        params.setEncryptFiles(true);
        params.setEncryptionMethod(EncryptionMethod.AES);
        try (ZipFile zip = new ZipFile(file.toFile(), password.toCharArray())) {
            for (String entry : entries) {
                params.setFileNameInZip(entry);
                zip.addStream(new ByteArrayInputStream(entry.getBytes()), params);
            }
        }
        Files.setLastModifiedTime(file, FileTime.fromMillis(System.currentTimeMillis() - minutesAgo * 60_000));
        return file;
    }

    static List<String> names(Path dir) throws IOException {
        if (!Files.isDirectory(dir)) return List.of();
        try (Stream<Path> files = Files.list(dir)) {
            return files.map(p -> p.getFileName().toString()).sorted().toList();
        }
    }
}
