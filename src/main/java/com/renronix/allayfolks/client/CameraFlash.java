package com.renronix.allayfolks.client;

import com.renronix.allayfolks.block.CameraBlockEntity;
import com.renronix.allayfolks.photo.PhotoPayloads;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ColorParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LightBlock;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * The client side of a camera's flash: its sounds, an optional puff of particles at the lens, and short-lived
 * light blocks placed in the air at the lens and along its aim, which stay fully lit for a few ticks and then
 * fade away.
 */
@EventBusSubscriber(modid = "allayfolks", value = Dist.CLIENT)
public final class CameraFlash {
    public static final int LIGHT_UP_TICKS = 3;
    /** How many ticks the light blocks stay fully lit. */
    private static final int FULL_TICKS = 5;
    /** Light level lost per tick once it starts to fade. */
    private static final int FADE_PER_TICK = 2;
    /** How far (blocks) along the aim line a flash samples for lit air. */
    private static final double[] REACH = {0, 3, 6};
    /**
     * Touched only from client events on the client thread.
     */
    private static final List<Light> LIGHTS = new ArrayList<>();

    private CameraFlash() {}

    /** A flash the server reported: fires it with the puff. */
    public static void seen(PhotoPayloads.FlashPayload flash) {
        fire(flash.camera(), flash.yaw(), flash.pitch(), true);
    }

    /**
     * Pops a flash at the camera's lens, facing its aim: plays the flash's sounds and lights the air at the lens
     * and a few blocks out, falling back short of a wall. {@code puff} adds the particles of {@link #puff}.
     */
    public static void fire(BlockPos camera, float yaw, float pitch, boolean puff) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;
        Vec3 lens = CameraBlockEntity.lens(camera, yaw, pitch);
        Vec3 forward = Vec3.directionFromRotation(pitch, yaw);
        Vec3 origin = lens.add(0, 0.45, 0);

        if (puff) puff(camera, yaw, pitch);
        // the flash's sounds, played locally
        level.playLocalSound(origin.x, origin.y, origin.z, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.BLOCKS,
                0.25f, 1.9f, false);
        level.playLocalSound(origin.x, origin.y, origin.z,
                SoundEvents.FIREWORK_ROCKET_BLAST, SoundSource.BLOCKS, 0.9f, 0.8f, false);
        level.playLocalSound(origin.x, origin.y, origin.z,
                SoundEvents.FIRE_EXTINGUISH, SoundSource.BLOCKS, 0.3f, 1.7f, false);

        // right at the lens (so the immediate scene brightens even against a wall), then down the aim.
        // If the spot at the lens isn't air, move up, at most two blocks.
        BlockPos at = BlockPos.containing(origin);
        // This checks at most three spots: at, one above and two above. If all three are solid,
        // light() places nothing.
        for (int up = 0; up < 2 && !level.getBlockState(at).isAir(); up++) at = at.above();
        light(level, at);
        for (double reach : REACH) {
            if (reach <= 0) continue;
            Vec3 to = lens.add(forward.scale(reach));
            // The aim line is traced from the lens, not from the raised origin.
            BlockHitResult hit = level.clip(new ClipContext(lens, to,
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, CollisionContext.empty()));
            // a wall close by: stop short of it, so the light doesn't land inside the block
            Vec3 probe = hit.getType() == HitResult.Type.MISS ? to : hit.getLocation().subtract(forward.scale(0.6));
            light(level, BlockPos.containing(probe));
        }
    }

    /**
     * Flash, firework spark and smoke particles at the camera's lens.
     */
    public static void puff(BlockPos camera, float yaw, float pitch) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;
        Vec3 lens = CameraBlockEntity.lens(camera, yaw, pitch);
        Vec3 forward = Vec3.directionFromRotation(pitch, yaw);
        Vec3 origin = lens.add(0, 0.45, 0);
        RandomSource random = level.getRandom();
        // two bright flashes, then firework sparks bursting outward
        level.addParticle(ColorParticleOption.create(ParticleTypes.FLASH, 0xFFFFFFFF),
                origin.x, origin.y, origin.z, 0, 0, 0);
        level.addParticle(ColorParticleOption.create(ParticleTypes.FLASH, 0xFFFFFFFF),
                origin.x + forward.x * 0.4, origin.y, origin.z + forward.z * 0.4, 0, 0, 0);
        for (int i = 0; i < 10; i++)
            level.addParticle(ParticleTypes.FIREWORK, origin.x, origin.y, origin.z,
                    (random.nextDouble() - 0.5) * 0.25, random.nextDouble() * 0.2, (random.nextDouble() - 0.5) * 0.25);
        // a puff of smoke: clouds for the bulk, slow campfire smoke on top
        for (int i = 0; i < 16; i++)
            level.addParticle(ParticleTypes.CLOUD,
                    origin.x + (random.nextDouble() - 0.5) * 0.4, origin.y + random.nextDouble() * 0.3,
                    origin.z + (random.nextDouble() - 0.5) * 0.4,
                    (random.nextDouble() - 0.5) * 0.06, 0.02 + random.nextDouble() * 0.05, (random.nextDouble() - 0.5) * 0.06);
        for (int i = 0; i < 2; i++)
            level.addAlwaysVisibleParticle(ParticleTypes.CAMPFIRE_COSY_SMOKE, true,
                    origin.x, origin.y + 0.2, origin.z, 0, 0.03, 0);
    }

    /** Places a full light block at pos if it's air, or restarts one already placed there. Never overwrites other blocks. */
    private static void light(ClientLevel level, BlockPos pos) {
        for (Light light : LIGHTS) {
            if (light.pos.equals(pos)) {
                // The age sits in an int[] so the record's age can be changed in place.
                light.age[0] = 0; // still lit: restart its bright life
                return;
            }
        }
        // Only air is filled, so no existing block is ever replaced.
        if (!level.getBlockState(pos).isAir()) return;
        // Flags 18 are Block.UPDATE_CLIENTS | UPDATE_KNOWN_SHAPE, so neighbours get no shape
        // updates.
        level.setBlock(pos, Blocks.LIGHT.defaultBlockState().setValue(LightBlock.LEVEL, 15), Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
        LIGHTS.add(new Light(pos.immutable(), new int[]{0}));
    }

    @SubscribeEvent
    static void onClientTick(ClientTickEvent.Post event) {
        ClientLevel level = Minecraft.getInstance().level;
        if (LIGHTS.isEmpty()) return;
        // With no level, the placed blocks went with it, so only the list is dropped.
        if (level == null) { LIGHTS.clear(); return; }
        LIGHTS.removeIf(light -> {
            int age = ++light.age[0];
            if (age <= FULL_TICKS) return false;
            // Fully lit through age 5, then 13, 11 and so on. Age 12 gives 1, and age 13 gives -1,
            // which turns the light to air and drops it.
            int level15 = 15 - (age - FULL_TICKS) * FADE_PER_TICK;
            boolean ours = level.getBlockState(light.pos).is(Blocks.LIGHT);
            if (!ours) return true; // something else replaced it: stop tracking it
            level.setBlock(light.pos, level15 > 0
                    ? Blocks.LIGHT.defaultBlockState().setValue(LightBlock.LEVEL, level15)
                    : Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
            return level15 <= 0;
        });
    }

    @SubscribeEvent
    static void onLeave(ClientPlayerNetworkEvent.LoggingOut event) {
        LIGHTS.clear(); // the placed lights go with the world
    }

    /** A placed light block and its age in ticks. */
    private record Light(BlockPos pos, int[] age) {}
}
