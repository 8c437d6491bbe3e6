package com.renronix.allayfolks.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.renronix.allayfolks.client.screen.CartographerScreen;
import com.renronix.allayfolks.client.screen.PocketMapScreen;
import com.renronix.allayfolks.entity.AllayBoons;
import com.renronix.allayfolks.entity.job.CartographerMap;
import com.renronix.allayfolks.item.PocketMapItem;

import java.util.BitSet;
import java.util.Optional;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.data.AtlasIds;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.util.Util;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.maps.MapDecoration;
import net.minecraft.world.level.saveddata.maps.MapDecorationTypes;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.client.settings.KeyConflictContext;

/**
 * The pocket map, while you carry one and aren't looking at any screen: a small square in the corner with the
 * land around you, the map mates on it, and you in the middle turning the way you turn. Cells not known yet
 * are asked for from the server about once a second.
 */
@EventBusSubscriber(modid = "allayfolks", value = Dist.CLIENT)
public final class PocketMapHud {
    /** The square is this many cells across. */
    private static final int CELLS = 33;

    /**
     * Screen pixels per cell, so the square is 33 * 2 = 66 pixels across.
     */
    private static final int PX = 2;
    /** Blocks per cell at each zoom step. */
    private static final int[] ZOOMS = { 4, 8, 16, 32, 64 };
    /**
     * An index into ZOOMS; it starts at 8 blocks per cell.
     */
    private static int zoom = 1;
    /**
     * Ticks left showing the zoom width instead of the coordinates.
     */
    private static int zoomShown;

    public static final KeyMapping ZOOM_KEY = new KeyMapping(
            "key.allayfolks.pocket_map_zoom", KeyConflictContext.IN_GAME,
            InputConstants.Type.KEYBOARD, 17, AllayInteractKeyClient.CATEGORY);

    private static final int SIZE = CELLS * PX;
    private static final int EDGE = 0xFF5A3A1E;
    private static final int PAPER = 0xFFE8D5A6;

    /** Ticks until the cells around the player are asked for again. */
    private static int askIn;

    public static final KeyMapping OPEN_KEY = new KeyMapping(
            "key.allayfolks.pocket_map_open", KeyConflictContext.IN_GAME,
            InputConstants.Type.KEYBOARD, 16, AllayInteractKeyClient.CATEGORY);

    private PocketMapHud() {
    }

    @SubscribeEvent
    static void registerKeys(RegisterKeyMappingsEvent event) {
        event.register(ZOOM_KEY);
        event.register(OPEN_KEY);
    }

    private static int scale() {
        return ZOOMS[zoom];
    }

    @SubscribeEvent
    static void registerGuiLayers(RegisterGuiLayersEvent event) {
        event.registerAboveAll(Identifier.fromNamespaceAndPath("allayfolks", "pocket_map"), PocketMapHud::render);
    }

    @SubscribeEvent
    static void tick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        Player player = minecraft.player;
        // Counts down even while the map isn't shown, so the label never lingers.
        if (zoomShown > 0)
            zoomShown--;
        if (player == null || minecraft.gui.screen() != null || !PocketMapItem.carried(player))
            return;

        // Opening the screen skips this tick's request.
        if (OPEN_KEY.consumeClick()) {
            PocketMapScreen.open();
            return;
        }
        // Each press steps the zoom, wrapping from 64 back to 4. askIn is set to 0 so the cells
        // for the new zoom are asked for this same tick.
        while (ZOOM_KEY.consumeClick()) {
            zoom = (zoom + 1) % ZOOMS.length;
            zoomShown = 40;
            askIn = 0;
        }
        // After a zoom change askIn goes to -1 and the ask goes ahead. Otherwise it asks every 20
        // ticks.
        if (--askIn > 0)
            return;
        askIn = 20;

