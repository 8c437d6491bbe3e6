package com.renronix.allayfolks.entity.job;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.renronix.allayfolks.AllayFolks;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.fml.loading.FMLPaths;

import org.jetbrains.annotations.Nullable;

/**
 * Animation speeds, by group and by single animation. A speed is 1.0 as
 * designed and 0.5 at half speed; each dial keeps its reciprocal, slow, the
 * factor tick counts are stretched by. The dials are read from and written to
 * a file in the game directory.
 */
public final class JobPace {

   private JobPace() {
   }

   /**
    * One dial: its name, the key it is recorded by in the file, and how slow it
    * runs, as the factor it multiplies ticks by (1.0 as designed, 2.0 twice the ticks).
    */
   public static final class Pace {
      public final String name;
      /**
       * Volatile because set() and load() turn dials that other code reads on each play; every
       * read sees the latest write.
       */
      public volatile double slow;

      Pace(String name, double slow) {
         this.name = name;
         this.slow = slow;
      }

      /**
       * The speed this factor runs at.
       *
       * @return 1.0 as designed; 0.5 at half speed
       */
      public double speed() {
         // Slow 2.0 gives speed 0.5; slow 4/3, as OTHERS starts, gives 0.75.
         return 1.0 / this.slow;
      }

      /**
       * The tick count for something designed against 1.0, stretched to this pace.
       *
       * @param ticks the count as designed
       * @return that count at this pace, rounded off
       */
      public int t(int ticks) {
         // 30 ticks at slow 1.5 give 45; 10 ticks at 4/3 give 13.33, rounded to 13.
         return (int) Math.round(ticks * this.slow);
      }

      /**
       * Every count in a list, to this pace.
       *
       * @param ticks the counts as designed
       * @return them at this pace
       */
      public int[] t(int... ticks) {
         int[] paced = new int[ticks.length];

         for (int i = 0; i < paced.length; i++) {
            paced[i] = this.t(ticks[i]);
         }

         return paced;
      }

      /**
       * A point counted in ticks, in animation seconds.
       *
       * @param ticksSince how far the animation has run, in ticks
       * @return the same moment in the animation's own seconds
       */
      public double seconds(double ticksSince) {
         // 20 ticks to a second, then scaled down by slow: 40 ticks at slow 2.0 are 1.0 animation
         // second.
         return ticksSince / 20.0 / this.slow;
      }
   }

   /** As designed: the one-shots, and the job loops named in {@link #of(String)}. */
   public static final Pace FULL = new Pace("full", 1.0);

   /** Everything that has no group of its own. */
   public static final Pace OTHERS = new Pace("others", 1.3333333333333333);

   /** The life animations: idle, flying, wings, faces, holding. */
   public static final Pace LIFE = new Pace("life", 1.0);

   /** The jobs' animations, one group per job. */
   public static final Pace MINER = new Pace("miner", 2.0), LUMBERJACK = new Pace("lumberjack", 2.0), FARMER = new Pace("farmer", 1.5), SHEPHERD = new Pace("shepherd", 2.0), RANCHER = new Pace("rancher", 1.5), FISHER = new Pace("fisher", 2.0);

   /** The petting animations. */
   public static final Pace PETTING = new Pace("petting", 1.0);

   /** The building animations. */
   public static final Pace BUILDER = new Pace("builder", 1.0);

   /** The groups by name, in insertion order. */
   public static final Map<String, Pace> GROUPS = new LinkedHashMap<>();
   /**
    * Dials for single animations, which override their group. Concurrent because set() and reset()
    * change it while of(), life() and gallery() read it.
    */
   private static final Map<String, Pace> ANIMATIONS = new ConcurrentHashMap<>();

   /** The one-shots by name; they play as designed. */
   private static final Set<String> ONE_SHOTS = Set.of("spawn", "hurt", "pickup", "eat", "interact1", "interact2", "interact3", "arm_pat", "arm_feed", "arm_give");

   public static final int SLOW = 1;
   public static final double SPEED = 1.0;

   /** Everyday animations, which the gallery plays on the life dial. */
   private static final Set<String> EVERYDAY;

