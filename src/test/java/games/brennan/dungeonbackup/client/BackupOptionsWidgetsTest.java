/*
 * Clicks the option widgets from BackupOptionsWidgets and checks what reaches BackupSettings. The
 * first test cycles the mode button and clicks both ends of the per-version slider. The second
 * makes a real backup under a temporary folder, then walks the clear button's confirm screen,
 * answering No and then Yes.
 */
package games.brennan.dungeonbackup.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import games.brennan.dungeonbackup.DungeonBackupMod;
import games.brennan.dungeonbackup.api.BackupSettings;
import games.brennan.dungeonbackup.api.DungeonBackup;
import games.brennan.dungeonbackup.core.BackupMode;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.fml.ModContainer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BackupOptionsWidgetsTest {

    @TempDir
    Path temp;

    @AfterEach
    void tearDown() {
        // Settings and registrations are global, so they are put back after each test. This
        // restores External mode and 5 per version, which the first test's opening assertions
        // expect whichever test ran before.
        BackupSettings.setMode(BackupMode.EXTERNAL);
        BackupSettings.setPerVersion(5);
        DungeonBackup.clearRegistrations();
    }

    @Test
    void modeButtonCyclesAndStoresTheModeAndTheSliderStoresTheWindow() {
        new DungeonBackupMod(BusBuilder.builder().build(), new ModContainer());
        AbstractWidget mode = BackupOptionsWidgets.modeButton(150, 20);
        assertEquals("External", mode.getMessage().getString());
        // One click moves the mode from External to Instance, and the tooltip follows the new
        // mode.
        mode.mouseClicked(10, 10, 0);
        assertEquals(BackupMode.INSTANCE, BackupSettings.storedMode());
        assertEquals("Kept inside the Minecraft instance only: likely safe from a modpack update, but lost with "
                + "the instance itself.", mode.getTooltip().message().getString());

        AbstractWidget slider = BackupOptionsWidgets.perVersionSlider(200);
        assertEquals("Backups per version: 5", slider.getMessage().getString());
        // The asserts imply a 1 to 20 range. Measured from the slider's left edge, x=199 of width
        // 200 is 0.995 of the way, and 1 + 0.995 × 19 = 19.905 rounds to 20; x=0 gives 1.
        slider.mouseClicked(199, 10, 0);
        assertEquals(20, BackupSettings.perVersion());
        slider.mouseClicked(0, 10, 0);
        assertEquals(1, BackupSettings.perVersion());
    }

    @Test
    void clearButtonAsksFirstAndClearsOnlyOnYes() throws Exception {
        new DungeonBackupMod(BusBuilder.builder().build(), new ModContainer());
        // Points the home folder into the temporary folder, so the external folder
        // home/DungeonBackup/clearmod named in the confirm message lies there.
        System.setProperty("user.home", temp.resolve("home").toString());
        DungeonBackup.register("clearmod").dataRoot(temp.resolve("data")).register();
        Files.createDirectories(temp.resolve("data"));
        Files.writeString(temp.resolve("data/a.txt"), "a");
        // One manual backup; the assertions below count two archives after it.
        DungeonBackup.backupNow("clearmod", "manual");
        long size = BackupSettings.totalSize();
        Screen host = new Screen(Component.translatable("host")) {};
        AtomicInteger afterClear = new AtomicInteger();

        Button button = BackupOptionsWidgets.clearButton(150, 20, host, afterClear::incrementAndGet);
        assertEquals("Clear backups (" + size + " B)", button.getMessage().getString());
        // The first click deletes nothing; it only opens a ConfirmScreen on the client.
        button.mouseClicked(1, 1, 0);
        ConfirmScreen confirm = (ConfirmScreen) Minecraft.getInstance().screen;
        assertEquals("Delete all 2 backup archives?", confirm.getTitle().getString());
        assertTrue(confirm.getMessage().getString().endsWith(temp.resolve("home/DungeonBackup/clearmod").toString()));
        // The second child is the No answer: the host screen comes back and both archives remain.
        confirm.children().get(1).mouseClicked(161, 101, 0);
        assertSame(host, Minecraft.getInstance().screen);
        assertEquals(2, BackupSettings.archiveCount());

        // This time the first child, the Yes answer, is clicked: it deletes the archives, returns
        // to the host and runs the after-clear callback.
        button.mouseClicked(1, 1, 0);
        ((ConfirmScreen) Minecraft.getInstance().screen).children().get(0).mouseClicked(1, 101, 0);
        assertSame(host, Minecraft.getInstance().screen);
        assertEquals(0, BackupSettings.archiveCount());
        // The callback counted only the Yes answer, not the earlier No.
        assertEquals(1, afterClear.get());
    }
}
