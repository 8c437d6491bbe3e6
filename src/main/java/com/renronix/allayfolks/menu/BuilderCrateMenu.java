/*
 * Builds the container menu for a builder crate: thirty material cells in a five-column grid, a
 * nine-slot take-only leftovers row, then the player's inventory and hotbar. On the server the
 * cells are a CellView that maps each cell, through the scroll offset and a short-first ordering,
 * onto the crate's materials, and LiveData computes every synced int from the crate when read. On
 * the client the crate is null, the cells are a plain Unlimited container, and the synced ints
 * arrive in a SimpleContainerData that cellItem, cellNeed and the other readers decode. Menu
 * button ids drive scrolling, the shown row count, put-in, take-all, cancel and helper assignment.
 * The helper list that is sent remembers its ids so that a later button index can be resolved to
 * an allay.
 */
package com.renronix.allayfolks.menu;

import com.renronix.allayfolks.block.BuilderCrateBlockEntity;
import com.renronix.allayfolks.build.Blueprint;
import com.renronix.allayfolks.build.BuilderPayloads;
import com.renronix.allayfolks.client.screen.BuilderCrateScreen;
import com.renronix.allayfolks.entity.AbstractModAllay;
import com.renronix.allayfolks.entity.job.BuilderJob;
import com.renronix.allayfolks.registry.ModMenus;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.NonNullList;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The Builder Crate menu: a scrollable grid of cells, one per material, then the leftovers row and the player's
 * inventory.
 */
public class BuilderCrateMenu extends AbstractContainerMenu
{
	public static final int COLUMNS = 5;
	public static final int MIN_ROWS = 2;
	public static final int MAX_ROWS = 6;

	/**
	 * All thirty cell slots always exist; rows past the shown count are hidden through
	 * Cell.isActive rather than removed.
	 */
	public static final int CELLS = COLUMNS * MAX_ROWS;
	/** Synced values after the four per cell. */
	private static final int DATA_SCROLL = CELLS * 4;
	/**
	 * The layout after the 120 per-cell ints is: scroll 120, rows 121, ready 122, kinds 123, have
	 * 124 and 125, need 126 and 127, done 128, for 129 ints in all.
	 */
	private static final int DATA_ROWS = CELLS * 4 + 1;
	private static final int DATA_READY = CELLS * 4 + 2;
	private static final int DATA_KINDS = CELLS * 4 + 3;
	private static final int DATA_HAVE = CELLS * 4 + 4;
	private static final int DATA_NEED = CELLS * 4 + 6;
	private static final int DATA_DONE = CELLS * 4 + 8;
	private static final int DATA = CELLS * 4 + 9;

	/**
	 * Button ids arrive through clickMenuButton, and the ranges must not overlap: 0 to 5, 102 to
	 * 106 for rows, and 200 to 249 for helper indexes.
	 */
	public static final int BUTTON_UP = 0;
	public static final int BUTTON_DOWN = 1;
	public static final int BUTTON_PUT_IN = 2;
	public static final int BUTTON_TAKE_ALL = 3;
	public static final int BUTTON_CANCEL = 4;
	/** Re-sends the helper list. */
	public static final int BUTTON_HELPERS = 5;
	/** Plus a row count: sets how many rows are shown. */
	public static final int BUTTON_ROWS = 100;
	/** Plus an index into the last sent helper list: assigns that helper. */
	public static final int BUTTON_HELPER = 200;

	/** The most helper rows sent. */
	public static final int HELPERS_MOST = 50;

	/** The radius, in blocks, around the crate searched for helpers. */
	private static final int HELPER_REACH = 128;


	/**
	 * Pixel layout of the cell grid; each cell's item sits ITEM_IN_X and ITEM_IN_Y inside its
	 * cell.
	 */
	public static final int CELLS_X = 8;
	public static final int CELLS_Y = 32;
	public static final int CELL_W = 32;
	public static final int CELL_H = 28;
	public static final int ITEM_IN_X = 8;
	public static final int ITEM_IN_Y = 2;

	/** The screen height not taken up by cell rows. */
	public static final int BASE_HEIGHT = 154;

	/** Slot index ranges: cells, then leftovers, then the player's inventory and hotbar. */
	private static final int LEFTOVERS_START = COLUMNS * MAX_ROWS;
	/**
	 * Slot indexes come out as cells 0 to 29, leftovers 30 to 38, main inventory 39 to 65 and
	 * hotbar 66 to 74, so INVENTORY_END is the exclusive bound 75.
	 */
	private static final int INVENTORY_START = LEFTOVERS_START + 9;
	private static final int INVENTORY_END = INVENTORY_START + 36;

