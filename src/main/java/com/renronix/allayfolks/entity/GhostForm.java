package com.renronix.allayfolks.entity;

import com.renronix.allayfolks.AllayFolks;
import com.renronix.allayfolks.mixin.LivingEntityJumpingAccessor;
import com.renronix.allayfolks.registry.ModEffects;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.TriState;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.util.DefaultRandomPos;
import net.minecraft.world.entity.animal.allay.Allay;
import net.minecraft.world.entity.player.Abilities;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.Tags;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.ItemEntityPickupEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.block.BreakBlockEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

/**
 * The ghost form: the player flies, passes through blocks, can't interact with the world,
 * and scares and chills nearby mobs. Players, allays, owned pets and bosses are spared.
 */
@EventBusSubscriber(modid = "allayfolks")
public final class GhostForm {

    /**
     * Holds only static members and handlers, so it is never instantiated.
     */
    private GhostForm() {}

    /** Persistent-data key holding the flight state from before the form. */
    static final String TAG = "allayfolks_ghost_form";

    /**
     * pushOut searches cube shells of radius 1 to 8 around the feet before it gives up and moves
     * the player to the surface.
     */
    private static final int PUSH_OUT_RANGE = 8;
    /**
     * 100 ticks is 5 seconds at 20 ticks per second.
     */
    private static final int SLOW_FALL_TICKS = 100;
    /**
     * Blocks per tick: 0.22 is about 4.4 blocks a second, or 0.44 when sprinting.
     */
    private static final double GLIDE_SPEED = 0.22;
    /**
     * Each tick the velocity closes 15% of the gap to the target. From rest at 0.22 that gives
     * 0.033, then 0.061, then 0.085.
     */
    private static final double GLIDE_EASE = 0.15;

    /** Client side: entity id of a player shown as a ghost, to the game time the notice holds. */
    private static final Map<Integer, Long> SEEN = new HashMap<>();
    /**
     * A notice lasts 30 ticks on the client, three times this interval, so up to two notices can
     * be lost before the ghost look fades.
     */
    private static final int SEEN_EVERY = 10;
    /**
     * Compared squared, so the cutoff is 16384.
     */
    private static final double SEEN_RANGE = 128.0;

    /** Runs each tick of the form: keeps flight on, haunts and chills nearby mobs. */
    public static void keep(ServerPlayer player, int ticks) {
        AllayBoons.give(player, AllayBoons.Boon.GHOST_FORM);
        Abilities a = player.getAbilities();
        // Abilities are resent to the client only when something has turned them off, not on every
        // tick.
        if (!a.mayfly || !a.flying) {
            a.mayfly = true;
            a.flying = true;
            player.onUpdateAbilities();
        }
        // Fall distance is cleared every tick so landing after the form deals no built-up fall
        // damage.
        player.resetFallDistance();
        player.clearFire();                           // nothing burning the ghost
        ServerLevel level = player.level();
        // At ticks 0, 60, 120 and so on, the notice, scare, chill and particles all fire on the
        // same tick.
        if (ticks % SEEN_EVERY == 0) tellWatchers(player, true);
        if (ticks % 5 == 0) scare(level, player);
        if (ticks % 20 == 0) chill(level, player);       // cold to the touch
        if (ticks % 3 == 0)
            level.sendParticles(ParticleTypes.SNOWFLAKE,
                    player.getX(), player.getY() + 0.9, player.getZ(), 1, 0.3, 0.5, 0.3, 0.0);
    }

