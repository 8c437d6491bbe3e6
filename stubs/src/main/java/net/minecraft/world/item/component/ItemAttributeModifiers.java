// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.item.component;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

/** The attribute modifiers a stack gives while worn or held. */
public record ItemAttributeModifiers(List<Entry> modifiers) {
    public static final ItemAttributeModifiers EMPTY = new ItemAttributeModifiers(List.of());

    public ItemAttributeModifiers withModifierAdded(Holder<Attribute> attribute, AttributeModifier modifier) {
        List<Entry> more = new ArrayList<>(modifiers);
        more.add(new Entry(attribute, modifier));
        return new ItemAttributeModifiers(more);
    }

    public record Entry(Holder<Attribute> attribute, AttributeModifier modifier) {
    }
}
