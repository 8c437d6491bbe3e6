/*
 * Shows a full-screen map of explored ground around a centre point in block coordinates, painted
 * from cells that CartographerScreen has already cached. Each tick checks which visible cells
 * CartographerScreen still wants and sends them to the server as one CartographerMap.View request.
 * Each frame it draws those cells, then the trip sketches, map mates, the player's arrow and a
 * hover line. Dragging with the right mouse button pans the centre, scrolling steps the zoom, and
 * footer buttons recentre the map, open an invite list or leave the shared map. Any change to the
 * view sets viewDirty so the next tick sends a request at once.
 */
package com.renronix.allayfolks.client.screen;

import com.renronix.allayfolks.client.PocketMapHud;
import com.renronix.allayfolks.client.TripSketches;
import com.renronix.allayfolks.colony.MapSharing;
import com.renronix.allayfolks.entity.job.CartographerMap;
import com.renronix.allayfolks.item.PocketMapItem;

import java.util.BitSet;
import java.util.List;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.saveddata.maps.MapDecoration;
import net.minecraft.world.level.saveddata.maps.MapDecorationTypes;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

/**
 * The map open in your hand: explored cells painted in terrain colours,
 * with the shared trip sketches and map mates drawn over it.
 */
public class PocketMapScreen extends Screen {
	/**
	 * Space in GUI pixels at each side of the map; TOP leaves room for the title and BOTTOM for
	 * the footer buttons and text line.
	 */
	private static final int MARGIN = 12;
	private static final int TOP = 24, BOTTOM = 22;
	/**
	 * ARGB colours of the outer frame and the paper border drawn around the map.
	 */
	private static final int EDGE = 0xFF5A3A1E;
	private static final int PAPER = 0xFFE8D5A6;
	private static final int INK = 0xFF3A2410;

	/** Static, so each reopen starts at the last zoom used. */
	private static int zoom = 2;

	/**
	 * Pixel size of one map cell, the grid size in cells and the map's top-left corner on screen,
	 * all recomputed by init.
	 */
	private int cell, cols, rows, mapX, mapY;
	/**
	 * Both zero counts as not yet placed, so init moves the centre to the player.
	 */
	private double centreX, centreZ;
	private boolean dragging;
	private boolean viewDirty = true;
	/**
	 * Ticks left before the visible cells are requested again without any change to the view.
	 */
	private int askIn;
	/**
	 * Whether the invite list of online players is shown above the footer.
	 */
	private boolean choosing;
	private net.minecraft.client.gui.components.Button leave;

	public PocketMapScreen() {
		super(Component.translatable("item.allayfolks.pocket_map"));
	}

	/** Opens the screen if the player carries a pocket map. */
	public static void open() {
		Minecraft minecraft = Minecraft.getInstance();
		if (minecraft.player == null || !PocketMapItem.carried(minecraft.player)) return;
		minecraft.gui.setScreen(new PocketMapScreen());
	}

