package com.renronix.allayfolks.colony;

import com.renronix.allayfolks.AllayTime;
import com.renronix.allayfolks.entity.AbstractModAllay;
import com.renronix.allayfolks.event.ActionBar;
import com.renronix.allayfolks.event.AllayMilestones;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

import org.jspecify.annotations.Nullable;

/**
 * Per-owner unlock progress: the counters, the goals they have reached, and
 * the opened/seen/told state of each look on the shirt and bag tabs.
 */
public final class AllayUnlocks extends SavedData {
	/**
	 * Saved-data file name. It starts with the "allayfolks_" prefix that LegacyWorldData matches,
	 * so an old copy of this file is moved on server start.
	 */
	private static final String NAME = "allayfolks_unlocks";

	/** Counter ids. */
	public static final String CROPS_FARMED = "crops_farmed";
	public static final String ORES_MINED = "ores_mined";
	public static final String LOGS_CUT = "logs_cut";
	public static final String FISH_CAUGHT = "fish_caught";
	public static final String ANIMALS_BRED = "animals_bred";
	public static final String ITEMS_SMELTED = "items_smelted";
	public static final String MINUTES_CARRYING = "minutes_carrying";
	public static final String ITEMS_PORTED = "items_ported";
	public static final String ITEMS_COLLECTED = "items_collected";
	public static final String PLANTS_WATERED = "plants_watered";
	public static final String DISHES_COOKED = "dishes_cooked";
	public static final String TOOLS_REPAIRED = "tools_repaired";
	public static final String COMPASSES_GIVEN = "compasses_given";
	public static final String SHEEP_SHEARED = "sheep_sheared";
	public static final String HIVES_HARVESTED = "hives_harvested";
	public static final String BLOCKS_BUILT = "blocks_built";
	public static final String MOBS_POSSESSED = "mobs_possessed";

	/** The counter id for petting one kind of mob. */
	public static String petted(String variant) {
		// For example, petted("cat") gives "petted_cat", the counter behind ONESIE_CAT.
		return "petted_" + variant;
	}

	/** One thing the owner can unlock. */
	public record Goal(String id, String counter, int target) {
		/** The milestone this goal awards. */
		public String milestone() {
			return "unlock_" + id;
		}

		/** The progress line, with the count capped at the target. */
		public MutableComponent progress(int count) {
			// The count is capped so overshooting never shows more than the target. For example,
			// 730 crops against a target of 500 shows 500 / 500.
			return Component.translatable(
					"unlock.allayfolks.counter." + counter,
					Math.min(count, target),
					target);
		}
	}

	public static final Goal FARMER_FINE = new Goal("farmer_fine", CROPS_FARMED, 500);
	public static final Goal MINER_FINE = new Goal("miner_fine", ORES_MINED, 1000);
	public static final Goal LUMBERJACK_FINE = new Goal("lumberjack_fine", LOGS_CUT, 500);
	public static final Goal FISHER_FINE = new Goal("fisher_fine", FISH_CAUGHT, 300);
	public static final Goal RANCHER_FINE = new Goal("rancher_fine", ANIMALS_BRED, 100);
	public static final Goal SMELTER_FINE = new Goal("smelter_fine", ITEMS_SMELTED, 2000);
	public static final Goal CARRIER_FINE = new Goal("carrier_fine", MINUTES_CARRYING, 600);
	public static final Goal PORTER_FINE = new Goal("porter_fine", ITEMS_PORTED, 1000);
	public static final Goal COLLECTOR_FINE = new Goal("collector_fine", ITEMS_COLLECTED, 3000);
	public static final Goal GARDENER_FINE = new Goal("gardener_fine", PLANTS_WATERED, 1000);
	public static final Goal CHEF_FINE = new Goal("chef_fine", DISHES_COOKED, 200);
	public static final Goal REPAIRER_FINE = new Goal("repairer_fine", TOOLS_REPAIRED, 50);
	public static final Goal CARTOGRAPHER_FINE = new Goal("cartographer_fine", COMPASSES_GIVEN, 20);
	public static final Goal SHEPHERD_FINE = new Goal("shepherd_fine", SHEEP_SHEARED, 200);
	public static final Goal BEEKEEPER_FINE = new Goal("beekeeper_fine", HIVES_HARVESTED, 100);
	public static final Goal BUILDER_FINE = new Goal("builder_fine", BLOCKS_BUILT, 2000);

