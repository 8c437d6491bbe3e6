package com.renronix.allayfolks.client.renderer;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;
import com.renronix.allayfolks.AllayFolks;
import com.renronix.allayfolks.entity.job.JobPace;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CaveVines;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Client-side props for the allay's farm animations: the crop blocks being harvested
 * are hidden from the world and drawn along the clip's bones instead, together with
 * the picked fruit and the burst effects.
 */
@EventBusSubscriber(modid = "allayfolks", value = Dist.CLIENT)
public final class FarmProps {

    /** Seconds into the melon finish clip after which the hoe is no longer out. */
    private static final double HOE_TUCKED = 0.30;

    /** Height in the {@code p_mega} bone's space that the burst effects start from. */
    private static final double MEGA_MID = 0.38;

    /** Scale of the load item drawn on each burst bit. */
    private static final float MEGA_BIT_SCALE = 0.4f;

    /** How many bits ({@code p_mbit0..}) the clip carries. */
    private static final int MEGA_BITS = 8;

    /** Scale of the fruit item drawn on the fruit bone. */
    private static final float ITEM_SCALE = 0.22f;

    /** A scene running longer than this many ticks is ended and its blocks put back. */
    private static final int GIVE_UP_TICKS = (int) (240 * JobPace.FARMER.slow);

    /** The tallest cave vine column a glow-berry scene takes. */
    private static final int LONGEST_VINE = 4;

    /** Ticks subtracted from the clip's start time. */
    private static final double START_LAG = 1.5;

    private FarmProps() {}

    /** One clip's bone transforms per frame: twelve entries each, the 3x3 part row by row
     *  followed by the translation {@code [m00..m02, m10..m12, m20..m22, tx, ty, tz]}. */
    private record Clip(double fps, double length, double harvest, double gone, double burst, Map<String, float[][]> bones) {

        /** The bone's 3x4 matrix at {@code t}, interpolated between frames, or {@code null}
         *  if the clip has no frames for it. */
        @Nullable
        float[] at(String bone, double t) {
            float[][] frames = bones.get(bone);
            if (frames == null || frames.length == 0) return null;
            // Times before 0 hold frame 0, and times past the last frame hold the last one. For
            // example, at fps 20 and t 0.125, f is 2.5, which gives halfway between frames 2 and
            // 3.
            double f = Math.max(0.0, t * fps);
            int i = (int) Math.floor(f);
            if (i >= frames.length - 1) return frames[frames.length - 1];
            float u = (float) (f - i);
            float[] a = frames[i], b = frames[i + 1];
            float[] out = new float[12];
            for (int k = 0; k < 12; k++) out[k] = a[k] + (b[k] - a[k]) * u;
            return out;
        }
    }

    /** One block the clip drives: where it is, what it was and what it is now. */
    private static final class Piece {
        final String bone;
        final BlockPos pos;
        final BlockState was;
        BlockState now;
        /** Carried pieces are taken away at the harvest and drawn as they were. */
        final boolean carried;
        boolean hidden = true;
        /** 1 for a vine tip: a bare copy is also drawn on {@code p_vbare}. */
        final int tip;

        Piece(String bone, BlockPos pos, BlockState was, boolean carried, int tip) {
            this.bone = bone;
            this.pos = pos;
            this.was = was;
            this.now = was;
            this.carried = carried;
            this.tip = tip;
        }
    }

    /** A harvest in progress and the blocks it drives. */
    private static final class Scene {
        final BlockPos pos;
        final String kind;
        final int vine;
        final Vec3 at;
        final float yaw;
        final Clip rest;
        final List<Piece> pieces = new ArrayList<>();
        /** The item drawn on the fruit bone after the harvest, if any. */
        final @Nullable ItemStack fruit;
        final String fruitBone;

