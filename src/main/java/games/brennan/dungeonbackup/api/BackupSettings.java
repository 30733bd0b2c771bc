package games.brennan.dungeonbackup.api;

import games.brennan.dungeonbackup.core.BackupArchiver;
import games.brennan.dungeonbackup.core.BackupMode;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.IntConsumer;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The user-facing backup settings (the backup mode and the per-version window), the operator
 * override, and operations across the backup folders of every registration.
 */
public final class BackupSettings {

    private static final Logger LOGGER = LoggerFactory.getLogger("DungeonBackup");

    /**
     * The operator force-override, as the system property {@code -Ddungeonbackup.backups=...}
     * or the environment variable {@code DUNGEONBACKUP_BACKUPS}. Registrations may add legacy
     * names of their own.
     */
    public static final String OVERRIDE_PROPERTY = "dungeonbackup.backups";
    public static final String OVERRIDE_ENV = "DUNGEONBACKUP_BACKUPS";

    /** The range of the per-version window; the default is 5. */
    public static final int PER_VERSION_MIN = 1;
    public static final int PER_VERSION_MAX = 20;

    private static volatile Supplier<BackupMode> modeProvider = () -> BackupMode.DEFAULT;
    private static volatile Consumer<BackupMode> modeWriter = m -> {};
    private static volatile IntSupplier perVersionProvider = () -> 5;
    private static volatile IntConsumer perVersionWriter = n -> {};

    /** Resolved and cached on first use. */
    private static volatile BackupMode override = null;
    private static volatile boolean overrideResolved = false;

    private BackupSettings() {}

    /**
     * Wires the settings to their storage. Until this is called the defaults apply and writes
     * are ignored.
     */
    public static void install(Supplier<BackupMode> mode, Consumer<BackupMode> setMode,
                               IntSupplier perVersion, IntConsumer setPerVersion) {
        modeProvider = mode;
        modeWriter = setMode;
        perVersionProvider = perVersion;
        perVersionWriter = setPerVersion;
    }

    /**
     * The effective mode: the operator override if one is set, else the stored setting.
     *
     * <p>A consumer showing the setting should read {@link #storedMode()} instead, which
     * ignores the override.</p>
     */
    public static BackupMode mode() {
        BackupMode forced = operatorOverride();
        if (forced != null) return forced;
        try {
            BackupMode stored = modeProvider.get();
            return stored == null ? BackupMode.DEFAULT : stored;
        } catch (Throwable notOnThisSide) {
            // The stored setting may be unreadable on this side (e.g. a missing class);
            // fall back to the default.
            return BackupMode.DEFAULT;
        }
    }

    /**
     * What the config holds, with the override ignored. The value a settings screen should
     * show; see {@link #mode()} for why the two differ.
     */
    public static BackupMode storedMode() {
        try {
            BackupMode stored = modeProvider.get();
            return stored == null ? BackupMode.DEFAULT : stored;
        } catch (Throwable notOnThisSide) {
            return BackupMode.DEFAULT;
        }
    }

    /** Writes the stored mode. A null mode is ignored. */
    public static void setMode(BackupMode mode) {
        if (mode == null) return;
        try { modeWriter.accept(mode); } catch (Throwable t) {
            LOGGER.warn("[DungeonBackup] Couldn't store backup mode {}: {}", mode, t.toString());
        }
    }

    /** How many archives are kept per version, clamped to 1..20; 5 if the setting is unreadable. */
    public static int perVersion() {
        try {
            int n = perVersionProvider.getAsInt();
            return Math.max(PER_VERSION_MIN, Math.min(PER_VERSION_MAX, n));
        } catch (Throwable notOnThisSide) { return 5; }
    }

    public static void setPerVersion(int value) {
        try { perVersionWriter.accept(Math.max(PER_VERSION_MIN, Math.min(PER_VERSION_MAX, value))); }
        catch (Throwable t) {
            LOGGER.warn("[DungeonBackup] Couldn't store backups-per-version {}: {}", value, t.toString());
        }
    }

    /** True when an operator override is forcing the mode. */
    public static boolean isOverridden() {
        return operatorOverride() != null;
    }

