// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.locale;

public class Language {
}
