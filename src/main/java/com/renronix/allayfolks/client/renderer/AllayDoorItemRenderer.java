package com.renronix.allayfolks.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.renronix.allayfolks.block.AllayDoorBlockEntity;
import com.renronix.allayfolks.item.AllayDoorItem;
import com.renronix.allayfolks.registry.ModDataComponents;
import com.renronix.allayfolks.registry.ModItems;

import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.model.DefaultedBlockGeoModel;
import software.bernie.geckolib.renderer.GeoItemRenderer;

/**
 * Renders the allay door item, with the lit window and peek head bones hidden.
 */
@EventBusSubscriber(modid = "allayfolks", value = Dist.CLIENT)
public class AllayDoorItemRenderer extends GeoItemRenderer<AllayDoorItem>
{
    /** Depth of the door panel's middle, in model pixels. */
    private static final float DOOR_DEPTH_MIDDLE = 7.0F;
    /**
     * One renderer serves every allay door stack. It is built on the first getCustomRenderer call.
     */
    private static AllayDoorItemRenderer instance;

    private AllayDoorItemRenderer()
    {
        super(new DefaultedBlockGeoModel<>(AllayDoorRenderer.MODEL));

        addRenderLayer(new GlowMaskLayer<>(this));
    }

    @SubscribeEvent
    static void registerExtensions(RegisterClientExtensionsEvent event)
    {
        event.registerItem(new IClientItemExtensions()
                {
                    @Override
                    public BlockEntityWithoutLevelRenderer getCustomRenderer()
                    {
                        if (instance == null)
                        {
                            instance = new AllayDoorItemRenderer();
                        }

                        return instance;
                    }
                },

                ModItems.ALLAY_DOOR.get());
    }

    @Override
    public ResourceLocation getTextureLocation(AllayDoorItem animatable)
    {
        // The theme is null outside a stack render or when the component is absent, and both use
        // the "empty" texture.
        String theme = this.currentItemStack == null
                ? null : this.currentItemStack.get(ModDataComponents.CHEST_THEME.get());
        return AllayDoorBlockEntity.texture(theme == null ? "empty" : theme);
    }

    /** Shifts the door down half a block and back by its middle depth. */
    @Override
    public void preRender(PoseStack poseStack, AllayDoorItem animatable, BakedGeoModel model,
                          MultiBufferSource bufferSource, VertexConsumer buffer,
                          boolean isReRender, float partialTick, int packedLight, int packedOverlay,
                          int colour)
    {
        // The offset is applied after the default item transforms set up by super.
        super.preRender(poseStack, animatable, model, bufferSource, buffer, isReRender, partialTick,
                packedLight, packedOverlay, colour);

        // Applied only on the first pass, since a re-render would shift the door again. The door
        // moves 0.5 down and 7/16 = 0.4375 back.
        if (!isReRender)
        {
            poseStack.translate(0, -0.5F, -DOOR_DEPTH_MIDDLE / 16.0F);
        }
    }

    @Override
    public void renderRecursively(PoseStack poseStack, AllayDoorItem animatable, GeoBone bone,
                                  RenderType renderType, MultiBufferSource bufferSource, VertexConsumer buffer,
                                  boolean isReRender, float partialTick, int packedLight, int packedOverlay,
                                  int colour)
    {
        // Skipping super also drops each bone's children. The item never shows a lit window or a
        // head.
        if (!bone.getName().equals("window_lit")
                && !bone.getName().equals("peek_head"))
        {
            super.renderRecursively(poseStack, animatable, bone, renderType, bufferSource, buffer, isReRender,
                    partialTick, packedLight, packedOverlay, colour);
        }
    }
}
