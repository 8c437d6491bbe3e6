package com.renronix.allayfolks.client.renderer;

import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.model.DefaultedBlockGeoModel;
import com.geckolib.renderer.GeoItemRenderer;
import com.geckolib.renderer.base.BoneSnapshots;
import com.geckolib.renderer.base.RenderPassInfo;
import com.renronix.allayfolks.block.AllayDoorBlockEntity;
import com.renronix.allayfolks.item.AllayDoorItem;
import com.renronix.allayfolks.registry.ModDataComponents;

import javax.annotation.Nullable;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

/**
 * Renders the allay door item, with the lit window and peek head bones hidden.
 */
public class AllayDoorItemRenderer extends GeoItemRenderer<AllayDoorItem>
{
    /** Depth of the door panel's middle, in model pixels. */
    private static final float DOOR_DEPTH_MIDDLE = 7.0F;
    /** The themed texture of the stack being drawn. */
    private static final DataTicket<Identifier> TEXTURE = DataTicket.create("allayfolks_door_texture", Identifier.class);

    public AllayDoorItemRenderer()
    {
        super(new DefaultedBlockGeoModel<>(AllayDoorRenderer.MODEL));

        withRenderLayer(new GlowMaskLayer<>(this));
    }

    @Override
    public void addRenderData(AllayDoorItem animatable, @Nullable ItemStack stack, ItemRenderState state, float partialTick)
    {
        // The theme is null without a stack or when the component is absent, and both use
        // the "empty" texture.
        String theme = stack == null
                ? null : stack.get(ModDataComponents.CHEST_THEME.get());
        state.addGeckolibData(TEXTURE, AllayDoorBlockEntity.texture(theme == null ? "empty" : theme));
    }

    @Override
    public Identifier getTextureLocation(ItemRenderState state)
    {
        return state.getOrDefaultGeckolibData(TEXTURE, AllayDoorBlockEntity.texture("empty"));
    }

    /** Shifts the door down half a block and back by its middle depth. */
    @Override
    public void preRenderPass(RenderPassInfo<ItemRenderState> info, SubmitNodeCollector renderTasks)
    {
        // The door moves 0.5 down and 7/16 = 0.4375 back.
        info.poseStack().translate(0, -0.5F, -DOOR_DEPTH_MIDDLE / 16.0F);
    }

    @Override
    public void adjustModelBonesForRender(RenderPassInfo<ItemRenderState> info, BoneSnapshots snapshots)
    {
        // Hiding a bone also hides its children. The item never shows a lit window or a
        // head.
        for (String name : new String[] {"window_lit", "peek_head"})
        {
            snapshots.get(name).ifPresent(bone -> bone.skipRender(true).skipChildrenRender(true));
        }
    }
}
