/*
 * Runs an animated allay home door. Hooks from the home base class play enter, knock and peek
 * animations, and each tick tickExtra sets the block's LIGHT property from the door animation's
 * lid angle, with a floor of 6 while any allay is inside. On the server, triggerAnim sends the
 * animation itself and stores its name and start tick in doorAnim and doorStart, which tickExtra
 * reads until AllayHomeLid returns no angle. readyToLeave makes a leaving allay peek for
 * PEEK_TICKS consecutive calls first, and tickCurious sometimes plays a curious animation by day
 * while the home is occupied.
 */
package com.renronix.allayfolks.block;

import com.renronix.allayfolks.entity.AbstractModAllay;
import com.renronix.allayfolks.registry.ModBlockEntityTypes;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import com.geckolib.animatable.GeoBlockEntity;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.object.PlayState;
import com.geckolib.animation.RawAnimation;
import com.geckolib.util.GeckoLibUtil;

public class AllayDoorBlockEntity extends AllayHomeBlockEntity implements GeoBlockEntity {
    private static final String DOOR = "door";
    /**
     * Number of consecutive readyToLeave calls a peek lasts before the allay may go.
     */
    private static final int PEEK_TICKS = 27;

    private static final double CURIOUS_RANGE = 4.0;
    //approx. 2 minutes
    private static final int CURIOUS_CHANCE = 2400;
    /**
     * 600 ticks is 30 seconds at 20 ticks a second.
     */
    private static final int CURIOUS_COOLDOWN_TICKS = 600;

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    private int peekTicks;
    /**
     * Game time of the last readyToLeave call, used to tell whether calls are consecutive.
     */
    private long lastPeekCheck;
    private boolean peeked;
    private boolean playerNear;
    private long nextCurious;
    @Nullable
    private String doorAnim;
    private long doorStart;

    public AllayDoorBlockEntity(BlockPos worldPosition, net.minecraft.world.level.block.state.BlockState blockState) {
        super(ModBlockEntityTypes.ALLAY_HOME.get(), worldPosition, blockState);
    }

    /**
     * "axolotl" maps to the texture with no suffix; any other theme is appended after passing
     * through valid.
     */
    public static Identifier texture(String theme) {
        return Identifier.fromNamespaceAndPath("allayfolks",
                "axolotl".equals(theme) ? "textures/block/allay_door_model.png"
                : "textures/block/allay_door_model_" + valid(theme) + ".png");
    }

    @Override
    protected void onAllayEntered() {
        triggerAnim(DOOR, "enter");
    }

    @Override
    protected void onKnock(boolean someoneIn) {
        if (someoneIn) triggerAnim(DOOR, "knock");
    }

    @Override
    protected void onAllayLeft(boolean answeringKnock) {
        // answering a knock leaves without an animation,
        // a quiet exit that didn't peek plays the enter animation
        if (!answeringKnock && !peeked) triggerAnim(DOOR, "enter");
        // Cleared on every exit so the next exit starts without a peek recorded.
        peeked = false;
    }

    @Override
    protected boolean readyToLeave(Level level) {
        long now = level.getGameTime();
        // A gap of more than one tick means the allay stopped trying to leave, so any leftover
        // countdown is dropped; calls at ticks 100 and 105 restart the peek.
        if (now - lastPeekCheck > 1) peekTicks = 0;
        lastPeekCheck = now;

        // The first call starts the peek and refuses; calls 2 to 28 count 27 down to 0, so the
        // 28th consecutive call returns true.
        if (peekTicks == 0) {
            peekTicks = PEEK_TICKS;
            triggerAnim(DOOR, "peek");
            level.playSound(null, worldPosition, SoundEvents.WOODEN_DOOR_OPEN, SoundSource.BLOCKS, 0.3F, 1.5F);
            return false;
        }
        if (--peekTicks > 0) return false;

        // Tells onAllayLeft the door already moved, so it skips the enter animation.
        peeked = true;
        return true;
    }

    @Override
    protected void tickExtra(Level level) {
        tickCurious(level);

        long now = level.getGameTime();
        // Ticks become seconds at 20 per second; 30 ticks since the start gives 1.5 seconds.
        Float angle = doorAnim == null ? null
                : AllayHomeLid.DOOR.angle(doorAnim, (now - doorStart) / 20f);
        // Once the lid gives no angle the animation is over and tracking stops.
        if (angle == null) doorAnim = null;
        // keep a minimum light while any allay is home
        int light = Math.max(angle == null ? 0 : AllayHomeLid.DOOR.light(angle),
                getOccupantCount() > 0 ? 6 : 0);
        BlockState state = getBlockState();
        // Writing only on change avoids a block update every tick.
        if (state.hasProperty(AllayDoorBlock.LIGHT) && state.getValue(AllayDoorBlock.LIGHT) != light) {
            level.setBlock(worldPosition, state.setValue(AllayDoorBlock.LIGHT, light), Block.UPDATE_ALL);
        }
    }

    private void tickCurious(Level level) {
        if (getOccupantCount() == 0) {
            playerNear = false;
            return;
        }

        BlockPos pos = worldPosition;
        boolean near = level.getNearestPlayer(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5,
                CURIOUS_RANGE, false) != null;
        // True only on the tick a player first comes within range.
        boolean walkedUp = near && !playerNear;
        playerNear = near;

        // playerNear is updated before this return, so a walk-up during night or cooldown is not
        // replayed later.
        if (AbstractModAllay.isNightTime(level) || doorAnim != null || peekTicks != 0 || level.getGameTime() < nextCurious) return;

        // A walk-up always triggers; otherwise the chance is 1 in 2400 per tick.
        if (!walkedUp && level.random.nextInt(CURIOUS_CHANCE) != 0) return;
        nextCurious = level.getGameTime() + CURIOUS_COOLDOWN_TICKS;
        triggerAnim(DOOR, "curious");
    }

    public static int lightAt(String animation, float seconds) {
        return AllayHomeLid.DOOR.lightAt(animation, seconds);
    }

    public int lightNow() {
        // Reflects the value tickExtra last wrote to the block state.
        return getBlockState().getValue(AllayDoorBlock.LIGHT);
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // the controller stays stopped unless an animation is triggered
        controllers.add(new AnimationController<>(DOOR, 0, state -> PlayState.STOP)
                .triggerableAnim("enter", RawAnimation.begin().thenPlay("animation.allay_door.enter"))
                .triggerableAnim("knock", RawAnimation.begin().thenPlay("animation.allay_door.knock"))
                .triggerableAnim("peek", RawAnimation.begin().thenPlay("animation.allay_door.peek"))
                .triggerableAnim("curious", RawAnimation.begin().thenPlay("animation.allay_door.curious")));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }

    // false if the door controller is missing or not playing a triggered animation
    public boolean isPlayingTriggered() {
        var door = cache.getManagerForId(0).getAnimationControllers().get(DOOR);
        return door != null && door.isPlayingTriggeredAnimation();
    }

    @Override
    public void triggerAnim(@Nullable String controller, String animName) {
        // on the server, send the animation ourselves and remember it so the door light can follow it
        if (level instanceof ServerLevel serverLevel) {
            // A null controller name is sent as an empty string.
            sendAnim(serverLevel, controller == null ? "" : controller, animName);
            doorAnim = animName;
            doorStart = serverLevel.getGameTime();
            return;
        }
        // Off the server, GeckoLib's default triggering is used and no light tracking happens.
        GeoBlockEntity.super.triggerAnim(controller, animName);
    }
}
