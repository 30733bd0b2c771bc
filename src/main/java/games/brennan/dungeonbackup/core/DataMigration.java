/*
 * Moves each registration's legacy data out of the config folder into its data root, once per
 * mod id in a running game. Directories are copied under the clobber rule and removed only after
 * a clean copy; a file is copied when its new place is free and removed once the new place holds
 * a file. Nothing here throws: a failed migration is logged and the server starts all the same.
 */
package games.brennan.dungeonbackup.core;

import games.brennan.dungeonbackup.api.Kind;
import games.brennan.dungeonbackup.api.Registration;
import games.brennan.dungeonbackup.api.Relocation;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Migration of relocated data from its legacy location to its new one.
 */
public final class DataMigration {

    private static final Logger LOGGER = LoggerFactory.getLogger("DungeonBackup");

    /** Mod ids already migrated in this running game. */
    private static final Set<String> DONE = ConcurrentHashMap.newKeySet();

    private DataMigration() {}

    /** True when any relocation still has data at its legacy location under {@code configDir}. */
    public static boolean hasLegacyData(List<Relocation> relocations, Path configDir) {
        for (Relocation relocation : relocations) {
            if (hasLegacyData(relocation, configDir)) return true;
        }
        return false;
    }

    private static boolean hasLegacyData(Relocation relocation, Path configDir) {
        Path legacy = relocation.legacyPath(configDir);
        return relocation.kind() == Kind.FILE ? Files.isRegularFile(legacy) : FileTrees.containsAnyFile(legacy);
    }

    /** Moves the registration's legacy data to its new places; acts once per mod id. */
    public static void runOnce(Registration registration, Path configDir) {
        if (!DONE.add(registration.modId())) return;
        if (!hasLegacyData(registration.relocations(), configDir)) return;
        try {
            registration.beforeMigration().run();
        } catch (RuntimeException e) {
            LOGGER.warn("[DungeonBackup] {}: beforeMigration hook failed: {}", registration.modId(), e.toString());
        }
        int moved = 0;
        for (Relocation relocation : registration.relocations()) {
            if (!hasLegacyData(relocation, configDir)) continue;
            Path legacy = relocation.legacyPath(configDir);
            Path target = relocation.newPath(registration.dataRoot());
            try {
                if (relocation.kind() == Kind.DIRECTORY) {
                    FileTrees.CopyReport report = FileTrees.copyTree(legacy, target);
                    moved += report.copied();
                    if (report.clean()) {
                        deleteTree(legacy);
                    } else {
                        LOGGER.warn("[DungeonBackup] {}: {} file(s) of {} couldn't be moved; it stays",
                                registration.modId(), report.failures().size(), legacy);
                    }
                } else {
                    if (!Files.exists(target)) {
                        Files.createDirectories(target.getParent());
                        Files.copy(legacy, target);
                        moved++;
                    }
                    if (Files.isRegularFile(target)) Files.delete(legacy);
                }
            } catch (IOException | SecurityException e) {
                LOGGER.warn("[DungeonBackup] {}: couldn't migrate {} -> {}: {}",
                        registration.modId(), legacy, target, e.toString());
            }
        }
        LOGGER.info("[DungeonBackup] {}: migrated {} file(s) from legacy locations", registration.modId(), moved);
    }

    private static void deleteTree(Path dir) throws IOException {
        try (Stream<Path> paths = Files.walk(dir)) {
            for (Path path : paths.sorted(Comparator.reverseOrder()).toList()) {
                Files.delete(path);
            }
        }
    }
}
