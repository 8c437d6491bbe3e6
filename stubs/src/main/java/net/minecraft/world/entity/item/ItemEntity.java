// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.entity.item;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * Each tick counts down the pick-up delay and ages the item, discarding it when empty or at 6000
 * ticks.
 */
public class ItemEntity extends Entity {
    private static final int LIFETIME = 6000;
    private ItemStack item = ItemStack.EMPTY;
    private int age;
    private int pickupDelay;
    @Nullable
    private UUID owner;
    @Nullable
    private UUID thrower;

    public ItemEntity(EntityType<? extends ItemEntity> type, Level level) {
        super(type, level);
    }

    public ItemEntity(Level level, double x, double y, double z, ItemStack stack) {
        this(level, x, y, z, stack, 0, 0, 0);
    }

    public ItemEntity(Level level, double x, double y, double z, ItemStack stack, double dx, double dy, double dz) {
        this(net.minecraft.world.entity.EntityTypes.ITEM, level);
        setPos(x, y, z);
        setDeltaMovement(dx, dy, dz);
        setItem(stack);
    }

    public ItemStack getItem() {
        return item;
    }

    public void setItem(ItemStack stack) {
        this.item = stack;
    }

    public int getAge() {
        return age;
    }

    @Nullable
    public Entity getOwner() {
        // Nothing sets owner here, so this stays null; Minecraft resolves the thrower.
        return owner == null ? null : level().getEntity(owner);
    }

    public void setDefaultPickUpDelay() {
        pickupDelay = 10;
    }

    public void setNoPickUpDelay() {
        pickupDelay = 0;
    }

    public void setPickUpDelay(int ticks) {
        pickupDelay = ticks;
    }

    public boolean hasPickUpDelay() {
        return pickupDelay > 0;
    }

    /**
     * A player touching it takes the stack once its pick-up delay is over; the pick-up event is
     * posted first: FALSE forbids the pickup, TRUE allows it despite the delay.
     */
    public void playerTouch(net.minecraft.world.entity.player.Player player) {
        // Skips Minecraft's check that only an item's target player may take it.
        net.minecraft.util.TriState can = net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                new net.neoforged.neoforge.event.entity.player.ItemEntityPickupEvent.Pre(player, this)).getCanPickup();
        if (can == net.minecraft.util.TriState.FALSE) return;
        if ((pickupDelay == 0 || can == net.minecraft.util.TriState.TRUE)
                && player.getInventory().add(item) && item.isEmpty()) {
            discard();
        }
    }

    public void setUnlimitedLifetime() {
        age = Short.MIN_VALUE;
    }

    /** An item only shown (as the one a command gives): never picked up, one tick from despawning. */
    public void makeFakeItem() {
        pickupDelay = Short.MAX_VALUE;
        age = LIFETIME - 1;
    }

    @Override
    public void tick() {
        super.tick();
        if (pickupDelay > 0 && pickupDelay != Short.MAX_VALUE) pickupDelay--;
        if (age != Short.MIN_VALUE) age++;
        if (item.isEmpty() || age >= LIFETIME) discard();
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        // Only age and delay persist; Minecraft also saves the stack.
        output.putInt("Age", age);
        output.putInt("PickupDelay", pickupDelay);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        age = input.getIntOr("Age", 0);
        pickupDelay = input.getIntOr("PickupDelay", 0);
    }
}
