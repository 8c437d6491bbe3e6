// Stand-in for Jade (the tooltip mod): only what Allay Folks calls.
package snownee.jade.api;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/** What a tooltip is about, with the data the server sent for it. */
public interface Accessor<T> {
    Level getLevel();

    Player getPlayer();

    CompoundTag getServerData();
}
