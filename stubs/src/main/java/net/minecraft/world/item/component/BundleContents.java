// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.item.component;

import java.util.List;

import net.minecraft.world.item.ItemStackTemplate;

/** What a bundle holds. */
public record BundleContents(List<ItemStackTemplate> items) {
    public boolean isEmpty() {
        return items.isEmpty();
    }

    public int size() {
        return items.size();
    }
}