	@Nullable
	private final BuilderCrateBlockEntity crate;
	private final ContainerData data;
	/**
	 * The first material row shown. Only the server changes it; the client reads it back through
	 * DATA_SCROLL.
	 */
	private int scroll;
	/**
	 * The server starts at MIN_ROWS and follows BUTTON_ROWS clicks, while the client starts from
	 * what fits its screen, so both sides agree on which cells are active.
	 */
	private int shownRows;

	/**
	 * Everything below the cells is measured from the number of rows shown.
	 */
	public static int buttonY(final int rows)
	{
		// With 2 rows this is 32 + 56 + 2 = 90, which gives leftovers at 107, inventory at 129,
		// hotbar at 187 and height(2) = 210; in general height is BASE_HEIGHT + 28 × rows.
		return CELLS_Y + rows * CELL_H + ITEM_IN_Y;
	}

	public static int leftoversY(final int rows)
	{
		return buttonY(rows) + 17;
	}

	public static int inventoryY(final int rows)
	{
		return leftoversY(rows) + 22;
	}

	public static int hotbarY(final int rows)
	{
		return inventoryY(rows) + 58;
	}

	public static int height(final int rows)
	{
		return hotbarY(rows) + 16 + 7;
	}

	/**
	 * How many rows fit on a screen of this height.
	 */
	public static int rowsToFit(final int screenHeight)
	{
		// Two pixels of margin are kept. A 300-pixel screen gives (300 − 156) / 28 = 5 rows, and
		// any result is clamped to the range 2 to 6.
		return Math.max(MIN_ROWS, Math.min(MAX_ROWS, (screenHeight - BASE_HEIGHT - 2) / CELL_H));
	}

	/** The client side menu, filled from synced data. */
	public static BuilderCrateMenu client(final int id, final Inventory inventory)
	{
		// The crate is null here, so stillValid always passes and every server-only action returns
		// early on this side.
		return new BuilderCrateMenu(id, inventory, null, new Unlimited(CELLS),
			new SimpleContainer(9), new SimpleContainerData(DATA), BuilderCrateScreen.rowsToFit());
	}

	public BuilderCrateMenu(final int id, final Inventory inventory, final BuilderCrateBlockEntity crate)
	{
		// Passing null cells and data makes the private constructor build a CellView and a
		// LiveData bound to this crate.
		this(id, inventory, crate, null, crate.leftovers(), null, MIN_ROWS);
	}

	private BuilderCrateMenu(final int id, final Inventory inventory, @Nullable final BuilderCrateBlockEntity crate, @Nullable final Container cells, final Container leftovers, @Nullable final ContainerData data, final int rows)
	{
		super(ModMenus.BUILDER_CRATE.get(), id);
		this.crate = crate;
		this.shownRows = rows;
		// Chooses between the client's own cell container and the server's live view of the crate.
		final Container shown = cells != null ? cells : new CellView();
		this.data = data != null ? data : new LiveData();

		// Slot index row × 5 + column doubles as the container index and the cell number used for
		// the data offsets.
		for (int row = 0; row < MAX_ROWS; row++)
		{
			for (int column = 0; column < COLUMNS; column++)
			{
				this.addSlot(new Cell(shown, row * COLUMNS + column,
					ITEM_IN_X + column * CELL_W + CELLS_X, CELLS_Y + row * CELL_H + ITEM_IN_Y));
			}
		}

		for (int column = 0; column < 9; column++)
		{
			// Leftover slots only let items be taken out; nothing can be placed into them.
			this.addSlot(new Slot(leftovers, column, ITEM_IN_X + column * 18, leftoversY(rows))
			{
				@Override
				public boolean mayPlace(final ItemStack stack)
				{
					return false;
				}
			});
		}

		for (int row = 0; row < 3; row++)
		{
			for (int column = 0; column < 9; column++)
			{
				// Player Inventory indexes 9 to 35 hold the main grid and 0 to 8 the hotbar, so
				// the hotbar is added last, below the grid.
				this.addSlot(new Slot(inventory, column + row * 9 + 9, ITEM_IN_X + column * 18,
					inventoryY(rows) + row * 18));
			}
		}
		for (int column = 0; column < 9; column++)
		{
			this.addSlot(new Slot(inventory, column, ITEM_IN_X + column * 18, hotbarY(rows)));
		}

		// Registers all 129 ints for syncing. Values wider than 16 bits are split across two slots
		// and rejoined by wide, cellItem and cellNeed.
		this.addDataSlots(this.data);
		if (crate != null)
		{
			// Paired with stopOpen in removed.
			crate.startOpen(inventory.player);
		}
	}

