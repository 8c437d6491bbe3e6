package com.renronix.allayfolks.entity;

import com.renronix.allayfolks.colony.AllayUnlocks;
import com.renronix.allayfolks.dev.NoCostumes;
import com.renronix.allayfolks.entity.job.AllayJob;
import com.renronix.allayfolks.entity.job.ChefJob;

import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;

/**
 * The allay's appearance: the outfit ({@code AbstractModAllay.getOutfit()}), the chosen look, the costume
 * and the change-of-clothes spin.
 */
public final class AllayOutfit {

    private static final int SPIN_TICKS = 35;
    private static final int SWAP_TICKS = 14;

    private final AbstractModAllay allay;
    private int changeTicks;
    private Boolean pendingCostume;

    AllayOutfit(AbstractModAllay allay) {
        this.allay = allay;
    }

    // ==================== The look ====================

    /** The chosen look. Job, plain and match need no unlock. */
    public static final int LOOK_JOB = 0;
    public static final int LOOK_PLAIN = -1;
    public static final int LOOK_MATCH = -2;
    /** Fine looks - 100 + the outfit id they wear. */
    public static final int LOOK_FARMER_FINE = 117;
    public static final int LOOK_MINER_FINE = 118;
    public static final int LOOK_LUMBERJACK_FINE = 119;
    public static final int LOOK_FISHER_FINE = 120;
    public static final int LOOK_RANCHER_FINE = 121;
    public static final int LOOK_SMELTER_FINE = 122;
    public static final int LOOK_CARRIER_FINE = 123;
    public static final int LOOK_PORTER_FINE = 124;
    public static final int LOOK_COLLECTOR_FINE = 125;
    public static final int LOOK_GARDENER_FINE = 126;
    public static final int LOOK_CHEF_FINE = 127;
    public static final int LOOK_REPAIRER_FINE = 128;
    public static final int LOOK_CARTOGRAPHER_FINE = 129;
    public static final int LOOK_SHEPHERD_FINE = 130;
    public static final int LOOK_BEEKEEPER_FINE = 131;
    public static final int LOOK_BUILDER_FINE = 139;
    public static final int LOOK_ONESIE_CAT = 132;
    public static final int LOOK_ONESIE_WOLF = 133;
    public static final int LOOK_ONESIE_FOX = 134;
    public static final int LOOK_ONESIE_RABBIT = 135;
    public static final int LOOK_ONESIE_SHEEP = 136;
    public static final int LOOK_ONESIE_PIG = 137;
    public static final int LOOK_TUDOR_GHOST = 140;

    /** One pickable look: its value, name key, the unlock goal (if any) and the outfit it wears. */
    public record Look(int value, String nameKey, @Nullable AllayUnlocks.Goal goal, int outfit) {
        public Look(int value, String nameKey) {
            this(value, nameKey, null, 0);
        }
    }

