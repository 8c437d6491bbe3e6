/*
 * Registers a recipe stepper with the Cookbook API and a listener that runs after each screen's
 * init. When the open kitchen is a chef's book, the listener adds a start button that sends the
 * planned servings and a stop button that takes the chef's orders back. The stepper methods read
 * the server's latest answer from ChefOrders.known() to label and allow recipes, and they read or
 * change the plan kept in the open CookbookChefBook. Each BookButton works out its state again on
 * every frame, so it follows the plan and the server's answers while the screen stays open.
 */
package com.renronix.allayfolks.compat;

import com.renronix.allayfolks.client.screen.AllayGui;
import com.renronix.allayfolks.entity.job.ChefOrders;
import com.renronix.jordyscookbook.api.CookbookApi;
import com.renronix.jordyscookbook.client.gui.CookbookScreen;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ARGB;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * The orders buttons under the chef's own Cookbook, and the cook steppers on its recipes.
 */
public final class CookbookChefButton implements CookbookApi.RecipeStepper {
    private static final Identifier BUTTON =
            Identifier.fromNamespaceAndPath("jordyscookbook", "cookbook/button");
    private static final Identifier BUTTON_HOT =
            Identifier.fromNamespaceAndPath("jordyscookbook", "cookbook/button_highlighted");

    /** Text colours for an active and an inactive button. */
    private static final int INK = 0xFF3B2A1D;
    private static final int FAINT_INK = 0xFF9A8A74;

    /** The highest row for the buttons, from the top of the screen. */
    private static final int BELOW_COVER = 223;
    private static final int BUTTON_WIDTH = 56;
    private static final int BUTTON_HEIGHT = 12;
    private static final int BUTTON_GAP = 2;
    /** How far left of the screen's middle the buttons start. */
    private static final int FROM_SPINE = 129;
    private static final int TEXT_MARGIN = 3;

    public static void register() {
        CookbookApi.addRecipeStepper(new CookbookChefButton());
        NeoForge.EVENT_BUS.addListener(CookbookChefButton::addButtons);
    }

    /**
     * Add the start and stop buttons, only on a chef's Cookbook.
     */
    private static void addButtons(ScreenEvent.Init.Post event) {
        // Both checks are needed: the kitchen must be a chef's, and the screen must be the
        // Cookbook's own.
        CookbookChefBook book = CookbookChefBook.book();
        if (book == null || !(event.getScreen() instanceof CookbookScreen)) {
            return;
        }
        // Example: a screen 480 wide gives spine 240, so the first button's left edge is at 111
        // and the second's is at 111 + 56 + 2 = 169.
        int spine = event.getScreen().width / 2;
        int left = spine - FROM_SPINE;
        // The buttons stay at row 223 unless the screen is too short; a screen 200 tall gives 200
        // - 12 - 1 = 187, which keeps them fully on screen.
        int y = Math.min(BELOW_COVER, event.getScreen().height - BUTTON_HEIGHT - 1);
        // Start is active only while something is planned, and its tooltip shows the planned total
        // or says nothing is planned.
        event.addListener(new BookButton(left, y, Component.translatable("screen.allayfolks.chef.book_start"),
                event.getScreen(),
                button -> book.cook(),
                () -> List.of(book.pickedTotal() > 0
                        ? Component.translatable("screen.allayfolks.chef.book_cook_all", book.pickedTotal())
                        : Component.translatable("screen.allayfolks.chef.book_cook_none")),
                () -> book.pickedTotal() > 0));
        // Stop is active only while the last known orders still have servings left to cook.
        event.addListener(new BookButton(left + BUTTON_WIDTH + BUTTON_GAP, y,
                Component.translatable("screen.allayfolks.chef.book_stop"), event.getScreen(),
                button -> book.stop(),
                CookbookChefButton::stopTooltip,
                () -> ordersLeft() > 0));
    }

    /** What is still to be cooked. */
    private static int ordersLeft() {
        // Adds up the servings left across every known order; with no orders the sum is 0.
        return ChefOrders.known().orders().stream().mapToInt(ChefOrders.Order::left).sum();
    }

