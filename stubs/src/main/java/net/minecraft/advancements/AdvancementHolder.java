// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.advancements;

import java.util.Map;

import net.minecraft.advancements.triggers.CriterionTrigger;
import net.minecraft.resources.Identifier;

/** A loaded advancement, known by its id, with the criteria it waits on by name. */
public record AdvancementHolder(Identifier id, Map<String, Criterion<?>> criteria) {
    /** One criterion: its trigger and the instance its conditions were read into. */
    public record Criterion<T>(CriterionTrigger<T> trigger, T instance) {
    }
}