	@Override
	protected void init() {
		// Room for the map inside the margins and the title and footer bands.
		int w = this.width - MARGIN * 2;
		int h = this.height - TOP - BOTTOM;
		// Starting at 3 px, cells grow until the grid holds no more than 160*256 = 40960 cells; a
		// 400x300 area keeps 3 px, since 133*100 = 13300.
		cell = 3;
		while (w / cell * (h / cell) > 160 * 256) cell++;
		// At least one column and one row, even in a window too small for a cell.
		cols = Math.max(1, w / cell);
		rows = Math.max(1, h / cell);
		// Centres the grid, splitting the pixels left over after whole cells.
		mapX = (this.width - cols * cell) / 2;
		mapY = TOP;

		// init also runs on each rebuildWidgets, so a map the player has already panned keeps its
		// centre.
		if (minecraft != null && minecraft.player != null && centreX == 0 && centreZ == 0) recentre();

		int right = mapX + cols * cell;
		// Footer buttons sit right to left from the map's right edge: 40 px map-here, 50 px share,
		// 50 px leave, with 4 px gaps.
		this.addRenderableWidget(net.minecraft.client.gui.components.Button
				.builder(Component.translatable("screen.allayfolks.explore.map_here"), b -> recentre())
				.bounds(right - 40, this.height - BOTTOM + 3, 40, 16).build());
		// Rebuilding runs init again, which adds or drops the invite buttons.
		this.addRenderableWidget(net.minecraft.client.gui.components.Button
				.builder(Component.translatable("screen.allayfolks.pocket_map.share"),
						b -> { choosing = !choosing; rebuildWidgets(); })
				.bounds(right - 40 - 4 - 50, this.height - BOTTOM + 3, 50, 16).build());
		leave = this.addRenderableWidget(net.minecraft.client.gui.components.Button
				.builder(Component.translatable("screen.allayfolks.pocket_map.leave"), b -> {
					if (minecraft != null && minecraft.getConnection() != null) {
						minecraft.getConnection().sendCommand("allayfolks map leave");
						// Passing true asks TripSketches for fresh data after leaving.
						TripSketches.ask(true);
					}
				})
				.bounds(right - 40 - 4 - 50 - 4 - 50, this.height - BOTTOM + 3, 50, 16).build());
		// tick refreshes this each tick as the team changes.
		leave.visible = !TripSketches.team().isEmpty();
		if (choosing && minecraft != null && minecraft.getConnection() != null) {
			// Invite buttons stack upward from just above the footer, 18 px apart, skipping the
			// player and anyone already on the team.
			int y = this.height - BOTTOM - 18;
			for (net.minecraft.client.multiplayer.PlayerInfo info : minecraft.getConnection().getOnlinePlayers()) {
				String invitee = info.getProfile().name();
				if (info.getProfile().id().equals(minecraft.player.getUUID())
						|| TripSketches.team().contains(invitee)) continue;
				this.addRenderableWidget(net.minecraft.client.gui.components.Button
						.builder(Component.literal(invitee), b -> {
							net.neoforged.neoforge.client.network.ClientPacketDistributor
									.sendToServer(new MapSharing.InviteAsk(invitee));
							// Sending an invite also closes the list.
							choosing = false;
							rebuildWidgets();
						})
						.bounds(right - 40 - 4 - 50 - 30, y, 80, 16).build());
				y -= 18;
				if (y < TOP + 20) break; // the menu runs out of screen long before the player list does
			}
		}
		viewDirty = true;
	}

	private void recentre() {
		Player player = Minecraft.getInstance().player;
		if (player == null) return;
		centreX = player.getX();
		centreZ = player.getZ();
		viewDirty = true;
	}

	private static int scale() {
		return CartographerMap.SCALES[zoom];
	}

	/**
	 * Cell index of the leftmost column, half the grid left of the centre cell; with a scale of
	 * 16, centreX = 1000 and 133 columns it gives floor(62.5) - 66 = -4.
	 */
	private int originX() {
		return Mth.floor(centreX / scale()) - cols / 2;
	}

	private int originZ() {
		return Mth.floor(centreZ / scale()) - rows / 2;
	}

	/**
	 * Empty string when no level is loaded.
	 */
	private String dimension() {
		return Minecraft.getInstance().level == null ? "" :
				Minecraft.getInstance().level.dimension().identifier().toString();
	}

	@Override
	public void tick() {
		TripSketches.ask();
		if (leave != null) leave.visible = !TripSketches.team().isEmpty();
		Player player = Minecraft.getInstance().player;
		// The screen closes as soon as the pocket map is no longer carried.
		if (player == null || !PocketMapItem.carried(player)) {
			this.onClose();
			return;
		}
		// A dirty view skips the countdown; otherwise a request goes out every 20 ticks.
		if (!viewDirty && --askIn > 0) return;
		viewDirty = false;
		askIn = 20;

		int scale = scale(), x0 = originX(), z0 = originZ();
		String dimension = dimension();
		// Bits run row-major over the grid, so bit i is column i % cols and row i / cols; nothing
		// is sent if no cell is wanted.
		BitSet wanted = new BitSet(cols * rows);
		for (int i = 0; i < cols * rows; i++) {
			if (CartographerScreen.wanted(dimension, scale, x0 + i % cols, z0 + i / cols)) wanted.set(i);
		}
		if (!wanted.isEmpty()) ClientPacketDistributor.sendToServer(
				new CartographerMap.View(-1, dimension, scale, x0, z0, cols, rows, wanted.toLongArray()));
	}