        Clip clip;
        boolean finish;
        long start;
        /** Set when the scene is created and kept across later clips. */
        long began;
        /** Whether the harvest point has been passed. */
        boolean harvested;
        /** Whether the burst effects have played. */
        boolean burst;

        Scene(BlockPos pos, String kind, int vine, Vec3 at, float yaw, Clip rest,
                @Nullable ItemStack fruit, String fruitBone) {
            this.pos = pos; this.kind = kind; this.vine = vine; this.at = at; this.yaw = yaw;
            this.rest = rest; this.fruit = fruit; this.fruitBone = fruitBone;
        }

        /** Seconds into the current clip. */
        double time(float partialTick) {
            var world = Minecraft.getInstance().level;
            return world == null ? 0.0
                    : JobPace.FARMER.seconds(world.getGameTime() - start - START_LAG + partialTick);
        }

        /** Whether a finishing clip has reached its harvest frame. */
        boolean pastHarvest(double t) {
            return finish && !Double.isNaN(clip.harvest) && t >= clip.harvest;
        }
    }

    /** Parsed clips by name; empty when missing or unreadable. */
    private static final Map<String, Optional<Clip>> CLIPS = new HashMap<>();
    private static @Nullable Clip clip(String name) {
        // Failures are cached as empty too, so an unreadable clip is logged once and never
        // reloaded.
        return CLIPS.computeIfAbsent(name, n -> {
            try {
                var res = Minecraft.getInstance().getResourceManager()
                        .getResource(AllayFolks.id("farm_props/" + n + ".json"));
                if (res.isEmpty()) return Optional.empty();
                try (var reader = res.get().openAsReader()) {
                    JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                    Map<String, float[][]> bones = new LinkedHashMap<>();
                    for (var e : json.getAsJsonObject("bones").entrySet()) {
                        var frames = e.getValue().getAsJsonArray();
                        float[][] m = new float[frames.size()][];
                        for (int i = 0; i < frames.size(); i++) {
                            var row = frames.get(i).getAsJsonArray();
                            float[] v = new float[12];
                            // A frame with fewer than 12 numbers throws, and the whole clip is
                            // dropped.
                            for (int k = 0; k < 12; k++) v[k] = row.get(k).getAsFloat();
                            m[i] = v;
                        }
                        bones.put(e.getKey(), m);
                    }
                    // A missing fps, length, harvest or gone key throws and makes the clip empty.
                    // Only burst may be left out.
                    return Optional.of(new Clip(json.get("fps").getAsDouble(),
                            json.get("length").getAsDouble(),
                            json.get("harvest").isJsonNull() ? Double.NaN : json.get("harvest").getAsDouble(),
                            json.get("gone").isJsonNull() ? Double.NaN : json.get("gone").getAsDouble(),
                            json.has("burst") && !json.get("burst").isJsonNull()
                                    ? json.get("burst").getAsDouble() : Double.NaN,
                            bones));
                }
            } catch (Exception ex) {
                AllayFolks.LOGGER.warn("Allay Folks: farm props {} unreadable: {}", n, ex.toString());
                return Optional.empty();
            }
        }).orElse(null);
    }

    private static String kindOf(String anim) {
        for (String k : new String[] { "farm_melon", "farm_berry", "farm_cocoa", "farm_glow", "farm_mega" }) {
            if (anim.startsWith(k)) return k;
        }
        return null;
    }