	@Nullable
	public Item cellItem(final int cell)
	{
		// The low half comes from 4c and the high half from 4c + 1. Ids are sent plus one, so
		// registry id 41 arrives as 42 and 0 means an empty cell.
		final int id = this.data.get(cell * 4) & 0xFFFF | (this.data.get(cell * 4 + 1) & 0xFFFF) << 16;
		return id <= 0 ? null : BuiltInRegistries.ITEM.byId(id - 1);
	}

	public int cellNeed(final int cell)
	{
		// Rejoined like the item id but without the offset; a cell with no material reads 0.
		return this.data.get(cell * 4 + 2) & 0xFFFF | (this.data.get(cell * 4 + 3) & 0xFFFF) << 16;
	}

	public int scrollRow()
	{
		return this.data.get(DATA_SCROLL);
	}

	/** The rows shown on this side. */
	public int shownRows()
	{
		return this.shownRows;
	}

	public int rows()
	{
		return this.data.get(DATA_ROWS);
	}

	public int ready()
	{
		return this.data.get(DATA_READY);
	}

	public int kinds()
	{
		return this.data.get(DATA_KINDS);
	}

	public boolean done()
	{
		return this.data.get(DATA_DONE) != 0;
	}

	public int haveInAll()
	{
		return wide(DATA_HAVE);
	}

	public int needInAll()
	{
		return wide(DATA_NEED);
	}

	private int wide(final int index)
	{
		// For example, 70000 is sent as 4464 and 1 and rejoined as 4464 | 1 << 16.
		return this.data.get(index) & 0xFFFF | (this.data.get(index + 1) & 0xFFFF) << 16;
	}

	private int rowsNow()
	{
		// Ceiling division: 11 materials need (11 + 4) / 5 = 3 rows. Without a crate this is 0.
		return this.crate == null ? 0 : (this.crate.materials().size() + COLUMNS - 1) / COLUMNS;
	}

	/**
	 * The order the cells show: materials still short first, then the complete ones. Rebuilt only when the set of
	 * materials changes.
	 */
	private final List<BuilderCrateBlockEntity.Material> order = new ArrayList<>();

	/**
	 * While the same materials stay present, the old order is kept, so a material that becomes
	 * complete while the menu is open stays in its cell. The change check relies on the materials'
	 * equals.
	 */
	private List<BuilderCrateBlockEntity.Material> order()
	{
		final List<BuilderCrateBlockEntity.Material> now = this.crate == null ? List.of() : this.crate.materials();
		if (now.size() != this.order.size() || !this.order.containsAll(now))
		{
			this.order.clear();
			// Two filtered passes keep the crate's order within the short group and within the
			// complete group.
			now.stream().filter(m -> m.have() < m.need()).forEach(this.order::add);
			now.stream().filter(m -> m.have() >= m.need()).forEach(this.order::add);
		}
		return this.order;
	}

	@Nullable
	private BuilderCrateBlockEntity.Material shownMaterial(final int cell)
	{
		final List<BuilderCrateBlockEntity.Material> shown = order();
		// Cells past the shown rows stay empty even when more materials remain.
		if (cell >= this.shownRows * COLUMNS)
		{
			return null;
		}
		// With scroll 1 and cell 3, index 1 × 5 + 3 = 8 shows the ninth material in the order.
		final int index = this.scroll * COLUMNS + cell;
		return index >= 0 && index < shown.size() ? shown.get(index) : null;
	}

