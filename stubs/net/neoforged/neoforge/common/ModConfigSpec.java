// Stand-in for NeoForge's ModConfigSpec: a config's layout and values, held in memory.
package net.neoforged.neoforge.common;

public class ModConfigSpec {
    private boolean loaded;

    private ModConfigSpec() {}

    public boolean isLoaded() {
        return loaded;
    }

    /** Called when the mod container registers this config. */
    public void load() {
        loaded = true;
    }

    public static class ConfigValue<T> {
        private T value;

        ConfigValue(T defaultValue) {
            this.value = defaultValue;
        }

        /**
         * This returns the value even before the spec is loaded, where NeoForge throws.
         */
        public T get() {
            return value;
        }

        public void set(T value) {
            this.value = value;
        }

        /**
         * This does nothing here, while NeoForge writes the config to its file.
         */
        public void save() {
        }
    }

    public static class EnumValue<T extends Enum<T>> extends ConfigValue<T> {
        EnumValue(T defaultValue) {
            super(defaultValue);
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(int defaultValue) {
            super(defaultValue);
        }
    }

    public static class Builder {
        public Builder push(String path) {
            return this;
        }

        public Builder pop() {
            return this;
        }

        public Builder comment(String... lines) {
            return this;
        }

        public <V extends Enum<V>> EnumValue<V> defineEnum(String path, V defaultValue) {
            return new EnumValue<>(defaultValue);
        }

        /**
         * The min and max are ignored here, so no value is checked against the range.
         */
        public IntValue defineInRange(String path, int defaultValue, int min, int max) {
            return new IntValue(defaultValue);
        }

        public ModConfigSpec build() {
            return new ModConfigSpec();
        }
    }
}
