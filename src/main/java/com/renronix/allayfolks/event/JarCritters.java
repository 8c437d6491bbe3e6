package com.renronix.allayfolks.event;

import com.renronix.allayfolks.entity.AbstractModAllay;
import com.renronix.allayfolks.entity.EntityNbt;
import com.renronix.allayfolks.item.AllayJarItem;
import com.renronix.allayfolks.registry.ModItems;
import com.renronix.allayfolks.registry.ModTags;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Bucketable;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.ai.navigation.WaterBoundPathNavigation;
import net.minecraft.world.entity.animal.fish.WaterAnimal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemUtils;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/** Catches critters into an {@link AllayJarItem} — tagged entities or small, grown, non-water mobs, but never our Allays. */
public class JarCritters {

    public static boolean canCatch(Entity entity) {
        // The tag overrides every other check, including the Allay, water, baby and size rules.
        if (entity.is(ModTags.Entities.JAR_CATCHABLE)) return true;
        return entity instanceof Mob mob
                && !(mob instanceof AbstractModAllay)  // our Allays are not jar fodder
                && !isWaterCritter(mob)
                && !mob.isBaby()
                && mob.getBbWidth() <= MAX_SIZE && mob.getBbHeight() <= MAX_SIZE;   // small mobs only
    }
    /**
     * Both sides must fit. A mob 0.4 wide but 0.6 tall is rejected.
     */
    private static final float MAX_SIZE = 0.5F;  // max width and height, in blocks

    // water critters are left to buckets, not the jar
    private static boolean isWaterCritter(Mob mob) {
        // Any one of these three marks a mob as a water critter.
        return mob instanceof WaterAnimal
                || mob instanceof Bucketable
                || mob.getNavigation() instanceof WaterBoundPathNavigation;
    }

    @SubscribeEvent
    public void onInteract(PlayerInteractEvent.EntityInteract event) {
        ItemStack held = event.getItemStack();
        if (!held.is(ModItems.ALLAY_JAR.get())) return;
        if (!canCatch(event.getTarget())) return;
        // Canceling stops the entity's own right-click behaviour, whatever the result.
        event.setCancellationResult(catchIn(event.getEntity(), event.getHand(), event.getTarget()));
        event.setCanceled(true);
    }

    /** Catch {@code target} into the jar in the player's hand. */
    public static InteractionResult catchIn(Player player, InteractionHand hand, Entity target) {
        // The client only reports success. The catch itself happens on the server.
        if (player.level().isClientSide()) return InteractionResult.SUCCESS;
        // someone else's pet is off-limits
        if (target instanceof OwnableEntity pet
                && pet.getOwnerReference() != null
                && pet.getOwnerReference().getUUID() != null
                && !pet.getOwnerReference().getUUID().equals(player.getUUID())) {
            ActionBar.show(player, Component.translatable("message.allayfolks.critter_not_yours", target.getDisplayName()), target);
            return InteractionResult.FAIL;
        }
        // only the mob goes in: drop its passengers, its mount and its leash first
        target.ejectPassengers();
        target.stopRiding();
        if (target instanceof Mob mob && mob.isLeashed()) mob.dropLeash();

        CompoundTag data = new CompoundTag();
        // If saving fails, the mob stays, but its riders, mount and leash have already been
        // detached.
        if (!EntityNbt.saveAsPassenger(target, data)) return InteractionResult.PASS;

        // The vanilla helper takes one empty jar from the stack and gives back the filled one,
        // keeping the rest of the stack.
        player.setItemInHand(hand, ItemUtils.createFilledResult(
                player.getItemInHand(hand), player, AllayJarItem.filledWith(data)));
        target.playSound(SoundEvents.BOTTLE_FILL, 1.0F, 1.2F);
        // Removed only after the jar holds its data. Discarding removes it without a death.
        target.discard();
        return InteractionResult.CONSUME;
    }
}
