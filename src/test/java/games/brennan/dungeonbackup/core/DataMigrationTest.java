/*
 * Tests that DataMigration.runOnce moves a registration's legacy files from under the config
 * folder into its data root without overwriting what is already there. It also checks that runOnce
 * acts only once per mod id. The second test checks ExternalRoots against the user.home property.
 */
package games.brennan.dungeonbackup.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import games.brennan.dungeonbackup.api.Kind;
import games.brennan.dungeonbackup.api.Registration;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DataMigrationTest {

    @TempDir
    Path temp;

    void write(String relative, String content) throws Exception {
        Path file = temp.resolve(relative);
        Files.createDirectories(file.getParent());
        Files.writeString(file, content);
    }

    String read(String relative) throws Exception {
        return Files.readString(temp.resolve(relative));
    }

    @Test
    void movesLegacyDataOnceKeepingWhatTheDataRootAlreadyHolds() throws Exception {
        write("config/clobber/dir/a.txt", "legacy a");
        write("config/clobber/dir/b.txt", "legacy b");
        write("data/dir/a.txt", "current a");
        write("config/clobber/free.json", "legacy free");
        write("config/clobber/taken.json", "legacy taken");
        write("data/taken.json", "current taken");
        // Three relocations: a folder that partly overlaps the data root, a file moved into a new
        // subfolder, and a file whose target already exists.
        Registration registration = Registration.builder("clobbermod").dataRoot(temp.resolve("data"))
                .relocate("clobber/dir", "dir", Kind.DIRECTORY)
                .relocate("clobber/free.json", "nested/free.json", Kind.FILE)
                .relocate("clobber/taken.json", "taken.json", Kind.FILE)
                .beforeMigration(() -> { throw new IllegalStateException("hook fails"); })
                .build();

        DataMigration.runOnce(registration, temp.resolve("config"));

        // Folders merge file by file: the existing a.txt wins and the missing b.txt comes over.
        assertEquals("current a", read("data/dir/a.txt"));
        assertEquals("legacy b", read("data/dir/b.txt"));
        assertEquals("legacy free", read("data/nested/free.json"));
        assertEquals("current taken", read("data/taken.json"));
        // The legacy folder is gone after the merge, and afterwards nothing at the three legacy
        // paths counts as legacy data.
        assertFalse(Files.exists(temp.resolve("config/clobber/dir")));
        assertFalse(DataMigration.hasLegacyData(registration.relocations(), temp.resolve("config")));

        write("config/clobber/dir/c.txt", "later");
        // A second run for the same mod id moves nothing, even though hasLegacyData now sees the
        // new legacy file.
        DataMigration.runOnce(registration, temp.resolve("config"));
        assertFalse(Files.exists(temp.resolve("data/dir/c.txt")), "acts once per mod id");
        assertTrue(DataMigration.hasLegacyData(registration.relocations(), temp.resolve("config")));
    }

    @Test
    void externalRootIsUnderTheHomeFolderOrAbsent() {
        // user.home is JVM-wide, so it is saved here and put back in finally.
        String home = System.getProperty("user.home");
        try {
            System.setProperty("user.home", temp.toString());
            assertEquals(Optional.of(temp.resolve("DungeonBackup/some")), ExternalRoots.resolve("some"));
            // A blank home gives no external root.
            System.setProperty("user.home", " ");
            assertEquals(Optional.empty(), ExternalRoots.resolve("some"));
        } finally {
            System.setProperty("user.home", home);
        }
    }
}
