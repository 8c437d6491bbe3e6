// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.client.renderer.entity.state;

import net.minecraft.world.entity.player.PlayerSkin;

/** A player-shaped entity's render state: its id, skin and shown layers. */
public class AvatarRenderState extends HumanoidRenderState {
    public int id;
    public PlayerSkin skin;
    public boolean showLeftSleeve = true;
    public boolean showRightSleeve = true;
}
