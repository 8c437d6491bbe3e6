// Stand-in for Jade (the tooltip mod): only what Allay Folks calls.
package snownee.jade.api;

import snownee.jade.api.config.IPluginConfig;

/** Adds lines to the tooltip of a block (client side). */
public interface IBlockComponentProvider extends IJadeProvider {
    void appendTooltip(ITooltip tooltip, BlockAccessor accessor, IPluginConfig config);
}
