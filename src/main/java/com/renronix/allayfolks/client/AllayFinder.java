package com.renronix.allayfolks.client;

import com.renronix.allayfolks.client.screen.AllayGui;
import com.renronix.allayfolks.client.screen.AllayRosterScreen;
import com.renronix.allayfolks.colony.RosterPayloads;
import com.renronix.allayfolks.entity.AbstractModAllay;
import com.renronix.allayfolks.entity.EntityNbt;
import com.renronix.allayfolks.registry.ModBlocks;
import com.renronix.allayfolks.registry.ModDataComponents;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.ARGB;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

import org.joml.Matrix4f;
import org.joml.Vector4f;

/**
 * "Find my Allay": marks each tracked allay, and each tracked home or work
 * chest, with a small frame drawn where it is on screen, captioned with its
 * name and distance. Allays show their head in the frame, homes and chests
 * their block's item. Toggle again to stop.
 *
 * <p>Positions of allays that are not loaded come from the server
 * ({@code RosterPayloads.Where}), asked again every {@link #ASK_TICKS} ticks.
 * A marker is dropped once the player gets within reach of it.
 */
@EventBusSubscriber(modid = "allayfolks", value = Dist.CLIENT)
public final class AllayFinder {
    /** uuid to the last place we knew it was - its entry, so a tick with no fresh answer still points at the spot. */
    private static final Map<UUID, CompoundTag> FINDING = new LinkedHashMap<>();
    /** The ids sent with each request still awaiting its answer, oldest first. */
    private static final Deque<Set<UUID>> ASKED = new ArrayDeque<>();
    /** What the level pass decided should be drawn, replaced each frame. */
    private static final List<Marker> MARKERS = new ArrayList<>();
    /** Ask this often while anything is being tracked. */
    private static final int ASK_TICKS = 20;
    /** Within this much past the player's interaction reach, a marker counts as reached and is dropped. */
    private static final double ARRIVED_PAST_REACH = 1;
    /** Size of the marker frame, in GUI pixels. */
    private static final int FRAME = 12;
    /** Scale of the caption under the frame. */
    private static final float TEXT_SCALE = 0.6F;

    /**
     * One frame that should be on screen this frame. Built by the level pass and
     * consumed by the GUI pass - the two hooks are an event apart.
     */
    private record Marker(CompoundTag place, float x, float y, int metres, int kind) {
    }

    /** Marker kinds: a tracked allay (drawn with its head), its home, or its work chest. */
    private static final int ALLAY = 0, HOME = 1, CHEST = 2;

    private AllayFinder() {
    }

    public static boolean isFinding(UUID id) {
        return FINDING.containsKey(id);
    }

    /** Start or stop finding an allay; starting asks the server where it is at once. */
    public static void toggle(CompoundTag entry) {
        // Uses the same toggle rule as toggleSpot. The entry is copied, so later edits to the
        // caller's tag do not move the marker.
        UUID id = entry.read("Id", UUIDUtil.CODEC).orElse(null);
        if (FINDING.remove(id) == null) {
            FINDING.put(id, entry.copy());
            ask();
        }
    }

    /** Ask the server about every tracked allay, home and chest, at most 64 at a time. */
    private static void ask() {
        // The ids are deduplicated and ordered: allays first, then homes, then chests. An allay
        // whose home or chest is also tracked is asked about once. Only the first 64 in that order
        // go out each round.
        Set<UUID> ids = new LinkedHashSet<>(FINDING.keySet());
        ids.addAll(HOMES.keySet());
        ids.addAll(CHESTS.keySet());
        if (!ids.isEmpty() && Minecraft.getInstance().getConnection() != null) {
            List<UUID> sent = new ArrayList<>(ids).subList(0, Math.min(ids.size(), 64));
            ASKED.add(new HashSet<>(sent));
            ClientPacketDistributor.sendToServer(new RosterPayloads.Where(sent));
        }
    }