    /** Steers the ghost: forward and back follow the look, strafing goes sideways, jump climbs
     *  and sneak sinks. Sprinting doubles the speed. */
    public static void glide(Player player, Vec3 wish) {
        // The look vector has unit length and includes pitch, so forward input climbs or dives
        // with the view.
        Vec3 look = player.getLookAngle();
        // This is a horizontal sideways axis. Its length is cos(pitch), so it shrinks to nothing
        // when looking straight up or down.
        Vec3 flat = new Vec3(-look.z, 0, look.x);
        if (flat.lengthSqr() < 1.0e-6) {                        // looking straight up or down: keep your bearing
            float yaw = player.getYRot() * Mth.DEG_TO_RAD;
            // Gives the same axis as the line above, (-cos yaw, 0, -sin yaw), built from yaw
            // alone.
            flat = new Vec3(-Mth.cos(yaw), 0, -Mth.sin(yaw));
        }
        flat = flat.normalize();
        double y = (((LivingEntityJumpingAccessor) player).allayfolks$isJumping() ? 1 : 0)
                - (player.isShiftKeyDown() ? 1 : 0);                    // hold jump to climb, sneak to sink
        Vec3 dir = look.scale(wish.z).add(flat.scale(-wish.x)).add(0, y, 0);
        // Input is normalized only when it exceeds 1. Forward plus jump while looking level has
        // length √2 and is scaled down, so diagonals are no faster, while partial input keeps its
        // smaller size.
        if (dir.lengthSqr() > 1) dir = dir.normalize();
        double speed = GLIDE_SPEED * (player.isSprinting() ? 2.0 : 1.0);
        Vec3 v = player.getDeltaMovement();
        Vec3 target = dir.scale(speed);
        player.setDeltaMovement(v.add(target.subtract(v).scale(GLIDE_EASE)));
        player.move(MoverType.SELF, player.getDeltaMovement());
        player.resetFallDistance();
    }

    /** True while the ghosting effect is active. */
    public static boolean isGhosting(Player player) {
        return player.hasEffect(ModEffects.GHOSTING);
    }

    /** Whether this player shows as a ghost: its own effect, or a recent notice from the server. */
    public static boolean seenAsGhost(Player player) {
        if (isGhosting(player)) return true;
        // Entries are keyed by entity id. Once an entry's time has passed it counts as unseen,
        // even though it stays in the map until a false notice arrives.
        Long till = SEEN.get(player.getId());
        return till != null && till >= player.level().getGameTime();
    }

    /** Tells other players in range with the channel whether {@code player} is a ghost. */
    private static void tellWatchers(ServerPlayer player, boolean ghost) {
        var pkt = new Seen(player.getId(), ghost);
        for (ServerPlayer tracker : player.level().players()) {
            // The channel is optional, so only connections that registered it are sent the
            // payload.
            if (tracker == player || tracker.distanceToSqr(player) > SEEN_RANGE * SEEN_RANGE
                    || tracker.connection == null || !tracker.connection.hasChannel(pkt.type())) continue;
            PacketDistributor.sendToPlayer(tracker, pkt);
        }
    }

