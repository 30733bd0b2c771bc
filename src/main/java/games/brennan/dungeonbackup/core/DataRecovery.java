/*
 * Finds places one mod's data can be restored from and copies a chosen one back into the live data
 * root. findCandidates builds one ordered list: archives under the external root, then archives
 * under the registration's own back-up root, then other instance folders found by searching upward
 * from the game directory. restore dispatches on the candidate's kind. Archives go to
 * BackupArchiver with the registration's restore targets. Instance folders are copied through
 * FileTrees, which never overwrites an existing file. looksEmptied is a separate check that
 * callers can use before offering any of this.
 */
package games.brennan.dungeonbackup.core;

import games.brennan.dungeonbackup.api.Registration;
import games.brennan.dungeonbackup.api.Relocation;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Finds places one mod's data can be restored from: back-up archives (external
 * and local), plus other game instances located next to this one whose
 * registration reports data held there.
 *
 * <p>Kinds, in the order they are listed:
 *
 * <ol>
 *   <li>{@link Kind#EXTERNAL_BACKUP} — archives in the external back-up root,
 *   <li>{@link Kind#BACKUP} — archives in this instance's back-up root,
 *   <li>{@link Kind#SIBLING_INSTANCE} — another instance folder; its data root
 *       and the directories its {@link Relocation relocations} left in its
 *       {@code config} folder are copied.
 * </ol>
 *
 * <p>This class finds and copies; the caller chooses.
 */
public final class DataRecovery {

    private static final Logger LOGGER = LoggerFactory.getLogger("DungeonBackup");

    /** How many parent levels above the game directory are searched for sibling instances. */
    static final int SIBLING_LEVELS = 2;

    /** Cap on directory entries examined per level. */
    static final int MAX_SIBLINGS_PER_LEVEL = 64;

    /** Where a candidate was found. */
    public enum Kind {
        /** In the external back-up root. */
        EXTERNAL_BACKUP,
        /** In this instance's back-up root. */
        BACKUP,
        /** Another instance folder. */
        SIBLING_INSTANCE
    }

    /**
     * One place data can be found. For {@link Kind#SIBLING_INSTANCE} the
     * {@link #path} is the instance folder, otherwise an archive.
     *
     * @param description for {@code EXTERNAL_BACKUP}/{@code BACKUP}, the
     *                    archive file name; for {@code SIBLING_INSTANCE}, what
     *                    the registration reports the instance holds
     */
    public record Candidate(Kind kind, Path path, String description) {

        /** The last path element, exactly as it sits on disk; empty when there is none. */
        public String fileName() {
            // A null path or a root path such as "/" has no name element, so both give "".
            return path != null && path.getFileName() != null
                    ? path.getFileName().toString() : "";
        }

        /** The full path as a string. */
        public String location() {
            return path == null ? "" : path.toString();
        }

        /** The containing folder as a string, so the user can find it. */
        public String folder() {
            // Same fallback as fileName: a null path, or one without a parent, gives "" rather
            // than null.
            return path != null && path.getParent() != null
                    ? path.getParent().toString() : "";
        }
    }

    private DataRecovery() {}

    /**
     * True when this instance's data looks lost: the live data root holds no
     * live data and there is nothing left to migrate.
     */
    public static boolean looksEmptied(Registration registration, Path configDir) {
        // Live data short-circuits, so the legacy check runs only when the data root holds nothing
        // live; "emptied" needs both checks to come up empty.
        if (registration.hasLiveData(registration.dataRoot())) {
            return false;
        }
        return !DataMigration.hasLegacyData(registration.relocations(), configDir);
    }

    /**
     * Every place this install's data could be restored from: external
     * back-ups, then local back-ups, then sibling instances.
     */
    public static List<Candidate> findCandidates(Registration registration,
                                                 Path gameDir, Path externalBackupsRoot) {
        String modId = registration.modId();
        List<Candidate> found = new ArrayList<>();
        // A null external root contributes no candidates instead of failing; local archives and
        // siblings are still listed.
        for (Path external : externalBackupsRoot == null
                ? List.<Path>of()
                : BackupArchiver.listArchives(externalBackupsRoot, modId)) {
            found.add(new Candidate(Kind.EXTERNAL_BACKUP, external,
                    external.getFileName().toString()));
        }
        for (Path archive : BackupArchiver.listArchives(registration.backupsRoot(), modId)) {
            found.add(new Candidate(Kind.BACKUP, archive,
                    archive.getFileName().toString()));
        }
        // Siblings always come last and arrive already sorted by path; the two archive groups keep
        // whatever order listArchives returns them in.
        found.addAll(findSiblingInstances(registration, gameDir));
        // The returned list is unmodifiable, so callers can't reorder or drop entries in place.
        return List.copyOf(found);
    }

    /**
     * Looks for other instances among the folders in the game directory's
     * parent and up to {@value SIBLING_LEVELS} levels above it, sorted by path.
     */
    static List<Candidate> findSiblingInstances(Registration registration, Path gameDir) {
        List<Candidate> found = new ArrayList<>();
        Path self;
        try {
            // Any exception while resolving the absolute path ends the sibling search with an
            // empty list, so findCandidates still returns the archive candidates.
            self = gameDir.toAbsolutePath().normalize();
        } catch (Exception e) {
            return List.of();
        }
        // The search starts one level up, so folders beside the game directory come first; the
        // game directory itself is skipped later by comparing against self.
        Path level = self.getParent();
        for (int i = 0; i < SIBLING_LEVELS && level != null; i++, level = level.getParent()) {
            found.addAll(siblingsIn(registration, level, self));
        }
        // Sorting by path string merges both levels, so the level does not decide position: /a/b/x
        // sorts before /a/inst because 'b' precedes 'i'.
        found.sort(Comparator.comparing(c -> c.path().toString()));
        return found;
    }

    private static List<Candidate> siblingsIn(Registration registration, Path parent, Path self) {
        List<Candidate> found = new ArrayList<>();
        // Never follow a symlink off the tree we set out to read.
        if (!Files.isDirectory(parent, LinkOption.NOFOLLOW_LINKS)) {
            return found;
        }
        int examined = 0;
        try (Stream<Path> children = Files.list(parent)) {
            for (Path child : children.toList()) {
                // The counter rises before the directory check, so the 65th entry of any kind ends
                // this level.
                if (++examined > MAX_SIBLINGS_PER_LEVEL) {
                    break;
                }
                if (!Files.isDirectory(child, LinkOption.NOFOLLOW_LINKS)) {
                    continue;
                }
                // Normalized in the same way as self, so the equals check reliably skips the
                // running instance's own folder.
                Path candidate = child.toAbsolutePath().normalize();
                if (candidate.equals(self)) {
                    continue;
                }
                // Only folders for which dataHeldBy yields a value become candidates, and that
                // value becomes the description.
                registration.dataHeldBy(candidate).ifPresent(
                        what -> found.add(new Candidate(Kind.SIBLING_INSTANCE, candidate, what)));
            }
        } catch (IOException | SecurityException e) {
            // A listing failure is logged at debug and costs only this level; the other level is
            // still searched.
            LOGGER.debug("[DungeonBackup] Recovery: couldn't list {}: {}", parent, e.toString());
        }
        return found;
    }

    /**
     * Copies a candidate's data into the live data root.
     *
     * @return files written
     * @throws IOException when the archive or source can't be read
     */
    public static int restore(Registration registration, Candidate candidate) throws IOException {
        // A switch expression over the enum with no default must cover every constant, so adding a
        // Kind fails compilation until it is handled here.
        return switch (candidate.kind()) {
            case EXTERNAL_BACKUP, BACKUP ->
                    BackupArchiver.restore(candidate.path(), registration.restoreTargets());
            case SIBLING_INSTANCE -> restoreFromInstance(registration, candidate.path());
        };
    }

    private static int restoreFromInstance(Registration registration, Path instanceRoot)
            throws IOException {
        int written = 0;
        // The other instance keeps its data under the same root label at its own top level, and
        // keeps its legacy folders under its own config folder.
        Path otherData = instanceRoot.resolve(registration.rootLabel());
        Path otherConfig = instanceRoot.resolve("config");

        // A missing data folder is not an error; legacy relocation folders are still checked.
        if (Files.isDirectory(otherData)) {
            // Top-level names the registration excludes stay behind.
            written += FileTrees.copyTree(otherData, registration.dataRoot(),
                    registration.excludeTopLevel()).copied();
        }
        // Legacy data still in the other instance's config folder; DIRECTORY relocations only.
        for (Relocation relocation : registration.relocations()) {
            // Fully qualified because the nested DataRecovery.Kind shadows the api Kind here.
            if (relocation.kind() != games.brennan.dungeonbackup.api.Kind.DIRECTORY) continue;
            Path from = relocation.legacyPath(otherConfig);
            if (!Files.isDirectory(from)) continue;
            // Files already present in the live root are kept, and only newly copied files are
            // added to written; skipped and failed files don't show in the result.
            written += FileTrees.copyTree(from, relocation.newPath(registration.dataRoot())).copied();
        }
        LOGGER.info("[DungeonBackup] {}: copied {} file(s) from {}",
                registration.modId(), written, instanceRoot);
        return written;
    }
}
