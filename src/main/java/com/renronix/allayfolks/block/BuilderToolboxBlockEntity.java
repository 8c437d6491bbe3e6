/*
 * Block entity for a nine-slot tool box that a builder Allay places beside its site and ties to
 * itself by UUID. spotBy picks a free spot and setDown places and links the box. After that,
 * serverTick checks the builder's job every CHECK_TICKS ticks and calls pack, which unlinks the
 * builder and removes the box if it is empty, or leaves a filled box behind until it empties. Most
 * stock changes go through changed, which updates clients only when the box switches between empty
 * and holding tools. Player opens are counted to drive GeckoLib open and close animations, and
 * allayTakes plays its take animation only while the count is zero.
 */
package com.renronix.allayfolks.block;

import com.geckolib.animatable.GeoBlockEntity;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.RawAnimation;
import com.geckolib.animation.object.PlayState;
import com.geckolib.util.GeckoLibUtil;
import com.renronix.allayfolks.entity.AbstractModAllay;
import com.renronix.allayfolks.entity.AllayAnimController;
import com.renronix.allayfolks.entity.job.BuilderJob;
import com.renronix.allayfolks.item.ItemNbt;
import com.renronix.allayfolks.menu.BuilderToolboxMenu;
import com.renronix.allayfolks.registry.ModBlockEntityTypes;
import com.renronix.allayfolks.registry.ModBlocks;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.Containers;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.ContainerUser;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * Toolbox a builder Allay sets down beside its building site; holds up to nine tools.
 */
public class BuilderToolboxBlockEntity extends BlockEntity implements Container, MenuProvider, GeoBlockEntity {
    /** Nine tool slots. */
    public static final int SLOTS = 9;
    /**
     * Controller name used both when registering the GeckoLib controller and in every triggerAnim
     * call, so the open, close and take triggers only reach it while these match.
     */
    public static final String CONTROLLER = "toolbox";

    /**
     * Check period for serverTick; it is offset by block position so that different boxes check on
     * different ticks.
     */
    private static final int CHECK_TICKS = 20;

    private final NonNullList<ItemStack> items = NonNullList.withSize(SLOTS, ItemStack.EMPTY);
    private @Nullable UUID builder; // the builder Allay this toolbox belongs to; null once packed
    /**
     * Number of non-spectator players with the menu open. It gates the open and close effects,
     * blocks allayTakes, and keeps an attended empty box from being removed.
     */
    private int openers;
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    /**
     * Whether the box held any tools at the last changed call; changed compares it with the
     * current state to decide whether a client update is needed.
     */
    private boolean shownTools;

