package com.renronix.allayfolks.entity.job;

import com.renronix.allayfolks.compat.QuarkToretoises;
import com.renronix.allayfolks.entity.EntityNbt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * What the miner mines: each kind of ore is mined, skipped, or put on top.
 * Ore blocks are keyed by their kind, or by block id when the kind is "other";
 * Quark toretoises by the kind of ore they carry.
 */
public final class MinerSettings extends JobSettings {

   /**
    * Mined in the usual order.
    */
   public static final int MINE = 0;

   /**
    * Left alone.
    */
   public static final int SKIP = 1;

   /**
    * Mined before all else.
    */
   public static final int TOP = 2;
   /**
    * Indices match MINE, SKIP and TOP.
    */
   private static final String[] MODES = new String[] { "mine", "skip", "top" };

   /**
    * What a kind on top adds to its rank.
    */
   private static final int TOP_BONUS = 100;

   @Override
   public String id() {
      return "miner";
   }

   @Override
   public String[] modes() {
      return MODES;
   }

   @Override
   protected String saveTag() {
      return "Ores";
   }

   public static String keyOf(BlockState state) {
      String kind = Ores.kindOf(state);
      // Each ore of kind "other" gets its own row, keyed by block id, so they can be set one by
      // one.
      return "other".equals(kind) ? BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString() : kind;
   }

   @Override
   protected boolean rowsAreBlocks() {
      return true;
   }

   @Override
   protected String keyOfBlock(BlockState state) {
      return Ores.isOre(state) ? keyOf(state) : null;
   }

   @Override
   protected String keyOfEntity(Entity entity) {
      // A toretoise counts only while it carries ore.
      return QuarkToretoises.isOne(entity) && QuarkToretoises.hasOre(entity) ? toretoiseKind(entity) : null;
   }

   /** The ore tags by a toretoise's "oreType", index 0 carrying none. */
   private static final String[] TORETOISE_KINDS = new String[] { null, "c:ores/coal", "c:ores/iron", "c:ores/redstone", "c:ores/lapis", "c:ores/copper" };

   /**
    * Reads the kind of ore a toretoise carries from its saved "oreType".
    *
    * @param toretoise the toretoise
    * @return the ore tag, or null if unknown
    */
   private static String toretoiseKind(Entity toretoise) {
      // 0, an unknown number or a missing "oreType" gives null.
      int type = EntityNbt.saveWithoutId(toretoise).getIntOr("oreType", 0);
      return type > 0 && type < TORETOISE_KINDS.length ? TORETOISE_KINDS[type] : null;
   }

   @Override
   public int summaryA() {
      return this.count(TOP);
   }

   @Override
   public int summaryB() {
      // Counts the kinds set to skip.
      return this.count(SKIP);
   }

   @Override
   protected boolean summaryBCounts() {
      return true;
   }

   /**
    * How much the miner wants this block.
    *
    * @param state the ore
    * @param rank its rank
    * @return 0 if skipped, the rank plus the top bonus if on top, else the rank
    */
   int preference(BlockState state, int rank) {
      return this.preferenceOf(keyOf(state), rank);
   }

   /**
    * How much the miner wants the given kind.
    *
    * @param key the kind's key
    * @param rank its rank
    * @return 0 if skipped, the rank plus the top bonus if on top, else the rank
    */
   int preferenceOf(String key, int rank) {
      // Case 1 is SKIP, which gives 0. TOP adds 100, the same as TOP_BONUS: rank 5 becomes 105, so
      // a kind on top outranks the rest while ranks stay below 100.
      return switch (this.modeOf(key)) {
         case SKIP -> 0;
         case TOP -> TOP_BONUS + rank;
         default -> rank;
      };
   }

   /**
    * How much the miner wants this toretoise.
    *
    * @param toretoise the toretoise
    * @param rank its rank
    * @return as for its ore's kind, or 0 if the ore is unknown
    */
   int preferenceOf(Entity toretoise, int rank) {
      int type = EntityNbt.saveWithoutId(toretoise).getIntOr("oreType", 0);
      // Looked up under the same tag string keyOfEntity gives the toretoise; 0 or an out-of-range
      // type gives 0.
      return type > 0 && type < TORETOISE_KINDS.length ? this.preferenceOf(TORETOISE_KINDS[type], rank) : 0;
   }

   @Override
   protected List<Entry> rows() {
      Map<String, Block> shown = new HashMap<>();
      // Keyed by each block's default state; blocks of one kind share a row.
      Ores.blocks().forEach(block -> keepPlainest(shown, keyOf(block.defaultBlockState()), block));

      List<Entry> list = new ArrayList<>();
      // The rows come out in HashMap order, which isn't fixed.
      shown.forEach((key, block) -> list.add(blockRow(key, block)));
      return list;
   }
}
