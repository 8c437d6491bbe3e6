package com.renronix.allayfolks.entity;

import com.renronix.allayfolks.Config;
import com.renronix.allayfolks.event.ActionBar;
import com.renronix.allayfolks.event.AllayMilestones;
import com.renronix.allayfolks.item.ItemNbt;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

/**
 * The allay guides its owner back to where they last died. The owner is
 * remembered by uuid, so the spot survives a reload.
 */
final class AllayDeathGuide {

    /** How long a fresh death stays on offer. */
    static final int OFFER_TICKS = 20 * 30;

    /** A guided return gives up after this many ticks. */
    private static final int MAX_TICKS = 20 * 60 * 15;
    /**
     * Arrival radius in blocks, compared squared on the guiding tick (3.5 * 3.5 = 12.25).
     */
    private static final double ARRIVED = 3.5;
    /** Length of the rite at the death spot. */
    private static final int RITUAL_TICKS = 10 * 7;

    private final AbstractModAllay allay;

    @Nullable private GlobalPos deathSpot;
    @Nullable private UUID deathSpotOwner;

    private int offerTicks;

    /** Beckoning: the allay hovers ahead of its owner. */
    private static final double BECKON_AHEAD = 2.2;
    /** One call, about two seconds apart. */
    private static final int BECKON_CALL_TICKS = 40;
    /**
     * Past 16 blocks from its owner, the beckoning allay teleports beside them rather than flying
     * back.
     */
    private static final double BECKON_TELEPORT = 16;
    private int beckonTicks;

    private boolean guiding;
    private int guideTicks;
    private int ritualTicks;
    private ItemStack stash = ItemStack.EMPTY;

    /** Grace window after a world reload, before the return is declared lost. */
    private static final int RESUME_GRACE_TICKS = 300;
    /**
     * Counts down only while the owner is absent after a load. The first tick that finds the owner
     * zeroes it, so a later disconnect ends the return at once.
     */
    private int resumeGrace;

    private final AllayLead lead;

    AllayDeathGuide(AbstractModAllay allay) {
        this.allay = allay;
        this.lead = new AllayLead(allay);
    }

    /** True while the allay is showing someone the way back. */
    boolean isGuiding() {
        return guiding;
    }

    /** True while a death is held or the allay is mid-return. */
    boolean isBusy() {
        // A spot held after its offer has run out does not count as busy.
        return guiding || (deathSpot != null && offerTicks > 0);
    }

    /** Remembers where this owner has fallen. One spot at a time. */
    void remember(Player player) {
        // Ends a running return first so the lantern gives back the stashed item before the spot
        // is replaced.
        if (guiding) {
            end();
        }
        setSpot(GlobalPos.of(player.level().dimension(), player.blockPosition()), player.getUUID());
        offerTicks = OFFER_TICKS;
    }

    private void setSpot(@Nullable GlobalPos spot, @Nullable UUID owner) {
        this.deathSpot = spot;
        // The owner is cleared along with the spot, so remembersDeathOf can never match a leftover
        // uuid.
        this.deathSpotOwner = spot == null ? null : owner;
        allay.setDeathMemoryFlag(spot != null);
        if (spot == null) {
            offerTicks = 0;
        }
    }

    /** True when the death spot belongs to this player. */
    boolean remembersDeathOf(Player player) {
        return deathSpot != null && player.getUUID().equals(deathSpotOwner);
    }

    /** Refreshes the offer window of the remembered death. */
    void renewOffer() {
        offerTicks = OFFER_TICKS;
    }

    /**
     * Tries to start the return; true if one is already running.
     * Refuses (so the caller can try other interactions) when the allay
     * does not remember this player's death, the offer has run out, or
     * the allay is not with the player.
     */
    boolean guideBack(Player player) {
        // The owner check comes before the guiding check, so other players fall through to other
        // interactions even while a return is running.
        if (allay.level().isClientSide() || !remembersDeathOf(player)) {
            return false;
        }
        if (guiding) {
            return true;
        }
        if (offerTicks <= 0 || !allay.isWithPlayer(player)) {
            return false;
        }
        // A death in another dimension cannot be led to. The spot is forgotten, its coordinates
        // are told, and the interaction still counts as handled.
        if (deathSpot.dimension() != player.level().dimension()) {
            ActionBar.say(player, allay, Component.translatable("speech.allayfolks.death_other_dimension"));
            fade(player);
            return true;
        }
        start(player);
        return true;
    }