	@Override
	public boolean clickMenuButton(final Player player, final int id)
	{
		// The return value reports whether the click did anything.
		if (id == BUTTON_PUT_IN)
		{
			putIn(player);
			return true;
		}
		if (id == BUTTON_TAKE_ALL)
		{
			return takeAll(player) > 0;
		}
		if (id == BUTTON_CANCEL)
		{
			return cancel(player);
		}
		// Every id outside the helper ids is handled here as a row-count, scroll or unknown click.
		if (id != BUTTON_HELPERS && !(id >= BUTTON_HELPER && id < BUTTON_HELPER + HELPERS_MOST))
		{
			if (id >= BUTTON_ROWS + MIN_ROWS && id <= BUTTON_ROWS + MAX_ROWS)
			{
				// For example, id 104 shows 4 rows; with 12 materials (3 rows) the scroll limit
				// becomes max(0, 3 − 4) = 0, so scroll snaps back to 0.
				this.shownRows = id - BUTTON_ROWS;
				this.scroll = Math.min(this.scroll, Math.max(0, rowsNow() - this.shownRows));
				return true;
			}
			// The last scroll position at which the final material row is still shown at the
			// bottom.
			final int most = Math.max(0, rowsNow() - this.shownRows);
			if (id == BUTTON_UP && this.scroll > 0)
			{
				this.scroll--;
				return true;
			}
			if (id == BUTTON_DOWN && this.scroll < most)
			{
				this.scroll++;
				return true;
			}
			return false;
		}
		// A helper index is assigned first and the list is resent afterward, so the client sees
		// the new status. Assign reads helperIds from the previous list before helpers rebuilds
		// it.
		final boolean sent = id == BUTTON_HELPERS || assign(player, id - BUTTON_HELPER);
		if (player instanceof final ServerPlayer server && this.crate != null && server.level() instanceof final ServerLevel level)
		{
			final List<BuilderPayloads.Helper> list = helpers(player);
			// The flag is true when the crate has no builder job.
			PacketDistributor.sendToPlayer(server, new BuilderPayloads.HelpersPayload(list, this.crate.builderJob(level) == null));
		}
		return sent;
	}

	/**
	 * The ids behind the last sent helper list, in the same order.
	 */
	private final java.util.List<UUID> helperIds = new java.util.ArrayList<>();

	/**
	 * Builder allays of the same owner near the crate that this player may manage, with their status, sorted by status
	 * and then name.
	 */
	public java.util.List<BuilderPayloads.Helper> helpers(final Player player)
	{
		// Cleared on every call, so helperIds always matches the most recently built list, even
		// when that list is empty.
		this.helperIds.clear();
		final List<BuilderPayloads.Helper> found = new java.util.ArrayList<>();
		// A crate that is packing lists no helpers.
		if (this.crate == null || !(player.level() instanceof final ServerLevel level) || this.crate.isPacking())
		{
			return found;
		}
		final BuilderJob lead = this.crate.builderJob(level);
		// A lead allay exists only when the crate has a builder job and its builder entity is
		// loaded.
		final AbstractModAllay leadAllay = lead == null ? null
			: level.getEntity(this.crate.builder()) instanceof final AbstractModAllay leader ? leader : null;
		// Helpers must share an owner with the lead allay, or with the crate when there is no
		// lead.
		final UUID owner = leadAllay != null ? leadAllay.getOwnerId() : this.crate.owner();
		if (owner == null)
		{
			return found;
		}
		final java.util.List<UUID> ids = new java.util.ArrayList<>();
		// Searches a box that reaches HELPER_REACH blocks out from the crate on every side, and
		// skips the lead, dead allays, other owners, allays without the builder job and allays
		// this player may not manage.
		for (final AbstractModAllay other : level.getEntitiesOfClass(AbstractModAllay.class,
			new AABB(this.crate.getBlockPos()).inflate(HELPER_REACH),
			candidate -> candidate != leadAllay && candidate.isAlive() && owner.equals(candidate.getOwnerId())
				&& "builder".equals(candidate.getChosenJob()) && candidate.mayManage(player)))
		{
			final BuilderJob job = other.getJob(BuilderJob.class);
			if (job == null)
			{
				continue;
			}
			final String detail;
			final int status;
			final boolean ok;
			// Status codes sort ascending: 0 idle, 1 building its own unfinished placement, 2
			// helping another allay, 3 already helping this lead, 4 unable. Only statuses 0 to 2
			// carry ok = true.
			if (leadAllay != null && leadAllay.getUUID().equals(job.helps()))
			{
				status = 3;
				detail = "";
				ok = false;
			}
			else
			{
				// With a lead, an allay is eligible if the lead is among the builds it may help;
				// without one, it is eligible if it may take over this crate.
				ok = leadAllay != null ? job.buildsToHelp(level).contains(leadAllay) : job.mayTakeOver(level, this.crate);
				if (!ok)
				{
					status = 4;
					detail = "";
				}
				else if (job.helps() != null)
				{
					status = 2;
					final Entity helped = level.getEntity(job.helps());
					detail = helped == null ? "" : helped.getDisplayName().getString();
				}
				else if (job.placement() != null && !job.built())
				{
					status = 1;
					final Blueprint theirs = job.blueprint(level);
					detail = theirs == null ? "" : theirs.name();
				}
				else
				{
					status = 0;
					detail = "";
				}
			}
			found.add(new BuilderPayloads.Helper(other.getDisplayName().getString(), status, detail, ok));
			ids.add(other.getUUID());
		}
		// Sorting indexes instead of helpers keeps each helper paired with its id in ids.
		final java.util.List<Integer> order = new java.util.ArrayList<>();
		for (int i = 0; i < found.size(); i++)
		{
			order.add(i);
		}
		order.sort(java.util.Comparator.comparingInt((final Integer i) -> found.get(i).status())
			.thenComparing((final Integer i) -> found.get(i).name()));
		final java.util.List<BuilderPayloads.Helper> sorted = new java.util.ArrayList<>();
		// At most 50 rows are kept, which matches the helper button range of 200 to 249.
		for (final int i : order.subList(0, Math.min(order.size(), HELPERS_MOST)))
		{
			sorted.add(found.get(i));
			this.helperIds.add(ids.get(i));
		}
		return sorted;
	}

