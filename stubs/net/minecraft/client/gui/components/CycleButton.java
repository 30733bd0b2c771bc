// Stand-in for Minecraft's CycleButton: each click moves to the next value and reports it.
package net.minecraft.client.gui.components;

import java.util.List;
import java.util.function.Function;

import net.minecraft.network.chat.Component;

public class CycleButton<T> extends AbstractWidget {

    public interface OnValueChange<T> {
        void onValueChange(CycleButton<T> button, T value);
    }

    private final List<T> values;
    private final Function<T, Component> valueLabel;
    private final OnValueChange<T> onValueChange;
    private int index;

    private CycleButton(int x, int y, int width, int height, List<T> values, int index,
                        Function<T, Component> valueLabel, OnValueChange<T> onValueChange) {
        super(x, y, width, height, valueLabel.apply(values.get(index)));
        this.values = values;
        this.index = index;
        this.valueLabel = valueLabel;
        this.onValueChange = onValueChange;
    }

    public static <T> Builder<T> builder(Function<T, Component> valueLabel) {
        return new Builder<>(valueLabel);
    }

    @Override
    public void onClick(double mouseX, double mouseY) {
        // Clicks always step forward here, whereas the game steps back through the values when
        // Shift is held.
        index = (index + 1) % values.size();
        setMessage(valueLabel.apply(values.get(index)));
        onValueChange.onValueChange(this, values.get(index));
    }

    public static class Builder<T> {
        private final Function<T, Component> valueLabel;
        private List<T> values = List.of();
        private T initialValue;

        private Builder(Function<T, Component> valueLabel) {
            this.valueLabel = valueLabel;
        }

        public Builder<T> withValues(List<T> values) {
            this.values = List.copyOf(values);
            return this;
        }

        public Builder<T> withInitialValue(T value) {
            this.initialValue = value;
            return this;
        }

        public CycleButton<T> create(int x, int y, int width, int height, Component caption,
                                     OnValueChange<T> onValueChange) {
            // The caption is ignored, so the label is the value text alone; the game shows caption
            // and value unless the builder asks for the value only.
            return new CycleButton<>(x, y, width, height, values, Math.max(0, values.indexOf(initialValue)),
                    valueLabel, onValueChange);
        }
    }
}
