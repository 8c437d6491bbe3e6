package com.renronix.allayfolks.block;

import com.geckolib.animatable.GeoBlockEntity;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.RawAnimation;
import com.geckolib.animation.object.PlayState;
import com.geckolib.util.GeckoLibUtil;
import com.renronix.allayfolks.build.Blueprint;
import com.renronix.allayfolks.build.Placement;
import com.renronix.allayfolks.entity.AbstractModAllay;
import com.renronix.allayfolks.entity.AllayAnimController;
import com.renronix.allayfolks.entity.job.BuilderJob;
import com.renronix.allayfolks.item.ItemNbt;
import com.renronix.allayfolks.menu.BuilderCrateMenu;
import com.renronix.allayfolks.registry.ModBlockEntityTypes;
import com.renronix.allayfolks.registry.ModBlocks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Container;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.item.ItemResource;
import net.neoforged.neoforge.transfer.item.VanillaContainerWrapper;

/**
 * A builder's crate at the worksite: it holds the materials the builder's plan
 * still needs, plus a few leftover slots, and packs itself away once its
 * builder is done with it.
 */
public class BuilderCrateBlockEntity extends BlockEntity implements Container, MenuProvider, GeoBlockEntity {
	/** Leftover slots, after the material rows. */
	public static final int LEFTOVER_SLOTS = 9;

	/** One material's bookkeeping: what the crate holds and what the plan still wants. */
	public static final class Material {
		public final Item item;
		ItemStack stack = ItemStack.EMPTY;
		int need;

		Material(Item item, int need) {
			this.item = item;
			this.need = need;
		}

		public int have() {
			return stack.isEmpty() ? 0 : stack.getCount();
		}

		public int need() {
			return need;
		}

		/** The items held for this material. */
		public ItemStack stack() {
			return stack;
		}

		/** How many more the crate can take before it holds the plan's whole ask. */
		public int room() {
			return Math.max(0, need - have());
		}
	}

	/** GeckoLib controller name. */
	public static final String CONTROLLER = "crate";

	private final List<Material> materials = new ArrayList<>();
	private final SimpleContainer leftovers = new SimpleContainer(LEFTOVER_SLOTS) {
		@Override
		public void setChanged() {
			super.setChanged();
			BuilderCrateBlockEntity.this.setChanged();
		}
	};

	/** The builder this crate serves; null when it has none. */
	@Nullable
	private UUID builder;

	/** The blueprint key and placement the builder's job works on. */
	private String planKey = "";
	@Nullable
	private Placement plan;
	/** The builder's owner, remembered beside the plan. */
	@Nullable
	private UUID owner;

	/** The packing animation's tick countdown; the crate removes itself at zero. */
	private int packing;

	public BuilderCrateBlockEntity(BlockPos pos, BlockState state) {
		super(ModBlockEntityTypes.BUILDER_CRATE.get(), pos, state);
	}

	@Nullable
	public static BlockPos spotBeside(ServerLevel level, BoundingBox box, BlockPos near) {
		for (int off = 1; off <= 3; off++) {
			BlockPos best = null;
			double bestDistance = Double.MAX_VALUE;
			for (int x = box.minX() - off; x <= box.maxX() + off; x++) {
				for (int z = box.minZ() - off; z <= box.maxZ() + off; z++) {
					// Only the ring's border cells count. At off = 1 a 5×5 box gives a 7×7 ring
					// with 24 border cells.
					if (x != box.minX() - off && x != box.maxX() + off
							&& z != box.minZ() - off && z != box.maxZ() + off)
						continue;
					// Look around the floor first; where the ground rises above
					// the floor, look further up the column as well.
					BlockPos pos = groundIn(level, x, z, box.minY() + 2, box.minY() - 4);
					if (pos == null && level.isLoaded(new BlockPos(x, box.minY(), z))) {
						int surface = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
						// The second search covers min(surface, minY + 16) down to minY + 3,
						// directly above the first search's range of minY + 2 down to minY - 4, so
						// no height is tried twice. With minY 64 and surface 75 the first search
						// covers 66..60 and the second 75..67.
						if (surface > box.minY() + 2)
							pos = groundIn(level, x, z, Math.min(surface, box.minY() + SUNK_MOST), box.minY() + 3);
					}
					if (pos == null)
						continue;
					double distance = pos.distSqr(near);
					if (distance < bestDistance) {
						best = pos;
						bestDistance = distance;
					}
				}
			}
			if (best != null)
				return best;
		}
		return null;
	}

	/** How far above the floor's plane the search on rising ground may start. */
	private static final int SUNK_MOST = 16;

