package com.renronix.allayfolks.entity.variant;

import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.renronix.allayfolks.dev.EndlessGhost;
import com.renronix.allayfolks.entity.AbstractModAllay;
import com.renronix.allayfolks.entity.AllayAnimController;
import com.renronix.allayfolks.entity.AllayBoons;
import com.renronix.allayfolks.entity.AllaySkill;
import com.renronix.allayfolks.entity.GhostForm;
import com.renronix.allayfolks.entity.SpiritPossession;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.allay.Allay;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/** Spirit allay (ghost form / possession). See GhostForm and SpiritPossession. */
public class SpiritAllay extends AbstractModAllay {

    /** Roam radius (blocks) while ghosting. */
    private static final int ROAM_RADIUS = 10;
    /**
     * Anchor for the ghost-form roam area. It is set when ghost form starts and cleared when it
     * stops. It is not written to NBT.
     */
    private BlockPos roamFrom;

    private static final RawAnimation SPARKLES = RawAnimation.begin().thenLoop("spirit_sparkles");

    /** A stand-in shown only in the photographer's spirit vision, never part of the world's life. */
    public boolean visionOnly;

    /** Full ghost energy pool, in ticks of ghost form. */
    public static final int GHOST_TICKS = 400;
    /** Minimum ghost energy to start a transformation. */
    public static final int TO_START = 100;
    /** Ticks per point of energy regrown while not ghosting — a full refill takes ~60s. */
    static final int REFILL_EVERY = 3;
    /** Energy left at which the player is warned they're fading back to their body. */
    private static final int WARN_AT = 60;
    /** NBT key for accumulated ghost energy. */
    private static final String ENERGY_TAG = "GhostEnergy";

    /**
     * Ranges 0..GHOST_TICKS and starts full. At one point per ghost tick, a full pool is 400
     * ticks, or 20s at 20 ticks per second.
     */
    private int energy = GHOST_TICKS;
    /**
     * -1 means not ghosting. Any value of 0 or more counts the ticks spent in ghost form so far.
     */
    private int ghostTicks = -1;
    private final SpiritPossession possession = new SpiritPossession(this);

    /** What we're possessing: an entity id, or -1 when not. */
    private static final EntityDataAccessor<Integer> DATA_POSSESSED =
            SynchedEntityData.defineId(SpiritAllay.class, EntityDataSerializers.INT);

