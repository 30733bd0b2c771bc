package games.brennan.dungeonbackup.api;

/**
 * Whether a {@link Relocation}'s endpoints are directories or files.
 */
public enum Kind {
    DIRECTORY,
    FILE
}
