// Stand-in for Curios: only what Allay Folks calls.
package top.theillusivec4.curios.api.type.inventory;

public class IDynamicStackHandler {
}
