/*
 * Registers Brigadier commands that let any command source back up a registered mod's data, list
 * its restore candidates, and restore one by its 1-based position in that list. register builds
 * the per-mod subcommands and aliases once, from the registrations present at that moment, while
 * the bare forms resolve their target through only() each time they run. Each handler turns an
 * empty target into the same failure message listing the mod ids, reports through translatable
 * messages under one key prefix, and returns a count as the command result. A successful restore
 * then runs the mod's onRestored hook.
 */
package games.brennan.dungeonbackup.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import games.brennan.dungeonbackup.api.DungeonBackup;
import games.brennan.dungeonbackup.api.Registration;
import games.brennan.dungeonbackup.core.BackupArchiver;
import games.brennan.dungeonbackup.core.DataRecovery;

import java.io.IOException;
import java.util.List;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.neoforged.fml.loading.FMLPaths;

import org.slf4j.LoggerFactory;

/**
 * Builds the {@code /dungeonbackup backup} and {@code restore} commands (available to
 * everyone) plus the optional per-mod backup and restore aliases. With a single registered
 * mod, {@code backup} / {@code restore} work without naming it.
 */
public final class BackupCommands {

    /**
     * Prefix for every translation key sent here; for example KEY + "backup.off" gives
     * "command.dungeonbackup.backup.off".
     */
    private static final String KEY = "command.dungeonbackup.";

    private BackupCommands() {}

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // The predicate accepts every source, so no permission level is needed for any of these
        // commands.
        LiteralArgumentBuilder<CommandSourceStack> root =
            Commands.literal("dungeonbackup").requires(source -> true);

        // The bare forms call only() when executed, so with two registrations they fail with the
        // name_mod message instead of guessing a mod.
        LiteralArgumentBuilder<CommandSourceStack> backup =
            Commands.literal("backup").executes(ctx -> backup(ctx, only()));
        LiteralArgumentBuilder<CommandSourceStack> restore =
            Commands.literal("restore")
                .executes(ctx -> list(ctx, only()))
                .then(Commands.argument("index", IntegerArgumentType.integer(1))
                    .executes(ctx -> restore(ctx, only(),
                        IntegerArgumentType.getInteger(ctx, "index"))));

        // Each mod id becomes a child literal under both backup and restore, giving the same
        // handlers a fixed target.
        for (Registration r : DungeonBackup.registrations()) {
            backup.then(Commands.literal(r.modId())
                .executes(ctx -> backup(ctx, Optional.of(r))));
            restore.then(Commands.literal(r.modId())
                .executes(ctx -> list(ctx, Optional.of(r)))
                .then(Commands.argument("index", IntegerArgumentType.integer(1))
                    .executes(ctx -> restore(ctx, Optional.of(r),
                        IntegerArgumentType.getInteger(ctx, "index")))));
        }

        // Brigadier builds the tree when it is registered, so the per-mod children have to be
        // attached to backup and restore before this call.
        dispatcher.register(root.then(backup).then(restore));

