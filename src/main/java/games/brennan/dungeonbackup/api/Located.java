package games.brennan.dungeonbackup.api;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

/**
 * Where a piece of data lives now, and where it lived before a relocation.
 *
 * <p>Resolution: the preferred location wins whenever it exists; the legacy location is read
 * only while the preferred one is absent.</p>
 *
 * @param preferred where data is read from once it has moved
 * @param legacy    where it came from; only consulted while {@code preferred} is absent
 */
public record Located(Path preferred, Path legacy) {

    /** The location every read goes through. */
    public Path read() {
        return readPath(preferred, legacy);
    }

    /** Both locations, preferred first. */
    public List<Path> all() {
        return List.of(preferred, legacy);
    }

    /**
     * The same rule for callers that hold the two paths rather than a {@link Located}.
     * A null path yields the other one.
     */
    public static Path readPath(Path preferred, Path legacy) {
        if (preferred == null) return legacy;
        if (legacy == null) return preferred;
        return Files.exists(preferred) ? preferred
                : Files.exists(legacy) ? legacy
                : preferred;
    }
}
