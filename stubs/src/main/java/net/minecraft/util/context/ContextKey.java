// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.util.context;

public class ContextKey<T> {
    private final net.minecraft.resources.Identifier name;

    public ContextKey(net.minecraft.resources.Identifier name) {
        this.name = name;
    }

    public net.minecraft.resources.Identifier name() {
        return name;
    }

    @Override
    public String toString() {
        return "<parameter " + name + ">";
    }
}
