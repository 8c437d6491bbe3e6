/*
 * Runs an allay as a wandering merchant. It implements Merchant for the vanilla trading screen and
 * builds its offers on first request from the wandering-trader trade sets plus two picks from its
 * own list. tick runs every game tick. While a player trades, the allay stays still and faces
 * them. Otherwise it counts down to vanishing and, once every 20 ticks, steers toward its wander
 * target, then keeps within HOME_RADIUS of home. start sets both positions to the same point. save
 * and load persist the delay, both positions and the offers.
 */
package com.renronix.allayfolks.entity;

import com.renronix.allayfolks.AllayFolks;
import com.renronix.allayfolks.registry.ModItems;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Unit;
import net.minecraft.util.Util;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.trading.ItemCost;
import net.minecraft.world.item.trading.Merchant;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.item.trading.TradeSet;
import net.minecraft.world.item.trading.TradeSets;
import net.minecraft.world.item.trading.VillagerTrade;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;

final class AllayTrader implements Merchant {
	/**
	 * In ticks: 48,000 / 20 per second = 40 minutes.
	 */
	static final int DESPAWN_DELAY = 48_000;
	static final int HOME_RADIUS = 16;
	private static final double TRADE_REACH = 8;
	/**
	 * Getting within 3 blocks of the wander target clears it. After that only the 16-block home
	 * radius applies.
	 */
	private static final double ARRIVED = 3;
	/**
	 * The update sound plays only when more than 20 ticks have passed since it last played.
	 */
	private static final int UPDATED_SOUND_GAP = 20;
	private static final int ALLAY_TRADE_COUNT = 2;
	/**
	 * Suppliers, so each pick builds a new MerchantOffer and resolves its item only then.
	 */
	private static final List<Supplier<MerchantOffer>> ALLAY_TRADES = List.of(
		sells(() -> ModItems.ALLAY_JAR.get(), 4, 1, 4),
		sells(() -> ModItems.ALLAY_COMPASS.get(), 8, 1, 2),
		sells(() -> ModItems.ALLAY_DOOR.get(), 6, 1, 2),
		sells(() -> Items.AMETHYST_SHARD, 2, 4, 8),
		sells(() -> Items.NOTE_BLOCK, 1, 1, 8),
		sells(() -> Items.COOKIE, 1, 6, 8)
	);
	/**
	 * For example, the jar entry sells 1 jar for 4 emeralds, usable 4 times.
	 */
	private static Supplier<MerchantOffer> sells(
		Supplier<? extends ItemLike> item,
		int emeralds,
		int count,
		int maxUses
	) {
		// Each offer gives 1 xp and has a 0.05 price multiplier.
		return () -> new MerchantOffer(
			new ItemCost(Items.EMERALD, emeralds),
			new ItemStack(item.get(), count),
			maxUses,
			1,
			0.05f
		);
	}

	private final AbstractModAllay allay;
	/**
	 * Null until getOffers first runs, unless load or overrideOffers fills it.
	 */
	private @Nullable MerchantOffers offers;
	private @Nullable Player tradingPlayer;
	/**
	 * Counts down only while positive, so 0 means no countdown.
	 */
	private int despawnDelay;
	private @Nullable BlockPos wanderTarget;
	private @Nullable BlockPos home;
	private int lastUpdatedSound;

	AllayTrader(AbstractModAllay allay) {
		this.allay = allay;
	}

	void start(BlockPos wanderTarget, int despawnDelay) {
		this.despawnDelay = despawnDelay;
		this.wanderTarget = wanderTarget;
		// Home starts at the wander target, so after arriving the allay stays within 16 blocks of
		// that point.
		this.home = wanderTarget;
	}

	int getDespawnDelay() { return this.despawnDelay; }

	void setDespawnDelay(int ticks) { this.despawnDelay = ticks; }

	@Nullable BlockPos getWanderTarget() { return this.wanderTarget; }

	boolean isTrading() { return this.tradingPlayer != null; }

	InteractionResult interact(Player player, InteractionHand hand) {
		AbstractModAllay allay = this.allay;
		// A second player gets SUCCESS without a screen while someone else is trading.
		if (!allay.isAlive() || (this.isTrading() && this.tradingPlayer != player)) return InteractionResult.SUCCESS;
		if (!allay.level().isClientSide()) {
			// Without offers, no screen opens.
			if (this.getOffers().isEmpty()) return InteractionResult.CONSUME;
			this.setTradingPlayer(player);
			this.openTradingScreen(player, this.title(), 1);
		}
		return InteractionResult.SUCCESS;
	}

