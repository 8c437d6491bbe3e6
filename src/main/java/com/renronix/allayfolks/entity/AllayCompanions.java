package com.renronix.allayfolks.entity;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.UUIDUtil;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Which Allay belongs to which player, kept in the player's persistent data.
 *
 * <p>One Allay per player: a new claim dismisses the previous companion.
 */
public final class AllayCompanions {

	private static final String COMPANION_TAG = "allayfolks:companion";
	private static final String LEGACY_COMPANION_TAG = "betterallays:companion";

	/** Last recorded position of the companion. */
	private static final String SPOT_TAG = "allayfolks:companion_spot";

	/** Saved copy of the companion's data. */
	private static final String BACKUP_TAG = "allayfolks:companion_backup";

	private AllayCompanions() {}

	@Nullable
	public static UUID get(Player player) {
		CompoundTag tag = player.getPersistentData();
		// Move a claim stored under the legacy key to the current one.
		if (!tag.read(COMPANION_TAG, UUIDUtil.CODEC).isPresent() && tag.read(LEGACY_COMPANION_TAG, UUIDUtil.CODEC).isPresent()) {
			tag.store(COMPANION_TAG, UUIDUtil.CODEC, tag.read(LEGACY_COMPANION_TAG, UUIDUtil.CODEC).orElse(null));
			tag.remove(LEGACY_COMPANION_TAG);
		}
		return tag.read(COMPANION_TAG, UUIDUtil.CODEC).isPresent() ? tag.read(COMPANION_TAG, UUIDUtil.CODEC).orElse(null) : null;
	}

	public static boolean isCompanion(Player player, AbstractModAllay allay) {
		return allay.getUUID().equals(get(player));
	}

	public static void claim(Player player, AbstractModAllay allay) {
		UUID previous = get(player);
		// The new claim is stored before the old companion is dismissed.
		player.getPersistentData().store(COMPANION_TAG, UUIDUtil.CODEC, allay.getUUID());
		// A backup saved for another Allay no longer applies.
		if (!allay.getUUID().equals(previous)) {
			clearBackup(player);
		}
		if (previous != null && !previous.equals(allay.getUUID())) {
			if (player.level() instanceof ServerLevel level) {
				// Dismiss the previous companion, wherever she is loaded.
				for (ServerLevel anyLevel : level.getServer().getAllLevels()) {
					if (anyLevel.getEntity(previous) instanceof AbstractModAllay previousAllay) {
						previousAllay.dismissAsCompanion(player);
						break;
					}
				}
			}
		}
	}

	/** Remember where the companion is now. */
	public static void setSpot(Player player, AbstractModAllay allay) {
		CompoundTag tag = new CompoundTag();
		tag.putString("Dimension", allay.level().dimension().identifier().toString());
		tag.putDouble("X", allay.getX());
		tag.putDouble("Y", allay.getY());
		tag.putDouble("Z", allay.getZ());
		player.getPersistentData().put(SPOT_TAG, tag);
	}

	@Nullable
	public static Spot getSpot(Player player) {
		CompoundTag tag = player.getPersistentData().getCompoundOrEmpty(SPOT_TAG);
		// A malformed dimension gives no spot rather than an exception.
		Identifier dim = Identifier.tryParse(tag.getStringOr("Dimension", ""));
		// An empty tag gives no spot; missing coordinates read as 0.
		if (tag.isEmpty() || dim == null) {
			return null;
		}
		return new Spot(
				ResourceKey.create(Registries.DIMENSION, dim),
				new Vec3(tag.getDoubleOr("X", 0), tag.getDoubleOr("Y", 0), tag.getDoubleOr("Z", 0)));
	}

	public record Spot(ResourceKey<Level> dimension, Vec3 position) {
	}

	/** Drop the claim if it names this Allay. */
	public static void release(Player player, AbstractModAllay allay) {
		if (isCompanion(player, allay)) {
			player.getPersistentData().remove(COMPANION_TAG);
			clearBackup(player);
		}
	}

	/** Drop the claim if it names the Allay with this id. */
	public static void forget(Player player, UUID allay) {
		// With no claim stored, get gives null and nothing is removed.
		if (allay.equals(get(player))) {
			player.getPersistentData().remove(COMPANION_TAG);
			clearBackup(player);
		}
	}

	/** Keep a saved copy of the companion on the player. */
	public static void setBackup(Player player, CompoundTag allay) {
		player.getPersistentData().put(BACKUP_TAG, allay);
	}

	/** The saved copy of the companion, if any. */
	@Nullable
	public static CompoundTag getBackup(Player player) {
		return player.getPersistentData().getCompound(BACKUP_TAG).orElse(null);
	}

	public static void clearBackup(Player player) {
		player.getPersistentData().remove(BACKUP_TAG);
	}

	/** Carry the companion data over from one player object to another. */
	public static void copy(Player from, Player to) {
		CompoundTag was = from.getPersistentData();
		CompoundTag now = to.getPersistentData();
		// The legacy key is carried too, so a claim not yet migrated survives.
		for (String tag : new String[] {COMPANION_TAG, LEGACY_COMPANION_TAG, SPOT_TAG, BACKUP_TAG}) {
			if (was.contains(tag)) {
				// Copied so the two players do not share one tag.
				now.put(tag, was.get(tag).copy());
			}
		}
	}

}
