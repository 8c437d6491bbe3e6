package com.renronix.allayfolks.block;

import com.geckolib.animatable.GeoBlockEntity;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.animation.object.PlayState;
import com.geckolib.util.GeckoLibUtil;
import com.renronix.allayfolks.AllayTime;
import com.renronix.allayfolks.client.FinishedTriggers;
import com.renronix.allayfolks.entity.AbstractModAllay;
import com.renronix.allayfolks.entity.AllayAnimController;
import com.renronix.allayfolks.registry.ModBlockEntityTypes;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.ChainBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.AttachFace;
import net.minecraft.world.phys.Vec3;

/**
 * The Allay Lantern's block entity: hosts an allay, plays its one-off and idle
 * animations, and writes {@code LIT}/{@code LIGHT} into the block state every
 * tick so the renderer follows the state.
 */
public class AllayLanternBlockEntity extends AllayHomeBlockEntity implements GeoBlockEntity {

    /**
     * Controller for the looping mood animation, blending over 10 ticks; ACT switches instantly.
     */
    private static final String BASE = "base";
    /** Controller for the one-off animations. */
    private static final String ACT = "act";

    /** Ticks from the leave animation's start until the allay is let out. */
    private static final int LEAVE_TICKS = 24;
    /** Busy time of a knock on an empty lantern and of leaving; also the knock answer delay. */
    private static final int KNOCK_OUT_TICKS = 50;
    /** Busy time of an idle move. */
    private static final int MOVE_TICKS = 60;

    /** Idle moves, picked by occupancy and by whether the lantern hangs. */
    private static final List<String> HOME_FLOOR = List.of("hop", "bump", "peek", "spin");
    private static final List<String> HOME_HANGING = List.of("bob", "bump", "peek", "twirl");
    private static final List<String> EMPTY_FLOOR = List.of("settle", "draft");
    private static final List<String> EMPTY_HANGING = List.of("gust", "settle");

    /**
     * Radius in blocks for a player to count as near, for both the excited mood and the halved
     * idle wait.
     */
    private static final double NEAR = 5.0;

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    /**
     * Countdown for the leave animation, reset on every release; zero means no leave is under way.
     */
    private int leaveTicks;
    /**
     * Game time of the last readyToLeave call, used to tell a running countdown from a stale one.
     */
    private long lastLeaveCheck;
    private long nextMove;
    /** No new act before this game time. */
    private long busyUntil;
    /** The last idle move, so the same one isn't picked twice running. */
    @Nullable
    private String lastMove;
    /**
     * Starts at -1 so the morning act can play on day 0 as well.
     */
    private long lastMorning = -1;
    /** The act playing since {@link #actStart}, for the lid's light. */
    @Nullable
    private String actAnim;
    private long actStart;
    /** Swing, momentum, and allay-attention (degrees; turn = yaw relative to the block). */
    private float swingX, swingZ, speedX, speedZ, turn;
    private float swingXO, swingZO, turnO;