    /**
     * Called for every farm animation the allay plays.
     *
     * <p>Starts a scene for the crop, or continues the one already running on it.
     * Any animation name longer than the bare kind is a finishing clip.
     */
    public static void start(int allayId, BlockPos pos, String anim, Vec3 at, float yaw) {
        var world = Minecraft.getInstance().level;
        String kind = kindOf(anim);
        if (world == null || kind == null) return;
        // Scenes from a level that has been replaced cannot be put back, so they are dropped.
        if (world != sceneWorld) { SCENES.clear(); sceneWorld = world; }
        // The bare kind, such as farm_melon, is the looping clip. Anything longer, such as
        // farm_melon plus a suffix, is a finishing clip.
        boolean finishing = !anim.equals(kind);

        Scene scene = SCENES.get(allayId);
        // A scene is tied to one crop position and kind. Moving to another crop restores the old
        // blocks first.
        if (scene != null && (!scene.pos.equals(pos) || !scene.kind.equals(kind))) {
            end(world, scene); // a different crop: put it back
            SCENES.remove(allayId);
            scene = null;
        }
        if (scene == null) {
            scene = newScene(world, pos, kind, at, yaw);
            if (scene == null) return; // nothing there to take
            scene.began = world.getGameTime();
            SCENES.put(allayId, scene);
        }
        // The glow clip name carries the vine height, so vine 3 plays farm_glow_v3.
        Clip next = clip(anim + (kind.equals("farm_glow") ? "_v" + scene.vine : ""));
        // Without a clip the scene cannot be drawn, so its blocks go back at once.
        if (next == null) { end(world, scene); SCENES.remove(allayId); return; }
        scene.clip = next;
        scene.finish = finishing;
        // start is reset for every clip, while began stays from the first.
        scene.start = world.getGameTime();
    }

