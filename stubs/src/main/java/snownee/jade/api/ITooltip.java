// Stand-in for Jade (the tooltip mod): only what Allay Folks calls.
package snownee.jade.api;

import net.minecraft.network.chat.Component;

/** The lines of a Jade tooltip. */
public interface ITooltip {
    void add(Component component);
}
