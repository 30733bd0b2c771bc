// Stand-in for Minecraft's OptionInstance: one option with its caption, tooltip, value range
// and update callback; createButton makes the slider a player drags or clicks.
package net.minecraft.client;

import java.util.function.Consumer;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

public final class OptionInstance<T> {

    public interface TooltipSupplier<T> {
        Tooltip apply(T value);
    }

    public interface CaptionBasedToString<T> {
        Component toString(Component caption, T value);
    }

    /** The values a slider can take, from its position between 0 and 1. */
    public interface ValueSet<T> {
        T fromSliderValue(double position);
    }

    public record IntRange(int minInclusive, int maxInclusive) implements ValueSet<Integer> {
        @Override
        public Integer fromSliderValue(double position) {
            return Mth.clamp((int) Math.round(minInclusive + position * (maxInclusive - minInclusive)),
                    minInclusive, maxInclusive);
        }
    }

    private final Component caption;
    private final TooltipSupplier<T> tooltip;
    private final CaptionBasedToString<T> toString;
    private final ValueSet<T> values;
    private final Consumer<T> onValueUpdate;
    private T value;

    public OptionInstance(String captionKey, TooltipSupplier<T> tooltip, CaptionBasedToString<T> toString,
                          ValueSet<T> values, T initialValue, Consumer<T> onValueUpdate) {
        this.caption = Component.translatable(captionKey);
        this.tooltip = tooltip;
        this.toString = toString;
        this.values = values;
        this.value = initialValue;
        this.onValueUpdate = onValueUpdate;
    }

    public static <T> TooltipSupplier<T> cachedConstantTooltip(Component message) {
        Tooltip tooltip = Tooltip.create(message);
        return value -> tooltip;
    }

    public AbstractWidget createButton(Options options, int x, int y, int width) {
        AbstractWidget slider = new AbstractWidget(x, y, width, 20, toString.toString(caption, value)) {
            @Override
            public void onClick(double mouseX, double mouseY) {
                // Takes the click's fraction of the full width and calls onValueUpdate on every
                // click, even when the value is unchanged. Minecraft's slider insets its track by
                // 4 pixels a side and calls the callback only on a change.
                value = values.fromSliderValue((mouseX - getX()) / getWidth());
                setMessage(toString.toString(caption, value));
                setTooltip(tooltip.apply(value));
                onValueUpdate.accept(value);
            }
        };
        slider.setTooltip(tooltip.apply(value));
        return slider;
    }
}