    /**
     * Fine look values are 100 + outfit, e.g. 117 wears 17 and 140 wears 40. Every outfit named
     * here needs an entry in FINE_FILES. Job outfits use 1-16 and 38, the guide uses 4, and fine
     * ones use 17-37, 39 and 40, so the ranges must not overlap.
     */
    public static final List<Look> LOOKS = List.of(
            new Look(LOOK_JOB, "look.allayfolks.job"),
            new Look(LOOK_PLAIN, "look.allayfolks.plain"),
            new Look(LOOK_MATCH, "look.allayfolks.match"),
            new Look(LOOK_FARMER_FINE, "look.allayfolks.farmer_fine", AllayUnlocks.FARMER_FINE, 17),
            new Look(LOOK_MINER_FINE, "look.allayfolks.miner_fine", AllayUnlocks.MINER_FINE, 18),
            new Look(LOOK_LUMBERJACK_FINE, "look.allayfolks.lumberjack_fine", AllayUnlocks.LUMBERJACK_FINE, 19),
            new Look(LOOK_FISHER_FINE, "look.allayfolks.fisher_fine", AllayUnlocks.FISHER_FINE, 20),
            new Look(LOOK_RANCHER_FINE, "look.allayfolks.rancher_fine", AllayUnlocks.RANCHER_FINE, 21),
            new Look(LOOK_SMELTER_FINE, "look.allayfolks.smelter_fine", AllayUnlocks.SMELTER_FINE, 22),
            new Look(LOOK_CARRIER_FINE, "look.allayfolks.carrier_fine", AllayUnlocks.CARRIER_FINE, 23),
            new Look(LOOK_PORTER_FINE, "look.allayfolks.porter_fine", AllayUnlocks.PORTER_FINE, 24),
            new Look(LOOK_COLLECTOR_FINE, "look.allayfolks.collector_fine", AllayUnlocks.COLLECTOR_FINE, 25),
            new Look(LOOK_GARDENER_FINE, "look.allayfolks.gardener_fine", AllayUnlocks.GARDENER_FINE, 26),
            new Look(LOOK_CHEF_FINE, "look.allayfolks.chef_fine", AllayUnlocks.CHEF_FINE, 27),
            new Look(LOOK_REPAIRER_FINE, "look.allayfolks.repairer_fine", AllayUnlocks.REPAIRER_FINE, 28),
            new Look(LOOK_CARTOGRAPHER_FINE, "look.allayfolks.cartographer_fine", AllayUnlocks.CARTOGRAPHER_FINE, 29),
            new Look(LOOK_SHEPHERD_FINE, "look.allayfolks.shepherd_fine", AllayUnlocks.SHEPHERD_FINE, 30),
            new Look(LOOK_BEEKEEPER_FINE, "look.allayfolks.beekeeper_fine", AllayUnlocks.BEEKEEPER_FINE, 31),
            new Look(LOOK_BUILDER_FINE, "look.allayfolks.builder_fine", AllayUnlocks.BUILDER_FINE, 39),
            new Look(LOOK_ONESIE_CAT, "look.allayfolks.onesie_cat", AllayUnlocks.ONESIE_CAT, 32),
            new Look(LOOK_ONESIE_WOLF, "look.allayfolks.onesie_wolf", AllayUnlocks.ONESIE_WOLF, 33),
            new Look(LOOK_ONESIE_FOX, "look.allayfolks.onesie_fox", AllayUnlocks.ONESIE_FOX, 34),
            new Look(LOOK_ONESIE_RABBIT, "look.allayfolks.onesie_rabbit", AllayUnlocks.ONESIE_RABBIT, 35),
            new Look(LOOK_ONESIE_SHEEP, "look.allayfolks.onesie_sheep", AllayUnlocks.ONESIE_SHEEP, 36),
            new Look(LOOK_ONESIE_PIG, "look.allayfolks.onesie_pig", AllayUnlocks.ONESIE_PIG, 37),
            new Look(LOOK_TUDOR_GHOST, "look.allayfolks.tudor_ghost", AllayUnlocks.TUDOR_GHOST, 40));

    /** The looks currently offered by the picker - the chef look only exists when chefs exist. */
    public static List<Look> shown() {
        if (ChefJob.available()) return LOOKS;
        // Only the picker list is filtered. look() still finds the chef look, so a saved chef look
        // keeps working.
        return LOOKS.stream().filter(l -> l.value() != LOOK_CHEF_FINE).toList();
    }

    /** The look carrying {@code value}, or null when it is not a known one. */
    @Nullable
    public static Look look(int value) {
        // Linear scan in LOOKS order. Values are unique, so the first match is the only one.
        for (Look look : LOOKS)
            if (look.value() == value) return look;
        return null;
    }

    public static boolean isLook(int value) {
        return look(value) != null;
    }

    /** Whether the owner has unlocked this look; known looks without a goal always are. */
    public static boolean unlocked(AbstractModAllay allay, int value) {
        Look look = look(value);
        // Unknown values give false. Known looks without a goal give true.
        if (look == null || look.goal() == null) return look != null;
        // False whenever there is no owner or no server, even if the goal is met.
        return allay.getOwnerId() != null && allay.level().getServer() != null
                && AllayUnlocks.get(allay.level().getServer()).isUnlocked(allay.getOwnerId(), look.goal());
    }

