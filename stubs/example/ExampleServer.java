// The example: plays the game's part as a dedicated server console would. It loads the mod,
// registers one example mod's data as a consumer mod would, starts the server, then runs each
// typed line as a command. "kill" kills a player (as /kill does); "stop" or the end of input
// stops the server. Usage: ExampleServer [game directory], default the working directory.
package example;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import games.brennan.dungeonbackup.DungeonBackupMod;
import games.brennan.dungeonbackup.api.DungeonBackup;
import games.brennan.dungeonbackup.api.Kind;
import games.brennan.dungeonbackup.neoforge.BackupEvents;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Path;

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

public final class ExampleServer {

    public static void main(String[] args) throws Exception {
        FMLPaths.setGameDir(Path.of(args.length > 0 ? args[0] : ""));
        Path gameDir = FMLPaths.GAMEDIR.get();

        // The loader constructs the mod on its mod bus.
        new DungeonBackupMod(BusBuilder.builder().build(), new ModContainer());

        // A consumer mod registers its data; it once kept it in config/examplemod/.
        DungeonBackup.register("examplemod")
                .modVersion(() -> "1.0.0")
                .dataRoot(gameDir.resolve("examplemod"))
                .relocate("examplemod", "saves", Kind.DIRECTORY)
                .register();

        IEventBus gameBus = BusBuilder.builder().build();
        gameBus.register(BackupEvents.class);
        CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
        gameBus.post(new RegisterCommandsEvent(dispatcher));
        gameBus.post(new ServerStartingEvent());
        gameBus.post(new ServerStartedEvent());
        System.out.println("Server started on " + gameDir + ". Type a command, kill, or stop.");

        CommandSourceStack console = new CommandSourceStack(
                message -> System.out.println(message.getString()),
                message -> System.out.println("[failure] " + message.getString()));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("stop"); ) {
            line = line.trim();
            if (line.startsWith("/")) line = line.substring(1);
            if (line.isEmpty()) continue;
            if (line.equals("kill")) {
                gameBus.post(new LivingDeathEvent(new ServerPlayer(new Level(false))));
                System.out.println("Killed the player.");
                continue;
            }
            try {
                dispatcher.execute(line, console);
            } catch (CommandSyntaxException e) {
                System.out.println("[syntax error] " + e.getMessage());
            }
        }
        gameBus.post(new ServerStoppedEvent());
        System.out.println("Server stopped.");
    }
}
