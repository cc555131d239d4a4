/*
 * Registers a client key binding that sends the "backup start" command from the end-of-tick
 * handler, and hands client shutdown to BackupManager.shutdown. At startup it launches a daemon
 * thread that probes the CPU model, the physical core count, the logical core count and a readable
 * OS name, and stores each in a public static field that starts with a fallback value. A second
 * thread waits five seconds and then calls TelemetrySender.maybeSendAsync. Each probe tries
 * platform commands or system files in turn, swallows their failures, and falls back to system
 * properties or the Java runtime.
 */
package com.fentatra.ar1backup;

import com.fentatra.ar1backup.telemetry.TelemetrySender;
import com.mojang.blaze3d.platform.InputConstants;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.minecraft.client.KeyMapping;
import net.minecraft.network.chat.Component;

public class AR1BackupClient implements ClientModInitializer {

    /**
     * Set once in onInitializeClient and read by the tick handler registered there, so it stays
     * null until client initialization has run.
     */
    public static KeyMapping backupKeyBinding;

    /**
     * Holds the translatable unknown text until the system-info thread stores getCpuModel's
     * result, so code on other threads may read this default if it reads before the loader
     * finishes.
     */
    public static Component cachedCpuModel = Component.translatable("text.ar1backup.info.unknown");
    /**
     * Zero until the loader thread stores the result of getPhysicalCores.
     */
    public static int cachedPhysicalCores = 0;
    /**
     * Zero until the loader thread stores Runtime.availableProcessors().
     */
    public static int cachedLogicalCores = 0;
    /**
     * Initial value used until loadOsInfo replaces it with a friendlier name.
     */
    public static String cachedOs = System.getProperty("os.name") + " " + System.getProperty("os.version");
    /**
     * Built once from system properties when the class loads; unlike cachedOs it is final and the
     * loader never replaces it.
     */
    public static final String cachedJava = System.getProperty("java.version") + " ("
            + System.getProperty("java.vendor") + ")";

