package com.renronix.allayfolks.event;

import com.mojang.serialization.Codec;
import com.renronix.allayfolks.entity.AbstractModAllay;

import java.time.LocalDate;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.commands.Commands;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/**
 * Runs each player's seasonal greeting on the server. One of the player's own allays flies to a
 * spot in front of them and speaks. The greeting ends when the player right- or left-clicks that
 * allay.
 */
public class ThankYouGreeting {

    // ── Dates ────────────────────────────────────────────────────────────────
    // The thank-you window runs from THANKS_FROM to THANKS_UNTIL (inclusive, full calendar dates).
    public static final LocalDate THANKS_FROM = LocalDate.of(2026, 10, 28);
    public static final LocalDate THANKS_UNTIL = LocalDate.of(2026, 11, 3);
    /** The date of the special once-ever Halloween wish: Oct 31. */
    public static final LocalDate HAPPY_HALLOWEEN = LocalDate.of(2026, 10, 31);

    /** Testing switches: when set, the thank-you window / the Halloween date are ignored (any day counts). */
    public static boolean ignoreDates;
    public static boolean ignoreHalloweenDate;

    // ── Persistent once-ever guards (on the player, saved + copied on death) ─
    public static final DeferredRegister<AttachmentType<?>> ATTACHMENT_TYPES =
            DeferredRegister.create(NeoForgeRegistries.ATTACHMENT_TYPES, "allayfolks");

    /** Set once you tell any of your allays thank you. */
    static final DeferredHolder<AttachmentType<?>, AttachmentType<Boolean>> THANKED = ATTACHMENT_TYPES.register("thanked", () -> AttachmentType
            .builder(() -> false)
            .serialize(Codec.BOOL.fieldOf("value"))
            .copyOnDeath()
            .build());
    /** Set once the special Halloween wish was given. */
    static final DeferredHolder<AttachmentType<?>, AttachmentType<Boolean>> WISHED = ATTACHMENT_TYPES.register("halloween_wished", () -> AttachmentType
            .builder(() -> false)
            .serialize(Codec.BOOL.fieldOf("value"))
            .copyOnDeath()
            .build());

    // ── Tuning ───────────────────────────────────────────────────────────────
    private static final int SETTLE_TICKS = 40;    // ~2s after join before it can fire
    private static final int LOOK_EVERY = 10;      // re-check view / run readiness this often
    private static final double SIGHT_RANGE = 20.0;
    private static final double IN_VIEW_DOT = 0.64;  // ~50° each side of the look ray
    private static final int BUBBLE_TICKS = 6_000;   // how long the speech bubble persists
    private static final int APPROACH_TICKS = 60;    // hard cap (~3s) on walking over, then speaking in place
    private static final double SPOT_DISTANCE = 2.0; // speaking spot: this far ahead of the player, horizontally

    /** An in-progress thank-you. {@code spoke} flips once the allay reaches the spot (or the approach time runs out) and says its line. */
    private record Thanks(UUID allay, Vec3 spot, long since, boolean spoke, boolean halloween) {
        String line() {
            return halloween ? "speech.allayfolks.happy_halloween" : "speech.allayfolks.thank_you";
        }
    }

    // ── Transient per-player in-progress state ───────────────────────────────

    private static final Map<UUID, Thanks> THANKING = new HashMap<>();
    private static final Map<UUID, Long> JOINED = new HashMap<>();

    /** Is {@code date} on/between {@link #THANKS_FROM} and {@link #THANKS_UNTIL}? */
    public static boolean isThankYouTime(LocalDate date) {
        return !date.isBefore(THANKS_FROM) && !date.isAfter(THANKS_UNTIL);
    }

    public static boolean isGreeting(Player player) {
        return THANKING.containsKey(player.getUUID());
    }

    // ── Persistent once-ever guards ──────────────────────────────────────────

    /** Whether you've told your allays thank you. */
    public static boolean wasThanked(Player player) {
        return player.getData(THANKED);
    }

    public static void setThanked(Player player, boolean thanked) {
        player.setData(THANKED, thanked);
    }

    /** True on Halloween (the special once-ever wish). */
    public static boolean isHappyHalloween(LocalDate date) {
        return date.equals(HAPPY_HALLOWEEN);
    }

