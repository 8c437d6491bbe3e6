/*
 * Exports the mod's crafting recipes and their item icons for a preview page, then draws those
 * icons on a screen and records where each one landed. On a client tick, onClientTick waits until
 * the preview page matches and the player has been present for 40 ticks. It then calls
 * writeRecipes, which writes recipe_icons.json and returns the items in first-seen order. That
 * list goes to Sheet, which lays the items out in COLUMNS columns and writes
 * recipe_icon_spots.json on its twentieth frame. The static opened flag is only ever set to true,
 * so the export runs at most once per game run.
 */
package com.renronix.allayfolks.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.renronix.allayfolks.dev.ScreenPreview;
import com.renronix.allayfolks.entity.job.ChefRecipes;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;

/**
 * Writes the mod's crafting recipes, as nine-cell grids, and the items they use to
 * {@code recipe_icons.json}, then shows those items on a sheet and writes where each one was
 * drawn to {@code recipe_icon_spots.json}.
 */
@net.neoforged.fml.common.EventBusSubscriber(modid = "allayfolks",
        value = net.neoforged.api.distmarker.Dist.CLIENT)
public final class RecipeIconSheet {
    /**
     * The sheet opens only when ScreenPreview.page() equals this string.
     */
    public static final String PAGE = "recipe_icons";

    /** Icons per row on the sheet. */
    static final int COLUMNS = 8;

    private static boolean opened;

    private RecipeIconSheet() {
    }

    @net.neoforged.bus.api.SubscribeEvent
    static void onClientTick(net.neoforged.neoforge.client.event.ClientTickEvent.Post event) {
        var minecraft = net.minecraft.client.Minecraft.getInstance();
        if (opened || !PAGE.equals(ScreenPreview.page())) return;
        if (minecraft.player == null || minecraft.level == null) return;
        // tickCount counts from the player entity's creation, so nothing happens until 40 of its
        // ticks have passed.
        if (minecraft.player.tickCount < 40) return;
        // The flag is set before any work, so if anything below throws, later ticks do not try
        // again.
        opened = true;
        // Keep running when the window loses focus.
        minecraft.options.pauseOnLostFocus = false;
        List<Item> items = writeRecipes(minecraft);
        minecraft.gui.setScreen(new Sheet(items));
    }

    private static List<Item> writeRecipes(net.minecraft.client.Minecraft minecraft) {
        Set<Item> items = new LinkedHashSet<>();
        JsonArray recipes = new JsonArray();
        var server = minecraft.getSingleplayerServer();
        // Recipes come from the integrated server, so a multiplayer client writes nothing and
        // Sheet gets an empty list.
        if (server == null) return List.of();
        for (var holder : server.getRecipeManager().recipeMap()
                .byType(net.minecraft.world.item.crafting.RecipeType.CRAFTING)) {
            if (!holder.id().identifier().getNamespace().equals("allayfolks")) continue;
            var recipe = holder.value();
            ItemStack result = ChefRecipes.resultOf(recipe, server.overworld());
            JsonObject entry = new JsonObject();
            entry.addProperty("id", holder.id().identifier().getPath());
            entry.addProperty("result", BuiltInRegistries.ITEM.getKey(result.getItem()).toString());
            entry.addProperty("count", result.getCount());
            // Any crafting recipe that isn't a ShapedRecipe is marked shapeless, including other
            // kinds of crafting recipe.
            entry.addProperty("shapeless",
                    !(recipe instanceof net.minecraft.world.item.crafting.ShapedRecipe));

            // Nine cells, filled where the recipe puts each ingredient: a shaped grid centred,
            // a shapeless list starting in the middle row. "" is an empty cell.
            String[] grid = new String[9];
            java.util.Arrays.fill(grid, "");
            List<Optional<Ingredient>> ingredients =
                    recipe instanceof net.minecraft.world.item.crafting.ShapedRecipe shaped
                    ? shaped.getIngredients()
                    : ChefRecipes.ingredientsOf(recipe).stream()
                            .map(Optional::of).toList();
            int width = recipe instanceof net.minecraft.world.item.crafting.ShapedRecipe s
                    ? s.getWidth() : 3;
            int height = recipe instanceof net.minecraft.world.item.crafting.ShapedRecipe s
                    ? s.getHeight() : 3;
            // Integer division centres narrow grids: width 1 gives offX 1, while width 2 gives
            // (3-2)/2 = 0, so it sits against the left edge.
            int offX = recipe instanceof net.minecraft.world.item.crafting.ShapedRecipe
                    ? (3 - width) / 2 : 0;
            int offY = recipe instanceof net.minecraft.world.item.crafting.ShapedRecipe
                    ? (3 - height) / 2 : 0;
            for (int i = 0; i < ingredients.size(); i++) {
                // An empty slot in a shaped pattern leaves its cell as "".
                if (ingredients.get(i).isEmpty()) continue;
                // One icon per slot: the first item the ingredient accepts.
                var options = ingredients.get(i).get().items().map(ItemStack::new).toArray(ItemStack[]::new);
                if (options.length == 0) continue;
                Item item = options[0].getItem();
                items.add(item);
                // Shaped example: width 1, height 3 gives offX 1 and offY 0, so i=2 maps to
                // (0+2)*3+(1+0) = 7. Shapeless: indices 0-2 go to 3-5 (the middle row), 3-5 go to
                // 0-2, and 6-8 keep their index.
                int slot = recipe instanceof net.minecraft.world.item.crafting.ShapedRecipe
                        ? (offY + i / width) * 3 + (offX + i % width)
                        : i < 3 ? 3 + i : i < 6 ? i - 3 : i;
                grid[slot] = BuiltInRegistries.ITEM.getKey(item).toString();
            }
            // The result is added after its ingredients, and the LinkedHashSet keeps only the
            // first occurrence of each item, so the icon order follows recipe and slot order.
            items.add(result.getItem());
            JsonArray cells = new JsonArray();
            for (String cell : grid) cells.add(cell);
            entry.add("grid", cells);
            recipes.add(entry);
        }
        // In the order the items were first seen.
        List<Item> order = new ArrayList<>(items);
        JsonObject out = new JsonObject();
        out.add("recipes", recipes);
        JsonArray icons = new JsonArray();
        order.forEach(item -> icons.add(BuiltInRegistries.ITEM.getKey(item).toString()));
        out.add("icons", icons);
        // The column count is stored so a reader of the file can map an icon's index to its row
        // and column.
        out.addProperty("columns", COLUMNS);
        try {
            java.nio.file.Files.writeString(minecraft.gameDirectory.toPath().resolve("recipe_icons.json"),
                    new com.google.gson.GsonBuilder().setPrettyPrinting().create().toJson(out),
                    java.nio.charset.StandardCharsets.UTF_8);
        } catch (IOException e) {
            // A failed write is only logged, and the list is still returned, so the sheet opens
            // anyway.
            com.renronix.allayfolks.AllayFolks.LOGGER.error("recipe icons: couldn't write the list", e);
        }
        return order;
    }

