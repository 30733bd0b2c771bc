package games.brennan.dungeonbackup.api;

import games.brennan.dungeonbackup.core.DataMigration;
import games.brennan.dungeonbackup.core.ExternalRoots;
import games.brennan.dungeonbackup.core.FileTrees;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

/**
 * Everything the library needs to know about one mod's data, in one value.
 */
public final class Registration {

    /** The bookkeeping directory under {@code dataRoot}; always excluded from the data-root source. */
    public static final String BACKUPS_DIR = "backups";

    private final String modId;
    private final String displayName;
    private final Supplier<String> modVersion;
    private final Path dataRoot;
    private final String rootLabel;
    private final Set<String> excludeTopLevel;
    private final Map<String, Path> extraRoots;
    private final String externalDirName;
    private final List<Relocation> relocations;
    private final Predicate<Path> livenessProbe;
    private final Function<Path, Optional<String>> siblingProbe;
    private final Runnable beforeMigration;
    private final Runnable onRestored;
    private final Set<Trigger> triggers;
    private final BooleanSupplier promptSuppressed;
    private final String dataDescriptionKey;
    private final String backupCommandAlias;
    private final String restoreCommandAlias;
    private final String legacyOverrideProperty;
    private final String legacyOverrideEnv;

    private Registration(Builder b) {
        modId = b.modId;
        displayName = b.displayName == null ? b.modId : b.displayName;
        modVersion = b.modVersion == null ? (() -> "") : b.modVersion;
        dataRoot = b.dataRoot;
        rootLabel = b.rootLabel == null ? b.modId : b.rootLabel;
        // The backups folder is always self-excluded, whatever else the consumer excluded.
        Set<String> excluded = new LinkedHashSet<>(b.excludeTopLevel);
        excluded.add(BACKUPS_DIR);
        excludeTopLevel = Collections.unmodifiableSet(excluded);
        extraRoots = Collections.unmodifiableMap(new LinkedHashMap<>(b.extraRoots));
        externalDirName = b.externalDirName == null ? b.modId : b.externalDirName;
        relocations = List.copyOf(b.relocations);
        livenessProbe = b.livenessProbe == null ? this::defaultLiveness : b.livenessProbe;
        siblingProbe = b.siblingProbe == null ? this::defaultSiblingProbe : b.siblingProbe;
        beforeMigration = b.beforeMigration == null ? (() -> {}) : b.beforeMigration;
        onRestored = b.onRestored == null ? (() -> {}) : b.onRestored;
        triggers = b.triggers.isEmpty()
                ? Collections.unmodifiableSet(EnumSet.allOf(Trigger.class))
                : Collections.unmodifiableSet(EnumSet.copyOf(b.triggers));
        promptSuppressed = b.promptSuppressed == null ? (() -> false) : b.promptSuppressed;
        dataDescriptionKey = b.dataDescriptionKey;
        backupCommandAlias = b.backupCommandAlias;
        restoreCommandAlias = b.restoreCommandAlias;
        legacyOverrideProperty = b.legacyOverrideProperty;
        legacyOverrideEnv = b.legacyOverrideEnv;
    }

    // ------------------------------------------------------------------
    // Identity
    // ------------------------------------------------------------------

    /** Mod id — names the archives. */
    public String modId() { return modId; }

    /** Human-facing name; defaults to the mod id. */
    public String displayName() { return displayName; }

    /** The mod's own version, read on each call; empty if unknown or the supplier fails. */
    public String modVersion() {
        try {
            String v = modVersion.get();
            return v == null ? "" : v;
        } catch (RuntimeException e) {
            return "";
        }
    }

    /** The data root — the directory whose contents are archived. */
    public Path dataRoot() { return dataRoot; }

    // ------------------------------------------------------------------
    // Paths
    // ------------------------------------------------------------------

    /** Archive label for the {@code dataRoot} source. */
    public String rootLabel() { return rootLabel; }

    /** Top-level names pruned from the {@code dataRoot} archive ({@code backups} is always among them). */
    public Set<String> excludeTopLevel() { return excludeTopLevel; }

    /** Additional directories archived alongside {@code dataRoot}, by label. */
    public Map<String, Path> extraRoots() { return extraRoots; }

