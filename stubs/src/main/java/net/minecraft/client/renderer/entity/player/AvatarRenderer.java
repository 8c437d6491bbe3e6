// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.client.renderer.entity.player;

public class AvatarRenderer<T> {
}
