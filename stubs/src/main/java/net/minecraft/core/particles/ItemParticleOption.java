// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.core.particles;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStackTemplate;

/** A particle showing an item (crumbs). */
public record ItemParticleOption(ParticleType<ItemParticleOption> type, ItemStackTemplate item) implements ParticleOptions {
    public ItemParticleOption(ParticleType<ItemParticleOption> type, Item item) { this(type, new ItemStackTemplate(item, 1)); }
    public ParticleType<ItemParticleOption> getType() { return type; }
    public ItemStackTemplate getItem() { return item; }
}