    /**
     * Wire order is the entity id as a VarInt, then the flag. Encode and decode must keep the same
     * order.
     */
    public record Seen(int entity, boolean ghost) implements CustomPacketPayload {
        public static final Type<Seen> TYPE = new Type<>(AllayFolks.id("ghost_seen"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Seen> CODEC = StreamCodec.of(
                (buf, p) -> { ByteBufCodecs.VAR_INT.encode(buf, p.entity); buf.writeBoolean(p.ghost); },
                buf -> new Seen(ByteBufCodecs.VAR_INT.decode(buf), buf.readBoolean()));
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    public static void registerPayloads(RegisterPayloadHandlersEvent event) {
        // optional(): clients without this channel can still connect.
        event.registrar("1").optional().playToClient(Seen.TYPE, Seen.CODEC, (pkt, ctx) -> ctx.enqueueWork(() -> {
            // Uses the client's own game time. A true notice extends the ghost look by 30 ticks,
            // and a false one ends it at once.
            if (pkt.ghost) SEEN.put(pkt.entity, ctx.player().level().getGameTime() + 30);
            else SEEN.remove(pkt.entity);
        }));
    }

    /** Lets a ghosting player pass through blocks and keeps it flying. */
    public static void afterNoPhysics(Player player) {
        // Spectators already fly and pass through blocks, so they are left untouched.
        if (!isGhosting(player) || player.isSpectator()) return;
        player.noPhysics = true;
        var abilities = player.getAbilities();
        abilities.mayfly = true;
        abilities.flying = true;
        player.resetFallDistance();
    }

    /** Starts the form: saves the current flight state, then flies. */
    public static void begin(ServerPlayer player) {
        // The flight state is saved before anything changes. Saving after the form begins would
        // always store true for both.
        CompoundTag saved = new CompoundTag();
        saved.putBoolean("MayFly", player.getAbilities().mayfly);
        saved.putBoolean("Flying", player.getAbilities().flying);
        // Stored by name so restoreFlying can tell whether the game mode changed during the form.
        saved.putString("Mode", player.gameMode.getGameModeForPlayer().getName()); // flight only comes back in the same mode
        player.getPersistentData().put(TAG, saved);
        AllayBoons.give(player, AllayBoons.Boon.GHOST_FORM);
        // Sent right away rather than waiting up to 10 ticks for the first periodic notice in
        // keep.
        tellWatchers(player, true);
        player.getAbilities().mayfly = true;
        player.getAbilities().flying = true;
        player.onUpdateAbilities();
        // Cuts off any use already in progress, such as eating or drawing a bow, because new uses
        // are cancelled while ghosting.
        player.stopUsingItem();
        ServerLevel level = player.level();
        level.sendParticles(ParticleTypes.SOUL,
                player.getX(), player.getY() + 1, player.getZ(), 24, 0.35, 0.6, 0.35, 0.04);
        level.sendParticles(ParticleTypes.SNOWFLAKE,    // and the first of the cold
                player.getX(), player.getY() + 1, player.getZ(), 30, 0.5, 0.7, 0.5, 0.02);
        level.playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.SOUL_ESCAPE.value(), SoundSource.PLAYERS, 1.2F, 0.8F);
        level.playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.POWDER_SNOW_STEP, SoundSource.PLAYERS, 1.0F, 0.6F);
    }

