package com.renronix.allayfolks.entity;

import com.renronix.allayfolks.event.ActionBar;
import com.renronix.allayfolks.registry.ModTags;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ItemParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.memory.WalkTarget;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackTemplate;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.Vec3;

/**
 * Feeding, taming, tempting and patting logic of an Allay.
 */
final class AllayFeeding {
    /** HP restored per favourite food fed. */
    private static final float HEAL_PER_FAVORITE_FOOD = 2.0f;
    /** Each feed of a food-tamed Allay tames it with a one-in-this chance... */
    private static final int TAME_CHANCE_ONE_IN = 3;
    /** ...and this many feeds since the last taming tame it for sure. */
    private static final int TAME_GUARANTEED_BY = 3;
    /** How long an Allay stays with the Player who last hand-fed it. */
    private static final int FED_ATTENTION_TICKS = 200;
    /**
     * Ticks an unsynced feed chews for. Chewing sounds play only while eatingTicks is at most
     * this, so the synced lead-in above it stays silent.
     */
    private static final int EAT_TICKS = 40;
    /** Ticks between eat sounds and particles. */
    private static final int EAT_SOUND_INTERVAL_TICKS = 4;
    /** How far an Allay can be tempted from, and how far once caught on to it. */
    private static final double TEMPT_RANGE = 10.0;
    /**
     * Once an Allay is tempted, it keeps following out to this range, which is wider than
     * TEMPT_RANGE. A Player must come within 10 to catch its eye but can then back off to 24.
     */
    private static final double TEMPT_KEEP_RANGE = 24.0;
    /** Distance at which the Allay stops approaching the Player. */
    private static final double TEMPT_STOP_DISTANCE = 2.5;
    /**
     * Speed modifier given to the WalkTarget toward the tempting Player.
     */
    private static final float TEMPT_SPEED = 1.25f;
    /**
     * Ticks between scans for a new tempter while none is held, to keep nearest-player searches
     * rare.
     */
    private static final int TEMPT_SCAN_INTERVAL_TICKS = 10;
    /**
     * Ticks an unsynced pat holds the Allay still.
     */
    private static final int PAT_PAUSE_TICKS = 30;
    /** Ticks of a pat that must pass before a re-pat is allowed. */
    private static final int PAT_COOLDOWN_TICKS = 10;
    /** Pat pause synced to the arm swing. */
    private static final int SYNCED_PAT_TICKS = 53;
    /** Lead-in before the first bite sound when the feed is synced to the arm animation. */
    private static final int SYNCED_EAT_DELAY_TICKS = 12;

    /** Custom data key for the bites taken off sliced food. */
    static final String BITES_TAG = "allayfolks_bites";

    private final AbstractModAllay allay;
    /** Ticks of eating left; the food sits in the Entity's mouth until this runs out. */
    private int eatingTicks;
    /** Feeds since the last taming; see {@link #feed}. */
    private int feedsWithoutTaming;
    /** Ticks left with the attention window on {@link #temptingPlayer}; see {@link #feed}. */
    private int fedAttentionTicks;
    /** Player tempting or recently fed by, or null. */
    @Nullable
    private Player temptingPlayer;
    /**
     * Ticks left of the current pat hold; 0 when not being patted.
     */
    private int patTicks;
    /** Whether the current pat is synced to the petter's arm animation. */
    private boolean syncedPat;
    /** Who patted last, to look at them. */
    @Nullable
    private UUID pattedBy;

    AllayFeeding(AbstractModAllay allay) {
        this.allay = allay;
    }

