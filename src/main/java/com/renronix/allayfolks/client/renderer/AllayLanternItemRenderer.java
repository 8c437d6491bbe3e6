package com.renronix.allayfolks.client.renderer;

import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.model.GeoModel;
import com.geckolib.renderer.GeoItemRenderer;
import com.geckolib.renderer.base.GeoRenderState;
import com.renronix.allayfolks.item.AllayLanternItem;
import com.renronix.allayfolks.registry.ModDataComponents;

import javax.annotation.Nullable;

import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.properties.AttachFace;

/** The allay lantern item: the floor lantern, unlit, in the theme the stack keeps. */
public class AllayLanternItemRenderer extends GeoItemRenderer<AllayLanternItem> {
    /** The themed texture of the stack being drawn. */
    private static final DataTicket<Identifier> TEXTURE = DataTicket.create("allayfolks_lantern_texture", Identifier.class);

    public AllayLanternItemRenderer() {
        super(new GeoModel<>() {
            @Override
            public Identifier getModelResource(GeoRenderState state) {
                return AllayLanternModel.geo(AttachFace.FLOOR);
            }

            @Override
            public Identifier getTextureResource(GeoRenderState state) {
                return state.getOrDefaultGeckolibData(TEXTURE, AllayLanternModel.texture("empty", "dark"));
            }

            @Override
            public Identifier getAnimationResource(AllayLanternItem lantern) {
                // A lantern in hand stands on its base, so it takes the floor animations.
                return Identifier.fromNamespaceAndPath("allayfolks", "block/allay_lantern_floor");
            }
        });
    }

    @Override
    public void addRenderData(AllayLanternItem animatable, @Nullable ItemStack stack, ItemRenderState state, float partialTick) {
        // A stack without a CHEST_THEME component is the empty lantern.
        String theme = stack == null ? null : stack.get(ModDataComponents.CHEST_THEME.get());
        state.addGeckolibData(TEXTURE, AllayLanternModel.texture(theme == null ? "empty" : theme, "dark"));
    }
}
