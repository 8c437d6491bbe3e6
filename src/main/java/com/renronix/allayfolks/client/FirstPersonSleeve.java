/*
 * Draws the worn chestplate's sleeve over the first-person arm. remember() must run with a
 * renderer context before draw() renders anything, because it caches the equipment renderer and
 * bakes two separate armour chest models, each showing a single arm. draw() picks the model by
 * side and renders the chest item's humanoid equipment layers with it.
 */
package com.renronix.allayfolks.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.renronix.allayfolks.AllayFolks;

import javax.annotation.Nullable;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.ArmorModelSet;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.layers.EquipmentLayerRenderer;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.client.resources.model.EquipmentClientInfo;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.equipment.Equippable;

public final class FirstPersonSleeve {
	private static @Nullable EquipmentLayerRenderer equipment;
	private static @Nullable HumanoidModel<HumanoidRenderState> rightArm;
	private static @Nullable HumanoidModel<HumanoidRenderState> leftArm;

	private FirstPersonSleeve() {
	}

	public static void remember(EntityRendererProvider.Context context) {
		equipment = context.getEquipmentRenderer();
		// Each side gets its own bake, so hiding parts on one model cannot hide the arm on the
		// other.
		rightArm = ArmorModelSet.bake(ModelLayers.PLAYER_ARMOR, context.getModelSet(), HumanoidModel::new).chest();
		leftArm  = ArmorModelSet.bake(ModelLayers.PLAYER_ARMOR, context.getModelSet(), HumanoidModel::new).chest();
		onlyArm(rightArm, true);
		onlyArm(leftArm, false);
	}

	private static void onlyArm(HumanoidModel<HumanoidRenderState> model, boolean right) {
		model.head.visible = false;
		model.body.visible = false;
		model.rightLeg.visible = false;
		model.leftLeg.visible = false;
		model.rightArm.visible = right;
		model.leftArm.visible  = !right;
	}

	static void draw(AbstractClientPlayer player, boolean right, PoseStack poseStack, SubmitNodeCollector collector, int light) {
		ItemStack stack = player.getItemBySlot(EquipmentSlot.CHEST);
		Equippable equippable = stack.get(DataComponents.EQUIPPABLE);
		HumanoidModel<HumanoidRenderState> model = right ? rightArm : leftArm;
		// draw() returns silently if remember() has not run, or if the chest item has no
		// equippable, is not for the chest slot, or has no asset id.
		if (equipment == null || model == null || equippable == null || equippable.slot() != EquipmentSlot.CHEST || equippable.assetId().isEmpty()) return;
		try {
			equipment.renderLayers(EquipmentClientInfo.LayerType.HUMANOID, equippable.assetId().get(),
					model, new HumanoidRenderState(), stack, poseStack, collector, light, 0);
		} catch (RuntimeException e) {
			AllayFolks.LOGGER.debug("Arm moves: no sleeve for {} ({})", stack, e.toString());
		}
	}
}
