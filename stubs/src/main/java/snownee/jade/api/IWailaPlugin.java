// Stand-in for Jade (the tooltip mod): only what Allay Folks calls.
package snownee.jade.api;

/** A mod's Jade plugin: registers its providers on both sides. */
public interface IWailaPlugin {
    default void register(IWailaCommonRegistration registration) {
    }

    default void registerClient(IWailaClientRegistration registration) {
    }
}
