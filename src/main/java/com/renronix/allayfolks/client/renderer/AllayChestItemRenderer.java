package com.renronix.allayfolks.client.renderer;

import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.model.DefaultedBlockGeoModel;
import com.geckolib.renderer.GeoItemRenderer;
import com.geckolib.renderer.base.BoneSnapshots;
import com.geckolib.renderer.base.RenderPassInfo;
import com.renronix.allayfolks.block.AllayChestBlockEntity;
import com.renronix.allayfolks.item.AllayChestItem;
import com.renronix.allayfolks.registry.ModDataComponents;

import javax.annotation.Nullable;

import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

/** Renders the allay chest item, textured by its theme. */
public class AllayChestItemRenderer extends GeoItemRenderer<AllayChestItem> {
  /** The themed texture of the stack being drawn. */
  private static final DataTicket<Identifier> TEXTURE = DataTicket.create("allayfolks_chest_texture", Identifier.class);

  public AllayChestItemRenderer() {
    super(new DefaultedBlockGeoModel<>(AllayChestRenderer.MODEL));
    withRenderLayer(new GlowMaskLayer<>(this));
  }

  @Override
  public void addRenderData(AllayChestItem animatable, @Nullable ItemStack stack, ItemRenderState state, float partialTick) {
    // A stack without a CHEST_THEME component falls back to the "empty" texture.
    String theme = stack == null ? null : stack.get(ModDataComponents.CHEST_THEME.get());
    state.addGeckolibData(TEXTURE, AllayChestBlockEntity.texture(theme == null ? "empty" : theme));
  }

  @Override
  public Identifier getTextureLocation(ItemRenderState state) {
    return state.getOrDefaultGeckolibData(TEXTURE, AllayChestBlockEntity.texture("empty"));
  }

  /** Hides the tucked quilt bone. */
  @Override
  public void adjustModelBonesForRender(RenderPassInfo<ItemRenderState> info, BoneSnapshots snapshots) {
    // Hiding the bone hides every child under it too, so the item never shows the tucked
    // quilt.
    snapshots.get("quilt_tucked").ifPresent(bone -> bone.skipRender(true).skipChildrenRender(true));
  }
}
