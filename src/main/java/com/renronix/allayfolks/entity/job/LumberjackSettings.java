package com.renronix.allayfolks.entity.job;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * What the lumberjack fells: one row per kind of wood, cut or skipped, and
 * whether to replant. Logs whose id ends in "_beam" aren't counted as wood.
 */
public final class LumberjackSettings extends JobSettings {

   /**
    * Mode numbers are indices into MODES.
    */
   public static final int CUT = 0;
   public static final int SKIP = 1;
   public static final Toggle REPLANT = new Toggle("replant", Items.OAK_SAPLING, true);
   /**
    * The order must match CUT and SKIP.
    */
   private static final String[] MODES = new String[] { "cut", "skip" };

   public String id() {
      return "lumberjack";
   }

   public String[] modes() {
      return MODES;
   }

   protected boolean rowsAreBlocks() {
      return true;
   }

   @Override
   public List<Toggle> toggles() {
      return List.of(REPLANT);
   }

   public int summaryB() {
      // Reuses the mode numbers: 0 when replanting is on, 1 when it is off.
      return this.isOn(REPLANT) ? CUT : SKIP;
   }

   /**
    * @param state the block in question
    * @return the name of its wood, or null for a block that isn't a log
    */
   @Override
   protected String keyOfBlock(BlockState state) {
      // Must drop "_beam" logs the same way rows() does, or a block could have a key that has no
      // row.
      return state.is(BlockTags.LOGS) && !BuiltInRegistries.BLOCK.getKey(state.getBlock()).getPath().endsWith("_beam")
         ? LumberjackJob.woodName(state.getBlock())
         : null;
   }

   /**
    * Whether this log's wood is set to be skipped; with the default settings nothing is.
    *
    * @param log the log block
    * @return true if this log should be ignored
    */
   boolean skips(Block log) {
      // Default settings skip nothing, so the mode isn't looked up.
      return !this.isDefault() && this.modeOf(LumberjackJob.woodName(log)) == SKIP;
   }

   protected List<Entry> rows() {
      Map<String, Block> shown = new HashMap<>();
      BuiltInRegistries.BLOCK.getTagOrEmpty(BlockTags.LOGS).forEach(log -> {
         if (!BuiltInRegistries.BLOCK.getKey(log.value()).getPath().endsWith("_beam")) {
            // Several logs can share one wood name; each name gets only one row.
            keepPlainest(shown, LumberjackJob.woodName(log.value()), log.value());
         }
      });
      List<Entry> list = new ArrayList<>();
      // The rows come out in HashMap order, which isn't fixed.
      shown.forEach((key, block) -> list.add(blockRow(key, block)));
      return list;
   }
}
