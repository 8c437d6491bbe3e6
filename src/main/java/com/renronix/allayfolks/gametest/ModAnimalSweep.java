/*
 * Game tests that probe registered mob kinds with shears, buckets and food, and check how the
 * mod's shear and livestock detection judge them against what the game itself does. survey spawns
 * throwaway copies of each kind, compares ShearDetection's answers with a fake player's click made
 * through clickWith, and sorts one line per kind into report sections. shepherd and rancher run a
 * real allay against a frozen flock or feeding pairs and log what happens tick by tick. Every test
 * puts its sections into the shared static REPORT and then rewrites animals.txt, so the file holds
 * each section put so far, in first-insertion order. spawn gives every mob made here no AI,
 * persistence and, where ageable, age zero.
 */
package com.renronix.allayfolks.gametest;

import com.renronix.allayfolks.entity.AbstractModAllay;
import com.renronix.allayfolks.entity.job.LivestockDetection;
import com.renronix.allayfolks.entity.job.ShearDetection;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.Shearable;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.animal.equine.AbstractHorse;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.BucketItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.IShearable;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.common.util.FakePlayerFactory;

/**
 * A pass over the registered mobs, sorting them by what the shepherd and the rancher
 * make of them: which animals are shorn, what they eat, and what a bucket gets from them.
 * Each kind is also clicked with shears and a bucket by a fake player, to compare the
 * allays' verdicts with the game's. Writes animals.txt.
 */
public class ModAnimalSweep {
    /**
     * Structure template name used by all three tests.
     */
    private static final String PLATFORM = "platform";

    /**
     * Report sections keyed by heading; insertion order is kept, and a second put under the same
     * heading replaces its lines without moving it. The map is static and shared by all tests, so
     * put and write are synchronized on the class.
     */
    private static final Map<String, List<String>> REPORT = new LinkedHashMap<>();

