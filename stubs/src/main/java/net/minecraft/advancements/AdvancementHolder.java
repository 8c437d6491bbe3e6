// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.advancements;

import net.minecraft.resources.Identifier;

/** A loaded advancement, known by its id. */
public record AdvancementHolder(Identifier id) {
}
