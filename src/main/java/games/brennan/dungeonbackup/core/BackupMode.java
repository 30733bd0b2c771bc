package games.brennan.dungeonbackup.core;

/**
 * Where restore points of the player data are kept.
 */
public enum BackupMode {
    /** Kept outside the Minecraft instance as well as inside it — the only setting that
     *  survives the instance being deleted or reinstalled. The default. */
    EXTERNAL,
    /** Kept inside the Minecraft instance only. Likely safe from a modpack update, but
     *  certainly lost with the instance itself, and a pack *can* replace the data root too. */
    INSTANCE,
    /** No backups at all. */
    OFF;

    public static final BackupMode DEFAULT = EXTERNAL;

    public boolean writesAnything() {
        return this != OFF;
    }

    public boolean writesOutsideTheInstance() {
        return this == EXTERNAL;
    }

    /**
     * Parses a mode name leniently, because it arrives from places that habitually mangle case:
     * a JVM property, an environment variable, a line somebody typed into a launcher.
     *
     * <p>{@code on} is accepted as an alias for {@link #EXTERNAL}.
     *
     * <p>Unknown input falls back to {@link #DEFAULT} rather than {@link #OFF}.
     */
    public static BackupMode parse(String name) {
        if (name == null) {
            return DEFAULT;
        }
        String value = name.trim();
        if (value.isEmpty()) {
            return DEFAULT;
        }
        if (value.equalsIgnoreCase("on")) {
            return EXTERNAL;
        }
        // Also accepted as an alias for INSTANCE.
        if (value.equalsIgnoreCase("instanced")) {
            return INSTANCE;
        }
        for (BackupMode mode : values()) {
            if (mode.name().equalsIgnoreCase(value)) {
                return mode;
            }
        }
        return DEFAULT;
    }

    /**
     * Resolves a launch flag: the JVM property wins over the environment variable, anything
     * present-but-blank counts as absent, and {@code null} with "nothing set" means *untouched*
     * rather than parsed to {@link #DEFAULT}.
     */
    public static BackupMode overrideFrom(String property, String env) {
        String raw = (property != null && !property.isBlank()) ? property : env;
        return (raw == null || raw.isBlank()) ? null : parse(raw);
    }
}
