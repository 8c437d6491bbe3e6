package com.renronix.allayfolks.block;

import com.renronix.allayfolks.entity.AbstractModAllay;
import com.renronix.allayfolks.registry.ModBlockEntityTypes;
import com.renronix.allayfolks.registry.ModEntityTypes;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.ContainerUser;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.entity.ContainerOpenersCounter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import com.geckolib.animatable.GeoBlockEntity;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.state.AnimationTest;
import com.geckolib.animation.object.PlayState;
import com.geckolib.animation.RawAnimation;
import com.geckolib.util.GeckoLibUtil;

/**
 * The allay chest: a three-row chest with a GeckoLib-animated lid. The lid opens while a
 * player (or the allay) has it open, and plays peek and pop-out clips as the allay comes
 * and goes; the block's light follows the lid.
 */
public class AllayChestBlockEntity extends AllayHomeBlockEntity implements Container, MenuProvider, GeoBlockEntity {
    /**
     * ChestMenu.threeRows expects exactly 3 × 9 = 27 slots.
     */
    public static final int SIZE = 27;

    private static final String LID = "lid";
    private static final RawAnimation OPEN = RawAnimation.begin().thenPlay("animation.allay_chest.open");
    private static final RawAnimation CLOSE = RawAnimation.begin().thenPlay("animation.allay_chest.close");
    private static final RawAnimation BREATHE = RawAnimation.begin().thenLoop("animation.allay_chest.breathe");

    /**
     * These counts are in ticks. 30 ticks is 1.5 seconds at 20 ticks per second.
     */
    private static final int PEEK_TICKS = 30;
    private static final int LID_SHUT_AFTER_POP = 19;
    private static final int LID_SHUT_AFTER_PEEK = 20;
    // chances are one in this many per tick
    private static final int SHUFFLE_CHANCE = 600;
    private static final double CURIOUS_RANGE = 4.0;    // a player this close can catch the allay's eye
    private static final int CURIOUS_CHANCE = 2400;
    private static final int CURIOUS_COOLDOWN_TICKS = 600;

    private final NonNullList<ItemStack> items = NonNullList.withSize(SIZE, ItemStack.EMPTY);
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    /**
     * onOpen and onClose fire when the first player opens the chest and the last one closes it.
     * openerCountChanged sends the new count to clients. isOwnContainer is what recheckOpeners
     * uses to count players whose menu is this chest.
     */
    private final ContainerOpenersCounter openers = new ContainerOpenersCounter() {
        @Override protected void onOpen(Level level, BlockPos pos, BlockState state) { playSound(SoundEvents.CHEST_OPEN, 1.15f); }
        @Override protected void onClose(Level level, BlockPos pos, BlockState state) { playSound(SoundEvents.CHEST_CLOSE, 1.15f); }
        @Override protected void openerCountChanged(Level level, BlockPos pos, BlockState state, int oldCount, int newCount) { sendOpenCount(); }
        @Override protected boolean isOwnContainer(Player player) {
            return player.containerMenu instanceof ChestMenu menu && menu.getContainer() == AllayChestBlockEntity.this;
        }
    };
    private boolean openedByAllay;

    private int peekTicks;           // server: remaining lid-open ticks for a peek
    private boolean slipInPlayed;    // server: the entry path already played the lid
    private long lastPeekCheck;
    private boolean peeked;          // server: the next leave follows a peek (no pop-out clip)
    private int closeSoundTicks;     // server: delayed CHEST_CLOSE after the allay leaves
    @Nullable private String lidAnim; // the lid clip being mirrored for the light
    private long lidStart;
    private long breathStart;        // when the breathe loop started
    private boolean wasOpen;
    private int clientOpenCount;     // client: openers (the allay counts as one), drives the lid

    // client: whether the close clip has shown since the lid was last open
    private boolean lidShut = true;

    // server: curious-peek spotting state (see tickCurious)
    private boolean playerNear;
    private long nextCurious;

