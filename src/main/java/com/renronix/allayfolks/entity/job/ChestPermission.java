/*
 * Decides whether an owned allay may open a chest by firing a NeoForge right-click-block event for
 * a fake player built from the owner's profile, placed at the allay with an empty main hand and
 * not sneaking. mayUse keeps each answer in a shared static map keyed by dimension, chest position
 * and owner for 100 game ticks, and asks again only once the entry is stale; forget empties that
 * map. profileOf prefers the online player's profile over the server's name cache.
 */
package com.renronix.allayfolks.entity.job;

import com.mojang.authlib.GameProfile;
import com.renronix.allayfolks.AllayFolks;
import com.renronix.allayfolks.entity.AbstractModAllay;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.NameAndId;
import net.minecraft.util.TriState;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.CommonHooks;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/**
 * Whether an allay may use a chest, judged by a right-click event fired for a stand-in of its
 * owner. Answers are remembered for a short while.
 */
public final class ChestPermission {
    private static final int REMEMBER_TICKS = 100; // five seconds
    private static final Map<Key, Answer> ANSWERS = new HashMap<>();
    /**
     * Set after the first failure so that only one warning is ever logged; later failures are
     * still allowed, just silently.
     */
    private static boolean errorLogged;

    private ChestPermission() {
    }

    public static boolean mayUse(ServerLevel level, BlockPos chest, AbstractModAllay allay) {
        UUID owner = allay.getOwnerReference() == null ? null : allay.getOwnerReference().getUUID();
        // An allay without an owner is never restricted, so no event is fired for it.
        if (owner == null) {
            return true;
        }
        long now = level.getGameTime();
        Key key = new Key(level.dimension(), chest.asLong(), owner);
        Answer known = ANSWERS.get(key);
        // The lower bound also rejects an entry whose expiry lies more than 100 ticks ahead: an
        // entry with until 1100 answers only while now is 1000 to 1099.
        if (known != null && now < known.until && now >= known.until - REMEMBER_TICKS) {
            return known.allowed;
        }
        boolean allowed = ask(level, chest, allay, owner);
        // Pruning runs only once the map holds more than 4096 entries and drops only expired
        // answers, so the map can stay above that size.
        if (ANSWERS.size() > 4096) {
            ANSWERS.values().removeIf(answer -> now >= answer.until);
        }
        ANSWERS.put(key, new Answer(allowed, now + REMEMBER_TICKS));
        return allowed;
    }

    public static void forget() {
        ANSWERS.clear();
    }

    private static boolean ask(ServerLevel level, BlockPos chest, AbstractModAllay allay, UUID owner) {
        try {
            FakePlayer stand = FakePlayerFactory.get(level, profileOf(level, owner));
            stand.snapTo(allay.getX(), allay.getY(), allay.getZ(), allay.getYRot(), allay.getXRot());
            stand.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
            stand.setShiftKeyDown(false);
            // The click aims at the chest's centre on its top face, and listeners judge the event
            // by this hit.
            BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(chest), Direction.UP, chest, false);
            PlayerInteractEvent.RightClickBlock event =
                    CommonHooks.onRightClickBlock(stand, InteractionHand.MAIN_HAND, chest, hit);
            // Use is refused if any listener cancels the event or sets use-block to false; the
            // default result allows it.
            return !event.isCanceled() && event.getUseBlock() != TriState.FALSE;
        } catch (RuntimeException e) {
            if (!errorLogged) {
                errorLogged = true;
                AllayFolks.LOGGER.warn("A mod's right-click check failed for an allay at a chest; allowed", e);
            }
            // A listener that throws counts as permission, so a failing check never blocks the
            // allay.
            return true;
        }
    }

    /** @return a stand-in player for the allay's owner at the allay's position, or null without an owner. */
    @Nullable
    static FakePlayer standIn(ServerLevel level, AbstractModAllay allay) {
        UUID owner = allay.getOwnerId();
        if (owner == null) return null;
        FakePlayer stand = FakePlayerFactory.get(level, profileOf(level, owner));
        stand.snapTo(allay.getX(), allay.getY(), allay.getZ(), allay.getYRot(), allay.getXRot());
        stand.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        stand.setShiftKeyDown(false);
        return stand;
    }

    private static GameProfile profileOf(ServerLevel level, UUID owner) {
        ServerPlayer online = level.getServer().getPlayerList().getPlayer(owner);
        if (online != null) {
            return online.getGameProfile();
        }
        // An offline owner is looked up in the server's name cache by UUID; if absent, a fixed
        // name is paired with the owner's UUID.
        Optional<NameAndId> known = level.getServer().services().nameToIdCache().get(owner);
        return known.isPresent() ? new GameProfile(owner, known.get().name())
                : new GameProfile(owner, "[allay owner]");
    }

    /**
     * The packed long position keeps keys comparable by value, and the dimension keeps the same
     * coordinates in different worlds apart.
     */
    private record Key(ResourceKey<Level> level, long pos, UUID owner) {
    }

    private record Answer(boolean allowed, long until) {
    }
}
