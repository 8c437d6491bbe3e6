// Stand-in for Jade (the tooltip mod): only what Allay Folks calls.
package snownee.jade.api.config;

import net.minecraft.resources.Identifier;

/** The player's Jade settings for plugins. */
public interface IPluginConfig {
    default boolean get(Identifier key) {
        return true;
    }
}
