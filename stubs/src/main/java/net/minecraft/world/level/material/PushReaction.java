// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.level.material;

/** What a piston does to a block. */
public enum PushReaction {
    NORMAL, DESTROY, IMMOVEABLE, IGNORE, PUSH_ONLY, POPPED
}