	/** Onesie looks, each earned by petting one kind of mob. */
	public static final Goal ONESIE_CAT = new Goal("onesie_cat", petted("cat"), 20);
	public static final Goal ONESIE_WOLF = new Goal("onesie_wolf", petted("wolf"), 20);
	public static final Goal ONESIE_FOX = new Goal("onesie_fox", petted("fox"), 20);
	public static final Goal ONESIE_RABBIT = new Goal("onesie_rabbit", petted("rabbit"), 20);
	public static final Goal ONESIE_SHEEP = new Goal("onesie_sheep", petted("sheep"), 20);
	public static final Goal ONESIE_PIG = new Goal("onesie_pig", petted("pig"), 20);

	/** Earned by possessing mobs. */
	public static final Goal TUDOR_GHOST = new Goal("tudor_ghost", MOBS_POSSESSED, 20);

	/**
	 * Every loop over goals (add, markSeen, awardEarned, tellNew, the dev tools) walks this list
	 * in this order. A goal not listed here is never reached or reported.
	 */
	public static final List<Goal> GOALS = List.of(
			FARMER_FINE,
			MINER_FINE,
			LUMBERJACK_FINE,
			FISHER_FINE,
			RANCHER_FINE,
			SMELTER_FINE,
			CARRIER_FINE,
			PORTER_FINE,
			COLLECTOR_FINE,
			GARDENER_FINE,
			CHEF_FINE,
			REPAIRER_FINE,
			CARTOGRAPHER_FINE,
			SHEPHERD_FINE,
			BEEKEEPER_FINE,
			BUILDER_FINE,
			ONESIE_CAT,
			ONESIE_WOLF,
			ONESIE_FOX,
			ONESIE_RABBIT,
			ONESIE_SHEEP,
			ONESIE_PIG,
			TUDOR_GHOST);

	/**
	 * Linear search. Returns null for an id that no listed goal has.
	 */
	public static @Nullable Goal goal(String id) {
		for (Goal g : GOALS) {
			if (g.id().equals(id)) return g;
		}
		return null;
	}

	/**
	 * When a goal was first reached: {@code day} is the in-game day, {@code
	 * date} the wall-clock time in epoch millis.
	 */
	public record Earned(long day, long date) {}

	/** The per-owner id sets, saved under these tag names. */
	private static final String[] SETS = {
			"Opened",
			"Seen",
			"Told",
			"BagOpened",
			"BagSeen",
			"Tamed",
			"Settings"};

	/**
	 * These indexes point into SETS and must keep its order. The tag names there are the save
	 * keys, so renaming one drops that set from existing saves.
	 */
	private static final int OPENED = 0;
	private static final int SEEN = 1;
	private static final int TOLD = 2;
	/** The bag tab's own unlocked state. */
	private static final int BAG_OPENED = 3;

	private static final int BAG_SEEN = 4;
	/** The mob variants an owner has tamed. */
	private static final int TAMED = 5;
	/** Per-owner switches that aren't goal ids. Holds {@link #UNLOCK_BOTH}. */
	private static final int SETTINGS = 6;
	/**
	 * When set, unlocking a bag skin on one tab unlocks it on the other as
	 * well.
	 */
	public static final String UNLOCK_BOTH = "unlock_both";

	/**
	 * One owner-to-ids map per SETS entry. The constructor fills every slot, so set() never
	 * returns null.
	 */
	private final Map<UUID, Set<String>>[] sets = new Map[SETS.length];

	public AllayUnlocks() {
		for (int i = 0; i < SETS.length; i++) sets[i] = new HashMap<>();
	}