	/** Top-down to {@code bottom}: the first spot a crate fits, or null if none does or the column isn't loaded. */
	@Nullable
	private static BlockPos groundIn(ServerLevel level, int x, int z, int top, int bottom) {
		// Any unloaded block in the column stops the whole search with null, including spots
		// further down that are loaded.
		for (int y = top; y >= bottom; y--) {
			BlockPos pos = new BlockPos(x, y, z);
			if (!level.isLoaded(pos))
				return null;
			if (fits(level, pos))
				return pos;
		}
		return null;
	}

	/** Room for a crate and solid ground under it. */
	public static boolean fits(ServerLevel level, BlockPos pos) {
		BlockState there = level.getBlockState(pos);
		BlockState above = level.getBlockState(pos.above());
		// The spot must be replaceable with no fluid, the block above must have no collision shape
		// and no fluid, and the block below must have a sturdy top face.
		return there.canBeReplaced() && there.getFluidState().isEmpty()
				&& above.getCollisionShape(level, pos.above()).isEmpty()
				&& above.getFluidState().isEmpty()
				&& level.getBlockState(pos.below()).isFaceSturdy(level, pos.below(), net.minecraft.core.Direction.UP);
	}

	/**
	 * Sets a crate down at {@code pos}, turned towards {@code facing} and owned by
	 * the builder. Returns the crate block entity, or null if none stands there.
	 */
	@Nullable
	public static BuilderCrateBlockEntity setDown(ServerLevel level, BlockPos pos, UUID builder, BlockPos facing) {
		net.minecraft.core.Direction front = net.minecraft.core.Direction.getApproximateNearest(
				facing.getX() - pos.getX(), 0f, facing.getZ() - pos.getZ());
		// When {@code facing} has the same x and z as {@code pos}, the horizontal offset is zero
		// and the nearest direction may come out vertical. NORTH is used instead, because the
		// block only faces horizontally.
		if (front.getAxis().isVertical())
			front = net.minecraft.core.Direction.NORTH;
		level.setBlock(pos, ModBlocks.BUILDER_CRATE.get().defaultBlockState()
				.setValue(BuilderCrateBlock.FACING, front), Block.UPDATE_ALL);
		// Null when the crate block did not end up at {@code pos}.
		if (!(level.getBlockEntity(pos) instanceof BuilderCrateBlockEntity crate))
			return null;
		crate.builder = builder;
		crate.setChanged();
		level.playSound(null, pos, SoundEvents.WOOD_PLACE, SoundSource.BLOCKS, 1f, 0.9f);
		level.sendParticles(ParticleTypes.POOF, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, 10, 0.3, 0.3, 0.3,
				0.02);
		return crate;
	}

	/**
	 * Moves every material and leftover into {@code other}, dropping what doesn't
	 * fit above it, then empties this crate.
	 */
	public void moveInto(BuilderCrateBlockEntity other) {
		for (Material material : materials) {
			if (material.stack.isEmpty())
				continue;
			Material there = other.materialOf(material.item, true);
			// Counts are added as they are. Both sides only ever hold unpatched stacks of the same
			// item, so nothing is lost when merging.
			there.stack = there.stack.isEmpty()
					? material.stack.copy()
					: there.stack.copyWithCount(there.have() + material.have());
			// Takes the larger need, so merging never lowers what the other crate asks for.
			there.need = Math.max(there.need, material.need);
		}
		for (int slot = 0; slot < LEFTOVER_SLOTS; slot++) {
			// Leftovers that find no room in the other crate drop one block above it.
			ItemStack rest = other.leftovers.addItem(leftovers.getItem(slot));
			if (!rest.isEmpty() && other.level != null)
				net.minecraft.world.Containers.dropItemStack(other.level, other.worldPosition.getX() + 0.5,
						other.worldPosition.getY() + 1.0, other.worldPosition.getZ() + 0.5, rest);
		}
		// Rows keep their needs and only lose their stacks.
		clearContent();
		other.setChanged();
	}

	/**
	 * Releases the builder and, if the crate is empty, starts packing it away.
	 * Returns true when contents keep it standing as a left-behind crate; false
	 * when packing started or can't start.
	 */
	public boolean pack() {
		if (packing > 0 || !(level instanceof ServerLevel))
			return false;
		if (builder != null) {
			builder = null;
			// An empty needs map zeroes every row that holds items and removes the empty rows.
			takeNeeds(java.util.Map.of());
			// An empty crate clears its label entirely. One still holding things keeps the
			// builder's name and is marked left-behind.
			setLabel(isEmpty() ? "" : labelName, isEmpty() ? -1 : LABEL_LEFT_BEHIND);
			setChanged();
		}
		// A crate with contents stays standing until it is emptied. The 20-tick check then packs
		// it, because it no longer has a builder.
		if (!isEmpty())
			return true;
		startPacking();
		return false;
	}

