package com.renronix.allayfolks.compat;

import com.renronix.allayfolks.AllayFolks;
import com.renronix.allayfolks.entity.job.ChefOrders;
import com.renronix.jordyscookbook.api.CookbookApi;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

/**
 * The chef's own Cookbook: plan servings here, and the orders go to this chef.
 */
public final class CookbookChefBook implements CookbookApi.Kitchen {
    /** How often to ask the server about the chef's kitchen again. */
    private static final int ASK_EVERY_TICKS = 20;

    /**
     * The chef's entity id on this client. Every packet names the chef by it.
     */
    private final int chef;
    private final Component name;
    private int ticks;
    /** The servings planned for each recipe, not yet ordered in. */
    private final Map<Identifier, Integer> picked = new LinkedHashMap<>();

    /**
     * Private, so only openOn makes one. That is why book() finding this type means a chef's
     * Cookbook is open.
     */
    private CookbookChefBook(int chef, Component name) {
        this.chef = chef;
        this.name = name;
    }

    /**
     * Open a chef's Cookbook.
     *
     * @return whether the Cookbook was new enough to be opened on a chef
     */
    public static boolean open(int chef) {
        // A Cookbook without the chef API fails here with a LinkageError. The error is reported as
        // false rather than thrown.
        try {
            CookbookChefBook.openOn(chef);
            return true;
        } catch (LinkageError cookbook) {
            // A Cookbook that is too old for CookbookApi.Kitchen. Say so rather than just
            // doing nothing.
            AllayFolks.LOGGER.warn("Jordy's Cookbook is too old to open on a chef (needs 2.0.4)");
            return false;
        }
    }

    /** Ask the server about the chef's kitchen, and open the Cookbook on it. */
    private static void openOn(int chef) {
        // With no level, or an entity this client doesn't know yet, the title gets an empty name
        // instead of failing.
        Entity entity = Minecraft.getInstance().level == null ? null : Minecraft.getInstance().level.getEntity(chef);
        Component name = Component.translatable("screen.allayfolks.chef.kitchen",
                entity == null ? "" : entity.getDisplayName());
        // Ask at once, rather than waiting for the first tick.
        ClientPacketDistributor.sendToServer(new ChefOrders.Query(chef));
        CookbookApi.openKitchen(new CookbookChefBook(chef, name));
    }

    /** This chef's Cookbook, or null when the open Cookbook isn't a chef's. */
    @Nullable
    static CookbookChefBook book() {
        return CookbookApi.kitchen() instanceof CookbookChefBook book ? book : null;
    }

    /** What {@code recipe} is planned for, in servings. */
    int picked(Identifier recipe) {
        // A recipe never picked, or taken back to zero, reads as 0.
        return picked.getOrDefault(recipe, 0);
    }

    /** Everything planned, in servings. */
    int pickedTotal() {
        return picked.values().stream().mapToInt(Integer::intValue).sum();
    }

    /** Plan {@code by} more servings of {@code recipe}, kept between none and the most known for it. */
    void pick(Identifier recipe, int by) {
        // With 3 planned and a most of 5, by 4 gives min(7, 5) = 5. By -10 gives 0 and drops the
        // recipe. The map therefore holds only positive counts.
        int chosen = Math.max(0, Math.min(picked(recipe) + by, ChefOrders.known().most(recipe)));
        if (chosen > 0) {
            picked.put(recipe, chosen);
        } else {
            picked.remove(recipe);
        }
    }

    /** Order the plan in, to this chef, and clear it. */
    void cook() {
        List<ChefOrders.Order> orders = new ArrayList<>();
        picked.forEach((recipe, servings) -> orders.add(new ChefOrders.Order(recipe, servings)));
        // The orders list already holds every entry, so clearing here empties the plan without
        // losing what is sent.
        picked.clear();
        ClientPacketDistributor.sendToServer(new ChefOrders.Cook(chef, orders));
        // And ask again at once, rather than waiting for the next tick's question.
        ClientPacketDistributor.sendToServer(new ChefOrders.Query(chef));
    }

    /** Take this chef's orders back. */
    void stop() {
        ClientPacketDistributor.sendToServer(new ChefOrders.Stop(chef));
        // Each stop is followed by a question, so the display catches up without waiting for the
        // next tick.
        ClientPacketDistributor.sendToServer(new ChefOrders.Query(chef));
    }

    @Override
    public Component name() {
        return name;
    }

    @Override
    public int count(Item item) {
        return ChefOrders.known().stock().getOrDefault(item, 0);
    }

    @Override
    public boolean canMake(ItemStack dish) {
        return ChefOrders.known().dishes().contains(dish.getItem());
    }

    @Override
    public int version() {
        // Counts the server's answers, so each new one reads as a change.
        return ChefOrders.answers();
    }

    @Override
    public void tick() {
        // With 20, the server is asked once every 20 ticks after opening. The counter restarts at
        // 0 after each ask.
        if (++ticks >= ASK_EVERY_TICKS) {
            ticks = 0;
            ClientPacketDistributor.sendToServer(new ChefOrders.Query(chef));
        }
    }
}
