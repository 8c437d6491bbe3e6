package com.renronix.allayfolks.client;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;

/**
 * Draws the cartographer's known terrain in item frames in place of their contents: a square of cells around the
 * frame, four blocks to a cell, redrawn at most once a second, with the server asked for the cells still missing.
 */
@EventBusSubscriber(modid = "allayfolks", value = Dist.CLIENT)
public final class WallMaps {

    /** Cells along each side of a wall map, and blocks per cell. */
    private static final int SIDE = 128, SCALE = 4;
    /** How often a wall map is redrawn at most, in milliseconds. */
    private static final int REDRAW_MS = 1000;
    /** A wall map not drawn for this long has its texture released. */
    private static final long FORGET_MS = 30_000L;

    /** The texture and drawn area for one item frame. */
    private static final class Wall {
        final net.minecraft.client.renderer.texture.DynamicTexture texture;
        final Identifier id;
        /**
         * Both start at 0, so the first render of a frame redraws at once.
         */
        long drawnAt, seenAt;
        int x0, z0;
        boolean missing = true;

        Wall(int frame) {
            texture = new net.minecraft.client.renderer.texture.DynamicTexture("allayfolks wall map", SIDE, SIDE, false);
            id = com.renronix.allayfolks.AllayFolks.id("wall_map/" + frame);
            Minecraft.getInstance().getTextureManager().register(id, texture);
        }
    }

    /**
     * Keyed by the frame's entity id. Entries are added on render and removed only by tick().
     */
    private static final java.util.Map<Integer, Wall> WALLS = new java.util.HashMap<>();

    private WallMaps() {}

    /** Which frame this renderer is, stated on its render state and read by the event that cancels it — the render
     *  state is the only thing that travels from one to the other. */
    private static final net.minecraft.util.context.ContextKey<Integer> FRAME =
            new net.minecraft.util.context.ContextKey<>(com.renronix.allayfolks.AllayFolks.id("wall_map_frame"));

    @SubscribeEvent
    static void onFrameState(net.neoforged.neoforge.client.renderstate.RegisterRenderStateModifiersEvent event) {
        event.registerEntityModifier(
                new com.google.common.reflect.TypeToken<net.minecraft.client.renderer.entity.ItemFrameRenderer<
                        net.minecraft.world.entity.decoration.ItemFrame>>() {},
                (frame, state) -> state.setRenderData(FRAME, frame.getItem().is(
                        com.renronix.allayfolks.registry.ModItems.POCKET_MAP.get()) ? frame.getId() : null));
    }

    /**
     * For a frame named on its render state, cancels the item's rendering and draws the wall map's texture on a quad
     * in its place.
     */
    @SubscribeEvent
    static void onRenderInFrame(net.neoforged.neoforge.client.event.RenderItemInFrameEvent event) {
        Integer id = event.getItemFrameRenderState().getRenderData(FRAME);
        Minecraft minecraft = Minecraft.getInstance();
        if (id == null || minecraft.level == null
                || !(minecraft.level.getEntity(id) instanceof net.minecraft.world.entity.decoration.ItemFrame frame)) {
            return;                                 // no frame of ours: vanilla draws it
        }
        // Cancelled before anything is drawn, so the framed item itself never renders.
        event.setCanceled(true);
        Wall wall = WALLS.computeIfAbsent(frame.getId(), Wall::new);
        long now = net.minecraft.util.Util.getMillis();
        wall.seenAt = now;
        // The cells around the frame, at four blocks a cell
        wall.x0 = net.minecraft.util.Mth.floor(frame.getX() / SCALE) - SIDE / 2;
        wall.z0 = net.minecraft.util.Mth.floor(frame.getZ() / SCALE) - SIDE / 2;
        // x0 and z0 follow the frame on every render, but the texture changes at most once per
        // REDRAW_MS.
        if (now - wall.drawnAt >= REDRAW_MS) {
            wall.drawnAt = now;
            redraw(wall);
        }

        com.mojang.blaze3d.vertex.PoseStack pose = event.getPoseStack();
        pose.pushPose();
        // Follow the frame's rotation, then flip the quad
        pose.rotateDegrees(com.mojang.math.Axis.ZP,
                -frame.getRotation() * 45F + (frame.getRotation() % 4) * 90F);
        pose.rotateDegrees(com.mojang.math.Axis.ZP, 180F);
        // Scaling by 1/128 makes the 128-cell quad one block wide. The translate then centres it
        // and moves it 1/128 block along z.
        pose.scale(1 / 128F, 1 / 128F, 1 / 128F);
        pose.translate(-64F, -64F, -1F);
        event.getSubmitNodeCollector().submitCustomGeometry(pose,
                net.minecraft.client.renderer.rendertype.RenderTypes.text(wall.id), (last, buffer) -> {
            // A fixed bright light, whatever the frame's own.
            org.joml.Matrix4f matrix = last.pose();
            int light = 0xF000D2;
            // V runs from 0 at the top edge to 1 at y = SIDE, so texture row z maps straight onto
            // the quad.
            buffer.addVertex(matrix, 0f, SIDE, -0.01f).setColor(255, 255, 255, 255).setUv(0f, 1f).setLight(light);
            buffer.addVertex(matrix, SIDE, SIDE, -0.01f).setColor(255, 255, 255, 255).setUv(1f, 1f).setLight(light);
            buffer.addVertex(matrix, SIDE, 0f, -0.01f).setColor(255, 255, 255, 255).setUv(1f, 0f).setLight(light);
            buffer.addVertex(matrix, 0f, 0f, -0.01f).setColor(255, 255, 255, 255).setUv(0f, 0f).setLight(light);
        });
        pose.popPose();
    }