    private void start(Player player) {
        AbstractModAllay a = allay;
        if (a.isPerchedOn(player)) {
            a.setPerchedPlayerId(null);
        }
        a.dropHeldFurnace();

        // The held item is stashed while the allay carries the lantern.
        this.stash = a.getItemInHand(InteractionHand.MAIN_HAND).copy();
        a.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.SOUL_LANTERN));

        this.guiding = true;
        this.guideTicks = 0;
        this.ritualTicks = 0;
        this.lead.reset();
        // Zeroed so the offer countdown cannot fade the spot partway through the return.
        this.offerTicks = 0;
        a.getNavigation().stop();
        a.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);

        if (a.level() instanceof ServerLevel serverLevel) {
            serverLevel.sendParticles(ParticleTypes.SOUL,
                    a.getX(), a.getY() + a.getBbHeight() * 0.5, a.getZ(), 10, 0.3, 0.3, 0.3, 0.02);
        }
        a.playSound(SoundEvents.SOUL_ESCAPE.value(), 1.0F, 0.8F);
        a.triggerAnim("movement", "interact1");
        ActionBar.say(player, allay, Component.translatable("speech.allayfolks.death_guiding"));
    }

    private void end() {
        AbstractModAllay a = allay;
        this.guiding = false;
        this.ritualTicks = 0;
        this.lead.reset();
        a.getNavigation().stop();
        // If something else replaced the lantern, the stash is dropped into the world rather than
        // overwriting that item.
        if (a.getItemInHand(InteractionHand.MAIN_HAND).is(Items.SOUL_LANTERN)) {
            a.setItemInHand(InteractionHand.MAIN_HAND, this.stash);
        } else if (!this.stash.isEmpty()) {
            a.spawnAtLocation((ServerLevel) a.level(), this.stash);
        }
        this.stash = ItemStack.EMPTY;
        a.resetHadLight();
    }

    /** Forgets the death spot, telling the owner where it was. */
    private void fade(@Nullable Player player) {
        if (player != null && this.deathSpot != null) {
            BlockPos pos = this.deathSpot.pos();
            // Dimension path with underscores turned to spaces, e.g. "the_nether" becomes "the
            // nether".
            String dim = this.deathSpot.dimension().identifier().getPath().replace('_', ' ');
            // A lasting chat line, plus a timed action bar message.
            player.sendSystemMessage(Component.translatable(
                            "message.allayfolks.death_location", pos.getX(), pos.getY(), pos.getZ(), dim)
                    .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC));
            ActionBar.show(player,
                    Component.translatable(
                            "message.allayfolks.death_location", pos.getX(), pos.getY(), pos.getZ(), dim),
                    allay, 200);
        }
        // The return is ended before the spot is cleared, so the held item is restored first.
        if (guiding) {
            end();
        }
        setSpot(null, null);
        if (allay.level() instanceof ServerLevel serverLevel) {
            serverLevel.sendParticles(ParticleTypes.SOUL,
                    allay.getX(), allay.getY() + allay.getBbHeight() * 0.5, allay.getZ(),
                    4, 0.2, 0.2, 0.2, 0.01);
        }
    }

    /**
     * While a death is on offer, the allay hovers ahead of where its owner
     * looks and calls now and then.
     *
     * @return true while the allay is beckoning.
     */
    boolean tickOffering() {
        AbstractModAllay a = allay;
        // Any tick without beckoning resets the counter, so the next beckon starts its call cycle
        // afresh.
        if (guiding || deathSpot == null || offerTicks <= 0 || !(a.level() instanceof ServerLevel level)) {
            beckonTicks = 0;
            return false;
        }
        Player owner = deathSpotOwner == null ? null : level.getPlayerByUUID(deathSpotOwner);
        if (owner == null || !owner.isAlive() || owner.isSpectator()
                || owner.level() != level || !a.isWithPlayer(owner)) {
            beckonTicks = 0;
            return false;
        }
        beckonTicks++;

        // A faint trail of souls while beckoning.
        double chest = a.getY() + a.getBbHeight() * 0.5;
        if (beckonTicks % 6 == 0) {
            level.sendParticles(ParticleTypes.SOUL,
                    a.getX(), chest, a.getZ(), 1, 0.3, 0.3, 0.3, 0.01);
        }

        // Stays put while perched on the owner.
        if (a.isPerchedOn(owner)) {
            // While perched, the counter and the particle trail keep running, but the allay does
            // not move.
            return false;
        }
        if (a.distanceTo(owner) > BECKON_TELEPORT) {
            a.teleportNear(owner);
        }

        // Ahead of where the owner looks, a little below eye level.
        Vec3 look = owner.getLookAngle();
        Vec3 ahead = new Vec3(look.x, 0.0, look.z);
        // When looking straight up or down, the flat look vector is nearly zero and cannot be
        // normalized, so it falls back to +x.
        ahead = ahead.lengthSqr() < 1.0E-4 ? new Vec3(1.0, 0.0, 0.0) : ahead.normalize();
        // 2.2 blocks ahead, 0.5 below eye height, bobbing by ±0.15 with a period of about 42 ticks
        // (2π / 0.15).
        Vec3 hover = owner.getEyePosition()
                .add(ahead.scale(BECKON_AHEAD))
                .add(0.0, -0.5 + Math.sin(beckonTicks * 0.15) * 0.15, 0.0);

        // Cleared every tick so the brain's own pathing does not fight the wanted position.
        a.getNavigation().stop();
        a.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
        a.getMoveControl().setWantedPosition(hover.x, hover.y, hover.z, 1.0);
        a.getLookControl().setLookAt(owner, 30.0F, 30.0F);

        // A call every couple of seconds.
        if (beckonTicks % BECKON_CALL_TICKS == 1) {
            a.triggerAnim("movement", "interact" + (1 + (beckonTicks / BECKON_CALL_TICKS) % 3));
            a.playSound(SoundEvents.ALLAY_AMBIENT_WITH_ITEM, 1.0F,
                    1.3F + a.getRandom().nextFloat() * 0.2F);
            level.sendParticles(ParticleTypes.SOUL,
                    a.getX(), chest, a.getZ(), 5, 0.25, 0.25, 0.25, 0.02);
        }
        return true;
    }

    /** Counts down the offer window and drops the memory if the feature is turned off. */
    void tickOffer() {
        // Turning the feature off drops the memory without telling the owner where it was.
        if (deathSpot != null && !Config.deathGuide()) {
            if (guiding) {
                end();
            }
            setSpot(null, null);
            return;
        }
        if (deathSpot == null || guiding || offerTicks <= 0) {
            return;
        }
        // When the offer runs out, the memory fades.
        if (--offerTicks == 0) {
            fade(deathSpotOwner == null ? null : allay.level().getPlayerByUUID(deathSpotOwner));
        }
    }

    /**
     * Runs one tick of the return. Returns true while the allay is guiding.
     */
    boolean tick() {
        if (!guiding) {
            return false;
        }
        AbstractModAllay a = allay;
        Player player = deathSpotOwner == null ? null : a.level().getPlayerByUUID(deathSpotOwner);
        // Without the owner and outside the grace window, the return fades on the next check.
        if (player == null && deathSpot != null && resumeGrace > 0) {
            // Reloaded mid-return and the owner is not here yet: wait a little.
            resumeGrace--;
            return true;
        }
        this.resumeGrace = 0;
        // Checks short-circuit, so guideTicks only advances on ticks that pass the earlier checks.
        // MAX_TICKS is 18000 ticks, 15 minutes. The ServerLevel binding is last so that level is
        // usable below.
        if (deathSpot == null || player == null || !player.isAlive() || player.isSpectator()
                || player.level() != a.level() || deathSpot.dimension() != a.level().dimension()
                || ++guideTicks > MAX_TICKS
                || !(a.level() instanceof ServerLevel level)) {
            fade(player);
            return false;
        }

        Vec3 spot = Vec3.atBottomCenterOf(deathSpot.pos());
        // Keep the spot above the world's floor.
        spot = new Vec3(spot.x, Math.max(spot.y, a.level().getMinY() + 1), spot.z);
        tickSoulsAround(level);

        // Once the rite has begun it runs to the end, even if the owner walks off.
        if (ritualTicks > 0 || player.position().distanceToSqr(spot) <= ARRIVED * ARRIVED) {
            tickRitual(level, player, spot);
        } else {
            // Not there yet: lead the way.
            lead.lead(player, spot.add(0.0, 1.0, 0.0), guideTicks);
        }
        return true;
    }

    /** The rite: circling over the death spot, then finishing the return. */
    private void tickRitual(ServerLevel level, Player player, Vec3 spot) {
        AbstractModAllay a = allay;
        if (ritualTicks == 0) {
            a.playSound(SoundEvents.SOUL_ESCAPE.value(), 1.0F, 0.6F);
        }
        ritualTicks++;

        // Narrowing circles, rising above the spot.
        double angle = ritualTicks * 0.16;
        // Radius shrinks from 1.4 to 0.8 over the 70-tick rite. Height climbs 0.012 per tick, from
        // about 1.1 to 1.94 above the spot.
        double orbit = 1.4 - 0.6 * (ritualTicks / (double) RITUAL_TICKS);
        a.getNavigation().stop();
        a.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
        a.getMoveControl().setWantedPosition(
                spot.x + Math.cos(angle) * orbit,
                spot.y + 1.1 + ritualTicks * 0.012,
                spot.z + Math.sin(angle) * orbit,
                1.0);
        a.getLookControl().setLookAt(spot.x, spot.y + 0.5, spot.z);
        // Souls rise from the spot.
        if (ritualTicks % 3 == 0) {
            double soulAngle = a.getRandom().nextDouble() * Math.PI * 2;
            // With a count of 0, the offsets act as a direction: each soul rises straight up at
            // 0.06 per tick.
            level.sendParticles(ParticleTypes.SOUL,
                    spot.x + Math.cos(soulAngle) * 0.6, spot.y + 0.2, spot.z + Math.sin(soulAngle) * 0.6,
                    0, 0.0, 0.06, 0.0, 1.0);
        }

        if (ritualTicks < RITUAL_TICKS) {
            return;
        }

        // The rite is done.
        level.sendParticles(ParticleTypes.SOUL, spot.x, spot.y + 0.5, spot.z, 24, 0.4, 0.3, 0.4, 0.06);
        level.sendParticles(ParticleTypes.HEART, a.getX(), a.getY() + a.getBbHeight() + 0.3, a.getZ(),
                4, 0.3, 0.2, 0.3, 0.0);
        a.playSound(SoundEvents.SOUL_ESCAPE.value(), 1.0F, 1.2F);
        a.playSound(SoundEvents.ALLAY_ITEM_GIVEN, 1.0F, 1.1F);
        a.triggerAnim("movement", "interact2");
        // Return ended and spot cleared before the message and the milestone, so both fire only
        // once.
        end();
        setSpot(null, null);
        ActionBar.say(player, allay, Component.translatable("speech.allayfolks.death_arrived"));
        AllayMilestones.award(player, "guided");
    }

    /** Souls drifting around the allay while it guides. */
    private void tickSoulsAround(ServerLevel level) {
        AbstractModAllay a = allay;
        if (a.tickCount % 6 == 0) {
            double ang = a.getRandom().nextDouble() * Math.PI * 2;
            double rad = 0.35 + a.getRandom().nextDouble() * 0.3;
            level.sendParticles(ParticleTypes.SOUL,
                    a.getX() + Math.cos(ang) * rad,
                    a.getY() + 0.1 + a.getRandom().nextDouble() * 0.5,
                    a.getZ() + Math.sin(ang) * rad,
                    0, 0.0, 0.035, 0.0, 1.0);
        }
        // On average once per 140 ticks, seven seconds.
        if (a.getRandom().nextInt(140) == 0) {
            a.playSound(SoundEvents.SOUL_ESCAPE.value(), 0.5F, 0.7F + a.getRandom().nextFloat() * 0.4F);
        }
        if (a.getRandom().nextInt(220) == 0) {
            a.playSound(SoundEvents.ALLAY_AMBIENT_WITHOUT_ITEM, 0.6F, 0.65F + a.getRandom().nextFloat() * 0.1F);
        }
    }

    void save(CompoundTag tag) {
        // Saved only with both spot and owner. Otherwise nothing is written and the load comes
        // back empty.
        if (deathSpot != null && deathSpotOwner != null) {
            GlobalPos.CODEC.encodeStart(NbtOps.INSTANCE, deathSpot).result()
                    .ifPresent(c -> tag.put("DeathSpot", c));
            tag.store("DeathSpotOwner", UUIDUtil.CODEC, deathSpotOwner);
            tag.putInt("DeathOfferTicks", offerTicks);
        }
        if (guiding) {
            tag.putBoolean("DeathGuiding", true);
            if (!stash.isEmpty()) {
                tag.put("GuideStash", ItemNbt.save(stash, allay.registryAccess()));
            }
        }
    }

    void load(CompoundTag tag) {
        // A missing or unparseable DeathSpot loads as no spot, and setSpot then discards the owner
        // too.
        setSpot(tag.contains("DeathSpot")
                ? GlobalPos.CODEC.parse(NbtOps.INSTANCE, tag.get("DeathSpot")).result().orElse(null)
                : null, tag.read("DeathSpotOwner", UUIDUtil.CODEC).orElse(null));
        // A return in progress survives a reload if the allay still holds the lantern.
        if (deathSpot != null && tag.getBooleanOr("DeathGuiding", false)
                && allay.getItemInHand(InteractionHand.MAIN_HAND).is(Items.SOUL_LANTERN)) {
            this.guiding = true;
            this.guideTicks = 0;
            this.ritualTicks = 0;
            this.offerTicks = 0;
            // 300 ticks, 15 seconds, for the owner to rejoin.
            this.resumeGrace = RESUME_GRACE_TICKS;
            this.stash = tag.contains("GuideStash")
                    ? ItemNbt.parseOptional(allay.registryAccess(), tag.getCompoundOrEmpty("GuideStash"))
                    : ItemStack.EMPTY;
            return;
        } else if (deathSpot != null) {
            // Restore the saved offer window, or start a fresh one.
            offerTicks = tag.getIntOr("DeathOfferTicks", 0) > 0
                    ? tag.getIntOr("DeathOfferTicks", 0) : OFFER_TICKS;
        }
        // Reached only when the return cannot resume. A lantern left in hand is swapped back for
        // the stashed item.
        if (tag.contains("GuideStash") && allay.getItemInHand(InteractionHand.MAIN_HAND).is(Items.SOUL_LANTERN)) {
            allay.setItemInHand(InteractionHand.MAIN_HAND,
                    ItemNbt.parseOptional(allay.registryAccess(), tag.getCompoundOrEmpty("GuideStash")));
        } else if (tag.contains("GuideStash") && allay.level() instanceof ServerLevel serverLevel) {
            // Something else replaced the lantern, so the stashed item is dropped rather than lost.
            ItemStack saved = ItemNbt.parseOptional(allay.registryAccess(), tag.getCompoundOrEmpty("GuideStash"));
            if (!saved.isEmpty()) {
                allay.spawnAtLocation(serverLevel, saved);
            }
        }
    }
}