    public AllayChestBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntityTypes.ALLAY_CHEST.get(), pos, state);
    }

    public static Identifier texture(String theme) {
        if ("axolotl".equals(theme)) return Identifier.fromNamespaceAndPath("allayfolks", "textures/block/allay_chest.png");
        return Identifier.fromNamespaceAndPath("allayfolks", "textures/block/allay_chest_" + valid(theme) + ".png");
    }

    @Override
    protected void onAllayEntered() {
        // The flag stops the slip-in clip from playing twice when playSlipIn already ran, and it
        // is cleared here for the next entry.
        if (!slipInPlayed) triggerAnim(LID, "slip_in"); // entered without playSlipIn
        slipInPlayed = false;
        playSound(SoundEvents.CHEST_CLOSE, 1.35f);
    }

    public void playSlipIn() {
        triggerAnim(LID, "slip_in");
        playSound(SoundEvents.CHEST_OPEN, 1.35f);
        slipInPlayed = true;
    }

    @Override
    protected void beforeAllayLeaves(AbstractModAllay allay, boolean blocked) {
        // A blocked exit skips the allay's leaving motion.
        if (!blocked) allay.startLeavingChest(getBlockState(), peeked);
    }

    @Override
    protected void onAllayLeft(boolean answeringKnock) {
        // After a peek the lid is already up, so the pop-out clip is skipped. The close sound then
        // waits 20 ticks instead of 19.
        if (!peeked) triggerAnim(LID, "pop_out");
        closeSoundTicks = peeked ? LID_SHUT_AFTER_PEEK : LID_SHUT_AFTER_POP;
        peeked = false;
        playSound(SoundEvents.CHEST_OPEN, 1.35f);
    }

    @Override
    protected void tickExtra(Level level) {
        // The sound fires only on the tick the countdown reaches zero.
        if (closeSoundTicks > 0 && --closeSoundTicks == 0) playSound(SoundEvents.CHEST_CLOSE, 1.35f);
        tickCurious(level);
        // The allay counts as an opener here, so the server-side light follows the open and close
        // clips as well.
        boolean open = openers.getOpenerCount() > 0 || openedByAllay;
        if (open != wasOpen) playLid(open ? "open" : "close");
        wasOpen = open;

        // sets the block's light from the lid angle; only writes when the level changes
        long now = level.getGameTime();
        // The angle comes back null once the clip has ended. Time is converted to seconds, so 30
        // ticks in gives 1.5.
        Float custom = lidAnim == null ? null
                : AllayHomeLid.CHEST.angle(lidAnim, (now - lidStart) / 20.0f);
        if (custom == null) {
            if (lidAnim != null) { lidAnim = null; breathStart = now; } // clip ended: resume the breathe
            custom = getOccupantCount() > 0
                    ? AllayHomeLid.CHEST.angle("breathe", (now - breathStart) / 20.0f) : null;
        }
        // With no clip and no occupant the light drops to 0. Flag 3 both updates neighbours and
        // sends the change to clients.
        int wanted = custom == null ? 0 : AllayHomeLid.CHEST.light(custom);
        BlockState state = getBlockState();
        if (state.hasProperty(AllayChestBlock.LIGHT) && state.getValue(AllayChestBlock.LIGHT) != wanted) {
            level.setBlock(worldPosition, state.setValue(AllayChestBlock.LIGHT, wanted), Block.UPDATE_ALL);
        }
    }

    /** Raise the lid from inside when a player walks up, or now and then at random, by day. */
    private void tickCurious(Level level) {
        // Resetting playerNear means a player already standing by counts as newly arrived once the
        // chest is free again.
        if (getOccupantCount() == 0 || openers.getOpenerCount() > 0 || openedByAllay) {
            playerNear = false;
            return;
        }
        BlockPos pos = worldPosition;
        boolean near = level.getNearestPlayer(
                pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, CURIOUS_RANGE, false) != null;
        // Only the step from away to near counts, so a player who stands still does not retrigger
        // the peek every tick.
        boolean justArrived = near && !playerNear;
        playerNear = near;
        // nights belong to the sleeping shuffle
        boolean blocked = lidAnim != null || peekTicks > 0 || closeSoundTicks > 0;
        if (!AbstractModAllay.isNightTime(level) && !blocked && level.getGameTime() >= nextCurious
                && (justArrived || level.random.nextInt(CURIOUS_CHANCE) == 0)) {
            nextCurious = level.getGameTime() + CURIOUS_COOLDOWN_TICKS;
            // the capped allay has its own clip
            triggerAnim(LID, capped(occupantData()) ? "curious_capped" : "curious");
        }
    }

    private void playLid(String animation) {
        lidAnim = animation;
        // Without a level the clip is treated as starting at time 0.
        lidStart = level != null ? level.getGameTime() : 0L;
    }

    /** Server-safe lid light level for a clip at a time. */
    public static int lightAt(String animation, float seconds) {
        return AllayHomeLid.CHEST.lightAt(animation, seconds);
    }

    /** The chest's current lid light level. */
    public int lightNow() {
        return getBlockState().getValue(AllayChestBlock.LIGHT);
    }

    // Server only: the allay's way out. The first request plays the lid as a peek and is
    // denied; requests on the following ticks count the peek down (~1.5s) and the last one
    // goes through. A gap in requests starts over.
    @Override
    protected boolean readyToLeave(Level level) {
        long now = level.getGameTime();
        // Requests must arrive on consecutive ticks. The first one sets 30 and is denied, the next
        // 29 count down to 1 and are also denied, and the 31st is allowed. peekTicks is left at 0
        // afterwards, so the next exit starts a fresh peek.
        if (now - lastPeekCheck > 1) peekTicks = 0; // gap in requests = a fresh attempt
        lastPeekCheck = now;
        if (peekTicks == 0) {
            peekTicks = PEEK_TICKS;
            triggerAnim(LID, capped(occupantData()) ? "peek_capped" : "peek");
            playSound(SoundEvents.CHEST_OPEN, 1.6f);
            return false;
        }
        if (--peekTicks > 0) return false;
        // This tells onAllayLeft to skip the pop-out clip.
        peeked = true;
        return true;
    }

    @Override
    public boolean triggerEvent(int id, int type) {
        // Event id 1 carries the opener count as its type and must match the id sent by
        // sendOpenCount.
        if (id == 1) {
            clientOpenCount = type; // drives the client's lid
            return true;
        }
        return super.triggerEvent(id, type);
    }

    private void sendOpenCount() {
        if (level != null) level.blockEvent(worldPosition, getBlockState().getBlock(),
                1, openers.getOpenerCount() + (openedByAllay ? 1 : 0));
    }

    /** Counts the allay as an opener so the lid shows open. */
    public void setOpenedByAllay(boolean open) {
        // Returning when nothing changed avoids sending the same count again.
        if (openedByAllay == open) return;
        openedByAllay = open;
        sendOpenCount();
    }

    /** Recounts the players who have this chest open. */
    public void recheckOpen() {
        if (!remove && level != null) openers.recheckOpeners(level, worldPosition, getBlockState());
    }

    private void playSound(SoundEvent sound, float pitch) {
        if (level != null) level.playSound(null, worldPosition, sound, SoundSource.BLOCKS,
                0.5f, pitch + level.random.nextFloat() * 0.1f);
    }

    public static void clientTick(Level level, BlockPos pos, BlockState state, AllayChestBlockEntity chest) {
        // Nothing plays while the chest is empty or open.
        if (chest.getSleeper() == null || chest.clientOpenCount > 0) return;
        boolean night = AbstractModAllay.isNightTime(level);
        boolean playingAnim = chest.isPlayingTriggered();
        if (night && !playingAnim && level.random.nextInt(SHUFFLE_CHANCE) == 0) {
            chest.triggerAnim(LID, "shuffle"); // only when no other clip plays
        }
        // Particles appear about once every 4 seconds, between 0.2 and 0.8 across the top of the
        // block.
        if (level.random.nextInt(80) == 0) {
            level.addParticle(ParticleTypes.WAX_OFF,
                    pos.getX() + 0.2 + level.random.nextDouble() * 0.6,
                    pos.getY() + 0.62,
                    pos.getZ() + 0.2 + level.random.nextDouble() * 0.6,
                    0.0, 0.02, 0.0);
        }
    }

    // ---- geckolib ----

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // These names must match the strings passed to triggerAnim in this class.
        controllers.add(new AnimationController<>(LID, 3, this::lidPredicate)
                .triggerableAnim("slip_in", RawAnimation.begin().thenPlay("animation.allay_chest.slip_in"))
                .triggerableAnim("shuffle", RawAnimation.begin().thenPlay("animation.allay_chest.shuffle"))
                .triggerableAnim("peek", RawAnimation.begin().thenPlay("animation.allay_chest.peek"))
                .triggerableAnim("curious", RawAnimation.begin().thenPlay("animation.allay_chest.curious"))
                .triggerableAnim("peek_capped", RawAnimation.begin().thenPlay("animation.allay_chest.peek_capped"))
                .triggerableAnim("curious_capped", RawAnimation.begin().thenPlay("animation.allay_chest.curious_capped"))
                .triggerableAnim("pop_out", RawAnimation.begin().thenPlay("animation.allay_chest.pop_out")));
    }

    private PlayState lidPredicate(AnimationTest<AllayChestBlockEntity> state) {
        // An open lid takes precedence over everything else. lidShut starts true so that a new
        // chest does not play the close clip.
        if (clientOpenCount > 0) {
            lidShut = false;
            return state.setAndContinue(OPEN);
        }
        if (!lidShut) {
            // play the close until it has finished
            if (state.controller().getCurrentRawAnimation() == CLOSE
                    && state.controller().hasAnimationFinished()) {
                lidShut = true;
            } else {
                return state.setAndContinue(CLOSE);
            }
        }
        return getSleeper() != null ? state.setAndContinue(BREATHE) : PlayState.STOP;
    }

    /** Whether a peek or curious clip is playing. */
    public boolean isPeeking() {
        String anim = triggeredAnimation();
        // Substring matching also catches peek_capped and curious_capped.
        return anim != null && (anim.contains(".peek") || anim.contains(".curious"));
    }

    /** Whether the stored allay is the mushroom allay, which has its own peek clips. */
    public static boolean capped(@Nullable CompoundTag allay) {
        // A null tag, or a tag with a different id, counts as not capped.
        return allay != null && EntityType.getKey(ModEntityTypes.ALLAY_MUSHROOM.get())
                .toString().equals(allay.getStringOr("id", ""));
    }

    private boolean isPlayingTriggered() {
        return triggeredAnimation() != null;
    }

    @Nullable
    private String triggeredAnimation() {
        AnimationController<AllayChestBlockEntity> ctrl = cache.<AllayChestBlockEntity>getManagerForId(0).getAnimationControllers().get(LID);
        // The result is null if the controller is missing or not playing a triggered clip.
        return ctrl != null && ctrl.isPlayingTriggeredAnimation() && ctrl.getCurrentAnimation() != null
                ? ctrl.getCurrentAnimation().animation().name() : null;
    }

    @Override
    public void triggerAnim(@Nullable String controller, String animation) {
        // On the server the clip is sent to clients and also recorded for the light, while clients
        // play it directly. A null controller is sent as an empty name.
        if (level instanceof ServerLevel server) {
            sendAnim(server, controller == null ? "" : controller, animation);
            playLid(animation); // the server mirrors the clip for the light
        } else {
            GeoBlockEntity.super.triggerAnim(controller, animation);
        }
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }

    // ---- menu / container ----

    @Override
    public Component getDisplayName() {
        return Component.translatable("block.allayfolks.allay_chest");
    }

    @Override
    public AbstractContainerMenu createMenu(int containerId, Inventory playerInventory, Player player) {
        return ChestMenu.threeRows(containerId, playerInventory, this);
    }

    @Override public int getContainerSize() { return SIZE; }

    @Override
    public boolean isEmpty() {
        return items.stream().allMatch(ItemStack::isEmpty);
    }

    @Override public ItemStack getItem(int slot) { return items.get(slot); }

    @Override
    public ItemStack removeItem(int slot, int amount) {
        ItemStack result = ContainerHelper.removeItem(items, slot, amount);
        // The chest is marked changed only when something was actually taken.
        if (!result.isEmpty()) setChanged();
        return result;
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        return ContainerHelper.takeItem(items, slot);
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        items.set(slot, stack);
        // The stack is trimmed in place to the chest's limit after it is stored.
        stack.limitSize(getMaxStackSize(stack));
        setChanged();
    }

    @Override
    public boolean stillValid(Player player) {
        return Container.stillValidBlockEntity(this, player);
    }

    @Override
    public void clearContent() {
        items.clear();
    }

    @Override
    public void startOpen(ContainerUser user) {
        // Spectators and a removed chest are never counted as openers.
        if (!remove && !user.getLivingEntity().isSpectator() && level != null) {
            openers.incrementOpeners(user.getLivingEntity(), level, worldPosition, getBlockState(), user.getContainerInteractionRange());
        }
    }

    @Override
    public void stopOpen(ContainerUser user) {
        if (!remove && !user.getLivingEntity().isSpectator() && level != null) {
            openers.decrementOpeners(user.getLivingEntity(), level, worldPosition, getBlockState());
        }
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        ContainerHelper.saveAllItems(output, items);
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        // The chest is cleared before loading because loadAllItems only fills the slots present in
        // the tag. Without this, slots that are empty in the save would keep their old stacks.
        items.clear();
        ContainerHelper.loadAllItems(input, items);
    }
}
