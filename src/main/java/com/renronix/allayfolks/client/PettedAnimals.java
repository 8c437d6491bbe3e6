package com.renronix.allayfolks.client;

import com.google.common.reflect.TypeToken;
import com.mojang.math.Axis;
import com.renronix.allayfolks.AllayFolks;
import com.renronix.allayfolks.entity.PetStories;
import com.renronix.allayfolks.entity.job.JobPace;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.util.context.ContextKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.common.EventBusSubscriber;

import org.joml.Matrix4f;
import org.jspecify.annotations.Nullable;

/**
 * Client-side playback of pet reactions on animals. The root motion is applied
 * to the pose stack around the animal's render, and models pose their parts
 * through {@link #pose}, {@link #legs}, {@link #coat} and {@link #turnOnly}.
 * State is kept per entity id.
 */
@EventBusSubscriber(value = Dist.CLIENT, modid = "allayfolks")
public final class PettedAnimals {

    private PettedAnimals() {}

    /** An animal mid-way through its story. */
    private record Playing(PetStories.Anim anim, long start, float yaw) {}

    /**
     * Keyed by entity id and read from render and tick code alike without locking.
     */
    private static final Map<Integer, Playing> PLAYING = new HashMap<>();

    /** Per-animal matrix pushed for this frame, consumed by the post hook. */
    private static final Map<Integer, Boolean> PUSHED = new HashMap<>();

    /** Render-state key carrying the id of an animal with a reaction playing. */
    public static final ContextKey<Integer> PETTED = new ContextKey<>(
            AllayFolks.id("petted_animal"));

    /**
     * Runs for every living entity renderer. Animals without a reaction get null, so idOf reads -1
     * for them.
     */
    @net.neoforged.bus.api.SubscribeEvent
    static void addRenderData(net.neoforged.neoforge.client.renderstate
                                      .RegisterRenderStateModifiersEvent event) {
        // Tag the render state of animals that have a reaction playing.
        event.registerEntityModifier(new TypeToken<LivingEntityRenderer<LivingEntity, LivingEntityRenderState, ?>>() {},
                (entity, state) ->
                        state.setRenderData(PETTED, PLAYING.containsKey(entity.getId())
                                ? entity.getId() : null));
    }

    /** The petted-animal id from the render state, or -1. */
    public static int idOf(LivingEntityRenderState state) {
        Integer id = state.getRenderData(PETTED);
        // -1 matches the negative-id checks in entity and playing.
        return id == null ? -1 : id;
    }

    private static @Nullable Entity entity(int id) {
        var mc = Minecraft.getInstance();
        return id < 0 || mc.level == null ? null : mc.level.getEntity(id);
    }

    /** Scratch; single render thread. */
    private static final float[] ROW = new float[12];

    /** Start the story on an animal; an empty or unknown animation clears it. */
    public static void start(int animal, String anim, float yaw) {
        // An empty name clears the entry without a lookup.
        var a = anim.isEmpty() ? null : PetStories.anim(anim);
        if (a == null) {
            PLAYING.remove(animal);
            return;
        }
        // A new start replaces any reaction already running on that animal.
        PLAYING.put(animal, new Playing(a, now(), yaw));
    }

    private static long now() {
        var mc = Minecraft.getInstance();
        // Without a level the clock reads 0.
        return mc.level == null ? 0 : mc.level.getGameTime();
    }

    /** Entity ids and game times belong to one world, so leaving it forgets every reaction. */
    @net.neoforged.bus.api.SubscribeEvent
    static void onLoggingOut(net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent.LoggingOut event) {
        PLAYING.clear();
    }

    /** The running animation, dropped once it has run out (plus a second of
     *  grace) or the entity is gone. */
    private static @Nullable Playing playing(int id) {
        var p = id < 0 ? null : PLAYING.get(id);
        if (p == null) return null;
        var entity = entity(id);
        // The limit is ticks divided by the pace speed, plus 20 ticks. With 60 ticks and a speed
        // of 2, the entry drops after 50 ticks. Reading an expired entry removes it here.
        if (now() - p.start() > p.anim().ticks() / JobPace.PETTING.speed() + 20.0
                || entity == null || entity.isRemoved()) {
            PLAYING.remove(id);
            return null;
        }
        return p;
    }

