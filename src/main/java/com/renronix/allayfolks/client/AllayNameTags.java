package com.renronix.allayfolks.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.renronix.allayfolks.client.screen.AllayGui;
import com.renronix.allayfolks.entity.AbstractModAllay;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.network.chat.Component;
import net.minecraft.util.TriState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderNameTagEvent;

import org.joml.Matrix4f;

/**
 * Name tags for the mod's allays. A tag with a colour is drawn on a paper
 * backdrop in that skin (or the allay's variant skin when the colour is empty);
 * "plain" tags keep vanilla's drawing.
 *
 * <p>Tags are hidden beyond {@link #TAG_DISTANCE} blocks and while the allay's
 * drawing is shifted by its arm moves.
 */
@EventBusSubscriber(modid = "allayfolks", value = Dist.CLIENT)
public final class AllayNameTags {

    private AllayNameTags() {
    }

    /** Past this, a tag is not drawn at all. */
    private static final double TAG_DISTANCE = 32;

    /** What the draw pass needs from the entity: its tag colour and variant. */
    private record Tag(String colour, String variant) {}

    /** Per render state, filled when the tag may be drawn. */
    private static final Map<EntityRenderState, Tag> TAGS = new WeakHashMap<>();

    @SubscribeEvent(priority = EventPriority.LOW)
    static void onCanRender(RenderNameTagEvent.CanRender event) {
        if (!(event.getEntity() instanceof AbstractModAllay allay)) return;
        EntityRenderState state = event.getEntityRenderState();
        // Too far away: no tag.
        if (state.distanceToCameraSq > TAG_DISTANCE * TAG_DISTANCE) {
            event.setCanRender(TriState.FALSE);
            // Dropping the entry stops onDoRender from using a tag kept from an earlier frame for
            // this state. The weak map lets states nobody references any more fall out on their
            // own.
            TAGS.remove(state);
            return;
        }
        // No tag while the arm moves shift the allay's drawing.
        if (ArmMovesClient.drawShift(allay, state.partialTick).lengthSqr() > 1.0e-6) {
            event.setCanRender(TriState.FALSE);
            TAGS.remove(state);
            return;
        }
        TAGS.put(state, new Tag(allay.getTagColour(), allay.getVariantId()));
    }

    @SubscribeEvent(priority = EventPriority.LOW)
    static void onDoRender(RenderNameTagEvent.DoRender event) {
        if (event.isCanceled()) return;
        EntityRenderState state = event.getEntityRenderState();
        Tag tag = TAGS.get(state);
        String colour = tag == null ? null : tag.colour();
        // With no recorded tag, because the checks above refused it, or with a plain colour,
        // vanilla draws the tag.
        if (colour == null || "plain".equals(colour)) return; // vanilla's tag stays
        // Only the entity's own name tag is replaced; any other content is left to vanilla.
        if (state.nameTagAttachment == null || event.getContent() != state.nameTag) return;

        // Cancelling stops vanilla from drawing the tag a second time.
        event.setCanceled(true);
        Component name = event.getContent();
        Font font = Minecraft.getInstance().font;
        Vec3 spot = state.nameTagAttachment;
        int light = state.lightCoords;

        PoseStack pose = event.getPoseStack();
        pose.pushPose();
        pose.translate(spot.x, spot.y + 0.5D, spot.z);
        pose.mulPose(new Matrix4f().rotation(event.getCameraRenderState().orientation));
        // At a scale of 0.025, 40 font pixels span one block. The negative y makes the font's
        // downward axis point down in the world.
        pose.scale(0.025F, -0.025F, 0.025F);
        // This snapshot is reused for both the paper and the ink pose below.
        Matrix4f matrix = new Matrix4f(pose.last().pose());

        float width = font.width(name);
        // Half the width centres the text. For example, a width of 60 starts it at -30.
        float half = -width / 2.0F;
        SubmitBuffers buffers = new SubmitBuffers(event.getSubmitNodeCollector());

        // Faint see-through text first, unless the allay is sneaking.
        if (!state.isDiscrete) {
            event.getSubmitNodeCollector().submitText(pose, half, 0, name.getVisualOrderText(), false,
                    Font.DisplayMode.SEE_THROUGH, light, 0x20FFFFFF, 0, 0);
        }
        // No colour of its own: the paper is the variant's skin, otherwise the tag paper in the colour's skin.
        String skin = AllayGui.skinOf(colour.isEmpty() ? tag.variant() : colour);
        if (colour.isEmpty()) {
            // The paper adds 5 pixels each side and spans y from -4 to 12. For example, a width of
            // 60 gives a 70-wide backdrop starting at -35.
            BuilderTrackers.paper(buffers, matrix, skin, half - 5.0F, -4.0F, width + 10.0F, 16.0F, 0F, light);
        } else {
            BuilderTrackers.tagPaper(buffers, matrix, skin, half - 5.0F, -4.0F, width + 10.0F, 16.0F, 0F, light);
        }
        buffers.endBatch();

        // The text again, nudged in front of the paper.
        PoseStack ink = new PoseStack();
        // The 0.35 z nudge is in the scaled font units.
        ink.last().pose().set(matrix).translate(0, 0, 0.35f);
        event.getSubmitNodeCollector().submitText(ink, half, 0, name.getVisualOrderText(), false,
                Font.DisplayMode.NORMAL, light, 0xFF3B2412, 0, 0);
        pose.popPose();
    }
}