	/** Holding materials or leftovers, but no builder. */
	public boolean isLeftBehind() {
		return builder == null && packing == 0 && !isEmpty();
	}

	/** Starts the packing countdown, animation and sound. */
	private void startPacking() {
		if (packing > 0 || !(level instanceof ServerLevel server))
			return;
		// A positive count means packing. The countdown runs for exactly the pack animation's
		// length, and the block goes when it reaches zero.
		packing = PACK_TICKS;
		setChanged();
		triggerAnim(CONTROLLER, "pack");
		server.playSound(null, worldPosition, SoundEvents.CHEST_CLOSE, SoundSource.BLOCKS, 0.6f, 1.3f);
	}

	/** The packing animation is playing; the crate takes nothing in. */
	public boolean isPacking() {
		return packing > 0;
	}

	/** Empties the crate without dropping anything and removes it with a puff. */
	public void removeQuietly() {
		if (!(level instanceof ServerLevel server))
			return;
		// Emptied before removal so nothing drops.
		clearContent();
		server.sendParticles(ParticleTypes.POOF, worldPosition.getX() + 0.5, worldPosition.getY() + 0.5,
				worldPosition.getZ() + 0.5, 10, 0.3, 0.3, 0.3, 0.02);
		server.removeBlock(worldPosition, false);
	}

	@Nullable
	public UUID builder() {
		return builder;
	}

	public static void serverTick(Level level, BlockPos pos, BlockState state, BuilderCrateBlockEntity crate) {
		if (!(level instanceof ServerLevel server))
			return;
		if (crate.packing > 0) {
			if (--crate.packing == 0) {
				// Drop the contents, puff and remove the block.
				net.minecraft.world.Containers.dropContents(server, pos, crate);
				// Cleared after dropping so the crate holds nothing once its block is removed.
				crate.clearContent();
				server.sendParticles(ParticleTypes.POOF, pos.getX() + 0.5, pos.getY() + 0.3,
						pos.getZ() + 0.5, 16, 0.3, 0.2, 0.3, 0.03);
				server.playSound(null, pos, SoundEvents.WOOL_BREAK, SoundSource.BLOCKS, 0.8f, 1.4f);
				server.removeBlock(pos, false);
			}
			return;
		}
		// Runs once every 20 ticks, staggered by position so that crates don't all do the work on
		// the same tick. The remainder is also 0 once every 20 ticks when the sum is negative.
		if ((server.getGameTime() + pos.asLong()) % 20L != 0L)
			return;
		if (crate.builder == null) {
			// Packing waits until no player has the crate open.
			if (crate.isEmpty() && crate.openers == 0)
				crate.startPacking();
			return;
		}
		net.minecraft.world.entity.Entity entity = server.getEntity(crate.builder);
		// An unloaded builder leaves the crate as it is, with its needs and contents kept.
		if (entity == null)
			return; // not loaded — keep what they want
		BuilderJob job = entity instanceof AbstractModAllay allay && "builder".equals(allay.getChosenJob())
				? allay.getJob(BuilderJob.class)
				: null;
		// The crate is released when the builder no longer has the builder job, its job points at
		// another crate, or the job has no placement.
		if (job == null || !pos.equals(job.cratePos()) || job.placement() == null) {
			crate.pack(); // the builder's job no longer uses this crate
			return;
		}
		crate.takeNeeds(job.needsOfCrate(server));
		// The plan, its owner and the choices stay with the crate.
		crate.remember(job.blueprintKey(), job.placement(),
				entity instanceof AbstractModAllay carrier && carrier.getOwnerReference() != null
						? carrier.getOwnerReference().getUUID()
						: null);
		crate.rememberChoices(job.choices());
		crate.setLabel(entity.getDisplayName().getString(), job.stillToGather(server));
		Blueprint blueprint = job.blueprint(server);
		crate.setHeader(blueprint == null ? "" : blueprint.name(),
				entity instanceof AbstractModAllay carrier ? carrier.getVariantId() : "");
	}

	public List<Material> materials() {
		return Collections.unmodifiableList(materials);
	}

	public SimpleContainer leftovers() {
		return leftovers;
	}

	@Nullable
	public Material material(int index) {
		return index < 0 || index >= materials.size() ? null : materials.get(index);
	}

	/* ---- Builder side ------------------------------------------------------ */
	private Material materialOf(Item item, boolean make) {
		for (Material material : materials)
			if (material.item == item)
				return material;
		if (!make)
			return null;
		Material made = new Material(item, 0);
		materials.add(made);
		return made;
	}