	/**
	 * Assigns the helper at this index of the last sent list: it helps the crate's builder, or takes over the crate if
	 * it has none.
	 */
	public boolean assign(final Player player, final int index)
	{
		// The index refers to helperIds from the last helpers call; anything outside it fails
		// quietly.
		if (this.crate == null || !(player.level() instanceof final ServerLevel level) || index < 0 || index >= this.helperIds.size())
		{
			return false;
		}
		// The allay is checked again because it may have died, left the builder job or changed
		// hands since the list was sent.
		if (!(level.getEntity(this.helperIds.get(index)) instanceof final AbstractModAllay other)
			|| !other.isAlive() || !"builder".equals(other.getChosenJob()) || !other.mayManage(player))
		{
			player.sendOverlayMessage(Component.translatable("container.allayfolks.builder_crate.helpers.cant"));
			return false;
		}
		final BuilderJob job = other.getJob(BuilderJob.class);
		final BuilderJob lead = this.crate.builderJob(level);
		final boolean went;
		if (lead != null)
		{
			final AbstractModAllay leadAllay = level.getEntity(this.crate.builder()) instanceof final AbstractModAllay leader ? leader : null;
			// Sending an allay that already helps the lead counts as a failure.
			went = leadAllay != null && !leadAllay.getUUID().equals(job.helps()) && job.helpWith(level, leadAllay);
		}
		else
		{
			// Without a lead the chosen allay takes over the crate itself.
			went = job.takeOver(level, this.crate);
		}
		player.sendOverlayMessage(went
			? Component.translatable(lead != null ? "container.allayfolks.builder_crate.helpers.sent" : "container.allayfolks.builder_crate.helpers.took_over", other.getDisplayName())
			: Component.translatable("container.allayfolks.builder_crate.helpers.cant"));
		if (went)
		{
			level.playSound(null, this.crate.getBlockPos(), SoundEvents.BUNDLE_INSERT, SoundSource.BLOCKS, 0.7F, 1.3F);
		}
		// Pushes the changed crate state to the open menu without waiting for the next tick.
		broadcastChanges();
		return went;
	}

	/**
	 * Hands the player's items to the crate's builder.
	 */
	public BuilderJob.Given putIn(final Player player)
	{
		// The result when nothing is given: an empty map with full set to false.
		final BuilderJob.Given none = new BuilderJob.Given(Map.of(), false);
		if (this.crate == null || !(player.level() instanceof final ServerLevel level))
		{
			return none;
		}
		final BuilderJob job = this.crate.builderJob(level);
		if (job == null)
		{
			player.sendOverlayMessage(Component.translatable("container.allayfolks.builder_crate.no_builder"));
			return none;
		}
		final BuilderJob.Given given = job.give(level, player, null);
		// With nothing given, the full flag decides between the crate-full message and the
		// nothing-to-put message.
		if (given.total() == 0)
		{
			player.sendOverlayMessage(Component.translatable(given.full()
				? "container.allayfolks.builder_crate.full" : "container.allayfolks.builder_crate.none_to_put"));
		}
		else
		{
			level.playSound(null, this.crate.getBlockPos(), SoundEvents.BUNDLE_INSERT, SoundSource.BLOCKS, 0.8F, 1.0F);
		}
		return given;
	}

