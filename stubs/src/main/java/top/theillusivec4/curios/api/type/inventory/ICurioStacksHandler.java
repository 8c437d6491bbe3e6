// Stand-in for Curios (the accessory slots mod): only what Allay Folks calls.
package top.theillusivec4.curios.api.type.inventory;

/** One slot type of an entity's curios: its stacks. */
public interface ICurioStacksHandler {
    IDynamicStackHandler getStacks();
}
