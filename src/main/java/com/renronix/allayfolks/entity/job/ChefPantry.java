/*
 * Chests are appended one at a time, and each one records the running slot total as its start, so
 * combined slots run through the first chest's slots, then the next chest's. Each slot access
 * finds the chest that owns the slot and subtracts that chest's start before passing the call on.
 * chests and chestOf report chest positions, which may be null.
 */
package com.renronix.allayfolks.entity.job;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.Container;

// The chests the chef uses, viewed as one Container of their combined slots.
// Every slot access is passed on to the chest that holds the slot.
final class ChefPantry implements Container {
	private record Part(@Nullable BlockPos pos, Container container, int start) {}

	private final java.util.List<Part> parts = new java.util.ArrayList<>();
	private int size;

	void add(@Nullable BlockPos pos, Container container) {
		// The start is the size before this chest is counted, so it must be read before size
		// grows.
		parts.add(new Part(pos, container, size));
		size = size + container.getContainerSize();
	}

	/**
	 * Scanning from the last chest returns the highest start not above the slot: with two 27-slot
	 * chests (starts 0 and 27), slot 30 maps to the second chest at local slot 3. A negative slot
	 * throws.
	 */
	private Part partOf(int slot) {
		for (int i = parts.size() - 1; i >= 0; i--) {
			if (slot >= parts.get(i).start()) {
				return parts.get(i);
			}
		}
		throw new IndexOutOfBoundsException(slot);
	}

	// Positions of the chests, skipping parts that have none.
	java.util.List<BlockPos> chests() {
		return parts.stream().map(Part::pos).filter(java.util.Objects::nonNull).toList();
	}

	@Nullable BlockPos chestOf(int slot) {
		return partOf(slot).pos();
	}

	int localSlot(int slot) {
		return slot - partOf(slot).start();
	}

	@Override
	public int getContainerSize() {
		return size;
	}

	@Override
	public boolean isEmpty() {
		return parts.stream().allMatch(part -> part.container().isEmpty());
	}

	@Override
	public net.minecraft.world.item.ItemStack getItem(int slot) {
		Part part = partOf(slot);
		return part.container().getItem(slot - part.start());
	}

	@Override
	public net.minecraft.world.item.ItemStack removeItem(int slot, int count) {
		Part part = partOf(slot);
		return part.container().removeItem(slot - part.start(), count);
	}

	@Override
	public net.minecraft.world.item.ItemStack removeItemNoUpdate(int slot) {
		Part part = partOf(slot);
		return part.container().removeItemNoUpdate(slot - part.start());
	}

	@Override
	public void setItem(int slot, net.minecraft.world.item.ItemStack stack) {
		Part part = partOf(slot);
		part.container().setItem(slot - part.start(), stack);
	}

	@Override
	public void setChanged() {
		// Marks every chest changed, since the combined view cannot tell which one was touched.
		parts.forEach(part -> part.container().setChanged());
	}

	@Override
	public boolean stillValid(net.minecraft.world.entity.player.Player player) {
		return true;
	}

	@Override
	public void clearContent() {
	}
}