    /** Partial-tick-accurate seconds into this playback. */
    private static float seconds(Playing p) {
        float partial = Minecraft.getInstance().getDeltaTracker()
                .getGameTimeDeltaPartialTick(false);
        return (float) JobPace.PETTING.seconds(now() - p.start() + partial);
    }

    /** Set one part's position and rotation from its samples. */
    public static void pose(int entity, String key, net.minecraft.client.model.geom.@Nullable ModelPart part) {
        if (part == null) return;
        var p = playing(entity);
        var table = p == null ? null : p.anim().parts.get(key);
        if (table == null) return;
        // Counts only head poses, for the debug text.
        if ("head".equals(key)) DRAWN.merge(entity, 1, Integer::sum);
        float[] r = PetStories.Anim.at(table, seconds(p), p.anim().fps, new float[6]);
        part.x = r[0];
        part.y = r[1];
        part.z = r[2];
        part.xRot = r[3];
        part.yRot = r[4];
        part.zRot = r[5];
    }

    /** Poses the head and four legs of a quadruped model in one call. */
    public static void legs(int entity, net.minecraft.client.model.geom.ModelPart head,
                            net.minecraft.client.model.geom.ModelPart rightHind,
                            net.minecraft.client.model.geom.ModelPart leftHind,
                            net.minecraft.client.model.geom.ModelPart rightFront,
                            net.minecraft.client.model.geom.ModelPart leftFront) {
        // Quick exit for animals with nothing playing. Each pose call still checks expiry on its
        // own.
        if (!PLAYING.containsKey(entity)) return;
        pose(entity, "head", head);
        pose(entity, "right_hind_leg", rightHind);
        pose(entity, "left_hind_leg", leftHind);
        pose(entity, "right_front_leg", rightFront);
        pose(entity, "left_front_leg", leftFront);
    }

    /** Scales the body from the coat samples, if the animation has any. */
    public static void coat(int entity, net.minecraft.client.model.geom.ModelPart body) {
        var p = playing(entity);
        if (p == null || p.anim().coat == null) return;
        float[] c = PetStories.Anim.at(p.anim().coat, seconds(p), p.anim().fps, new float[3]);
        body.xScale = c[0];
        // The third coat sample drives yScale, and the second drives zScale and the drop below.
        body.yScale = c[2];
        body.zScale = c[1];
        // Move the body down as it shrinks.
        float landing = 8.75f;
        // Example: a second sample of 0.8 raises body.y by 8.75 × 0.2 = 1.75 from its initial
        // pose.
        body.y = body.getInitialPose().y() + landing * (1 - c[1]);
    }

    /** Rotation-only override: turn the part by the recorded offset from
     *  {@code rest}, less the rotation of the {@code minus} part if given. */
    public static void turnOnly(int entity, String key,
                                net.minecraft.client.model.geom.@Nullable ModelPart part, float[] rest, @Nullable String minus) {
        if (part == null) return;
        var p = playing(entity);
        var table = p == null ? null : p.anim().parts.get(key);
        if (table == null) return;
        float[] r = PetStories.Anim.at(table, seconds(p), p.anim().fps, new float[6]);
        // Only the offset from the rest values is added to the part's own initial rotation.
        float x = r[3] - rest[0];
        float y = r[4] - rest[1];
        float z = r[5] - rest[2];
        // Parts that ride on a parent part play only the difference to it.
        var base = minus == null ? null : p.anim().parts.get(minus);
        if (base != null) {
            float[] m = PetStories.Anim.at(base, seconds(p), p.anim().fps, new float[6]);
            x -= m[3];
            y -= m[4];
            z -= m[5];
        }
        part.xRot = part.getInitialPose().xRot() + x;
        part.yRot = part.getInitialPose().yRot() + y;
        part.zRot = part.getInitialPose().zRot() + z;
        if ("head".equals(key)) DRAWN.merge(entity, 1, Integer::sum);
    }