	@Override
	public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partial) {
		super.extractRenderState(graphics, mouseX, mouseY, partial);
		Minecraft minecraft = Minecraft.getInstance();
		Player player = minecraft.player;
		if (player == null || minecraft.level == null) return;

		int scale = scale(), x0 = originX(), z0 = originZ();
		int mapWidth = cols * cell, mapHeight = rows * cell;
		String dimension = dimension();

		// The paper fill is 1 px smaller, leaving a 1 px frame line around it.
		graphics.fill(mapX - 3, mapY - 3, mapX + mapWidth + 3, mapY + mapHeight + 3, EDGE);
		graphics.fill(mapX - 2, mapY - 2, mapX + mapWidth + 2, mapY + mapHeight + 2, PAPER);
		// Unexplored ground shows as fog beneath the known cells.
		graphics.fill(mapX, mapY, mapX + mapWidth, mapY + mapHeight, PocketMapHud.fog(minecraft.level));

		int ink = 0x553A2410; // faint ink for biome borders
		for (int r = 0; r < rows; r++) {
			for (int c = 0; c < cols; c++) {
				int value = CartographerScreen.knownCell(dimension, scale, x0 + c, z0 + r);
				// Negative values mark unknown cells, which leave the fog showing.
				if (value < 0) continue;
				int west = CartographerScreen.knownCell(dimension, scale, x0 + c - 1, z0 + r);
				int north = CartographerScreen.knownCell(dimension, scale, x0 + c, z0 + r - 1);
				int x = mapX + c * cell, y = mapY + r * cell;
				// A neighbour that is not known is replaced by the cell's own value before
				// shading.
				graphics.fill(x, y, x + cell, y + cell,
						CartographerScreen.terrainColour(value,
								west < 0 ? value : west, north < 0 ? value : north));
				int biome = CartographerScreen.biomeOf(value);
				// A faint line is drawn on the west or north edge only where both cells are known
				// and their biomes differ; c > 0 and r > 0 keep lines off the map's outer edge.
				if (c > 0 && west >= 0 && CartographerScreen.biomeOf(west) != biome) {
					graphics.fill(x, y, x + 1, y + cell, ink);
				}
				if (r > 0 && north >= 0 && CartographerScreen.biomeOf(north) != biome) {
					graphics.fill(x, y, x + cell, y + 1, ink);
				}
			}
		}

		// The shared trip sketches, drawn over the map.
		final int ox = x0, oz = z0;
		// Projection uses the same block-to-pixel maths as the cells: block / scale minus origin,
		// times cell.
		List<Component> tip = TripSketches.draw(graphics, dimension, new TripSketches.Projection() {
			@Override public double x(double blockX) { return mapX + (blockX / scale - ox) * cell; }
			@Override public double y(double blockZ) { return mapY + (blockZ / scale - oz) * cell; }
		}, mapX, mapY, mapX + mapWidth, mapY + mapHeight, mouseX, mouseY);
		for (Tag t : com.renronix.allayfolks.client.MapMates.mates()) {
			CompoundTag mate = (CompoundTag) t;
			// Mates in another dimension are skipped.
			if (!mate.getStringOr("Dim", "").equals(dimension)) continue;
			double[] at = com.renronix.allayfolks.client.MapMates.where(mate, partial);
			// Mates off the map are clamped 4 px inside its edge, and hovering within 4 px of a
			// head makes that mate's name the tooltip.
			int sx = (int) Mth.clamp(mapX + (at[0] / scale - x0) * cell, mapX + 4, mapX + mapWidth - 4);
			int sy = (int) Mth.clamp(mapY + (at[1] / scale - z0) * cell, mapY + 4, mapY + mapHeight - 4);
			com.renronix.allayfolks.client.MapMates.head(graphics, mate, sx - 4, sy - 4, 8);
			if (Math.abs(mouseX - sx) <= 4 && Math.abs(mouseY - sy) <= 4) {
				tip = List.of(Component.literal(mate.getStringOr("Name", "")).withStyle(ChatFormatting.YELLOW));
			}
		}

		// The player's arrow, turned to match their view and kept inside the map.
		double px = (Mth.lerp(partial, player.xo, player.getX()) / scale - x0) * cell;
		double pz = (Mth.lerp(partial, player.zo, player.getZ()) / scale - z0) * cell;
		float ax = (float) Mth.clamp(mapX + px, mapX + 4, mapX + mapWidth - 4);
		float az = (float) Mth.clamp(mapY + pz, mapY + 4, mapY + mapHeight - 4);
		TextureAtlasSprite arrow = minecraft.getAtlasManager()
				.getAtlasOrThrow(net.minecraft.data.AtlasIds.MAP_DECORATIONS)
				.getSprite(new MapDecoration(MapDecorationTypes.PLAYER, (byte) 0, (byte) 0, (byte) 0,
						Optional.empty()).getSpriteLocation());
		graphics.pose().pushMatrix();
		graphics.pose().translate(ax, az);
		// The view yaw plus 180 degrees turns the sprite to face the player's heading.
		graphics.pose().rotate((float) Math.toRadians(player.getViewYRot(partial) + 180.0F));
		graphics.blitSprite(net.minecraft.client.renderer.RenderPipelines.GUI_TEXTURED, arrow, -4, -4, 8, 8);
		graphics.pose().popMatrix();

		graphics.text(font, this.title, mapX, 8, 0xFFFFFFFF, true);
		if (!TripSketches.team().isEmpty()) {
			Component with = Component.translatable("screen.allayfolks.pocket_map.shared",
					String.join(", ", TripSketches.team()));
			// The team list is right-aligned to the map's right edge.
			graphics.text(font, with, mapX + cols * cell - font.width(with), 8, 0xFFFFD87A, true);
		}

		Component line;
		if (mouseX >= mapX && mouseX < mapX + mapWidth && mouseY >= mapY && mouseY < mapY + mapHeight) {
			// Block coordinates shown are the centre of the hovered cell: with scale 16 and cell
			// index 10, 10*16 + 8 = 168.
			int c = (mouseX - mapX) / cell, r = (mouseY - mapY) / cell;
			int value = CartographerScreen.knownCell(dimension, scale, x0 + c, z0 + r);
			int bx = (x0 + c) * scale + scale / 2, bz = (z0 + r) * scale + scale / 2;
			int biome = CartographerScreen.biomeOf(value);
			Component name = Component.translatable("screen.allayfolks.explore.map_unknown");
			if (biome >= 0) {
				var registry = minecraft.level.registryAccess()
						.lookupOrThrow(net.minecraft.core.registries.Registries.BIOME);
				net.minecraft.resources.Identifier id = registry.getKey(registry.byId(biome));
				name = id == null ? Component.literal("?") :
						com.renronix.allayfolks.entity.job.CartographerDestinations.name(0, id);
			}
			line = name.copy().append(" (" + bx + ", " + bz + ")");
		}
		else line = Component.translatable("screen.allayfolks.pocket_map.hint", scale * cols);
		graphics.text(font, line, mapX, this.height - BOTTOM + 7, 0xFFE0E0E0, true);
		if (tip != null) graphics.setComponentTooltipForNextFrame(font, AllayGui.shiftTooltip(tip), mouseX, mouseY);
	}

	@Override
	public boolean mouseClicked(net.minecraft.client.input.MouseButtonEvent click, boolean doubled) {
		int button = click.button();
		if (super.mouseClicked(click, doubled)) return true;
		// Only the right button starts a pan, and only if no widget took the click.
		dragging = button == 1;
		return dragging;
	}

	@Override
	public boolean mouseReleased(net.minecraft.client.input.MouseButtonEvent click) {
		dragging = false;
		return super.mouseReleased(click);
	}

	@Override
	public boolean mouseDragged(net.minecraft.client.input.MouseButtonEvent click, double dx, double dy) {
		if (dragging) {
			int beforeX = originX(), beforeZ = originZ();
			// Pixel motion becomes blocks through cell size and scale; moving the mouse right
			// moves the centre left so the ground follows the cursor.
			centreX -= dx / cell * scale();
			centreZ -= dy / cell * scale();
			// A request is due only when the pan crosses into a different origin cell.
			viewDirty |= beforeX != originX() || beforeZ != originZ();
			return true;
		}
		return super.mouseDragged(click, dx, dy);
	}

	@Override
	public boolean mouseScrolled(double x, double y, double scrollX, double scrollY) {
		// One scroll notch moves one step along the map scales.
		int next = Mth.clamp(zoom - (int) Math.signum(scrollY), 0, CartographerMap.SCALES.length - 1);
		if (next != zoom) {
			zoom = next;
			viewDirty = true;
		}
		// Scrolling is always consumed, even at either end of the zoom range.
		return true;
	}

	@Override
	public boolean keyPressed(net.minecraft.client.input.KeyEvent input) {
		// The key that opens the map also closes it.
		if (PocketMapHud.OPEN_KEY.matches(input)) {
			this.onClose();
			return true;
		}
		return super.keyPressed(input);
	}

	@Override
	public boolean isPauseScreen() {
		// The game keeps running while the map is open.
		return false;
	}
}