    /** Ends the form: restores the saved flight state and lands the player softly. */
    public static void end(ServerPlayer player) {
        // Clearing the effect and then the tag makes end run only once. The tick handler needs
        // both the effect gone and the tag present.
        player.removeEffect(ModEffects.GHOSTING);
        tellWatchers(player, false);
        // If the tag is missing, an empty tag is used, which restores flight only in creative or
        // spectator.
        CompoundTag saved = player.getPersistentData().getCompoundOrEmpty(TAG);
        player.getPersistentData().remove(TAG);
        restoreFlying(player, saved);
        pushOut(player);
        player.resetFallDistance();
        // Arguments are 100 ticks, amplifier 0, ambient, no particles, icon shown.
        player.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, SLOW_FALL_TICKS, 0, true, false, true));
        ServerLevel level = player.level();
        level.sendParticles(ParticleTypes.SOUL,
                player.getX(), player.getY() + 1, player.getZ(), 16, 0.3, 0.6, 0.3, 0.03);
        level.playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.SOUL_ESCAPE.value(), SoundSource.PLAYERS, 1.0F, 1.4F);
    }

    /** Restores the saved flight state; creative and spectator can always fly. */
    private static void restoreFlying(ServerPlayer player, CompoundTag saved) {
        GameType mode = player.gameMode.getGameModeForPlayer();
        boolean natural = mode == GameType.CREATIVE || mode == GameType.SPECTATOR;
        var abilities = player.getAbilities();
        // A missing mode counts as unchanged. If the mode differs, saved flight is dropped, so
        // survival to creative flies only because creative allows it.
        boolean sameLife = !saved.contains("Mode") || saved.getStringOr("Mode", "").equals(mode.getName());
        abilities.mayfly = natural || (sameLife && saved.getBooleanOr("MayFly", false));
        // Spectator always flies. Creative keeps flying if it was flying during the form.
        // Otherwise the saved Flying value decides, but only when mayfly is also true.
        abilities.flying = abilities.mayfly
                && (mode == GameType.SPECTATOR || saved.getBooleanOr("Flying", false)
                        || (abilities.flying && natural));
        player.onUpdateAbilities();
    }

    /** If the player is stuck inside blocks, moves them to the nearest free spot within range,
     *  else up to the surface. */
    public static void pushOut(ServerPlayer player) {
        ServerLevel level = player.level();
        // Nothing is done when the player's box is already free.
        if (level.noCollision(player, player.getBoundingBox())) return;
        Vec3 start = player.position();
        BlockPos feet = player.blockPosition();
        for (int r = 1; r <= PUSH_OUT_RANGE; r++) {
            Vec3 best = null;
            double bestDist = Double.MAX_VALUE;
            // The first radius with any free spot wins. Within that shell, the spot nearest the
            // start wins. Spots are centered on x and z and sit on the block's bottom face.
            for (int dx = -r; dx <= r; dx++) for (int dy = -r; dy <= r; dy++) for (int dz = -r; dz <= r; dz++) {
                if (Math.max(Math.abs(dx), Math.max(Math.abs(dy), Math.abs(dz))) != r) continue; // shell only
                Vec3 pos = new Vec3(feet.getX() + dx + 0.5, feet.getY() + dy, feet.getZ() + dz + 0.5);
                double d = pos.distanceToSqr(start);
                // Spots outside the world's build height are skipped.
                if (d < bestDist && level.isInWorldBounds(BlockPos.containing(pos))
                        && level.noCollision(player, player.getBoundingBox().move(pos.subtract(start)))) {
                    best = pos;
                    bestDist = d;
                }
            }
            if (best != null) {
                player.teleportTo(best.x, best.y, best.z);
                return;
            }
        }
        // Nowhere free within range: go to the surface.
        int top = level.getHeight(Heightmap.Types.MOTION_BLOCKING, feet.getX(), feet.getZ());
        player.teleportTo(feet.getX() + 0.5, top, feet.getZ() + 0.5);
    }

    // --- the scare -----------------------------------------------------------

    /** How far from the player mobs get scared. */
    public static final double SCARE_RANGE = 10.0;

    /** Mobs the ghost form leaves alone: players, allays, owned pets and bosses. */
    public static boolean spared(LivingEntity entity) {
        return entity instanceof Player
                || entity instanceof Allay
                || entity instanceof OwnableEntity owned && owned.getOwnerReference() != null
                || entity.getType().builtInRegistryHolder().is(Tags.EntityTypes.BOSSES);
    }

    /** Makes nearby mobs drop the player as their target and run away from it. */
    private static void scare(ServerLevel level, ServerPlayer player) {
        // The area is a box, not a sphere, so mobs near its corners are included beyond 10 blocks.
        AABB area = player.getBoundingBox().inflate(SCARE_RANGE);
        for (Mob mob : level.getEntitiesOfClass(
                Mob.class, area,
                m -> m.isAlive() && !spared(m))) {
            // Mobs are only cleared of this player as a target. Any other target they hold stays.
            if (mob.getTarget() == player) mob.setTarget(null);
            // Brain-driven mobs keep their target in memory, so clear that too.
            if (mob.getBrain().hasMemoryValue(MemoryModuleType.ATTACK_TARGET)
                    && mob.getBrain().getMemory(MemoryModuleType.ATTACK_TARGET).orElse(null) == player)
                mob.getBrain().eraseMemory(MemoryModuleType.ATTACK_TARGET);
            // Flee when idle, and re-aim a few ticks out of every second.
            if (mob instanceof PathfinderMob pm
                    && (pm.getNavigation().isDone() || (pm.tickCount + pm.getId()) % 20 < 5)) {
                // Searches up to 16 blocks sideways and 7 vertically, away from the player. It can
                // return null, and then the mob does not move.
                Vec3 spot = DefaultRandomPos.getPosAway(pm, 16, 7, player.position());
                if (spot != null) pm.getNavigation().moveTo(spot.x, spot.y, spot.z, 1.4);
            }
        }
    }

    /** Damage the cold deals. */
    public static final float COLD_DAMAGE = 2.0F;

    /** How far from the player the cold reaches. */
    public static final double COLD_RANGE = 2.5;

    /** Freezes and hurts nearby mobs that can freeze. */
    private static void chill(ServerLevel level, ServerPlayer player) {
        AABB area = player.getBoundingBox().inflate(COLD_RANGE);
        for (Mob mob : level.getEntitiesOfClass(
                Mob.class, area,
                m -> m.isAlive() && !spared(m) && m.canFreeze())) {
            // Sets the mob to just past fully frozen. The max() keeps any higher value it already
            // had.
            mob.setTicksFrozen(Math.max(mob.getTicksFrozen(), mob.getTicksRequiredToFreeze() + 10));
            // Every 20 ticks this is 2 damage, one heart per second.
            mob.hurt(level.damageSources().freeze(), COLD_DAMAGE);
            level.sendParticles(ParticleTypes.SNOWFLAKE,
                    mob.getX(), mob.getY() + mob.getBbHeight() * 0.6, mob.getZ(), 8, 0.3, 0.3, 0.3, 0.02);
        }
    }

    /** A ghost can't use blocks. */
    @SubscribeEvent
    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock ev) {
        if (isGhosting(ev.getEntity())) ev.setCanceled(true);
    }

    /** Nor items. */
    @SubscribeEvent
    public static void onRightClickItem(PlayerInteractEvent.RightClickItem ev) {
        if (isGhosting(ev.getEntity())) ev.setCanceled(true);
    }

    /** Nor entities. */
    @SubscribeEvent
    public static void onEntityInteract(PlayerInteractEvent.EntityInteract ev) {
        if (isGhosting(ev.getEntity())) ev.setCanceled(true);
    }

    /** Nor does it left-click blocks. */
    @SubscribeEvent
    public static void onLeftClickBlock(PlayerInteractEvent.LeftClickBlock ev) {
        if (isGhosting(ev.getEntity())) ev.setCanceled(true);
    }

    /** A ghost doesn't attack. */
    @SubscribeEvent
    public static void onAttack(AttackEntityEvent ev) {
        if (isGhosting(ev.getEntity())) ev.setCanceled(true);
    }

    /** A ghost doesn't break blocks. */
    @SubscribeEvent
    public static void onBreak(BreakBlockEvent ev) {
        if (isGhosting(ev.getPlayer())) ev.setCanceled(true);
    }

    /** A ghost picks nothing up. */
    @SubscribeEvent
    public static void onPickup(ItemEntityPickupEvent.Pre ev) {
        // FALSE forbids the pickup even where the game would otherwise allow it.
        if (isGhosting(ev.getPlayer())) ev.setCanPickup(TriState.FALSE);
    }

    /** Mobs that aren't spared can't take a ghost as their target. */
    @SubscribeEvent
    public static void onTarget(LivingChangeTargetEvent ev) {
        // Spared mobs may still target a ghost. Everyone else's change of target is blocked.
        if (ev.getNewAboutToBeSetTarget() instanceof Player p && isGhosting(p)
                && !spared(ev.getEntity())) ev.setCanceled(true);
    }

    /** A ghost takes no damage from anything with a source entity. */
    @SubscribeEvent
    public static void onHurt(LivingIncomingDamageEvent ev) {
        // Damage with no causing entity, such as drowning or lava, still applies.
        if (ev.getEntity() instanceof Player p && isGhosting(p)
                && ev.getSource().getEntity() != null) ev.setCanceled(true);
    }

    /** The effect is gone but the saved state is still there: end the form. */
    @SubscribeEvent
    public static void onPlayerTickPost(PlayerTickEvent.Post ev) {
        // This catches the effect ending in any way. Because end removes the tag, it runs only
        // once.
        if (ev.getEntity() instanceof ServerPlayer p && !isGhosting(p)
                && p.getPersistentData().contains(TAG)) end(p);
    }

    /** Died as a ghost: the respawned player gets the flight state saved before the form. */
    @SubscribeEvent
    public static void onClone(PlayerEvent.Clone ev) {
        if (ev.isWasDeath() && ev.getEntity() instanceof ServerPlayer p
                && ev.getOriginal().getPersistentData().contains(TAG)) {
            // The saved state is read from the player before death and applied to the new player.
            restoreFlying(p, ev.getOriginal().getPersistentData().getCompoundOrEmpty(TAG));
            // If the tag stayed on the new player, the tick handler would run end on it right
            // after respawn.
            p.getPersistentData().remove(TAG);
        }
    }
}