    @Override
    public void onInitializeClient() {
        // Registration has to happen before the tick handler below, which reads backupKeyBinding
        // on every tick.
        backupKeyBinding = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "key.ar1backup.backup",
                InputConstants.Type.KEYSYM,
                296,
                KeyMapping.Category.MISC));

        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // consumeClick is checked once per tick, so several quick presses are handled one per
            // tick over the following ticks.
            if (backupKeyBinding.consumeClick()) {
                // The command is sent only in a world with a live connection; a press made without
                // a player or a connection is consumed and dropped.
                if (client.player != null && client.getConnection() != null) {
                    client.player.connection.sendCommand("backup start");
                }
            }
        });

        startSystemInfoLoader();
        // An interrupt during the five-second sleep skips the telemetry call entirely.
        new Thread(() -> {
            try {
                Thread.sleep(5000);
            } catch (InterruptedException ignored) {
                return;
            }
            TelemetrySender.maybeSendAsync();
        }, "AR1Backup-Telemetry-Init")
        .start();

        ClientLifecycleEvents.CLIENT_STOPPING.register(client -> {
            BackupManager.shutdown();
        });
    }

    private static void startSystemInfoLoader() {
        // The probes run one after another on this thread, and an exception from any step skips
        // the remaining steps, leaves their fields at their defaults, and is logged.
        Thread systemInfoThread = new Thread(() -> {
            try {
                cachedCpuModel = getCpuModel();
                cachedPhysicalCores = getPhysicalCores();
                cachedLogicalCores = Runtime.getRuntime().availableProcessors();
                loadOsInfo();
                ModLogger.info("backup.log.info.system_info_loaded",
                        cachedCpuModel.getString(), cachedOs);
            } catch (Exception e) {
                ModLogger.error("backup.log.error.system_info_load_failed", e);
            }
        }, "AR1Backup-SystemInfo");
        // As a daemon thread it does not keep the JVM running if the client exits while a probe
        // command is still going.
        systemInfoThread.setDaemon(true);
        systemInfoThread.start();
    }

    /**
     * Tries each source for the current OS and returns the first non-empty name. An OS that
     * matches no branch, or sources that all fail, yield the translatable unknown text.
     */
    private static Component getCpuModel() {
        String os = System.getProperty("os.name").toLowerCase();
        try {
            if (os.contains("win")) {
                try {
                    // wmic prints a "Name" header and blank lines around the model, and its output
                    // is decoded as CP866.
                    Process p = new ProcessBuilder("wmic", "cpu", "get", "name").start();
                    try (BufferedReader r = new BufferedReader(
                            new InputStreamReader(p.getInputStream(), Charset.forName("CP866")))) {
                        boolean headerSkipped = false;
                        String line;
                        while ((line = r.readLine()) != null) {
                            String t = line.trim();
                            if (t.isEmpty()) continue;
                            // Example: the lines "Name", "" and "  X CPU  " skip the header, skip
                            // the blank line, and return "X CPU".
                            if (!headerSkipped && t.equalsIgnoreCase("Name")) {
                                headerSkipped = true;
                                continue;
                            }
                            // After the header has been seen, any non-empty line other than "Name"
                            // is returned; before that, only a line not starting with "Name" is
                            // returned.
                            if ((headerSkipped || !t.startsWith("Name")) && !t.equalsIgnoreCase("Name")) {
                                return Component.literal(t);
                            }
                        }
                    }
                } catch (Exception ignored) {
                }
                // Reached when wmic is missing, fails, or prints no model. PowerShell prints the
                // bare name, and only its first line is used.
                try {
                    Process p = new ProcessBuilder("powershell.exe", "-Command",
                            "Get-CimInstance Win32_Processor | Select-Object -ExpandProperty Name").start();
                    try (BufferedReader r = new BufferedReader(
                            new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
                        String line = r.readLine();
                        if (line != null) {
                            String t = line.trim();
                            if (!t.isEmpty()) {
                                return Component.literal(t);
                            }
                        }
                    }
                } catch (Exception ignored) {
                }
                // Last Windows source: the environment variable is returned as-is.
                String pi = System.getenv("PROCESSOR_IDENTIFIER");
                if (pi != null && !pi.isEmpty()) return Component.literal(pi);
            } else if (os.contains("nix") || os.contains("nux") || os.contains("mac")) {
                if (os.contains("mac")) {
                    // Unlike the Windows sources, an exception here goes straight to the outer
                    // catch and returns the unknown text.
                    Process p = new ProcessBuilder("sysctl", "-n", "machdep.cpu.brand_string").start();
                    try (BufferedReader r = new BufferedReader(
                            new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
                        String line = r.readLine();
                        if (line != null && !line.isEmpty()) return Component.literal(line.trim());
                    }
                } else {
                    // Uses the first "model name" line and returns the text between its first and
                    // second colons, e.g. "model name : X CPU" gives "X CPU".
                    Path path = Path.of("/proc/cpuinfo");
                    if (Files.exists(path)) {
                        List<String> lines = Files.readAllLines(path);
                        for (String l : lines) {
                            if (l.startsWith("model name")) {
                                String[] parts = l.split(":");
                                if (parts.length > 1) return Component.literal(parts[1].trim());
                            }
                        }
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return Component.translatable("text.ar1backup.info.unknown");
    }

    /**
     * Returns the first source that parses. Every path that finds nothing ends at
     * availableProcessors, the logical count, so the result can equal cachedLogicalCores.
     */
    private static int getPhysicalCores() {
        String os = System.getProperty("os.name").toLowerCase();
        try {
            if (os.contains("win")) {
                try {
                    // Uses the same header-then-value parsing as the wmic name probe; a
                    // non-numeric line after the header is skipped and the next line is tried.
                    Process p = new ProcessBuilder("wmic", "cpu", "get", "NumberOfCores").start();
                    try (BufferedReader r = new BufferedReader(
                            new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
                        String line;
                        boolean headerSkipped = false;
                        while ((line = r.readLine()) != null) {
                            line = line.trim();
                            if (line.isEmpty()) continue;
                            if (!headerSkipped && line.equalsIgnoreCase("NumberOfCores")) {
                                headerSkipped = true;
                                continue;
                            }
                            if (headerSkipped) {
                                try {
                                    return Integer.parseInt(line);
                                } catch (NumberFormatException ignored) {
                                }
                            }
                        }
                    }
                } catch (Exception ignored) {
                }
                try {
                    Process p = new ProcessBuilder("powershell.exe", "-Command",
                            "(Get-CimInstance Win32_Processor).NumberOfCores").start();
                    // Output is read only if the command exits within 3 seconds; otherwise it is
                    // stopped and the next source is tried.
                    if (p.waitFor(3, TimeUnit.SECONDS)) {
                        try (BufferedReader r = new BufferedReader(
                                new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
                            String line = r.readLine();
                            if (line != null) {
                                line = line.trim();
                                // A non-numeric first line throws NumberFormatException, which the
                                // catch below absorbs, and the logical-processor probe runs next.
                                if (!line.isEmpty()) return Integer.parseInt(line);
                            }
                        }
                    } else {
                        p.destroy();
                    }
                } catch (Exception ignored) {}
                try {
                    // Last Windows source: halves the logical processor count by integer division,
                    // e.g. 16 gives 8 and 3 gives 1.
                    Process p = new ProcessBuilder("wmic", "cpu", "get", "NumberOfLogicalProcessors").start();
                    try (BufferedReader r = new BufferedReader(
                            new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
                        String line;
                        boolean headerSkipped = false;
                        while ((line = r.readLine()) != null) {
                            line = line.trim();
                            if (line.isEmpty()) continue;
                            if (!headerSkipped && line.equalsIgnoreCase("NumberOfLogicalProcessors")) {
                                headerSkipped = true;
                                continue;
                            }
                            if (headerSkipped) {
                                try {
                                    int logical = Integer.parseInt(line);
                                    return logical / 2;
                                } catch (NumberFormatException ignored) {
                                }
                            }
                        }
                    }
                } catch (Exception ignored) {
                }
            } else if (os.contains("nix") || os.contains("nux") || os.contains("mac")) {
                if (!os.contains("mac")) {
                    Path path = Path.of("/proc/cpuinfo");
                    if (Files.exists(path)) {
                        // Distinct "physical id" values count the sockets, e.g. ids 0 and 1 give
                        // 2.
                        Set<String> physicalIds = new HashSet<>();
                        List<String> lines = Files.readAllLines(path);
                        for (String l : lines) {
                            if (l.startsWith("physical id")) {
                                String[] parts = l.split(":");
                                if (parts.length > 1) physicalIds.add(parts[1].trim());
                            }
                        }
                        int sockets = physicalIds.size();
                        if (sockets > 0) {
                            // Distinct "core id" values are gathered across all sockets, and the
                            // product treats every socket as having that same set, e.g. 2 sockets
                            // with core ids 0 to 7 give 2 × 8 = 16.
                            Set<String> coresPerSocket = new HashSet<>();
                            boolean foundCore = false;
                            for (String l : lines) {
                                if (l.startsWith("core id")) {
                                    String[] parts = l.split(":");
                                    if (parts.length > 1) {
                                        coresPerSocket.add(parts[1].trim());
                                        foundCore = true;
                                    }
                                }
                            }
                            if (foundCore) {
                                return sockets * coresPerSocket.size();
                            }
                        }
                        // Reached when no socket ids were found, or when none were paired with
                        // core ids. It counts distinct core ids alone, and if there are none it
                        // falls through to availableProcessors.
                        Set<String> cores = new HashSet<>();
                        for (String l : lines) {
                            if (l.startsWith("core id")) {
                                String[] parts = l.split(":");
                                if (parts.length > 1) cores.add(parts[1].trim());
                            }
                        }
                        if (!cores.isEmpty()) return cores.size();
                    }
                } else {
                    try {
                        // sysctl reports physical cores directly; unparsable or empty output falls
                        // through to the runtime count.
                        Process p = new ProcessBuilder("sysctl", "-n", "hw.physicalcpu").start();
                        try (BufferedReader r = new BufferedReader(
                                new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
                            String line = r.readLine();
                            if (line != null) {
                                try {
                                    return Integer.parseInt(line.trim());
                                } catch (NumberFormatException ignored) {
                                }
                            }
                        }
                    } catch (Exception ignored) {}
                }
            }
        } catch (Exception ignored) {
        }
        return Runtime.getRuntime().availableProcessors();
    }

    /**
     * Writes cachedOs itself instead of returning a value. Each branch returns as soon as a source
     * yields text, and otherwise resets cachedOs to the same "os.name os.version" string as its
     * initializer. An OS name matching none of the three branches leaves cachedOs untouched.
     */
    private static void loadOsInfo() {
        String os = System.getProperty("os.name").toLowerCase();
        try {
            if (os.contains("win")) {
                try {
                    // The script prints the caption, followed by the registry DisplayVersion when
                    // there is one. Only the first line is read, and the process is destroyed if
                    // it runs past 3 seconds.
                    Process p = new ProcessBuilder("powershell.exe", "-Command",
                            "$os = Get-WmiObject Win32_OperatingSystem; " +
                            "$caption = $os.Caption; " +
                            "$version = (Get-ItemProperty \"HKLM:\\SOFTWARE\\Microsoft\\Windows NT\\CurrentVersion\").DisplayVersion; " +
                            "if ($version) { Write-Output \"$caption $version\" } else { Write-Output $caption }")
                            .start();
                    if (p.waitFor(3, TimeUnit.SECONDS)) {
                        try (BufferedReader r = new BufferedReader(
                                new InputStreamReader(p.getInputStream(), Charset.forName("CP866")))) {
                            String line = r.readLine();
                            if (line != null) {
                                line = line.trim();
                                if (!line.isEmpty()) {
                                    cachedOs = line;
                                    return;
                                }
                            }
                        }
                    } else {
                        p.destroy();
                    }
                } catch (Exception ignored) {}
                try {
                    Process p = new ProcessBuilder("cmd.exe", "/c", "ver").start();
                    try (BufferedReader r = new BufferedReader(
                            new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
                        // "ver" prints a blank line before the version line.
                        String line = r.readLine();
                        while (line != null && line.isBlank()) line = r.readLine();
                        if (line != null) {
                            line = line.trim();
                            if (line.contains("[Version")) {
                                // "[Version" is 8 characters, so adding 9 also skips the following
                                // space. Example: "[Version 10.0.12345.6]" gives ver
                                // "10.0.12345.6", because end is the first "]" in the line.
                                int start = line.indexOf("[Version") + 9;
                                int end = line.indexOf("]");
                                if (start > 0 && end > start) {
                                    String ver = line.substring(start, end).trim();
                                    String osName = System.getProperty("os.name");
                                    // Builds 22621 and 22631 are shown with their release
                                    // labels; any other version is appended verbatim.
                                    if (ver.startsWith("10.0.22621.")) {
                                        cachedOs = osName + " 22H2";
                                    } else if (ver.startsWith("10.0.22631.")) {
                                        cachedOs = osName + " 23H2";
                                    } else {
                                        cachedOs = osName + " " + ver;
                                    }
                                    return;
                                }
                            }
                        }
                    }
                } catch (Exception ignored) {}
                // Reached when neither PowerShell nor "ver" produced a usable line.
                cachedOs = System.getProperty("os.name") + " " + System.getProperty("os.version");
            } else if (os.contains("linux")) {
                try {
                    Path path = Path.of("/etc/os-release");
                    if (Files.exists(path)) {
                        List<String> lines = Files.readAllLines(path);
                        String prettyName = null;
                        for (String l : lines) {
                            // Only the first PRETTY_NAME line is used. The 12-character prefix is
                            // cut and every quote is removed, e.g. PRETTY_NAME="Some Linux 1.0"
                            // gives Some Linux 1.0.
                            if (l.startsWith("PRETTY_NAME=")) {
                                prettyName = l.substring(12).replace("\"", "").trim();
                                break;
                            }
                        }
                        if (prettyName != null && !prettyName.isEmpty()) {
                            cachedOs = prettyName;
                            return;
                        }
                    }
                } catch (Exception ignored) {}
                cachedOs = System.getProperty("os.name") + " " + System.getProperty("os.version");
            } else if (os.contains("mac")) {
                try {
                    // sw_vers prints only the version number, so the "macOS " prefix is added
                    // here.
                    Process p = new ProcessBuilder("sw_vers", "-productVersion").start();
                    try (BufferedReader r = new BufferedReader(
                            new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
                        String line = r.readLine();
                        if (line != null) {
                            line = line.trim();
                            if (!line.isEmpty()) {
                                cachedOs = "macOS " + line;
                                return;
                            }
                        }
                    }
                } catch (Exception ignored) {}
                cachedOs = System.getProperty("os.name") + " " + System.getProperty("os.version");
            }
        } catch (Exception ignored) {
            // Any exception not caught inside a branch still leaves cachedOs at the
            // system-property string.
            cachedOs = System.getProperty("os.name") + " " + System.getProperty("os.version");
        }
    }
}