    /** File name per fine outfit. */
    public static final Map<Integer, String> FINE_FILES = Map.ofEntries(
            Map.entry(17, "farmer_fine"),
            Map.entry(18, "miner_fine"),
            Map.entry(19, "lumberjack_fine"),
            Map.entry(20, "fisher_fine"),
            Map.entry(21, "rancher_fine"),
            Map.entry(22, "smelter_fine"),
            Map.entry(23, "carrier_fine"),
            Map.entry(24, "porter_fine"),
            Map.entry(25, "collector_fine"),
            Map.entry(26, "gardener_fine"),
            Map.entry(27, "chef_fine"),
            Map.entry(28, "repairer_fine"),
            Map.entry(29, "cartographer_fine"),
            Map.entry(30, "shepherd_fine"),
            Map.entry(31, "beekeeper_fine"),
            Map.entry(39, "builder_fine"),
            Map.entry(32, "onesie_cat"),
            Map.entry(33, "onesie_wolf"),
            Map.entry(34, "onesie_fox"),
            Map.entry(35, "onesie_rabbit"),
            Map.entry(36, "onesie_sheep"),
            Map.entry(37, "onesie_pig"),
            Map.entry(40, "tudor_ghost"));

    // ============================================================
    //  Outfit logic
    // ============================================================

    /**
     * The outfit this allay should be wearing right now. A guide wears outfit 4; untamed allays wear
     * none; an unlocked look wins, otherwise the job decides, unless the look is plain or match or it
     * is a day off.
     */
    int forJob() {
        AbstractModAllay self = allay;
        // Guiding is checked before taming, so a guide wears outfit 4 whatever its look.
        if (self.isGuiding()) return 4;
        if (!self.isTame()) return 0;
        // An unlocked look wins; a locked one falls back to the job outfit, plain and match wear none.
        Look picked = look(self.getLook());
        // A look with a goal wears its outfit only once unlocked. A locked one falls through to
        // the job rules, day off included.
        if (picked != null && picked.goal() != null) {
            if (unlocked(self, picked.value())) return picked.outfit();
        } else if (self.getLook() != 0) {
            return 0;
        }
        // a day off means plain clothes too, whatever their trade
        if (self.isOnDayOff()) return 0;
        AllayJob job = self.currentJob();
        return job == null ? 0 : outfitOf(job.id());
    }

    /** The outfit a job's gear reads as; 0 without a job or for an unknown one. */
    public static int outfitOf(@Nullable String jobId) {
        if (jobId == null) return 0;
        // Unknown ids give 0, the same as no job. The builder's job outfit is 38, while its fine
        // look wears 39.
        return switch (jobId) {
            case "builder"      -> 38;
            case "farmer"       -> 1;
            case "lumberjack"   -> 2;
            case "fisher"       -> 3;
            case "shepherd"     -> 6;
            case "gardener"     -> 5;
            case "chef"         -> 7;
            case "miner"        -> 8;
            case "repairer"     -> 9;
            case "cartographer" -> 10;
            case "rancher"      -> 11;
            case "beekeeper"    -> 12;
            case "carrier"      -> 13;
            case "collector"    -> 14;
            case "porter"       -> 15;
            case "smelter"      -> 16;
            default             -> 0;
        };
    }

