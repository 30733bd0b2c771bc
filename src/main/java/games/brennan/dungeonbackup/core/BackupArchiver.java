/*
 * Writes, lists, mirrors, prunes and restores one mod's zip archives. An archive holds each
 * source's regular files under <label>/, and its file name carries the mod id, the time, the mod
 * version and the reason: <modId>-<yyyyMMdd-HHmmss>[-n]-v<version>-<reason>.zip, where n tells
 * apart archives made within the same second. The per-version window is read back from the name.
 */
package games.brennan.dungeonbackup.core;

import games.brennan.dungeonbackup.api.Source;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One mod's backup archives in one folder.
 */
public final class BackupArchiver {

    private static final Logger LOGGER = LoggerFactory.getLogger("DungeonBackup");

    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss");

    /** After the mod id: stamp, same-second number, version, reason. */
    private static final Pattern NAME = Pattern.compile("-(\\d{8}-\\d{6})(?:-(\\d+))?-v([^-]*)-(.*)\\.zip");

    private BackupArchiver() {}

    /**
     * What {@link #create} did.
     *
     * @param wrote     whether a new archive was written
     * @param archive   the new archive, when one was written
     * @param fileCount the files the sources hold
     */
    public record Result(boolean wrote, Optional<Path> archive, int fileCount) {}

    /**
     * Writes one archive of the sources into {@code backupsRoot}, unless they hold no file or
     * hold the same files as the newest archive there; then keeps at most {@code perVersion}
     * archives of this mod version in the folder.
     */
    public static synchronized Result create(Path backupsRoot, String modId, List<Source> sources, String reason,
                                String modVersion, int perVersion) throws IOException {
        Map<String, Path> entries = new LinkedHashMap<>();
        for (Source source : sources) {
            for (Path file : FileTrees.filesUnder(source.dir())) {
                if (source.excludes(source.dir(), file)) continue;
                String relative = source.dir().relativize(file).toString().replace('\\', '/');
                entries.put(source.label() + "/" + relative, file);
            }
        }
        if (entries.isEmpty()) return new Result(false, Optional.empty(), 0);
        List<Path> existing = listArchives(backupsRoot, modId);
        if (!existing.isEmpty() && sameAs(existing.get(0), entries)) {
            return new Result(false, Optional.empty(), entries.size());
        }

        Files.createDirectories(backupsRoot);
        String version = modVersion.replaceAll("[^A-Za-z0-9._+]", "_");
        String tail = "-v" + version + "-" + reason.replaceAll("[^A-Za-z0-9._+-]", "_") + ".zip";
        String stamp = LocalDateTime.now().format(STAMP);
        int n = 1;
        for (Path other : existing) {
            Matcher name = match(other, modId);
            if (name.group(1).equals(stamp)) n = Math.max(n, sameSecondNumber(name) + 1);
        }
        Path archive = backupsRoot.resolve(modId + "-" + stamp + (n == 1 ? "" : "-" + n) + tail);
        try (OutputStream out = Files.newOutputStream(archive, StandardOpenOption.CREATE_NEW);
             ZipOutputStream zip = new ZipOutputStream(out)) {
            for (Map.Entry<String, Path> entry : entries.entrySet()) {
                zip.putNextEntry(new ZipEntry(entry.getKey()));
                Files.copy(entry.getValue(), zip);
                zip.closeEntry();
            }
        }
        LOGGER.info("[DungeonBackup] {}: wrote {} ({} file(s))", modId, archive, entries.size());
        prune(backupsRoot, modId, version, perVersion);
        return new Result(true, Optional.of(archive), entries.size());
    }

    /** Whether the archive holds exactly these entries with these contents. */
    private static boolean sameAs(Path archive, Map<String, Path> entries) {
        try (ZipFile zip = new ZipFile(archive.toFile())) {
            if (zip.size() != entries.size()) return false;
            for (Map.Entry<String, Path> entry : entries.entrySet()) {
                ZipEntry zipEntry = zip.getEntry(entry.getKey());
                if (zipEntry == null) return false;
                try (InputStream in = zip.getInputStream(zipEntry)) {
                    if (!Arrays.equals(in.readAllBytes(), Files.readAllBytes(entry.getValue()))) return false;
                }
            }
            return true;
        } catch (IOException e) {
            // An unreadable newest archive is no reason to skip a backup.
            return false;
        }
    }

