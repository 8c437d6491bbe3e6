package com.renronix.allayfolks.entity.job;

import com.mojang.authlib.GameProfile;
import com.renronix.allayfolks.AllayFolks;
import com.renronix.allayfolks.registry.ModTags;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.animal.chicken.Chicken;
import net.minecraft.world.entity.animal.cow.Cow;
import net.minecraft.world.entity.animal.equine.AbstractHorse;
import net.minecraft.world.entity.animal.goat.Goat;
import net.minecraft.world.entity.animal.pig.Pig;
import net.minecraft.world.entity.animal.rabbit.Rabbit;
import net.minecraft.world.entity.animal.sheep.Sheep;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.common.util.FakePlayerFactory;

/**
 * Which animals the rancher keeps, and what each yields when milked.
 *
 * Found by trial, once, and cached: each creature kind is made, a fake player
 * offers it a bucket, and what comes back is its yield. Kinds tagged
 * allayfolks:rancher_livestock are kept whatever they yield; other kinds are
 * kept if they are farm animals or yield something, and never if they are
 * tamable, horses or hostile. Kinds tagged allayfolks:not_rancher_livestock and
 * this mod's own are never looked at.
 */
public final class LivestockDetection {

   /** Feed a farm animal eats. */
   private static final List<Item> FARM_FEED = List.of(Items.WHEAT, Items.WHEAT_SEEDS, Items.BEETROOT_SEEDS, Items.MELON_SEEDS, Items.PUMPKIN_SEEDS, Items.CARROT, Items.POTATO, Items.BEETROOT, Items.HAY_BLOCK);

   /** Meat: an animal that eats any of it isn't counted as a farm animal. */
   private static final List<Item> MEAT = List.of(Items.BEEF, Items.PORKCHOP, Items.CHICKEN, Items.MUTTON, Items.RABBIT, Items.COD, Items.SALMON, Items.ROTTEN_FLESH);

   /** The fake player that does the milking. */
   private static final GameProfile RANCHER = new GameProfile(UUID.fromString("5e7a3b1c-3f1d-4c2e-9b8a-a11af01d5eea"), "[Allay Rancher]");

   /**
    * Null until first built and again after forget(). Callers copy it into a local once, so a
    * forget() in between can't make it null halfway through a call.
    */
   @Nullable
   private static volatile Map<EntityType<?>, ItemStack> kinds;

   private LivestockDetection() {
   }

   /**
    * Clears the cache, so the kinds are looked for again next time.
    */
   public static void forget() {
      kinds = null;
   }

   public static boolean isLivestock(Entity entity) {
      // Only an Animal on a server level can count; on the client this is always false.
      return entity instanceof Animal && entity.level() instanceof ServerLevel level && kindsIn(level).containsKey(entity.getType());
   }

   /**
    * What the animal yields, read from the cache.
    *
    * @param entity the animal
    * @return a copy of that, empty if unknown or not livestock
    */
   public static ItemStack milkOf(Entity entity) {
      if (entity.level() instanceof ServerLevel level) {
         ItemStack milk = kindsIn(level).get(entity.getType());
         // Returns a copy, so a caller can't change the cached yield.
         return milk == null ? ItemStack.EMPTY : milk.copy();
      }
      return ItemStack.EMPTY;
   }

   /**
    * @param level a level to look in if nothing is cached yet, or null to only read the cache
    * @return the livestock kinds known
    */
   public static Set<EntityType<?>> kinds(@Nullable ServerLevel level) {
      Map<EntityType<?>, ItemStack> known = kinds;
      // With no cache and no level, returns an empty set instead of building one.
      if (known == null && level == null) {
         return Set.of();
      }
      return (known != null ? known : kindsIn(level)).keySet();
   }