    /** Whether you've received the special once-ever Halloween wish. */
    public static boolean wasWished(Player player) {
        return player.getData(WISHED);
    }

    public static void setWished(Player player, boolean wished) {
        player.setData(WISHED, wished);
    }

    /** True when you haven't had the once-ever Halloween wish yet and it's Halloween.
     *  The date check is skipped when {@link #ignoreHalloweenDate} is set. */
    private static boolean wishDue(Player player) {
        // Uses the server's local calendar date, not in-game time.
        return !wasWished(player) && (ignoreHalloweenDate || isHappyHalloween(LocalDate.now()));
    }

    // ── Main loop ────────────────────────────────────────────────────────────

    @SubscribeEvent
    public void onPlayerTick(PlayerTickEvent.Post event) {
        // Only the server drives greetings. Client ticks are ignored.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;

        // Already thanking: drive the approach and the speaking.
        Thanks thanks = THANKING.get(player.getUUID());
        if (thanks != null) {
            tickThanking(player, thanks);
            return;
        }

        // Wait a little after joining, then only check every LOOK_EVERY ticks.
        long now = player.level().getGameTime();
        // This holds the first tick this handler saw the player, not the real login tick. It is
        // cleared only on logout.
        long seen = JOINED.computeIfAbsent(player.getUUID(), id -> now);
        // The greeting fires only after SETTLE_TICKS have fully passed and on a game time
        // divisible by 10. For example, seen=1000 gives the earliest check at now=1050.
        if (now - seen <= SETTLE_TICKS || now % LOOK_EVERY != 0) return;

        // Should the greeting fire at all? The thank-you is THANKS_FROM–THANKS_UNTIL while you haven't said it;
        // the special wish is Halloween. A forced /thanks thanks regardless of the date.
        boolean thank = !wasThanked(player) && (ignoreDates || FORCED.contains(player.getUUID()) || isThankYouTime(LocalDate.now()));
        // The normal thank-you wins when both are due. The wish variant starts only when the
        // thank-you is not due, and finish() then marks both guards.
        if (!thank && !wishDue(player)) return;

        AbstractModAllay allay = firstInSight(player);
        if (allay != null) {
            FORCED.remove(player.getUUID());
            start(player, allay, !thank); // the wish variant when only the Halloween greeting is due
        }
        // No eligible allay in view? Stay dormant and retry as the player looks around.
    }

    /** Players whose next thank-you was forced by the dev command. */
    private static final Set<UUID> FORCED = new HashSet<>();

    /** The first of your active allays in clear sight (in the view cone + a clear line of sight), or null. */
    @Nullable
    private static AbstractModAllay firstInSight(ServerPlayer player) {
        Vec3 eyes = player.getEyePosition();
        Vec3 look = player.getViewVector(1.0F);
        AbstractModAllay best = null;
        // Starting at the threshold means a candidate must be strictly inside the cone. The loop
        // keeps the allay closest to the look ray (largest dot), not the first one found.
        double bestDot = IN_VIEW_DOT;
        // The box is a cube around the player's block, so the length check below narrows it to a
        // sphere.
        for (AbstractModAllay candidate : player.level().getEntitiesOfClass(AbstractModAllay.class,
                new AABB(player.blockPosition()).inflate(SIGHT_RANGE),
                nearby -> nearby.isOwnedBy(player) && nearby.isAlive() && !nearby.isInvisible())) {
            Vec3 to = candidate.getEyePosition().subtract(eyes);
            double dot = to.normalize().dot(look);
            if (to.length() <= SIGHT_RANGE && dot > bestDot && player.hasLineOfSight(candidate)) {
                bestDot = dot;
                best = candidate;
            }
        }
        return best;
    }

