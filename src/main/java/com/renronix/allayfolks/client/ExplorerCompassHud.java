/*
 * Adds a HUD layer above the selected-item name that shows a held explorer compass's target name
 * with its horizontal distance, or with the target's dimension name when the target lies
 * elsewhere. The main hand is checked before the off hand, and a crumbling compass shows nothing.
 */
package com.renronix.allayfolks.client;

import com.renronix.allayfolks.entity.job.CartographerDestinations;
import com.renronix.allayfolks.item.ExplorerCompassItem;
import com.renronix.allayfolks.registry.ModDataComponents;
import com.renronix.allayfolks.registry.ModItems;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ARGB;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

@EventBusSubscriber(modid = "allayfolks", value = Dist.CLIENT)
public final class ExplorerCompassHud {
	private static final int COLOUR = 0xEAD6A4;

	private ExplorerCompassHud() {
	}

	@SubscribeEvent
	static void registerGuiLayers(RegisterGuiLayersEvent event) {
		event.registerAbove(VanillaGuiLayers.SELECTED_ITEM_NAME,
				Identifier.fromNamespaceAndPath("allayfolks", "explorer_compass"),
				ExplorerCompassHud::render);
	}

	private static void render(GuiGraphicsExtractor gui, DeltaTracker delta) {
		Minecraft mc = Minecraft.getInstance();
		Player player = mc.player;
		// Nothing is drawn without a player or game mode, for spectators, or while the HUD is
		// hidden.
		if (player == null || player.isSpectator() || mc.gameMode == null || mc.gui.hud.isHidden()) return;
		ExplorerCompassItem.Target target = held(player, InteractionHand.MAIN_HAND);
		if (target == null) target = held(player, InteractionHand.OFF_HAND);
		if (target == null) return;
		Component text;
		if (!target.pos().dimension().equals(player.level().dimension())) {
			text = Component.translatable("hud.allayfolks.explorer_compass.elsewhere", target.name(),
					CartographerDestinations.dimensionName(target.pos().dimension().identifier()));
		} else {
			// The player position is interpolated with the partial tick so the distance changes
			// smoothly between ticks. The distance is measured to the block centre (+0.5), ignores
			// Y and is floored: dx 3 and dz 4 show 5.
			float partial = delta.getGameTimeDeltaPartialTick(false);
			double dx = target.pos().pos().getX() + 0.5 - Mth.lerp(partial, player.xo, player.getX());
			double dz = target.pos().pos().getZ() + 0.5 - Mth.lerp(partial, player.zo, player.getZ());
			text = Component.translatable("hud.allayfolks.explorer_compass", target.name(),
					Mth.floor(Math.sqrt(dx * dx + dz * dz)));
		}
		// The text is drawn 14 pixels lower when the game mode cannot hurt the player.
		int y = gui.guiHeight() - 59 - 12 + (mc.gameMode.canHurtPlayer() ? 0 : 14);
		// The text is centred horizontally; COLOUR carries no alpha, so it is made opaque.
		gui.text(mc.font, text, (gui.guiWidth() - mc.font.width(text)) / 2, y, ARGB.opaque(COLOUR), true);
	}

	private static ExplorerCompassItem.Target held(Player player, InteractionHand hand) {
		ItemStack stack = player.getItemInHand(hand);
		// The result is null unless the stack is an explorer compass that is not crumbling and has
		// a target.
		return stack.is(ModItems.EXPLORER_COMPASS.get())
				&& !stack.has(ModDataComponents.EXPLORER_COMPASS_CRUMBLING.get())
				? stack.get(ModDataComponents.EXPLORER_COMPASS_TARGET.get())
				: null;
	}
}
