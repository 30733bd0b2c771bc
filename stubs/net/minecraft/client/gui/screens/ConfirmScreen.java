// Stand-in for Minecraft's ConfirmScreen: a question with a yes button and a no button, each
// handing its answer to the callback.
package net.minecraft.client.gui.screens;

import java.util.function.Consumer;

import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

public class ConfirmScreen extends Screen {
    private final Component message;

    public ConfirmScreen(Consumer<Boolean> callback, Component title, Component message,
                         Component yesButton, Component noButton) {
        super(title);
        this.message = message;
        children().add(Button.builder(yesButton, b -> callback.accept(true)).bounds(0, 100, 150, 20).build());
        children().add(Button.builder(noButton, b -> callback.accept(false)).bounds(160, 100, 150, 20).build());
    }

    public Component getMessage() {
        return message;
    }
}