    /** {@code dataRoot/backups} — where this mod's archives live. */
    public Path backupsRoot() { return dataRoot.resolve(BACKUPS_DIR); }

    /** Name of this mod's subdirectory under an external backups root. */
    public String externalDirName() { return externalDirName; }

    /** External backup root for this mod, or empty when none resolves. */
    public Optional<Path> externalBackupsRoot() {
        return ExternalRoots.resolve(externalDirName);
    }

    /** The archive layout — the dataRoot source first, then the extra roots. */
    public List<Source> sources() {
        List<Source> sources = new ArrayList<>();
        sources.add(new Source(rootLabel, dataRoot, excludeTopLevel));
        extraRoots.forEach((label, dir) -> sources.add(new Source(label, dir)));
        return List.copyOf(sources);
    }

    /** Where restore writes — exactly the {@link #sources() archive layout}. */
    public List<Source> restoreTargets() { return sources(); }

    /** Data moved from legacy to new locations. Empty when the mod never relocated anything. */
    public List<Relocation> relocations() { return relocations; }

    /** Hook run before migration; a no-op unless set. */
    public Runnable beforeMigration() { return beforeMigration; }

    // ------------------------------------------------------------------
    // Live data
    // ------------------------------------------------------------------

    /**
     * Whether this root holds live data. Defaults to "contains any file outside the excluded
     * top-level names"; a consumer can override it via {@link Builder#livenessProbe}.
     */
    public boolean hasLiveData(Path root) {
        try {
            return livenessProbe.test(root);
        } catch (RuntimeException e) {
            // A probe that can't decide is treated as having found data.
            return true;
        }
    }

    /**
     * Whether the given instance holds this mod's data, either under the root label or at a
     * relocation's legacy location. Returns a short human description of what it found.
     *
     * <p>A consumer can override it via {@link Builder#siblingProbe}.</p>
     */
    public Optional<String> dataHeldBy(Path instanceRoot) {
        try {
            Optional<String> held = siblingProbe.apply(instanceRoot);
            return held == null ? Optional.empty() : held;
        } catch (RuntimeException e) {
            // A failing probe reports nothing found.
            return Optional.empty();
        }
    }

    // ------------------------------------------------------------------
    // Presentation
    // ------------------------------------------------------------------

    /** Callback for after a restore; a no-op unless set. */
    public Runnable onRestored() { return onRestored; }

    /** Whether the mod's own prompt opt-out is set. Defaults to false. */
    public boolean promptSuppressed() {
        try {
            return promptSuppressed.getAsBoolean();
        } catch (RuntimeException e) {
            // Never suppress on a failing predicate.
            return false;
        }
    }

    /** Language key for this mod's data noun. Null = generic. */
    public String dataDescriptionKey() { return dataDescriptionKey; }

    /** Gate points this mod backs up at; all of them unless the builder named some. */
    public Set<Trigger> triggers() { return triggers; }

    /** Whether a scheduled backup should fire at this gate point. */
    public boolean backsUpOn(Trigger trigger) { return triggers.contains(trigger); }

    /** Command alias for backup, or null. */
    public String backupCommandAlias() { return backupCommandAlias; }

    /** Command alias for restore, or null. */
    public String restoreCommandAlias() { return restoreCommandAlias; }

    /** Legacy system-property override name read alongside the library's own, or null. */
    public String legacyOverrideProperty() { return legacyOverrideProperty; }

    /** Legacy environment-variable override name, or null. */
    public String legacyOverrideEnv() { return legacyOverrideEnv; }

    // ------------------------------------------------------------------
    // Internals
    // ------------------------------------------------------------------

    private boolean defaultLiveness(Path root) {
        return FileTrees.containsAnyFile(root, excludeTopLevel);
    }

    private Optional<String> defaultSiblingProbe(Path instanceRoot) {
        // Data under the root label in the instance.
        if (FileTrees.containsAnyFile(instanceRoot.resolve(rootLabel), excludeTopLevel)) {
            return Optional.of(displayName + " data");
        }
        // Otherwise, data at any relocation's legacy location under the instance's config.
        if (DataMigration.hasLegacyData(relocations, instanceRoot.resolve("config"))) {
            return Optional.of(displayName + " data");
        }
        return Optional.empty();
    }

    @Override
    public String toString() {
        return "Registration[" + modId + " -> " + dataRoot + "]";
    }

