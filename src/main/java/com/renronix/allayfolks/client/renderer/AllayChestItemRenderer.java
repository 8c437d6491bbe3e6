package com.renronix.allayfolks.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.renronix.allayfolks.block.AllayChestBlockEntity;
import com.renronix.allayfolks.item.AllayChestItem;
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

import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.model.DefaultedBlockGeoModel;
import software.bernie.geckolib.renderer.GeoItemRenderer;

/** Renders the allay chest item, textured by its theme. */
@EventBusSubscriber(modid = "allayfolks", value = Dist.CLIENT)
public class AllayChestItemRenderer extends GeoItemRenderer<AllayChestItem> {
  /**
   * One renderer serves every allay chest stack. It is built on the first getCustomRenderer call,
   * not at registration.
   */
  private static AllayChestItemRenderer instance;

  private AllayChestItemRenderer() {
    super(new DefaultedBlockGeoModel<>(AllayChestRenderer.MODEL));
    addRenderLayer(new GlowMaskLayer<>(this));
  }

  @SubscribeEvent
  static void registerExtensions(RegisterClientExtensionsEvent event) {
    event.registerItem(
        new IClientItemExtensions() {
          @Override
          public BlockEntityWithoutLevelRenderer getCustomRenderer() {
            if (instance == null) {
              instance = new AllayChestItemRenderer();
            }
            return instance;
          }
        },
        ModItems.ALLAY_CHEST.get());
  }

  @Override
  public ResourceLocation getTextureLocation(AllayChestItem animatable) {
    // currentItemStack is null outside a stack render. A stack without a CHEST_THEME component
    // also falls back to the "empty" texture.
    String theme = currentItemStack == null ? null : currentItemStack.get(ModDataComponents.CHEST_THEME.get());
    return AllayChestBlockEntity.texture(theme == null ? "empty" : theme);
  }

  /** Hides the tucked quilt bone. */
  @Override
  public void renderRecursively(PoseStack poseStack, AllayChestItem animatable, GeoBone bone,
      RenderType renderType, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender,
      float partialTick, int packedLight, int packedOverlay, int colour) {
    // Skipping super drops this bone and every child under it, so the item never shows the tucked
    // quilt.
    if (!bone.getName().equals("quilt_tucked")) {
      super.renderRecursively(poseStack, animatable, bone, renderType, bufferSource, buffer, isReRender,
          partialTick, packedLight, packedOverlay, colour);
    }
  }
}
