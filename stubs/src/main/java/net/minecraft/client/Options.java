// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

/** The player's options: the vanilla key mappings and the few settings the mod reads or sets. */
public class Options {
    private static final KeyMapping.Category MOVEMENT = KeyMapping.Category.vanilla("movement");
    private static final KeyMapping.Category GAMEPLAY = KeyMapping.Category.vanilla("gameplay");
    private static final KeyMapping.Category INVENTORY = KeyMapping.Category.vanilla("inventory");

    public final KeyMapping keyUp = new KeyMapping("key.forward", InputConstants.Type.KEYBOARD, 26, MOVEMENT);
    public final KeyMapping keyLeft = new KeyMapping("key.left", InputConstants.Type.KEYBOARD, 4, MOVEMENT);
    public final KeyMapping keyDown = new KeyMapping("key.back", InputConstants.Type.KEYBOARD, 22, MOVEMENT);
    public final KeyMapping keyRight = new KeyMapping("key.right", InputConstants.Type.KEYBOARD, 7, MOVEMENT);
    public final KeyMapping keyJump = new KeyMapping("key.jump", InputConstants.Type.KEYBOARD, 44, MOVEMENT);
    public final KeyMapping keySprint = new KeyMapping("key.sprint", InputConstants.Type.KEYBOARD, 224, MOVEMENT);
    public final KeyMapping keyShift = new KeyMapping("key.sneak", InputConstants.Type.KEYBOARD, 225, MOVEMENT);
    /**
     * Mouse buttons count from 1 here (1 left, 2 middle, 3 right), while Minecraft numbers them as
     * GLFW does: 0 left, 1 right, 2 middle.
     */
    public final KeyMapping keyAttack = new KeyMapping("key.attack", InputConstants.Type.MOUSE, 1, GAMEPLAY);
    public final KeyMapping keyUse = new KeyMapping("key.use", InputConstants.Type.MOUSE, 3, GAMEPLAY);
    public final KeyMapping keyPickItem = new KeyMapping("key.pickItem", InputConstants.Type.MOUSE, 2, GAMEPLAY);
    public final KeyMapping keyInventory = new KeyMapping("key.inventory", InputConstants.Type.KEYBOARD, 8, INVENTORY);
    public boolean pauseOnLostFocus = true;
    public boolean hideGui;
    private final OptionInstance<Integer> fov = new OptionInstance<>(70);
    private CameraType cameraType = CameraType.FIRST_PERSON;

    public OptionInstance<Integer> fov() {
        return fov;
    }

    public CameraType getCameraType() {
        return cameraType;
    }

    public void setCameraType(CameraType cameraType) {
        this.cameraType = cameraType;
    }

    /** The text background opacity, or the given one when the background isn't shown everywhere. */
    public float getBackgroundOpacity(float fallback) {
        // This stub always returns the fallback, whereas Minecraft returns it only when the text
        // background is set to show for chat only.
        return fallback;
    }
}
