package games.brennan.dungeonbackup.core;

import java.nio.file.Path;
import java.util.Optional;

/**
 * The backups folder outside the Minecraft instance, in the user's home directory, so that
 * external archives survive the instance being deleted or reinstalled.
 */
public final class ExternalRoots {

    /** The folder under the home directory that holds every mod's external backups. */
    static final String FOLDER = "DungeonBackup";

    private ExternalRoots() {}

    /**
     * {@code <home>/DungeonBackup/<dirName>}, or empty when no home directory is known. Creates
     * nothing.
     */
    public static Optional<Path> resolve(String dirName) {
        String home = System.getProperty("user.home");
        if (home == null || home.isBlank()) return Optional.empty();
        return Optional.of(Path.of(home, FOLDER, dirName));
    }
}
