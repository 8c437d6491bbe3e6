// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.client.input;

public class CharacterEvent {
    private final int codepoint;

    public CharacterEvent(int codepoint) {
        this.codepoint = codepoint;
    }

    public int codepoint() {
        return codepoint;
    }
}