    /** Per-tick outfit upkeep: costume sounds, the clothing spin and getting out of sleepwear. */
    void tick() {
        AbstractModAllay self = allay;
        tickCostumeSound();
        // Bedtime returns before the spin, so a running spin stays frozen until bedtime ends.
        // Costume voices still play.
        if (self.isBedtime()) return;

        // the spin; partway through it the clothes actually change
        if (changeTicks > 0) {
            // Counts down from SPIN_TICKS, and the clothes change once, when it reaches 35 - 14 =
            // 21, the 14th tick of the spin. The other 21 ticks only play out the animation.
            if (--changeTicks == SPIN_TICKS - SWAP_TICKS) {
                if (pendingCostume != null) {
                    self.setCostumePumpkin(pendingCostume);
                    pendingCostume = null;
                }
                // The outfit is worked out again at the swap, not when the spin starts, so a look
                // or job change made during the spin still lands.
                self.setOutfit(forJob());
                // Same rule as outOfBed below. At home at night the allay keeps its sleepwear
                // through the swap.
                if (outWithPlayer() || !AbstractModAllay.isNightTime(self.level()))
                    self.setSleepwear(false);
                // a puff of smoke at the swap
                if (self.level() instanceof ServerLevel serverLevel) {
                    // Half the bounding box height puts the effects at the body's centre, not at
                    // its feet.
                    double centerY = self.getY() + self.getBbHeight() * 0.5;
                    serverLevel.sendParticles(ParticleTypes.POOF, self.getX(), centerY, self.getZ(),
                            8, 0.18, 0.2, 0.18, 0.015);
                    serverLevel.sendParticles(ParticleTypes.WAX_OFF, self.getX(), centerY, self.getZ(),
                            5, 0.3, 0.3, 0.3, 0.5);
                }
                self.playSound(SoundEvents.ARMOR_EQUIP_LEATHER.value(), 0.6F, 1.3F);
            }
            // The whole spin returns here, so the outfit check below cannot start a second spin
            // until changeTicks reaches 0.
            return;
        }

        // at home, morning coffee and night-time sleepwear keep the current clothes
        if (!outWithPlayer() && (self.isHavingMorningCoffee() || (self.isInSleepwear() && AbstractModAllay.isNightTime(self.level()))))
            return;
        // Leaving sleepwear starts a spin even when the outfit id is already right, because only
        // the swap clears sleepwear.
        boolean outOfBed = self.isInSleepwear() && (outWithPlayer() || !AbstractModAllay.isNightTime(self.level()));
        if (forJob() != self.getOutfit() || outOfBed) {
            self.triggerAnim("movement", "interact3");
            changeTicks = SPIN_TICKS;
        }
    }

    /** While true, nightmode doesn't apply. */
    private boolean outWithPlayer() {
        AbstractModAllay self = allay;
        return self.isGuiding() || self.isPerched() || self.isCarryingForOwner()
                || (self.isTame() && !self.isOrderedToStay());
    }

    // ============================================================
    //  Cosplay
    //
    //  A costumed allay now and then speaks in the voice of what it dresses as.
    // ============================================================

    /** Costume voices by variant; the sculk variant uses the allay's own sound. */
    private static final Map<String, Supplier<SoundEvent>> COSTUME_SOUNDS = Map.ofEntries(
            Map.entry("spirit", (Supplier<SoundEvent>) () -> SoundEvents.VEX_AMBIENT),
            Map.entry("basic", (Supplier<SoundEvent>) () -> SoundEvents.WITCH_AMBIENT),
            Map.entry("axolotl", (Supplier<SoundEvent>) () -> SoundEvents.WITCH_CELEBRATE),
            Map.entry("mushroom", (Supplier<SoundEvent>) () -> SoundEvents.ZOMBIE_VILLAGER_AMBIENT),
            Map.entry("sculk", (Supplier<SoundEvent>) () -> SoundEvents.ALLAY_AMBIENT_WITHOUT_ITEM),
            Map.entry("slime", (Supplier<SoundEvent>) () -> SoundEvents.ZOMBIE_AMBIENT),
            Map.entry("undead", (Supplier<SoundEvent>) () -> SoundEvents.HUSK_AMBIENT),
            Map.entry("bee", (Supplier<SoundEvent>) () -> SoundEvents.SPIDER_AMBIENT),
            Map.entry("blaze", (Supplier<SoundEvent>) () -> SoundEvents.SILVERFISH_AMBIENT),
            Map.entry("ender", (Supplier<SoundEvent>) () -> SoundEvents.BAT_AMBIENT),
            Map.entry("golem", (Supplier<SoundEvent>) () -> SoundEvents.SNOW_GOLEM_AMBIENT));

    /** One in this many ticks a costume voice plays. */
    private static final int COSTUME_SOUND_CHANCE = 6000;

