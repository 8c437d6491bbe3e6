package com.renronix.allayfolks.client;

import com.geckolib.cache.model.GeoBone;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.renronix.allayfolks.client.renderer.Bones;
import com.renronix.allayfolks.entity.AbstractModAllay;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.animal.sheep.Sheep;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RenderLivingEvent;
import net.neoforged.neoforge.client.renderstate.RegisterRenderStateModifiersEvent;

/**
 * Carries the animal bones of a ranching allay's animation over to the nearest animal: its head,
 * its lean and slide, and for a sheep its root, head, legs and fleece. The offsets are built in
 * the allay's frame, turned by the allay's body yaw.
 */
@EventBusSubscriber(modid = "allayfolks", value = Dist.CLIENT)
public final class RanchedAnimals {
    /** Converts the allay's bone units to world units. */
    private static final float PX = 0.021875F;
    /** How far around an allay its animal is looked for, in blocks. */
    private static final double NEAR = 3.0;

    private RanchedAnimals() {
    }

    /** The bones from the last keyframe captured for one animal. */
    private static final class Moves {
        float headX;
        float headY;
        float leanX;
        float slideX;
        float slideY;
        float slideZ;
        /** The allay's yaw at that keyframe. */
        float allayYaw;
        /** True when it was a sheep's p_ bones that arrived. */
        boolean sheep;
        /** The sheep's root motion: rotX, rotY, rotZ, posX, posY, posZ. */
        final float[] root = new float[6];
        /** The sheep's head rotation: rotX, rotY, rotZ. */
        final float[] head = new float[3];
        /** The four leg swings. */
        final float[] legs = new float[4];
        /** The fleece's scale. */
        final float[] coat = {1, 1, 1};
        /** Where the allay was at that keyframe. */
        net.minecraft.world.phys.Vec3 allayAt = net.minecraft.world.phys.Vec3.ZERO;
        long seen;
    }

    /** The parts of a sheep model that {@link #moveSheep} moves. */
    public interface Parts {
        ModelPart allayfolks$head();
        ModelPart allayfolks$body();
        ModelPart allayfolks$leg(int n);
    }

    /**
     * BY_ANIMAL maps an animal's id to its captured moves, ANIMAL_OF maps an allay's id to its
     * animal's id (or -1), and LOOKED maps an allay's id to the game time of its last search.
     */
    private static final java.util.Map<Integer, Moves> BY_ANIMAL = new java.util.HashMap<>();
    private static final java.util.Map<Integer, Integer> ANIMAL_OF = new java.util.HashMap<>();
    private static final java.util.Map<Integer, Long> LOOKED = new java.util.HashMap<>();
    public static final net.minecraft.util.context.ContextKey<Integer> ANIMAL
            = new net.minecraft.util.context.ContextKey<>(
                    com.renronix.allayfolks.AllayFolks.id("ranched_animal"));

    @SubscribeEvent
    static void addRenderData(RegisterRenderStateModifiersEvent event) {
        // Only animals with an entry in BY_ANIMAL get the id; every other render gets null, so
        // idOf gives -1 and onRenderPost pops nothing.
        event.registerEntityModifier(
                new com.google.common.reflect.TypeToken<LivingEntityRenderer<LivingEntity,
                        LivingEntityRenderState, ?>>() {},
                (entity, state) -> state.setRenderData(ANIMAL,
                        entity instanceof Animal && BY_ANIMAL.containsKey(entity.getId())
                                ? entity.getId() : null));
    }

    @org.jspecify.annotations.Nullable
    private static LivingEntity entityOf(LivingEntityRenderState state) {
        Integer id = state.getRenderData(ANIMAL);
        var mc = net.minecraft.client.Minecraft.getInstance();
        // Null when the render carries no id, there is no level, or the id no longer names a
        // living entity.
        return id == null || mc.level == null ? null
                : mc.level.getEntity(id) instanceof LivingEntity living ? living : null;
    }

    /** -1 when this isn't a ranched animal's render. */
    public static int idOf(LivingEntityRenderState state) {
        Integer id = state.getRenderData(ANIMAL);
        return id == null ? -1 : id;
    }

    private static long now() {
        var mc = net.minecraft.client.Minecraft.getInstance();
        // With no level the clock reads 0.
        return mc.level == null ? 0 : mc.level.getGameTime();
    }

