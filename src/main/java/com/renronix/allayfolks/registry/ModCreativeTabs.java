/*
 * Registers the mod's creative tab, placed after the spawn egg tab. Its icon is a jar filled with
 * a basic allay outfitted as a farmer. The tab lists every item from ModItems.ITEMS in
 * registration order, except three entries that are left out.
 */
package com.renronix.allayfolks.registry;

import com.renronix.allayfolks.item.AllayJarItem;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public class ModCreativeTabs {
    public static final DeferredRegister<CreativeModeTab> TABS =
            DeferredRegister.create(Registries.CREATIVE_MODE_TAB, "allayfolks");

    /**
     * The title key itemGroup.allayfolks must exist in the language files, or the raw key is shown
     * as the tab name.
     */
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> ALLAY_FOLKS = TABS.register("allayfolks",
            () -> CreativeModeTab.builder()
                    .title(Component.translatable("itemGroup.allayfolks"))
                    // Allay in a Jar — shows the basic allay farmer
                    .icon(() -> {
                        // The tag stands for the stored entity: its id field selects the entity
                        // type, and the remaining fields are that entity's saved data passed to
                        // AllayJarItem.filledWith.
                        CompoundTag tag = new CompoundTag();
                        tag.putString("id", ModEntityTypes.ALLAY_BASIC.getId().toString());
                        tag.putInt("Outfit", 1);
                        tag.putString("ChosenJob", "farmer");
                        CompoundTag hoe = new CompoundTag();
                        hoe.putString("id", "minecraft:iron_hoe");
                        hoe.putInt("count", 1);
                        ListTag handItems = new ListTag();
                        handItems.add(hoe);
                        // HandItems holds the main hand first and the off hand second, so the
                        // empty compound keeps the off hand blank while the hoe stays in the main
                        // hand.
                        handItems.add(new CompoundTag()); // empty offhand
                        tag.put("HandItems", handItems);
                        return AllayJarItem.filledWith(tag);
                    })
                    .withTabsBefore(CreativeModeTabs.SPAWN_EGGS)
                    .displayItems((parameters, output) -> ModItems.ITEMS.getEntries().forEach(entry -> {
                        // These comparisons use ==, which works because ModItems hands out the
                        // same holder instances that getEntries returns.
                        if (entry == ModItems.DEATH_SCYTHE)
                            return;
                        if (entry == ModItems.ALLAY_IN_A_JAR)
                            return;
                        if (entry == ModItems.BUILDER_MALLET)
                            return;
                        output.accept(entry.get());
                    }))
                    .build()
    );
}
