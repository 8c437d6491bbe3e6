package com.renronix.allayfolks.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.renronix.allayfolks.entity.AbstractModAllay;

import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.Nullable;

/**
 * Captures and submits a {@link LivingEntity} for one-off previews. The captured state has no
 * shadow, fire or nameplate; any Allay flags a caller flips are restored after capture.
 */
public final class HomeActor {
    private HomeActor() {
    }

    /**
     * Captures a render state for the actor, running {@code flags} with the live Allay before
     * capture. Returns {@code null} if extraction throws, so a render failure can't take the open
     * GUI with it.
     */
    @Nullable
    public static EntityRenderState capture(LivingEntity actor, float partialTick, int lightCoords,
                                            @Nullable Consumer<AbstractModAllay> flags) {
        // Snapshot the four flags before the consumer runs, so the finally block can put them back
        // even if extraction throws.
        AbstractModAllay allay = actor instanceof AbstractModAllay ma ? ma : null;
        boolean asleep = allay != null && allay.asleepInChest;
        boolean peeking = allay != null && allay.peekingFromChest;
        boolean portrait = allay != null && allay.portrait;
        boolean inGui = allay != null && allay.inGui;
        // Flags are only applied to Allay actors; for any other entity the consumer is never
        // called.
        if (allay != null && flags != null) flags.accept(allay);
        try {
            EntityRenderState state = Minecraft.getInstance().getEntityRenderDispatcher().extractEntity(actor, partialTick);
            state.lightCoords = lightCoords;
            // Strip the shadow, fire and nameplate so the preview shows only the entity itself.
            state.shadowPieces.clear();
            state.shadowRadius = 0;
            state.displayFireAnimation = false;
            state.nameTag = null;
            return state;
        } catch (RuntimeException e) {
            // Callers get null, and submit skips a null state, so a failed capture draws nothing.
            return null;
        } finally {
            // Runs on both the return and the catch path, so the flags never outlive this capture.
            if (allay != null) {
                allay.asleepInChest = asleep;
                allay.peekingFromChest = peeking;
                allay.portrait = portrait;
                allay.inGui = inGui;
            }
        }
    }

    /** Submits a captured state at the origin of the given pose. */
    public static void submit(@Nullable EntityRenderState state, PoseStack pose, SubmitNodeCollector nodes, CameraRenderState camera) {
        if (state != null) {
            Minecraft.getInstance().getEntityRenderDispatcher().submit(state, camera, 0, 0, 0, pose, nodes);
        }
    }

    /** Turns the preview actor to face the front (yaw 180, no pitch). */
    public static void faceFront(LivingEntity actor) {
        // Set the previous-tick fields too, so interpolation by partial tick has nothing to swing
        // between.
        actor.yBodyRotO = 180f;
        actor.yBodyRot = 180f;
        actor.yHeadRotO = 180f;
        actor.yHeadRot = 180f;
        actor.setYRot(180f);
        actor.yRotO = 180f;
        actor.setXRot(0f);
        actor.xRotO = 0f;
    }

}
