// Stand-in for Minecraft's Options: the game's option set, handed to option widgets.
package net.minecraft.client;

public class Options {
}
