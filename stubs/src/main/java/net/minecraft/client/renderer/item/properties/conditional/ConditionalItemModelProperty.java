// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.client.renderer.item.properties.conditional;

public interface ConditionalItemModelProperty {
}