	/**
	 * Syncs the material rows to what the plan still needs: wanted kinds get
	 * their need, kinds the plan dropped stay with need 0 while they still hold
	 * items, and empty ones go. Leftovers the rows now want move into them.
	 */
	public void takeNeeds(Map<Item, Integer> needs) {
		List<Material> next = new ArrayList<>();
		boolean changed = false;
		for (Map.Entry<Item, Integer> entry : needs.entrySet()) {
			int wanted = entry.getValue();
			// Zero or negative needs and air never get a row.
			if (wanted <= 0 || entry.getKey() == Items.AIR)
				continue;
			Material material = materialOf(entry.getKey(), false);
			if (material == null) {
				material = new Material(entry.getKey(), wanted);
				changed = true;
			} else if (material.need != wanted) {
				material.need = wanted;
				changed = true;
			}
			next.add(material);
		}
		// A kind the plan dropped keeps its row at need 0 while it holds items, so they stay
		// takeable. An empty row disappears.
		for (Material material : materials) {
			if (next.contains(material))
				continue;
			if (material.have() > 0) {
				if (material.need != 0) {
					material.need = 0;
					changed = true;
				}
				next.add(material);
			} else
				changed = true;
		}
		// Rebuilding reorders the rows: the plan's kinds come first in map order, then kinds the
		// plan dropped but that still hold items. Container slot numbers for rows shift with it,
		// so anything holding a slot index must read it again.
		if (changed || !next.equals(materials)) {
			materials.clear();
			materials.addAll(next);
			setChanged();
		}
		// This runs after the rows are settled, so leftovers move only into rows that now have
		// room.
		for (int slot = 0; slot < leftovers.getContainerSize(); slot++) {
			ItemStack left = leftovers.getItem(slot);
			if (!left.isEmpty() && roomFor(left) > 0) {
				ItemStack rest = insert(left, false);
				leftovers.setItem(slot, rest);
			}
		}
	}

	/** What of {@code stack}'s material the crate wants now (0 for unwanted or patched items). */
	public int roomFor(ItemStack stack) {
		// Patched stacks are refused because a row is saved as item id and count only, and any
		// components would be lost on reload.
		if (stack.isEmpty() || !stack.getComponentsPatch().isEmpty() || packing > 0)
			return 0; // nothing goes into a packing crate
		Material material = materialOf(stack.getItem(), false);
		return material == null ? 0 : material.room();
	}

	/** Takes what it wants of the stack; returns what was refused. */
	public ItemStack insert(ItemStack stack, boolean simulate) {
		// The amount taken is limited by both the row's room and the stack. With need 20, have 15
		// and a stack of 64, it takes 5 and returns 59. The simulate path and the real path take
		// the same amount, and the stack passed in is left unchanged.
		int room = Math.min(roomFor(stack), stack.getCount());
		if (room <= 0)
			return stack;
		if (!simulate) {
			Material material = materialOf(stack.getItem(), false);
			material.stack = material.stack.isEmpty()
					? stack.copyWithCount(room)
					: material.stack.copyWithCount(material.have() + room);
			setChanged();
			filled();
		}
		// A row's count rises only up to its need here, not to the item's stack size.
		return stack.copyWithCount(stack.getCount() - room);
	}

	/** Takes what it wants of the stack in place; returns how many moved. */
	public int insert(ItemStack stack) {
		ItemStack rest = insert(stack, false);
		int moved = stack.getCount() - rest.getCount();
		// Unlike the two-argument form, this shrinks the caller's stack by the amount moved.
		stack.shrink(moved);
		return moved;
	}

	/**
	 * Materials first, each cut to its room; the rest goes into the leftovers.
	 * Returns what fit nowhere.
	 */
	public ItemStack store(ItemStack stack) {
		ItemStack rest = insert(stack, false);
		return rest.isEmpty() ? rest : leftovers.addItem(rest);
	}

	/** Minimum ticks between fill animations and sounds. */
	private static final int FILL_EVERY = 30;

	/**
	 * Starts at -FILL_EVERY so the first fill plays even at game time 0.
	 */
	private long lastFill = -FILL_EVERY;
	private int openers;

	/** A top-up just landed — plays the fill animation and sound, at most every {@link #FILL_EVERY} ticks. */
	private void filled() {
		// No fill sound or animation while a player has the crate open.
		if (!(level instanceof ServerLevel server) || openers != 0
				|| server.getGameTime() - lastFill < FILL_EVERY)
			return;
		lastFill = server.getGameTime();
		triggerAnim(CONTROLLER, "fill");
		server.playSound(null, worldPosition, SoundEvents.WOOD_HIT, SoundSource.BLOCKS, 0.5f, 1.4f);
	}

