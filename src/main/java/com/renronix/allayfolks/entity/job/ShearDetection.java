package com.renronix.allayfolks.entity.job;

import com.mojang.authlib.GameProfile;
import com.renronix.allayfolks.AllayFolks;
import com.renronix.allayfolks.registry.ModTags;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.Shearable;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.animal.sheep.Sheep;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.IShearable;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.common.util.FakePlayerFactory;

/**
 * Finds out which kinds of animal the allays can shear and how: sheep always, kinds tagged as
 * shepherd animals, and other animals that give something when sheared in a dry run - either
 * through {@link IShearable} or {@link Shearable}, or by right-clicking them with shears.
 */
public final class ShearDetection {
    /** How a kind is sheared: through its own shearing interface, or by a right-click with
     * shears in hand. */
    public enum Way { API, CLICK }

    /**
     * A fixed profile lets FakePlayerFactory hand back the same fake player each time for a level,
     * which is why its inventory is cleared around every click.
     */
    private static final GameProfile SHEPHERD = new GameProfile(
        UUID.fromString("5e7a3b1c-3f1d-4c2e-9b8a-a11af01d5ee9"), "[Allay Shepherd]");
    /** How long a click-shorn animal counts as bare: 5 minutes. */
    private static final long CLICK_REGROW_TICKS = 6000;

    /** The first item the last shearing of each kind gave. */
    private static final Map<EntityType<?>, ItemStack> LAST_DROP = new ConcurrentHashMap<>();
    /** Game time until which a click-shorn animal counts as bare. */
    private static final Map<UUID, Long> BARE_UNTIL = new ConcurrentHashMap<>();

    /**
     * Null means the kinds have not been looked for yet; it is only set once a whole look is
     * built, so readers see either nothing or a finished map.
     */
    @Nullable
    private static volatile Map<EntityType<?>, Way> kinds;
    /** What the last look found out about each kind; cleared on every new look. */
    private static final Map<EntityType<?>, String> VERDICTS = new ConcurrentHashMap<>();
    /** Kinds treated as tagged, for tests. */
    private static final Set<EntityType<?>> FOR_TESTS = new HashSet<>();

    private ShearDetection() {}

    /** Forgets the kinds found, so they are looked for again. Bare timers are kept. */
    public static void forget() {
        // Last drops and bare timers both outlive this; only the kinds are looked for again.
        kinds = null;
    }

    /** For the tests: treat a kind as if it were tagged, and look again. It stays for good. */
    public static void shearForTests(EntityType<?> type) {
        FOR_TESTS.add(type);
        kinds = null;
    }

    /** For the tests: dry-run shearing a kind and say how it was sheared, or null if it wasn't. */
    @Nullable
    public static Way dryRunForTests(ServerLevel level, EntityType<?> type) {
        return dryRun(level, type);
    }

    /** For the tests: what the last look found out about a kind, or null if nothing was noted. */
    @Nullable
    public static String verdictOf(EntityType<?> type) {
        return VERDICTS.get(type);
    }

    @Nullable
    private static Way wayOf(Entity animal) {
        // Only mobs on the server side have a way; anything else is never sheared.
        if (!(animal instanceof Mob) || !(animal.level() instanceof ServerLevel level)) return null;
        // Sheep are not in the looked-up kinds, so they are answered here without a look.
        if (animal.getType() == EntityTypes.SHEEP) return Way.API;
        return kindsIn(level).get(animal.getType());
    }

    /** Whether this animal is of a kind the allays can shear at all, ready or not. */
    public static boolean isShearableKind(Entity animal) {
        return wayOf(animal) != null;
    }