    private void tickCostumeSound() {
        AbstractModAllay self = allay;
        // Traders have no costume voice. Otherwise a voice plays on average once in 6000 ticks,
        // about five minutes at 20 ticks a second.
        if (!self.wearsCostume() || self.isTrader()
                || self.getRandom().nextInt(COSTUME_SOUND_CHANCE) != 0)
            return;
        Supplier<SoundEvent> sound = COSTUME_SOUNDS.get(self.getVariantId());
        // A variant with no entry stays silent.
        if (sound == null) return;
        // borrowed voices play quieter and higher; the allay's own near normal pitch
        boolean own = sound.get() == SoundEvents.ALLAY_AMBIENT_WITHOUT_ITEM;
        self.playSound(sound.get(), own ? 0.9F : 0.7F,
                own ? 0.95F + self.getRandom().nextFloat() * 0.1F
                        : 1.6F + self.getRandom().nextFloat() * 0.3F);
    }

    // ============================================================
    //  Change of clothes
    //
    //  The costume change rides the same spin as the outfit swap, and the pumpkin changes
    //  together with the clothes, never a tick early.
    // ============================================================

    /** The pumpkin the allay will have once the spin has landed. */
    boolean willHaveCostumePumpkin() {
        // A queued change wins, so callers see the pumpkin state the spin will land on.
        return pendingCostume != null ? pendingCostume : allay.hasCostumePumpkin();
    }

    /** Switch the costume: queue it and start the spin. */
    void changeCostume(boolean pumpkin) {
        // Calling again mid-spin overwrites the queued value and restarts the spin. The swap then
        // comes 14 ticks later, even if the first swap had already passed.
        pendingCostume = pumpkin;
        allay.triggerAnim("movement", "interact3");
        changeTicks = SPIN_TICKS;
    }

    // ============================================================
    //  Garments
    // ============================================================

    /**
     * Traders always wear their costume; others with a costume pumpkin (unless costumes are off) or at
     * Halloween, but never in sleepwear or the death robe.
     */
    boolean wearsCostume() {
        AbstractModAllay self = allay;
        if (self.isTrader()) return true;
        // Halloween puts on costumes even when NoCostumes is off. Traders skip the sleepwear and
        // death robe checks.
        return ((self.hasCostumePumpkin() && !NoCostumes.off()) || AbstractModAllay.isHalloween())
                && !self.isInSleepwear() && !self.wearsDeathRobe();
    }

    /** Sleepwear on, outfit off, any spin cancelled. */
    void putToBed() {
        allay.setSleepwear(true);
        allay.setOutfit(AbstractModAllay.OUTFIT_NONE);
        // Only the spin is cancelled. A queued costume stays in pendingCostume and is applied at
        // the next swap.
        changeTicks = 0;
    }

    // ============================================================
    //  Layers
    //
    //  What is worn is decided here, once - the model renders the plan: death robe before
    //  pajamas before costume before any chestplate.
    // ============================================================

    /** Which body garment is worn. */
    public enum Body { DEATH_ROBE, PAJAMAS, COSTUME, CHESTPLATE, WORK_CLOTHES, NONE }

    /** Which head garment is worn. */
    public enum Head { HELMET, HOOD, NIGHTCAP, COSTUME, JOB_HAT, NONE }

    /** The body garment to draw. */
    Body body() {
        AbstractModAllay self = allay;
        // The order is the layer priority: death robe, pajamas, costume, chestplate, work clothes.
        if (self.wearsDeathRobe()) return Body.DEATH_ROBE;
        // Sleepwear without pajamas falls through. wearsCostume is false in sleepwear and work
        // clothes are barred, so only a chestplate or nothing is drawn.
        if (self.isInSleepwear() && self.wearsPajamas()) return Body.PAJAMAS;
        if (wearsCostume()) return Body.COSTUME;
        if (!self.shownChestplate().isEmpty()) return Body.CHESTPLATE;
        return self.getOutfit() != 0 && !self.isInSleepwear() ? Body.WORK_CLOTHES : Body.NONE;
    }