   /**
    * Offers the animal a bucket from a fake player's main hand.
    *
    * @param level the level the animal is in
    * @param animal the animal to milk
    * @return what the bucket became, or empty
    */
   public static ItemStack milk(ServerLevel level, Animal animal) {
      FakePlayer player = FakePlayerFactory.get(level, RANCHER);
      // Cleared first, so leftovers from an earlier milking aren't taken for this one's yield.
      player.getInventory().clearContent();
      // Stands one block toward -Z from the animal, at yaw 0, which faces +Z, toward the animal.
      player.snapTo(animal.getX(), animal.getY(), animal.getZ() - 1.0, 0.0F, 0.0F);
      player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.BUCKET));

      ItemStack found;
      try {
         player.interactOn(animal, InteractionHand.MAIN_HAND, Vec3.ZERO);
         ItemStack now = player.getMainHandItem();
         // An empty hand or one still holding a bucket may mean the yield went into the inventory,
         // so the first slot holding something other than a bucket is taken.
         if (now.isEmpty() || now.is(Items.BUCKET)) {
            int slot = 0;

            while (true) {
               if (slot < player.getInventory().getContainerSize()) {
                  ItemStack stack = player.getInventory().getItem(slot);
                  if (stack.isEmpty() || stack.is(Items.BUCKET)) {
                     slot++;
                     continue;
                  }

                  found = stack.copy();
                  break;
               }

               // Reached when no slot holds anything but empties or buckets.
               return ItemStack.EMPTY;
            }
         } else {
            return now.copy();
         }
      } catch (Throwable e) {
         AllayFolks.LOGGER.debug("Rancher: milking {} failed", BuiltInRegistries.ENTITY_TYPE.getKey(animal.getType()), e);
         return ItemStack.EMPTY;
      } finally {
         // Runs on every exit path, so the shared fake player never keeps items.
         player.getInventory().clearContent();
      }

      return found;
   }

   private static Map<EntityType<?>, ItemStack> kindsIn(ServerLevel level) {
      Map<EntityType<?>, ItemStack> known = kinds;
      if (known != null) {
         return known;
      } else {
         Map<EntityType<?>, ItemStack> found = new LinkedHashMap<>();

         for (EntityType<?> type : BuiltInRegistries.ENTITY_TYPE) {
            // Kinds tagged not_rancher_livestock and this mod's own are never made.
            if (!type.builtInRegistryHolder().is(ModTags.Entities.NOT_RANCHER_LIVESTOCK) && !"allayfolks".equals(BuiltInRegistries.ENTITY_TYPE.getKey(type).getNamespace())) {
               boolean tagged = type.builtInRegistryHolder().is(ModTags.Entities.RANCHER_LIVESTOCK);
               // An untagged kind is tried only if it is in the CREATURE category.
               if (tagged || type.getCategory() == MobCategory.CREATURE) {
                  try {
                     ItemStack milk = look(level, type, tagged);
                     if (milk != null) {
                        found.put(type, milk);
                     }
                  } catch (Throwable e) {
                     // A kind whose trial throws is left out, and the scan goes on.
                     AllayFolks.LOGGER.debug("Rancher: couldn't look at {}", BuiltInRegistries.ENTITY_TYPE.getKey(type), e);
                  }
               }
            }
         }

         AllayFolks.LOGGER.info("Rancher: {} kinds of livestock found", found.size());
         // Cached even when empty, so the registry isn't scanned again until forget().
         kinds = found;
         return found;
      }
   }

   /**
    * Makes one of the kind and tries milking it; a milking that removes it or
    * brings in a mob yields nothing.
    *
    * @param level the level to make it in
    * @param type the kind in question
    * @param tagged whether the kind is tagged as livestock
    * @return what it yields, or null if it isn't livestock
    */
   @Nullable
   private static ItemStack look(ServerLevel level, EntityType<?> type, boolean tagged) {
      Entity made = type.create(level, EntitySpawnReason.COMMAND);
      // Anything that isn't an Animal is discarded straight away and counts as not livestock.
      if (!(made instanceof Animal animal)) {
         if (made != null) {
            made.discard();
         }

         return null;
      } else {
         try {
            boolean farm = tagged
               || !(animal instanceof TamableAnimal)
                  && !(animal instanceof AbstractHorse)
                  && !(animal instanceof Enemy)
                  && (
                     animal instanceof Cow
                        || animal instanceof Pig
                        || animal instanceof Chicken
                        || animal instanceof Sheep
                        || animal instanceof Rabbit
                        || animal instanceof Goat
                        || eatsFarmFeed(animal)
                        || ShearDetection.kinds(level).contains(type)
                  );
            // Placed at the respawn x and z, one block above the world's lowest y.
            BlockPos at = level.getRespawnData().pos();
            animal.snapTo(at.getX() + 0.5, level.getMinY() + 1.0, at.getZ() + 0.5, 0.0F, 0.0F);
            // Age 0 makes it an adult.
            animal.setAge(0);
            ItemStack[] milk = new ItemStack[]{ItemStack.EMPTY};
            List<Entity> joined = TrialRun.run(() -> milk[0] = milk(level, animal));
            // An animal removed, or a mob among the entities TrialRun.run reports, means the
            // milking yields nothing.
            boolean turned = animal.isRemoved() || joined.stream().anyMatch(entity -> entity instanceof Mob);
            if (turned) {
               milk[0] = ItemStack.EMPTY;
            }

            // A farm kind is kept with whatever it yields, even nothing. Any other kind needs a
            // yield and must not be tamable, a horse or hostile.
            return !farm && (milk[0].isEmpty() || animal instanceof TamableAnimal || animal instanceof AbstractHorse || animal instanceof Enemy) ? null : milk[0];
         } finally {
            // Discarded however the trial ends.
            animal.discard();
         }
      }
   }

   /**
    * Whether the animal eats some farm feed and no meat.
    *
    * @param animal the animal in question
    * @return true for a farm eater
    */
   private static boolean eatsFarmFeed(Animal animal) {
      boolean feed = false;

      for (Item item : FARM_FEED) {
         // Tests every feed item; a single one is enough.
         feed |= eats(animal, item);
      }

      if (!feed) {
         return false;
      } else {
         for (Item item : MEAT) {
            if (eats(animal, item)) {
               return false;
            }
         }

         return true;
      }
   }

   private static boolean eats(Animal animal, Item item) {
      try {
         // Anything thrown counts as not food.
         return animal.isFood(new ItemStack(item));
      } catch (Throwable e) {
         return false;
      }
   }
}
