// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.entity.ai.behavior;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

public final class BehaviorUtils {
    private BehaviorUtils() {
    }

    /** Throws a stack from the entity's eyes towards a spot. */
    public static void throwItem(LivingEntity entity, ItemStack stack, Vec3 towards) {
        double y = entity.getEyeY() - 0.3;
        ItemEntity item = new ItemEntity(entity.level(), entity.getX(), y, entity.getZ(), stack);
        Vec3 motion = towards.subtract(entity.position()).multiply(0.3, 0.3, 0.3);
        item.setDeltaMovement(motion);
        item.setDefaultPickUpDelay();
        entity.level().addFreshEntity(item);
    }
}