    /**
     * Feeds one of {@code food} to the Allay: it eats it, heals, and may get tamed.
     * The eating itself plays out in {@link #tickEating}.
     */
    InteractionResult feed(Player player, ItemStack food) {
        // The client only reports success; all state changes and the food use happen on the
        // server.
        if (allay.level().isClientSide()) {
            return InteractionResult.SUCCESS;
        }
        // Before taming, only a trusted Player may feed.
        if (!allay.isTame() && !allay.shyness.trusts(player)) {
            ActionBar.say(player, allay, Component.translatable("speech.allayfolks.too_shy"));
            return InteractionResult.CONSUME;
        }
        boolean synced = ArmMoves.synced(player);
        ArmMoves.play(player, allay, ArmMoves.FEED, food);
        // The mouth item is copied before consume shrinks the stack, so feeding the last item
        // still leaves one to show.
        allay.setEatingItem(food.copyWithCount(1));
        allay.onFedFavoriteFood(food);
        // For example, 40 ticks unsynced, or 52 synced, of which the first 12 are silent.
        eatingTicks = EAT_TICKS + (synced ? SYNCED_EAT_DELAY_TICKS : 0);
        food.consume(1, player);
        allay.heal(HEAL_PER_FAVORITE_FOOD);
        allay.face.fed();
        allay.triggerAnim("movement", synced ? "arm_feed" : "eat");
        // Stay with the Player who fed it.
        temptingPlayer = player;
        fedAttentionTicks = FED_ATTENTION_TICKS;
        // Feeding earns trust.
        allay.trustPlayer(player);
        if (allay.isTame()) {
            allay.level().broadcastEntityEvent(allay, (byte) 7);
        } else if (!allay.tamedByFood()) {
            // Feeding doesn't tame this kind of Allay: the offering heals but otherwise nothing happens.
            allay.level().broadcastEntityEvent(allay, (byte) 6);
        } else if (++feedsWithoutTaming < TAME_GUARANTEED_BY && allay.getRandom().nextInt(TAME_CHANCE_ONE_IN) != 0) {
            allay.level().broadcastEntityEvent(allay, (byte) 6);
        } else {
            feedsWithoutTaming = 0;
            ActionBar.say(player, allay, Component.translatable("speech.allayfolks.tamed"));
            allay.tameBy(player);
            allay.playSound(SoundEvents.ALLAY_ITEM_GIVEN, 1.0f, 1.3f);
            allay.level().broadcastEntityEvent(allay, (byte) 7);
        }
        return InteractionResult.CONSUME;
    }

    /**
     * Eating particles on the client; chewing sounds and the end of eating on the server.
     */
    void tickEating() {
        ItemStack food = allay.getEatingItem();
        if (food.isEmpty()) {
            return;
        }
        if (allay.level().isClientSide()) {
            // Only the server sets eatingTicks, so the client paces particles by tickCount and
            // stops once the eating item is empty.
            if (allay.tickCount % EAT_SOUND_INTERVAL_TICKS != 0) {
                return;
            }
            // Particles come from a fixed point in front of the face.
            Vec3 mouth = allay.getEyePosition().add(allay.getLookAngle().scale(0.2))
                    .add(ArmMoves.pictureShift.apply(allay, false));
            for (int n = 0; n < 2; n++) {
                allay.level().addParticle(new ItemParticleOption(ParticleTypes.ITEM, ItemStackTemplate.fromNonEmptyStack(food)),
                        mouth.x, mouth.y - 0.1, mouth.z,
                        (allay.getRandom().nextDouble() - 0.5) * 0.08, 0.05, (allay.getRandom().nextDouble() - 0.5) * 0.08);
            }
        } else {
            // Every 4th tick once the synced lead-in is over.
            if (eatingTicks <= EAT_TICKS && eatingTicks % EAT_SOUND_INTERVAL_TICKS == 0) {
                allay.playSound(SoundEvents.GENERIC_EAT.value(), 0.5F + 0.2F * allay.getRandom().nextFloat(),
                        1.4F + (allay.getRandom().nextFloat() - allay.getRandom().nextFloat()) * 0.2F);
            }
            // Counted down before the test, so 40 ticks clear the mouth on the 40th server tick.
            if (--eatingTicks <= 0) {
                allay.setEatingItem(ItemStack.EMPTY);
            }
        }
    }

