// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class EnderMan extends Monster {
    private boolean beingStaredAt;

    public EnderMan(EntityType<? extends EnderMan> type, Level level) {
        super(type, level);
    }

    public void setBeingStaredAt() {
        this.beingStaredAt = true;
    }
}
