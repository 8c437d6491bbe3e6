package com.renronix.allayfolks.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.renronix.allayfolks.AllayFolks;
import com.renronix.allayfolks.event.AllayInteractKey;

import java.nio.FloatBuffer;

import javax.annotation.Nullable;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.Input;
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

/**
 * The client half of {@link com.renronix.allayfolks.event.AllayInteractKey}:
 * tracks whether the interact key is held and whether the player is pressing
 * any movement key, and tells the server whenever either changes.
 *
 * <p>The key is read straight from the keyboard or mouse state rather than
 * through {@link KeyMapping}'s pressed flag, so it may share its binding with
 * other keys.
 */
@EventBusSubscriber(modid = "allayfolks", value = Dist.CLIENT)
public final class AllayInteractKeyClient {

    /** Active in game like vanilla keys, but never conflicts with another binding. */
    private static final IKeyConflictContext SHARES_KEYS = new IKeyConflictContext() {
        @Override
        public boolean isActive() {
            return KeyConflictContext.IN_GAME.isActive();
        }

        @Override
        public boolean conflicts(IKeyConflictContext other) {
            // Because this never reports a conflict, the key can share a binding without being
            // flagged.
            return false;
        }
    };

    public static final KeyMapping.Category CATEGORY =
            new KeyMapping.Category(AllayFolks.id("allayfolks"));

    /** The interact key. */
    public static final KeyMapping KEY = new KeyMapping("key.allayfolks.interact", SHARES_KEYS,
            InputConstants.Type.KEYBOARD, 225, CATEGORY);

    private AllayInteractKeyClient() {
    }

    @SubscribeEvent
    static void registerKeys(RegisterKeyMappingsEvent event) {
        event.registerCategory(CATEGORY);
        event.register(KEY);
    }

    /** Last state sent, so the wire is silent between changes - it is a level, not an event. */
    private static @Nullable Boolean sent;
    /** Same, for whether the player is moving. */
    private static @Nullable Boolean sentMoving;

    @SubscribeEvent
    static void onClientTick(ClientTickEvent.Pre event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.getConnection() == null) {
            // Clearing both forces fresh states to be sent after rejoining.
            sent = null;
            sentMoving = null;
            // Not in a world: forget what was sent and release the key.
            AllayInteractKey.clientHeld = false;
            return;
        }
        boolean held = isDown(mc);
        AllayInteractKey.clientHeld = held;
        // The null check must come first: sent != held unboxes sent.
        if (sent == null || sent != held) {
            ClientPacketDistributor.sendToServer(new AllayInteractKey.HeldPayload(held));
            sent = held;
        }
        // Moving means an unbalanced direction key pressed, or jump.
        Input in = mc.player.input.keyPresses;
        // Opposite keys cancel out. Forward plus backward alone is not moving; adding a sideways
        // key or jump is.
        boolean moving = in.forward() != in.backward() || in.left() != in.right() || in.jump();
        if (sentMoving == null || sentMoving != moving) {
            ClientPacketDistributor.sendToServer(new AllayInteractKey.MovingPayload(moving));
            sentMoving = moving;
        }
    }

    private static boolean isDown(Minecraft mc) {
        InputConstants.Key key = KEY.getKey();
        // An unbound key never counts as held.
        if (key.equals(InputConstants.UNKNOWN)) {
            return false;
        }
        boolean down = switch (key.getType()) {
            // Mouse key value n maps to bit n-1 of the button mask. For example, value 1 checks
            // bit 0 and value 3 checks bit 2.
            case MOUSE -> (SDLMouse.SDL_GetMouseState((FloatBuffer) null, null)
                    & 1 << (key.getValue() - 1)) != 0;
            case KEYBOARD -> InputConstants.isKeyDown(key.getValue());
        };
        // With no modifier, the key alone is enough. Otherwise the modifier must be active as
        // well.
        return down && (KEY.getKeyModifier() == KeyModifier.NONE
                || KEY.getKeyModifier().isActive(null));
    }
}
