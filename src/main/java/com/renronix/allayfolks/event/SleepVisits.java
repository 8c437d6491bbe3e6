package com.renronix.allayfolks.event;

import com.renronix.allayfolks.entity.AbstractModAllay;
import com.renronix.allayfolks.registry.ModEntityTypes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * On Halloween, a sleeping player is sometimes visited by a pumpkin-masked ender Allay.
 * <p>
 * The visitor rises beside the foot of the bed, turns to face the player while their view
 * darkens, and vanishes in a puff of smoke once its time is up or shortly after the player
 * wakes. It is never saved: a visitor loaded from disk is dropped.
 */
public class SleepVisits {
    
    /** One in this many Halloween sleeps brings a visit. */
    static final int CHANCE = 10;
    
    /** The sleep timer tick at which a visit may begin. */
    static final int APPEAR_AT = 1;
    
    /** How long the visitor stays while the player sleeps. */
    public static final int STAY_TICKS = 100;
    
    /** How long the visitor lingers after the player wakes, and past its stay. */
    static final int LINGER_TICKS = 15;
    
    /**
     * Marks visitors so onJoin can recognise and drop any that were saved to disk.
     */
    private static final String TAG = "allayfolks_sleep_visitor";
    
    /**
     * Each visitor's bookkeeping: its age, how long the player has been up (< 0 while they
     * are still asleep), where it starts and where it is bound toward.
     */
    private record Visit(UUID player, AbstractModAllay visitor, int[] age, int[] awake,
                         Vec3 from, Vec3 to) {}
    
    /**
     * This list lives only in memory. Each record holds one-element arrays because record fields
     * are final and the counters must change every tick.
     */
    private static final List<Visit> visits = new ArrayList<>();
    
    /** Players armed by {@code /allayfolks nightmare}, one visit each. */
    private static final Set<UUID> forced = new HashSet<>();
    
    /** How far below its spot the visitor starts, in blocks. */
    static final double SUNK = 0.85;
    
    /** Ticks spent gliding from the start of the path to its spot. */
    public static final int APPROACH_TICKS = 70;
    
    @SubscribeEvent
    public void onRegisterCommands(RegisterCommandsEvent event) {
        // A test hook, registered only outside production.
        if (FMLEnvironment.isProduction()) {
            return;
        }
        // The command exists only outside production and needs gamemaster permission.
        event.getDispatcher().register(Commands.literal("allayfolks")
                .then(Commands.literal("nightmare").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                        .executes(ctx -> {
                            ServerPlayer player = ctx.getSource().getPlayerOrException();
                            // Arms one forced visit, which is used up at the player's next sleep
                            // start.
                            forced.add(player.getUUID());
                            player.sendSystemMessage(Component.translatable("message.allayfolks.nightmare.armed"));
                            return 1;
                        })));
    }
    