    /** Fresh positions from the server. Allays left out of the answer, gone away or missing stop being found. */
    public static void placed(CompoundTag places) {
        Map<UUID, CompoundTag> now = new LinkedHashMap<>();
        for (Tag t : places.getListOrEmpty("Allays")) {
            CompoundTag place = (CompoundTag) t;
            now.put(place.read("Id", UUIDUtil.CODEC).orElse(null), place);
        }
        // Answered allays take the server's fresh entry, which later passes and the renderer read.
        FINDING.replaceAll((id, old) -> now.getOrDefault(id, old));
        // Only ids sent with the request this answers can be judged by it.
        Set<UUID> asked = ASKED.poll();
        // Not answered for, or gone where it cannot be followed: stop finding it.
        FINDING.keySet().removeIf(id -> (asked == null || asked.contains(id))
                && (!now.containsKey(id) || "away".equals(now.get(id).getStringOr("Place", ""))));
        // Reported missing: tell the player once and stop finding it.
        FINDING.keySet().removeIf(id -> {
            // An id not sent with this request may be absent from the answer, so place can be null.
            CompoundTag place = now.get(id);
            if (place == null || !place.getBooleanOr("Missing", false)) {
                return false;
            }
            Minecraft mc = Minecraft.getInstance();
            if (mc.player != null) {
                mc.player.sendSystemMessage(Component.translatable("message.allayfolks.find.missing",
                        AllayRosterScreen.nameOf(place)));
            }
            return true;
        });
        // Home and chest markers follow the blocks the server now reports.
        now.forEach((id, place) -> {
            follow(HOMES, id, place, "Home");
            follow(CHESTS, id, place, "WorkChest");
        });
    }

    /** Move a tracked home or chest marker to where the server now reports the block; drop it if there is none. */
    private static void follow(Map<UUID, CompoundTag> spots, UUID id, CompoundTag info, String key) {
        CompoundTag spot = spots.get(id);
        // Only an answer flagged Spots moves or drops the marker. Without that flag the recorded
        // spot is kept as it is.
        if (spot != null && info.getBooleanOr("Spots", false)) {
            int[] pos = info.getIntArray(key).orElse(new int[0]);
            // A missing or malformed position means the block is gone, so the marker goes too.
            if (pos.length != 3) {
                spots.remove(id);
            } else {
                spot.putInt("X", pos[0]);
                spot.putInt("Y", pos[1]);
                spot.putInt("Z", pos[2]);
                spot.putString("Dimension", info.getStringOr(key + "Dimension", ""));
                // Kind and theme follow too, so the marker shows the block as it now is.
                for (String part : List.of("Kind", "Theme")) {
                    if (info.contains(key + part)) {
                        spot.putString(part, info.getStringOr(key + part, ""));
                    } else {
                        spot.remove(part);
                    }
                }
            }
        }
    }