    /**
     * Keeps the tempting Player while they still tempt it (or the feeding attention lasts),
     * otherwise looks for a new one every {@link #TEMPT_SCAN_INTERVAL_TICKS}, and comes
     * for them. Returns whether a Player is tempting the Allay.
     */
    boolean tickTempted() {
        // The attention window runs down on every call, whether or not the feeder is still around.
        if (fedAttentionTicks > 0) {
            fedAttentionTicks--;
        }
        Player player = temptingPlayer;
        // The current Player is kept if they still hold a tempting item and may tempt it, or if
        // the feeding window is still open. The window keeps them even empty-handed. Either way
        // they must be in the same level and within 24 blocks.
        boolean mayContinue = player != null && player.isAlive() && !player.isRemoved() && !player.isSpectator()
                && (holdsTemptingItem(player) && mayBeTemptedBy(player) || fedAttentionTicks > 0)
                && player.level() == allay.level() && allay.distanceToSqr(player) <= TEMPT_KEEP_RANGE * TEMPT_KEEP_RANGE;
        // Losing the current Player triggers an immediate rescan. Otherwise the scan runs only
        // every 10 ticks.
        if (!mayContinue && (player != null || allay.tickCount % TEMPT_SCAN_INTERVAL_TICKS == 0)) {
            // A new tempter must hold a tempting item; the feeding window only ever covers the
            // Player who fed it.
            player = allay.level().getNearestPlayer(allay.getX(), allay.getY(), allay.getZ(), TEMPT_RANGE,
                    candidate -> candidate instanceof Player p && !p.isSpectator() && holdsTemptingItem(p) && mayBeTemptedBy(p));
        }
        temptingPlayer = player;
        if (player == null) {
            allay.setReaching(false);
            return false;
        }
        // Being tempted drops any home the Allay had.
        allay.clearHome();
        comeFor(player);
        return true;
    }

    /**
     * Reaches for a tempting item, looks at the Player and flies over, stopping
     * {@link #TEMPT_STOP_DISTANCE} short of them.
     */
    void comeFor(Player player) {
        // It only reaches out with empty hands and nothing in its mouth.
        allay.setReaching(holdsTemptingItem(player) && !allay.hasItemInHand() && allay.getEatingItem().isEmpty());
        allay.getLookControl().setLookAt(player, 30.0F, 30.0F);
        // Squared distances: within 2.5 blocks (6.25 squared) it stops and hovers.
        if (allay.distanceToSqr(player) > TEMPT_STOP_DISTANCE * TEMPT_STOP_DISTANCE) {
            allay.getBrain().setMemory(MemoryModuleType.WALK_TARGET,
                    new WalkTarget(player, TEMPT_SPEED, 2));
        } else {
            allay.getNavigation().stop();
            allay.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
        }
    }

    /** Tame, only its owner draws an Allay in; before taming, anyone it trusts does. */
    private boolean mayBeTemptedBy(Player player) {
        return allay.isTame() ? allay.isOwnedBy(player) : allay.shyness.trusts(player);
    }

    /** A {@link #tickTempted} player, or null. */
    @Nullable
    Player getTemptingPlayer() {
        return temptingPlayer;
    }

    /** Forgets the tempting Player. */
    void stopTempting() {
        temptingPlayer = null;
    }

    /** Favourite food either hand. */
    boolean holdsFavoriteFood(Player player) {
        return allay.isFavoriteFood(player.getMainHandItem()) || allay.isFavoriteFood(player.getOffhandItem());
    }

    /** Whether either hand holds an item that tempts the Allay. */
    boolean holdsTemptingItem(Player player) {
        return allay.isTemptedBy(player.getMainHandItem()) || allay.isTemptedBy(player.getOffhandItem());
    }

    /** Whether either hand holds an item the Allay can't resist. */
    boolean holdsIrresistibleItem(Player player) {
        return allay.isIrresistible(player.getMainHandItem()) || allay.isIrresistible(player.getOffhandItem());
    }

    /**
     * Slices in sliced food: for a block with a "bites" property, its highest value plus one;
     * 7 for an item in {@link ModTags.Items#ALLAY_SLICED_FOODS}; otherwise 0.
     */
    private static int slicesOf(ItemStack stack) {
        if (stack.getItem() instanceof BlockItem block) {
            for (var property : block.getBlock().defaultBlockState().getProperties()) {
                if (property instanceof IntegerProperty numeric && numeric.getName().equals("bites")) {
                    // For example, a "bites" property with values 0 to 6 gives 7 slices.
                    return numeric.getPossibleValues().stream().max(Integer::compare).orElse(0) + 1;
                }
            }
        }
        return stack.is(ModTags.Items.ALLAY_SLICED_FOODS) ? 7 : 0;
    }