    private static @Nullable Scene newScene(Level world, BlockPos pos, String kind, Vec3 at, float yaw) {
        // A glow-berry scene takes the cave vine column above the crop, up to LONGEST_VINE tall.
        int vine = 1;
        if (kind.equals("farm_glow")) {
            while (vine < LONGEST_VINE && world.getBlockState(pos.above(vine)).getBlock() instanceof CaveVines) vine++;
        }
        Clip rest = clip(kind + (kind.equals("farm_glow") ? "_v" + vine : ""));
        if (rest == null) return null;

        Scene scene = switch (kind) {
            case "farm_berry" -> new Scene(pos, kind, vine, at, yaw, rest,
                    new ItemStack(Items.SWEET_BERRIES), "p_berry");
            case "farm_glow" -> new Scene(pos, kind, vine, at, yaw, rest,
                    new ItemStack(Items.GLOW_BERRIES), "p_gberry");
            default -> new Scene(pos, kind, vine, at, yaw, rest, null, "");
        };
        switch (kind) {
            case "farm_melon" -> add(world, scene, "p_fruit", pos, true, 0);
            case "farm_berry" -> add(world, scene, "p_bbush", pos, false, 0);
            case "farm_cocoa" -> add(world, scene, "p_podbody", pos, true, 0);
            case "farm_mega" -> {
                add(world, scene, "p_mega", pos, true, 0);
                var above = world.getBlockState(pos.above());
                var aboveId = BuiltInRegistries.BLOCK.getKey(above.getBlock());
                var growsId = BuiltInRegistries.BLOCK.getKey(world.getBlockState(pos).getBlock());
                // A non-vanilla block of the crop's own mod without collision above it is
                // taken as part of the same crop.
                if (!above.isAir() && aboveId.getNamespace().equals(growsId.getNamespace())
                        && !aboveId.getNamespace().equals("minecraft")
                        && above.getCollisionShape(world, pos.above()).isEmpty()) {
                    add(world, scene, "p_mega", pos.above(), true, 0);
                }
            }
            default -> {
                // Segments from the top of the column down, then the lit tip at the crop itself.
                for (int j = 0; j < vine - 1; j++) add(world, scene, "p_vseg" + j, pos.above(vine - 1 - j), false, 0);
                add(world, scene, "p_vlit", pos, false, 1);
            }
        }
        // If every spot was air, there is no scene and nothing is removed.
        if (scene.pieces.isEmpty()) return null;
        // The pieces leave the world; from here on they are drawn by the props.
        for (var p : scene.pieces) world.setBlock(p.pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
        return scene;
    }

    private static void add(Level world, Scene scene, String bone, BlockPos pos, boolean carried, int tip) {
        BlockState s = world.getBlockState(pos);
        // Air spots get no piece. The position is copied immutably because a caller may pass a
        // mutable one.
        if (!s.isAir()) scene.pieces.add(new Piece(bone, pos.immutable(), s, carried, tip));
    }

    /** Puts every still-hidden piece back as its latest state. */
    private static void end(Level world, Scene scene) {
        for (var p : scene.pieces) {
            // Only into empty space: something else may have taken the spot.
            if (p.hidden && world.getBlockState(p.pos).isAir() && !p.now.isAir()) {
                world.setBlock(p.pos, p.now, Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
            }
            // Clearing hidden keeps a piece from being restored twice.
            p.hidden = false;
        }
    }

    private static final Map<Integer, Scene> SCENES = new HashMap<>();

    /** The level the running scenes took their blocks from. */
    private static @Nullable Level sceneWorld;

    /**
     * Advances every scene: ends the ones that are over, keeps their pieces hidden,
     * and plays the burst and glow effects.
     */
    @SubscribeEvent
    static void onClientTick(ClientTickEvent.Post event) {
        var world = Minecraft.getInstance().level;
        // With no level there is nothing to restore into, so the scenes are dropped.
        if (world == null) { SCENES.clear(); sceneWorld = null; return; }
        // Scenes from a level that has been replaced cannot be put back, so they are dropped.
        if (world != sceneWorld) { SCENES.clear(); sceneWorld = world; }
        var it = SCENES.entrySet().iterator();
        while (it.hasNext()) {
            var e = it.next();
            Scene s = e.getValue();
            var entity = world.getEntity(e.getKey());
            double t = s.time(0f);
            // This is measured from began, not start, so chaining further clips never extends the
            // limit.
            boolean timedOut = world.getGameTime() - s.began > GIVE_UP_TICKS;
            // The scene ends with its allay, after the time limit, or once a finishing clip has played out.
            if (entity == null || entity.isRemoved() || timedOut || (s.finish && t >= s.clip.length)) {
                end(world, s);
                it.remove();
                continue;
            }
            boolean past = s.pastHarvest(t);
            for (var p : s.pieces) {
                if (!p.hidden) continue;
                BlockState now = world.getBlockState(p.pos);
                // A carried piece is gone once the harvest is passed.
                if (p.carried && past && !s.harvested) {
                    p.now = Blocks.AIR.defaultBlockState();
                }
                if (now.isAir()) continue;
                // A carried piece that came back changed is left to the world.
                if (p.carried && !now.equals(p.was)) {
                    p.now = now;
                    p.hidden = false;
                } else {
                    // Keep what is there now and hide it again.
                    p.now = now;
                    // Whatever the world shows now becomes the state end() restores, and it is
                    // removed again.
                    world.setBlock(p.pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
                }
            }
            // This must come after the piece loop so that the loop above sees the first tick past
            // the harvest.
            if (past) s.harvested = true;
            // The burst plays once per scene, and never when the clip has no burst time.
            if (s.finish && !s.burst && !Double.isNaN(s.clip.burst) && t >= s.clip.burst) {
                s.burst = true;
                ItemStack load = entity instanceof com.renronix.allayfolks.entity.AbstractModAllay ent
                        ? ent.getJobLoad() : ItemStack.EMPTY;
                burst(world, s, load);
            }
            // Glow-berry harvest: a glow particle at the fruit every third tick until it is gone.
            if (s.kind.equals("farm_glow") && past && t < s.clip.gone && world.getGameTime() % 3 == 0) {
                Vec3 spot = itemSpot(s, t);
                if (spot != null) world.addParticle(net.minecraft.core.particles.ParticleTypes.GLOW,
                        spot.x, spot.y, spot.z,
                        (world.getRandom().nextDouble() - 0.5) * 0.02, 0.02,
                        (world.getRandom().nextDouble() - 0.5) * 0.02);
            }
        }
    }

    /** The burst of a mega crop: poof particles, item particles of the load, and sounds. */
    private static void burst(Level world, Scene scene, ItemStack load) {
        // The burst spot uses the bone at the burst time, not the current time.
        float[] m = scene.clip.at("p_mega", scene.clip.burst);
        if (m == null) return;
        var point = matrix(m).transformPosition(new Vector3f(0f, (float) MEGA_MID, 0f));
        var rot = turn(scene.yaw);
        Vec3 at = scene.at.add(rot.transformPosition(point, new Vector3f()).x,
                rot.transformPosition(point, new Vector3f()).y,
                rot.transformPosition(point, new Vector3f()).z);
        for (int i = 0; i < 14; i++) {
            world.addParticle(net.minecraft.core.particles.ParticleTypes.POOF, at.x, at.y, at.z,
                     (world.getRandom().nextDouble() - 0.5) * 0.25,
                     (world.getRandom().nextDouble() - 0.3) * 0.2,
                     (world.getRandom().nextDouble() - 0.5) * 0.25);
        }
        if (!load.isEmpty()) {
            for (int i = 0; i < 12; i++) {
                world.addParticle(new net.minecraft.core.particles.ItemParticleOption(
                                net.minecraft.core.particles.ParticleTypes.ITEM,
                                net.minecraft.world.item.ItemStackTemplate.fromNonEmptyStack(load)),
                        at.x, at.y, at.z,
                        (world.getRandom().nextDouble() - 0.5) * 0.3,
                        world.getRandom().nextDouble() * 0.25,
                        (world.getRandom().nextDouble() - 0.5) * 0.3);
            }
        }
        world.playLocalSound(at.x, at.y, at.z, SoundEvents.ITEM_PICKUP, SoundSource.BLOCKS, 1f, 0.5f, false);
        world.playLocalSound(at.x, at.y, at.z, SoundEvents.CHICKEN_EGG, SoundSource.BLOCKS, 1f, 0.7f, false);
    }

    /** Whether the allay's carried load is hidden by the scene right now. */
    public static boolean hidesLoad(com.renronix.allayfolks.entity.AbstractModAllay ent) {
        Scene s = SCENES.get(ent.getId());
        if (s == null) return false;
        // Hidden until a finishing clip reaches its "gone" time.
        return !s.finish || Double.isNaN(s.clip.gone) || s.time(0f) < s.clip.gone;
    }

    /** Whether a scene is running for this allay. */
    public static boolean playing(com.renronix.allayfolks.entity.AbstractModAllay ent) {
        return SCENES.containsKey(ent.getId());
    }

    /**
     * Where the picked fruit is in the world.
     *
     * @return the fruit bone's world position between the harvest and the "gone" time, else null.
     */
    public static @Nullable Vec3 fruitSpot(com.renronix.allayfolks.entity.AbstractModAllay ent, float partialTick) {
        Scene s = SCENES.get(ent.getId());
        if (s == null || s.clip == null || s.fruit == null) return null;
        // Clamping to the length holds the last frame while the tick that ends the scene is still
        // pending.
        double t = Math.min(s.time(partialTick), s.clip.length);
        if (s.finish && !Double.isNaN(s.clip.gone) && t >= s.clip.gone) return null;
        return s.pastHarvest(t) ? itemSpot(s, t) : null;
    }

    /** One debug line describing the allay's scene. */
    public static String describe(
            com.renronix.allayfolks.entity.AbstractModAllay ent, float pt) {
        Scene s = SCENES.get(ent.getId());
        if (s == null) return "-";
        return s.kind + (s.finish ? "+" : "") + " " + String.format("%.3f", s.time(pt))
                + " gone " + s.clip.gone
                + " at " + String.format("%.3f %.3f %.3f yaw %.1f", s.at.x, s.at.y, s.at.z, s.yaw);
    }

    /** Whether she is holding the hoe: during a melon scene until the finish clip tucks it away. */
    public static boolean hoeOut(com.renronix.allayfolks.entity.AbstractModAllay ent) {
        Scene s = SCENES.get(ent.getId());
        return s != null && s.kind.equals("farm_melon")
                && (!s.finish || s.time(0f) < HOE_TUCKED);
    }

    // ------------------------------------------------------------------
    // Matrix helpers.
    // ------------------------------------------------------------------

    private static Matrix4f matrix(float[] a) {
        Matrix4f m = new Matrix4f();
        for (int r = 0; r < 3; r++) {
            // Entry a[r*3+c] is row r, column c, and a[9+r] is row r's translation. For example,
            // a[5] is row 1, column 2.
            for (int c = 0; c < 3; c++) m.setRowColumn(r, c, a[r * 3 + c]);
            m.setRowColumn(r, 3, a[9 + r]);
        }
        return m.determineProperties();
    }

    /** Rotation about Y by the scene's yaw, from clip space into world space. */
    private static Matrix4f turn(float yaw) {
        double rad = Math.toRadians(yaw);
        float c = (float) Math.cos(rad), s = (float) Math.sin(rad);
        Matrix4f r = new Matrix4f();
        // This maps +X to +Z and +Z to -X at yaw 90, since c is 0 and s is 1.
        r.setRowColumn(0, 0, c); r.setRowColumn(2, 0, s);
        r.setRowColumn(0, 2, -s); r.setRowColumn(2, 2, c);
        return r.determineProperties();
    }

    private static @Nullable Vec3 itemSpot(Scene s, double t) {
        float[] m = s.clip.at(s.fruitBone, t);
        if (m == null) return null;
        var v = turn(s.yaw).transformPosition(new Vector3f(m[9], m[10], m[11]));
        return s.at.add(v.x, v.y, v.z);
    }

    /**
     * One piece at clip time {@code t}: the block is moved by its bone's transform at
     * {@code t} relative to the bone's rest transform, both taken in the scene's turned space.
     */
    private static void drawPiece(Scene s, Piece p, String bone, BlockState state, double t,
            Vec3 o, Vec3 at, Matrix4f turn, Matrix4f turnI, Level world, PoseStack pose, AllayDraw buf) {
        float[] e = s.clip.at(bone, t);
        // The rest transform always comes from the rest clip at time 0 under the piece's own bone,
        // so the bare tip drawn on p_vbare moves relative to p_vlit's rest pose.
        float[] ref = s.rest.at(p.bone, 0.0);
        if (e == null || ref == null || state.isAir()) return;
        Matrix4f now = matrix(e), now0 = matrix(ref);
        // The rest matrix gets inverted, so near-singular transforms are skipped and nothing is
        // drawn.
        if (Math.abs(now0.determinant()) < 1e-6f || Math.abs(now.determinant()) < 1e-6f) return;

        // Read right to left on a point: take the block corner relative to the scene origin, turn
        // it into clip space, undo the bone's rest transform, apply its transform at t, turn back
        // to world space and shift from the render origin at. When the bone is still at rest, the
        // block lands on its own position.
        Matrix4f whole = new Matrix4f()
                .translate((float) (o.x - at.x), (float) (o.y - at.y), (float) (o.z - at.z))
                .mul(turn).mul(now).mul(now0.invert()).mul(turnI)
                .translate((float) (p.pos.getX() - o.x), (float) (p.pos.getY() - o.y),
                        (float) (p.pos.getZ() - o.z));
        pose.pushPose();
        pose.last().pose().mul(whole);
        // Normals follow the same transform so the lighting matches.
        pose.last().normal().mul(new Matrix3f(whole).normal());
        HarvestedCrops.drawBlock(state, p.pos, world, pose, buf,
                LightCoordsUtil.getLightCoords(world, p.pos));
        pose.popPose();
    }

    public static void render(com.renronix.allayfolks.entity.AbstractModAllay ent,
            float partialTick, Vec3 at, PoseStack pose, AllayDraw buf) {
        Scene s = SCENES.get(ent.getId());
        Level world = ent.level();
        if (s == null || s.clip == null) return;
        double t = Math.min(s.time(partialTick), s.clip.length);
        boolean past = s.pastHarvest(t);
        boolean gone = s.finish && !Double.isNaN(s.clip.gone) && t >= s.clip.gone;

        Matrix4f turn = turn(s.yaw);
        // The inverse turns world offsets back into clip space.
        Matrix4f turnI = new Matrix4f(turn).transpose(); // a turn's inverse is its transpose
        Vec3 o = s.at;
        for (Piece p : s.pieces) {
            if (p.carried && gone) continue;
            if (p.tip == 1) {
                // The bare tip: its changed state if it has one, else the original without berries.
                BlockState berries = p.now.equals(p.was) || p.now.isAir()
                        ? p.was.hasProperty(net.minecraft.world.level.block.CaveVines.BERRIES)
                                ? p.was.setValue(net.minecraft.world.level.block.CaveVines.BERRIES, false)
                                : p.was
                        : p.now;
                // The tip is drawn twice: with berries on p_vlit and bare on p_vbare.
                drawPiece(s, p, p.bone, p.was, t, o, at, turn, turnI, world, pose, buf);
                drawPiece(s, p, "p_vbare", berries, t, o, at, turn, turnI, world, pose, buf);
            } else {
                // Carried pieces always show their original state. Others show their latest.
                drawPiece(s, p, p.bone, p.carried ? p.was : p.now, t, o, at, turn, turnI, world, pose, buf);
            }
        }
        // After the burst, the load item is drawn on each of the mega crop's bits.
        if (s.kind.equals("farm_mega") && s.finish && !Double.isNaN(s.clip.burst)
                && t >= s.clip.burst && !gone && !ent.getJobLoad().isEmpty()) {
            ItemStack load = ent.getJobLoad();
            int light = LightCoordsUtil.getLightCoords(world,
                    net.minecraft.core.BlockPos.containing(o.add(0, 0.5, 0)));
            for (int i = 0; i < MEGA_BITS; i++) {
                float[] bm = s.clip.at("p_mbit" + i, t);
                if (bm == null) continue;
                Matrix4f mm = matrix(bm);
                // Bits scaled to nothing in the clip are skipped.
                if (Math.abs(mm.determinant()) < 1e-9f) continue;
                pose.pushPose();
                Matrix4f block = new Matrix4f()
                        .translate((float) (o.x - at.x), (float) (o.y - at.y), (float) (o.z - at.z))
                        .mul(turn).mul(mm).scale(MEGA_BIT_SCALE);
                pose.last().pose().mul(block);
                pose.last().normal().mul(new Matrix3f(block).normal());
                buf.item(load, net.minecraft.world.item.ItemDisplayContext.FIXED, pose, light,
                        null, world, ent.getId() + i);
                pose.popPose();
            }
        }
        if (s.fruit != null && past && !gone) {
            float[] m = s.clip.at(s.fruitBone, t);
            if (m != null) {
                pose.pushPose();
                Matrix4f whole = new Matrix4f()
                        .translate((float) (o.x - at.x), (float) (o.y - at.y), (float) (o.z - at.z))
                        .mul(turn).mul(matrix(m)).scale(ITEM_SCALE);
                pose.last().pose().mul(whole);
                pose.last().normal().mul(new Matrix3f(whole).normal());
                buf.item(s.fruit, net.minecraft.world.item.ItemDisplayContext.FIXED, pose,
                        LightCoordsUtil.getLightCoords(world,
                                net.minecraft.core.BlockPos.containing(o.add(0, 0.5, 0))),
                        null, world, ent.getId());
                pose.popPose();
            }
        }
    }
}
