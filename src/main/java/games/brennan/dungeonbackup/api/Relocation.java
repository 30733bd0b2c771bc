package games.brennan.dungeonbackup.api;

import java.nio.file.Path;

/**
 * One relocation — data that moved from a legacy location to a new one.
 *
 * <p>The two paths are resolved against different roots: {@code legacyRelative} against the
 * instance's {@code config/} directory, {@code newRelative} against the data root. Both are
 * {@code /}-separated; empty segments are ignored.</p>
 *
 * @param legacyRelative legacy location relative to the config directory
 * @param newRelative    new location relative to the data root; may be nested ({@code "foo/bar"})
 * @param kind           directory or single file
 */
public record Relocation(String legacyRelative, String newRelative, Kind kind) {

    public Relocation {
        if (legacyRelative == null || legacyRelative.isBlank()) {
            throw new IllegalArgumentException("legacyRelative is required");
        }
        if (newRelative == null || newRelative.isBlank()) {
            throw new IllegalArgumentException("newRelative is required");
        }
        if (kind == null) throw new IllegalArgumentException("kind is required");
    }

    /** The legacy location, given the instance's {@code config/} directory. */
    public Path legacyPath(Path configDir) {
        return resolve(configDir, legacyRelative);
    }

    /** The new location, given the data root. */
    public Path newPath(Path dataRoot) {
        return resolve(dataRoot, newRelative);
    }

    public static Path resolve(Path base, String relative) {
        Path p = base;
        for (String segment : relative.split("/")) {
            if (!segment.isEmpty()) p = p.resolve(segment);
        }
        return p;
    }
}