    /**
     * Copies the archive into {@code externalRoot} under the same name and keeps the same
     * per-version window there. Failures are logged.
     */
    public static void mirror(Path archive, Path externalRoot, String modId, int perVersion) {
        try {
            Files.createDirectories(externalRoot);
            Files.copy(archive, externalRoot.resolve(archive.getFileName().toString()),
                    StandardCopyOption.REPLACE_EXISTING);
            Matcher name = match(archive, modId);
            if (name != null) prune(externalRoot, modId, name.group(3), perVersion);
        } catch (IOException | SecurityException e) {
            LOGGER.warn("[DungeonBackup] {}: couldn't mirror {} to {}: {}", modId, archive, externalRoot,
                    e.toString());
        }
    }

    /** Deletes the oldest archives of this mod version past the newest {@code perVersion}. */
    private static void prune(Path root, String modId, String version, int perVersion) {
        List<Path> sameVersion = listArchives(root, modId).stream()
                .filter(p -> match(p, modId).group(3).equals(version)).toList();
        for (Path old : sameVersion.subList(Math.min(perVersion, sameVersion.size()), sameVersion.size())) {
            try {
                Files.deleteIfExists(old);
                LOGGER.info("[DungeonBackup] {}: removed old backup {}", modId, old);
            } catch (IOException | SecurityException e) {
                LOGGER.warn("[DungeonBackup] Couldn't delete {}: {}", old, e.toString());
            }
        }
    }

    private static Matcher match(Path file, String modId) {
        String name = file.getFileName().toString();
        if (!name.startsWith(modId + "-")) return null;
        Matcher matcher = NAME.matcher(name.substring(modId.length()));
        return matcher.matches() ? matcher : null;
    }

    private static int sameSecondNumber(Matcher name) {
        return name.group(2) == null ? 1 : Integer.parseInt(name.group(2));
    }

    /** This mod's archives in {@code root}, newest first; empty when the folder can't be read. */
    public static List<Path> listArchives(Path root, String modId) {
        if (root == null || !Files.isDirectory(root)) return List.of();
        List<Path> archives = new ArrayList<>();
        try (Stream<Path> children = Files.list(root)) {
            for (Path child : children.toList()) {
                if (Files.isRegularFile(child) && match(child, modId) != null) archives.add(child);
            }
        } catch (IOException | SecurityException e) {
            return List.of();
        }
        archives.sort(Comparator.<Path, String>comparing(p -> match(p, modId).group(1))
                .thenComparingInt(p -> sameSecondNumber(match(p, modId))).reversed());
        return archives;
    }

    /** The bytes of this mod's archives in {@code root}. */
    public static long totalSize(Path root, String modId) {
        long total = 0;
        for (Path archive : listArchives(root, modId)) {
            try {
                total += Files.size(archive);
            } catch (IOException | SecurityException e) {
                // Gone or unreadable since it was listed: it takes no room.
            }
        }
        return total;
    }

    /** Deletes this mod's archives in {@code root}. */
    public static void clear(Path root, String modId) {
        for (Path archive : listArchives(root, modId)) {
            try {
                Files.deleteIfExists(archive);
            } catch (IOException | SecurityException e) {
                LOGGER.warn("[DungeonBackup] Couldn't delete {}: {}", archive, e.toString());
            }
        }
    }

    /** A short size: bytes, or KB, MB, GB with one decimal. */
    public static String formatBytes(long bytes) {
        if (bytes < 1024) return bytes + " B";
        String[] units = {"KB", "MB", "GB"};
        double value = bytes / 1024.0;
        int unit = 0;
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        return String.format(Locale.ROOT, "%.1f %s", value, units[unit]);
    }

    /**
     * Writes each entry {@code <label>/<path>} to {@code <path>} under the target with that label,
     * replacing what is there. Entries whose label no target has are skipped.
     *
     * @return files written
     */
    public static int restore(Path archive, List<Source> targets) throws IOException {
        Map<String, Path> dirs = new LinkedHashMap<>();
        for (Source target : targets) dirs.put(target.label(), target.dir());
        int written = 0;
        try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(archive))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                int slash = entry.getName().indexOf('/');
                Path dir = slash < 0 ? null : dirs.get(entry.getName().substring(0, slash));
                if (dir == null || entry.isDirectory()) continue;
                Path target = dir.resolve(entry.getName().substring(slash + 1));
                Files.createDirectories(target.getParent());
                Files.copy(zip, target, StandardCopyOption.REPLACE_EXISTING);
                written++;
            }
        }
        LOGGER.info("[DungeonBackup] Restored {} file(s) from {}", written, archive);
        return written;
    }
}
