// Stand-in for NeoForge: only what Allay Folks calls.
package net.neoforged.neoforge.client.event;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;
import net.minecraft.util.TriState;

/** Posted about an entity's name tag: whether it shows (CanRender) and its drawing (DoRender). */
public abstract class RenderNameTagEvent extends Event {
    private final EntityRenderState entityRenderState;
    private final Component content;

    protected RenderNameTagEvent(EntityRenderState entityRenderState, Component content) {
        this.entityRenderState = entityRenderState;
        this.content = content;
    }

    public EntityRenderState getEntityRenderState() {
        return entityRenderState;
    }

    public Component getContent() {
        return content;
    }

    public static class CanRender extends RenderNameTagEvent {
        private final Entity entity;
        private TriState canRender = TriState.DEFAULT;

        public CanRender(Entity entity, EntityRenderState entityRenderState, Component content) {
            super(entityRenderState, content);
            this.entity = entity;
        }

        public Entity getEntity() {
            return entity;
        }

        /**
         * The answer is only stored, and this stub gives no way to read it back, unlike NeoForge,
         * where the game reads it to force the tag shown or hidden, or on DEFAULT keeps its own
         * rule.
         */
        public void setCanRender(TriState canRender) {
            this.canRender = canRender;
        }
    }

    public static class DoRender extends RenderNameTagEvent implements ICancellableEvent {
        private final PoseStack poseStack;
        private final SubmitNodeCollector submitNodeCollector;
        private final CameraRenderState cameraRenderState;

        public DoRender(EntityRenderState entityRenderState, Component content, PoseStack poseStack,
                SubmitNodeCollector submitNodeCollector, CameraRenderState cameraRenderState) {
            super(entityRenderState, content);
            this.poseStack = poseStack;
            this.submitNodeCollector = submitNodeCollector;
            this.cameraRenderState = cameraRenderState;
        }

        public PoseStack getPoseStack() {
            return poseStack;
        }

        public SubmitNodeCollector getSubmitNodeCollector() {
            return submitNodeCollector;
        }

        public CameraRenderState getCameraRenderState() {
            return cameraRenderState;
        }
    }
}