	private Map<UUID, Set<String>> set(int which) {
		return sets[which];
	}

	private boolean in(int which, UUID owner, Goal goal) {
		return in(which, owner, goal.id());
	}

	private boolean in(int which, UUID owner, String id) {
		// An owner with no entry counts as holding nothing.
		return set(which).getOrDefault(owner, Set.of()).contains(id);
	}

	private void put(int which, UUID owner, Goal goal) {
		put(which, owner, goal.id());
	}

	private void put(int which, UUID owner, String id) {
		// setDirty only when the id is new, so repeated puts don't trigger a save.
		if (set(which).computeIfAbsent(owner, o -> new LinkedHashSet<>()).add(id)) setDirty();
	}

	private final Map<UUID, Map<String, Integer>> counts = new HashMap<>();
	private final Map<UUID, Map<String, Earned>> earned = new HashMap<>();

	/**
	 * Stored in the overworld's data storage, so every dimension shares one copy.
	 */
	public static AllayUnlocks get(MinecraftServer server) {
		return server.overworld()
				.getDataStorage()
				.computeIfAbsent(SavedTags.type(NAME, AllayUnlocks::new, AllayUnlocks::load, AllayUnlocks::save));
	}

	public static AllayUnlocks load(CompoundTag tag, HolderLookup.Provider registries) {
		AllayUnlocks data = new AllayUnlocks();
		// Each entry is one owner. An entry without a readable Owner is skipped whole.
		for (Tag t : tag.getListOrEmpty("Owners")) {
			CompoundTag saved = (CompoundTag) t;
			UUID owner = saved.read("Owner", UUIDUtil.CODEC).orElse(null);
			if (owner == null) continue;
			CompoundTag counts = saved.getCompoundOrEmpty("Counts");
			for (String key : counts.keySet()) {
				// Every saved key is kept, including counters that no goal uses. A value that
				// isn't an int loads as 0.
				data.counts.computeIfAbsent(owner, o -> new LinkedHashMap<>()).put(key, counts.getIntOr(key, 0));
			}
			CompoundTag earned = saved.getCompoundOrEmpty("Earned");
			for (String key : earned.keySet()) {
				CompoundTag when = earned.getCompoundOrEmpty(key);
				data.earned
						.computeIfAbsent(owner, o -> new LinkedHashMap<>())
						.put(key, new Earned(when.getLongOr("Day", 0L), when.getLongOr("Date", 0L)));
			}
			for (int which = 0; which < SETS.length; which++) {
				for (Tag id : saved.getListOrEmpty(SETS[which])) {
					data
							.set(which)
							.computeIfAbsent(owner, o -> new LinkedHashSet<>())
							.add(id.asString().orElse(""));
				}
			}
		}
		return data;
	}