	/** A worker took something out: animation and sound. */
	public void allayTakes() {
		if (level instanceof ServerLevel server && openers == 0 && packing == 0) {
			triggerAnim(CONTROLLER, "take");
			server.playSound(null, worldPosition, SoundEvents.CHEST_OPEN, SoundSource.BLOCKS, 0.4f, 1.3f);
		}
	}

	/** Plays the waiting animation while nobody has it open and it isn't packing. */
	public void waits() {
		if (openers == 0 && packing == 0) triggerAnim(CONTROLLER, "wait");
	}

	public ResourceHandler<ItemResource> itemHandler() {
		return VanillaContainerWrapper.of(new HopperView());
	}

	/**
	 * Hopper-facing view: slot 0 takes what the plan wants; slots
	 * 1..LEFTOVER_SLOTS are the leftovers.
	 */
	private final class HopperView implements Container {
		/** What a transfer put into slot 0; it is handed to the crate when the change is committed. */
		private ItemStack pending = ItemStack.EMPTY;

		@Override
		public int getContainerSize() {
			// Slot 0 accepts material, and slots 1 to LEFTOVER_SLOTS map to leftover slots 0 to
			// LEFTOVER_SLOTS - 1.
			return 1 + LEFTOVER_SLOTS;
		}

		@Override
		public boolean isEmpty() {
			return leftovers.isEmpty();
		}

		@Override
		public ItemStack getItem(int slot) {
			// Slot 0 reads empty apart from what a transfer is putting in, so a hopper sees a free
			// slot to push into. What it pushes goes through insert, and material rows can never be
			// pulled out through this view.
			return slot == 0 ? pending : leftovers.getItem(slot - 1);
		}

		@Override
		public ItemStack removeItem(int slot, int amount) {
			return slot == 0 ? ItemStack.EMPTY : leftovers.removeItem(slot - 1, amount);
		}

		@Override
		public ItemStack removeItemNoUpdate(int slot) {
			return slot == 0 ? ItemStack.EMPTY : leftovers.removeItemNoUpdate(slot - 1);
		}

		@Override
		public void setItem(int slot, ItemStack stack) {
			if (slot == 0)
				pending = stack;
			else
				leftovers.setItem(slot - 1, stack);
		}

		@Override
		public boolean canPlaceItem(int slot, ItemStack stack) {
			// Only slot 0 accepts, so hoppers can never push into the leftover slots.
			return slot == 0 && roomFor(stack) > 0;
		}

		/**
		 * Capped to the row's remaining room so a hopper offers no more than fits. With room 5 the
		 * cap is 5. The floor of 1 keeps the size valid when room is 0, and canPlaceItem refuses
		 * that case anyway.
		 */
		@Override
		public int getMaxStackSize(ItemStack stack) {
			// Never offer more than the material still has room for.
			return Math.min(64, Math.max(1, roomFor(stack)));
		}

		@Override
		public void setChanged() {
			if (!pending.isEmpty()) {
				ItemStack rest = store(pending);
				pending = ItemStack.EMPTY;
				if (!rest.isEmpty() && level != null)
					net.minecraft.world.Containers.dropItemStack(level, worldPosition.getX() + 0.5,
							worldPosition.getY() + 1.0, worldPosition.getZ() + 0.5, rest);
			}
			BuilderCrateBlockEntity.this.setChanged();
		}

		@Override
		public boolean stillValid(Player player) {
			return true;
		}

		@Override
		public void clearContent() {
			// Hoppers never clear the crate.
		}
	}

	/* ---- Container ---------------------------------------------------------- */
	// Material rows first, then the leftover slots.
	@Override
	public int getContainerSize() {
		return materials.size() + LEFTOVER_SLOTS;
	}

	@Override
	public boolean isEmpty() {
		return materials.stream().allMatch(m -> m.stack.isEmpty()) && leftovers.isEmpty();
	}

	@Override
	public ItemStack getItem(int slot) {
		// Row slots come first, then the leftover slots. Any index beyond both reads empty.
		if (slot < materials.size())
			return slot < 0 ? ItemStack.EMPTY : materials.get(slot).stack;
		int left = slot - materials.size();
		return left < LEFTOVER_SLOTS ? leftovers.getItem(left) : ItemStack.EMPTY;
	}

	@Override
	public ItemStack removeItem(int slot, int amount) {
		if (slot >= 0 && slot < materials.size()) {
			ItemStack taken = materials.get(slot).stack.split(amount);
			setChanged();
			return taken;
		}
		int left = slot - materials.size();
		return left >= 0 && left < LEFTOVER_SLOTS ? leftovers.removeItem(left, amount) : ItemStack.EMPTY;
	}