    private static void redraw(Wall wall) {
        Minecraft minecraft = Minecraft.getInstance();
        // drawnAt is already set, so a failed redraw waits a full REDRAW_MS before trying again.
        com.mojang.blaze3d.platform.NativeImage image = wall.texture.getPixels();
        if (image == null || minecraft.level == null) {
            return;
        }
        String dimension = minecraft.level.dimension().identifier().toString();
        int fog = PocketMapHud.fog(minecraft.level);
        boolean missing = false;
        for (int z = 0; z < SIDE; z++) {
            for (int x = 0; x < SIDE; x++) {
                int cell = com.renronix.allayfolks.client.screen.CartographerScreen.knownCell(
                        dimension, SCALE, wall.x0 + x, wall.z0 + z);
                // True if any cell in view is still wanted. tick() reads this to decide whether to
                // ask the server.
                missing |= com.renronix.allayfolks.client.screen.CartographerScreen.wanted(
                        dimension, SCALE, wall.x0 + x, wall.z0 + z);
                // The west and north neighbours go to terrainColour. An unknown neighbour is
                // replaced by the cell itself.
                int colour = cell < 0 ? fog : com.renronix.allayfolks.client.screen.CartographerScreen.terrainColour(
                        cell,
                        com.renronix.allayfolks.client.screen.CartographerScreen.knownCell(dimension, SCALE, wall.x0 + x - 1, wall.z0 + z) >= 0
                                ? com.renronix.allayfolks.client.screen.CartographerScreen.knownCell(dimension, SCALE, wall.x0 + x - 1, wall.z0 + z) : cell,
                        com.renronix.allayfolks.client.screen.CartographerScreen.knownCell(dimension, SCALE, wall.x0 + x, wall.z0 + z - 1) >= 0
                                ? com.renronix.allayfolks.client.screen.CartographerScreen.knownCell(dimension, SCALE, wall.x0 + x, wall.z0 + z - 1) : cell);
                // A one-cell frame border overwrites the terrain along all four edges.
                if (x == 0 || z == 0 || x == SIDE - 1 || z == SIDE - 1) {
                    colour = 0xFF5A3A1E;
                }
                // ARGB to ABGR: swap red and blue
                image.setPixelABGR(x, z, colour & ~0xFF00FF | (colour & 0xFF) << 16 | (colour >> 16) & 0xFF);
            }
        }
        wall.missing = missing;
        // Uploaded once, after every pixel is written.
        wall.texture.upload();
    }

    /** When the server was last asked for a wall map's missing cells; asked at most once a second, for the first
     *  wall map drawn in the last two seconds that still lacks cells. */
    private static long askedAt;

    @SubscribeEvent
    static void tick(net.neoforged.neoforge.client.event.ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        long now = net.minecraft.util.Util.getMillis();
        // Release the textures of wall maps not drawn lately, or of all of them once there is no level.
        java.util.Iterator<java.util.Map.Entry<Integer, Wall>> it = WALLS.entrySet().iterator();
        while (it.hasNext()) {
            Wall wall = it.next().getValue();
            // Removing through the iterator avoids changing the map while looping over it.
            if (now - wall.seenAt > FORGET_MS || minecraft.level == null) {
                minecraft.getTextureManager().release(wall.id);
                it.remove();
            }
        }
        // A single throttle shared by all wall maps.
        if (minecraft.level == null || now - askedAt < 1000) {
            return;
        }
        String dimension = minecraft.level.dimension().identifier().toString();
        for (Wall wall : WALLS.values()) {
            // Only walls seen in the last two seconds that still lack cells.
            if (!wall.missing || now - wall.seenAt > 2000) {
                continue;
            }
            // Set even when nothing turns out to be wanted, so the next try still waits a second.
            askedAt = now;
            // Bit i is cell x = i % SIDE, z = i / SIDE, row by row across the SIDE by SIDE window.
            // Example: i = 130 is x 2, z 1.
            java.util.BitSet wanted = new java.util.BitSet(SIDE * SIDE);
            for (int i = 0; i < SIDE * SIDE; i++) {
                if (com.renronix.allayfolks.client.screen.CartographerScreen.wanted(
                        dimension, SCALE, wall.x0 + i % SIDE, wall.z0 + i / SIDE)) {
                    wanted.set(i);
                }
            }
            if (!wanted.isEmpty()) {
                net.neoforged.neoforge.client.network.ClientPacketDistributor.sendToServer(
                        new com.renronix.allayfolks.entity.job.CartographerMap.View(
                                -2, dimension, SCALE, wall.x0, wall.z0, SIDE, SIDE, wanted.toLongArray()));
            }
            // At most one wall map asks per tick. The rest wait at least another second.
            return;
        }
    }
}
