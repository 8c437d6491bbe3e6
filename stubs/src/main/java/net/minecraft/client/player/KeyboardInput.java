// Stand-in for Minecraft's keyboard movement input: only what the stand-in host needs.
package net.minecraft.client.player;

import net.minecraft.client.Options;
import net.minecraft.world.entity.player.Input;

/** The movement input read each tick from the movement keys held. */
public class KeyboardInput extends ClientInput {
    private final Options options;

    public KeyboardInput(Options options) {
        this.options = options;
    }

    public void tick() {
        keyPresses = new Input(options.keyUp.isDown(), options.keyDown.isDown(), options.keyLeft.isDown(),
                options.keyRight.isDown(), options.keyJump.isDown(), options.keyShift.isDown(), options.keySprint.isDown());
        moveVector = new net.minecraft.world.phys.Vec2(axis(keyPresses.left(), keyPresses.right()),
                axis(keyPresses.forward(), keyPresses.backward()));
    }

    private static float axis(boolean positive, boolean negative) {
        return positive == negative ? 0.0F : positive ? 1.0F : -1.0F;
    }
}