    /**
     * The operator's forced mode, or null. Resolved once and cached; the name it came from is
     * logged when it is found.
     */
    public static BackupMode operatorOverride() {
        if (overrideResolved) return override;
        synchronized (BackupSettings.class) {
            if (overrideResolved) return override;
            // If the properties or environment can't be read, there is simply no override.
            Resolved resolved;
            try {
                resolved = resolveOverride(System.getProperties()::getProperty, System::getenv,
                        DungeonBackup.registrations());
            } catch (SecurityException restricted) {
                resolved = null;
            }
            if (resolved != null) {
                LOGGER.info("[DungeonBackup] Backup mode forced to {} by {} — the Options "
                        + "setting is ignored while it is set.", resolved.mode(), resolved.source());
                override = resolved.mode();
            }
            overrideResolved = true;
            return override;
        }
    }

    /** An override and the exact name it arrived under. */
    public record Resolved(BackupMode mode, String source) {}

    /**
     * Finds the override and the name it came from. The library's own names are checked first,
     * then each registration's legacy names; for each pair the property comes before the
     * environment variable. Blank values count as unset. Returns null when nothing is set.
     *
     * <p>Takes the lookups as functions so the ordering can be tested without touching the
     * real system properties or environment.</p>
     */
    public static Resolved resolveOverride(Function<String, String> property,
                                           Function<String, String> env,
                                           List<Registration> registrations) {
        // (property, env) pairs, the library's own first.
        final List<String[]> names = new ArrayList<>();
        names.add(new String[]{ OVERRIDE_PROPERTY, OVERRIDE_ENV });
        for (Registration r : registrations) {
            if (r.legacyOverrideProperty() == null && r.legacyOverrideEnv() == null) continue;
            // Either name may be null; null names are skipped below.
            names.add(new String[]{ r.legacyOverrideProperty(), r.legacyOverrideEnv() });
        }
        for (String[] pair : names) {
            String p = pair[0] == null ? null : property.apply(pair[0]);
            if (p != null && !p.isBlank()) {
                return new Resolved(BackupMode.parse(p), pair[0]);
            }
            String e = pair[1] == null ? null : env.apply(pair[1]);
            if (e != null && !e.isBlank()) {
                return new Resolved(BackupMode.parse(e), pair[1]);
            }
        }
        return null;
    }

    /** Forgets the cached override, so it is resolved again on next use. */
    static void resetOverride() {
        synchronized (BackupSettings.class) { override = null; overrideResolved = false; }
    }

    // ------------------------------------------------------------------------
    // Roots, size, archive count — across every registration.
    // ------------------------------------------------------------------------

    /** Every directory some registration writes backups into (instance roots and external roots alike). */
    public static List<Path> roots() {
        List<Path> roots = new ArrayList<>();
        for (Registration r : DungeonBackup.registrations()) {
            roots.add(r.backupsRoot());
            r.externalBackupsRoot().ifPresent(roots::add);
        }
        return List.copyOf(roots);
    }

    public static long totalSize() {
        long total = 0;
        for (Registration r : DungeonBackup.registrations()) {
            total += BackupArchiver.totalSize(r.backupsRoot(), r.modId());
            total += r.externalBackupsRoot()
                    .map(root -> BackupArchiver.totalSize(root, r.modId())).orElse(0L);
        }
        return total;
    }

    public static int archiveCount() {
        int count = 0;
        for (Registration r : DungeonBackup.registrations()) {
            count += BackupArchiver.listArchives(r.backupsRoot(), r.modId()).size();
            count += r.externalBackupsRoot()
                    .map(root -> BackupArchiver.listArchives(root, r.modId()).size()).orElse(0);
        }
        return count;
    }

    /**
     * Deletes every archive in every registration's folders (instance and external). Destructive,
     * and blocking file work.
     */
    public static void clearAll() {
        for (Registration r : DungeonBackup.registrations()) {
            BackupArchiver.clear(r.backupsRoot(), r.modId());
            r.externalBackupsRoot().ifPresent(root -> BackupArchiver.clear(root, r.modId()));
        }
    }
}
