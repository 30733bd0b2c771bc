/*
 * Runs the mod as a game would. start builds the mod, applies each test's registrations against a
 * fresh instance folder, subscribes BackupEvents on a new bus, registers commands and posts the
 * server start events; tests then act through typed commands or posted events. Results are checked
 * by listing archives with BackupArchiver and by reading the feedback that run collects. Some
 * archives are written on a worker thread, so tests poll with awaitArchives or sleep before
 * counting. Each test ends in stop, which posts ServerStoppedEvent and puts the mode back to
 * EXTERNAL.
 */
package games.brennan.dungeonbackup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import games.brennan.dungeonbackup.api.BackupSettings;
import games.brennan.dungeonbackup.api.DungeonBackup;
import games.brennan.dungeonbackup.api.Kind;
import games.brennan.dungeonbackup.api.Trigger;
import games.brennan.dungeonbackup.core.BackupArchiver;
import games.brennan.dungeonbackup.core.BackupMode;
import games.brennan.dungeonbackup.neoforge.BackupEvents;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The mod as the game runs it: loaded, subscribed, started, and driven by typed commands. */
class GameFlowTest {

    /**
     * Fresh for each test. The instance sits at a/b/instance so that a sibling instance,
     * a/b/other, can hold data for the restore listing.
     */
    @TempDir
    Path temp;
    Path instance;
    IEventBus gameBus;
    final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
    final List<String> output = new ArrayList<>();

    /** Loads the mod with these registrations, then starts the server. */
    @SafeVarargs
    final void start(Consumer<Path>... registrations) {
        // Order matters: the home directory and game dir are set before the mod is built and
        // before registrations run, so data roots and external folders resolve inside temp.
        // clearRegistrations drops mods registered by earlier tests.
        instance = temp.resolve("a/b/instance");
        // ExternalRoots resolves <home>/DungeonBackup/<dirName>, so external archives land under
        // temp/home.
        System.setProperty("user.home", temp.resolve("home").toString());
        FMLPaths.setGameDir(instance);
        DungeonBackup.clearRegistrations();
        new DungeonBackupMod(BusBuilder.builder().build(), new ModContainer());
        for (Consumer<Path> registration : registrations) registration.accept(instance);
        gameBus = BusBuilder.builder().build();
        gameBus.register(BackupEvents.class);
        // Commands are registered before the server starts, so run works from the first line of
        // each test.
        gameBus.post(new RegisterCommandsEvent(dispatcher));
        gameBus.post(new ServerStartingEvent());
        gameBus.post(new ServerStartedEvent());
    }

    /**
     * The mode is reset here because one test sets it to OFF, and the setting outlives a single
     * test.
     */
    @AfterEach
    void stop() {
        gameBus.post(new ServerStoppedEvent());
        BackupSettings.setMode(BackupMode.EXTERNAL);
    }

    /**
     * Success messages are recorded as they are, and failures with a "FAILED " prefix, so
     * assertions can tell them apart. The returned copy is not changed by later runs. Text that
     * does not parse as a command throws CommandSyntaxException.
     */
    List<String> run(String line) throws CommandSyntaxException {
        output.clear();
        dispatcher.execute(line, new CommandSourceStack(m -> output.add(m.getString()),
                m -> output.add("FAILED " + m.getString())));
        return List.copyOf(output);
    }

    /**
     * Polls up to 100 times at 50 ms, about five seconds, until at least count archives exist. It
     * returns the list whatever its size, so the caller's assertion reports any shortfall.
     */
    static List<Path> awaitArchives(Path root, String modId, int count) throws InterruptedException {
        for (int i = 0; i < 100 && BackupArchiver.listArchives(root, modId).size() < count; i++) Thread.sleep(50);
        return BackupArchiver.listArchives(root, modId);
    }