    /**
     * The whole sweep runs inside this one call and succeeds at its end; nothing is scheduled on
     * later ticks.
     */
    @GameTest(template = PLATFORM, timeoutTicks = 3000, batch = "survey")
    public static void survey(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        // Copies for the player's clicks stand 3 blocks east of this spot, copies for the bucket 3
        // blocks west, so the three never share a position.
        BlockPos spot = helper.absolutePos(new BlockPos(8, 2, 8));
        // One fake player serves every click; clickWith empties its inventory before and after
        // each use.
        FakePlayer player = FakePlayerFactory.getMinecraft(level);

        // Each of these six lists becomes one report section, filled as the kinds are visited.
        List<String> shorn = new ArrayList<>();
        List<String> turns = new ArrayList<>();
        List<String> missed = new ArrayList<>();
        List<String> notReady = new ArrayList<>();
        List<String> animals = new ArrayList<>();
        List<String> verdicts = new ArrayList<>();
        // Registry items are snapshotted once and reused for every animal's food scan.
        List<Item> allItems = BuiltInRegistries.ITEM.stream().toList();

        ShearDetection.forget(); // report what the game says, not what a cache remembers
        // The kinds ShearDetection lists for this level; used for the LISTED mark and the count in
        // the first heading.
        Set<EntityType<?>> kinds = ShearDetection.kinds(level);
        for (EntityType<?> type : BuiltInRegistries.ENTITY_TYPE) {
            // The filter below also drops every allayfolks type, so the mod's own entities are
            // never probed; a modded kind in a non-MISC category passes, while a vanilla kind
            // other than the three named is skipped.
            Identifier id = BuiltInRegistries.ENTITY_TYPE.getKey(type);
            // vanilla's trimmed to the sheep, the mooshroom and the cow; the MISC category
            // (projectiles, vehicles, markers) is skipped everywhere
            if (!(!"allayfolks".equals(id.getNamespace()) &&
                    (!"minecraft".equals(id.getNamespace()) ||
                            type == EntityTypes.SHEEP || type == EntityTypes.MOOSHROOM || type == EntityTypes.COW)
                    && type.getCategory() != MobCategory.MISC)) continue;
            String kind = id.toString();

            // A throw anywhere for one kind is caught below as a CRASH line in missed, and the
            // sweep moves on to the next kind.
            try {
                // first is the copy the shepherd judges and shears; the clicked and milked copies
                // are separate so a player's click never changes first's state.
                Mob first = spawn(level, type, spot);
                if (first == null) continue; // not creatable as a mob
                // The simple class name plus which of IShearable, Shearable and Animal the
                // instance implements, in that order.
                String cls = first.getClass().getSimpleName()
                        + (first instanceof IShearable ? ", IShearable" : "")
                        + (first instanceof Shearable ? ", Shearable" : "")
                        + (first instanceof Animal ? ", Animal" : "");

                // shears, by a player's click, to compare with the shepherd
                Mob clicked = spawn(level, type, spot.offset(3, 0, 0));
                // clickWith answers with text starting "nothing" only when it saw no change, which
                // is what the missed test below relies on.
                String click = clickWith(level, player, clicked, new ItemStack(Items.SHEARS));

                // the shepherd's own verdict, without a drop
                boolean shearable = ShearDetection.isShearableKind(first);
                // The sheep counts as listed even when kinds lacks it, matching the "besides the
                // sheep" count in the heading.
                boolean listed = kinds.contains(type) || type == EntityTypes.SHEEP;
                // A null verdict adds no dry-run line for this kind.
                String verdict = ShearDetection.verdictOf(type);
                if (verdict != null) verdicts.add(kind + ": " + verdict + (listed ? " - LISTED" : ""));

                if (shearable) {
                    // Readiness is asked of a freshly spawned adult; a shearable kind that isn't
                    // ready here goes to notReady with the player's click result for comparison.
                    boolean ready = ShearDetection.isReady(first, new ItemStack(Items.SHEARS));
                    if (!ready) {
                        notReady.add(kind + " [" + cls + "] - never ready to shear when grown; a click with shears: " + click);
                    } else {
                        Vec3 at = first.position();
                        // This really shears first; got holds the stacks the shearing returned.
                        List<ItemStack> got = ShearDetection.shear(level, first, new ItemStack(Items.SHEARS));
                        // Mobs within 2 blocks of where first stood, other than first and the
                        // clicked copy; if shearing removed first, these are what took its place.
                        List<Entity> after = level.getEntities((Entity) null, new AABB(at, at).inflate(2),
                                other -> other instanceof Mob && other != first && other != clicked);
                        // Three outcomes: removed gives GONE plus the ids of the nearby mobs;
                        // still ready after shearing gives STILL READY; otherwise the mob is bare.
                        String then = first.isRemoved()
                                ? "GONE, in its place: " + after.stream().map(other -> BuiltInRegistries.ENTITY_TYPE.getKey(other.getType()).toString()).collect(Collectors.joining(" "))
                                : ShearDetection.isReady(first, new ItemStack(Items.SHEARS)) ? "STILL READY (shorn forever?)"
                                        : "bare, waits to regrow";
                        String line = kind + " [" + cls + "] gave " + items(got) + ", then " + then
                                + (listed ? "" : " - NOT IN THE SETTINGS ROWS") + "\n      a player's click: " + click;
                        (first.isRemoved() ? turns : shorn).add(line);
                        // The replacement mobs are discarded here so they don't linger into the
                        // next kind.
                        after.forEach(Entity::discard);
                    }
                } else if (!click.startsWith("nothing")) {
                    missed.add(kind + " [" + cls + "] - not sheared by the shepherd, but a player's shears: " + click);
                }

                // food and a bucket, for the rancher
                if (first instanceof Animal animal) {
                    List<String> foods = new ArrayList<>();
                    // Every registered item is tried as food; a throw from one item is swallowed
                    // so it doesn't lose the rest of the list.
                    for (Item item : allItems) {
                        try {
                            if (animal.isFood(new ItemStack(item))) foods.add(BuiltInRegistries.ITEM.getKey(item).toString());
                        } catch (Throwable ignored) {}
                    }
                    Mob milked = spawn(level, type, spot.offset(-3, 0, 0));
                    String bucket = clickWith(level, player, milked, new ItemStack(Items.BUCKET));
                    // Over 12 foods the list is cut: with 20 foods it shows the first 12 ids then
                    // " +8".
                    animals.add(kind + " [" + cls + (first instanceof TamableAnimal ? ", tamable" : "")
                            + (first instanceof AbstractHorse ? ", horse" : "") + "] "
                            + (LivestockDetection.isLivestock(first) ? "KEPT by a rancher, milk: " + LivestockDetection.milkOf(first) : "not livestock")
                            + "\n      eats " + (foods.size() > 12 ? foods.subList(0, 12) + " +" + (foods.size() - 12) : foods)
                            + "\n      a bucket: " + bucket);
                    // spawn returns null for non-mobs, hence the guard before discarding.
                    if (milked != null) milked.discard();
                }
                // Shearing may already have removed first, so only a live one is discarded.
                if (!first.isRemoved()) first.discard();
                if (clicked != null && !clicked.isRemoved()) clicked.discard();
            } catch (Throwable t) {
                missed.add(kind + " CRASH: " + t);
            }
            // clear what every click leaves behind
            level.getEntitiesOfClass(ItemEntity.class, new AABB(spot).inflate(8)).forEach(Entity::discard);
            level.getEntitiesOfClass(Mob.class, new AABB(spot).inflate(8), m -> !(m instanceof AbstractModAllay)).forEach(Entity::discard);
        }

        // Sections go into the report in this order, each heading carrying its list's size.
        put("== THE SHEPHERD'S DRY RUNS (" + verdicts.size() + ", " + kinds.size() + " listed besides the sheep)", verdicts);
        put("== SHEARED (" + shorn.size() + ")", shorn);
        put("== SHEARED, BUT IT TURNS INTO SOMETHING ELSE (" + turns.size() + ") - like the mooshroom: should it be left alone?", turns);
        put("== SHEARABLE KIND, NEVER READY (" + notReady.size() + ")", notReady);
        put("== MISSED (" + missed.size() + ") - shears do something to it, the shepherd doesn't see it", missed);
        put("== ANIMALS, FOR THE RANCHER (" + animals.size() + ")", animals);
        // write rewrites the whole file from every section in REPORT so far.
        write(helper);
        helper.succeed();
    }