    public SpiritAllay(EntityType<? extends Allay> type, Level level) { super(type, level); }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder b) {
        super.defineSynchedData(b);
        // -1 is the "not possessing" value that clients read through possessedId().
        b.define(DATA_POSSESSED, -1);
    }

    /** The entity we're embodying, or -1 — synced. */
    public int possessedId() {
        return this.entityData.get(DATA_POSSESSED);
    }

    @Override public String getVariantId() { return "spirit"; }
    // Never tamed by food.
    @Override public boolean tamedByFood() { return false; }

    /** Spirits can never be copied. */
    @Override
    public boolean canBeCopied() { return false; }
    @Override public List<AllayBoons.Boon> getBoons() {
        return List.of(AllayBoons.Boon.GHOST_FORM);
    }

    /** Spirit creature gauge = ghost energy. */
    @Override public AllaySkill getSkill() { return AllaySkill.GHOST_FORM; }

    /** "spirit_alive" skin while ghost form is active: on the client, when the power player
     *  is seen as a ghost; on the server, while this spirit is ghosting. */
    @Override public String getSkinId() {
        boolean alive;
        if (this.level().isClientSide()) {
            Player player = getPowerPlayer();
            // ghostTicks is not synced, so the client cannot use isGhosting(). It reads the power
            // player's ghost state instead.
            alive = player != null && com.renronix.allayfolks.entity.GhostForm.seenAsGhost(player);
        } else {
            alive = this.isGhosting();
        }
        return alive ? "spirit_alive" : super.getSkinId();
    }

    /** Ghost form currently active on the server. */
    public boolean isGhosting() {
        return ghostTicks >= 0;
    }

    /** Server energy pool, 0..GHOST_TICKS (also the creature-bar fill). */
    public int ghostEnergy() {
        return this.energy;
    }

    /** Dev seam: set the pool directly (clamped). */
    public void setGhostEnergyForTests(int value) {
        this.energy = Mth.clamp(value, 0, GHOST_TICKS);
    }

    /** Skill key = start Ghost Form. Server side only. */
    @Override
    public void useSkillKey(Player player) {
        // Only server players proceed; calls from the client do nothing.
        if (!(player instanceof ServerPlayer sp)) return;
        // The gauge is shown before any refusal, so every key press shows the current energy.
        showSkillGauge();
        // A second press while ghosting does not restart the timer or re-anchor the roam area.
        if (this.isGhosting()) return; // already out — energy drains on its own

        // Refuse (never burn energy) while mounted, in a bed, spectating, or already ghost-formed.
        if (player.isPassenger() || player.isSleeping() || player.isSpectator()
                || com.renronix.allayfolks.entity.GhostForm.isGhosting(player)) {
            // Every refusal returns before the energy check, so no energy is spent and no message
            // is shown.
            return;
        }
        // Energy is not spent at start; it drains per tick in tickPower. Starting at 100 or more
        // means the countdown always passes WARN_AT.
        if (this.energy < TO_START) {
            com.renronix.allayfolks.event.ActionBar.say(player, this,
                    Component.translatable("speech.allayfolks.ghost_tired"));
            return;
        }

        // Ghost form transforms in place; the spirit roams within ROAM_RADIUS of here.
        this.ghostTicks = 0;
        // Captured before begin(), so roamsFree() keeps the spirit near where the transformation
        // happened.
        this.roamFrom = this.blockPosition();
        com.renronix.allayfolks.entity.GhostForm.begin(sp);
        // A muffled, low-pitched ambient cue for the transformation.
        this.playSound(SoundEvents.ALLAY_AMBIENT_WITHOUT_ITEM, 0.8f, 0.6f);
    }

    /** A ghosting spirit keeps its power even when the player is far off. */
    @Override
    protected boolean keepsPowerFar() {
        return this.isGhosting();
    }

    /** Possessing or ghosting, the spirit roams; while ghosting it stays around where the ghost started. */
    @Override
    protected boolean roamsFree() {
        if (this.isPossessing()) return true;
        if (!this.isGhosting()) return false;
        // Falls back to the current position when no anchor is recorded, so setHomeTo never gets
        // null.
        if (this.roamFrom == null) this.roamFrom = this.blockPosition();
        this.setHomeTo(this.roamFrom, ROAM_RADIUS);
        return true;
    }

    private void stopGhost(ServerPlayer sp) {
        // Local state is cleared before GhostForm.end, so isGhosting() is already false during
        // anything end() triggers.
        this.ghostTicks = -1;
        this.roamFrom = null;
        com.renronix.allayfolks.entity.GhostForm.end(sp);
        // Re-publish the gauge now, not on the next tick.
        this.showSkillGauge();
    }

    /** True while this spirit is possessing. */
    public boolean isPossessing() { return this.possession.isPossessing(); }

    public SpiritPossession possession() { return this.possession; }

    /** Not pickable while invisible. */
    @Override
    public boolean isPickable() { return super.isPickable() && !this.isInvisible(); }

    /** Ticks possession while not ghosting; while ghosting, drains energy and owns the ghost timer. */
    @Override
    protected void tickPower(Player player) {
        if (!this.isGhosting()) {
            if (this.skillsOn(player) && player.isAlive()) this.possession.tick(player);
            else if (this.isPossessing()) this.possession.end();
            return;
        }
        // Ghosting: unpaired/dead/spectating stops the ghost; spent energy is not refunded.
        if (!(player instanceof ServerPlayer sp)) return;
        // Any stop here keeps the energy already drained.
        if (!this.skillsOn(player) || !player.isAlive() || player.isSpectator()) {
            this.stopGhost(sp);
            return;
        }
        // Passes the count before incrementing, so the first keep() sees 0.
        GhostForm.keep(sp, this.ghostTicks++);
        if (!EndlessGhost.on()) this.energy--;  // dev: infinite energy (test tool)
        // Energy drops by exactly one per tick, so it equals WARN_AT on a single tick and the cue
        // fires once per ghost.
        if (this.energy == WARN_AT) {
            // One cue: you're slipping back into your body soon.
            com.renronix.allayfolks.event.ActionBar.say(player, this,
                    Component.translatable("speech.allayfolks.ghost_fading"));
            this.showSkillGauge();
        }
        if (this.energy <= 0) {
            // Clamps to 0 so the regrow and gauge math never see a negative pool.
            this.energy = 0;
            this.stopGhost(sp);
        }
    }

    /** When the power ends, release possession and ghost form. */
    @Override
    protected void onPowerEnded(Player player) {
        if (this.isPossessing()) this.possession.end();
        if (this.isGhosting()) {
            this.ghostTicks = -1;
            // Ends the player's ghost form only if the player is still in it.
            if (player instanceof ServerPlayer sp && com.renronix.allayfolks.entity.GhostForm.isGhosting(sp)) {
                com.renronix.allayfolks.entity.GhostForm.end(sp);
            }
        }
    }

    @Override
    public void tick() {
        super.tick();
        if (!this.level().isClientSide()) {
            // Stale ghosting (no power player) — never let the timer run bare.
            if (this.isGhosting() && this.getPowerPlayer() == null) {
                // With no power player there is nobody to end ghost form for, so only the local
                // timer is cleared.
                this.ghostTicks = -1;
            }
            if (this.isPossessing() && this.getPowerPlayer() == null) this.possession.end();
            this.possession.tickAlways();
            // Sync the possessed id (only while invisible inside it).
            int possessedNow = (this.possession.possessed() != null && this.isInvisible())
                    ? this.possession.possessed().getId() : -1;
            if (this.entityData.get(DATA_POSSESSED) != possessedNow) {
                this.entityData.set(DATA_POSSESSED, possessedNow);
            }
            // Regrow the energy pool while not ghosting.
            if (!this.isGhosting() && this.energy < GHOST_TICKS && this.tickCount % REFILL_EVERY == 0) {
                this.energy++;
            }
            // Creature gauge: fill = energy; "resting" below TO_START with the seconds until it can start.
            boolean low = !this.isGhosting() && this.energy < TO_START;
            this.setSkillGauge(this.energy / (float) GHOST_TICKS, low,
                    low ? (((TO_START - this.energy) * REFILL_EVERY + 19) / 20) : 0);
            // While ghosting, the gauge is re-shown every tick so the draining bar stays visible.
            if (this.isGhosting()) this.showSkillGauge();
        }
    }

    @Override
    public void saveAllay(CompoundTag nbt) {
        super.saveAllay(nbt);
        nbt.putInt(ENERGY_TAG, this.energy);
        this.possession.save(nbt);
    }

    @Override
    public void loadAllay(CompoundTag nbt) {
        super.loadAllay(nbt);
        // A missing tag means a full pool. Stored values are clamped into 0..GHOST_TICKS.
        this.energy = nbt.contains(ENERGY_TAG) ? Mth.clamp(nbt.getIntOr(ENERGY_TAG, 0), 0, GHOST_TICKS) : GHOST_TICKS;
        this.possession.load(nbt);
        // The possessed id is synced only while invisible, so after loading it reads -1 until
        // invisibility is set again.
        this.setInvisible(false); // safety: never load persistently invisible
    }

    @Override
    protected void addVariantAnimations(AnimationController<AbstractModAllay> movement) {
        movement.triggerableAnim("chill_blow", RawAnimation.begin().thenPlay("chill_blow"));
        movement.triggerableAnim("possess_dive", RawAnimation.begin().thenPlay("possess_dive"));
        movement.triggerableAnim("possess_out", RawAnimation.begin().thenPlay("possess_out"));
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        super.registerControllers(controllers);
        controllers.add(new AllayAnimController("sparkles", 0, state -> state.setAndContinue(SPARKLES)));
    }
}
