// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.tags;

/** Block and item tags that share a name (imported by the mod, no member used). */
public final class BlockItemTags {
    private BlockItemTags() {
    }
}