    /** Whether this animal can be sheared right now. Through the API the animal is asked; after
     * a click it counts as bare until its timer runs out. */
    public static boolean isReady(Mob animal, ItemStack shears) {
        Way way = wayOf(animal);
        if (way == null || !animal.isAlive()) return false;
        // Babies are never sheared
        if (animal instanceof AgeableMob ageable && ageable.isBaby()) return false;
        if (way == Way.CLICK) {
            // A click on a tame animal may do something else than shear it
            if (animal instanceof TamableAnimal pet && pet.isTame()) return false;
            Long bareUntil = BARE_UNTIL.get(animal.getUUID());
            // No entry means this animal was never click-shorn; a timer equal to the game time
            // counts as run out.
            return bareUntil == null || bareUntil <= animal.level().getGameTime();
        }
        return readyByApi(animal, shears);
    }

    private static boolean readyByApi(Mob animal, ItemStack shears) {
        try {
            if (animal instanceof IShearable shearable)
                return shearable.isShearable(null, shears, animal.level(), animal.blockPosition());
            return animal instanceof Shearable plain && plain.readyForShearing();
        } catch (Throwable e) {
            // Some animals throw when asked without a player
            AllayFolks.LOGGER.debug("Shepherd: {} wouldn't say if it can be sheared",
                BuiltInRegistries.ENTITY_TYPE.getKey(animal.getType()), e);
            return false;
        }
    }

    /**
     * Shears the animal, through the API or by a click, and returns what it gave. Items dropped
     * nearby by the shearing are picked up and counted too.
     */
    public static List<ItemStack> shear(ServerLevel level, Mob animal, ItemStack shears) {
        // Items already lying nearby aren't part of this shearing
        Set<ItemEntity> before = new HashSet<>(lying(level, animal));
        List<ItemStack> drops = new ArrayList<>();
        try {
            if (wayOf(animal) == Way.CLICK) {
                List<Entity> joined = TrialRun.run(() -> drops.addAll(click(level, animal, shears)));
                for (Entity entity : joined) {
                    // Items spawned by the click count as drops; anything else goes into the world
                    if (entity instanceof ItemEntity item) drops.add(item.getItem().copy());
                    else level.addFreshEntity(entity);
                }
                // The timer is set even when the click gave nothing, but not when it threw. At
                // game time 1000 the animal counts as bare until 7000.
                BARE_UNTIL.put(animal.getUUID(), level.getGameTime() + CLICK_REGROW_TICKS);
            } else drops.addAll(byApi(level, animal, shears));
        } catch (Throwable e) {
            AllayFolks.LOGGER.warn("Shepherd: shearing {} failed", BuiltInRegistries.ENTITY_TYPE.getKey(animal.getType()), e);
        }
        // Fresh items that weren't there before came from the shearing
        for (ItemEntity item : lying(level, animal)) {
            // Items already gone, such as ones picked up meanwhile, are not counted twice.
            if (!before.contains(item) && item.isAlive()) {
                drops.add(item.getItem().copy());
                item.discard();
            }
        }
        // Only the first drop is kept, as one item, for woolOf to use for kinds without a wool
        // colour.
        if (!drops.isEmpty()) LAST_DROP.put(animal.getType(), drops.get(0).copyWithCount(1));
        return drops;
    }

    /** Shears through {@link IShearable} or {@link Shearable}, catching the drops instead of
     * letting them fall. */
    private static List<ItemStack> byApi(Level level, Mob animal, ItemStack shears) {
        List<ItemStack> drops = new ArrayList<>();
        if (animal instanceof IShearable shearable) {
            // A copy is passed so the caller's shears stack is left as it was.
            for (ItemStack drop : shearable.onSheared(null, shears.copy(), level, animal.blockPosition()))
                if (!drop.isEmpty()) drops.add(drop.copy());
        } else if (animal instanceof Shearable plain) {
            // captureDrops swaps in a fresh list and hands back the one before; the second call
            // puts the previous list back and returns what was caught, so an outer capture carries
            // on unchanged.
            Collection<ItemEntity> previous = animal.captureDrops(new ArrayList<>());
            // On a level that isn't a ServerLevel nothing is sheared and the list stays empty.
            if (level instanceof ServerLevel server) plain.shear(server, SoundSource.NEUTRAL, shears);
            Collection<ItemEntity> caught = animal.captureDrops(previous);
            if (caught != null) caught.forEach(item -> drops.add(item.getItem().copy()));
        }
        return drops;
    }

