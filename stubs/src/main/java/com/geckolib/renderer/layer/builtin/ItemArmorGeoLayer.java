// Stand-in for GeckoLib: only what Allay Folks calls.
package com.geckolib.renderer.layer.builtin;

import com.geckolib.animatable.GeoAnimatable;
import com.geckolib.cache.model.GeoBone;
import com.geckolib.constant.DataTickets;
import com.geckolib.renderer.GeoArmorRenderer;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.GeoRenderer;
import com.geckolib.renderer.base.PerBoneRender;
import com.geckolib.renderer.base.RenderPassInfo;
import com.geckolib.renderer.layer.GeoRenderLayer;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.equipment.EquipmentAsset;
import net.minecraft.world.phys.Vec3;

/** Draws the worn armour items at the bones that stand for head, body and arms. */
public class ItemArmorGeoLayer<T extends GeoAnimatable, O, R extends GeoRenderState> extends GeoRenderLayer<T, O, R> {
    /**
     * The context is ignored in this stub.
     */
    public ItemArmorGeoLayer(GeoRenderer<T, O, R> renderer, EntityRendererProvider.Context context) {
        super(renderer);
    }

    /** The bones that wear armour; none unless a subclass names them. */
    protected List<RenderData> getRelevantBones(RenderPassInfo<R> renderPassInfo) {
        // Empty in this stub, so addPerBoneRender finds no bones and registers nothing unless a
        // subclass overrides this.
        return List.of();
    }

    /** The stack worn in the bone's slot, from the render state's equipment. */
    protected ItemStack getEquipmentStack(RenderPassInfo<R> renderPassInfo, GeoBone bone, RenderData renderData) {
        Map<EquipmentSlot, ItemStack> worn = renderPassInfo.renderState()
                .getOrDefaultGeckolibData(DataTickets.EQUIPMENT_BY_SLOT, Map.of());
        return worn.getOrDefault(renderData.slot(), ItemStack.EMPTY);
    }

    protected Vec3 getScaleFactorForBone(GeoBone bone, ModelPart modelPart) {
        return new Vec3(1.0, 1.0, 1.0);
    }

    protected RenderPassInfo.BoneUpdater<R> positionModelPartFromBone(RenderPassInfo<R> renderPassInfo,
            GeoBone wearerBone, ModelPart modelPart, HumanoidModel humanoidModel, RenderData renderData,
            GeoArmorRenderer<?, HumanoidRenderState> armorRenderer, HumanoidRenderState humanoidRenderState,
            Vec3 relativeScale) {
        // Only sets the part's position from the bone's pivot, with Y negated; the scale, render
        // state and armour renderer passed in are ignored in this stub.
        return (pass, snapshots) -> modelPart.setPos(wearerBone.pivotX(), -wearerBone.pivotY(), wearerBone.pivotZ());
    }

    /** Draws a vanilla armour model part at the bone (drawing does nothing here). */
    protected void renderVanillaEquippable(RenderPassInfo<R> renderPassInfo, SubmitNodeCollector renderTasks,
            RenderData renderData, GeoBone bone, ItemStack stack, PoseStack poseStack, Model<?> model,
            ModelPart modelPart, ResourceKey<EquipmentAsset> asset) {
    }

    @Override
    public void addPerBoneRender(RenderPassInfo<R> renderPassInfo, BiConsumer<GeoBone, PerBoneRender<R>> consumer) {
        for (RenderData data : this.getRelevantBones(renderPassInfo)) {
            renderPassInfo.model().getBone(data.boneName()).ifPresent(bone -> {
                ItemStack stack = this.getEquipmentStack(renderPassInfo, bone, data);
                if (!stack.isEmpty()) {
                    // The draw registered here has an empty body, so in this stub a worn,
                    // non-empty stack found at its bone is still not drawn.
                    consumer.accept(bone, (pass, posed, tasks) -> {
                    });
                }
            });
        }
    }

    /** A bone that wears the item of one equipment slot. */
    public record RenderData(String boneName, EquipmentSlot slot) {
        public static RenderData head(String boneName) {
            return new RenderData(boneName, EquipmentSlot.HEAD);
        }

        public static RenderData body(String boneName) {
            return new RenderData(boneName, EquipmentSlot.CHEST);
        }

        public static RenderData rightArm(String boneName) {
            return new RenderData(boneName, EquipmentSlot.CHEST);
        }

        public static RenderData leftArm(String boneName) {
            return new RenderData(boneName, EquipmentSlot.CHEST);
        }
    }
}