        // Aliases are separate top-level commands; a null alias means that command is simply not
        // registered.
        for (Registration r : DungeonBackup.registrations()) {
            if (r.backupCommandAlias() != null) {
                dispatcher.register(Commands.literal(r.backupCommandAlias())
                    .requires(source -> true)
                    .executes(ctx -> backup(ctx, Optional.of(r))));
            }
            if (r.restoreCommandAlias() != null) {
                dispatcher.register(Commands.literal(r.restoreCommandAlias())
                    .requires(source -> true)
                    .executes(ctx -> list(ctx, Optional.of(r)))
                    .then(Commands.argument("index", IntegerArgumentType.integer(1))
                        .executes(ctx -> restore(ctx, Optional.of(r),
                            IntegerArgumentType.getInteger(ctx, "index")))));
            }
        }
    }

    /** The single registered mod, or empty when several are registered (or none). */
    private static Optional<Registration> only() {
        List<Registration> all = DungeonBackup.registrations();
        // With registrations [a] this yields a; with [] or [a, b] it is empty, which every handler
        // reports as the name_mod failure.
        return all.size() == 1 ? Optional.of(all.get(0)) : Optional.empty();
    }

    private static int backup(CommandContext<CommandSourceStack> ctx, Optional<Registration> target) {
        CommandSourceStack source = ctx.getSource();
        if (target.isEmpty()) {
            source.sendFailure(Component.translatable(KEY + "name_mod", modIds()));
            return 0;
        }
        Registration r = target.get();

        try {
            Optional<BackupArchiver.Result> result = DungeonBackup.backupNow(r.modId(), "manual");
            if (result.isEmpty()) {
                // Backups are switched off outright (mode OFF) — say so rather than implying
                // an archive was written.
                source.sendFailure(Component.translatable(KEY + "backup.off"));
                return 0;
            }
            // An unwritten result still counts as success (returns 1), reported as unchanged
            // rather than as a failure.
            if (!result.get().wrote()) {
                source.sendSuccess(() -> Component.translatable(KEY + "backup.unchanged")
                    .withStyle(ChatFormatting.GREEN), false);
                return 1;
            }
            // orElseThrow relies on wrote() being true here, which the check above guarantees.
            String name = result.get().archive().orElseThrow().getFileName().toString();
            int files = result.get().fileCount();
            source.sendSuccess(() -> Component.translatable(KEY + "backup.success", name, files)
                .withStyle(ChatFormatting.GREEN), false);
            return 1;
        } catch (IOException e) {
            // Only IOException becomes a chat failure carrying the exception text; other
            // exceptions leave this method.
            source.sendFailure(Component.translatable(KEY + "backup.fail", e.toString()));
            return 0;
        }
    }

    private static List<DataRecovery.Candidate> candidates(Registration r) {
        // Candidates are looked up from the game directory and, when the registration has one, the
        // external backups root; null is passed when it has none.
        return DataRecovery.findCandidates(
            r, FMLPaths.GAMEDIR.get(), r.externalBackupsRoot().orElse(null));
    }

    private static int list(CommandContext<CommandSourceStack> ctx, Optional<Registration> target) {
        CommandSourceStack source = ctx.getSource();
        if (target.isEmpty()) {
            source.sendFailure(Component.translatable(KEY + "name_mod", modIds()));
            return 0;
        }
        Registration r = target.get();
        List<DataRecovery.Candidate> found = candidates(r);
        if (found.isEmpty()) {
            source.sendSuccess(() -> Component.translatable(KEY + "restore.none")
                .withStyle(ChatFormatting.GRAY), false);
            // Nothing found is shown as a grey success message but still returns 0 as the command
            // result.
            return 0;
        }
        source.sendSuccess(() -> Component.translatable(KEY + "restore.header", r.displayName())
            .withStyle(ChatFormatting.GREEN), false);
        for (int i = 0; i < found.size(); i++) {
            DataRecovery.Candidate candidate = found.get(i);
            // Shown numbers are 1-based to match the index argument: found.get(0) is listed as 1,
            // and restore 1 picks it.
            int index = i + 1;
            source.sendSuccess(() -> Component
                .translatable(KEY + "restore.entry", index, candidate.description(), candidate.location())
                .withStyle(ChatFormatting.GRAY), false);
        }
        return found.size();
    }

    private static int restore(CommandContext<CommandSourceStack> ctx,
                               Optional<Registration> target, int index) {
        CommandSourceStack source = ctx.getSource();
        if (target.isEmpty()) {
            source.sendFailure(Component.translatable(KEY + "name_mod", modIds()));
            return 0;
        }
        Registration r = target.get();
        // The list is recomputed here rather than remembered from the listing, so an index picks
        // from whatever candidates exist now.
        List<DataRecovery.Candidate> found = candidates(r);
        // For example, with 3 candidates an index of 4 fails here; the hint tells the user which
        // command lists the valid numbers.
        if (index > found.size()) {
            // The hint uses the mod's restore alias when it has one, otherwise the root command
            // without a mod id.
            String cmd = r.restoreCommandAlias() != null
                ? r.restoreCommandAlias() : "dungeonbackup restore";
            source.sendFailure(Component.translatable(KEY + "restore.no_such", index, "/" + cmd));
            return 0;
        }
        DataRecovery.Candidate candidate = found.get(index - 1);
        try {
            // The hook runs only after restore returns; if restore throws, the catch below skips
            // it.
            int written = DataRecovery.restore(r, candidate);
            // Anything rebuilding state *from* this data is now stale; rebuild it now, in
            // this session.
            runRestoredHook(r);
            source.sendSuccess(() -> Component
                .translatable(KEY + "restore.success", written, candidate.location())
                .withStyle(ChatFormatting.GREEN), false);
            return written;
        } catch (IOException e) {
            source.sendFailure(Component.translatable(KEY + "restore.fail", e.toString()));
            return 0;
        }
    }

    /** Runs the mod's {@code onRestored} hook, never letting its exception escape the command. */
    public static void runRestoredHook(Registration r) {
        try {
            // Runs synchronously on the command's thread; only RuntimeException is caught and
            // logged, so Errors still propagate.
            r.onRestored().run();
        } catch (RuntimeException e) {
            LoggerFactory.getLogger("DungeonBackup").warn(
                "[DungeonBackup] {}: onRestored hook failed: {}", r.modId(), e.toString());
        }
    }

    private static String modIds() {
        // For mods a and b this gives "a, b"; with no registrations it is an empty string.
        return String.join(", ", DungeonBackup.registrations().stream().map(Registration::modId).toList());
    }
}