    /**
     * Right-clicks the animal with the shears as a fake player and returns what ended up in the
     * player's inventory, apart from the shears.
     */
    private static List<ItemStack> click(ServerLevel level, Mob animal, ItemStack shears) {
        FakePlayer player = FakePlayerFactory.get(level, SHEPHERD);
        // Leftovers from any earlier use of this fake player would otherwise be counted as drops.
        player.getInventory().clearContent();
        // Stands one block away from the animal
        player.snapTo(animal.getX(), animal.getY(), animal.getZ() - 1.0, 0, 0);
        player.setItemInHand(InteractionHand.MAIN_HAND, shears.copy());
        List<ItemStack> got = new ArrayList<>();
        try {
            player.interactOn(animal, InteractionHand.MAIN_HAND, Vec3.ZERO);
            for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
                ItemStack stack = player.getInventory().getItem(slot);
                // Any stack of the shears' item is skipped, not only the stack put in hand.
                if (!stack.isEmpty() && !stack.is(shears.getItem())) got.add(stack.copy());
            }
        } finally {
            // Cleared even when the click throws, so the shared fake player never carries items
            // into the next click.
            player.getInventory().clearContent();
        }
        return got;
    }

    private static List<ItemEntity> lying(ServerLevel level, Mob animal) {
        // Only items in their first two ticks are seen, so older items nearby never count as
        // drops.
        return level.getEntitiesOfClass(ItemEntity.class,
            animal.getBoundingBox().inflate(2.0), item -> item.tickCount < 2);
    }

    /** A sheep's own wool colour, else what this kind gave last, else white wool. */
    public static ItemStack woolOf(Mob animal, int count) {
        if (animal instanceof Sheep sheep)
            return new ItemStack(Items.WOOL.pick(sheep.getColor()), count);
        ItemStack last = LAST_DROP.get(animal.getType());
        return last != null ? last.copyWithCount(count) : new ItemStack(Items.WOOL.white(), count);
    }

    /**
     * The kinds found to be shearable, sheep aside. Looks for them first if that hasn't been
     * done yet and a level is given; without a level it's empty until then.
     */
    public static Set<EntityType<?>> kinds(@Nullable ServerLevel level) {
        Map<EntityType<?>, Way> known = kinds;
        // Without a level nothing is looked for and nothing is stored, so a later call with a
        // level still looks.
        if (known == null && level == null)
            return Set.of(); // Not looked for yet
        return (known != null ? known : kindsIn(level)).keySet();
    }

    /** Looks through every entity type once and remembers how each shearable kind is sheared. */
    private static Map<EntityType<?>, Way> kindsIn(ServerLevel level) {
        Map<EntityType<?>, Way> known = kinds;
        if (known != null) return known;
        Map<EntityType<?>, Way> found = new LinkedHashMap<>();
        // Verdicts from an earlier look are dropped so they only describe this one.
        VERDICTS.clear();
        for (EntityType<?> type : BuiltInRegistries.ENTITY_TYPE) {
            // The exclusion tag is checked before the shepherd tag and the test set, so it wins
            // over both; sheep are left out because wayOf answers for them directly.
            if (type == EntityTypes.SHEEP
                || type.builtInRegistryHolder().is(ModTags.Entities.NOT_SHEPHERD_ANIMALS)) continue;
            // Our own mobs aren't sheared
            if ("allayfolks".equals(BuiltInRegistries.ENTITY_TYPE.getKey(type).getNamespace())) continue;
            boolean tagged = type.builtInRegistryHolder().is(ModTags.Entities.SHEPHERD_ANIMALS)
                || FOR_TESTS.contains(type);
            // Untagged misc entities such as boats are skipped
            if (!tagged && type.getCategory() == MobCategory.MISC) continue;
            try {
                // Tagged kinds are never dry-run, so they are kept even if shearing them gives
                // nothing.
                Way way = tagged ? taggedWay(level, type) : dryRun(level, type);
                if (way != null) found.put(type, way);
            } catch (Throwable e) {
                AllayFolks.LOGGER.debug("Shepherd: couldn't look at {}",
                    BuiltInRegistries.ENTITY_TYPE.getKey(type), e);
            }
        }
        AllayFolks.LOGGER.info("Shepherd: {} more kinds of animal to shear found", found.size());
        kinds = found;
        return found;
    }

    /** Tagged kinds are sheared through their interface if they have one, otherwise by a click.
     */
    @Nullable
    private static Way taggedWay(ServerLevel level, EntityType<?> type) {
        Entity made = type.create(level, EntitySpawnReason.COMMAND);
        if (!(made instanceof Mob)) return null;
        // A kind with a shearing interface is always sheared through it, even if a click would
        // also work.
        Way way = made instanceof IShearable || made instanceof Shearable ? Way.API : Way.CLICK;
        made.discard();
        return way;
    }

    /** Shears a throwaway animal of the kind once to see whether and how it can be sheared. */
    @Nullable
    private static Way dryRun(ServerLevel level, EntityType<?> type) {
        Entity made = type.create(level, EntitySpawnReason.COMMAND);
        // Only animals are dry-run; tagged kinds need only be mobs.
        if (!(made instanceof Animal animal)) {
            if (made != null) made.discard();
            return null;
        }
        // Placed at the respawn point, at the bottom of the world, as an adult
        BlockPos at = level.getRespawnData().pos();
        animal.snapTo(at.getX() + 0.5, level.getMinY() + 1.0, at.getZ() + 0.5, 0, 0);
        // Made an adult because babies are never treated as ready.
        animal.setAge(0);
        boolean byApi = animal instanceof IShearable || animal instanceof Shearable;
        // An interface kind that won't say it is ready for a brand-new adult is never counted.
        if (byApi && !readyByApi(animal, new ItemStack(Items.SHEARS))) {
            VERDICTS.put(type, "never ready (left out)");
            animal.discard();
            return null;
        }
        List<ItemStack> got = new ArrayList<>();
        // Entities that join the level during the trial run are handed back here
        List<Entity> joined = TrialRun.run(() -> {
            try {
                got.addAll(byApi ? byApi(level, animal, new ItemStack(Items.SHEARS))
                    : click(level, animal, new ItemStack(Items.SHEARS)));
            } catch (Throwable e) {
                AllayFolks.LOGGER.debug("Shepherd: dry run on {} failed",
                    BuiltInRegistries.ENTITY_TYPE.getKey(type), e);
            }
        });
        // Removed, or a mob spawned: it turned into something else
        boolean turned = animal.isRemoved() || joined.stream().anyMatch(entity -> entity instanceof Mob);
        // Dropped items count as what it gave
        joined.stream().filter(entity -> entity instanceof ItemEntity).forEach(entity -> got.add(((ItemEntity) entity).getItem()));
        // The animal is discarded only after turned has been worked out, since discarding it would
        // mark it removed and make every kind look as if it turned.
        animal.discard();
        if (turned) {
            VERDICTS.put(type, "turns into something else (left alone)");
            return null;
        }
        if (got.isEmpty()) {
            // Click kinds that give nothing get no verdict; only interface kinds are noted.
            if (byApi) VERDICTS.put(type, "gives nothing (left alone)");
            return null;
        }
        VERDICTS.put(type, (byApi ? "sheared" : "sheared by a click") + ": "
            + got.stream().map(stack -> stack.getCount() + " " + BuiltInRegistries.ITEM.getKey(stack.getItem())).toList());
        return byApi ? Way.API : Way.CLICK;
    }
}
