/*
 * Checks DataRecovery.looksEmptied, which reports lost data only when the data root holds nothing
 * but archives and no legacy file exists. Located.read picks the preferred path when that exists,
 * else the legacy one if it exists, else the preferred one.
 */
package games.brennan.dungeonbackup.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import games.brennan.dungeonbackup.api.Kind;
import games.brennan.dungeonbackup.api.Located;
import games.brennan.dungeonbackup.api.Registration;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DataRecoveryTest {

    @TempDir
    Path temp;

    @Test
    void dataLooksEmptiedOnlyWithNoLiveAndNoLegacyData() throws Exception {
        Path config = temp.resolve("config");
        Registration registration = Registration.builder("lossmod").dataRoot(temp.resolve("data"))
                .relocate("lossmod.json", "settings.json", Kind.FILE).build();
        Files.createDirectories(temp.resolve("data/backups"));
        Files.writeString(temp.resolve("data/backups/lossmod-20200101-000000-v-manual.zip"), "archive");
        assertTrue(DataRecovery.looksEmptied(registration, config), "archives are not live data");

        Files.createDirectories(config);
        // A legacy file under config alone is enough to say the data was not emptied.
        Files.writeString(config.resolve("lossmod.json"), "{}");
        assertFalse(DataRecovery.looksEmptied(registration, config));
        Files.delete(config.resolve("lossmod.json"));
        // So is one live file in the data root, once the legacy file is gone.
        Files.writeString(temp.resolve("data/save.dat"), "live");
        assertFalse(DataRecovery.looksEmptied(registration, config));
    }

    @Test
    void readsThePreferredLocationWhenItExistsElseTheLegacyOne() throws Exception {
        Path preferred = temp.resolve("new.json");
        Path legacy = temp.resolve("old.json");
        Located located = new Located(preferred, legacy);
        // With neither file present the preferred path is returned.
        assertEquals(preferred, located.read());
        Files.writeString(legacy, "old");
        assertEquals(legacy, located.read());
        Files.writeString(preferred, "new");
        assertEquals(preferred, located.read());
        // A null preferred path falls back to the legacy one.
        assertEquals(legacy, Located.readPath(null, legacy));
    }
}
