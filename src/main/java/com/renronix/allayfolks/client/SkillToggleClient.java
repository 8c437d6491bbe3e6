/*
 * Turns two key mappings into server requests once per client tick. A fresh press of the toggle
 * key sends a toggle payload, and two presses of the skill key close together send a double-tap
 * payload. Edge detection depends on the pressed states and the tap counter that the static fields
 * carry from one tick to the next. The same tick also sets SkillToggle.clientOn back to true when
 * there is no player or connection, and cancels sprinting while the player is slowed.
 */
package com.renronix.allayfolks.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.renronix.allayfolks.entity.GhostForm;
import com.renronix.allayfolks.event.SkillToggle;

import java.nio.FloatBuffer;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.client.settings.IKeyConflictContext;
import net.neoforged.neoforge.client.settings.KeyConflictContext;
import net.neoforged.neoforge.client.settings.KeyModifier;

import org.lwjgl.sdl.SDLMouse;

@EventBusSubscriber(modid = "allayfolks", value = Dist.CLIENT)
public final class SkillToggleClient {
    /**
     * The second press counts as a double tap only when it lands 1 to 8 ticks after the first
     * press.
     */
    private static final int DOUBLE_TAP = 8;

    /** Active in game, and never conflicting, so these keys can share bindings. */
    private static final IKeyConflictContext SHARES_KEYS = new IKeyConflictContext() {
        @Override public boolean isActive() { return KeyConflictContext.IN_GAME.isActive(); }
        @Override public boolean conflicts(IKeyConflictContext other) { return false; }
    };

    public static final KeyMapping TOGGLE = new KeyMapping(
            "key.allayfolks.skills", SHARES_KEYS, InputConstants.Type.KEYBOARD,
            226, AllayInteractKeyClient.CATEGORY);
    public static final KeyMapping SKILL = new KeyMapping(
            "key.allayfolks.skill", SHARES_KEYS, InputConstants.Type.KEYBOARD,
            225, AllayInteractKeyClient.CATEGORY);

    private static boolean toggleWasDown;
    private static boolean skillWasDown;
    private static boolean wasGhost;
    /**
     * -1 means no first tap is pending, and 0 and up counts the ticks since that first tap.
     */
    private static int sincePress = -1;

    private SkillToggleClient() {
    }

    @SubscribeEvent
    static void registerKeys(RegisterKeyMappingsEvent event) {
        event.register(TOGGLE);
        event.register(SKILL);
    }

    @SubscribeEvent
    static void onClientTick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        // Any open screen makes this false, so keys pressed in chat or menus are ignored.
        boolean inGame = minecraft.player != null
                && minecraft.getConnection() != null
                && minecraft.gui.screen() == null;

        // No local player or connection: reset the toggle to its default.
        if (minecraft.player == null || minecraft.getConnection() == null) {
            SkillToggle.clientOn = true;
        }

        // A slowed player can't sprint.
        if (minecraft.player != null
                && minecraft.player.isSprinting() && SkillToggle.isSlowed(minecraft.player)) {
            minecraft.player.setSprinting(false);
        }

        boolean toggleDown = inGame && isDown(minecraft, TOGGLE);
        boolean ghosting = minecraft.player != null && GhostForm.isGhosting(minecraft.player);
        // The skill key is ignored while ghosting.
        boolean skillDown = inGame && !ghosting && isDown(minecraft, SKILL);
        if (ghosting != wasGhost) {
            // Entering or leaving ghost form drops any half-finished tap.
            sincePress = -1;
            // Marks a skill key that is held through the change as already down, so releasing
            // ghost form with the key held is not read as a new press.
            skillWasDown = skillDown;
            wasGhost = ghosting;
        }

        // Only the rising edge sends a payload, so holding the key sends it once rather than every
        // tick.
        if (toggleDown && !toggleWasDown) {
            ClientPacketDistributor.sendToServer(new SkillToggle.TogglePayload());
        }

        // The counter goes up before the press check. A first press at tick 0 reaches 8 by tick 8
        // and still pairs with a press there, but at tick 9 it becomes 9, which is over the limit,
        // so the tap lapses.
        if (sincePress >= 0 && ++sincePress > DOUBLE_TAP) {
            sincePress = -1; // a single tap: not a double
        }
        if (skillDown && !skillWasDown) {
            // Setting the counter back to -1 means a third quick press starts a new pair instead
            // of firing a second double.
            if (sincePress >= 0) {
                sincePress = -1;
                ClientPacketDistributor.sendToServer(new SkillToggle.DoubleTapPayload());
            } else {
                sincePress = 0;
            }
        }
        // These are stored only after both edge checks, so the next tick compares against this
        // tick's states.
        toggleWasDown = toggleDown;
        skillWasDown = skillDown;
    }

    /** {@link KeyMapping#isDown}, falling back to the raw key or mouse button state. */
    private static boolean isDown(Minecraft minecraft, KeyMapping mapping) {
        InputConstants.Key key = mapping.getKey();
        if (key.equals(InputConstants.UNKNOWN)) return false;
        // When the mapping does not report itself as down, the physical key or mouse button is
        // polled directly.
        boolean down = mapping.isDown() || switch (key.getType()) {
            case KEYBOARD -> InputConstants.isKeyDown(key.getValue());
            // The subtraction binds tighter than the shift, so a button value of 3 tests mask 1 <<
            // 2 = 4. The null buffers skip the cursor position and keep only the button bits.
            case MOUSE -> (SDLMouse.SDL_GetMouseState((FloatBuffer) null, null)
                    & 1 << key.getValue() - 1) != 0;
        };
        // A mapping that has a modifier counts only while that modifier is active too.
        return down && (mapping.getKeyModifier() == KeyModifier.NONE
                || mapping.getKeyModifier().isActive(null));
    }
}
