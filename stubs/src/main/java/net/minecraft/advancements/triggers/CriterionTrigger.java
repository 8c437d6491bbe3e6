// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.advancements.triggers;

public class CriterionTrigger<T> {
}