	private Component title() {
		return this.allay.hasCustomName()
			? this.allay.getDisplayName()
			: Component.translatable("entity.allayfolks.wandering_trader_allay");
	}

	/**
	 * The early return while trading pauses the despawn countdown and movement for the whole
	 * trade.
	 */
	void tick() {
		AbstractModAllay allay = this.allay;
		if (this.tradingPlayer != null) {
			Player player = this.tradingPlayer;
			// The player is released when dead, in another level, or more than 8 blocks away (64
			// squared).
			if (!player.isAlive() || player.level() != allay.level() || player.distanceToSqr(allay) > TRADE_REACH * TRADE_REACH) {
				this.setTradingPlayer(null);
			} else {
				allay.getNavigation().stop();
				// Halves the velocity each tick, so the allay settles in place.
				allay.setDeltaMovement(allay.getDeltaMovement().scale(0.5));
				allay.getLookControl().setLookAt(player, 30, 30);
				return;
			}
		}
		// Starting from 48,000, this reaches zero after 48,000 non-trading ticks, and the allay
		// leaves.
		if (this.despawnDelay > 0 && --this.despawnDelay == 0) {
			this.leave();
			return;
		}
		// Movement decisions happen only on every 20th tick.
		if (allay.tickCount % 20 != 0) return;
		if (this.wanderTarget != null) {
			if (allay.blockPosition().closerThan(this.wanderTarget, ARRIVED)) this.wanderTarget = null;
			else this.moveTo(this.wanderTarget);
		} else if (this.home != null && !allay.blockPosition().closerThan(this.home, HOME_RADIUS)) {
			this.moveTo(this.home);
		}
	}

	private void moveTo(BlockPos pos) {
		// Aims at the block's center and one block above it, at speed 1.
		this.allay.getNavigation().moveTo(pos.getX() + 0.5, pos.getY() + 1, pos.getZ() + 0.5, 1);
	}

	private void leave() {
		if (this.allay.level() instanceof ServerLevel level) {
			level.sendParticles(ParticleTypes.POOF, this.allay.getX(), this.allay.getY() + 0.3, this.allay.getZ(), 12, 0.2, 0.3, 0.2, 0.02);
		}
		this.allay.discard();
	}

	@Override
	public void setTradingPlayer(@Nullable Player player) {
		this.tradingPlayer = player;
	}

	@Override
	public @Nullable Player getTradingPlayer() {
		return this.tradingPlayer;
	}

	/**
	 * On the client this list stays empty; overrideOffers replaces it.
	 */
	@Override
	public MerchantOffers getOffers() {
		if (this.offers == null) {
			this.offers = new MerchantOffers();
			if (!this.allay.level().isClientSide()) this.pickTrades(this.offers);
		}
		return this.offers;
	}

	/**
	 * Adds the buying, uncommon and common trade sets in that order, then two distinct allay
	 * trades.
	 */
	private void pickTrades(MerchantOffers into) {
		AbstractModAllay allay = this.allay;
		if (!(allay.level() instanceof ServerLevel level)) return;
		for (ResourceKey<TradeSet> set : List.of(
			TradeSets.WANDERING_TRADER_BUYING,
			TradeSets.WANDERING_TRADER_UNCOMMON,
			TradeSets.WANDERING_TRADER_COMMON
		)) {
			this.addTrades(level, into, set);
		}
		List<Supplier<MerchantOffer>> left = new ArrayList<>(ALLAY_TRADES);
		for (int added = 0; added < ALLAY_TRADE_COUNT && !left.isEmpty(); added++) {
			// remove draws without replacement, so the two allay trades are never the same entry.
			into.add(left.remove(allay.getRandom().nextInt(left.size())).get());
		}
	}

	/**
	 * A trade set missing from the registry is skipped. Trades are drawn without replacement, and
	 * a null offer does not count toward count. For example, with count 2, a pool of 5 and one
	 * null offer, three draws are made.
	 */
	private void addTrades(ServerLevel level, MerchantOffers into, ResourceKey<TradeSet> key) {
		TradeSet set = level.registryAccess().lookupOrThrow(Registries.TRADE_SET).getOptional(key).orElse(null);
		if (set == null) return;
		// The loot context uses the allay as origin and entity, plus the set's own random
		// sequence.
		LootContext context = new LootContext.Builder(
			new LootParams.Builder(level)
				.withParameter(LootContextParams.ORIGIN, this.allay.position())
				.withParameter(LootContextParams.THIS_ENTITY, this.allay)
				.withParameter(LootContextParams.ADDITIONAL_COST_COMPONENT_ALLOWED, Unit.INSTANCE)
				.create(LootContextParamSets.VILLAGER_TRADE)
		).create(set.randomSequence());
		List<Holder<VillagerTrade>> left = new ArrayList<>();
		set.trades().forEach(left::add);
		int count = set.calculateNumberOfTrades(context);
		for (int added = 0; added < count && !left.isEmpty(); ) {
			MerchantOffer offer = left.remove(context.getRandom().nextInt(left.size())).value().getOffer(context);
			if (offer != null) {
				into.add(offer);
				added++;
			}
		}
	}

