// Stand-in for Jade (the tooltip mod): only what Allay Folks calls.
package snownee.jade.api;

import net.minecraft.nbt.CompoundTag;

/** Fills, on the server, the data a tooltip reads on the client. */
public interface IServerDataProvider<T extends Accessor<?>> extends IJadeProvider {
    void appendServerData(CompoundTag data, T accessor);
}