    /** An animal with a reaction playing within three blocks of this allay,
     *  or null. */
    public static @Nullable Entity pettedBy(Entity allay) {
        // Scans every playing animal. A squared distance under 9 means within three blocks.
        if (PLAYING.isEmpty() || allay.level() == null) return null;
        for (int id : PLAYING.keySet()) {
            var other = allay.level().getEntity(id);
            if (other != null && other.distanceToSqr(allay) < 9) return other;
        }
        return null;
    }

    /** Last tick each allay was probed, so a probe runs at most once per
     *  fourth tick. */
    private static final Map<Integer, Integer> PROBED = new HashMap<>();

    public static boolean probeDue(Entity allay) {
        // Probes run only on every fourth tick. The map below makes a second call in the same tick
        // return false.
        if (allay.tickCount % 4 != 0) return false;
        // The default of -1 never equals a tick count, so the first due call always passes.
        if (PROBED.getOrDefault(allay.getId(), -1) == allay.tickCount) return false;
        PROBED.put(allay.getId(), allay.tickCount);
        return true;
    }

    /** Debug text for an animal's reaction: time into it, the head rotation
     *  and body offset at that time, and how often the head was posed. */
    public static String describe(Entity entity) {
        var p = PLAYING.get(entity.getId());
        if (p == null) return "no reaction";
        float t = seconds(p);
        // Root samples hold 12 values; the last three are the translation.
        float[] root = PetStories.Anim.at(p.anim().root, t, p.anim().fps, new float[12]);
        var head = p.anim().parts.get("head");
        float[] h = head == null ? new float[6]
                : PetStories.Anim.at(head, t, p.anim().fps, new float[6]);
        return String.format("reaction %s %.2fs head x %.2f y %.2f z %.2f rad, "
                        + "body moved %.3f %.3f %.3f, drawn %d",
                p.anim().name, t, h[3], h[4], h[5], root[9], root[10], root[11],
                DRAWN.getOrDefault(entity.getId(), 0));
    }

    /** How often each animal's head was posed, for {@link #describe}. */
    private static final Map<Integer, Integer> DRAWN = new HashMap<>();

    public static boolean isPetted(Entity entity) {
        return PLAYING.containsKey(entity.getId());
    }

    /** Applies the root motion, turned to the recorded facing, before the
     *  animal renders. */
    @net.neoforged.bus.api.SubscribeEvent
    public static void onRenderPre(net.neoforged.neoforge.client.event.RenderLivingEvent.Pre<?, ?, ?> event) {
        int id = idOf(event.getRenderState());
        // Dying animals keep their death pose.
        var p = id < 0 || event.getRenderState().deathTime != 0 ? null : playing(id);
        if (p == null) return;
        float[] r = PetStories.Anim.at(p.anim().root, seconds(p), p.anim().fps, ROW);
        var pose = event.getPoseStack();
        pose.pushPose();
        // Recording the push lets the post hook pop even if the reaction expires before it runs.
        PUSHED.put(id, true);
        // The motion is applied in the facing recorded at start, then turned back. A yaw of 90
        // gives a 90° turn.
        float turn = (float) Math.toRadians(180 - p.yaw());
        pose.rotate(Axis.YP, turn);
        // The root samples hold a row-major 3x3 followed by a translation;
        // Matrix4f takes its values column by column.
        Matrix4f m = new Matrix4f(
                r[0], r[3], r[6], 0,
                r[1], r[4], r[7], 0,
                r[2], r[5], r[8], 0,
                r[9], r[10], r[11], 1);
        pose.mulPose(m);
        pose.rotate(Axis.YP, -turn);
    }

    @net.neoforged.bus.api.SubscribeEvent
    public static void onRenderPost(net.neoforged.neoforge.client.event.RenderLivingEvent.Post<?, ?, ?> event) {
        // Pop only what the pre hook pushed for this animal.
        Integer id = event.getRenderState().getRenderData(PETTED);
        // The post hook pops only when this pre hook pushed, keeping the pose stack balanced.
        if (id == null || PUSHED.remove(id) == null) return;
        event.getPoseStack().popPose();
    }
}
