package games.brennan.dungeonbackup.api;

import games.brennan.dungeonbackup.core.BackupArchiver;
import games.brennan.dungeonbackup.core.BackupScheduler;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The library's entry point: the registry of everything that backs itself up, and the
 * operations on it.
 *
 * <p>Registrations are keyed by mod id, and registering the same mod id again replaces the
 * earlier registration.</p>
 */
public final class DungeonBackup {

    private static final Logger LOGGER = LoggerFactory.getLogger("DungeonBackup");
    private static final List<Registration> REGISTRATIONS = new CopyOnWriteArrayList<>();

    private DungeonBackup() {}

    /** Starts a {@link Registration} for a mod. Finish it with {@code register()}, or {@code build()} and {@link #add}. */
    public static Registration.Builder register(String modId) {
        return Registration.builder(modId);
    }

    /** Adds a finished registration. A second registration for the same mod id replaces the first. */
    public static Registration add(Registration registration) {
        REGISTRATIONS.removeIf(r -> r.modId().equals(registration.modId()));
        REGISTRATIONS.add(registration);
        LOGGER.info("[DungeonBackup] Registered {} — data root {}, {} extra root(s), {} relocation(s)",
                registration.modId(), registration.dataRoot(), registration.extraRoots().size(),
                registration.relocations().size());
        return registration;
    }

    public static List<Registration> registrations() {
        return List.copyOf(REGISTRATIONS);
    }

    public static Optional<Registration> registration(String modId) {
        return REGISTRATIONS.stream().filter(r -> r.modId().equals(modId)).findFirst();
    }

    /**
     * Hands a backup request for the registration to the scheduler. An unknown mod id is logged
     * and ignored.
     */
    public static void requestBackup(String modId, String reason) {
        Optional<Registration> registration = registration(modId);
        if (registration.isEmpty()) {
            LOGGER.warn("[DungeonBackup] requestBackup({}) — no such registration", modId);
            return;
        }
        BackupScheduler.request(registration.get(), reason);
    }

    /**
     * Archives now, bypassing the scheduler. Returns empty when the mode writes nothing. Blocks
     * while the archive is written. When the mode writes outside the instance, the new archive
     * is also mirrored to the external backups root.
     */
    public static Optional<BackupArchiver.Result> backupNow(String modId, String reason)
            throws IOException {
        Registration registration = registration(modId)
                .orElseThrow(() -> new IllegalArgumentException("no such registration: " + modId));
        if (!BackupSettings.mode().writesAnything()) return Optional.empty();
        // Read once so the archive and its mirror use the same window.
        int perVersion = BackupSettings.perVersion();
        BackupArchiver.Result result = BackupArchiver.create(registration.backupsRoot(), modId,
                registration.sources(), reason, registration.modVersion(), perVersion);

        if (BackupSettings.mode().writesOutsideTheInstance() && result.wrote()) {
            registration.externalBackupsRoot().ifPresent(external ->
                    BackupArchiver.mirror(result.archive().orElseThrow(), external, modId, perVersion));
        }

        return Optional.of(result);
    }

    /**
     * The archives belonging to one registration across all of its backup folders — the
     * instance and the external tree alike. Empty for an unknown mod id.
     */
    public static List<Path> archives(String modId) {
        Optional<Registration> registration = registration(modId);
        if (registration.isEmpty()) return List.of();
        Registration r = registration.get();
        List<Path> all = new ArrayList<>(BackupArchiver.listArchives(r.backupsRoot(), modId));
        r.externalBackupsRoot().ifPresent(root ->
                all.addAll(BackupArchiver.listArchives(root, modId)));
        return List.copyOf(all);
    }

    /** Drops all registrations. */
    public static void clearRegistrations() {
        REGISTRATIONS.clear();
    }
}
