// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.item.equipment;

import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** Where an item is worn, the sound of putting it on, and the look it has when worn. */
public record Equippable(EquipmentSlot slot, Holder<SoundEvent> equipSound, Optional<ResourceKey<EquipmentAsset>> assetId) {
    public static Builder builder(EquipmentSlot slot) {
        return new Builder(slot);
    }

    /** Puts the stack on in its slot, giving the player back what was worn there. */
    public InteractionResult swapWithEquipmentSlot(ItemStack stack, Player player) {
        ItemStack worn = player.getItemBySlot(slot);
        if (ItemStack.isSameItemSameComponents(worn, stack)) return InteractionResult.FAIL;
        player.setItemSlot(slot, stack.copyWithCount(1));
        stack.shrink(1);
        if (!worn.isEmpty() && !player.getInventory().add(worn)) player.drop(worn, false);
        return InteractionResult.SUCCESS;
    }

    public static final class Builder {
        private final EquipmentSlot slot;
        private Holder<SoundEvent> equipSound = SoundEvents.ARMOR_EQUIP_GENERIC;
        private Optional<ResourceKey<EquipmentAsset>> assetId = Optional.empty();

        private Builder(EquipmentSlot slot) {
            this.slot = slot;
        }

        public Builder setEquipSound(Holder<SoundEvent> sound) {
            this.equipSound = sound;
            return this;
        }

        public Equippable build() {
            return new Equippable(slot, equipSound, assetId);
        }
    }
}
