// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.client.model.object.book;

public class BookModel {
    public static class State {
    }
}