	public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
		ListTag list = new ListTag();
		// The union of all maps, so an owner who only has settings or tamed variants is still
		// saved.
		Set<UUID> owners = new HashSet<>(counts.keySet());
		owners.addAll(earned.keySet());
		for (Map<UUID, Set<String>> s : sets) owners.addAll(s.keySet());
		for (UUID owner : owners) {
			CompoundTag saved = new CompoundTag();
			saved.store("Owner", UUIDUtil.CODEC, owner);
			CompoundTag counts = new CompoundTag();
			this.counts.getOrDefault(owner, Map.of()).forEach(counts::putInt);
			saved.put("Counts", counts);
			CompoundTag earned = new CompoundTag();
			this.earned.getOrDefault(owner, Map.of()).forEach((id, when) -> {
				CompoundTag stamp = new CompoundTag();
				stamp.putLong("Day", when.day());
				stamp.putLong("Date", when.date());
				earned.put(id, stamp);
			});
			saved.put("Earned", earned);
			for (int which = 0; which < SETS.length; which++) {
				ListTag ids = new ListTag();
				for (String id : set(which).getOrDefault(owner, Set.of())) ids.add(StringTag.valueOf(id));
				// An empty list is written for every set, even when the owner has nothing in it.
				saved.put(SETS[which], ids);
			}
			list.add(saved);
		}
		tag.put("Owners", list);
		return tag;
	}

	public int count(UUID owner, String counter) {
		return counts.getOrDefault(owner, Map.of()).getOrDefault(counter, 0);
	}

	/** Has this goal been reached (independent of whether you've picked it yet)? */
	public boolean isEarned(UUID owner, Goal goal) {
		return earned.getOrDefault(owner, Map.of()).containsKey(goal.id());
	}

	/** Earned and picked by the owner. */
	public boolean isUnlocked(UUID owner, Goal goal) {
		return isEarned(owner, goal) && in(OPENED, owner, goal);
	}

	/** Earned but not picked yet. */
	public boolean isReady(UUID owner, Goal goal) {
		return isEarned(owner, goal) && !in(OPENED, owner, goal);
	}

	/** Earned but not seen yet. */
	public boolean isNew(UUID owner, Goal goal) {
		return isEarned(owner, goal) && !in(SEEN, owner, goal);
	}

	/** Pick an earned unlock. Returns false (no-op) when there's nothing to pick. */
	public boolean unlock(UUID owner, Goal goal) {
		// False when the goal isn't earned or is already opened. Nothing changes in that case.
		if (!isReady(owner, goal)) return false;
		put(OPENED, owner, goal);
		// With the shared setting on, a bag skin opens on the bag tab too.
		if (unlocksBoth(owner) && isBagSkin(goal)) {
			put(BAG_OPENED, owner, goal);
			// Marked seen so the bag tab doesn't flag it as new. The shirt tab's SEEN is left as
			// it was.
			put(BAG_SEEN, owner, goal);
		}
		return true;
	}

	/** The onesies are the only looks that also fit the bag. */
	public static boolean isBagSkin(Goal goal) {
		return goal.id().startsWith("onesie_");
	}

	public boolean isBagUnlocked(UUID owner, Goal goal) {
		return isEarned(owner, goal) && in(BAG_OPENED, owner, goal);
	}

	public boolean isBagReady(UUID owner, Goal goal) {
		return isEarned(owner, goal) && !in(BAG_OPENED, owner, goal);
	}

	public boolean isBagNew(UUID owner, Goal goal) {
		return isEarned(owner, goal) && !in(BAG_SEEN, owner, goal);
	}

	/**
	 * Unlock an earned bag skin on the bag tab. With the shared setting on, the
	 * shirt tab gets it too.
	 */
	public boolean unlockBag(UUID owner, Goal goal) {
		// Only onesies can be opened on the bag tab.
		if (!isBagSkin(goal) || !isBagReady(owner, goal)) return false;
		put(BAG_OPENED, owner, goal);
		if (unlocksBoth(owner)) {
			put(OPENED, owner, goal);
			// Marked seen so the shirt tab doesn't flag it as new.
			put(SEEN, owner, goal);
		}
		return true;
	}

	/** Marks every earned bag skin as seen. */
	public void markBagSeen(UUID owner) {
		for (Goal goal : GOALS) if (isBagSkin(goal) && isEarned(owner, goal)) put(BAG_SEEN, owner, goal);
	}

	/** Is any earned bag skin still unseen? */
	public boolean anyBagNew(UUID owner) {
		for (Goal goal : GOALS) if (isBagSkin(goal) && isBagNew(owner, goal)) return true;
		return false;
	}

	/** Does an unlocked bag skin open on both tabs? Off unless set. */
	public boolean unlocksBoth(UUID owner) {
		return in(SETTINGS, owner, UNLOCK_BOTH);
	}

	/**
	 * Turning it on also shares every earned bag skin already unlocked on one
	 * tab with the other. Turning it off only stops future shares.
	 */
	public void setUnlocksBoth(UUID owner, boolean on) {
		if (!on) {
			// Only the switch is removed. Looks already shared stay opened on both tabs.
			Set<String> s = set(SETTINGS).get(owner);
			if (s != null && s.remove(UNLOCK_BOTH)) setDirty();
			return;
		}
		put(SETTINGS, owner, UNLOCK_BOTH);
		for (Goal goal : GOALS) {
			if (!isBagSkin(goal) || !isEarned(owner, goal)) continue;
			// Only looks opened on at least one tab are shared. Earned but unpicked ones stay
			// ready on both tabs, and the seen marks are not touched.
			if (in(OPENED, owner, goal) || in(BAG_OPENED, owner, goal)) {
				put(OPENED, owner, goal);
				put(BAG_OPENED, owner, goal);
			}
		}
	}

	/** Records that the owner has tamed this variant. */
	public void tamed(UUID owner, String variant) {
		put(TAMED, owner, variant);
	}

	public boolean hasTamed(UUID owner, String variant) {
		return in(TAMED, owner, variant);
	}

	/**
	 * Marks every earned goal as seen. Cheap to call repeatedly (put is a
	 * set-add, no-op at steady state).
	 */
	public void markSeen(UUID owner) {
		for (Goal goal : GOALS) {
			if (isEarned(owner, goal)) put(SEEN, owner, goal);
		}
	}

	/**
	 * The allay tells its owner about newly earned, unseen looks, once each,
	 * when the owner is close and can see it. Nothing is told while any such
	 * look was earned less than ten seconds ago.
	 */
	public static void tellNew(net.minecraft.server.level.ServerPlayer owner, AbstractModAllay allay) {
		AllayUnlocks data = get(owner.level().getServer());
		java.util.UUID id = owner.getUUID();
		java.util.List<AllayUnlocks.Goal> untold = new java.util.ArrayList<>();
		for (AllayUnlocks.Goal goal : AllayUnlocks.GOALS) {
			// Skips goals that aren't earned, are already seen, or were already told.
			if (!data.isNew(id, goal) || data.in(TOLD, id, goal)) continue;
			Earned when = data.earned(id, goal);
			// Returns from the whole method, not just this goal. One look earned 3 s ago holds
			// back all the others until 10 s have passed. A Date loaded as 0 never holds anything
			// back.
			if (when != null && System.currentTimeMillis() - when.date() < 10_000L) return;
			untold.add(goal);
		}
		// 256 is 16 blocks squared. TOLD is written only after the range and sight checks pass, so
		// a look that can't be told yet is retried on a later call.
		if (untold.isEmpty() || allay.distanceToSqr(owner) > 256.0D || !owner.hasLineOfSight(allay)) return;
		for (AllayUnlocks.Goal goal : untold) data.put(TOLD, id, goal);
		net.minecraft.network.chat.Component speech = net.minecraft.network.chat.Component.translatable("speech.allayfolks.new_look");
		allay.report(speech);
		ActionBar.say(owner, allay, speech, 120);
	}

	/** Dev tool: earns every goal and marks it opened, seen, told, bag-opened and bag-seen. */
	public void unlockAllForDev(UUID owner) {
		for (Goal goal : GOALS) {
			// Adds the full target on top of the current count. For example, a cat count of 5
			// becomes 25. The reached goals are ignored here, so no milestone is awarded.
			add(owner, goal.counter(), goal.target(), 0L);
			put(OPENED, owner, goal);
			put(SEEN, owner, goal);
			put(TOLD, owner, goal);
			put(BAG_OPENED, owner, goal);
			put(BAG_SEEN, owner, goal);
		}
	}

	/**
	 * Dev tool: set one counter to {@code n}. Raising works like {@link #add};
	 * lowering also clears the earned mark and every set entry of the goals the
	 * count no longer reaches.
	 */
	public List<Goal> setForDev(UUID owner, String counter, int n) {
		int now = count(owner, counter);
		// Raising delegates to add. An equal value adds 0, which changes nothing and returns an
		// empty list.
		if (n >= now) return add(owner, counter, n - now, 0L);
		counts.computeIfAbsent(owner, o -> new LinkedHashMap<>()).put(counter, n);
		for (Goal goal : GOALS) {
			// Only goals on this counter whose target is above n are cleared. For example, setting
			// ores_mined to 999 clears miner_fine, whose target is 1000.
			if (!goal.counter().equals(counter) || goal.target() <= n) continue;
			Map<String, Earned> theirs = earned.get(owner);
			if (theirs != null) theirs.remove(goal.id());
			for (int which = 0; which < SETS.length; which++) {
				Set<String> s = set(which).get(owner);
				if (s != null) s.remove(goal.id());
			}
		}
		setDirty();
		// Lowering can't reach a goal, so the result is always empty.
		return List.of();
	}

	/** When this goal was first reached (null = not yet). */
	@org.jspecify.annotations.Nullable
	public Earned earned(UUID owner, Goal goal) {
		return earned.getOrDefault(owner, Map.of()).get(goal.id());
	}

	/**
	 * Add to a counter and return the goals it newly reaches. {@code day} is
	 * stored with each; pass 0 in tests.
	 */
	public List<Goal> add(UUID owner, String counter, int amount, long day) {
		// Zero or negative amounts are ignored and create no counter entry.
		if (amount <= 0) return List.of();
		Map<String, Integer> theirs = counts.computeIfAbsent(owner, o -> new LinkedHashMap<>());
		// Saturates instead of wrapping. For example, 2147483600 + 100 = 2147483700 as a long,
		// which clamps to 2147483647. An absent counter just stores amount.
		int now = theirs.merge(counter, amount, (a, b) -> (int) Math.min((long) a + b, Integer.MAX_VALUE));
		setDirty();
		List<Goal> reached = new ArrayList<>();
		for (Goal goal : GOALS) {
			// The isEarned check keeps the first Earned record, so each goal is reached at most
			// once.
			if (goal.counter().equals(counter) && now >= goal.target() && !isEarned(owner, goal)) {
				earned.computeIfAbsent(owner, o -> new LinkedHashMap<>())
						.put(goal.id(), new Earned(day, System.currentTimeMillis()));
				reached.add(goal);
			}
		}
		return reached;
	}

	/**
	 * Credit the owner of a tamed allay, server side only, whether the owner is
	 * online or not. Each goal reached is announced, and an online owner also
	 * gets its milestone.
	 */
	public static void count(AbstractModAllay allay, String counter, int amount) {
		UUID owner = allay.getOwnerId();
		// Wild, ownerless or client-side allays credit nothing.
		if (owner == null || !allay.isTame() || !(allay.level() instanceof net.minecraft.server.level.ServerLevel level))
			return;
		List<Goal> reached = get(level.getServer())
				.add(owner, counter, amount, AllayTime.dayTime(level.getServer().overworld()) / 24000L);
		for (Goal goal : reached) {
			net.minecraft.network.chat.Component speech = net.minecraft.network.chat.Component.translatable(
					"speech.allayfolks.unlocked",
					net.minecraft.network.chat.Component.translatable("look.allayfolks." + goal.id()));
			allay.report(speech);
			// An offline owner still gets the count and the earned mark. awardEarned gives the
			// milestone later.
			net.minecraft.server.level.ServerPlayer player = level.getServer().getPlayerList().getPlayer(owner);
			if (player != null) {
				ActionBar.say(player, allay, speech, 200);
				AllayMilestones.award(player, goal.milestone());
			}
		}
	}

	/**
	 * Award the milestones of every goal the player has earned, including
	 * those reached while offline.
	 */
	public static void awardEarned(net.minecraft.server.level.ServerPlayer player) {
		AllayUnlocks data = get(player.level().getServer());
		for (Goal goal : GOALS) {
			if (data.isEarned(player.getUUID(), goal)) AllayMilestones.award(player, goal.milestone());
		}
	}

	/** Test hook: wipe an owner's counts and unlocks. */
	public void clearForTests(UUID owner) {
		counts.remove(owner);
		earned.remove(owner);
		// This also clears the owner's settings and tamed variants.
		for (Map<UUID, Set<String>> s : sets) s.remove(owner);
		setDirty();
	}
}
