/*
 * Runs BackupArchiver's static methods against files in a temporary folder. create zips each
 * Source under its label and returns a Result telling whether it wrote and how many files it saw.
 * It skips an archive identical to the newest one and prunes to a per-version count, which mirror
 * also applies in its copy folder. restore, totalSize, clear, listArchives and formatBytes are
 * checked on their own.
 */
package games.brennan.dungeonbackup.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import games.brennan.dungeonbackup.api.Source;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BackupArchiverTest {

    @TempDir
    Path temp;

    /**
     * Creates parent folders as needed, so any relative path is written in one call.
     */
    Path write(String relative, String content) throws Exception {
        Path file = temp.resolve(relative);
        Files.createDirectories(file.getParent());
        Files.writeString(file, content);
        return file;
    }

    @Test
    void archivesEachSourceUnderItsLabelLeavingOutExcludedAndMissing() throws Exception {
        write("data/save.dat", "s");
        write("data/sub/deep.dat", "d");
        write("data/backups/old.zip", "x");
        write("extra/more.dat", "m");
        List<Source> sources = List.of(new Source("mod", temp.resolve("data"), Set.of("backups")),
                new Source("extra", temp.resolve("extra")), new Source("gone", temp.resolve("missing")));

        BackupArchiver.Result result = BackupArchiver.create(temp.resolve("out"), "mod", sources, "manual", "1.0", 5);

        assertTrue(result.wrote());
        // Three files: save.dat, sub/deep.dat and more.dat. The excluded backups/old.zip and the
        // missing source add none.
        assertEquals(3, result.fileCount());
        try (ZipFile zip = new ZipFile(result.archive().orElseThrow().toFile())) {
            List<String> names = new ArrayList<>(zip.stream().map(e -> e.getName()).toList());
            Collections.sort(names);
            // Entries sit under the source's label, "mod", not under its folder name "data".
            assertEquals(List.of("extra/more.dat", "mod/save.dat", "mod/sub/deep.dat"), names);
        }
        // With only a missing source there is nothing to archive, so nothing is written.
        assertFalse(BackupArchiver.create(temp.resolve("out"), "mod",
                List.of(new Source("gone", temp.resolve("missing"))), "manual", "1.0", 5).wrote());
    }

    @Test
    void writesOnlyWhenFilesOrContentsDifferFromTheNewestArchive() throws Exception {
        write("data/a.txt", "a");
        List<Source> sources = List.of(new Source("mod", temp.resolve("data")));
        Path out = temp.resolve("out");
        // Keeping 9 per version means pruning never removes any of the four archives made here.
        assertTrue(BackupArchiver.create(out, "mod", sources, "manual", "1.0", 9).wrote());

        BackupArchiver.Result same = BackupArchiver.create(out, "mod", sources, "manual", "1.0", 9);
        assertFalse(same.wrote());
        // The file count is reported even when the archive is skipped.
        assertEquals(1, same.fileCount());
        // A changed content, an added file and a removed file each make a new archive.
        write("data/a.txt", "b");
        assertTrue(BackupArchiver.create(out, "mod", sources, "manual", "1.0", 9).wrote());
        write("data/b.txt", "b");
        assertTrue(BackupArchiver.create(out, "mod", sources, "manual", "1.0", 9).wrote());
        Files.delete(temp.resolve("data/a.txt"));
        assertTrue(BackupArchiver.create(out, "mod", sources, "manual", "1.0", 9).wrote());
        assertEquals(4, BackupArchiver.listArchives(out, "mod").size(), "made within a second, none overwritten");
    }

    @Test
    void keepsTheNewestArchivesOfEachVersionInBothFolders() throws Exception {
        Path out = temp.resolve("out");
        Path external = temp.resolve("external");
        // Decoys: another mod's archive, an archive of this mod for version 2.0 with an earlier
        // timestamp, and a file that is not an archive.
        write("out/other-20200101-000000-v1.0-manual.zip", "another mod's");
        write("out/mod-20200101-000000-v2.0-manual.zip", "another version");
        write("out/notes.txt", "not an archive");
        List<Path> made = new ArrayList<>();
        // Each round changes the content so that create writes, keeping 2 per version both in out
        // and in the external mirror.
        for (int i = 0; i < 3; i++) {
            write("data/a.txt", "content " + i);
            Path archive = BackupArchiver.create(out, "mod", List.of(new Source("mod", temp.resolve("data"))),
                    "world-load", "1.0", 2).archive().orElseThrow();
            BackupArchiver.mirror(archive, external, "mod", 2);
            // Inserted at the front, so made lists the newest first, the order listArchives
            // returns.
            made.add(0, archive);
        }

        List<Path> kept = BackupArchiver.listArchives(out, "mod");
        // The oldest of the three 1.0 archives was pruned. The 2.0 archive stays although it makes
        // three in all, because the limit of 2 counts per version, and it sorts last as the
        // oldest.
        assertEquals(List.of(made.get(0), made.get(1), out.resolve("mod-20200101-000000-v2.0-manual.zip")), kept);
        assertTrue(Files.exists(out.resolve("other-20200101-000000-v1.0-manual.zip")));
        assertEquals(List.of(external.resolve(made.get(0).getFileName()), external.resolve(made.get(1).getFileName())),
                BackupArchiver.listArchives(external, "mod"));
        // A folder that does not exist lists as empty rather than throwing.
        assertEquals(List.of(), BackupArchiver.listArchives(temp.resolve("nowhere"), "mod"));
    }

    @Test
    void restoreReplacesFilesUnderTheMatchingLabelAndSkipsOthers() throws Exception {
        write("data/a.txt", "old a");
        write("data/sub/b.txt", "old b");
        write("extra/c.txt", "old c");
        // Archived with an empty version string.
        Path archive = BackupArchiver.create(temp.resolve("out"), "mod",
                List.of(new Source("mod", temp.resolve("data")), new Source("extra", temp.resolve("extra"))),
                "manual", "", 5).archive().orElseThrow();
        write("data/a.txt", "new a");
        Files.delete(temp.resolve("data/sub/b.txt"));
        Files.delete(temp.resolve("data/sub"));

        // Only the "mod" source is passed, so entries under the "extra" label are skipped.
        int written = BackupArchiver.restore(archive, List.of(new Source("mod", temp.resolve("data"))));

        // Two files are written: a.txt is overwritten, and sub/b.txt is recreated along with its
        // deleted folder.
        assertEquals(2, written);
        assertEquals("old a", Files.readString(temp.resolve("data/a.txt")));
        assertEquals("old b", Files.readString(temp.resolve("data/sub/b.txt")));
        assertFalse(Files.exists(temp.resolve("data/c.txt")));
    }

    @Test
    void sizesClearsAndFormatsBytes() throws Exception {
        write("out/mod-20200101-000000-v1.0-manual.zip", "12345");
        write("out/mod-20200102-000000-v1.0-manual.zip", "123");
        write("out/modx-20200101-000000-v1.0-manual.zip", "kept");
        // 5 + 3 = 8 bytes; the modx- archive does not count toward mod.
        assertEquals(8, BackupArchiver.totalSize(temp.resolve("out"), "mod"));
        BackupArchiver.clear(temp.resolve("out"), "mod");
        assertEquals(List.of(), BackupArchiver.listArchives(temp.resolve("out"), "mod"));
        assertTrue(Files.exists(temp.resolve("out/modx-20200101-000000-v1.0-manual.zip")));

        assertEquals("1023 B", BackupArchiver.formatBytes(1023));
        // 1536 / 1024 = 1.5, shown with one decimal, while 1023 stays in whole bytes.
        assertEquals("1.5 KB", BackupArchiver.formatBytes(1536));
        assertEquals("2.0 MB", BackupArchiver.formatBytes(2L << 20));
        // 1536 << 30 bytes shows as 1536.0 GB, so gigabytes are the largest unit.
        assertEquals("1536.0 GB", BackupArchiver.formatBytes(1536L << 30));
    }
}