	@Override
	public ItemStack removeItemNoUpdate(int slot) {
		if (slot >= 0 && slot < materials.size()) {
			ItemStack taken = materials.get(slot).stack;
			// Unlike removeItem, this doesn't mark the crate changed.
			materials.get(slot).stack = ItemStack.EMPTY;
			return taken;
		}
		int left = slot - materials.size();
		return left >= 0 && left < LEFTOVER_SLOTS ? leftovers.removeItemNoUpdate(left) : ItemStack.EMPTY;
	}

	@Override
	public void setItem(int slot, ItemStack stack) {
		if (slot >= 0 && slot < materials.size()) {
			Material material = materials.get(slot);
			// A stack that doesn't belong in this row goes to the leftovers instead. Whatever
			// doesn't fit there drops one block above the crate.
			if (stack.isEmpty() || stack.is(material.item) && stack.getComponentsPatch().isEmpty()) {
				material.stack = stack;
			} else {
				ItemStack rest = leftovers.addItem(stack);
				if (!rest.isEmpty() && level != null)
					net.minecraft.world.Containers.dropItemStack(level,
							worldPosition.getX() + 0.5, worldPosition.getY() + 1.0,
							worldPosition.getZ() + 0.5, rest);
			}
			setChanged();
		} else {
			int left = slot - materials.size();
			if (left >= 0 && left < LEFTOVER_SLOTS)
				leftovers.setItem(left, stack);
		}
	}

	@Override
	public boolean canPlaceItem(int slot, ItemStack stack) {
		// Refusing everything here keeps generic automation out of the material rows. Items come
		// in only through insert, store and the hopper view.
		return false; // inserts go through insert and the hopper view
	}

	@Override
	public boolean stillValid(Player player) {
		// No player access while packing.
		return packing == 0 && Container.stillValidBlockEntity(this, player);
	}

	@Override
	public void clearContent() {
		for (Material material : materials)
			material.stack = ItemStack.EMPTY;
		leftovers.clearContent();
		setChanged();
	}

	/** Players rummaging in the crate make the animator open it too. */
	@Override
	public void startOpen(net.minecraft.world.entity.ContainerUser user) {
		Player player = user.getLivingEntity() instanceof Player p ? p : null;
		if (player == null) return;
		// Only non-spectator players are counted. The open animation plays for the first of them
		// only.
		if (player.isSpectator() || openers++ != 0 || !(level instanceof ServerLevel server)) return;
		triggerAnim(CONTROLLER, "open");
		server.playSound(null, worldPosition, SoundEvents.CHEST_OPEN, SoundSource.BLOCKS, 0.5f, 1.1f);
	}

	@Override
	public void stopOpen(net.minecraft.world.entity.ContainerUser user) {
		Player player = user.getLivingEntity() instanceof Player p ? p : null;
		if (player == null) return;
		// The close animation plays only when the last player leaves, and never while packing, so
		// the held pack pose stays in place.
		if (player.isSpectator() || openers <= 0 || --openers != 0 || !(level instanceof ServerLevel server) || packing != 0) return;
		triggerAnim(CONTROLLER, "close");
		server.playSound(null, worldPosition, SoundEvents.CHEST_CLOSE, SoundSource.BLOCKS, 0.5f, 1.1f);
	}

	/** Length of the packing animation in ticks. */
	public static final int PACK_TICKS = 38;

	/* ---- Display label (synced to the client) ---- */
	private String labelName = "";
	/**
	 * How many needed materials are still to gather; {@link #LABEL_NONE} for none,
	 * {@link #LABEL_LEFT_BEHIND} for a crate its builder left.
	 */
	private int labelMissing = LABEL_NONE;
	/**
	 * A non-negative value is a count still to gather. The negative values are the markers defined
	 * here.
	 */
	private static final int LABEL_NONE = -1;
	/** The builder let go of the crate while it still held something. */
	public static final int LABEL_LEFT_BEHIND = -2;

	public void setLabel(String name, int missing) {
		// Unchanged values skip the update. The 20-tick check calls this every time, and skipping
		// avoids marking the crate changed and resending it each time.
		if (name.equals(labelName) && missing == labelMissing)
			return;
		labelName = name;
		labelMissing = missing;
		setChanged();
		if (level != null && !level.isClientSide())
			level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
	}

	public String labelName() {
		return labelName;
	}

	public int labelMissing() {
		return labelMissing;
	}

	/** The builder's id, for the label. */
	@Nullable
	public UUID labelBuilder() {
		return builder;
	}

