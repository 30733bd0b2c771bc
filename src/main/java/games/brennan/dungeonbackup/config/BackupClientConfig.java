/*
 * Defines a NeoForge config spec with a backups section holding the backup mode and how many
 * archives to keep per mod version, and install() hands BackupSettings getters and setters over
 * these values. Until the spec is loaded, the getters return the built-in defaults and the setters
 * do nothing. Once loaded, a setter saves only when the value actually changes.
 */
package games.brennan.dungeonbackup.config;

import games.brennan.dungeonbackup.api.BackupSettings;
import games.brennan.dungeonbackup.core.BackupMode;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * The user-facing backup settings.
 */
public final class BackupClientConfig {

    public static final ModConfigSpec SPEC;

    /** Where restore points are written. */
    public static final ModConfigSpec.EnumValue<BackupMode> BACKUP_MODE;

    /** How many archives to keep for each version of each mod. */
    public static final ModConfigSpec.IntValue BACKUPS_PER_VERSION;

    static {
        ModConfigSpec.Builder b = new ModConfigSpec.Builder();

        // push and pop nest both keys under the backups section, so they appear as
        // backups.backupMode and backups.backupsPerVersion.
        b.push("backups");
        BACKUP_MODE = b
            .comment("Where restore points of your mods' player data are written.",
                     "EXTERNAL keeps a copy outside the Minecraft instance as well as inside it — the only",
                     "setting that survives the instance being deleted or reinstalled. INSTANCE keeps them",
                     "inside the instance only: likely safe from a modpack update, but a pack can overwrite the",
                     "data root too — and certainly lost with the instance itself. OFF disables backups entirely.",
                     "A launch flag -Ddungeonbackup.backups=<mode> (or DUNGEONBACKUP_BACKUPS) overrides this.")
            .defineEnum("backupMode", BackupMode.DEFAULT);
        BACKUPS_PER_VERSION = b
            .comment("How many backup archives to keep for each version of each mod.",
                     "Older archives for that version are removed once there are more than this.",
                     "Lowering it takes effect the next time a backup is written, which will remove",
                     "archives you already have.")
            .defineInRange("backupsPerVersion", 5, BackupSettings.PER_VERSION_MIN,
                BackupSettings.PER_VERSION_MAX);
        b.pop();

        // Building in the static initialiser after both values are defined means SPEC, BACKUP_MODE
        // and BACKUPS_PER_VERSION are all set once the class is loaded.
        SPEC = b.build();
    }

    private BackupClientConfig() {}

    /** Wires the config into {@link BackupSettings}. */
    public static void install() {
        BackupSettings.install(
            // Before the config is loaded, fall back to the defaults.
            () -> SPEC.isLoaded() ? BACKUP_MODE.get() : BackupMode.DEFAULT,
            mode -> { if (SPEC.isLoaded() && BACKUP_MODE.get() != mode) { BACKUP_MODE.set(mode); BACKUP_MODE.save(); } },
            () -> SPEC.isLoaded() ? BACKUPS_PER_VERSION.get() : 5,
            value -> { if (SPEC.isLoaded() && BACKUPS_PER_VERSION.get() != value) { BACKUPS_PER_VERSION.set(value); BACKUPS_PER_VERSION.save(); } }
        );
    }
}
