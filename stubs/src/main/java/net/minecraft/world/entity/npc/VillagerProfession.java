// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.entity.npc;

public class VillagerProfession {
    public static final net.minecraft.resources.ResourceKey<VillagerProfession> FARMER = net.minecraft.resources.ResourceKey.create(
            net.minecraft.core.registries.Registries.VILLAGER_PROFESSION, net.minecraft.resources.Identifier.withDefaultNamespace("farmer"));
}
