// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.commands.arguments;

/** Which point of an entity to look from or at. */
public class EntityAnchorArgument {
    public enum Anchor {
        FEET("feet"), EYES("eyes");

        private final String name;

        Anchor(String name) { this.name = name; }

        public String getName() { return name; }
    }
}
