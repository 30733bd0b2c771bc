/*
 * Recursive directory helpers: checking whether any regular file exists, listing regular files,
 * and copying a tree without overwriting. copyTree takes its file list from filesUnder,
 * relativizes each file against the source, and places it at the same relative path under the
 * target. containsAnyFile walks on its own using Files.list and recursion. Read and copy problems
 * are logged or reported rather than thrown wherever the walk allows.
 */
package games.brennan.dungeonbackup.core;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Directory-tree helpers shared by migration and recovery.
 *
 * <p><b>The clobber rule</b>: when copying, an existing target wins, always;
 * such files are counted as skipped.
 */
public final class FileTrees {

    private static final Logger LOGGER = LoggerFactory.getLogger("DungeonBackup");

    private FileTrees() {}

    /** True when a regular file sits anywhere under {@code dir}. */
    public static boolean containsAnyFile(Path dir) {
        // An empty set excludes nothing.
        return containsAnyFile(dir, Set.of());
    }

    /**
     * {@linkplain #containsAnyFile(Path) Like the above}, but ignores the
     * given top-level child names of {@code dir}.
     *
     * @param dir the directory to inspect
     * @param excludeTopLevel direct-child names to ignore
     * @return true when a regular file sits at any depth under {@code dir}
     *         outside the excluded children; false on read errors
     */
    public static boolean containsAnyFile(Path dir, Set<String> excludeTopLevel) {
        // False covers a null path, a non-directory, and any later read error, so false means
        // either "no file" or "couldn't tell".
        if (dir == null || !Files.isDirectory(dir)) {
            return false;
        }
        try (Stream<Path> children = Files.list(dir)) {
            for (Path child : children.toList()) {
                // Exclusion applies only at the top level, because the recursive call passes an
                // empty set: excluding "backups" ignores dir/backups/x, but dir/sub/backups/x
                // still counts.
                if (excludeTopLevel.contains(child.getFileName().toString())) {
                    continue;
                }
                // Without link options, isRegularFile and isDirectory follow symlinks, so a link
                // to a file counts here and a linked folder is searched, unlike in filesUnder.
                if (Files.isRegularFile(child)) {
                    return true;
                }
                if (Files.isDirectory(child) && containsAnyFile(child, Set.of())) {
                    return true;
                }
            }
            return false;
        } catch (IOException | SecurityException e) {
            // Each nested call catches its own errors and returns false, so one unreadable
            // subfolder doesn't end the search of its siblings.
            return false;
        }
    }

    /** The regular files under {@code dir} (recursive), symlinks not among them. */
    public static List<Path> filesUnder(Path dir) throws IOException {
        List<Path> files = new ArrayList<>();
        if (dir == null || !Files.isDirectory(dir)) {
            return files;
        }
        // walkFileTree without FOLLOW_LINKS reports a symlink with the link's own attributes,
        // where isRegularFile is false, so links are left out.
        Files.walkFileTree(dir, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
                if (attrs.isRegularFile()) {
                    files.add(file);
                }
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFileFailed(Path file, IOException exc) {
                // Unreadable entries are skipped so the walk goes on; an error reading a
                // directory's entries reaches postVisitDirectory, whose default rethrows it, so
                // this method can still throw.
                LOGGER.warn("[DungeonBackup] Couldn't read {}: {}", file, exc.toString());
                return FileVisitResult.CONTINUE;
            }
        });
        return files;
    }

    /**
     * What a copy did, so callers can tell "nothing new" from "nothing there".
     *
     * @param copied files newly written
     * @param skippedExisting files left alone because the target already had one
     * @param failures relative paths that could not be copied
     */
    public record CopyReport(int copied, int skippedExisting, List<String> failures) {
        /**
         * Skipped existing files don't make a copy unclean; only failures do.
         */
        public boolean clean() {
            return failures.isEmpty();
        }
    }

    /** Copies the regular files of {@code from} into {@code to}, creating directories. */
    public static CopyReport copyTree(Path from, Path to) throws IOException {
        return copyTree(from, to, Set.of());
    }

    /**
     * {@link #copyTree(Path, Path) Copies}, except top-level child names in
     * {@code excludeTopLevel} are left behind.
     *
     * @param excludeTopLevel direct-child names under {@code from} to skip (a
     *                        path's first segment decides)
     */
    public static CopyReport copyTree(Path from, Path to, Set<String> excludeTopLevel)
            throws IOException {
        int copied = 0;
        int skipped = 0;
        List<String> failures = new ArrayList<>();
        if (from == null || !Files.isDirectory(from)) {
            // A missing source yields an all-zero report, not an exception.
            return new CopyReport(0, 0, List.of());
        }
        for (Path file : filesUnder(from)) {
            Path relative = from.relativize(file);
            // For from=/d and file /d/cache/a.dat the relative path is cache/a.dat, so an exclude
            // set holding "cache" drops it.
            if (relative.getNameCount() > 0
                    && excludeTopLevel.contains(relative.getName(0).toString())) {
                continue;
            }
            // Resolving the string rather than the Path lets from and to lie on different file
            // systems, where resolve(Path) would throw.
            Path target = to.resolve(relative.toString());
            // This is the clobber rule: any existing target, even a directory or a link, counts as
            // skipped and is left untouched.
            if (Files.exists(target)) {
                skipped++;
                continue;
            }
            try {
                Files.createDirectories(target.getParent());
                // Without REPLACE_EXISTING, a target that appears after the exists check makes
                // this throw; it is then recorded as a failure rather than overwritten.
                Files.copy(file, target);
                copied++;
            } catch (IOException | SecurityException e) {
                LOGGER.warn("[DungeonBackup] Couldn't copy {} -> {}: {}", file, target, e.toString());
                failures.add(relative.toString());
            }
        }
        // The failure list is returned unmodifiable.
        return new CopyReport(copied, skipped, List.copyOf(failures));
    }
}
