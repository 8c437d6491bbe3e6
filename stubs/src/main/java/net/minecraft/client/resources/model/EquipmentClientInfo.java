// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.client.resources.model;

public class EquipmentClientInfo {
    public static class LayerType {
    }
}