   static {
      // Sets the order the groups are written to the file in. This loop must run before load(),
      // which finds groups by name and skips any it can't find.
      for (Pace pace : new Pace[] { LIFE, MINER, LUMBERJACK, FARMER, SHEPHERD, RANCHER, FISHER, PETTING, BUILDER, OTHERS }) {
         GROUPS.put(pace.name, pace);
      }

      // Runs during class setup. EVERYDAY is assigned afterwards, and load() doesn't read it.
      load();
      EVERYDAY = Set.of("idle", "walk", "sit", "dance", "death", "blink", "wings", "holding", "holding_tool", "attack");
   }

   /**
    * A tick count at the pace of {@link #OTHERS}.
    *
    * @param ticks the count as designed
    * @return that count at that pace, rounded off
    */
   public static int t(int ticks) {
      return OTHERS.t(ticks);
   }

   /**
    * Tick counts at the pace of {@link #OTHERS}.
    *
    * @param ticks the counts as designed
    * @return them at that pace
    */
   public static int[] t(int... ticks) {
      return OTHERS.t(ticks);
   }

   /**
    * A point counted in ticks, in animation seconds at the pace of {@link #OTHERS}.
    *
    * @param ticksSince how far the animation has run
    * @return the same moment, in the animation's own seconds
    */
   public static double animSeconds(double ticksSince) {
      return OTHERS.seconds(ticksSince);
   }

   /**
    * An animation's own dial if it has one; else a few job loops run as
    * designed, a job's animation runs on its job's group, found by the name's
    * prefix, and anything else on {@link #OTHERS}.
    *
    * @param animation the animation about to play
    * @return its dial
    */
   public static Pace of(@Nullable String animation) {
      if (animation == null) {
         return OTHERS;
      } else {
         // An animation's own dial wins over everything below, FULL included.
         Pace own = ANIMATIONS.get(animation);
         if (own != null) {
            return own;
         } else {
            // These job loops run as designed even though their prefixes match job groups, so this
            // check has to come before the prefix tests.
            switch (animation) {
               case "mine_loop":
               case "mine_up":
               case "mine_down":
               case "chop_loop":
               case "farm_pop_stubborn":
                  return FULL;
            }

            if (animation.startsWith("mine_")) {
               return MINER;
            } else if (animation.startsWith("chop_")) {
               return LUMBERJACK;
            } else if (animation.startsWith("farm_")) {
               return FARMER;
            } else if (animation.startsWith("shear_")) {
               return SHEPHERD;
            } else if (animation.startsWith("ranch_")) {
               return RANCHER;
            } else if (animation.startsWith("fish_")) {
               return FISHER;
            } else if (animation.startsWith("pet_")) {
               return PETTING;
            } else {
               return animation.startsWith("build_") ? BUILDER : OTHERS;
            }
         }
      }
   }

   /**
    * A life animation's dial: its own if it has one, as designed for the
    * one-shots, else the life group's.
    *
    * @param animation the life animation about to play
    * @return its dial
    */
   public static Pace life(@Nullable String animation) {
      if (animation == null) {
         return LIFE;
      } else {
         Pace own = ANIMATIONS.get(animation);
         if (own != null) {
            return own;
         } else {
            // One-shots play on FULL, not on the life dial.
            return ONE_SHOTS.contains(animation) ? FULL : LIFE;
         }
      }
   }

   /**
    * The dial for any animation in the gallery: its own if it has one, the life
    * dials for everyday animations, one-shots and faces, else {@link #of(String)}.
    *
    * @param animation the animation about to play
    * @return its dial
    */
   public static Pace gallery(String animation) {
      // Checked in this order: own dial, then life() for everyday animations, one-shots and
      // "face_" names, else of(). A null animation throws here, because the Set.of sets reject
      // null lookups.
      Pace own = ANIMATIONS.get(animation);
      return own != null ? own : (!EVERYDAY.contains(animation) && !ONE_SHOTS.contains(animation) && !animation.startsWith("face_") ? of(animation) : life(animation));
   }

   /**
    * A tick count, as designed, at the pace the animation runs now.
    *
    * @param animation the animation the count belongs to
    * @param ticks the count as designed
    * @return it, on that animation's dial
    */
   public static int of(String animation, int ticks) {
      return of(animation).t(ticks);
   }

