// Stand-in for FancyModLoader's ModContainer: registering a config loads its spec (values are
// held in memory; no file is read or written).
package net.neoforged.fml;

import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.ModConfigSpec;

public class ModContainer {
    public void registerConfig(ModConfig.Type type, ModConfigSpec spec, String fileName) {
        spec.load();
    }
}
