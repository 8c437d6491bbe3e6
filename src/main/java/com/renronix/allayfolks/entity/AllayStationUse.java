/*
 * Tracks the players who keep an allay in place and runs any cooking station the allay holds. Four
 * registries, all keyed by player UUID, are filled by open, holdFor, holdForScreen and
 * holdForFlute: serving menus, talking menus, screen viewers and flute players. tickServing prunes
 * them on each call and, while any remain, freezes the allay and turns it toward one of those
 * players. tickFurnace creates an AllayFurnace for the held stack when it is first needed and
 * drops it once the held stack changes. dropFurnace and takeBack save the furnace's progress
 * before letting it go.
 */
package com.renronix.allayfolks.entity;

import com.renronix.allayfolks.entity.station.AllayFurnace;
import com.renronix.allayfolks.entity.station.AllayStations;
import com.renronix.allayfolks.item.PanFluteItem;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.AbstractCookingRecipe;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.phys.Vec3;

/**
 * Station items held by an allay: opens their menus, ticks a held furnace,
 * and keeps the allay still while players use it, look at it or play the flute to it.
 */
final class AllayStationUse {
	/**
	 * Compared as a square: 8 * 8 = 64 against distanceToSqr.
	 */
	private static final double USE_DISTANCE = 8;

	private final AbstractModAllay allay;
	/**
	 * Each value is the menu object the player had open when the entry was made. tickServing drops
	 * an entry once that player's containerMenu is no longer that same object.
	 */
	private final Map<UUID, AbstractContainerMenu> servingMenus = new HashMap<>();
	private final Map<UUID, AbstractContainerMenu> talkingMenus = new HashMap<>();
	private final Set<UUID> screenViewers = new HashSet<>();
	private final Set<UUID> fluteTeachers = new HashSet<>();
	/**
	 * Wrapper for the main-hand stack while that stack is a cooking station; null otherwise.
	 */
	private @Nullable AllayFurnace heldFurnace;

	AllayStationUse(AbstractModAllay allay) {
		this.allay = allay;
	}

	/**
	 * Menus open only on the server, and only when menuFor gives a provider for the held item.
	 * SUCCESS is returned on both sides even when nothing opened.
	 */
	InteractionResult open(Player player) {
		AbstractModAllay allay = this.allay;
		if (!allay.level().isClientSide()) {
			MenuProvider menu = AllayStations.menuFor(
				allay,
				allay.getItemInHand(InteractionHand.MAIN_HAND)
			);
			if (menu != null && player.openMenu(menu).isPresent()) {
				// Read after openMenu succeeds, so the stored reference is the menu just opened
				// rather than the player's previous one.
				this.servingMenus.put(player.getUUID(), player.containerMenu);
				allay.getNavigation().stop();
				allay.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
			}
		}
		return InteractionResult.SUCCESS;
	}

	/**
	 * No menu is tracked here. The hold lasts until screenClosed, death, logout or moving more
	 * than 24 blocks away.
	 */
	void holdForScreen(Player player) {
		this.screenViewers.add(player.getUUID());
		this.allay.getNavigation().stop();
		this.allay.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
	}

	/**
	 * Pruned in tickServing as soon as the player stops using a PanFluteItem.
	 */
	void holdForFlute(Player player) {
		this.fluteTeachers.add(player.getUUID());
		this.allay.getNavigation().stop();
		this.allay.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
	}

	void screenClosed(Player player) {
		this.screenViewers.remove(player.getUUID());
	}

	/**
	 * Records whatever menu the player has open at call time. The hold lasts only while that exact
	 * menu stays open.
	 */
	void holdFor(Player player) {
		this.talkingMenus.put(player.getUUID(), player.containerMenu);
		this.allay.getNavigation().stop();
		this.allay.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
	}

	InteractionResult takeBack(Player player) {
		AbstractModAllay allay = this.allay;
		// The client makes no changes.
		if (allay.level().isClientSide()) return InteractionResult.SUCCESS;
		// Progress is saved before the stack is handed back and the hand is cleared.
		this.dropFurnace();
		AbstractModAllay.giveBack(player, allay.getItemInHand(InteractionHand.MAIN_HAND));
		allay.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
		allay.playSound(SoundEvents.SHEEP_SHEAR, 0.6f, 1.3f);
		return InteractionResult.CONSUME;
	}