    private static void start(ServerPlayer player, AbstractModAllay allay, boolean halloween) {
        // Aim the speaking spot a couple of blocks ahead on the player's facing (flattened for height), at the allay's body height.
        Vec3 ahead = player.getViewVector(1.0F).multiply(1, 0, 1);
        // When looking almost straight up or down the horizontal part is under 0.01 long. The spot
        // is then directly below the eyes instead of a normalized near-zero vector.
        ahead = ahead.lengthSqr() < 1.0E-4 ? Vec3.ZERO : ahead.normalize().scale(SPOT_DISTANCE);
        // For an allay 0.6 tall, the spot is 0.6 + 0.3 = 0.9 below eye level.
        Vec3 spot = player.getEyePosition().add(ahead).subtract(0, 0.6 + allay.getBbHeight() / 2.0, 0);
        // If the allay wouldn't fit at that spot, it speaks where it already is.
        if (!player.level().noCollision(allay, allay.getDimensions(allay.getPose()).makeBoundingBox(spot))) {
            spot = allay.position();
        }
        // The entry must exist and the allay must be marked as thanking together. tickThanking
        // drops the entry on the next tick if the allay is not thanking.
        THANKING.put(player.getUUID(), new Thanks(allay.getUUID(), spot, player.level().getGameTime(), false, halloween));
        allay.setThanking(spot);
        allay.getNavigation().stop();
        allay.playSound(SoundEvents.ALLAY_AMBIENT_WITH_ITEM, 1.0F, 1.2F);
    }

    private static void tickThanking(ServerPlayer player, Thanks thanks) {
        Entity entity = player.level().getEntity(thanks.allay());
        // An unloaded allay, one in another dimension, or a dead allay ends the greeting without
        // setting either guard. It can then fire again later.
        if (!(entity instanceof AbstractModAllay allay) || !allay.isAlive() || !allay.isThanking()) {
            THANKING.remove(player.getUUID());
            // Not found here: release the allay wherever it is still loaded.
            if (entity == null && player.level().getServer() != null) {
                for (ServerLevel level : player.level().getServer().getAllLevels()) {
                    if (level.getEntity(thanks.allay()) instanceof AbstractModAllay stray) {
                        stray.setThanking(null);
                    }
                }
            }
            return;
        }
        allay.getLookControl().setLookAt(player, 30.0F, 30.0F);

        // Phase 1: walk over; once it reaches the speaking spot (or the hard cap), flip to speaking in place.
        if (!thanks.spoke()) {
            // 0.09 is 0.3 squared, so "there" means within 0.3 blocks. The age check ensures it
            // speaks within 60 ticks even if the spot is never reached.
            boolean there = allay.position().distanceToSqr(thanks.spot()) < 0.09
                    || player.level().getGameTime() - thanks.since() >= APPROACH_TICKS;
            if (!there) return;
            // The record is immutable, so the flipped state replaces the map entry.
            THANKING.put(player.getUUID(), new Thanks(thanks.allay(), thanks.spot(), thanks.since(), true, thanks.halloween()));
            ActionBar.say(player, allay, Component.translatable(thanks.line()), BUBBLE_TICKS);
            hearts(allay, 5);
        }
        // Re-show the line once it is no longer showing.
        else if (!ActionBar.isShowing(player)) {
            ActionBar.say(player, allay, Component.translatable(thanks.line()), BUBBLE_TICKS);
        }

        // Once it has spoken, turn it to face the player every tick.
        if (THANKING.get(player.getUUID()).spoke()) {
            // Converts atan2 degrees to the game's yaw, where 0 faces +Z. A player straight toward
            // +Z gives 90 - 90 = 0.
            float yaw = (float) (Mth.atan2(player.getZ() - allay.getZ(), player.getX() - allay.getX()) * (180F / (float) Math.PI)) - 90.0F;
            allay.setYRot(yaw);
            allay.setYBodyRot(yaw);
        }
    }

    private static void finish(ServerPlayer player, AbstractModAllay allay) {
        Thanks thanks = THANKING.remove(player.getUUID());
        boolean wishing = thanks != null && thanks.halloween();   // this greeting was the special Halloween wish
        // This is evaluated before setWished below, so it reflects the state from before this
        // greeting.
        boolean wishDue = wishDue(player);                        // ...or a wish was already due alongside it

        // A Halloween-only greeting leaves the thank-you mark unset.
        if (!wishing) setThanked(player, true);      // told you thanks → the normal thank-you won't fire again
        if (wishing || wishDue) setWished(player, true); // got the Halloween wish → never again

        allay.setThanking(null); // ends the thanking state
        allay.triggerAnim("movement", "interact1");
        ActionBar.say(player, allay, Component.translatable(wishing ? "speech.allayfolks.happy_halloween_bye"
                : wishDue ? "speech.allayfolks.thank_you_bye_halloween" : "speech.allayfolks.thank_you_bye"));
        allay.level().playSound(null, allay.blockPosition(), SoundEvents.ALLAY_ITEM_GIVEN, SoundSource.NEUTRAL, 1.0F, 1.2F);
        hearts(allay, 8);
    }

