package games.brennan.dungeonbackup.api;

/**
 * A gate point where a registered mod requests a backup. A registration may limit which points
 * it backs up at.
 */
public enum Trigger {
    /** A world is loading. */
    WORLD_LOAD,
    /** The player died. */
    PLAYER_DEATH,
    /** The play session is ending. */
    SESSION_END
}