	/**
	 * Cancels the build, if the builder's job lets this player do so.
	 */
	public boolean cancel(final Player player)
	{
		if (this.crate == null || !(player.level() instanceof final ServerLevel level))
		{
			return false;
		}
		final BuilderJob job = this.crate.builderJob(level);
		if (job == null)
		{
			player.sendOverlayMessage(Component.translatable("container.allayfolks.builder_crate.no_builder"));
			return false;
		}
		if (!job.cancelFrom(player))
		{
			player.sendOverlayMessage(Component.translatable("container.allayfolks.builder_crate.not_yours"));
			return false;
		}
		player.sendOverlayMessage(Component.translatable("container.allayfolks.builder_crate.cancelled"));
		level.playSound(null, this.crate.getBlockPos(), SoundEvents.BUNDLE_DROP_CONTENTS, SoundSource.BLOCKS, 0.7F, 1.0F);
		broadcastChanges();
		return true;
	}

	/**
	 * Empties a finished crate into the player, a stack at a time, until the inventory is full.
	 */
	public int takeAll(final Player player)
	{
		// Works only on the server, and only once the crate reports it is done.
		if (this.crate == null || !this.crate.isDone() || player.level().isClientSide())
		{
			return 0;
		}
		int moved = 0;
		boolean full = false;
		// Slots are emptied from the last to the first.
		for (int slot = this.crate.getContainerSize() - 1; slot >= 0; slot--)
		{
			while (!this.crate.getItem(slot).isEmpty())
			{
				final ItemStack in = this.crate.getItem(slot);
				// Inventory.add shrinks the stack by what fit. Starting from 100 stone, for
				// example, a 64 chunk of which 40 fit removes 40; the next 60 chunk fits none and
				// sets full.
				final int chunk = Math.min(in.getCount(), in.getMaxStackSize());
				final ItemStack moving = in.copyWithCount(chunk);
				player.getInventory().add(moving);
				final int done = chunk - moving.getCount();
				if (done <= 0)
				{
					full = true;
					// This break only leaves the current slot; earlier slots are still tried,
					// since a different item may still fit.
					break;
				}
				this.crate.removeItem(slot, done);
				moved += done;
			}
		}
		// Marks the crate changed even when nothing moved.
		this.crate.setChanged();
		if (moved > 0)
		{
			player.level().playSound(null, this.crate.getBlockPos(), SoundEvents.BUNDLE_REMOVE_ONE, SoundSource.BLOCKS, 0.8F, 1.0F);
		}
		if (full)
		{
			player.sendOverlayMessage(Component.translatable("container.allayfolks.builder_crate.inventory_full"));
		}
		broadcastChanges();
		return moved;
	}

	@Override
	public void clicked(final int slotId, final int button, final ContainerInput clickType, final Player player)
	{
		// Number-key swaps on cells are ignored.
		if (clickType == ContainerInput.SWAP && slotId >= 0 && slotId < LEFTOVERS_START)
		{
			return;
		}
		super.clicked(slotId, button, clickType, player);
	}

	@Override
	public ItemStack quickMoveStack(final Player player, final int index)
	{
		// The result is always EMPTY, which stops vanilla's shift-click loop from repeating the
		// move on the same slot.
		final Slot slot = this.slots.get(index);
		if (!slot.hasItem())
		{
			return ItemStack.EMPTY;
		}
		final ItemStack stack = slot.getItem();
		if (index < INVENTORY_START)
		{
			// From a cell or the leftovers: out to the player, up to one stack.
			final ItemStack moving = stack.copyWithCount(Math.min(stack.getCount(), stack.getMaxStackSize()));
			final int before = moving.getCount();
			// Filling starts from the end of the inventory range, so the hotbar fills first.
			this.moveItemStackTo(moving, INVENTORY_START, INVENTORY_END, true);
			final int moved = before - moving.getCount();
			if (moved > 0)
			{
				// Only the amount that fit is taken from the cell or the leftovers; the rest stays
				// in the crate.
				slot.remove(moved);
				slot.setChanged();
			}
		}
		else if (this.crate != null && this.crate.insert(stack) > 0)
		{
			// From the player: into the crate.
			slot.setChanged();
		}
		return ItemStack.EMPTY;
	}

	@Override
	public boolean canTakeItemForPickAll(final ItemStack stack, final Slot slot)
	{
		// Double-click gathering never pulls from cells.
		return !(slot instanceof Cell) && super.canTakeItemForPickAll(stack, slot);
	}

	@Override
	public boolean stillValid(final Player player)
	{
		// The client menu has no crate and so never closes itself.
		return this.crate == null || this.crate.stillValid(player);
	}