	@Override
	public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
		CompoundTag tag = new CompoundTag();
		tag.putString("LabelName", labelName);
		tag.putInt("LabelMissing", labelMissing);
		tag.putString("Building", building);
		tag.putString("Variant", builderVariant);
		if (builder != null)
			tag.store("Builder", net.minecraft.core.UUIDUtil.CODEC, builder);
		return tag;
	}

	public net.minecraft.network.protocol.Packet<net.minecraft.network.protocol.game.ClientGamePacketListener> getUpdatePacket() {
		return net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket.create(this);
	}

	public void handleUpdateTag(net.minecraft.world.level.storage.ValueInput input) {
		CompoundTag tag = ItemNbt.all(input);
		input.lookup();
		readLabel(tag);
	}

	public void onDataPacket(net.minecraft.network.Connection connection,
			net.minecraft.world.level.storage.ValueInput input) {
		CompoundTag tag = ItemNbt.all(input);
		input.lookup();
		readLabel(tag);
	}

	private void readLabel(CompoundTag tag) {
		labelName = tag.getStringOr("LabelName", "");
		// A missing key reads as LABEL_NONE, which matches save only writing the label when it
		// differs from the defaults.
		labelMissing = tag.contains("LabelMissing") ? tag.getIntOr("LabelMissing", 0) : LABEL_NONE;
		builder = tag.read("Builder", net.minecraft.core.UUIDUtil.CODEC).isPresent()
				? tag.read("Builder", net.minecraft.core.UUIDUtil.CODEC).orElse(null) : null;
		building = tag.getStringOr("Building", "");
		// A missing variant falls back to "basic", the field's initial value.
		builderVariant = tag.contains("Variant") ? tag.getStringOr("Variant", "") : "basic";
	}

	/** The building name shown in the title. */
	public String labelBuilding() {
		return building;
	}

	/** The builder's variant. */
	public String labelVariant() {
		return builderVariant;
	}

	public boolean isDone() {
		return builder == null;
	}

	/** The blueprint's name, shown in the title; empty when there is none. */
	private String building = "";
	/** The builder's variant id. */
	private String builderVariant = "basic";

	public Component getDisplayName() {
		return building.isEmpty()
				? Component.translatable("container.allayfolks.builder_crate")
				: Component.translatable("container.allayfolks.builder_crate.title", building, labelName, builderVariant);
	}

	/** Sets the building name and builder variant, syncing clients on change. */
	public void setHeader(String building, String variant) {
		if (building.equals(this.building) && variant.equals(builderVariant))
			return;
		this.building = building;
		builderVariant = variant;
		setChanged();
		if (level != null && !level.isClientSide())
			level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
	}

	/** Remembers the blueprint key, placement and owner this crate builds for; nulls clear them. */
	public void remember(String key, @Nullable Placement at, @Nullable UUID whose) {
		// A no-op when nothing changed, so the periodic check doesn't mark the crate changed every
		// time.
		if (key.equals(planKey) && java.util.Objects.equals(at, plan) && java.util.Objects.equals(whose, owner))
			return;
		planKey = key;
		plan = at;
		owner = whose;
		setChanged();
	}

	/** The blueprint key, or empty. */
	public String planKey() {
		return planKey;
	}

	/** The build choices of the job this crate serves. */
	private com.renronix.allayfolks.build.BuildChoices choices = new com.renronix.allayfolks.build.BuildChoices();

	public void rememberChoices(com.renronix.allayfolks.build.BuildChoices next) {
		if (!next.equals(choices)) {
			choices = next.copy();
			setChanged();
		}
	}

	public com.renronix.allayfolks.build.BuildChoices choices() {
		return choices;
	}

	/** The remembered placement, or null. */
	@Nullable
	public Placement plan() {
		return plan;
	}

	/** The remembered owner, or null. */
	@Nullable
	public UUID owner() {
		return owner;
	}

	/** Hands the crate to a new builder, unless it is packing. */
	public boolean adopt(UUID newBuilder) {
		// A packing crate is already on its way out and can't be handed over.
		if (packing > 0) return false;
		builder = newBuilder;
		setLabel("", LABEL_NONE);
		setChanged();
		return true;
	}

	/** The builder's job this crate serves, or null once they've moved on. */
	@Nullable
	public BuilderJob builderJob(ServerLevel level) {
		if (builder == null) return null;
		net.minecraft.world.entity.Entity entity = level.getEntity(builder);
		BuilderJob job = entity instanceof AbstractModAllay allay && "builder".equals(allay.getChosenJob())
				? allay.getJob(BuilderJob.class) : null;
		return job != null && worldPosition.equals(job.cratePos()) && job.placement() != null ? job : null;
	}

	@Override
	@Nullable
	public AbstractContainerMenu createMenu(int id, Inventory inventory, Player player) {
		return new BuilderCrateMenu(id, inventory, this);
	}

	@Override
	protected void saveAdditional(net.minecraft.world.level.storage.ValueOutput output) {
		super.saveAdditional(output);
		CompoundTag tag = new CompoundTag();
		var registries = level != null ? level.registryAccess() : RegistryAccess.EMPTY;
		net.minecraft.nbt.ListTag list = new net.minecraft.nbt.ListTag();
		for (Material material : materials) {
			CompoundTag one = new CompoundTag();
			one.putString("Id", BuiltInRegistries.ITEM.getKey(material.item).toString());
			one.putInt("Have", material.have());
			one.putInt("Need", material.need);
			list.add(one);
		}
		tag.put("Materials", list);
		CompoundTag left = new CompoundTag();
		ItemNbt.saveAllItems(left, leftovers.getItems(), registries);
		tag.put("Leftovers", left);
		if (builder != null)
			tag.store("Builder", net.minecraft.core.UUIDUtil.CODEC, builder);
		// The label is saved only while it holds something.
		if (!labelName.isEmpty() || labelMissing != LABEL_NONE) {
			tag.putString("LabelName", labelName);
			tag.putInt("LabelMissing", labelMissing);
		}
		tag.putString("Building", building);
		tag.putString("Variant", builderVariant);
		// A packing in progress survives a restart.
		if (packing > 0)
			tag.putInt("Packing", packing);
		// The plan and its choices are saved only together, and only when both a key and a
		// placement are present.
		if (!planKey.isEmpty() && plan != null) {
			tag.putString("PlanKey", planKey);
			tag.put("Plan", plan.save());
			if (!choices.isEmpty())
				tag.put("Choices", choices.save());
		}
		if (owner != null)
			tag.store("Owner", net.minecraft.core.UUIDUtil.CODEC, owner);
		output.store(tag);
	}

	@Override
	protected void loadAdditional(net.minecraft.world.level.storage.ValueInput input) {
		super.loadAdditional(input);
		CompoundTag tag = ItemNbt.all(input);
		var registries = input.lookup();
		materials.clear();
		for (net.minecraft.nbt.Tag one : tag.getListOrEmpty("Materials")) {
			CompoundTag material = (CompoundTag) one;
			Identifier id = Identifier.tryParse(material.getStringOr("Id", ""));
			// An id that doesn't parse becomes air, and rows for air or unknown items are left out
			// on load.
			Item item = id == null ? Items.AIR : BuiltInRegistries.ITEM.getValue(id);
			if (item == Items.AIR)
				continue;
			Material read = new Material(item, material.getIntOr("Need", 0));
			int have = material.getIntOr("Have", 0);
			// Rows are rebuilt as plain stacks of the item, which is why roomFor and setItem keep
			// patched stacks out of them.
			read.stack = have > 0 ? new ItemStack(item, have) : ItemStack.EMPTY;
			materials.add(read);
		}
		leftovers.clearContent();
		ItemNbt.loadAllItems(tag.getCompoundOrEmpty("Leftovers"), leftovers.getItems(), registries);
		builder = tag.read("Builder", net.minecraft.core.UUIDUtil.CODEC).isPresent()
				? tag.read("Builder", net.minecraft.core.UUIDUtil.CODEC).orElse(null) : null;
		choices = com.renronix.allayfolks.build.BuildChoices.load(tag.getListOrEmpty("Choices"));
		packing = tag.getIntOr("Packing", 0);
		planKey = tag.getStringOr("PlanKey", "");
		plan = tag.contains("Plan")
				? Placement.load(tag.getCompoundOrEmpty("Plan"))
				: null;
		owner = tag.read("Owner", net.minecraft.core.UUIDUtil.CODEC).isPresent()
				? tag.read("Owner", net.minecraft.core.UUIDUtil.CODEC).orElse(null) : null;
		readLabel(tag); // same keys as the update tag
	}

	// One controller carrying all the crate's triggerable animations.
	@Override
	public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
		// The controller's own state always stops, so only triggered animations play. The open and
		// pack animations hold their last pose until another animation is triggered.
		controllers.add(new AllayAnimController(CONTROLLER, 2, state -> PlayState.STOP)
				.triggerableAnim("open", RawAnimation.begin()
						.thenPlayAndHold("animation.builder_crate.open"))
				.triggerableAnim("close", RawAnimation.begin()
						.thenPlay("animation.builder_crate.close"))
				.triggerableAnim("fill", RawAnimation.begin()
						.thenPlay("animation.builder_crate.fill"))
				.triggerableAnim("wait", RawAnimation.begin()
						.thenPlay("animation.builder_crate.wait"))
				.triggerableAnim("take", RawAnimation.begin()
						.thenPlay("animation.builder_crate.take"))
				.triggerableAnim("pack", RawAnimation.begin()
						.thenPlayAndHold("animation.builder_crate.pack")));
	}

	private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

	@Override
	public AnimatableInstanceCache getAnimatableInstanceCache() {
		return cache;
	}
}
