package games.brennan.dungeonbackup;

import games.brennan.dungeonbackup.config.BackupClientConfig;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;

/** The mod entry point: registers the client config and installs it as the backup settings' storage. */
@Mod(DungeonBackupMod.MOD_ID)
public final class DungeonBackupMod {

    public static final String MOD_ID = "dungeonbackup";

    public DungeonBackupMod(IEventBus modBus, ModContainer modContainer) {
        // Client-only config holding the backup settings.
        modContainer.registerConfig(ModConfig.Type.CLIENT, BackupClientConfig.SPEC,
                "dungeonbackup-client.toml");
        BackupClientConfig.install();
    }
}
