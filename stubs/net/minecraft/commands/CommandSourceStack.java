// Stand-in for Minecraft's CommandSourceStack: who runs a command, and where its answers go
// (the console or a player's chat stand in as two consumers: success and failure messages).
package net.minecraft.commands;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;

public class CommandSourceStack {
    private final Consumer<Component> success;
    private final Consumer<Component> failure;

    public CommandSourceStack(Consumer<Component> success, Consumer<Component> failure) {
        this.success = success;
        this.failure = failure;
    }

    public void sendSuccess(Supplier<Component> message, boolean allowLogging) {
        success.accept(message.get());
    }

    public void sendFailure(Component message) {
        failure.accept(message);
    }
}
