package com.renronix.allayfolks.colony;

import com.mojang.authlib.GameProfile;
import com.renronix.allayfolks.event.ActionBar;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Per-owner friend lists, saved with the overworld's data storage.
 */
public final class AllayFriends extends SavedData {
  /**
   * This is the key the data is stored under in the overworld's data storage.
   */
  private static final String NAME = "allayfolks_friends";

  /** Owner -> friend uuid -> last known name (the roster keeps a name when they go offline). */
  private final Map<UUID, Map<UUID, String>> friends = new HashMap<>();

  public static AllayFriends get(MinecraftServer server) {
    return server.overworld()
        .getDataStorage()
        .computeIfAbsent(SavedTags.type(NAME, AllayFriends::new, AllayFriends::load, AllayFriends::save));
  }

  private static AllayFriends load(CompoundTag tag, HolderLookup.Provider registries) {
    AllayFriends data = new AllayFriends();
    for (Tag t : tag.getListOrEmpty("Friends")) {
      CompoundTag saved = (CompoundTag) t;
      // Entries missing either uuid are dropped, and a missing Name loads as an empty string.
      if (saved.read("Owner", UUIDUtil.CODEC).isPresent() && saved.read("Friend", UUIDUtil.CODEC).isPresent())
        data.friends
            .computeIfAbsent(saved.read("Owner", UUIDUtil.CODEC).orElse(null), id -> new LinkedHashMap<>())
            .put(saved.read("Friend", UUIDUtil.CODEC).orElse(null), saved.getStringOr("Name", ""));
    }
    return data;
  }

  public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
    ListTag list = new ListTag();
    friends.forEach((owner, theirs) -> theirs.forEach((friend, name) -> {
      CompoundTag saved = new CompoundTag();
      saved.store("Owner", UUIDUtil.CODEC, owner);
      saved.store("Friend", UUIDUtil.CODEC, friend);
      saved.putString("Name", name);
      list.add(saved);
    }));
    tag.put("Friends", list);
    return tag;
  }

  public boolean has(UUID owner, UUID friend) {
    Map<UUID, String> theirs = friends.get(owner);
    return theirs != null && theirs.containsKey(friend);
  }

  /** Adds one friend to the owner's list; false for the owner themself or an existing friend. */
  public boolean add(UUID owner, UUID friend, String name) {
    // Both refusals leave the data clean. An existing friend keeps the stored name, not the new
    // one.
    if (owner.equals(friend) || has(owner, friend)) return false;
    friends.computeIfAbsent(owner, id -> new LinkedHashMap<>()).put(friend, name);
    setDirty();
    return true;
  }

  public boolean remove(UUID owner, UUID friend) {
    Map<UUID, String> theirs = friends.get(owner);
    if (theirs == null || theirs.remove(friend) == null) return false;
    // Owners whose list empties are dropped, so they are not saved as empty maps.
    if (theirs.isEmpty()) friends.remove(owner);
    setDirty();
    return true;
  }

  /** The owner's friends as {@code [{Id, Name, Online}]}, sorted by name. */
  public ListTag listFor(MinecraftServer server, UUID owner) {
    ListTag list = new ListTag();
    // The sort is on the stored last-known name, ignoring case. Equal names keep the order they
    // were added in.
    friends.getOrDefault(owner, Map.of()).entrySet().stream()
        .sorted(Map.Entry.comparingByValue(String.CASE_INSENSITIVE_ORDER))
        .forEach(e -> {
          CompoundTag tag = new CompoundTag();
          tag.store("Id", UUIDUtil.CODEC, e.getKey());
          tag.putString("Name", e.getValue());
          // Online status is worked out at each call and never stored.
          tag.putBoolean("Online", server.getPlayerList().getPlayer(e.getKey()) != null);
          list.add(tag);
        });
    return list;
  }

  /** The other online players the owner is not already friends with, as {@code [{Id, Name}]}. */
  public ListTag offersFor(MinecraftServer server, UUID owner) {
    ListTag list = new ListTag();
    for (ServerPlayer online : server.getPlayerList().getPlayers()) {
      if (online.getUUID().equals(owner) || has(owner, online.getUUID())) continue;
      CompoundTag tag = new CompoundTag();
      tag.store("Id", UUIDUtil.CODEC, online.getUUID());
      tag.putString("Name", online.getGameProfile().name());
      list.add(tag);
    }
    return list;
  }

  /**
   * Resolves a typed name into a new friend. Online players match at once; anyone else is looked up
   * through the server's profile resolver off the server thread, and the result is applied back on
   * it. A name that resolves to nothing reopens the roster with that name.
   */
  public static void addByName(ServerPlayer owner, String name) {
    MinecraftServer server = owner.level().getServer();
    ServerPlayer online = server.getPlayerList().getPlayerByName(name);
    if (online != null) {
      added(owner, online.getGameProfile());
      return;
    }
    // The name lookup runs on the common pool so it cannot stall a tick. The result is handed back
    // to the server as executor, so added and open run on the server thread.
    CompletableFuture.supplyAsync(() -> server.services().profileResolver().fetchByName(name))
        .thenAcceptAsync(
            profile -> {
              if (profile.isPresent()) added(owner, profile.get());
              else AllayRoster.open(owner, name);
            },
            server);
  }

  /** Writes a resolved profile into the owner's list, tells the friend if online, and reopens the
      owner's roster. */
  private static void added(ServerPlayer owner, GameProfile friend) {
    // A refused add, for oneself or an existing friend, sends no message, but the roster still
    // reopens.
    if (get(owner.level().getServer()).add(owner.getUUID(), friend.id(), friend.name())) {
      ServerPlayer online = owner.level().getServer().getPlayerList().getPlayer(friend.id());
      if (online != null) ActionBar.tell(online, Component.translatable(
          "message.allayfolks.friend_added", owner.getGameProfile().name()));
    }
    AllayRoster.open(owner);
  }

  public static void removeFriend(ServerPlayer owner, UUID friend) {
    if (get(owner.level().getServer()).remove(owner.getUUID(), friend)) {
      ServerPlayer online = owner.level().getServer().getPlayerList().getPlayer(friend);
      if (online != null) ActionBar.tell(online, Component.translatable(
          "message.allayfolks.friend_removed", owner.getGameProfile().name()));
    }
    AllayRoster.open(owner);
  }
}
