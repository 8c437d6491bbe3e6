// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.entity.animal.equine;

import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public abstract class AbstractHorse extends Animal {
    public AbstractHorse(EntityType<? extends AbstractHorse> type, Level level) {
        super(type, level);
    }

    private boolean tamed;

    public void setTamed(boolean tamed) {
        this.tamed = tamed;
    }
}
