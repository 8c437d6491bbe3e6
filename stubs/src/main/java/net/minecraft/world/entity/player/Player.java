// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.entity.player;

import java.util.OptionalInt;

import javax.annotation.Nullable;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.chat.Component;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.projectile.FishingHook;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.inventory.PlayerEnderChestContainer;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {
    private final GameProfile gameProfile;
    private final Inventory inventory = new Inventory(this);
    private final Abilities abilities = new Abilities();
    private final FoodData foodData = new FoodData();
    private final PlayerEnderChestContainer enderChestInventory = new PlayerEnderChestContainer();
    private final ItemCooldowns cooldowns = new ItemCooldowns();
    public final InventoryMenu inventoryMenu;
    public AbstractContainerMenu containerMenu;
    public int experienceLevel;
    /** Ticks of immunity to further hits. */
    public int damageCooldownTime;
    private int containerCounter;
    private int sleepCounter;
    @Nullable
    public FishingHook fishing;

    public Player(Level level, GameProfile gameProfile) {
        super(EntityTypes.PLAYER, level);
        this.gameProfile = gameProfile;
        this.uuid = gameProfile.id();
        this.inventoryMenu = new InventoryMenu(inventory, !level.isClientSide(), this);
        this.containerMenu = inventoryMenu;
    }

    public GameProfile getGameProfile() {
        return gameProfile;
    }

    @Override
    public Component getName() {
        return Component.literal(gameProfile.name());
    }

    public Inventory getInventory() {
        return inventory;
    }

    /** A jump off the ground: upward speed 0.42, the horizontal speed kept; NeoForge's jump event follows. */
    public void jumpFromGround() {
        net.minecraft.world.phys.Vec3 speed = getDeltaMovement();
        setDeltaMovement(speed.x, 0.42, speed.z);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                new net.neoforged.neoforge.event.entity.living.LivingEvent.LivingJumpEvent(this));
    }

    public Abilities getAbilities() {
        return abilities;
    }

    /** Whether the player may use the item on the block face (building is allowed). */
    public boolean mayUseItemAt(net.minecraft.core.BlockPos pos, net.minecraft.core.Direction face, ItemStack stack) {
        return abilities.mayBuild;
    }

    /** Creative players use up nothing. */
    public boolean hasInfiniteMaterials() {
        return abilities.instabuild;
    }

    public void onUpdateAbilities() {
    }

    public FoodData getFoodData() {
        return foodData;
    }

    public PlayerEnderChestContainer getEnderChestInventory() {
        return enderChestInventory;
    }

    public ItemCooldowns getCooldowns() {
        return cooldowns;
    }

    public abstract boolean isCreative();

    @Override
    public abstract boolean isSpectator();

    public boolean mayBuild() {
        return abilities.mayBuild;
    }

    /** Ticks spent asleep in bed so far, 0 when awake. */
    public int getSleepTimer() {
        return isSleeping() ? sleepCounter : 0;
    }

    @Override
    public void tick() {
        super.tick();
        // A sleeper gets up when the bed is gone.
        if (isSleeping() && !level().isClientSide()
                && !(level().getBlockState(getSleepingPos().get()).getBlock() instanceof net.minecraft.world.level.block.BedBlock)) {
            stopSleeping();
        }
        sleepCounter = isSleeping() ? Math.min(sleepCounter + 1, 100) : 0;
        inventory.tick();
        // A menu whose thing is gone or out of reach closes, as the game checks each tick.
        if (!level().isClientSide() && containerMenu != inventoryMenu && !containerMenu.stillValid(this)) closeContainer();
    }

    /** The hands and the worn pieces are inventory slots: the main hand is the selected one. */
    @Override
    public ItemStack getItemBySlot(net.minecraft.world.entity.EquipmentSlot slot) {
        int index = inventory.slotOf(slot);
        return index == Inventory.NOT_FOUND_INDEX ? super.getItemBySlot(slot) : inventory.getItem(index);
    }

    @Override
    public void setItemSlot(net.minecraft.world.entity.EquipmentSlot slot, ItemStack stack) {
        int index = inventory.slotOf(slot);
        if (index == Inventory.NOT_FOUND_INDEX) super.setItemSlot(slot, stack);
        else inventory.setItem(index, stack);
    }

    public boolean isLocalPlayer() {
        return false;
    }

    /**
     * The player right-clicks the entity with the item in that hand: NeoForge's EntityInteract
     * event is posted first (a cancel answers with its result), then the entity answers, then the
     * item is used on it.
     */
    public net.minecraft.world.InteractionResult interactOn(net.minecraft.world.entity.Entity entity,
            net.minecraft.world.InteractionHand hand) {
        ItemStack stack = getItemInHand(hand);
        net.neoforged.neoforge.event.entity.player.PlayerInteractEvent.EntityInteract event =
                net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                        new net.neoforged.neoforge.event.entity.player.PlayerInteractEvent.EntityInteract(
                                this, hand, entity, entity.blockPosition(), level(), stack));
        if (event.isCanceled()) return event.getCancellationResult();
        net.minecraft.world.InteractionResult result = entity instanceof net.minecraft.world.entity.Mob mob
                ? mob.interact(this, hand) : net.minecraft.world.InteractionResult.PASS;
        if (result.consumesAction() || stack.isEmpty() || !(entity instanceof LivingEntity living)) return result;
        return stack.getItem().interactLivingEntity(stack, this, living, hand);
    }

    /** The player uses the hand on an entity, at a point of it. */
    public net.minecraft.world.InteractionResult interactOn(net.minecraft.world.entity.Entity entity,
            net.minecraft.world.InteractionHand hand, net.minecraft.world.phys.Vec3 location) {
        return interactOn(entity, hand);
    }

    /**
     * The player hits the entity with the attack key: NeoForge's AttackEntityEvent is posted first
     * (a cancel stops the hit), then on the server the entity takes the player's attack damage.
     */
    public void attack(net.minecraft.world.entity.Entity target) {
        if (net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                new net.neoforged.neoforge.event.entity.player.AttackEntityEvent(this, target)).isCanceled()) return;
        if (!(level() instanceof net.minecraft.server.level.ServerLevel server) || target == this) return;
        float damage = (float) getAttributeValue(net.minecraft.world.entity.ai.attributes.Attributes.ATTACK_DAMAGE);
        target.hurtServer(server, damageSources().playerAttack(this), damage);
    }

    public boolean isSecondaryUseActive() {
        return isShiftKeyDown();
    }

    public void giveExperienceLevels(int levels) {
        experienceLevel = Math.max(0, experienceLevel + levels);
    }

    public void setExperienceLevels(int level) {
        experienceLevel = Math.max(0, level);
    }

    public void sendSystemMessage(Component message) {
    }

    public void sendOverlayMessage(Component message) {
    }

    /** Opens the menu the provider makes; empty when it makes none. */
    public OptionalInt openMenu(@Nullable MenuProvider provider) {
        if (provider == null) return OptionalInt.empty();
        if (containerMenu != inventoryMenu) closeContainer();
        containerCounter = containerCounter % 100 + 1;
        AbstractContainerMenu menu = provider.createMenu(containerCounter, inventory, this);
        if (menu == null) return OptionalInt.empty();
        containerMenu = menu;
        return OptionalInt.of(containerCounter);
    }

    /** NeoForge: opens the menu; the extra data would go to the client with it. */
    public OptionalInt openMenu(@Nullable MenuProvider provider,
            java.util.function.Consumer<net.minecraft.network.RegistryFriendlyByteBuf> extraData) {
        return openMenu(provider);
    }

    public void closeContainer() {
        if (containerMenu != inventoryMenu) containerMenu.removed(this);
        containerMenu = inventoryMenu;
    }

    @Nullable
    public ItemEntity drop(ItemStack stack, boolean randomly) {
        return drop(stack, randomly, false);
    }

    @Nullable
    /** Drops a stack; a server-only drop is not one the client already showed. */
    public ItemEntity drop(ItemStack stack, boolean randomly, net.minecraft.util.Prediction prediction) {
        return drop(stack, randomly, false);
    }

    public ItemEntity drop(ItemStack stack, boolean randomly, boolean thrownFromHand) {
        if (stack.isEmpty()) return null;
        ItemEntity item = new ItemEntity(level(), getX(), getEyeY() - 0.3, getZ(), stack);
        item.setPickUpDelay(40);
        level().addFreshEntity(item);
        return item;
    }

    @Override
    public boolean isPushable() {
        return !isSpectator();
    }

    /** The player's own part of their file: the inventory and the selected hotbar slot. */
    @Override
    protected void addAdditionalSaveData(net.minecraft.world.level.storage.ValueOutput output) {
        super.addAdditionalSaveData(output);
        inventory.save(output.child("Inventory"));
        output.putInt("SelectedItemSlot", inventory.selected);
    }

    @Override
    protected void readAdditionalSaveData(net.minecraft.world.level.storage.ValueInput input) {
        super.readAdditionalSaveData(input);
        inventory.load(input.childOrEmpty("Inventory"));
        inventory.setSelectedSlot(input.getIntOr("SelectedItemSlot", 0));
    }
}
