// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class SnowGolem extends PathfinderMob implements net.minecraft.world.entity.Shearable {
    private boolean pumpkin = true;

    public boolean hasPumpkin() {
        return pumpkin;
    }

    public void setPumpkin(boolean pumpkin) {
        this.pumpkin = pumpkin;
    }

    /** Shears take its pumpkin while it wears one. */
    @Override
    public boolean readyForShearing() {
        return isAlive() && hasPumpkin();
    }

    /** Crops the pumpkin off its head: a carved pumpkin drops. */
    @Override
    public void shear(net.minecraft.server.level.ServerLevel level, net.minecraft.sounds.SoundSource source,
            net.minecraft.world.item.ItemStack shears) {
        setPumpkin(false);
        spawnAtLocation(level, new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.CARVED_PUMPKIN), getEyeHeight());
    }

    public SnowGolem(EntityType<? extends SnowGolem> type, Level level) {
        super(type, level);
    }
}
