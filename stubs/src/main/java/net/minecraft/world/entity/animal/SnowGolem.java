// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class SnowGolem extends PathfinderMob {
    private boolean pumpkin = true;

    public boolean hasPumpkin() {
        return pumpkin;
    }

    public void setPumpkin(boolean pumpkin) {
        this.pumpkin = pumpkin;
    }

    public SnowGolem(EntityType<? extends SnowGolem> type, Level level) {
        super(type, level);
    }
}