	@Override
	public void removed(final Player player)
	{
		super.removed(player);
		if (this.crate != null)
		{
			// Releases the open count taken in the constructor.
			this.crate.stopOpen(player);
		}
	}

	/**
	 * A slot for one shown material. Its stack limit is the material's need, and it only accepts that item.
	 */
	public class Cell extends Slot
	{
		public final int cell;

		Cell(final Container container, final int cell, final int x, final int y)
		{
			super(container, cell, x, y);
			this.cell = cell;
		}

		/**
		 * Only cells in the shown rows are active.
		 */
		@Override
		public boolean isActive()
		{
			// Reads the menu's current shownRows, so a row change turns slots on or off without
			// rebuilding them.
			return this.cell < shownRows * COLUMNS;
		}

		@Override
		public boolean mayPlace(final ItemStack stack)
		{
			final Item item = cellItem(this.cell);
			// Only the cell's item with no component changes is accepted, and only while the cell
			// holds less than the need; a cell needing 10 that holds 10 rejects more.
			return item != null && stack.is(item) && stack.getComponentsPatch().isEmpty() && cellNeed(this.cell) > (this.hasItem() ? this.getItem().getCount() : 0);
		}

		/**
		 * The need, but never below what the cell already holds.
		 */
		@Override
		public int getMaxStackSize()
		{
			// If the crate holds 70 of an item that needs 64, the limit becomes 70, so the
			// existing stack never counts as over the limit.
			return Math.max(cellNeed(this.cell), this.hasItem() ? this.getItem().getCount() : 0);
		}

		@Override
		public int getMaxStackSize(final ItemStack stack)
		{
			return this.getMaxStackSize();
		}

		@Override
		public Optional<ItemStack> tryRemove(final int count, final int decrement, final Player player)
		{
			// Take at most one stack of the item at a time.
			final ItemStack in = this.getItem();
			// An empty slot passes the count through unchanged.
			return super.tryRemove(Math.min(count, in.isEmpty() ? count : in.getMaxStackSize()), decrement, player);
		}
	}

	/**
	 * Maps the cells to the crate's currently shown materials.
	 */
	private class CellView implements Container
	{
		@Override
		public int getContainerSize()
		{
			return CELLS;
		}

		@Override
		public boolean isEmpty()
		{
			for (int cell = 0; cell < CELLS; cell++)
			{
				if (!this.getItem(cell).isEmpty())
				{
					return false;
				}
			}
			return true;
		}

		@Override
		public ItemStack getItem(final int cell)
		{
			// Resolved again on every access, so scrolling or a reorder remaps the cells at once.
			final BuilderCrateBlockEntity.Material shown = shownMaterial(cell);
			return shown == null ? ItemStack.EMPTY : shown.stack();
		}

		@Override
		public ItemStack removeItem(final int cell, final int amount)
		{
			final BuilderCrateBlockEntity.Material shown = shownMaterial(cell);
			// The crate slot for a material is taken to be that material's position in
			// materials().
			return shown != null && BuilderCrateMenu.this.crate != null ? BuilderCrateMenu.this.crate.removeItem(BuilderCrateMenu.this.crate.materials().indexOf(shown), amount) : ItemStack.EMPTY;
		}

		@Override
		public ItemStack removeItemNoUpdate(final int cell)
		{
			final BuilderCrateBlockEntity.Material shown = shownMaterial(cell);
			return shown != null && BuilderCrateMenu.this.crate != null ? BuilderCrateMenu.this.crate.removeItemNoUpdate(BuilderCrateMenu.this.crate.materials().indexOf(shown)) : ItemStack.EMPTY;
		}

		@Override
		public void setItem(final int cell, final ItemStack stack)
		{
			final BuilderCrateBlockEntity.Material shown = shownMaterial(cell);
			if (shown != null && BuilderCrateMenu.this.crate != null)
			{
				BuilderCrateMenu.this.crate.setItem(BuilderCrateMenu.this.crate.materials().indexOf(shown), stack);
			}
			else if (!stack.isEmpty() && BuilderCrateMenu.this.crate != null)
			{
				// A cell without a material stores the stack in the crate.
				BuilderCrateMenu.this.crate.store(stack);
			}
		}

		@Override
		public int getMaxStackSize()
		{
			// The real per-cell limit comes from Cell.getMaxStackSize.
			return Integer.MAX_VALUE;
		}

