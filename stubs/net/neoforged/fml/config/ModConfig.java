// Stand-in for FancyModLoader's ModConfig: the config types a mod can register.
package net.neoforged.fml.config;

public class ModConfig {
    public enum Type {
        CLIENT
    }
}