    /** Draws every item on a grid and writes where each one landed. */
    private static final class Sheet extends net.minecraft.client.gui.screens.Screen {
        private final List<Item> items;
        private int frames;

        Sheet(List<Item> items) {
            super(net.minecraft.network.chat.Component.empty());
            this.items = items;
        }

        /**
         * Left empty so that only the flat fill in extractRenderState sits behind the icons.
         */
        @Override
        public void extractBackground(net.minecraft.client.gui.GuiGraphicsExtractor graphics,
                int mouseX, int mouseY, float partialTick) {
        }

        @Override
        public void extractRenderState(net.minecraft.client.gui.GuiGraphicsExtractor graphics,
                int mouseX, int mouseY, float partialTick) {
            graphics.fill(0, 0, width, height, 0xff8b8b8b);
            double gui = net.minecraft.client.Minecraft.getInstance().getWindow().getGuiScale();
            // At least one row, so cellH has a nonzero divisor when the list is empty; 17 items
            // give ceilDiv(17, 8) = 3 rows.
            int rows = Math.max(1, Math.ceilDiv(items.size(), COLUMNS));
            // Cells in window pixels; each icon fills about 70% of its cell, in whole pixels.
            double cellW = width * gui / COLUMNS;
            double cellH = height * gui / rows;
            // pixel is the size, in window pixels, of one of the icon's 16 texels. Example: a GUI
            // width of 960 at scale 2 gives cellW 240; with cellH 360, pixel = (int) (240*0.7/16)
            // = (int) 10.5 = 10, so icons are 160 pixels across.
            int pixel = Math.max(1, (int) (Math.min(cellW, cellH) * 0.7 / 16));
            JsonArray spots = new JsonArray();
            for (int i = 0; i < items.size(); i++) {
                // Top-left corner of the icon, rounded to a window pixel.
                long x = Math.round(cellW * (i % COLUMNS + 0.5) - 8 * pixel);
                long y = Math.round(cellH * (i / COLUMNS + 0.5) - 8 * pixel);
                var pose = graphics.pose();
                pose.pushMatrix();
                // The pose works in GUI units, so window-pixel values are divided by the GUI scale
                // here and in the scale below.
                pose.translate((float) (x / gui), (float) (y / gui));
                pose.scale((float) (pixel / gui), (float) (pixel / gui));
                graphics.item(new ItemStack(items.get(i)), 0, 0);
                pose.popMatrix();
                JsonArray spot = new JsonArray();
                spot.add(x);
                spot.add(y);
                spots.add(spot);
            }
            // Written once, on the twentieth frame.
            if (++frames == 20) {
                writeSpots(spots, pixel);
                com.renronix.allayfolks.AllayFolks.LOGGER.info("allayfolks preview: screen open");
            }
        }

        private static void writeSpots(JsonArray spots, int pixel) {
            JsonObject done = new JsonObject();
            // pixel is stored with the spots, so each icon's extent is 16*pixel window pixels from
            // its corner.
            done.addProperty("pixel", pixel);
            done.add("spots", spots);
            try {
                java.nio.file.Files.writeString(
                        net.minecraft.client.Minecraft.getInstance().gameDirectory.toPath()
                                .resolve("recipe_icon_spots.json"),
                        new com.google.gson.GsonBuilder().setPrettyPrinting().create().toJson(done),
                        java.nio.charset.StandardCharsets.UTF_8);
            } catch (IOException e) {
                com.renronix.allayfolks.AllayFolks.LOGGER.error("recipe icons: couldn't write the spots", e);
            }
        }

        @Override
        public boolean isPauseScreen() {
            // Returning false keeps a singleplayer world ticking while the sheet is open.
            return false;
        }
    }
}