	@Override
	public boolean stillValid(Player player) {
		// The same distance and liveness checks that tick uses, plus identity with the current
		// trader.
		return this.tradingPlayer == player
			&& this.allay.isAlive()
			&& player.isAlive()
			&& player.level() == this.allay.level()
			&& player.distanceToSqr(this.allay) <= TRADE_REACH * TRADE_REACH;
	}

	@Override
	public void overrideOffers(MerchantOffers offers) {
		this.offers = offers;
	}

	@Override
	public void notifyTrade(MerchantOffer offer) {
		AbstractModAllay allay = this.allay;
		offer.increaseUses();
		// Rewarded trades drop an orb worth 3 to 6 xp.
		if (offer.shouldRewardExp()) {
			allay.level().addFreshEntity(new ExperienceOrb(
				allay.level(),
				allay.getX(),
				allay.getY() + 0.5,
				allay.getZ(),
				3 + allay.getRandom().nextInt(4)
			));
		}
		allay.playSound(SoundEvents.ALLAY_ITEM_GIVEN, 1, 1 + allay.getRandom().nextFloat() * 0.2f);
		allay.triggerAnim("movement", "interact2");
	}

	@Override
	public void notifyTradeUpdated(ItemStack stack) {
		AbstractModAllay allay = this.allay;
		// For example, after a sound at tick 100, the next one can play from tick 121. The server
		// only.
		if (allay.level().isClientSide() || allay.tickCount - this.lastUpdatedSound <= UPDATED_SOUND_GAP) return;
		this.lastUpdatedSound = allay.tickCount;
		allay.playSound(
			stack.isEmpty()
				? SoundEvents.ALLAY_AMBIENT_WITHOUT_ITEM
				: SoundEvents.ALLAY_AMBIENT_WITH_ITEM,
			0.8f,
			1.1f
		);
	}

	@Override
	public int getVillagerXp() {
		// The trader has no villager xp or level progress, and overrideXp ignores input.
		return 0;
	}

	@Override
	public void overrideXp(int xp) {
	}

	@Override
	public boolean showProgressBar() {
		return false;
	}

	@Override
	public SoundEvent getNotifyTradeSound() {
		return SoundEvents.ALLAY_ITEM_GIVEN;
	}

	@Override
	public boolean isClientSide() {
		return this.allay.level().isClientSide();
	}

	void save(CompoundTag tag) {
		tag.putInt("TraderDespawnDelay", this.despawnDelay);
		if (this.wanderTarget != null) tag.store("TraderWanderTarget", BlockPos.CODEC, this.wanderTarget);
		if (this.home != null) tag.store("TraderHome", BlockPos.CODEC, this.home);
		// Offers are saved only once generated and non-empty; otherwise they are rebuilt on the
		// next getOffers.
		if (this.offers != null && !this.offers.isEmpty()) {
			tag.put(
				"TraderOffers",
				MerchantOffers.CODEC.encodeStart(this.allay.registryAccess().createSerializationContext(NbtOps.INSTANCE), this.offers).getOrThrow()
			);
		}
	}

	void load(CompoundTag tag) {
		// A missing delay loads as 0, which means no countdown.
		this.despawnDelay = tag.getIntOr("TraderDespawnDelay", 0);
		this.wanderTarget = tag.read("TraderWanderTarget", BlockPos.CODEC).orElse(null);
		this.home = tag.read("TraderHome", BlockPos.CODEC).orElse(null);
		if (tag.contains("TraderOffers")) {
			// A failed parse logs a warning. Any partial result is still used, and with none the
			// current offers stay.
			MerchantOffers.CODEC.parse(this.allay.registryAccess().createSerializationContext(NbtOps.INSTANCE), tag.get("TraderOffers"))
				.resultOrPartial(Util.prefix("Failed to load a trader allay's offers: ", AllayFolks.LOGGER::warn))
				.ifPresent(loaded -> this.offers = loaded);
		}
	}
}