    public AllayLanternBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntityTypes.ALLAY_LANTERN.get(), pos, state);
    }

    /** True for ceiling and wall lanterns. */
    public boolean isHanging() {
        return getBlockState().getValue(AllayLanternBlock.FACE) != AttachFace.FLOOR;
    }

    /** Hangs from a chain that's actually there. */
    public boolean hangsFromChain() {
        return level != null
                && getBlockState().getValue(AllayLanternBlock.FACE) == AttachFace.CEILING
                && level.getBlockState(worldPosition.above()).getBlock() instanceof ChainBlock;
    }

    /** Hangs from a braided vine that's actually there. */
    public boolean hangsFromBraid() {
        return level != null
                && getBlockState().getValue(AllayLanternBlock.FACE) == AttachFace.CEILING
                && level.getBlockState(worldPosition.above()).getBlock() instanceof BraidedVineBlock;
    }

    /** Kindled lanterns keep glowing while empty. */
    public boolean isKindled() {
        return getBlockState().getValue(AllayLanternBlock.KINDLED);
    }

    public boolean isLit() {
        return getSleeper() != null;
    }

    @Override
    protected void onAllayEntered() {
        act("enter", 40);
    }

    @Override
    protected void onKnock(boolean someoneIn) {
        act(someoneIn ? "knock" : "knock_empty", someoneIn ? 76 : KNOCK_OUT_TICKS);
    }

    @Override
    protected int answerKnockDelay() {
        return KNOCK_OUT_TICKS;
    }

    /** Plays the leave animation first and lets the allay out once its ticks have run down. */
    @Override
    protected boolean readyToLeave(Level level) {
        long now = level.getGameTime();
        // A gap of more than one tick means the countdown was abandoned, so it restarts with a
        // fresh animation. For example, calls at 100 and then 105 start the leave over.
        if (now - lastLeaveCheck > 1) leaveTicks = 0;
        lastLeaveCheck = now;
        // The first call only starts the animation and returns false. The following 24 calls count
        // 23 down to 0, so the allay leaves 24 ticks after the animation begins. The 50-tick busy
        // time outlasts the release.
        if (leaveTicks == 0) {
            leaveTicks = LEAVE_TICKS;
            act("leave", KNOCK_OUT_TICKS);
            level.playSound(null, worldPosition, SoundEvents.WOODEN_TRAPDOOR_OPEN,
                    SoundSource.BLOCKS, 0.3F, 1.6F);
            return false;
        }
        return --leaveTicks <= 0;
    }

    @Override
    protected void onAllayLeft(boolean answeringKnock) {
        // Cleared so the next leave plays its animation again.
        leaveTicks = 0;
    }

    @Override
    protected void tickExtra(Level level) {
        // Occupancy decides LIT. isLit instead looks at the sleeper tag.
        boolean in = getOccupantCount() > 0;
        long now = level.getGameTime();
        BlockState state = getBlockState();
        // Empty but kindled keeps a calm glow around 13; empty and unkindled is dark.
        int light = in ? light(now)
                : isKindled() ? Math.round(13.0F + breath("calm", now, worldPosition)) : 0;
        // The block is written only when LIT or LIGHT changes, not on every tick.
        if (state.getValue(AllayLanternBlock.LIT) != in
                || state.getValue(AllayLanternBlock.LIGHT) != light) {
            level.setBlock(worldPosition, state
                    .setValue(AllayLanternBlock.LIT, in)
                    .setValue(AllayLanternBlock.LIGHT, light), Block.UPDATE_ALL);
        }
        // Light is written before the busy check, so it keeps breathing while an act plays.
        if (now < busyUntil) return;
        RandomSource random = level.getRandom();

        // 1. Weather and morning reactions first.
        if (level.isThundering() && random.nextInt(400) == 0) {
            act("thunder", 40);
            return;
        }
        if (in && level.isRainingAt(worldPosition.above()) && random.nextInt(600) == 0) {
            act("shiver", 30);
            return;
        }
        // Day index and time of day, with days 24000 ticks long. The morning act fires once per
        // day, in the first 200 ticks, and only while occupied. An empty lantern leaves
        // lastMorning as it was.
        long day = AllayTime.dayTime(level) / 24000L;
        if (in && AllayTime.dayTime(level) % 24000L < 200 && day != lastMorning) {
            lastMorning = day;
            act("morning", 50);
            return;
        }

        // 2. Then a paced idle move.
        if (nextMove == 0) nextMove = now + 100 + random.nextInt(300);
        if (now >= nextMove) {
            List<String> moves = in
                    ? (isHanging() ? HOME_HANGING : HOME_FLOOR)
                    : (isHanging() ? EMPTY_HANGING : EMPTY_FLOOR);
            // One pick, stepped on if it repeats: never the same move twice running,
            // but a single-move list still plays.
            String move = moves.get(random.nextInt(moves.size()));
            if (move.equals(lastMove)) move = moves.get((moves.indexOf(move) + 1) % moves.size());
            lastMove = move;
            act(move, MOVE_TICKS);
            // Sooner with a player nearby, slower at night.
            int wait = in ? 120 + random.nextInt(380) : 400 + random.nextInt(800);
            if (in && level.getNearestPlayer(worldPosition.getX() + 0.5, worldPosition.getY() + 0.5,
                    worldPosition.getZ() + 0.5, NEAR, false) != null) wait /= 2;
            if (in && AbstractModAllay.isNightTime(level)) wait *= 3;
            nextMove = now + wait;
        }
    }

    /** Triggers a one-off animation and holds off other acts for its ticks. */
    private void act(String animation, int ticks) {
        // On a server this sends the trigger to clients. Busy time and the lid's act are only
        // recorded once a level is set.
        triggerAnim(ACT, animation);
        if (level != null) {
            busyUntil = level.getGameTime() + ticks;
            actAnim = animation;
            actStart = level.getGameTime();
        }
    }

    private int light(long now) {
        String mood = mood();
        // Breathing ranges 13–15 excited, 9–11 sleepy and 12–14 calm.
        int breathing = Math.round(moodLight(mood) + breath(mood, now, worldPosition));
        // The lid's light during an act can only raise the breathing light.
        Float angle = actAnim == null ? null : door().angle(actAnim, (now - actStart) / 20.0f);
        if (angle == null) actAnim = null;
        // Clamped to the 0–15 light range.
        return Mth.clamp(Math.max(breathing, angle == null ? 0 : door().light(angle)), 0, 15);
    }

    private AllayHomeLid door() {
        return isHanging() ? AllayHomeLid.LANTERN_HANGING : AllayHomeLid.LANTERN_FLOOR;
    }

    /** The lid's light for an animation at the given time in seconds. */
    public int doorLightAt(String animation, float seconds) {
        return door().lightAt(animation, seconds);
    }

    private static int moodLight(String mood) {
        return switch (mood) {
            case "excited" -> 14;
            case "sleepy" -> 10;
            default -> 13;
        };
    }

    /**
     * The flame's breath — a {@code mood}-tempoed sine in [-1, 1] with a
     * position-keyed phase, so neighbouring lanterns don't pulse in step.
     */
    public static float breath(String mood, float time, BlockPos pos) {
        float period = switch (mood) {
            case "excited" -> 200.0F;
            case "sleepy" -> 800.0F;
            default -> 400.0F;
        };
        // Time is in ticks, so a calm breath takes 400 ticks. floorMod keeps the phase offset in
        // 0–996 even for negative packed positions. An offset of 100 shifts a 400-tick period by a
        // quarter cycle.
        return Mth.sin((time + Math.floorMod(pos.asLong(), 997L)) * Mth.TWO_PI / period);
    }

    /**
     * Client-side swing: a damped spring, stiff when standing and loose when
     * hanging, pushed by rain gusts when hanging, plus a turn towards the nearest
     * player while an allay is inside.
     */
    public static void clientTick(Level level, BlockPos pos, BlockState state,
                                  AllayLanternBlockEntity lantern) {
        // Previous values are kept before the update for swing(partialTick) interpolation.
        lantern.swingXO = lantern.swingX;
        lantern.swingZO = lantern.swingZ;
        lantern.turnO = lantern.turn;
        boolean hanging = lantern.isHanging();
        float stiffness = hanging ? 0.035F : 0.3F;
        float damping = hanging ? 0.04F : 0.25F;
        // Rain pushes only along the lantern's Z axis. The push is a slow sine per position plus
        // up to ±0.06 of jitter, and is stronger in thunder.
        if (hanging && level.isRaining()) {
            float blow = (level.isThundering() ? 1.6F : 0.6F)
                    * (Mth.sin((level.getGameTime() + pos.asLong() % 97) * 0.07F) + 0.4F);
            lantern.speedZ += blow * 0.06F + (level.getRandom().nextFloat() - 0.5F) * 0.12F;
        }
        // Speed is updated first and the swing then moves by the new speed. The swing is held
        // within ±35 degrees.
        lantern.speedX += -stiffness * lantern.swingX - damping * lantern.speedX;
        lantern.speedZ += -stiffness * lantern.swingZ - damping * lantern.speedZ;
        lantern.swingX = Mth.clamp(lantern.swingX + lantern.speedX, -35.0F, 35.0F);
        lantern.swingZ = Mth.clamp(lantern.swingZ + lantern.speedZ, -35.0F, 35.0F);
        Player player = level.getNearestPlayer(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5,
                6.0, false);
        float target = 0.0F;
        if (player != null && lantern.isLit()) {
            Vec3 to = player.position().subtract(Vec3.atCenterOf(pos));
            // Gives the player's direction as a Minecraft yaw (0 = +Z, 90 = -X), matching
            // Direction.toYRot, so the difference is relative to the block's facing.
            float worldYaw = (float) Math.toDegrees(Math.atan2(-to.x, to.z));
            float facingYaw = state.getValue(AllayLanternBlock.FACING).toYRot();
            float limit = lantern.isOwner(player) ? 35.0F : 20.0F;
            // The owner draws a turn of up to 35 degrees and others up to 20. Standing lanterns
            // scale this by 0.4, to at most 14 or 8.
            target = Mth.clamp(Mth.wrapDegrees(worldYaw - facingYaw), -limit, limit)
                    * (hanging ? 1.0F : 0.4F);
        }
        // Eases 5% of the remaining gap each tick, back to 0 when no one is near or the lantern is
        // empty.
        lantern.turn += (target - lantern.turn) * 0.05F;
        lantern.drip(level, pos, state);
    }

    private boolean isOwner(Player player) {
        CompoundTag allay = getSleeper();
        return allay != null && allay.read("Owner", UUIDUtil.CODEC).isPresent()
                && allay.read("Owner", UUIDUtil.CODEC).orElse(null).equals(player.getUUID());
    }

    /** One push, rotated into the lantern's own frame and clamped. */
    private void kick(double worldX, double worldZ) {
        Direction facing = getBlockState().getValue(AllayLanternBlock.FACING);
        double yaw = Math.toRadians(facing.toYRot());
        // Rotates the world push into the lantern's frame, where X runs along the facing and Z
        // across it.
        double along = -worldX * Math.sin(yaw) + worldZ * Math.cos(yaw);
        double across = worldX * Math.cos(yaw) + worldZ * Math.sin(yaw);
        speedX = Mth.clamp(speedX + (float) along, -12.0F, 12.0F);
        speedZ = Mth.clamp(speedZ + (float) across, -12.0F, 12.0F);
    }

    /** Event 1 = a kick; {@code param} is its yaw in degrees. */
    @Override
    public boolean triggerEvent(int id, int param) {
        // Only event 1 is handled here. It returns true on both sides, but only the client moves
        // the swing, which exists only there.
        if (id != 1) return super.triggerEvent(id, param);
        if (level != null && level.isClientSide()) {
            double yaw = Math.toRadians(param);
            double strength = isHanging() ? 6.0 : 2.0;
            // (-sin, cos) is the unit vector for a Minecraft yaw. Hanging lanterns take three
            // times the push of standing ones.
            kick(-Math.sin(yaw) * strength, Math.cos(yaw) * strength);
        }
        return true;
    }

    /** The frame's swing, interpolated — in the lantern's own frame, so the renderer only has to turn it. */
    public float[] swing(float partialTick) {
        // The array is ordered {swingX, swingZ, turn}.
        return new float[] {
                Mth.lerp(partialTick, swingXO, swingX),
                Mth.lerp(partialTick, swingZO, swingZ),
                Mth.lerp(partialTick, turnO, turn)};
    }

    /** Now and then drips the theme's particle from a hanging lantern.
     * @see AllayLanternDrips
     */
    private void drip(Level level, BlockPos pos, BlockState state) {
        // Only hanging lanterns drip, on about one client tick in 30.
        if (!isHanging() || level.getRandom().nextInt(30) != 0) return;
        String theme = getTheme();
        List<Vec3> points = AllayLanternDrips.points(theme);
        if (points.isEmpty()) return;
        Vec3 at = AllayLanternDrips.world(
                points.get(level.getRandom().nextInt(points.size())), state, pos);
        level.addParticle(AllayLanternDrips.particle(theme), at.x, at.y, at.z, 0, 0, 0);
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // A lit lantern loops the mood animation, an empty hanging one loops "still", and an empty
        // floor lantern stops.
        controllers.add(new AllayAnimController<>(BASE, 10, state -> {
            if (isLit()) return state.setAndContinue(
                    RawAnimation.begin().thenLoop("animation.allay_lantern." + mood()));
            if (isHanging()) return state.setAndContinue(
                    RawAnimation.begin().thenLoop("animation.allay_lantern.still"));
            return FinishedTriggers.stop(state);
        }));
        // Triggers only; without a triggered animation the controller stops.
        AnimationController<AllayLanternBlockEntity> act =
                new AllayAnimController<>(ACT, 0, state -> PlayState.STOP);
        // Every name passed to act() is registered here as animation.allay_lantern.<name>.
        for (String name : List.of("enter", "leave", "knock", "knock_empty",
                "hop", "bump", "peek", "spin", "bob", "twirl",
                "settle", "draft", "gust", "thunder", "shiver", "morning")) {
            act.triggerableAnim(name,
                    RawAnimation.begin().thenPlay("animation.allay_lantern." + name));
        }
        controllers.add(act);
    }

    /** {@code sleepy} > {@code excited} (someone near) > {@code calm}. */
    public String mood() {
        // Night takes precedence over a nearby player.
        if (level == null) return "calm";
        if (AbstractModAllay.isNightTime(level)) return "sleepy";
        BlockPos pos = worldPosition;
        return level.getNearestPlayer(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5,
                NEAR, false) != null ? "excited" : "calm";
    }

    /** Whether a one-off still plays on the act controller. */
    public boolean isActing() {
        AnimationController<AllayLanternBlockEntity> act =
                cache.<AllayLanternBlockEntity>getManagerForId(0L).getAnimationControllers().get(ACT);
        return act != null && act.isPlayingTriggeredAnimation();
    }

    /** On a server the trigger is sent to the watching clients. */
    @Override
    public void triggerAnim(@Nullable String controllerName, String animName) {
        // Client calls, and calls before a level is set, play the animation locally.
        if (level instanceof ServerLevel server) {
            sendAnim(server, controllerName == null ? "" : controllerName, animName);
        } else {
            GeoBlockEntity.super.triggerAnim(controllerName, animName);
        }
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }
}
