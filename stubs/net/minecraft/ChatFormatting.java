// Stand-in for Minecraft's ChatFormatting: the text colours this mod uses.
package net.minecraft;

public enum ChatFormatting {
    GREEN,
    GRAY
}
