// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.network.syncher;

public class SynchedEntityData {
    public static class Builder {
    }
}
