// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.client.renderer.entity.player;

import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;

/** Draws a player. */
public class PlayerRenderer extends AvatarRenderer<AbstractClientPlayer> {
    public PlayerRenderer(EntityRendererProvider.Context context, PlayerModel model) {
        super(context, model);
    }
}
