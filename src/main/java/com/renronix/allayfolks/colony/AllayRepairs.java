package com.renronix.allayfolks.colony;

import com.renronix.allayfolks.AllayTime;
import com.renronix.allayfolks.event.ActionBar;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.saveddata.SavedData;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Pending repairs and the clock they are timed against. The clock only moves forward: each read
 * advances it by the larger of the day-time and game-time steps since the previous read, so setting
 * the time of day back does not delay a repair. Finished repairs are announced to their owner.
 */
public final class AllayRepairs extends SavedData {
  private static final String NAME = "allayfolks_repairs";

  /** How often, in ticks, finished repairs are checked for. */
  private static final int CHECK_TICKS = 40;

  private record Repair(UUID owner, String allayName, String itemName, long doneAt) {}

  /** Allay uuid -> the repair she is off doing. */
  private final Map<UUID, Repair> repairs = new HashMap<>();

  /** The repair clock, or -1 until its first read; {@code lastDay} and {@code lastGame} are where
      the day time and game time stood at the last read. */
  private long clock = -1;

  private long lastDay;
  private long lastGame;

  public static AllayRepairs get(MinecraftServer server) {
    return server.overworld()
        .getDataStorage()
        .computeIfAbsent(SavedTags.type(NAME, AllayRepairs::new, AllayRepairs::load, AllayRepairs::save));
  }

  /** The repair clock's current time, advanced to now. */
  public static long now(MinecraftServer server) {
    return get(server).tickClock(server);
  }

  private long tickClock(MinecraftServer server) {
    long day = AllayTime.dayTime(server.overworld());
    long game = server.overworld().getGameTime();
    if (clock < 0) {
      // First read: the clock starts at the current day time.
      clock = day;
      setDirty();
    } else {
      // Example: the day time set back from 1000 to 500 while game time goes from 2000 to 2010
      // moves the clock 10. A jump of 6000 in day time moves it 6000.
      long gone = Math.max(day - lastDay, game - lastGame);
      if (gone > 0) {
        clock += gone;
        setDirty();
      }
    }
    // The baselines move even when nothing is added, so a set-back time becomes the new starting
    // point.
    lastDay = day;
    lastGame = game;
    return clock;
  }

  private static AllayRepairs load(CompoundTag tag, HolderLookup.Provider registries) {
    AllayRepairs data = new AllayRepairs();
    // Without Clock the clock stays -1, and the next read restarts it at the day time.
    if (tag.contains("Clock")) {
      data.clock = tag.getLongOr("Clock", 0L);
      data.lastDay = tag.getLongOr("LastDay", 0L);
      data.lastGame = tag.getLongOr("LastGame", 0L);
    }
    for (Tag t : tag.getListOrEmpty("Repairs")) {
      CompoundTag saved = (CompoundTag) t;
      if (saved.read("Allay", UUIDUtil.CODEC).isPresent() && saved.read("Owner", UUIDUtil.CODEC).isPresent())
        data.repairs.put(
            saved.read("Allay", UUIDUtil.CODEC).orElse(null),
            new Repair(
                saved.read("Owner", UUIDUtil.CODEC).orElse(null),
                saved.getStringOr("Name", ""),
                saved.getStringOr("Item", ""),
                saved.getLongOr("DoneAt", 0L)));
    }
    return data;
  }

  public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
    ListTag list = new ListTag();
    repairs.forEach((allay, repair) -> {
      CompoundTag saved = new CompoundTag();
      saved.store("Allay", UUIDUtil.CODEC, allay);
      saved.store("Owner", UUIDUtil.CODEC, repair.owner());
      saved.putString("Name", repair.allayName());
      saved.putString("Item", repair.itemName());
      saved.putLong("DoneAt", repair.doneAt());
      list.add(saved);
    });
    tag.put("Repairs", list);
    // An unstarted clock is not written, so it loads back as unstarted.
    if (clock >= 0) {
      tag.putLong("Clock", clock);
      tag.putLong("LastDay", lastDay);
      tag.putLong("LastGame", lastGame);
    }
    return tag;
  }

  public void start(UUID allay, UUID owner, Component allayName, Component itemName,
      long doneAt, HolderLookup.Provider registries) {
    // Names are kept as JSON strings so they survive the save. A second start for the same allay
    // replaces her first repair.
    repairs.put(allay, new Repair(
        owner, ComponentJson.toJson(allayName, registries), ComponentJson.toJson(itemName, registries), doneAt));
    setDirty();
  }

  public void cancel(UUID allay) {
    if (repairs.remove(allay) != null) setDirty();
  }

  public boolean isRepairing(UUID allay) {
    return repairs.containsKey(allay);
  }

  private void tell(MinecraftServer server) {
    // Reading now also advances and may dirty the clock, even with no repairs pending.
    long now = now(server);
    HolderLookup.Provider registries = server.registryAccess();
    AllayRoster roster = AllayRoster.get(server);
    Iterator<Map.Entry<UUID, Repair>> it = repairs.entrySet().iterator();
    while (it.hasNext()) {
      Map.Entry<UUID, Repair> entry = it.next();
      Repair repair = entry.getValue();
      // The allay is no longer on the roster: the repair is moot.
      if (!roster.has(entry.getKey())) {
        it.remove();
        setDirty();
        continue;
      }
      if (now < repair.doneAt()) continue;
      ServerPlayer owner = server.getPlayerList().getPlayer(repair.owner());
      // The repair stays in the map and is announced on a later check after the owner is back
      // online.
      if (owner == null) continue; // held until they log back in
      ActionBar.tell(owner, Component.translatable(
          "message.allayfolks.repair_done",
          ComponentJson.fromJson(repair.allayName(), registries),
          ComponentJson.fromJson(repair.itemName(), registries)));
      it.remove();
      setDirty();
    }
  }

  // -- Events ------------------------------------------------------------------------------------

  public static final class Events {
    @SubscribeEvent
    public void onServerTick(ServerTickEvent.Post event) {
      MinecraftServer server = event.getServer();
      // The check runs only on ticks that are a multiple of CHECK_TICKS.
      if (server.getTickCount() % CHECK_TICKS != 0) return;
      AllayRepairs.get(server).tell(server);
    }
  }
}
