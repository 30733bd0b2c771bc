package games.brennan.dungeonbackup.api;

import java.nio.file.Path;
import java.util.Set;

/**
 * A root the archiver writes as one {@code <label>/} subtree of an archive.
 *
 * @param label           the {@code <label>/} prefix; a single non-empty path segment
 * @param dir             the directory archived under it
 * @param excludeTopLevel top-level names pruned from this source only
 */
public record Source(String label, Path dir, Set<String> excludeTopLevel) {

    public Source {
        if (label == null || label.isBlank() || label.contains("/") || label.contains("\\")) {
            throw new IllegalArgumentException("label must be a single non-empty path segment: " + label);
        }
        excludeTopLevel = excludeTopLevel == null ? Set.of() : Set.copyOf(excludeTopLevel);
    }

    /** A source with nothing pruned. */
    public Source(String label, Path dir) {
        this(label, dir, Set.of());
    }

    /** Whether this source prunes {@code file} relative to {@code dir}. */
    public boolean excludes(Path dir, Path file) {
        Path relative = dir.relativize(file);
        return relative.getNameCount() > 0 && excludeTopLevel.contains(relative.getName(0).toString());
    }
}
