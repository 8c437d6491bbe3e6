/*
 * Picks out block items from other mods that glow or are named like lights, and checks them
 * against CarriedLights. survey keeps items whose lightOf is non-zero or whose id contains a word
 * from WORDS, then sorts them by isLight into two lists written to lights.txt.
 * carriersCarryModLights picks each namespace's first accepted light in registry order, gives each
 * one to its own player's pet allay, and checks the three lists by index until every allay passes.
 */
package com.renronix.allayfolks.gametest;

import com.renronix.allayfolks.entity.AbstractModAllay;
import com.renronix.allayfolks.entity.job.CarriedLights;
import com.renronix.allayfolks.entity.station.AllayStations;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Every block item in the mods folder that gives light or is named like a
 * light, asked whether {@link CarriedLights} treats it as a carried light.
 * The report goes to {@code lights.txt}: --tests ModLightSweep, then read the
 * file. {@link #carriersCarryModLights(GameTestHelper)} takes the first light
 * of each mod and checks that it is held, gives light and is carried along
 * with its owner.
 */
public class ModLightSweep {

    private static final String PLATFORM = "platform";

    /** The words in an id that call out a light by name. */
    private static final String[] WORDS = {"torch", "lantern", "lamp", "candle", "sconce", "light", "glow"};

    @GameTest(template = PLATFORM, timeoutTicks = 400, batch = "survey")
    public static void survey(GameTestHelper helper) {
        List<String> taken = new ArrayList<>();
        List<String> left = new ArrayList<>();
        for (Item item : BuiltInRegistries.ITEM) {
            String id = BuiltInRegistries.ITEM.getKey(item).toString();
            // Vanilla items and this mod's own items are left out of the report.
            if (id.startsWith("allayfolks:") || id.startsWith("minecraft:")) continue;
            if (!(item instanceof BlockItem block)) continue;
            ItemStack stack = new ItemStack(item);
            int light = CarriedLights.lightOf(stack);
            boolean lights = light != 0;
            // Once any word matches, |= keeps the flag true.
            for (String word : WORDS) lights |= id.contains(word);
            if (!lights) continue;
            String line;
            boolean isLight;
            try {
                isLight = CarriedLights.isLight(stack);
                line = id + " [light " + light + ", " + block.getBlock().getClass().getSimpleName()
                        + (AllayStations.isStation(stack) ? ", station" : "") + "]";
            } catch (Throwable e) {
                isLight = false;
                line = id + " CRASHED " + e;
            }
            (isLight ? taken : left).add(line);
        }
        List<String> all = new ArrayList<>();
        all.add("== LIGHTS TO IT (" + taken.size() + ")");
        all.addAll(taken);
        all.add("");
        all.add("== LEFT (glowing or called lights, not carried as lights: " + left.size() + ")");
        all.addAll(left);
        try {
            Files.write(Path.of("lights.txt"), all);
        } catch (IOException e) {
            helper.fail("couldn't write the report: " + e);
        }
        helper.succeed();
    }

    @GameTest(template = PLATFORM, timeoutTicks = 400, batch = "carry")
    public static void carriersCarryModLights(GameTestHelper helper) {
        // One real mod light per namespace, every mod's first, and they are
        // carried: held, lit, walked with.
        Map<String, Item> firsts = new LinkedHashMap<>();
        for (Item item : BuiltInRegistries.ITEM) {
            String ns = BuiltInRegistries.ITEM.getKey(item).getNamespace();
            // After a namespace has its first light, its later items are skipped.
            if (ns.equals("minecraft") || ns.equals("allayfolks") || firsts.containsKey(ns)) continue;
            if (CarriedLights.isLight(new ItemStack(item))) firsts.put(ns, item);
        }
        if (firsts.isEmpty()) {
            helper.fail("no mod lights in the mods folder");
            return;
        }
        AllayGameTests.setDay(helper);
        List<AbstractModAllay> allays = new ArrayList<>();
        List<ServerPlayer> owners = new ArrayList<>();
        List<Item> items = new ArrayList<>(firsts.values());
        for (Item item : items) {
            // Each allay gets its own player, so isWithPlayer can be checked pair by pair at the
            // same index.
            ServerPlayer owner = AllayGameTests.player(helper);
            AbstractModAllay allay = AllayGameTests.pet(helper, owner, true);
            AllayGameTests.carry(owner, allay, new ItemStack(item));
            owners.add(owner);
            allays.add(allay);
        }
        helper.succeedWhen(() -> {
            // items, allays and owners were filled in the same order, so index i refers to one
            // item, its allay and its owner.
            for (int i = 0; i < items.size(); i++) {
                String id = BuiltInRegistries.ITEM.getKey(items.get(i)).toString();
                AbstractModAllay allay = allays.get(i);
                helper.assertTrue(AllayGameTests.held(allay).is(items.get(i)),
                        "it didn't take " + id);
                helper.assertTrue(allay.heldLightLevel() >= 10,
                        id + " gives no light: " + allay.heldLightLevel());
                helper.assertTrue(allay.isWithPlayer(owners.get(i)),
                        "carrying " + id + ", it isn't with its owner");
            }
            // This line is reached only on an attempt where every assertion passed.
            System.out.println("allayfolks lights: carried " + items.size() + ": " + firsts);
        });
    }
}
