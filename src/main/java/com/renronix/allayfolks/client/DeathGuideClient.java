/*
 * On the client, a bare-handed right-click on air sends a guide request to the server, but only
 * when a mod allay within reach is perched on the player and holds a death memory.
 */
package com.renronix.allayfolks.client;

import com.renronix.allayfolks.entity.AbstractModAllay;
import com.renronix.allayfolks.event.DeathGuide;

import net.minecraft.world.InteractionHand;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

@EventBusSubscriber(modid = "allayfolks", value = Dist.CLIENT)
public final class DeathGuideClient {
	private DeathGuideClient() {
	}

	@SubscribeEvent
	static void onRightClickAir(PlayerInteractEvent.RightClickEmpty event) {
		// The off-hand firing of the event and any held item are ignored, so a request needs an
		// empty main hand.
		if (event.getHand() != InteractionHand.MAIN_HAND || !event.getItemStack().isEmpty()) return;
		// Inflating the bounding box by 4 blocks gives a cheap broad search, and the predicate
		// keeps only allays perched on this player that hold a death memory.
		boolean perchedAllay = !event.getLevel().getEntitiesOfClass(AbstractModAllay.class,
						event.getEntity().getBoundingBox().inflate(4.0),
						allay -> allay.isPerchedOn(event.getEntity()) && allay.hasDeathMemory())
				.isEmpty();
		if (perchedAllay) ClientPacketDistributor.sendToServer(DeathGuide.GuidePayload.INSTANCE);
	}
}
