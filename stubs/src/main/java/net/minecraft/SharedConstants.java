// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft;

/** The game version. */
public final class SharedConstants {
    private static final WorldVersion VERSION = new WorldVersion("stand-in", new WorldVersion.DataVersion(net.minecraft.nbt.NbtUtils.CURRENT_DATA_VERSION, "main"));

    private SharedConstants() {
    }

    public static WorldVersion getCurrentVersion() { return VERSION; }

    /** A version's name and its data version. */
    public record WorldVersion(String name, DataVersion dataVersion) {
        public record DataVersion(int version, String series) {
        }
    }
}
