package com.renronix.allayfolks.client;

import com.renronix.allayfolks.build.Blueprints;
import com.renronix.allayfolks.entity.job.CartographerDestinations;
import com.renronix.allayfolks.registry.ModItems;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.toasts.Toast;
import net.minecraft.client.gui.components.toasts.ToastManager;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

/**
 * A toast naming a found structure or building. A new find while one is shown
 * renames the shown toast and restarts its timer instead of adding another.
 * <p>
 * Client-only.
 */
public final class StructureFoundToast implements Toast {
    private static final Identifier BACKGROUND = Identifier.withDefaultNamespace("toast/advancement");
    /** How long the toast stays, in milliseconds, before the display time multiplier. */
    private static final long SHOWN_MS = 5000;

    private Component name;
    /**
     * Stays 0 until a renew, so timing counts from the time value 0.
     */
    private long since;
    private boolean renew;
    private Visibility visibility = Visibility.SHOW;

    private StructureFoundToast(Component name) {
        this.name = name;
    }

    public static void show(Identifier structure) {
        show(CartographerDestinations.name(1, structure));
    }

    /** Shows a building by the prettified last segment of its path. */
    public static void showBuilding(Identifier building) {
        String path = building.getPath();
        // "a/b/farm_house" passes "farm_house"; with no slash, lastIndexOf gives -1 and the whole
        // path is used.
        show(Component.literal(Blueprints.prettyName(path.substring(path.lastIndexOf('/') + 1))));
    }

    private static void show(Component name) {
        ToastManager toasts = Minecraft.getInstance().gui.toastManager();
        // NO_TOKEN finds the one shown toast of this class, so at most one is shown.
        StructureFoundToast shown = toasts.getToast(StructureFoundToast.class, NO_TOKEN);
        if (shown == null) {
            toasts.addToast(new StructureFoundToast(name));
        } else { // a later find: rename the shown toast and re-time it
            shown.name = name;
            // The restart waits for update, which has the current time; show does not.
            shown.renew = true;
        }
    }

    @Override
    public Visibility getWantedVisibility() {
        return visibility;
    }

    @Override
    public void update(ToastManager toasts, long time) {
        if (renew) {
            // From here the toast stays SHOWN_MS times the multiplier, e.g. 10000 ms at 2.0.
            since = time;
            renew = false;
        }
        visibility = time - since >= SHOWN_MS * toasts.getNotificationDisplayTimeMultiplier()
                ? Visibility.HIDE : Visibility.SHOW;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, Font font, long time) {
        graphics.blitSprite(RenderPipelines.GUI_TEXTURED, BACKGROUND, 0, 0, width(), height());
        graphics.fakeItem(new ItemStack(ModItems.BUILDER_MALLET.get()), 8, 8);
        graphics.text(font, Component.translatable("toast.allayfolks.structure_found"), 30, 7, 0xFFFF_FF00, false);
        // Cut to the width minus 36 so the name fits right of the icon, starting at x 30.
        graphics.text(font, font.substrByWidth(name, width() - 36).getString(), 30, 18, 0xFFFF_FFFF, false);
    }
}