    @SubscribeEvent
    static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.getConnection() == null || mc.level == null) {
            // Leaving the world forgets every tracked allay, home and chest, so none carry over
            // into the next world.
            FINDING.clear();
            HOMES.clear();
            CHESTS.clear();
            ASKED.clear();
            return;
        }
        // With ASK_TICKS at 20, this asks once per second at the normal 20 ticks per second.
        if (mc.level.getGameTime() % ASK_TICKS == 0) {
            ask();
        }
    }

    /**
     * Decide, in the level pass (the projection matrix exists only here), where
     * each frame goes. Fills {@link #MARKERS}; the GUI pass draws them.
     */
    @SubscribeEvent
    static void onRenderLevel(RenderLevelStageEvent.AfterLevel event) {
        if (ShadowPass.now()) return;
        CameraRenderState cam = event.getLevelRenderState().cameraRenderState;
        // Clearing comes before the early returns below, so stale markers vanish once tracking
        // ends or the level is gone. A ShadowPass.now() frame returns before this and keeps the
        // previous markers.
        MARKERS.clear();
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) return;
        if (FINDING.isEmpty() && HOMES.isEmpty() && CHESTS.isEmpty()) return;

        // Whatever is loaded in this dimension follows its real position; the rest follow the
        // place on record.
        Map<UUID, Entity> loaded = new HashMap<>();
        for (Entity e : mc.level.entitiesForRendering()) {
            // Only tracked allays are collected, so the map stays small however many entities are
            // rendered.
            if (e instanceof AbstractModAllay && FINDING.containsKey(e.getUUID())) {
                loaded.put(e.getUUID(), e);
            }
        }
        float partialTick = cam.cameraEntityPartialTicks;
        Vec3 camera = cam.pos;
        Matrix4f view = new Matrix4f(event.getModelViewMatrix());
        Matrix4f proj = new Matrix4f(cam.projectionMatrix);
        int w = mc.getWindow().getGuiScaledWidth();
        int h = mc.getWindow().getGuiScaledHeight();

        String dimension = mc.level.dimension().identifier().toString();
        List<UUID> found = new ArrayList<>();
        for (Map.Entry<UUID, CompoundTag> e : FINDING.entrySet()) {
            CompoundTag place = e.getValue();
            Entity loadedEntity = loaded.get(e.getKey());
            Vec3 at;
            if (loadedEntity != null) {
                at = loadedEntity.getPosition(partialTick);
            } else if (dimension.equals(place.getStringOr("Dimension", ""))) {
                // The server's precise position when it sent one, else the middle of the block.
                at = place.contains("PreciseX")
                        ? new Vec3(place.getDoubleOr("PreciseX", 0), place.getDoubleOr("PreciseY", 0),
                        place.getDoubleOr("PreciseZ", 0))
                        : new Vec3(place.getIntOr("X", 0) + 0.5, place.getIntOr("Y", 0), place.getIntOr("Z", 0) + 0.5);
            } else {
                continue; // another dimension
            }
            // This aims at the allay's middle rather than its feet. For example, a recorded Y of
            // 64 is marked at 64.5.
            at = at.add(0, 0.5, 0);
            // Distance is measured from the player's feet, while the reach check below uses the
            // eyes.
            double metres = mc.player.position().distanceTo(at);
            // Reached: stop finding it.
            if (mc.player.getEyePosition(partialTick).distanceTo(at)
                    < mc.player.entityInteractionRange() + ARRIVED_PAST_REACH) {
                // Removal waits until after the loop; removing during the entrySet iteration would
                // throw ConcurrentModificationException.
                found.add(e.getKey());
                continue;
            }

            // View space, then clip space; nothing is clamped to the screen.
            Vector4f clip = new Vector4f((float) (at.x - camera.x), (float) (at.y - camera.y),
                    (float) (at.z - camera.z), 1);
            view.transform(clip);
            proj.transform(clip);
            if (clip.w <= 0) {
                continue;
            } // behind the camera
            // Normalised device coordinates run from -1 to 1 and screen y grows downward. For
            // example, with w = 400, h = 240 and an NDC point of (0.5, 0.5), this gives x = 300
            // and y = 60.
            float x = (clip.x / clip.w + 1) / 2 * w;
            float y = (1 - clip.y / clip.w) / 2 * h;
            // A point up to one frame width past an edge still counts, so a frame that is partly
            // visible is drawn.
            if (x < -FRAME || x > w + FRAME || y < -FRAME || y > h + FRAME) {
                continue;
            } // off screen

            // The distance is rounded half up, so 12.5 m shows as 13.
            MARKERS.add(new Marker(place, x, y, (int) Math.round(metres), ALLAY));
        }
        boolean arrived = !found.isEmpty();
        // The chime below plays once per frame, however many allays were reached.
        found.forEach(FINDING::remove);

        // Homes and chests are marked one block above their position.
        arrived |= placeSpots(HOMES, HOME, 1, mc, dimension, partialTick, camera, view, proj, w, h);
        arrived |= placeSpots(CHESTS, CHEST, 1, mc, dimension, partialTick, camera, view, proj, w, h);
        if (arrived) {
            mc.player.playSound(SoundEvents.AMETHYST_BLOCK_CHIME, 1f, 1.4f);
        }
    }

    /** One marker per tracked spot in this dimension; reached spots are dropped. Returns whether any was reached. */
    private static boolean placeSpots(Map<UUID, CompoundTag> spots, int kind, double highFactor, Minecraft mc,
            String dimension, float partialTick, Vec3 camera, Matrix4f view, Matrix4f proj, int w, int h) {
        List<UUID> found = new ArrayList<>();
        for (Map.Entry<UUID, CompoundTag> e : spots.entrySet()) {
            CompoundTag place = e.getValue();
            if (!dimension.equals(place.getStringOr("Dimension", ""))) {
                continue; // another dimension
            }
            // This centres on the block column and lifts by highFactor. For example, a chest at
            // (10, 64, -3) with factor 1 is marked at (10.5, 65, -2.5).
            Vec3 at = new Vec3(place.getIntOr("X", 0) + 0.5, place.getIntOr("Y", 0) + highFactor,
                    place.getIntOr("Z", 0) + 0.5);
            // With a reach of 3, a spot within 4 blocks of the eyes counts as reached.
            if (mc.player.getEyePosition(partialTick).distanceTo(at)
                    < mc.player.entityInteractionRange() + ARRIVED_PAST_REACH) {
                found.add(e.getKey());
                continue;
            }
            Vector4f clip = new Vector4f((float) (at.x - camera.x), (float) (at.y - camera.y),
                    (float) (at.z - camera.z), 1);
            view.transform(clip);
            proj.transform(clip);
            if (clip.w <= 0) {
                continue;
            }
            float x = (clip.x / clip.w + 1) / 2 * w;
            float y = (1 - clip.y / clip.w) / 2 * h;
            if (x < -FRAME || x > w + FRAME || y < -FRAME || y > h + FRAME) {
                continue;
            }
            MARKERS.add(new Marker(place, x, y, (int) Math.round(mc.player.position().distanceTo(at)), kind));
        }
        // Removal is deferred for the same reason as for allays: the entry set is being iterated
        // above.
        found.forEach(spots::remove);
        return !found.isEmpty();
    }

    @SubscribeEvent
    static void registerGuiLayers(RegisterGuiLayersEvent event) {
        // The markers are drawn beneath the chat layer, so chat stays readable over them.
        event.registerBelow(VanillaGuiLayers.CHAT, Identifier.fromNamespaceAndPath("allayfolks", "allay_finder"),
                AllayFinder::render);
    }

    private static void render(GuiGraphicsExtractor graphics, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        for (Marker mark : MARKERS) {
            CompoundTag place = mark.place();
            // This centres the frame on the projected point. For example, x = 300 gives bx = 294.
            int bx = Math.round(mark.x()) - FRAME / 2, by = Math.round(mark.y()) - FRAME / 2;
            // Homes and chests always use the basic skin; only allays use their variant's frame.
            String skin = AllayGui.skinOf(mark.kind() != ALLAY ? "basic" : place.getStringOr("Variant", ""));
            // Every translate and scale for this marker stays inside this push and the pop at the
            // end, so the next marker starts from the untouched pose.
            graphics.pose().pushMatrix();
            graphics.blitSprite(RenderPipelines.GUI_TEXTURED, AllayGui.sprite(skin, "window"),
                    bx, by, FRAME, FRAME);
            if (mark.kind() != ALLAY) {
                // The home or chest item, scaled from 16 pixels to fit inside the frame.
                graphics.pose().pushMatrix();
                graphics.pose().translate(bx + 1, by + 1);
                // A 16-pixel item is scaled by 10/16 = 0.625, which fills the frame inside its
                // 1-pixel border.
                graphics.pose().scale((float) (FRAME - 2) / 16, (float) (FRAME - 2) / 16);
                graphics.fakeItem(mark.kind() == HOME ? icon(place, ModBlocks.ALLAY_DOOR.get()) : icon(place, Items.CHEST), 0, 0);
                graphics.pose().popMatrix();
            } else {
                // The allay's head inside the frame.
                EntityNbt.typeOf(place.getStringOr("Type", ""))
                        .ifPresent(type -> AllayGui.renderHead(graphics, type,
                                place.read("Id", UUIDUtil.CODEC).orElse(null),
                                place.getCompoundOrEmpty("Look"), bx + 1, by + 1, FRAME - 2));
            }
            graphics.pose().translate(0, 0);
            // Name above, distance below, shrunk under the frame.
            Component name = mark.kind() == HOME
                    ? Component.translatable("screen.allayfolks.allay.home_marker", place.getStringOr("Name", ""))
                    : mark.kind() == CHEST
                    ? Component.translatable("screen.allayfolks.allay.chest_marker", place.getStringOr("Name", ""))
                    : AllayRosterScreen.nameOf(place);
            String info = mark.metres() + " m";
            // The caption is centred under the frame, 1.5 pixels below its bottom edge.
            graphics.pose().translate(bx + FRAME / 2f, by + FRAME + 1.5f);
            graphics.pose().scale(TEXT_SCALE, TEXT_SCALE);
            graphics.centeredText(mc.font, name, 0, 0, ARGB.opaque(0xFFFFFF));
            // The distance line sits 9 scaled units below the name. At the 0.6 scale that is 5.4
            // GUI pixels.
            graphics.centeredText(mc.font, info, 0, 9, ARGB.opaque(0xD8F0FF));
            graphics.pose().popMatrix();
        }
    }

    /** Tracked home and work chest markers, by allay. */
    private static final Map<UUID, CompoundTag> HOMES = new LinkedHashMap<>();
    private static final Map<UUID, CompoundTag> CHESTS = new LinkedHashMap<>();

    public static boolean isTrackingHome(UUID allay) {
        return HOMES.containsKey(allay);
    }

    /** Start or stop marking an allay's home. */
    public static void toggleHome(UUID allay, BlockPos home, String dimension, Component name, ItemStack homeItem) {
        toggleSpot(HOMES, allay, home, dimension, name, homeItem);
    }

    /** The item a marker shows: the recorded kind with its theme, else the fallback. */
    private static ItemStack icon(CompoundTag place, ItemLike fallback) {
        // A missing, malformed or unregistered kind falls back to the default item.
        Identifier kind = Identifier.tryParse(place.getStringOr("Kind", ""));
        Item item = kind != null && BuiltInRegistries.ITEM.containsKey(kind)
                ? BuiltInRegistries.ITEM.getValue(kind) : fallback.asItem();
        ItemStack stack = new ItemStack(item);
        if (place.contains("Theme")) {
            stack.set(ModDataComponents.CHEST_THEME.get(), place.getStringOr("Theme", ""));
        }
        return stack;
    }

    public static boolean isTrackingChest(UUID allay) {
        return CHESTS.containsKey(allay);
    }

    /** Start or stop marking an allay's work chest. */
    public static void toggleChest(UUID allay, BlockPos chest, String dimension, Component name, ItemStack chestItem) {
        toggleSpot(CHESTS, allay, chest, dimension, name, chestItem);
    }

    /** Stop tracking the spot if it was tracked, else record its place, name and item. */
    private static void toggleSpot(Map<UUID, CompoundTag> spots, UUID allay, BlockPos pos, String dimension,
                                   Component name, ItemStack item) {
        // A non-null removal means the spot was tracked, so this call only stops it.
        if (spots.remove(allay) == null) {
            CompoundTag place = new CompoundTag();
            place.putInt("X", pos.getX());
            place.putInt("Y", pos.getY());
            place.putInt("Z", pos.getZ());
            place.putString("Dimension", dimension);
            // The name is flattened to a plain string when the spot is recorded; it does not
            // follow later renames.
            place.putString("Name", name.getString());
            // With an empty item no Kind is stored, and icon then shows the fallback block.
            if (!item.isEmpty()) {
                // The block's item and chest theme, for the marker icon.
                place.putString("Kind", BuiltInRegistries.ITEM.getKey(item.getItem()).toString());
                String theme = item.get(ModDataComponents.CHEST_THEME.get());
                if (theme != null) {
                    place.putString("Theme", theme);
                }
            }
            spots.put(allay, place);
        }
    }
}