    /**
     * The relocation moves config/flowmod into the data root's saves folder before the first
     * backup, and the hook runs while the legacy file is still there. No triggers are given, and a
     * world-load archive is expected.
     */
    @Test
    void startMigratesLegacyDataThenBacksUpAndCommandsBackUpOnlyChanges() throws Exception {
        Path legacy = temp.resolve("a/b/instance/config/flowmod");
        Files.createDirectories(legacy);
        Files.writeString(legacy.resolve("save.dat"), "old");
        AtomicBoolean hookSawLegacy = new AtomicBoolean();
        start(dir -> DungeonBackup.register("flowmod").modVersion(() -> "1.0")
                .dataRoot(dir.resolve("flowmod")).relocate("flowmod", "saves", Kind.DIRECTORY)
                .beforeMigration(() -> hookSawLegacy.set(Files.exists(legacy.resolve("save.dat"))))
                .register());
        Path data = instance.resolve("flowmod");

        assertTrue(hookSawLegacy.get());
        assertEquals("old", Files.readString(data.resolve("saves/save.dat")));
        assertFalse(Files.exists(legacy));
        assertEquals(1, awaitArchives(data.resolve("backups"), "flowmod", 1).size(), "world-load backup");

        // BackupArchiver.create skips writing when the files match the newest archive. The
        // world-load archive already holds "old", so this backup writes nothing.
        assertEquals(List.of("Nothing changed since the last backup; no archive was written."),
                run("dungeonbackup backup"));
        Files.writeString(data.resolve("saves/save.dat"), "new");
        String written = run("dungeonbackup backup").get(0);
        // The optional -n allows for the world-load archive having the same second as this one.
        assertTrue(written.matches("Backup written: flowmod-\\d{8}-\\d{6}(-\\d+)?-v1\\.0-manual\\.zip \\(1 files\\)"),
                written);
        assertEquals(2, awaitArchives(temp.resolve("home/DungeonBackup/flowmod"), "flowmod", 2).size(),
                "the world-load mirror is written on the worker");
    }

    /**
     * Only SESSION_END is a trigger, so start writes nothing. The two manual backups leave exactly
     * two archives in each folder, with the external copies made by the mirror.
     */
    @Test
    void restoreListsExternalThenInstanceThenSiblingsAndRestoresTheChosenEntry() throws Exception {
        AtomicBoolean restored = new AtomicBoolean();
        start(dir -> DungeonBackup.register("listmod").dataRoot(dir.resolve("listmod"))
                .backupOn(Trigger.SESSION_END).onRestored(() -> restored.set(true)).register());
        Path save = instance.resolve("listmod/save.dat");
        Files.createDirectories(save.getParent());
        Files.writeString(save, "one");
        run("dungeonbackup backup");
        Files.writeString(save, "two");
        run("dungeonbackup backup");
        Path sibling = temp.resolve("a/b/other/listmod/save.dat");
        Files.createDirectories(sibling.getParent());
        Files.writeString(sibling, "sibling");

        List<String> list = run("dungeonbackup restore");
        assertEquals(6, list.size(), list.toString());
        assertEquals("Places listmod data can be restored from:", list.get(0));
        Path external = temp.resolve("home/DungeonBackup/listmod");
        // Expected order: external archives newest first (entries 1 and 2), then the instance ones
        // (3 and 4), then the sibling instance (5). Entry 2 is therefore the older external
        // archive, the one holding "one".
        assertTrue(list.get(1).startsWith("1. ") && list.get(2).contains("(" + external), list.toString());
        assertTrue(list.get(3).contains("(" + instance.resolve("listmod/backups")), list.toString());
        assertEquals("5. listmod data (" + temp.resolve("a/b/other") + ")", list.get(5));

        // Deleting the file first shows that the restore recreates it, not merely that it left it
        // in place.
        Files.delete(save);
        List<String> answer = run("dungeonbackup restore listmod 2");
        assertTrue(answer.get(0).startsWith("Restored 1 files from " + external), answer.toString());
        assertEquals("one", Files.readString(save));
        assertTrue(restored.get());
        // With one mod registered, no mod id is needed. Only five entries exist, so 6 is rejected.
        assertEquals(List.of("FAILED There is no entry 6; run /dungeonbackup restore to see the list."),
                run("dungeonbackup restore 6"));
    }

    @Test
    void commandsNameTheModUseAliasesAndReportOffAndFailure() throws Exception {
        start(dir -> DungeonBackup.register("firstmod").dataRoot(dir.resolve("firstmod"))
                        .backupOn(Trigger.SESSION_END).commandAliases("firstbackup", "firstrestore").register(),
                dir -> DungeonBackup.register("secondmod").dataRoot(dir.resolve("secondmod"))
                        .backupOn(Trigger.SESSION_END).register());
        Files.createDirectories(instance.resolve("firstmod"));
        Files.writeString(instance.resolve("firstmod/a.txt"), "a");

        assertEquals(List.of("FAILED Several mods are registered; name one: firstmod, secondmod"),
                run("dungeonbackup backup"));
        assertTrue(run("firstbackup").get(0).startsWith("Backup written: firstmod-"));
        // firstmod has one archive in the instance folder and its mirror in the external folder,
        // so entries 1 and 2 exist and 3 does not.
        assertEquals(List.of("FAILED There is no entry 3; run /firstrestore to see the list."), run("firstrestore 3"));
        assertEquals(List.of("Nothing to restore from was found."), run("dungeonbackup restore secondmod"));

        Files.createDirectories(instance.resolve("secondmod"));
        // A regular file stands where the backups folder must be created, so
        // Files.createDirectories throws and the command reports the failure.
        Files.writeString(instance.resolve("secondmod/backups"), "a file where the backups folder goes");
        Files.writeString(instance.resolve("secondmod/b.txt"), "b");
        assertTrue(run("dungeonbackup backup secondmod").get(0).startsWith("FAILED The backup failed: "));

        BackupSettings.setMode(BackupMode.OFF);
        assertEquals(List.of("FAILED Backups are off, so no archive was written."), run("dungeonbackup backup firstmod"));
    }

