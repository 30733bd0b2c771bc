/*
 * Tests the global backup settings against one mod, setmod, whose data root is temp/data. The
 * tests cover where each mode sends archives, the per-version cap, counting, sizing and clearing
 * across the instance and external folders, a launch flag that forces the mode and locks its
 * button, and the order in which override names are read. setUp points the home directory at
 * temp/home, so external archives go to temp/home/DungeonBackup/setmod. tearDown puts the
 * override, mode, per-version count and registrations back, so no test leaks settings into the
 * next. The assertions expect backupNow's archives to exist as soon as it returns.
 */
package games.brennan.dungeonbackup.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import games.brennan.dungeonbackup.DungeonBackupMod;
import games.brennan.dungeonbackup.client.BackupOptionsWidgets;
import games.brennan.dungeonbackup.config.BackupClientConfig;
import games.brennan.dungeonbackup.core.BackupArchiver;
import games.brennan.dungeonbackup.core.BackupMode;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.components.CycleButton;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.fml.ModContainer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BackupSettingsTest {

    @TempDir
    Path temp;
    Path external;

    @BeforeEach
    void setUp() throws Exception {
        new DungeonBackupMod(BusBuilder.builder().build(), new ModContainer());
        System.setProperty("user.home", temp.resolve("home").toString());
        external = temp.resolve("home/DungeonBackup/setmod");
        DungeonBackup.register("setmod").dataRoot(temp.resolve("data")).register();
        Files.createDirectories(temp.resolve("data"));
    }

    @AfterEach
    void tearDown() {
        // The property is cleared before resetOverride so that the override is read again without
        // the flag.
        System.clearProperty(BackupSettings.OVERRIDE_PROPERTY);
        BackupSettings.resetOverride();
        BackupSettings.setMode(BackupMode.EXTERNAL);
        BackupSettings.setPerVersion(5);
        DungeonBackup.clearRegistrations();
    }

    /**
     * New content is written each time, so create never skips the backup as unchanged.
     */
    void backUp(String content) throws Exception {
        Files.writeString(temp.resolve("data/save.dat"), content);
        DungeonBackup.backupNow("setmod", "manual");
    }

    @Test
    void settingsLiveInTheClientConfigAndTheModeDecidesWhereArchivesGo() throws Exception {
        // 50 is stored as 20, so the client config caps the count at 20.
        BackupSettings.setPerVersion(50);
        assertEquals(20, BackupClientConfig.BACKUPS_PER_VERSION.get());
        BackupSettings.setPerVersion(2);
        BackupSettings.setMode(BackupMode.INSTANCE);
        assertEquals(BackupMode.INSTANCE, BackupClientConfig.BACKUP_MODE.get());

        backUp("instance only");
        assertEquals(List.of(), BackupArchiver.listArchives(external, "setmod"));
        BackupSettings.setMode(BackupMode.EXTERNAL);
        // All five archives share one version, so pruning keeps the newest two in each folder. The
        // instance folder holds 1 + 3 = 4 and keeps 2; the external folder holds 3 and keeps 2.
        for (int i = 0; i < 3; i++) backUp("external " + i);
        assertEquals(2, BackupArchiver.listArchives(temp.resolve("data/backups"), "setmod").size());
        assertEquals(2, BackupArchiver.listArchives(external, "setmod").size());
        BackupSettings.setMode(BackupMode.OFF);
        Files.writeString(temp.resolve("data/save.dat"), "off");
        // The content has changed, yet OFF still yields an empty result.
        assertTrue(DungeonBackup.backupNow("setmod", "manual").isEmpty());
    }

    @Test
    void archivesAreCountedSizedAndClearedAcrossBothFolders() throws Exception {
        backUp("one");
        backUp("two");
        assertEquals(List.of(temp.resolve("data/backups"), external), BackupSettings.roots());
        List<Path> archives = DungeonBackup.archives("setmod");
        // Two backups give two instance archives and two external ones. The instance folder is
        // listed first, so index 2 is the newer external archive.
        assertEquals(4, archives.size());
        assertTrue(archives.get(2).startsWith(external));
        assertEquals(4, BackupSettings.archiveCount());
        long size = 0;
        for (Path archive : archives) size += Files.size(archive);
        assertEquals(size, BackupSettings.totalSize());
        BackupSettings.clearAll();
        assertEquals(List.of(), DungeonBackup.archives("setmod"));
        assertEquals(List.of(), DungeonBackup.archives("unknown"));
    }

    @Test
    void launchFlagForcesTheModeAndLocksTheModeButton() {
        // The flag forces OFF while the stored mode stays EXTERNAL, and the button ignores clicks
        // while the flag is set.
        System.setProperty(BackupSettings.OVERRIDE_PROPERTY, "off");
        BackupSettings.resetOverride();
        assertEquals(BackupMode.OFF, BackupSettings.mode());
        assertEquals(BackupMode.EXTERNAL, BackupSettings.storedMode());

        CycleButton<BackupMode> button = BackupOptionsWidgets.modeButton(150, 20);
        assertFalse(button.active);
        assertFalse(button.mouseClicked(5, 5, 0));
        assertEquals("Forced to off by a launch flag; this setting is ignored while it is set.",
                button.getTooltip().message().getString());
    }

    @Test
    void overrideNamesAreReadLibraryFirstPropertyBeforeEnvironmentBlankAsUnset() {
        List<Registration> legacy = List.of(Registration.builder("oldmod").dataRoot(Path.of("d"))
                .legacyOverrideNames("oldmod.backups", "OLDMOD_BACKUPS").build());
        Map<String, String> props = new java.util.HashMap<>(Map.of("oldmod.backups", "instanced"));
        Map<String, String> env = new java.util.HashMap<>(Map.of("OLDMOD_BACKUPS", "off", "DUNGEONBACKUP_BACKUPS", " "));

        // DUNGEONBACKUP_BACKUPS is blank and counts as unset, so the legacy property "instanced"
        // is read before the legacy variable "off".
        assertEquals(new BackupSettings.Resolved(BackupMode.INSTANCE, "oldmod.backups"),
                BackupSettings.resolveOverride(props::get, env::get, legacy));
        env.put("DUNGEONBACKUP_BACKUPS", "on");
        // A set library variable wins over every legacy name.
        assertEquals(new BackupSettings.Resolved(BackupMode.EXTERNAL, "DUNGEONBACKUP_BACKUPS"),
                BackupSettings.resolveOverride(props::get, env::get, legacy));
        props.put("dungeonbackup.backups", "Off");
        // The library property wins over the library variable, and its value is matched regardless
        // of case.
        assertEquals(new BackupSettings.Resolved(BackupMode.OFF, "dungeonbackup.backups"),
                BackupSettings.resolveOverride(props::get, env::get, legacy));
        assertNull(BackupSettings.resolveOverride(k -> null, k -> "", legacy));
    }
}