    /** When a player falls asleep, a visit may begin. */
    @SubscribeEvent
    public void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        // Only on the first tick of sleep.
        if (!player.isSleeping() || player.getSleepTimer() != APPEAR_AT) {
            return;
        }
        // remove() both tests and consumes the forced flag. A forced visit skips the Halloween
        // roll, and the flag is spent even if begin() then returns null.
        boolean visit = forced.remove(player.getUUID())
                || (AbstractModAllay.isHalloween() && player.getRandom().nextInt(CHANCE) == 0);
        if (visit) {
            begin(player);
        }
    }
    
    /**
     * Spawns the visitor at the start of its path beside the bed, facing the player, and
     * darkens the player's view. Returns null without a bed or when the visitor could not
     * be created.
     */
    public static AbstractModAllay begin(ServerPlayer player) {
        Optional<BlockPos> bedOpt = player.getSleepingPos();
        if (bedOpt.isEmpty()) {
            return null;
        }
        ServerLevel level = player.level();
        
        BlockPos head = bedOpt.get();
        BlockState bed = level.getBlockState(head);
        // A bed's FACING points from foot to head, so out is that direction. Without a bed block,
        // the opposite of the player's facing stands in.
        Direction out = bed.getBlock() instanceof BedBlock
                ? bed.getValue(BedBlock.FACING)
                : player.getDirection().getOpposite();
        Vec3[] path = path(level, head, out, player.getRandom());
        Vec3 from = path[0];
        Vec3 rest = path[1];
        
        // create may return null, and then no visit, darkness or bookkeeping happens.
        AbstractModAllay visitor = ModEntityTypes.ALLAY_ENDER.get().create(level, EntitySpawnReason.COMMAND);
        if (visitor == null) {
            return null;
        }

        visitor.snapTo(from.x, from.y, from.z, out.toYRot(), 0);
        // With noPhysics and no AI, only approach() moves it. This lets it start sunk below the
        // floor and rise through blocks.
        visitor.noPhysics = true;
        visitor.setYHeadRot(out.toYRot());
        visitor.setYBodyRot(out.toYRot());
        visitor.setNoAi(true);
        visitor.setPermanentlyInvulnerable(true);
        visitor.setSilent(true);
        visitor.skipSpawnAnimation();
        visitor.addTag(TAG);
        visitor.setNightmare(true);
        visitor.setCostumePumpkin(true);
        level.addFreshEntity(visitor);
        
        // It faces the person it came to see from the very first frame, so the drift reads
        // as a figure moving across the room rather than spinning to find them.
        lookAt(visitor, player);
        
        // age starts at 0. awake at -1 means the player is still asleep.
        visits.add(new Visit(player.getUUID(), visitor, new int[]{0}, new int[]{-1}, from, rest));
        
        // Lasts as long as the longest visit.
        int vision = STAY_TICKS + LINGER_TICKS;
        // Both effects last 115 ticks and have no particles or icon. clearEffects relies on that
        // hidden state to tell them apart from other effects.
        player.addEffect(new MobEffectInstance(MobEffects.DARKNESS, vision, 0, false, false, false));
        player.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, vision, 0, false, false, false));
        return visitor;
    }
    
    /**
     * The path a visitor takes to its spot beside the foot of the bed: behind the foot or
     * to one of its sides, skipping blocked ways. When nowhere is free it ends on the foot
     * of the bed itself.
     */
    static Vec3[] path(ServerLevel level, BlockPos head, Direction out, RandomSource random) {
        BlockPos foot = head.relative(out.getOpposite());
        
        // Candidate spots in order of preference: behind the foot, then the two sides in
        // random order.
        List<Direction> ways = new ArrayList<>(List.of(out.getOpposite()));
        List<Direction> sides = new ArrayList<>(List.of(out.getClockWise(), out.getCounterClockWise()));
        if (random.nextBoolean()) {
            Collections.reverse(sides);
        }
        ways.addAll(sides);
        
        // The spot sits 0.15 above the bottom of the foot block's level.
        double floor = foot.getY() + 0.15; // just above the floor
        for (Direction way : ways) {
            BlockPos stand = foot.relative(way);
            if (!clear(level, stand)) {
                continue;
            }
            Vec3 to = new Vec3(stand.getX() + 0.5, floor, stand.getZ() + 0.5);
            // Start one block further out when that is clear.
            BlockPos rise = stand.relative(way);
            Vec3 from = clear(level, rise) ? to.add(Vec3.atLowerCornerOf(way.getUnitVec3i())) : to;
            // The start is sunk below the spot, so it rises as it comes in.
            return new Vec3[]{from.subtract(0, SUNK, 0), to};
        }
        // When no way is clear, it ends centred on the foot of the bed, 0.6 above the block's
        // base.
        Vec3 onBed = Vec3.atBottomCenterOf(foot).add(0, 0.6, 0);
        return new Vec3[]{onBed.subtract(0, SUNK, 0), onBed};
    }
    
    private static boolean clear(ServerLevel level, BlockPos pos) {
        // A spot is clear only if both it and the block above lack a full collision box, giving
        // two blocks of room.
        return !level.getBlockState(pos).isCollisionShapeFullBlock(level, pos)
                && !level.getBlockState(pos.above()).isCollisionShapeFullBlock(level, pos.above());
    }
    
    /** Moves the visitor along its path, easing in and settling at its spot. */
    private static void approach(Visit visit) {
        // t reaches 1 at 70 ticks and then holds. Smoothstep maps t=0.25 to about 0.156 and t=0.5
        // to 0.5.
        double t = Math.min(1.0, visit.age()[0] / (double) APPROACH_TICKS);
        double eased = t * t * (3 - 2 * t); // smoothstep
        Vec3 at = visit.from().lerp(visit.to(), eased);
        visit.visitor().setPos(at.x, at.y, at.z);
    }
    
    /** Points the whole figure -- body, head and face -- at the player. */
    private static void lookAt(AbstractModAllay visitor, ServerPlayer player) {
        Vec3 eye = player.getEyePosition();
        double dx = eye.x - visitor.getX();
        double dz = eye.z - visitor.getZ();
        double dy = eye.y - visitor.getEyeY();
        // atan2 measures the angle from +X, and subtracting 90 turns it into yaw, where 0 faces
        // +Z. Pitch is negated because a positive pitch looks down.
        float yaw = (float) (Mth.atan2(dz, dx) * Mth.RAD_TO_DEG) - 90f;
        float pitch = (float) -(Mth.atan2(dy, Math.sqrt(dx * dx + dz * dz)) * Mth.RAD_TO_DEG);
        visitor.setYRot(yaw);
        visitor.setYHeadRot(yaw);
        visitor.setYBodyRot(yaw);
        visitor.setXRot(pitch);
    }
    
    /** Smoke where the visitor stood. */
    private static void poof(ServerLevel level, AbstractModAllay visitor) {
        double y = visitor.getY() + visitor.getBbHeight() * 0.5;
        level.sendParticles(ParticleTypes.LARGE_SMOKE, visitor.getX(), y, visitor.getZ(),
                14, 0.18, 0.25, 0.18, 0.01);
        level.sendParticles(ParticleTypes.SMOKE, visitor.getX(), y, visitor.getZ(),
                20, 0.2, 0.3, 0.2, 0.02);
        level.sendParticles(ParticleTypes.ASH, visitor.getX(), y, visitor.getZ(),
                30, 0.4, 0.4, 0.4, 0.0);
    }
    
    /** Advances each visit and ends those that are over. */
    @SubscribeEvent
    public void onServerTick(ServerTickEvent.Post event) {
        Iterator<Visit> it = visits.iterator();
        while (it.hasNext()) {
            Visit visit = it.next();
            AbstractModAllay visitor = visit.visitor();
            ServerPlayer player = event.getServer().getPlayerList().getPlayer(visit.player());
            
            // Incremented first, so the first server tick sees age 1.
            int age = ++visit.age()[0];
            
            // Once the player wakes, their view clears and the visitor lingers a few ticks.
            if (player != null && !player.isSleeping() && visit.awake()[0] < 0) {
                visit.awake()[0] = 0;
                clearEffects(player);
            }
            if (visit.awake()[0] >= 0) {
                visit.awake()[0]++;
            }
            
            // player == null is tested before player.level(), so the later dereferences are safe.
            // A sleeper ends the visit at age 100. A player who woke can keep it until age 115 at
            // most.
            boolean over = age >= STAY_TICKS + LINGER_TICKS
                    || visit.awake()[0] >= LINGER_TICKS
                    || player == null || visitor.isRemoved()
                    || player.level() != visitor.level()
                    || (age >= STAY_TICKS && player.isSleeping());
            
            if (over) {
                vanish(visitor, player);
                it.remove();
                continue;
            }
            approach(visit);
            lookAt(visitor, player);
            
            // A heartbeat once a second while the player sleeps.
            if (age % 20 == 5 && player.isSleeping()) {
                ActionBar.notifySound(player, SoundEvents.WARDEN_HEARTBEAT,
                        SoundSource.HOSTILE, 0.8f, 0.9f);
            }
        }
    }
    
    /**
     * Removes the blindness and darkness once the scene is over -- only hidden ones, so
     * effects from elsewhere that show an icon are spared.
     */
    private static void clearEffects(ServerPlayer player) {
        for (Holder<MobEffect> effect : List.of(MobEffects.BLINDNESS, MobEffects.DARKNESS)) {
            MobEffectInstance active = player.getEffect(effect);
            // Only hidden instances are removed, matching what begin() applied, so effects from
            // elsewhere that show an icon remain.
            if (active != null && !active.showIcon() && !active.isVisible()) {
                player.removeEffect(effect);
            }
        }
    }
    
    /** Clears the player's effects and removes the visitor in a puff of smoke. */
    private static void vanish(AbstractModAllay visitor, ServerPlayer player) {
        if (player != null) {
            clearEffects(player);
        }
        // Smoke appears only if the visitor still exists. An already removed one is just
        // forgotten.
        if (!visitor.isRemoved() && visitor.level() instanceof ServerLevel level) {
            poof(level, visitor);
            visitor.discard();
        }
    }
    
    /**
     * Keeps the figure from outliving the session: it is summoned fresh each time, so a
     * stored one is never wanted.
     */
    @SubscribeEvent
    public void onJoin(EntityJoinLevelEvent event) {
        Entity entity = event.getEntity();
        // A saved visitor has no entry in visits after loading and would never be ended, so it is
        // refused on load.
        if (event.loadedFromDisk() && entity.entityTags().contains(TAG)) {
            event.setCanceled(true);
        }
    }
}
