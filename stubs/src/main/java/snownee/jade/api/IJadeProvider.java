// Stand-in for Jade (the tooltip mod): only what Allay Folks calls.
package snownee.jade.api;

import net.minecraft.resources.Identifier;

/** Anything Jade registers: known by its id. */
public interface IJadeProvider {
    Identifier getUid();
}