    // ------------------------------------------------------------------
    // Builder
    // ------------------------------------------------------------------

    public static Builder builder(String modId) {
        return new Builder(modId);
    }

    public static final class Builder {
        private final String modId;
        private String displayName;
        private Supplier<String> modVersion;
        private Path dataRoot;
        private String rootLabel;
        private final Set<String> excludeTopLevel = new LinkedHashSet<>();
        private final Map<String, Path> extraRoots = new LinkedHashMap<>();
        private String externalDirName;
        private final List<Relocation> relocations = new ArrayList<>();
        private Predicate<Path> livenessProbe;
        private Function<Path, Optional<String>> siblingProbe;
        private Runnable beforeMigration;
        private Runnable onRestored;
        private final Set<Trigger> triggers = EnumSet.noneOf(Trigger.class);
        private BooleanSupplier promptSuppressed;
        private String dataDescriptionKey;
        private String backupCommandAlias;
        private String restoreCommandAlias;
        private String legacyOverrideProperty;
        private String legacyOverrideEnv;

        private Builder(String modId) {
            if (modId == null || !modId.matches("[a-z0-9_]+")) {
                throw new IllegalArgumentException("modId must be a valid mod id: " + modId);
            }
            this.modId = modId;
        }

        public Builder displayName(String name) { this.displayName = name; return this; }
        public Builder modVersion(Supplier<String> version) { this.modVersion = version; return this; }
        public Builder dataRoot(Path root) { this.dataRoot = root; return this; }
        public Builder rootLabel(String label) { this.rootLabel = label; return this; }
        public Builder excludeTopLevel(String name) { excludeTopLevel.add(name); return this; }
        public Builder alsoBackUp(String label, Path dir) {
            if (dir != null) extraRoots.put(label, dir);
            return this;
        }
        public Builder externalDirName(String name) { this.externalDirName = name; return this; }

        /** Register one relocation ({@code legacy} relative to the config directory, {@code new} relative to the data root). */
        public Builder relocate(String legacyRelative, String newRelative, Kind kind) {
            relocations.add(new Relocation(legacyRelative, newRelative, kind));
            return this;
        }
        public Builder relocations(List<Relocation> list) {
            relocations.addAll(list);
            return this;
        }

        public Builder livenessProbe(Predicate<Path> probe) { this.livenessProbe = probe; return this; }

        /** Overrides the probe behind {@link Registration#dataHeldBy}. */
        public Builder siblingProbe(Function<Path, Optional<String>> probe) { this.siblingProbe = probe; return this; }

        public Builder beforeMigration(Runnable hook) { this.beforeMigration = hook; return this; }
        public Builder onRestored(Runnable hook) { this.onRestored = hook; return this; }

        /** Limits gate-point backups to the given triggers; by default all of them fire. */
        public Builder backupOn(Trigger first, Trigger... rest) {
            triggers.add(first);
            Collections.addAll(triggers, rest);
            return this;
        }

        public Builder promptSuppressed(BooleanSupplier suppressed) {
            this.promptSuppressed = suppressed;
            return this;
        }

        /** Language key for this mod's data noun; null (the default) means generic. */
        public Builder dataDescriptionKey(String key) { this.dataDescriptionKey = key; return this; }

        /** Command aliases for backup and restore. */
        public Builder commandAliases(String backup, String restore) {
            this.backupCommandAlias = backup;
            this.restoreCommandAlias = restore;
            return this;
        }

        public Builder legacyOverrideNames(String property, String env) {
            this.legacyOverrideProperty = property;
            this.legacyOverrideEnv = env;
            return this;
        }

        public Registration build() {
            if (dataRoot == null) throw new IllegalStateException("dataRoot is required for " + modId);
            Registration r = new Registration(this);
            // Two sources writing the same archive label would clash; catch that at registration.
            Set<String> labels = new LinkedHashSet<>();
            for (Source s : r.sources()) {
                if (!labels.add(s.label())) {
                    throw new IllegalStateException("duplicate archive label '" + s.label()
                            + "' for " + modId);
                }
            }
            return r;
        }

        /** Builds and {@linkplain DungeonBackup#add registers} in one step. */
        public Registration register() {
            return DungeonBackup.add(build());
        }
    }
}
