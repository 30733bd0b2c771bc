/*
 * Ties NeoForge server and entity events to the back-up core. On server start every registration's
 * migration runs at the highest priority. Once the server has started, each registration that
 * backs up on world load gets a single request. Player deaths request back-ups for registrations
 * that ask for them. A stopped server flushes registrations that back up on session end and
 * re-arms the world-load flag. Registrations are read afresh from DungeonBackup.registrations() on
 * every event.
 */
package games.brennan.dungeonbackup.neoforge;

import games.brennan.dungeonbackup.api.DungeonBackup;
import games.brennan.dungeonbackup.api.Registration;
import games.brennan.dungeonbackup.api.Trigger;
import games.brennan.dungeonbackup.command.BackupCommands;
import games.brennan.dungeonbackup.core.BackupScheduler;
import games.brennan.dungeonbackup.core.DataMigration;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

/**
 * The event wiring: commands, migration on server start, back-up requests on
 * world load and player death, and a flush when the server stops.
 */
@EventBusSubscriber(modid = "dungeonbackup")
public final class BackupEvents {

    /** At most one world-load request per server start; reset when the server stops. */
    private static volatile boolean backedUpThisLoad = false;

    private BackupEvents() {}

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        // The dispatcher from each RegisterCommandsEvent gets the commands, so a fresh dispatcher
        // is populated again.
        BackupCommands.register(event.getDispatcher());
    }

    /** HIGHEST, so migrations run before other handlers touch the data. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onServerStarting(ServerStartingEvent event) {
        for (Registration registration : DungeonBackup.registrations()) {
            // Every registration is migrated against the same game config directory before the
            // server finishes starting.
            DataMigration.runOnce(registration, FMLPaths.CONFIGDIR.get());
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onServerStarted(ServerStartedEvent event) {
        // The flag is set before any request goes out and is cleared only in onServerStopped, so a
        // repeated started event in one session requests nothing more.
        if (backedUpThisLoad) {
            return;
        }
        backedUpThisLoad = true;
        for (Registration registration : DungeonBackup.registrations()) {
            if (registration.backsUpOn(Trigger.WORLD_LOAD)) {
                BackupScheduler.request(registration, "world-load");
            }
        }
    }

    /** Only server-side player deaths request a back-up; the event is not cancelled. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDeath(LivingDeathEvent event) {
        // The pattern both filters to server players and binds player; a client-side level is
        // excluded as well.
        if (!(event.getEntity() instanceof ServerPlayer player) || player.level().isClientSide) {
            return;
        }
        for (Registration registration : DungeonBackup.registrations()) {
            if (registration.backsUpOn(Trigger.PLAYER_DEATH)) {
                BackupScheduler.request(registration, "death");
            }
        }
    }

    /** LOWEST, so other handlers run before the final flush. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onServerStopped(ServerStoppedEvent event) {
        for (Registration registration : DungeonBackup.registrations()) {
            if (registration.backsUpOn(Trigger.SESSION_END)) {
                // Session end flushes rather than requests, so this is the final back-up action
                // before the server is gone.
                BackupScheduler.flush(registration, "session-end");
            }
        }
        // Cleared after the flushes, so the next server start in the same process makes its
        // world-load request again.
        backedUpThisLoad = false;
    }
}