    /** Stop, and under it what is cooking. */
    private static List<Component> stopTooltip() {
        List<Component> lines = new ArrayList<>();
        lines.add(Component.translatable("screen.allayfolks.chef.book_stop"));
        // Each line is copied before it is greyed, so the component held in ChefOrders.known()
        // keeps its own style.
        ChefOrders.known().cooking().forEach(line -> lines.add(line.copy().withStyle(ChatFormatting.GRAY)));
        return lines;
    }

    /** A button drawn with the Cookbook's own sprites. */
    private static class BookButton extends Button {
        private final Component words;
        private final Screen screen;
        private final Supplier<List<Component>> tooltip;
        private final BooleanSupplier enabled;

        BookButton(int x, int y, Component words, Screen screen, Button.OnPress press,
                   Supplier<List<Component>> tooltip, BooleanSupplier enabled) {
            super(x, y, BUTTON_WIDTH, BUTTON_HEIGHT, words, press, narration -> narration.get());
            this.words = words;
            this.screen = screen;
            this.tooltip = tooltip;
            this.enabled = enabled;
        }

        @Override
        protected void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
            // Both suppliers are read on every frame, so the state and the narrated message follow
            // changes without rebuilding the screen.
            active = enabled.getAsBoolean();
            List<Component> lines = tooltip.get();
            // The first tooltip line is also the button's message, for narration.
            setMessage(lines.get(0));
            graphics.blitSprite(RenderPipelines.GUI_TEXTURED,
                    active && isHovered() ? BUTTON_HOT : BUTTON, getX(), getY(), getWidth(), getHeight());
            Font font = Minecraft.getInstance().font;
            // Shrink the words to fit the button.
            float scale = Math.min(1.0F, (float) (getWidth() - 4) / font.width(words));
            // The push and pop keep the translate and scale from reaching anything drawn after the
            // words.
            graphics.pose().pushMatrix();
            graphics.pose().translate(getX() + getWidth() / 2.0F,
                    getY() + (getHeight() - 8.0F * scale) / 2.0F);
            graphics.pose().scale(scale, scale);
            // The origin is the button's centre, so starting at minus half the width centres the
            // words.
            graphics.text(font, words, -font.width(words) / 2, 0, ARGB.opaque(active ? INK : FAINT_INK), false);
            graphics.pose().popMatrix();
            if (isHovered()) {
                graphics.setTooltipForNextFrame(AllayGui.shiftTooltip(lines).stream()
                        .map(Component::getVisualOrderText).toList(), mouseX, mouseY);
            }
        }
    }

    @Nullable
    @Override
    public Component label(Identifier recipe, ItemStack dish) {
        // Null drops the stepper on any kitchen that isn't a chef's.
        if (CookbookChefBook.book() == null) {
            return null;
        }
        // A recipe the chef can cook gets a cook label; one with a reason it can't is kept with an
        // empty label, and any other recipe gets no stepper.
        if (ChefOrders.known().recipes().contains(recipe)) {
            return Component.translatable("screen.allayfolks.chef.book_cook");
        }
        // An empty label keeps the stepper, whose tooltip then says why it can't cook.
        return ChefOrders.known().why().containsKey(recipe) ? Component.empty() : null;
    }

    @Override
    public boolean canAdd(Identifier recipe, ItemStack dish) {
        // Only recipes the server says the chef can cook can be added to; a recipe that only has a
        // reason can't.
        return ChefOrders.known().recipes().contains(recipe);
    }

    @Override
    public int count(Identifier recipe, ItemStack dish) {
        CookbookChefBook book = CookbookChefBook.book();
        // The count shown is the servings planned in the book but not yet ordered.
        return book == null ? 0 : book.picked(recipe);
    }

    @Override
    public List<Component> tooltip(Identifier recipe, ItemStack dish) {
        // A reason the recipe can't be cooked replaces the usual two-line tooltip.
        Component why = ChefOrders.known().why().get(recipe);
        if (why != null) {
            return List.of(why);
        }
        return List.of(Component.translatable("screen.allayfolks.chef.book_cook.tooltip"),
                Component.translatable("screen.allayfolks.chef.book_cook.shift", 8)
                        .withStyle(ChatFormatting.GRAY));
    }

    @Override
    public void change(Identifier recipe, ItemStack dish, int by) {
        // pick keeps the plan between none and the most known for the recipe, so going below zero
        // removes the recipe from the plan.
        CookbookChefBook book = CookbookChefBook.book();
        if (book != null) {
            book.pick(recipe, by);
        }
    }
}
