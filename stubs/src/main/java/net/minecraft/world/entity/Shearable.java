// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.entity;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.ItemStack;

/** An animal that shears can crop. */
public interface Shearable {
    boolean readyForShearing();

    void shear(ServerLevel level, SoundSource source, ItemStack shears);
}
