// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.entity.monster.zombie;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Zombie extends Monster {
    public Zombie(EntityType<? extends Zombie> type, Level level) {
        super(type, level);
    }

    /**
     * Hits the target; a burning zombie with an empty hand may set what it hit burning too, the
     * likelier and the longer the harder the game.
     */
    @Override
    public boolean doHurtTarget(ServerLevel level, Entity target) {
        boolean hit = super.doHurtTarget(level, target);
        int difficulty = level.getDifficulty().getId();
        if (hit && getMainHandItem().isEmpty() && isOnFire() && random.nextFloat() < difficulty * 0.3F) {
            target.igniteForSeconds(2 * difficulty);
        }
        return hit;
    }
}
