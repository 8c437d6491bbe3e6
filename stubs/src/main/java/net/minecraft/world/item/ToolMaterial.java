// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.item;

/** What a tool is made of: how long it lasts and how fast it digs. */
public record ToolMaterial(int durability, float speed, float attackDamageBonus, int enchantmentValue) {
    public static final ToolMaterial WOOD = new ToolMaterial(59, 2.0F, 0.0F, 15);
    public static final ToolMaterial GOLD = new ToolMaterial(32, 12.0F, 0.0F, 22);
}
