/*
 * Exercises the registration builder and the static registry behind DungeonBackup. A later
 * registration for a mod id replaces the earlier one, and builder settings turn into sources,
 * relocations and triggers. Bad input throws without registering anything.
 */
package games.brennan.dungeonbackup.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class RegistrationTest {

    @AfterEach
    void clear() {
        // The registry is static and shared between tests, so it is emptied after each one.
        DungeonBackup.clearRegistrations();
    }

    @Test
    void registersWithItsLayoutAndASecondRegistrationReplacesTheFirst() {
        DungeonBackup.register("regmod").dataRoot(Path.of("first")).register();
        Registration second = DungeonBackup.register("regmod").dataRoot(Path.of("data"))
                .excludeTopLevel("cache").alsoBackUp("worlds", Path.of("worlds"))
                .relocate("regmod/", "/settings", Kind.DIRECTORY).backupOn(Trigger.PLAYER_DEATH).register();

        assertEquals(List.of(second), DungeonBackup.registrations());
        // The primary source excludes "backups" as well as the "cache" given to excludeTopLevel,
        // so the builder adds that exclusion on its own.
        assertEquals(List.of(new Source("regmod", Path.of("data"), Set.of("cache", "backups")),
                new Source("worlds", Path.of("worlds"))), second.sources());
        // The expected paths show that the stray slashes in "regmod/" and "/settings" are dropped,
        // so "/settings" does not resolve as an absolute path.
        assertEquals(Path.of("config/regmod"), second.relocations().get(0).legacyPath(Path.of("config")));
        assertEquals(Path.of("data/settings"), second.relocations().get(0).newPath(Path.of("data")));
        assertEquals(Set.of(Trigger.PLAYER_DEATH), second.triggers());
        // Without backupOn the built registration carries every Trigger.
        assertEquals(Set.of(Trigger.values()),
                Set.copyOf(Registration.builder("other").dataRoot(Path.of("d")).build().triggers()));
    }

    @Test
    void refusesBadModIdsMissingDataRootAndDuplicateLabels() {
        assertThrows(IllegalArgumentException.class, () -> DungeonBackup.register("Bad-Id"));
        assertThrows(IllegalStateException.class, () -> DungeonBackup.register("nodata").register());
        // A second source labelled with the mod id clashes with the primary source's label.
        assertThrows(IllegalStateException.class, () -> DungeonBackup.register("dupmod").dataRoot(Path.of("d"))
                .alsoBackUp("dupmod", Path.of("e")).register());
        assertTrue(DungeonBackup.registrations().isEmpty());
    }
}