    private static void hearts(AbstractModAllay allay, int count) {
        if (allay.level() instanceof ServerLevel level) {
            level.sendParticles(ParticleTypes.HEART, allay.getX(), allay.getY() + allay.getBbHeight() + 0.3,
                    allay.getZ(), count, 0.3, 0.2, 0.3, 0.0);
        }
    }

    // ── Close: right-click (or left-click) the speaking allay to end it ──────

    /** Shared close logic: returns true if the interaction was a close (and cancels the game's action). */
    private static boolean closes(Player player, Entity target) {
        // On the client this returns true without finishing, so the client's own click is
        // cancelled too. Only the server ends the greeting.
        if (target instanceof AbstractModAllay allay && allay.isThanking() && allay.isOwnedBy(player)) {
            if (player instanceof ServerPlayer serverPlayer) {
                finish(serverPlayer, allay);
            }
            return true;
        }
        return false;
    }

    @SubscribeEvent
    public void onInteract(PlayerInteractEvent.EntityInteract event) {
        if (closes(event.getEntity(), event.getTarget())) {
            event.setCanceled(true);
            // SUCCESS marks the click as handled so the game's normal entity interaction does not
            // run.
            event.setCancellationResult(InteractionResult.SUCCESS);
        }
    }

    @SubscribeEvent
    public void onAttack(AttackEntityEvent event) {
        if (closes(event.getEntity(), event.getTarget())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public void onLogOut(PlayerEvent.PlayerLoggedOutEvent event) {
        // Clearing this restarts the settle delay on the next login.
        JOINED.remove(event.getEntity().getUUID());
        Thanks thanks = THANKING.remove(event.getEntity().getUUID());
        // Releases the allay so it does not stay stuck thanking with no one driving it.
        if (thanks != null && event.getEntity().level() instanceof ServerLevel level
                && level.getEntity(thanks.allay()) instanceof AbstractModAllay allay) {
            allay.setThanking(null);
        }
    }

    // ── Dev command: /allayfolks thanks ──────────────────────────────────────
    // Clears your thank-you mark and forces a thank-you for your next in-sight allay, so the full
    // greeting can be tested outside the date window.
    @SubscribeEvent
    public void onRegisterCommands(RegisterCommandsEvent event) {
        // Dev-only: the command is not registered in production.
        if (FMLEnvironment.isProduction()) return; // dev-only: not registered in production
        event.getDispatcher().register(
                Commands.literal("allayfolks")
                        .then(Commands.literal("thanks").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                                .executes(ctx -> {
                                    ServerPlayer player = ctx.getSource().getPlayerOrException();
                    Thanks prior = THANKING.remove(player.getUUID());   // drop any in-progress greeting...
                    if (prior != null && player.level().getEntity(prior.allay()) instanceof AbstractModAllay priorAllay) {
                        priorAllay.setThanking(null);                   // ...and release its allay
                    }
                    // The thank-you requires this mark to be false. FORCED bypasses only the date,
                    // not this mark.
                    setThanked(player, false);                          // re-arm: forget any prior thank-you
                                    // If no allay is in view now, onPlayerTick uses the mark and
                                    // clears it when it starts the greeting.
                                    FORCED.add(player.getUUID());                       // ...and force the next greeting (once)
                    AbstractModAllay allay = firstInSight(player);
                    if (allay != null) {
                        // The greeting starts at once, so the forced mark is consumed here.
                        FORCED.remove(player.getUUID());
                        start(player, allay, false);
                    } else {
                        player.sendSystemMessage(Component.literal("The thank-you is armed: look at one of your allays."));
                    }
                                    return 1;
                                })));
    }
}