    /** Sliced food - a block with a bites property, or an item in {@link ModTags.Items#ALLAY_SLICED_FOODS}. */
    static boolean isSlicedFood(ItemStack stack) {
        return !stack.isEmpty() && slicesOf(stack) > 0;
    }

    /** Slices eaten off - 0 for a fresh one. */
    static int bitesOf(ItemStack stack) {
        // A stack with no custom data, or no bites entry, counts as 0.
        return stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag().getIntOr(BITES_TAG, 0);
    }

    /**
     * The Player eats one slice off the sliced food in the Allay's main hand; the last
     * slice removes it.
     */
    InteractionResult eatSlice(Player player) {
        if (allay.level().isClientSide()) {
            return InteractionResult.SUCCESS;
        }
        ItemStack cake = allay.getItemInHand(InteractionHand.MAIN_HAND);
        // The count after this bite. With 7 slices, a stack already bitten 6 times reaches 7 and
        // is removed.
        int bites = bitesOf(cake) + 1;
        // A small meal for the Player.
        player.getFoodData().eat(2, 0.1F);
        allay.level().playSound(null, allay, SoundEvents.GENERIC_EAT, SoundSource.PLAYERS, 0.8F,
                1.0F + (allay.getRandom().nextFloat() - allay.getRandom().nextFloat()) * 0.2F);
        allay.triggerAnim("movement", "interact3");
        // A stack that isn't sliced food has 0 slices, so it is removed at its first bite.
        if (bites >= slicesOf(cake)) {
            allay.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        } else {
            // A modified copy replaces the held stack, so the bites are written through
            // setItemInHand.
            ItemStack bitten = cake.copy();
            CustomData.update(DataComponents.CUSTOM_DATA, bitten, tag -> tag.putInt(BITES_TAG, bites));
            allay.setItemInHand(InteractionHand.MAIN_HAND, bitten);
        }
        return InteractionResult.CONSUME;
    }

    /**
     * Starts a pat on the server. A re-pat is only allowed once an unsynced pat has run
     * {@link #PAT_COOLDOWN_TICKS}, or a synced one has run out.
     */
    InteractionResult pat(Player player) {
        // An unsynced pat (30 ticks) allows a re-pat once patTicks drops to 20, that is after 10
        // ticks. A synced pat must run out to 0 first.
        if (allay.level() instanceof ServerLevel level && patTicks <= (syncedPat ? 0 : PAT_PAUSE_TICKS - PAT_COOLDOWN_TICKS)) {
            syncedPat = ArmMoves.synced(player);
            patTicks = syncedPat ? SYNCED_PAT_TICKS : PAT_PAUSE_TICKS;
            pattedBy = player.getUUID();
            allay.face.patted();
            allay.triggerAnim("movement", syncedPat ? "arm_pat" : "interact" + (1 + allay.getRandom().nextInt(3)));
            allay.playSound(SoundEvents.ALLAY_AMBIENT_WITHOUT_ITEM, 1.0F, 1.2F + allay.getRandom().nextFloat() * 0.2F);
            ArmMoves.play(player, allay, ArmMoves.PAT, player.getMainHandItem());
            level.broadcastEntityEvent(allay, ArmMoves.PAT_HEARTS);
        }
        return InteractionResult.SUCCESS;
    }

    /**
     * Holds the Allay still while it is being patted, unless perched; returns whether it was held.
     */
    boolean tickPatted() {
        if (patTicks <= 0) {
            return false;
        }
        // The countdown still runs while perched; only the hold is skipped.
        patTicks--;
        if (allay.isPerched()) {
            return false;
        }
        allay.getNavigation().stop();
        allay.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
        // Halving the velocity each tick eases it to a stop instead of freezing it.
        allay.setDeltaMovement(allay.getDeltaMovement().scale(0.5));
        // Look at the Player who patted.
        if (pattedBy != null) {
            // The petter may have left the level; then it just doesn't turn.
            Player petter = allay.level().getPlayerByUUID(pattedBy);
            if (petter != null) {
                allay.getLookControl().setLookAt(petter, 30.0F, 30.0F);
            }
        }
        return true;
    }
}