   /**
    * Turns a dial, by group or animation, and saves the file. A key that isn't
    * a group gets a dial of its own as an animation, made if needed.
    *
    * @param key the group or animation to turn
    * @param speed 1.0 as designed; 0.5 at half speed
    * @return the dial turned
    */
   public static Pace set(String key, double speed) {
      // Speed 0.5 gives slow 2.0.
      double slow = 1.0 / speed;
      Pace pace;
      // A key that names a group always turns the group and never makes an animation dial under
      // that name.
      Pace group = GROUPS.get(key);
      if (group != null) {
         group.slow = slow;
         pace = group;
      } else {
         pace = ANIMATIONS.computeIfAbsent(key, k -> new Pace(k, slow));
         // Needed for a dial that already existed; computeIfAbsent only builds a new one.
         pace.slow = slow;
      }

      // Every change rewrites the whole file.
      save();
      return pace;
   }

   /**
    * Drops an animation's own dial, so it plays on its group's again, and saves the file.
    *
    * @param animation the animation to release
    * @return whether it had a dial of its own
    */
   public static boolean reset(String animation) {
      // Saves even when nothing was removed.
      boolean had = ANIMATIONS.remove(animation) != null;
      save();
      return had;
   }

   /**
    * @param animation the animation to consult
    * @return whether it carries its own dial
    */
   public static boolean ownPace(String animation) {
      return ANIMATIONS.containsKey(animation);
   }

   /**
    * The animations' own dials.
    *
    * @return a copy sorted by name
    */
   public static Map<String, Pace> animations() {
      // A sorted copy, so the file lists animations by name and callers never hold the live map.
      return new TreeMap<>(ANIMATIONS);
   }

   private static Path file() {
      return FMLPaths.GAMEDIR.get().resolve("allayfolks_paces.json");
   }

   /**
    * Reads the file, outside production only. Group names that aren't known are ignored.
    */
   private static void load() {
      // Production never reads the file, so its dials start as coded. save() has no such check.
      if (!FMLEnvironment.isProduction()) {
         try {
            Path file = file();
            if (Files.exists(file)) {
               // A malformed file or a value that isn't a number ends in the catch below; dials
               // set before the failure keep their new values.
               JsonObject json = new Gson().fromJson(Files.readString(file, StandardCharsets.UTF_8), JsonObject.class);
               if (json.has("groups")) {
                  json.getAsJsonObject("groups").entrySet().forEach(entry -> {
                     Pace group = GROUPS.get(entry.getKey());
                     if (group != null) {
                        // The file holds speeds and the dials hold slows: 0.5 in the file gives
                        // 2.0.
                        group.slow = 1.0 / entry.getValue().getAsDouble();
                     }
                  });
               }

               if (json.has("animations")) {
                  // Unlike groups, any animation name is taken and given a dial of its own.
                  json.getAsJsonObject("animations")
                           .entrySet()
                           .forEach(entry -> ANIMATIONS.put(entry.getKey(), new Pace(entry.getKey(), 1.0 / entry.getValue().getAsDouble())));
               }

               AllayFolks.LOGGER.info("allayfolks paces: from {}", file);
            }
         } catch (Exception e) {
            AllayFolks.LOGGER.warn("Couldn't read the paces file", e);
         }
      }
   }

   /**
    * Writes every group and every animation's own dial, as speeds.
    */
   private static void save() {
      try {
         JsonObject json = new JsonObject();
         JsonObject groups = new JsonObject();
         // Written as speeds to three places: slow 4/3 is saved as 0.75, slow 3.0 as 0.333.
         GROUPS.values().forEach(p -> groups.addProperty(p.name, round(p.speed())));
         JsonObject animations = new JsonObject();
         animations().values().forEach(p -> animations.addProperty(p.name, round(p.speed())));
         json.addProperty(
               "about",
               "Animation speeds, 1 = as designed, 0.5 = half speed (set with /afpace). Groups are jobs' animations, \"life\" = idle, flying, wings, faces, holding; animations here are over their group."
         );
         json.add("groups", groups);
         json.add("animations", animations);
         Gson gson = new GsonBuilder().setPrettyPrinting().create();
         Files.writeString(file(), gson.toJson(json), StandardCharsets.UTF_8);
      } catch (Exception e) {
         AllayFolks.LOGGER.warn("Couldn't save the paces file", e);
      }
   }

   private static double round(double speed) {
      // 0.33333 becomes 333.33, rounds to 333, then becomes 0.333.
      return Math.round(speed * 1000.0) / 1000.0;
   }
}