    /**
     * Only PLAYER_DEATH is a trigger. The first death is posted in Level(true), the second in
     * Level(false), and only the second is expected to write an archive, named with the death
     * reason.
     */
    @Test
    void deathAndSessionEndBackUpOnlyForTheirTriggers() throws Exception {
        start(dir -> DungeonBackup.register("deathmod").dataRoot(dir.resolve("deathmod"))
                .backupOn(Trigger.PLAYER_DEATH).register());
        Path data = instance.resolve("deathmod");
        Files.createDirectories(data);
        Files.writeString(data.resolve("a.txt"), "a");

        gameBus.post(new LivingDeathEvent(new ServerPlayer(new Level(true))));
        Thread.sleep(300);
        assertEquals(List.of(), BackupArchiver.listArchives(data.resolve("backups"), "deathmod"),
                "no world-load backup, none for a client-side death");
        gameBus.post(new LivingDeathEvent(new ServerPlayer(new Level(false))));
        assertTrue(awaitArchives(data.resolve("backups"), "deathmod", 1).get(0).toString().endsWith("-death.zip"));
        Files.writeString(data.resolve("a.txt"), "changed");
        // SESSION_END is not a trigger here, so stopping after a change still leaves one archive.
        gameBus.post(new ServerStoppedEvent());
        assertEquals(1, BackupArchiver.listArchives(data.resolve("backups"), "deathmod").size());
    }

    @Test
    void requestsSoonAfterABackupWaitAndSessionEndFlushesThem() throws Exception {
        // No world-load trigger: its request would start on the worker while the test runs on.
        start(dir -> DungeonBackup.register("throttlemod").dataRoot(dir.resolve("throttlemod"))
                .backupOn(Trigger.PLAYER_DEATH, Trigger.SESSION_END).register());
        Path data = instance.resolve("throttlemod");
        Files.createDirectories(data);
        Files.writeString(data.resolve("a.txt"), "a");
        // Stopping writes a session-end archive of "a", and the assertions below treat it as the
        // backup that the next requests fall too soon after.
        gameBus.post(new ServerStoppedEvent());
        gameBus.post(new ServerStartedEvent());
        Files.writeString(data.resolve("a.txt"), "b");

        gameBus.post(new LivingDeathEvent(new ServerPlayer(new Level(false))));
        DungeonBackup.requestBackup("throttlemod", "manual");
        Thread.sleep(300);
        assertEquals(1, BackupArchiver.listArchives(data.resolve("backups"), "throttlemod").size(),
                "only the session-end backup so far");
        // Stopping is expected to write what was held, leaving a second archive whose name ends in
        // session-end.
        gameBus.post(new ServerStoppedEvent());
        List<Path> archives = BackupArchiver.listArchives(data.resolve("backups"), "throttlemod");
        assertEquals(2, archives.size());
        assertTrue(archives.get(0).toString().endsWith("-session-end.zip"));
    }

    @Test
    void aRequestWhileTheWorkerWritesWaitsTheIntervalFromThatWrite() throws Exception {
        CountDownLatch writing = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        AtomicInteger writes = new AtomicInteger();   // each write reads the version once
        start(dir -> DungeonBackup.register("busymod").dataRoot(dir.resolve("busymod")).modVersion(() -> {
            // Only the first call blocks, for up to ten seconds. This holds the world-load write
            // open, so the manual request below arrives while the worker is writing.
            if (writes.incrementAndGet() == 1) {
                writing.countDown();
                try {
                    release.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    // The interrupt flag is set again because catching InterruptedException clears
                    // it.
                    Thread.currentThread().interrupt();
                }
            }
            return "1.0";
        }).register());

        // No backupOn is given, and this wait expects start to begin a world-load write.
        assertTrue(writing.await(10, TimeUnit.SECONDS), "the world-load backup is being written");
        DungeonBackup.requestBackup("busymod", "manual");
        release.countDown();
        Thread.sleep(300);
        assertEquals(1, writes.get(), "no second write within the interval");
    }
}
