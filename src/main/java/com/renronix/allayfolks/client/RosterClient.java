/*
 * Runs the client half of the roster. The key and a button on the survival and creative inventory
 * screens both send an open request to the server, and the server's reply arrives through show,
 * which stores it and opens or refreshes the roster screen. count gates both paths and drops to 0
 * whenever there is no connection. The button is added hidden at screen init, then placed and
 * shown on each render from an offset relative to the container's top-left corner. Dragging it
 * with mouse button 3 moves it, and the drop is saved through ButtonSpots separately for survival
 * and creative.
 */
package com.renronix.allayfolks.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.renronix.allayfolks.client.screen.AllayGui;
import com.renronix.allayfolks.client.screen.AllayRosterScreen;
import com.renronix.allayfolks.colony.RosterPayloads;
import com.renronix.allayfolks.mixin.client.ContainerScreenAccess;
import com.renronix.allayfolks.registry.ModEntityTypes;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.client.settings.KeyConflictContext;

/** Client side of the roster GUI: keybind, inventory button and opening the roster screen. */
@EventBusSubscriber(modid = "allayfolks", value = Dist.CLIENT)
public final class RosterClient {
    private RosterClient() {}

    /**
     * Limited to in-game context, so it does not fire while typing in a screen; registerKeys hands
     * it to the game.
     */
    public static final KeyMapping KEY =
            new KeyMapping("key.allayfolks.roster", KeyConflictContext.IN_GAME, InputConstants.Type.KEYBOARD, 14,
                    AllayInteractKeyClient.CATEGORY);

    /** 0 hides the inventory button and disables the open shortcut. */
    public static int count;
    @Nullable
    public static UUID managing;

    /** The last roster received from the server. */
    @Nullable
    public static net.minecraft.nbt.CompoundTag lastRoster;

    @SubscribeEvent
    static void registerKeys(RegisterKeyMappingsEvent event) {
        event.register(KEY);
    }

