// Stand-in for Minecraft: the name tag, which names the mob it is used on.
package net.minecraft.world.item;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;

/** A name tag: one given a name (on an anvil) names a living mob it is used on, and is used up. */
public class NameTagItem extends Item {
    public NameTagItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult interactLivingEntity(ItemStack stack, Player player, LivingEntity entity, InteractionHand hand) {
        Component name = stack.get(DataComponents.CUSTOM_NAME);
        if (name == null || entity instanceof Player || !entity.isAlive()) return InteractionResult.PASS;
        if (!player.level().isClientSide()) {
            entity.setCustomName(name);
            if (entity instanceof Mob mob) mob.setPersistenceRequired();
            stack.shrink(1);
        }
        return InteractionResult.SUCCESS;
    }
}