	boolean isHolding(ItemStack stack) {
		AbstractModAllay allay = this.allay;
		// Identity comparison, so an equal copy of the stack does not count. The result is false
		// once the allay is dead or removed.
		return allay.isAlive() && !allay.isRemoved() && allay.getItemInHand(InteractionHand.MAIN_HAND) == stack;
	}

	boolean canServe(Player player, ItemStack station) {
		AbstractModAllay allay = this.allay;
		return this.isHolding(station) && allay.mayManage(player) && player.distanceToSqr(allay) <= USE_DISTANCE * USE_DISTANCE;
	}

	@Nullable AllayFurnace getHeldFurnace() { return this.heldFurnace; }

	void saveFurnaceProgress() {
		if (this.heldFurnace != null) this.heldFurnace.saveProgress();
	}

	void dropFurnace() {
		if (this.heldFurnace != null) {
			this.heldFurnace.saveProgress();
			this.heldFurnace = null;
		}
	}

	void tickFurnace() {
		AbstractModAllay allay = this.allay;
		ItemStack held = allay.getItemInHand(InteractionHand.MAIN_HAND);
		// The stale furnace is cleared first, so a newly held station gets a fresh AllayFurnace
		// instead of ticking the old one.
		if (this.heldFurnace != null && !this.heldFurnace.isFor(held)) this.heldFurnace = null;
		RecipeType<? extends AbstractCookingRecipe> recipeType = AllayFurnace.recipeTypeFor(held);
		// For a stack that is not a cooking station, nothing is created or ticked.
		if (recipeType == null) return;
		if (this.heldFurnace == null) this.heldFurnace = new AllayFurnace(allay, held, recipeType);
		this.heldFurnace.tick(allay.level());
	}

	/**
	 * Returns true while at least one player holds the allay. Stale entries are pruned before
	 * anything is decided.
	 */
	boolean tickServing() {
		AbstractModAllay allay = this.allay;
		this.servingMenus.entrySet().removeIf(entry -> {
			Player player = allay.level().getPlayerByUUID(entry.getKey());
			return player == null || player.containerMenu != entry.getValue();
		});
		this.talkingMenus.entrySet().removeIf(entry -> {
			Player player = allay.level().getPlayerByUUID(entry.getKey());
			return player == null || player.containerMenu != entry.getValue();
		});
		// 24 blocks, compared as 576 squared.
		double reach = 24;
		this.screenViewers.removeIf(id -> {
			Player player = allay.level().getPlayerByUUID(id);
			return player == null
				|| !player.isAlive()
				|| player.distanceToSqr(allay) > reach * reach;
		});
		this.fluteTeachers.removeIf(id -> {
			Player player = allay.level().getPlayerByUUID(id);
			return player == null
				|| !player.isAlive()
				|| player.distanceToSqr(allay) > reach * reach
				|| !player.isUsingItem()
				|| !(player.getUseItem().getItem() instanceof PanFluteItem);
		});
		// The station counts as active only for an open serving menu or a lit furnace. Talking,
		// screen and flute holds do not count.
		allay.setStationActive(
			!this.servingMenus.isEmpty()
				|| this.heldFurnace != null && this.heldFurnace.isLit()
		);
		if (this.servingMenus.isEmpty()
			&& this.talkingMenus.isEmpty()
			&& this.screenViewers.isEmpty()
			&& this.fluteTeachers.isEmpty()) return false;
		allay.getNavigation().stop();
		allay.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
		allay.setDeltaMovement(Vec3.ZERO);
		// Priority order is serving, talking, screen, then flute. Within one group, the player
		// chosen is whichever the hash iteration yields first, not the earliest to arrive.
		UUID first = !this.servingMenus.isEmpty()
			? this.servingMenus.keySet().iterator().next()
			: !this.talkingMenus.isEmpty()
			? this.talkingMenus.keySet().iterator().next()
			: !this.screenViewers.isEmpty()
			? this.screenViewers.iterator().next()
			: this.fluteTeachers.iterator().next();
		Player user = allay.level().getPlayerByUUID(first);
		if (user != null) allay.getLookControl().setLookAt(user, 30, 30);
		return true;
	}
}