		@Override
		public void setChanged()
		{
			if (BuilderCrateMenu.this.crate != null)
			{
				BuilderCrateMenu.this.crate.setChanged();
			}
		}

		@Override
		public boolean stillValid(final Player player)
		{
			return true;
		}

		@Override
		public void clearContent()
		{
		}
	}

	/**
	 * The synced values: four ints per cell (item id + 1, so 0 is empty, and the need, each split into 16-bit
	 * halves), then scroll, rows, ready, kinds, the have and need totals as halves, and done.
	 */
	private class LiveData implements ContainerData
	{
		@Override
		public int get(final int index)
		{
			// Each value is computed from the crate when read, so changes to the crate reach the
			// client through the normal data sync.
			if (index == DATA_SCROLL)
			{
				return scroll;
			}
			if (index == DATA_ROWS)
			{
				return rowsNow();
			}
			if (index == DATA_DONE)
			{
				return BuilderCrateMenu.this.crate != null && BuilderCrateMenu.this.crate.isDone() ? 1 : 0;
			}
			// From here on, the remaining indexes at or above DATA_READY are ready, kinds and the
			// halves of the two totals.
			if (index >= DATA_READY)
			{
				final List<BuilderCrateBlockEntity.Material> all = BuilderCrateMenu.this.crate == null ? List.of() : BuilderCrateMenu.this.crate.materials();
				if (index == DATA_READY)
				{
					return (int) all.stream().filter(m -> m.have() >= m.need()).count();
				}
				if (index == DATA_KINDS)
				{
					return all.size();
				}
				// The have total counts each material only up to its need, so 80 held against a
				// need of 64 adds 64.
				final int value = index < DATA_NEED
					? all.stream().mapToInt(m -> Math.min(m.have(), m.need())).sum()
					: all.stream().mapToInt(BuilderCrateBlockEntity.Material::need).sum();
				// Indexes 124 and 126 carry the low halves and 125 and 127 the high halves.
				return (index - DATA_HAVE) % 2 == 0 ? value & 0xFFFF : value >>> 16 & 0xFFFF;
			}
			// Indexes below 120 belong to cell index / 4: offsets 0 and 1 hold the item id plus
			// one, and 2 and 3 hold the need.
			final BuilderCrateBlockEntity.Material shown = shownMaterial(index / 4);
			if (shown == null)
			{
				return 0;
			}
			final int value = index % 4 < 2 ? BuiltInRegistries.ITEM.getId(shown.item) + 1 : shown.need();
			// Even indexes carry the low half, matching how cellItem and cellNeed rejoin the two
			// halves.
			return index % 2 == 0 ? value & 0xFFFF : value >>> 16 & 0xFFFF;
		}

		@Override
		public void set(final int index, final int value)
		{
			// Read-only: computed from the crate.
		}

		@Override
		public int getCount()
		{
			return DATA;
		}
	}

	/**
	 * The client side stand-in for the cells, without a stack limit.
	 */
	private static class Unlimited implements Container
	{
		private final NonNullList<ItemStack> items;

		Unlimited(final int size)
		{
			// Starts with thirty empty stacks, which the client fills from the synced slot
			// contents.
			this.items = NonNullList.withSize(size, ItemStack.EMPTY);
		}

		@Override
		public int getContainerSize()
		{
			return this.items.size();
		}

		@Override
		public boolean isEmpty()
		{
			return this.items.stream().allMatch(ItemStack::isEmpty);
		}

		@Override
		public ItemStack getItem(final int slot)
		{
			return this.items.get(slot);
		}

		@Override
		public ItemStack removeItem(final int slot, final int amount)
		{
			// Splits the stack held in the list in place, leaving the remainder in the slot.
			return this.items.get(slot).split(amount);
		}

		@Override
		public ItemStack removeItemNoUpdate(final int slot)
		{
			final ItemStack stack = this.items.get(slot);
			this.items.set(slot, ItemStack.EMPTY);
			return stack;
		}

		@Override
		public void setItem(final int slot, final ItemStack stack)
		{
			this.items.set(slot, stack);
		}

		@Override
		public int getMaxStackSize()
		{
			// As in CellView, the per-cell limit comes from Cell.getMaxStackSize.
			return Integer.MAX_VALUE;
		}

		@Override
		public void setChanged()
		{
		}

		@Override
		public boolean stillValid(final Player player)
		{
			return true;
		}

		@Override
		public void clearContent()
		{
			this.items.replaceAll(stack -> ItemStack.EMPTY);
		}
	}
}