    /** Entity ids and game times belong to one world, so leaving it forgets them all. */
    @SubscribeEvent
    static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        BY_ANIMAL.clear();
        ANIMAL_OF.clear();
        LOOKED.clear();
        PUSHED.clear();
    }

    public static void capture(AbstractModAllay allay, GeoBone bone) {
        Animal animal = animalOf(allay);
        if (animal == null) return;
        Moves m = BY_ANIMAL.computeIfAbsent(animal.getId(), k -> new Moves());
        m.seen = now();
        m.allayYaw = allay.yBodyRot;
        m.allayAt = allay.position();
        // Any bone other than p_cow_head is taken as the lean and slide bone.
        if (bone.name().equals("p_cow_head")) {
            m.headX = Bones.rotX(bone);
            m.headY = Bones.rotY(bone);
        } else {
            m.leanX = Bones.rotX(bone);
            m.slideX = Bones.posX(bone);
            m.slideY = Bones.posY(bone);
            m.slideZ = Bones.posZ(bone);
        }
    }

    /**
     * Bones accepted here are the only ones captureSheep can handle; its default branch needs a
     * name ending in a digit 0 to 3.
     */
    public static boolean isSheepBone(String name) {
        return name.equals("p_sheep") || name.equals("p_shead") || name.startsWith("p_leg")
                || name.equals("p_coat");
    }

    /** Records one sheep bone of the allay's keyframe for the sheep nearest to it. */
    public static void captureSheep(AbstractModAllay allay, GeoBone bone) {
        Animal animal = animalOf(allay);
        if (!(animal instanceof Sheep)) return;
        Moves m = BY_ANIMAL.computeIfAbsent(animal.getId(), k -> new Moves());
        m.seen = now();
        m.sheep = true;
        m.allayYaw = allay.yBodyRot;
        m.allayAt = allay.position();
        switch (bone.name()) {
            case "p_sheep" -> {
                m.root[0] = Bones.rotX(bone); m.root[1] = Bones.rotY(bone);
                m.root[2] = Bones.rotZ(bone); m.root[3] = Bones.posX(bone);
                m.root[4] = Bones.posY(bone); m.root[5] = Bones.posZ(bone);
            }
            case "p_shead" -> {
                m.head[0] = Bones.rotX(bone); m.head[1] = Bones.rotY(bone);
                m.head[2] = Bones.rotZ(bone);
            }
            case "p_coat" -> {
                m.coat[0] = Bones.scaleX(bone); m.coat[1] = Bones.scaleY(bone);
                m.coat[2] = Bones.scaleZ(bone);
            }
            // p_leg0 .. p_leg3: the last character is the leg's index
            default -> m.legs[bone.name().charAt(bone.name().length() - 1) - '0'] = Bones.rotX(bone);
        }
    }

    /**
     * Applies the captured sheep bones to a sheep model. Without fresh ones the fleece scale and
     * the head roll go back to the model's rest pose.
     */
    public static void moveSheep(int entity, Parts parts, boolean fur) {
        Moves m = fresh(entity);
        boolean on = m != null && m.sheep;
        // The fleece's y and z scales land on the model's z and y axes; the body part is shifted
        // by the height it loses.
        if (fur) {
            ModelPart body = parts.allayfolks$body();
            float sx = on ? m.coat[0] : 1, sy = on ? m.coat[1] : 1, sz = on ? m.coat[2] : 1;
            body.xScale = sx; body.yScale = sz; body.zScale = sy;
            // The fleece shrinks by 8.75 model units per unit of lost height, e.g. a y scale of
            // 0.8 moves the body down 1.75 units; a scale of 1 leaves it at its rest y.
            body.y = body.getInitialPose().y() + 8.75f * (1 - sy);
        }
        // The head roll is set outright; pitch, yaw and the legs are offsets on the model's own.
        ModelPart head = parts.allayfolks$head();
        head.zRot = head.getInitialPose().zRot() + (on ? m.head[2] : 0);
        // Without fresh sheep moves, head pitch, yaw and legs stay as the model set them.
        if (!on) return;
        head.xRot -= m.head[0];
        head.yRot -= m.head[1];
        for (int i = 0; i < 4; i++) parts.allayfolks$leg(i).xRot -= m.legs[i];
    }

    /** The animal nearest to the allay, within three blocks. */
    private static Animal animalOf(AbstractModAllay allay) {
        long t = now();
        Integer known = ANIMAL_OF.get(allay.getId());
        // Looked up again at most once every 20 ticks.
        if (known == null || t - LOOKED.getOrDefault(allay.getId(), 0L) > 20) {
            Animal best = null;
            // NEAR squared, so only animals strictly closer than three blocks count, even
            // though the inflated box reaches farther at its corners.
            double bestD = NEAR * NEAR;
            for (Animal near : allay.level().getEntitiesOfClass(Animal.class,
                    allay.getBoundingBox().inflate(NEAR))) {
                double d = near.distanceToSqr(allay);
                if (d < bestD) { bestD = d; best = near; }
            }
            // A miss is remembered too, as -1.
            known = best == null ? -1 : best.getId();
            ANIMAL_OF.put(allay.getId(), known);
            LOOKED.put(allay.getId(), t);
        }
        // The cached id may name an entity that has since left the level; getEntity then finds no
        // Animal and the result is null.
        return known >= 0 && allay.level().getEntity(known) instanceof Animal ?
                (Animal) allay.level().getEntity(known) : null;
    }

    private static Moves fresh(int entity) {
        // The -1 from idOf, and any other negative id, never has moves.
        Moves m = entity < 0 ? null : BY_ANIMAL.get(entity);
        if (m == null) return null;
        // Removing the entry also stops addRenderData from tagging this animal on later frames.
        if (now() - m.seen > 2) {
            // Stale by two ticks: the allay no longer animates this animal.
            BY_ANIMAL.remove(entity);
            return null;
        }
        return m;
    }

    public static void moveHead(int entity, ModelPart head) {
        Moves m = fresh(entity);
        // Sheep heads are moved by moveSheep instead.
        if (m == null || m.sheep) return;
        head.xRot -= m.headX;
        head.yRot -= m.headY;
    }

    /** The animals whose pose stack onRenderPre pushed, so onRenderPost pops exactly those. */
    private static final java.util.Map<Integer, Boolean> PUSHED = new java.util.HashMap<>();

    @SubscribeEvent
    public static void onRenderPre(RenderLivingEvent.Pre<?, ?, ?> event) {
        LivingEntity entity = entityOf(event.getRenderState());
        // A dying animal gets no offset, so its death animation plays unchanged.
        Moves m = entity instanceof Animal && entity.deathTime == 0
                ? fresh(entity.getId()) : null;
        if (m != null && m.sheep) {
            sheepPose(event.getPoseStack(), entity, m);
            return;
        }
        // Nothing is pushed when every lean and slide value is zero, so onRenderPost has nothing
        // to pop.
        if (m != null && (m.leanX != 0 || m.slideX != 0 || m.slideY != 0 || m.slideZ != 0)) {
            PoseStack pose = event.getPoseStack();
            pose.pushPose();
            PUSHED.put(entity.getId(), true);
            // The offset is built in the allay's frame and turned by its body yaw.
            float turn = 180 - m.allayYaw;
            net.minecraft.world.phys.Vec3 slide = new net.minecraft.world.phys.Vec3(
                    -m.slideX * PX, m.slideY * PX, m.slideZ * PX)
                    .yRot((float) Math.toRadians(turn));
            pose.translate(slide.x, slide.y, slide.z);
            if (m.leanX != 0) {
                // The lean pivots at the animal's side facing away from the allay, measured on
                // the horizontal only.
                net.minecraft.world.phys.Vec3 away = entity.position().subtract(m.allayAt)
                        .multiply(1, 0, 1);
                // Within 0.01 blocks horizontally the direction is undefined, so the pivot falls
                // back to the animal's origin.
                away = away.lengthSqr() < 1e-4 ? net.minecraft.world.phys.Vec3.ZERO
                        : away.normalize().scale(entity.getBbWidth() / 2);
                // The lean axis is the allay's own sideways axis, turned into the world by the
                // same yaw as the slide.
                net.minecraft.world.phys.Vec3 axis =
                        new net.minecraft.world.phys.Vec3(1, 0, 0).yRot(
                                (float) Math.toRadians(turn));
                // Moving to the pivot, rotating and moving back rotates the animal about the pivot
                // instead of its origin.
                pose.translate(away.x, 0, away.z);
                pose.rotate(new org.joml.Quaternionf().rotationAxis(m.leanX, axis.toVector3f()));
                pose.translate(-away.x, 0, -away.z);
            }
            return;
        }
    }

    /** Applies the sheep's root bone in the allay's frame, then turns back to the world's. */
    private static void sheepPose(PoseStack pose, LivingEntity entity, Moves m) {
        float[] r = m.root;
        // An all-zero root pushes nothing and records nothing in PUSHED.
        if (r[0] == 0 && r[1] == 0 && r[2] == 0 && r[3] == 0 && r[4] == 0 && r[5] == 0) return;
        pose.pushPose();
        PUSHED.put(entity.getId(), true);
        float turn = (float) Math.toRadians(180 - m.allayYaw);
        pose.rotate(Axis.YP, turn);
        pose.translate(-r[3] * PX, r[4] * PX, r[5] * PX);
        pose.rotate(Axis.ZP, r[2]);
        pose.rotate(Axis.YP, r[1]);
        pose.rotate(Axis.XP, r[0]);
        // Undoing the first turn leaves only the root's motion, taken in the allay's frame,
        // applied in the world.
        pose.rotate(Axis.YP, -turn);
    }

    @SubscribeEvent
    public static void onRenderPost(RenderLivingEvent.Post<?, ?, ?> event) {
        Integer id = event.getRenderState().getRenderData(ANIMAL);
        // Removing the mark pops at most once per push and leaves unpushed renders alone.
        if (id != null && PUSHED.remove(id) != null) event.getPoseStack().popPose();
    }
}