        // Asks for the square plus one cell all round.
        int scale = scale();
        String dimension = player.level().dimension().identifier().toString();
        int x0 = originX(player);
        int z0 = originZ(player);
        int side = CELLS + 2;
        // One bit per cell, row by row. Bit i is cell (x0 - 1 + i % 35, z0 - 1 + i / 35), 1225
        // bits in all.
        BitSet wanted = new BitSet(side * side);
        for (int i = 0; i < side * side; i++)
            if (CartographerScreen.wanted(dimension, scale, x0 - 1 + i % side, z0 - 1 + i / side))
                wanted.set(i);
        // When every cell is already known, no packet is sent.
        if (!wanted.isEmpty())
            ClientPacketDistributor.sendToServer(new CartographerMap.View(
                    -1, dimension, scale, x0 - 1, z0 - 1, side, side, wanted.toLongArray()));
    }

    /** The cell at the square's top-left corner, in cells at the current zoom. */
    private static int originX(Player player) {
        // CELLS / 2 = 16 puts the player's cell in column 16, the middle of 0..32. For x = 100 at
        // 8 blocks per cell: floor(12.5) = 12, so the origin is -4.
        return Mth.floor(player.getX() / scale()) - CELLS / 2;
    }

    private static int originZ(Player player) {
        return Mth.floor(player.getZ() / scale()) - CELLS / 2;
    }

    private static void render(GuiGraphicsExtractor graphics, DeltaTracker delta) {
        Minecraft minecraft = Minecraft.getInstance();
        Player player = minecraft.player;
        // Hidden with the HUD or while the debug screen is up.
        if (player == null || minecraft.gui.hud.isHidden() || minecraft.getDebugOverlay().showDebugScreen())
            return;
        if (!PocketMapItem.carried(player))
            return;

        int x = graphics.guiWidth() - SIZE - 4;
        // Pushed down so it sits below the effect icons.
        int y = 4 + effectsHeight(player);

        // The frame: an edge, then a paper border one pixel wide.
        graphics.fill(x - 2, y - 2, x + SIZE + 2, y + SIZE + 2, EDGE);
        graphics.fill(x - 1, y - 1, x + SIZE + 1, y + SIZE + 1, PAPER);

        Level level = player.level();
        String dimension = level.dimension().identifier().toString();
        graphics.fill(x, y, x + SIZE, y + SIZE, PocketMapHud.fog(level));

        float partial = delta.getGameTimeDeltaPartialTick(true);
        int scale = scale();
        // Interpolated with the partial tick, so the map moves between ticks and not in steps.
        double px = Mth.lerp(partial, player.xo, player.getX()) / scale;
        double pz = Mth.lerp(partial, player.zo, player.getZ()) / scale;
        int cx = Mth.floor(px);
        int cz = Mth.floor(pz);
        // Offset within the current cell, so the map scrolls smoothly.
        int shiftX = Mth.floor((px - cx) * PX);
        int shiftZ = Mth.floor((pz - cz) * PX);

        int fromX = CELLS / 2;
        int fromZ = CELLS / 2;
        graphics.enableScissor(x, y, x + SIZE, y + SIZE);
        // One extra cell on each side fills the gap the shift leaves at the edges; the scissor
        // clips what overhangs.
        for (int row = -1; row <= CELLS; row++) {
            for (int col = -1; col <= CELLS; col++) {
                int cell = CartographerScreen.knownCell(dimension, scale, cx - fromX + col, cz - fromZ + row);
                // An unknown cell is skipped and the fog shows through.
                if (cell < 0)
                    continue;
                // An unknown neighbour to the west or north is shaded as if it were this cell.
                int west = CartographerScreen.knownCell(dimension, scale, cx - fromX + col - 1, cz - fromZ + row);
                int north = CartographerScreen.knownCell(dimension, scale, cx - fromX + col, cz - fromZ + row - 1);
                int sx = x + col * PX - shiftX;
                int sy = y + row * PX - shiftZ;
                graphics.fill(sx, sy, sx + PX, sy + PX,
                        CartographerScreen.terrainColour(cell, west < 0 ? cell : west, north < 0 ? cell : north));
            }
        }

        // The middle of the centre cell. The + 1 is half of a 2-pixel cell, matching where the
        // arrow is drawn.
        int middleX = x + fromX * PX + 1;
        int middleY = y + fromZ * PX + 1;
        for (Tag t : MapMates.mates()) {
            CompoundTag mate = (CompoundTag) t;
            if (!mate.getStringOr("Dim", "").equals(dimension))
                continue;
            double[] at = MapMates.where(mate, partial);
            // Placed relative to the interpolated player position, so mates move smoothly with the
            // map.
            int sx = middleX + Mth.floor((at[0] / scale - px) * PX);
            int sy = middleY + Mth.floor((at[1] / scale - pz) * PX);
            boolean inside = sx >= x && sx < x + SIZE && sy >= y && sy < y + SIZE;
            // Mates outside the square are drawn smaller, pinned to its edge.
            int size = inside ? 6 : 4;
            // The clamp keeps the whole head inside the square, one pixel in from its edge.
            sx = Mth.clamp(sx, x + size / 2 + 1, x + SIZE - size / 2 - 1);
            sy = Mth.clamp(sy, y + size / 2 + 1, y + SIZE - size / 2 - 1);
            MapMates.head(graphics, mate, sx - size / 2, sy - size / 2, size);
        }

        // Drawn before the scissor is turned off.
        if (PocketMapItem.isLive(player))
            shine(graphics, x, y);
        graphics.disableScissor();

        TextureAtlasSprite sprite = minecraft.getAtlasManager()
                .getAtlasOrThrow(AtlasIds.MAP_DECORATIONS)
                .getSprite(new MapDecoration(MapDecorationTypes.PLAYER, (byte) 0, (byte) 0, (byte) 0,
                        Optional.empty()).getSpriteLocation());
        graphics.pose().pushMatrix();
        // The arrow is not shifted with the land: it stays at the centre while the cells scroll
        // under it.
        graphics.pose().translate(x + CELLS / 2 * PX + 1.0f, y + CELLS / 2 * PX + 1.0f);
        graphics.pose().rotate((float) Math.toRadians(player.getViewYRot(partial) + 180.0f));
        graphics.blitSprite(RenderPipelines.GUI_TEXTURED, sprite, -4, -4, 8, 8);
        graphics.pose().popMatrix();

        // Under the square: the zoom's width in blocks for a moment after changing it, otherwise the
        // player's block coordinates, scaled down and centred.
        String where = zoomShown > 0
                ? Component.translatable("screen.allayfolks.pocket_map.zoom", scale * CELLS).getString()
                : player.getBlockX() + ", " + player.getBlockZ();
        graphics.pose().pushMatrix();
        // The text is drawn at 0.7 scale, so half its scaled width is 0.35 of its width, which
        // centres it.
        graphics.pose().translate(x + SIZE / 2.0f - minecraft.font.width(where) * 0.35f, y + SIZE + 4);
        graphics.pose().scale(0.7f, 0.7f);
        graphics.text(minecraft.font, where, 0, 0, 0xFFFFFFFF, true);
        graphics.pose().popMatrix();
    }

    /**
     * A slanted band of light crossing the square: it takes one and a half seconds to cross, then nothing for
     * one second.
     */
    private static void shine(GuiGraphicsExtractor graphics, int x, int y) {
        // The cycle is 2500 ms long. t goes from 0 to 1 over the first 1500 ms; from then on t is
        // above 1, giving the idle second.
        float t = (Util.getMillis() % 2500) / 1500.0f;
        if (t > 1.0f)
            return;
        int band = 10;
        // Runs from -10 to 142, so the band starts and ends fully outside the square. Each row
        // lags by row / 2, which slants it.
        int at = (int) (t * (SIZE * 2 + band * 2)) - band;
        for (int row = 0; row < SIZE; row++) {
            int from = x + at - row / 2;
            for (int i = 0; i < band; i++) {
                int px = from + i;
                if (px < x || px >= x + SIZE)
                    continue;
                // Half a sine wave across the band: 0 at its left edge, rising to 70 at i = 5.
                int alpha = (int) (70 * Math.sin(Math.PI * i / band));
                graphics.fill(px, y + row, px + 1, y + row + 1, (alpha << 24) | 0x00BFEFFF);
            }
        }
    }

    /**
     * Room left above the map for the effect icons: one row for beneficial effects, two once a harmful one is
     * shown. Effects that mark allay boons don't count.
     */
    private static int effectsHeight(Player player) {
        boolean good = false;
        boolean bad = false;
        for (MobEffectInstance effect : player.getActiveEffects()) {
            if (!effect.showIcon() || AllayBoons.Boon.ofMarker(effect.getEffect()) != null)
                continue;
            good |= effect.getEffect().value().isBeneficial();
            bad |= !effect.getEffect().value().isBeneficial();
        }
        // A row of icons is 26 pixels, and harmful effects take a second row.
        return bad ? 52 : good ? 26 : 0;
    }

    /** Background colour for cells not known yet, by dimension. */
    public static int fog(Level level) {
        return level.dimension() == Level.NETHER ? 0xFF4A2A22
                : level.dimension() == Level.END ? 0xFF3C2C4C : 0xFF6E5A44;
    }
}