    /** The head garment to draw. */
    Head head() {
        AbstractModAllay self = allay;
        // Unlike the body, a shown helmet beats even the death robe's hood.
        if (!self.shownHelmet().isEmpty()) return Head.HELMET;
        if (self.wearsDeathRobe()) return Head.HOOD;
        // Sleepwear gives the nightcap whether or not pajamas are worn.
        if (self.isInSleepwear()) return Head.NIGHTCAP;
        if (wearsCostume()) return Head.COSTUME;
        return self.getOutfit() != AbstractModAllay.OUTFIT_NONE ? Head.JOB_HAT : Head.NONE;
    }

    /** Whether the outfit slot holds this outfit. */
    private boolean job(int outfit) {
        return allay.getOutfit() == outfit;
    }

    /** The outfit's hat, only when the job hat is the head garment drawn. */
    private boolean jobHat(int outfit) {
        // Hat and clothes are decided apart, so a helmet hides the job hat while the work clothes
        // still show.
        return job(outfit) && head() == Head.JOB_HAT;
    }

    /** The outfit's clothes, only when work clothes are the body garment drawn. */
    private boolean workClothes(int outfit) {
        return job(outfit) && body() == Body.WORK_CLOTHES;
    }

    /** Farmer and gardener wear the same hat. */
    boolean wearsFarmerHat() {
        // Outfit 1 is the farmer and 5 the gardener.
        return jobHat(AbstractModAllay.OUTFIT_FARMER) || jobHat(AbstractModAllay.OUTFIT_GARDENER);
    }

    /** The lumberjack's trapper hat. */
    boolean wearsTrapperHat() {
        return jobHat(AbstractModAllay.OUTFIT_LUMBERJACK);
    }

    /** The fisher's hat. */
    boolean wearsFisherHat() {
        return jobHat(AbstractModAllay.OUTFIT_FISHER);
    }

    /** The fisher's vest. */
    boolean wearsFishingVest() {
        return workClothes(AbstractModAllay.OUTFIT_FISHER);
    }

    /** The chef's hat. */
    boolean wearsChefHat() {
        return jobHat(AbstractModAllay.OUTFIT_CHEF);
    }

    /** The chef's apron. */
    boolean wearsChefApron() {
        return workClothes(AbstractModAllay.OUTFIT_CHEF);
    }

    /** The shepherd's hat. */
    boolean wearsShepherdHat() {
        return jobHat(AbstractModAllay.OUTFIT_SHEPHERD);
    }

    /** The shepherd's dress. */
    boolean wearsShepherdDress() {
        return workClothes(AbstractModAllay.OUTFIT_SHEPHERD);
    }

    /** The miner's outfit. */
    boolean wearsMinerOutfit() {
        return workClothes(AbstractModAllay.OUTFIT_MINER);
    }

    /** The repairer's smith outfit. */
    boolean wearsSmithOutfit() {
        return workClothes(9);
    }

    /** The cartographer's outfit. */
    boolean wearsCartographerOutfit() {
        return workClothes(10);
    }

    /** The rancher's outfit. */
    boolean wearsRancherOutfit() {
        return workClothes(11);
    }

    /** The farmer's outfit. */
    boolean wearsFarmerOutfit() {
        return workClothes(AbstractModAllay.OUTFIT_FARMER);
    }

    /** The beekeeper's outfit. */
    boolean wearsBeekeeperOutfit() {
        return workClothes(12);
    }

    /** The carrier's outfit. */
    boolean wearsCarrierOutfit() {
        return workClothes(13);
    }

    /** The collector's outfit. */
    boolean wearsCollectorOutfit() {
        return workClothes(14);
    }

    /** The porter's outfit. */
    boolean wearsPorterOutfit() {
        return workClothes(15);
    }

    boolean wearsBuilderOutfit() {
        return workClothes(38);
    }

    boolean wearsSmelterOutfit() {
        return workClothes(16);
    }

    /** The gardener's outfit. */
    boolean wearsGardenerOutfit() {
        return workClothes(AbstractModAllay.OUTFIT_GARDENER);
    }

    /** The lumberjack's flannel shirt. */
    boolean wearsFlannel() {
        return workClothes(AbstractModAllay.OUTFIT_LUMBERJACK);
    }
}