    /**
     * Runs across many ticks; the timeout sits above the 11500-tick cut-off used below.
     */
    @GameTest(template = PLATFORM, timeoutTicks = 12000, batch = "shepherd")
    public static void shepherd(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        ShearDetection.forget();
        List<EntityType<?>> kinds = new ArrayList<>(ShearDetection.kinds(level));
        // The sheep is put first so it is always tried before any listed kind.
        kinds.add(0, EntityTypes.SHEEP);

        AllayGameTests.setDay(helper);
        AbstractModAllay allay = AllayGameTests.pet(helper, AllayGameTests.player(helper), true);
        allay.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.SHEARS));
        AllayGameTests.placeWorkChest(helper, allay, new BlockPos(8, 1, 2));
        AllayGameTests.keepAreaRunning(helper);
        // The pack is emptied so the end report shows only what this run brought in.
        allay.getBackpack().clearContent();

        // one of every kind that is ready to shear, spread out on a grid
        Map<Mob, String> herd = new LinkedHashMap<>();
        // i counts only kept mobs, so unready kinds take no grid slot; 25 fills a 5 by 5 grid. The
        // eighth kept mob (i = 7) stands at x = 3 + 2·3 = 9, z = 4 + 1·3 = 7.
        int i = 0;
        for (EntityType<?> type : kinds) {
            if (i >= 25) break;
            BlockPos at = new BlockPos(3 + (i % 5) * 3, 2, 4 + (i / 5) * 3);
            Mob mob = spawn(level, type, helper.absolutePos(at));
            if (mob == null || !ShearDetection.isReady(mob, new ItemStack(Items.SHEARS))) {
                if (mob != null) mob.discard();
                continue;
            }
            mob.setNoAi(true); // a frozen flock
            herd.put(mob, BuiltInRegistries.ENTITY_TYPE.getKey(type).toString());
            i++;
        }

        // Mobs already recorded as shorn, so each is logged once.
        Set<Mob> done = new HashSet<>();
        List<String> lines = new ArrayList<>();
        helper.onEachTick(() -> {
            for (Map.Entry<Mob, String> e : herd.entrySet()) {
                Mob herded = e.getKey();
                // A herded mob counts as shorn once it is removed or no longer ready; until then
                // it is skipped.
                if (done.contains(herded) || (!herded.isRemoved() && ShearDetection.isReady(herded, new ItemStack(Items.SHEARS)))) continue;
                done.add(herded);
                lines.add(e.getValue() + " shorn at tick " + helper.getTick()
                        + (herded.isRemoved() ? " (GONE: turned into something)" : ""));
            }
            // Searches 24 blocks around the structure origin; taking only items with tickCount 1
            // logs each drop on a single tick instead of every tick it lies there.
            for (ItemEntity item : level.getEntitiesOfClass(ItemEntity.class,
                    new AABB(helper.absolutePos(BlockPos.ZERO)).inflate(24),
                    candidate -> candidate.tickCount == 1)) { // fresh drops only
                // The drop is attributed to the nearest live herded mob by squared distance, or to
                // none if all are removed.
                Mob near = herd.keySet().stream().filter(m -> !m.isRemoved())
                        .min(Comparator.comparingDouble(m -> m.distanceToSqr(item))).orElse(null);
                lines.add("  an item fell at tick " + helper.getTick() + " (game " + level.getGameTime()
                        + ", at " + item.blockPosition().toShortString() + "): "
                        + item.getItem().getCount() + " "
                        + BuiltInRegistries.ITEM.getKey(item.getItem().getItem()) + ", thrown by "
                        + (item.getOwner() == null ? "nobody" : BuiltInRegistries.ENTITY_TYPE.getKey(item.getOwner().getType()))
                        + ", nearest " + (near == null ? "none" : herd.get(near) + " holding " + near.getMainHandItem())
                        + ", allay shearing: " + allay.isShearing());
            }
        });

        // The check is retried each tick: before tick 11500 the fail holds it back until every
        // herded mob is shorn, after that it passes anyway and unshorn ones are reported.
        helper.succeedWhen(() -> {
            if (done.size() < herd.size() && helper.getTick() < 11500)
                helper.fail(done.size() + " of " + herd.size() + " shorn");

            // The per-tick log is copied so the summary lines can be appended after it.
            List<String> out = new ArrayList<>(lines);
            herd.forEach((herded, name) -> {
                if (!done.contains(herded)) out.add(name + " NEVER SHORN");
            });
            List<String> pack = new ArrayList<>();
            for (int s = 0; s < allay.getBackpack().getContainerSize(); s++) {
                ItemStack stack = allay.getBackpack().getItem(s);
                if (!stack.isEmpty()) pack.add(stack.getCount() + " " + BuiltInRegistries.ITEM.getKey(stack.getItem()));
            }
            out.add("in its pack: " + pack);
            List<String> chest = new ArrayList<>();
            // Same relative position the work chest was placed at; if no container is there, the
            // chest list stays empty.
            if (level.getBlockEntity(helper.absolutePos(new BlockPos(8, 1, 2))) instanceof Container box) {
                for (int s = 0; s < box.getContainerSize(); s++) {
                    ItemStack stack = box.getItem(s);
                    if (!stack.isEmpty()) chest.add(stack.getCount() + " " + BuiltInRegistries.ITEM.getKey(stack.getItem()));
                }
            }
            out.add("in its work chest: " + chest);
            // Leftover drops are given relative positions beside the allay's, to see what it
            // failed to collect.
            out.add("left on the ground: " + level.getEntitiesOfClass(ItemEntity.class,
                    new AABB(helper.absolutePos(BlockPos.ZERO)).inflate(24)).stream()
                    .map(item -> item.getItem().getCount() + " "
                            + BuiltInRegistries.ITEM.getKey(item.getItem().getItem())
                            + " (" + item.tickCount + " ticks old, at "
                            + helper.relativePos(item.blockPosition()).toShortString()
                            + ", allay at " + helper.relativePos(allay.blockPosition()).toShortString() + ")")
                    .toList());
            put("== A REAL SHEPHERD (" + herd.size() + " animals)", out);
            write(helper);
        });
    }

    /**
     * Longest timeout of the three, above the 23500-tick cut-off used below.
     */
    @GameTest(template = PLATFORM, timeoutTicks = 24000, batch = "rancher")
    public static void rancher(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        LivestockDetection.forget();
        // at most a dozen non-vanilla livestock kinds
        List<EntityType<?>> kinds = new ArrayList<>();
        // Only non-vanilla kinds, the first 12 in the set's iteration order; later ones are
        // visited but not added.
        for (EntityType<?> type : LivestockDetection.kinds(level)) {
            if ("minecraft".equals(BuiltInRegistries.ENTITY_TYPE.getKey(type).getNamespace())) continue;
            if (kinds.size() < 12) kinds.add(type);
        }

        AllayGameTests.setDay(helper);
        AbstractModAllay allay = AllayGameTests.rancher(helper, AllayGameTests.player(helper));
        // The returned chest position is where the supplies are filled.
        BlockPos chest = AllayGameTests.placeWorkChest(helper, allay, new BlockPos(8, 1, 2));
        AllayGameTests.keepAreaRunning(helper);

        // a pair per kind, and four of the first item each kind eats put in the chest
        List<ItemStack> supplies = new ArrayList<>();
        // Six empty buckets, the total the bucket balance below checks against.
        supplies.add(new ItemStack(Items.BUCKET, 6));
        Map<EntityType<?>, Mob[]> pairs = new LinkedHashMap<>();
        Map<EntityType<?>, String> foods = new LinkedHashMap<>();
        int i = 0;
        for (EntityType<?> type : kinds) {
            // Three columns 5 apart, rows 3 apart, each pair's second mob 2 blocks east: i = 4
            // puts the pair at x = 7 and 9, z = 8.
            BlockPos at = new BlockPos(2 + (i % 3) * 5, 2, 5 + (i / 3) * 3);
            Mob a = spawn(level, type, helper.absolutePos(at));
            Mob b = spawn(level, type, helper.absolutePos(at.east(2)));
            // A kind whose copies aren't both Animal is skipped without taking a grid slot.
            if (!(a instanceof Animal first) || !(b instanceof Animal)) continue;
            Item food = null;
            // The first item in registry order that the animal accepts as food is picked.
            for (Item item : BuiltInRegistries.ITEM) {
                try { if (first.isFood(new ItemStack(item))) { food = item; break; } } catch (Throwable ignored) {}
            }
            if (food != null) {
                final Item pick = food;
                // Kinds sharing a food share one stack: two kinds that pick the same item give one
                // stack of 8.
                ItemStack had = supplies.stream().filter(stack -> stack.is(pick)).findFirst().orElse(null);
                if (had == null) supplies.add(new ItemStack(food, 4));
                else had.grow(4);
            }
            foods.put(type, food == null ? "none" : BuiltInRegistries.ITEM.getKey(food).toString());
            pairs.put(type, new Mob[]{a, b});
            i++;
        }
        // At most 27 stacks are passed to fill.
        AllayGameTests.fill(helper, chest, supplies.subList(0, Math.min(supplies.size(), 27)).toArray(ItemStack[]::new));

        Set<EntityType<?>> fed = new HashSet<>();
        List<String> lines = new ArrayList<>();
        // A kind counts as fed, once, when both of its pair are in love on the same tick.
        helper.onEachTick(() -> pairs.forEach((entityType, pair) -> {
            if (fed.contains(entityType) || !((Animal) pair[0]).isInLove() || !((Animal) pair[1]).isInLove()) return;
            fed.add(entityType);
            lines.add(BuiltInRegistries.ENTITY_TYPE.getKey(entityType) + " pair fed (" + foods.get(entityType)
                    + ") at tick " + helper.getTick());
        }));

        // Same pattern as the shepherd: before tick 23500 it waits for every pair to be fed, then
        // it reports whatever state was reached.
        helper.succeedWhen(() -> {
            if (fed.size() < pairs.size() && helper.getTick() < 23500)
                helper.fail(fed.size() + " of " + pairs.size() + " pairs fed");

            List<String> out = new ArrayList<>(lines);
            pairs.forEach((entityType, pair) -> {
                if (!fed.contains(entityType)) out.add(BuiltInRegistries.ENTITY_TYPE.getKey(entityType)
                        + " NEVER FED (food " + foods.get(entityType) + ")");
            });
            // what it brought in, in its pack and its work chest
            List<String> got = new ArrayList<>();
            // The cast gives null when no block entity stands there, which the container loops
            // below guard against.
            Container box = (Container) level.getBlockEntity(
                    helper.absolutePos(new BlockPos(8, 1, 2)));
            for (Container container : new Container[]{allay.getBackpack(), box}) {
                for (int s = 0; container != null && s < container.getContainerSize(); s++) {
                    ItemStack stack = container.getItem(s);
                    // Buckets and any supplied food item are left out, so only items the allay
                    // brought in are listed.
                    if (!stack.isEmpty() && !stack.is(Items.BUCKET)
                            && supplies.stream().noneMatch(sup -> sup.is(stack.getItem())))
                        got.add(stack.getCount() + " " + BuiltInRegistries.ITEM.getKey(stack.getItem()));
                }
            }
            // a bucket may only change hands: empty in, milk out, one out for one in
            int buckets = 0, filled = 0;
            for (Container container : new Container[]{allay.getBackpack(), box}) {
                for (int s = 0; container != null && s < container.getContainerSize(); s++) {
                    ItemStack stack = container.getItem(s);
                    // Empty buckets and filled ones are counted apart: 4 empty plus 2 milk make 6
                    // and pass, 5 plus 2 gets flagged.
                    buckets += stack.is(Items.BUCKET) ? stack.getCount() : 0;
                    filled += !stack.is(Items.BUCKET) && (stack.getItem() instanceof BucketItem
                            || stack.is(Items.MILK_BUCKET)) ? stack.getCount() : 0;
                }
            }
            out.add("brought in (milk...): " + got);
            out.add("buckets: " + buckets + " empty + " + filled + " filled (gave it 6)"
                    + (buckets + filled != 6 ? " - BUCKETS GAINED OR LOST" : ""));
            put("== A REAL RANCHER (" + pairs.size() + " pairs)", out);
            write(helper);
        });
    }

    /**
     * Creates an entity of the type; anything that isn't a Mob is discarded and null is returned.
     */
    private static Mob spawn(ServerLevel level, EntityType<?> type, BlockPos at) {
        Entity made = type.create(level);
        if (!(made instanceof Mob mob)) {
            if (made != null) made.discard();
            return null;
        }
        // Centred on the block at zero yaw and pitch.
        mob.snapTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, 0, 0);
        mob.setNoAi(true);
        // Age 0 makes an ageable mob an adult, so readiness and feeding aren't judged on a baby.
        if (mob instanceof AgeableMob ageable) ageable.setAge(0);
        // Persistence keeps the mob from despawning during the long tests.
        mob.setPersistenceRequired();
        level.addFreshEntity(mob);
        return mob;
    }

    /** Clicked with {@code held} by a player; reports what changed in hand, inventory and around the mob. */
    private static String clickWith(ServerLevel level, FakePlayer player, Mob mob, ItemStack held) {
        // Callers pass spawn's result, which can be null.
        if (mob == null) return "nothing (couldn't make one)";

        Vec3 at = mob.position();
        player.getInventory().clearContent();
        // Yaw 0 faces +z, so the player stands 1.5 blocks north of the mob, facing it.
        player.snapTo(at.x, at.y, at.z - 1.5, 0, 0);
        player.setItemInHand(InteractionHand.MAIN_HAND, held.copy());
        // Entities within 3 blocks before the click; anything absent from this set afterwards is
        // new.
        Set<Entity> before = new HashSet<>(level.getEntities((Entity) null, new AABB(at, at).inflate(3), other -> true));
        InteractionResult result;
        try {
            // A throw during the interaction is returned as CRASH text instead of failing the
            // test.
            result = player.interactOn(mob, InteractionHand.MAIN_HAND);
        } catch (Throwable t) {
            return "CRASH " + t;
        }
        List<String> got = new ArrayList<>();
        ItemStack now = player.getMainHandItem();
        // Item and components are compared, not count, so a bucket becoming a milk bucket or
        // shears taking damage shows as "hand now ...".
        if (!ItemStack.isSameItemSameComponents(now, held))
            got.add("hand now " + (now.isEmpty() ? "empty" : now.getCount() + " " + BuiltInRegistries.ITEM.getKey(now.getItem())));
        // The selected slot is skipped since the hand check above already covers it; any other
        // filled slot was added by the click.
        for (int s = 0; s < player.getInventory().getContainerSize(); s++) {
            ItemStack stack = player.getInventory().getItem(s);
            if (!stack.isEmpty() && s != player.getInventory().selected)
                got.add("+ " + stack.getCount() + " " + BuiltInRegistries.ITEM.getKey(stack.getItem()));
        }
        for (Entity e : level.getEntities((Entity) null, new AABB(at, at).inflate(3), other -> true)) {
            if (before.contains(e) || e == player) continue;
            got.add(e instanceof ItemEntity item
                    ? "dropped " + item.getItem().getCount() + " " + BuiltInRegistries.ITEM.getKey(item.getItem().getItem())
                    : "spawned " + BuiltInRegistries.ENTITY_TYPE.getKey(e.getType()));
            // New non-mob entities are discarded here; new mobs are left for the caller's cleanup.
            if (!(e instanceof Mob)) e.discard();
        }
        if (mob.isRemoved()) got.add("IT WAS REMOVED");
        player.getInventory().clearContent();
        // The interaction result is appended in parentheses either way.
        return got.isEmpty() ? "nothing (" + result + ")" : String.join(", ", got) + " (" + result + ")";
    }

    /**
     * Formats stacks as "[count id, count id]"; an empty list gives "[]".
     */
    private static String items(List<ItemStack> stacks) {
        return stacks.stream().map(s -> s.getCount() + " " + BuiltInRegistries.ITEM.getKey(s.getItem()))
                .collect(Collectors.joining(", ", "[", "]"));
    }

    /**
     * Replaces any section already under the same heading.
     */
    private static synchronized void put(String head, List<String> lines) {
        REPORT.put(head, lines);
    }

    /**
     * Each section is written as its heading, its lines, then a blank line.
     */
    private static synchronized void write(GameTestHelper helper) {
        List<String> all = new ArrayList<>();
        REPORT.forEach((head, lines) -> {
            all.add(head);
            all.addAll(lines);
            all.add("");
        });
        try {
            // Written relative to the working directory, replacing any earlier file; a failed
            // write fails the test.
            Files.write(Path.of("animals.txt"), all);
        } catch (IOException e) {
            helper.fail("couldn't write the report: " + e);
        }
    }
}
