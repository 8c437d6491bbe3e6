// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.client.resources.model;

/** How an equipment asset is drawn: its texture layers by where they go. */
public class EquipmentClientInfo {
    /** Where a layer of worn equipment is drawn. */
    public enum LayerType {
        HUMANOID,
        HUMANOID_LEGGINGS,
        WINGS,
        WOLF_BODY,
        HORSE_BODY,
        LLAMA_BODY,
        PIG_SADDLE
    }
}