    @SubscribeEvent
    static void onClientTick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        // Dropping count to 0 off a connection keeps the button and shortcut disabled until a new
        // count is set.
        if (minecraft.getConnection() == null) {
            count = 0;
            return;
        }
        // Draining every queued click keeps presses from piling up; a press while any screen is
        // open or while count is 0 is consumed and dropped.
        while (KEY.consumeClick()) {
            if (count > 0 && minecraft.gui.screen() == null) open();
        }
    }

    /** Asks the server to open the roster. */
    public static void open() {
        ClientPacketDistributor.sendToServer(new RosterPayloads.Open());
    }

    /** Opens the roster fresh, or refreshes the one already open. */
    public static void show(net.minecraft.nbt.CompoundTag roster) {
        lastRoster = roster;
        Minecraft minecraft = Minecraft.getInstance();
        // An already open roster screen is refreshed in place rather than replaced by a new
        // instance.
        if (minecraft.gui.screen() instanceof AllayRosterScreen open) open.refresh(roster);
        else minecraft.gui.setScreen(new AllayRosterScreen(roster));
    }

    // === The roster button on the inventory screen ===

    private static final int[] SURVIVAL_SPOT = {128, 61};
    /**
     * Like SURVIVAL_SPOT, an {x, y} offset from the container's left and top edges, passed to
     * ButtonSpots.get as the fallback for that screen kind.
     */
    private static final int[] CREATIVE_SPOT = {138, 20};

    /**
     * Set only between a button-3 press on the button and its release; grabX and grabY hold where
     * inside the button it was grabbed.
     */
    @Nullable
    private static InventoryButton dragging;
    private static double grabX;
    private static double grabY;

    @SubscribeEvent
    static void onInventoryInit(ScreenEvent.Init.Post event) {
        // Only the survival and creative inventories get the button.
        if (!(event.getScreen() instanceof InventoryScreen
                || event.getScreen() instanceof CreativeModeInventoryScreen)) return;
        // hidden until the first render places it
        InventoryButton button = new InventoryButton(0, 0, b -> open());
        button.setTooltip(Tooltip.create(Component.translatable(
                "screen.allayfolks.roster.button_hint", KEY.getTranslatedKeyMessage())));
        button.visible = false;
        event.addListener(button);
    }

    private static String spotKey(AbstractContainerScreen<?> screen) {
        return screen instanceof CreativeModeInventoryScreen ? "creative" : "survival";
    }

    @SubscribeEvent
    static void onInventoryRender(ScreenEvent.Render.Pre event) {
        if (!(event.getScreen() instanceof AbstractContainerScreen<?> screen)) return;
        InventoryButton button = buttonOf(screen);
        // The button being dragged is skipped so rendering does not snap it back to its saved spot
        // mid-drag.
        if (button == null || button == dragging) return;
        int[] spot = ButtonSpots.get(spotKey(screen),
                screen instanceof CreativeModeInventoryScreen ? CREATIVE_SPOT : SURVIVAL_SPOT);
        // With left = 100 and the survival spot, x is 228, then clamped to at most screen.width
        // minus the button's 20-pixel width so it stays fully on screen.
        button.setPosition(
                Mth.clamp(((ContainerScreenAccess) screen).allayfolks$left() + spot[0], 0, screen.width - button.getWidth()),
                Mth.clamp(((ContainerScreenAccess) screen).allayfolks$top() + spot[1], 0, screen.height - button.getHeight()));
        // In creative it shows only on the inventory tab, not on item-group tabs.
        button.visible = count > 0 && (!(screen instanceof CreativeModeInventoryScreen creative) || creative.isInventoryOpen());
    }

    @Nullable
    private static InventoryButton buttonOf(Screen screen) {
        // Returns the first InventoryButton among the screen's children, or null on screens that
        // never got one.
        for (GuiEventListener child : screen.children())
            if (child instanceof InventoryButton button) return button;
        return null;
    }

    /** Dragging with mouse button 3 relocates the button; the drop is saved per screen kind. */
    @SubscribeEvent
    static void onMousePressed(ScreenEvent.MouseButtonPressed.Pre event) {
        InventoryButton button = buttonOf(event.getScreen());
        // Cancelling stops the screen from also treating this press as a click.
        if (event.getButton() == 3 && button != null && button.visible
                && button.isMouseOver(event.getMouseX(), event.getMouseY())) {
            dragging = button;
            // With the mouse at x 230 and the button at 228, grabX is 2, so the same point of the
            // button stays under the cursor while dragging.
            grabX = event.getMouseX() - button.getX();
            grabY = event.getMouseY() - button.getY();
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    static void onMouseDragged(ScreenEvent.MouseDragged.Pre event) {
        if (dragging != null && event.getMouseButton() == 3) {
            Screen screen = event.getScreen();
            // The same clamp as in rendering keeps the dragged button inside the screen.
            dragging.setPosition(
                    Mth.clamp((int) (event.getMouseX() - grabX), 0, screen.width - dragging.getWidth()),
                    Mth.clamp((int) (event.getMouseY() - grabY), 0, screen.height - dragging.getHeight()));
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    static void onMouseReleased(ScreenEvent.MouseButtonReleased.Pre event) {
        if (dragging != null && event.getButton() == 3) {
            // Stored relative to the container corner, matching how rendering adds it back; on a
            // non-container screen the drag still ends but nothing is saved.
            if (event.getScreen() instanceof AbstractContainerScreen<?> screen)
                ButtonSpots.set(spotKey(screen), dragging.getX() - ((ContainerScreenAccess) screen).allayfolks$left(),
                        dragging.getY() - ((ContainerScreenAccess) screen).allayfolks$top());
            dragging = null;
            event.setCanceled(true);
        }
    }

    /** Sprite button with the allay head drawn on it. */
    private static final class InventoryButton extends Button {
        InventoryButton(int x, int y, OnPress onPress) {
            // 20 by 18 pixels; the title text is used for narration, while extractContents draws
            // only the sprite and head.
            super(x, y, 20, 18, Component.translatable("screen.allayfolks.roster.title"), onPress, DEFAULT_NARRATION);
        }

        @Override
        protected void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
            graphics.blitSprite(RenderPipelines.GUI_TEXTURED, AllayGui.sprite("basic",
                    isHoveredOrFocused() ? "button_highlighted" : "button"), getX(), getY(), getWidth(), getHeight());
            // The 16-pixel head sits 2 in and 1 down so it is centred on the sprite.
            AllayGui.renderHead(graphics, ModEntityTypes.ALLAY_BASIC.get(), getX() + 2, getY() + 1, 16);
        }
    }
}