    public BuilderToolboxBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntityTypes.BUILDER_TOOLBOX.get(), pos, state);
    }

    // ---- lifecycle ----------------------------------------------------------------------

    /** Tools are unstackable, damageable items. */
    public static boolean isTool(ItemStack stack) {
        // A sword (stack size 1, damageable) passes; a stack of planks fails on stack size, and an
        // empty stack fails first.
        return !stack.isEmpty() && stack.getMaxStackSize() == 1 && stack.isDamageableItem();
    }

    /** A free spot next to {@code crate} and outside the building, or null if there is none. */
    public static @Nullable BlockPos spotBy(ServerLevel level, BlockPos crate, BoundingBox building) {
        // Tries the four horizontal sides in turn, and for each side tries one block up, level,
        // then one block down, so this order decides the winner when several spots are free.
        for (Direction side : Direction.Plane.HORIZONTAL) {
            for (int dy = 1; dy >= -1; dy--) {
                BlockPos pos = crate.relative(side).above(dy);
                if (level.isLoaded(pos) && !building.isInside(pos) && BuilderCrateBlockEntity.fits(level, pos)) {
                    return pos;
                }
            }
        }
        return null;
    }

    /** Places the toolbox facing towards {@code facing} and assigns its builder. */
    @Nullable
    public static BuilderToolboxBlockEntity setDown(ServerLevel level, BlockPos pos, UUID builder, BlockPos facing) {
        // Only the horizontal offset to the target counts; for example, a target 3 blocks east and
        // 1 south gives EAST, and any vertical result is replaced by NORTH.
        Direction front = Direction.getApproximateNearest(facing.getX() - pos.getX(), 0, facing.getZ() - pos.getZ());
        if (front.getAxis().isVertical()) front = Direction.NORTH;
        level.setBlock(pos, ModBlocks.BUILDER_TOOLBOX.get().defaultBlockState().setValue(BuilderToolboxBlock.FACING, front), Block.UPDATE_ALL);
        // The block entity is looked up after placing; if it is not a toolbox, null is returned
        // and no builder is recorded.
        if (!(level.getBlockEntity(pos) instanceof BuilderToolboxBlockEntity box)) return null;
        box.builder = builder;
        box.setChanged();
        level.playSound(null, pos, SoundEvents.CHAIN_PLACE, SoundSource.BLOCKS, 0.8F, 1.1F);
        level.sendParticles(ParticleTypes.POOF, pos.getX() + 0.5, pos.getY() + 0.4, pos.getZ() + 0.5, 8, 0.3, 0.2, 0.3, 0.02);
        return box;
    }

    /** Moves every tool into {@code other}; whatever doesn't fit is dropped above it. */
    public void moveInto(BuilderToolboxBlockEntity other) {
        for (int slot = 0; slot < SLOTS; slot++) {
            // Each slot is offered to other.putIn, which hands back non-tools and anything that
            // finds no free slot. That remainder is dropped centred one block above the other box.
            ItemStack rest = other.putIn(items.get(slot));
            if (!rest.isEmpty() && other.level != null) {
                Containers.dropItemStack(other.level, other.worldPosition.getX() + 0.5, other.worldPosition.getY() + 1, other.worldPosition.getZ() + 0.5, rest);
            }
            // The source slot is cleared whether its item was placed, dropped or neither.
            items.set(slot, ItemStack.EMPTY);
        }
        changed();
    }

    /** Releases the builder and removes the toolbox if it is empty.
     *  {@code true} when tools remain and the toolbox stays behind. */
    public boolean pack() {
        // On the client nothing changes and false is returned.
        if (!(level instanceof ServerLevel)) return false;
        if (builder != null) {
            builder = null;
            setChanged();
        }
        // A builderless box with tools stays, reported by isLeftBehind, until serverTick finds it
        // empty and unopened.
        if (!isEmpty()) return true;
        removeQuietly();
        return false;
    }

    /** No builder any more, but still holding tools. */
    public boolean isLeftBehind() {
        return builder == null && !isEmpty();
    }

    /** Removes the block with a puff and a sound, discarding its contents. */
    public void removeQuietly() {
        // Runs only on the server; a client-side call returns without doing anything.
        if (!(level instanceof ServerLevel server)) return;
        items.replaceAll(s -> ItemStack.EMPTY); // emptied before the block is removed
        server.sendParticles(ParticleTypes.POOF, worldPosition.getX() + 0.5, worldPosition.getY() + 0.4, worldPosition.getZ() + 0.5, 10, 0.3, 0.2, 0.3, 0.02);
        server.playSound(null, worldPosition, SoundEvents.CHAIN_BREAK, SoundSource.BLOCKS, 0.6F, 1.3F);
        server.removeBlock(worldPosition, false);
    }

    public @Nullable UUID builder() {
        return builder;
    }

    /** Every CHECK_TICKS ticks: packs up once its builder no longer works from this toolbox. */
    public static void serverTick(Level level, BlockPos pos, BlockState state, BuilderToolboxBlockEntity box) {
        // Runs on the server only, and only when game time plus the packed position is a multiple
        // of 20. For example, if pos.asLong() % 20 is 7, checks happen when game time % 20 is 13.
        if (!(level instanceof ServerLevel server) || (server.getGameTime() + pos.asLong()) % CHECK_TICKS != 0) return;
        if (box.builder == null) {
            if (box.isEmpty() && box.openers == 0) box.removeQuietly(); // an empty, unattended box removes itself
            return;
        }
        Entity entity = server.getEntity(box.builder);
        if (entity == null) return; // builder not loaded: leave the box as it is
        // The box is packed when the entity is not an Allay whose chosen job is builder, when its
        // job points at another toolbox position, or when it has no current placement.
        BuilderJob job = entity instanceof AbstractModAllay allay && "builder".equals(allay.getChosenJob())
                ? allay.getJob(BuilderJob.class) : null;
        if (job == null || !pos.equals(job.toolboxPos()) || job.placement() == null) box.pack();
    }

    // ---- the stock ----------------------------------------------------------------------

    /** One tool in; returns the stack back if it isn't a tool or there is no room. */
    public ItemStack putIn(ItemStack stack) {
        // Non-tools come back unchanged; a tool goes into the first empty slot by index, and a
        // full box returns it.
        if (!isTool(stack)) return stack;
        for (int slot = 0; slot < SLOTS; slot++) {
            if (items.get(slot).isEmpty()) {
                items.set(slot, stack);
                changed();
                return ItemStack.EMPTY;
            }
        }
        return stack;
    }

    /** Whether a slot is free. */
    public boolean hasRoom() {
        return items.stream().anyMatch(ItemStack::isEmpty);
    }

    /** Plays the take animation and sound, only while no player has it open. */
    public void allayTakes() {
        // Skipped on the client and while any player has the menu open, so it cannot cut into the
        // held open pose.
        if (!(level instanceof ServerLevel server) || openers != 0) return;
        triggerAnim(CONTROLLER, "take");
        server.playSound(null, worldPosition, SoundEvents.IRON_TRAPDOOR_OPEN, SoundSource.BLOCKS, 0.4F, 1.4F);
    }

    /**
     * The same test as !isEmpty; it is read live, while shownTools only records the last state so
     * changed can detect a switch.
     */
    public boolean showsTools() {
        return !isEmpty();
    }

    private void changed() {
        boolean before = shownTools;
        shownTools = !isEmpty();
        setChanged();
        // Only a switch between empty and non-empty sends a block update. For example, adding a
        // second tool to a box holding one only marks it changed.
        if (before != shownTools && level != null && !level.isClientSide()) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
        }
    }

    // ---- Container ----------------------------------------------------------------------

    @Override
    public int getContainerSize() {
        return SLOTS;
    }

    @Override
    public boolean isEmpty() {
        return items.stream().allMatch(ItemStack::isEmpty);
    }

    @Override
    public ItemStack getItem(int slot) {
        // Out-of-range slots read as empty instead of failing.
        return slot >= 0 && slot < SLOTS ? items.get(slot) : ItemStack.EMPTY;
    }

    @Override
    public ItemStack removeItem(int slot, int amount) {
        ItemStack taken = ContainerHelper.removeItem(items, slot, amount);
        // changed runs only when something was actually taken.
        if (!taken.isEmpty()) changed();
        return taken;
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        // Takes the stack without calling changed, so neither setChanged nor shownTools is updated
        // here.
        return ContainerHelper.takeItem(items, slot);
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        // Out-of-range writes are ignored.
        if (slot < 0 || slot >= SLOTS) return;
        items.set(slot, stack);
        changed();
    }

    @Override
    public int getMaxStackSize() {
        // One item per slot, matching the stack size of 1 that isTool requires.
        return 1;
    }

    @Override
    public boolean canPlaceItem(int slot, ItemStack stack) {
        // The slot index is ignored; any tool may go into any slot.
        return isTool(stack);
    }

    @Override
    public boolean stillValid(Player player) {
        return Container.stillValidBlockEntity(this, player);
    }

    @Override
    public void clearContent() {
        items.replaceAll(s -> ItemStack.EMPTY);
        changed();
    }

    @Override
    public void startOpen(ContainerUser user) {
        // Non-players and spectators return before touching the counter, and stopOpen applies the
        // same filter so the counts stay balanced.
        Player player = user.getLivingEntity() instanceof Player p ? p : null;
        if (player == null || player.isSpectator()) return;
        // Only the first opener triggers the animation and sound. If two players open the box,
        // openers becomes 2 and the animation plays once.
        if (openers++ == 0 && level instanceof ServerLevel server) {
            triggerAnim(CONTROLLER, "open");
            server.playSound(null, worldPosition, SoundEvents.IRON_TRAPDOOR_OPEN, SoundSource.BLOCKS, 0.5F, 1.2F);
        }
    }

    @Override
    public void stopOpen(ContainerUser user) {
        Player player = user.getLivingEntity() instanceof Player p ? p : null;
        if (player == null || player.isSpectator()) return;
        // The openers > 0 check keeps the count from going negative on an unmatched close; the
        // close effects play only when the last player leaves.
        if (openers > 0 && --openers == 0 && level instanceof ServerLevel server) {
            triggerAnim(CONTROLLER, "close");
            server.playSound(null, worldPosition, SoundEvents.IRON_TRAPDOOR_CLOSE, SoundSource.BLOCKS, 0.5F, 1.2F);
        }
    }

    // ---- MenuProvider -------------------------------------------------------------------

    public Component getDisplayName() {
        return Component.translatable("container.allayfolks.builder_toolbox");
    }

    @Override
    public @Nullable AbstractContainerMenu createMenu(int id, Inventory inventory, Player player) {
        return new BuilderToolboxMenu(id, inventory, this);
    }

    // ---- persistence and sync ------------------------------------------------------------

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        CompoundTag tag = new CompoundTag();
        // Falls back to RegistryAccess.EMPTY when the box is not yet in a level.
        HolderLookup.Provider registries = level != null ? level.registryAccess() : RegistryAccess.EMPTY;
        ItemNbt.saveAllItems(tag, items, registries);
        // The key is written only while a builder is linked, so a missing key loads back as null.
        if (builder != null) tag.store("Builder", UUIDUtil.CODEC, builder);
        output.store(tag);
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        CompoundTag tag = ItemNbt.all(input);
        HolderLookup.Provider registries = input.lookup();
        // Slots are cleared before loading so that slots absent from the saved tag end up empty
        // instead of keeping their old stacks.
        items.replaceAll(s -> ItemStack.EMPTY);
        ItemNbt.loadAllItems(tag, items, registries);
        builder = tag.read("Builder", UUIDUtil.CODEC).isPresent() ? tag.read("Builder", UUIDUtil.CODEC).orElse(null) : null;
        shownTools = !isEmpty(); // derived from the loaded stock
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // Clients receive the same custom data that saveAdditional writes: the items and the
        // builder.
        return saveCustomOnly(registries);
    }

    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    // ---- GeckoLib -----------------------------------------------------------------------

    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // The default state is STOP, so the controller plays nothing until a trigger. The open
        // animation holds its last frame, while close and take play once.
        controllers.add(new AllayAnimController(CONTROLLER, 2, state -> PlayState.STOP)
                .triggerableAnim("open", RawAnimation.begin().thenPlayAndHold("animation.builder_toolbox.open"))
                .triggerableAnim("close", RawAnimation.begin().thenPlay("animation.builder_toolbox.close"))
                .triggerableAnim("take", RawAnimation.begin().thenPlay("animation.builder_toolbox.take")));
    }

    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }
}
