/*
 * Registers the mod's items through one NeoForge item register: block items that wrap blocks from
 * ModBlocks, standalone tools and containers, and one spawn egg per allay variant from
 * ModEntityTypes. Every factory and properties lambda runs later, when the item registry event
 * fires, which is why blocks and entity types are read with get() inside those lambdas rather than
 * at class load. An alias block maps two other ids onto the Allay Door, so lookups by those ids
 * resolve to the door.
 */
package com.renronix.allayfolks.registry;

import com.renronix.allayfolks.entity.AbstractModAllay;
import com.renronix.allayfolks.item.AllayBackpackItem;
import com.renronix.allayfolks.item.AllayChestItem;
import com.renronix.allayfolks.item.AllayCompassItem;
import com.renronix.allayfolks.item.AllayDoorItem;
import com.renronix.allayfolks.item.AllayJarItem;
import com.renronix.allayfolks.item.AllayLanternItem;
import com.renronix.allayfolks.item.CameraItem;
import com.renronix.allayfolks.item.EmptyAllayJarItem;
import com.renronix.allayfolks.item.ExplorerCompassItem;
import com.renronix.allayfolks.item.PanFluteItem;
import com.renronix.allayfolks.item.PhotoBookItem;
import com.renronix.allayfolks.item.PhotoItem;
import com.renronix.allayfolks.item.PocketMapItem;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

public class ModItems {
    /**
     * Field order matters: static fields initialise top to bottom, so ITEMS must come first and
     * the alias block below must come after ALLAY_DOOR, whose id it reads.
     */
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("allayfolks");

    // ========== BLOCK ITEMS ==========

    public static final DeferredItem<AllayDoorItem> ALLAY_DOOR = ITEMS.registerItem(
            "allay_door",
            props -> new AllayDoorItem(ModBlocks.ALLAY_DOOR.get(), props),
            props -> props.useBlockDescriptionPrefix());

    // Old item names resolve to the Allay Door.
    static {
        // addAlias makes a lookup of the old key return the entry registered under the door's id;
        // getId() works at once because the holder's id is set when it is created, before the item
        // itself exists.
        ITEMS.addAlias(LegacyNames.old("axolotl_barrel"), ALLAY_DOOR.getId());
        ITEMS.addAlias(LegacyNames.old("axolotl_allay_natural_hut"), ALLAY_DOOR.getId());
    }

    /**
     * useBlockDescriptionPrefix gives the item the block's translation key, so block and item show
     * one name; ModBlocks.ALLAY_CHEST must already be registered when this lambda runs.
     */
    public static final DeferredItem<AllayChestItem> ALLAY_CHEST = ITEMS.registerItem(
            "allay_chest",
            props -> new AllayChestItem(ModBlocks.ALLAY_CHEST.get(), props),
            props -> props.useBlockDescriptionPrefix());

    public static final DeferredItem<AllayLanternItem> ALLAY_LANTERN = ITEMS.registerItem(
            "allay_lantern",
            props -> new AllayLanternItem(ModBlocks.ALLAY_LANTERN.get(), props),
            props -> props.useBlockDescriptionPrefix());

    /**
     * Same block-item pattern, with stacks capped at 1.
     */
    public static final DeferredItem<CameraItem> CAMERA = ITEMS.registerItem(
            "camera",
            props -> new CameraItem(ModBlocks.CAMERA.get(), props),
            props -> props.useBlockDescriptionPrefix().stacksTo(1));

    /**
     * No properties function, so the item keeps default Properties and stacks to 64.
     */
    public static final DeferredItem<PhotoItem> PHOTO = ITEMS.registerItem("photo", PhotoItem::new);

    public static final DeferredItem<PhotoBookItem> PHOTO_BOOK = ITEMS.registerItem(
            "photo_book",
            PhotoBookItem::new,
            props -> props.stacksTo(1));

    /**
     * The item id is taken from the block holder, and the item is a plain BlockItem with default
     * properties.
     */
    public static final DeferredItem<BlockItem> BRAIDED_VINE = ITEMS.registerSimpleBlockItem(ModBlocks.BRAIDED_VINE);

    // ========== UTILITY ITEMS ==========

    public static final DeferredItem<AllayCompassItem> ALLAY_COMPASS = ITEMS.registerItem(
            "allay_compass", AllayCompassItem::new);

    public static final DeferredItem<ExplorerCompassItem> EXPLORER_COMPASS = ITEMS.registerItem(
            "explorer_compass", ExplorerCompassItem::new, p -> p.stacksTo(1));

    public static final DeferredItem<PanFluteItem> PAN_FLUTE = ITEMS.registerItem(
            "pan_flute", PanFluteItem::new, p -> p.stacksTo(1));

    public static final DeferredItem<AllayBackpackItem> ALLAY_BACKPACK = ITEMS.registerItem(
            "allay_backpack",
            AllayBackpackItem::new,
            props -> props.stacksTo(1)
                    // Starts with an empty container component and is
                    // equippable in the chest slot.
                    .component(net.minecraft.core.component.DataComponents.CONTAINER,
                            net.minecraft.world.item.component.ItemContainerContents.EMPTY)
                    .component(net.minecraft.core.component.DataComponents.EQUIPPABLE,
                            net.minecraft.world.item.equipment.Equippable.builder(
                                            net.minecraft.world.entity.EquipmentSlot.CHEST)
                                    .setEquipSound(net.minecraft.sounds.SoundEvents.ARMOR_EQUIP_LEATHER)
                                    .build()));

    public static final DeferredItem<PocketMapItem> POCKET_MAP = ITEMS.registerItem(
            "pocket_map", PocketMapItem::new, p -> p.stacksTo(1));

    /**
     * Typed as Item rather than EmptyAllayJarItem, so callers that need the subclass must cast;
     * unlike ALLAY_IN_A_JAR it stacks to 16.
     */
    public static final DeferredItem<Item> ALLAY_JAR = ITEMS.registerItem(
            "allay_jar", EmptyAllayJarItem::new, p -> p.stacksTo(16));

    /**
     * registerSimpleItem builds a plain Item with no subclass of its own, so the item adds no use
     * behaviour by itself.
     */
    public static final DeferredItem<Item> DEATH_SCYTHE = ITEMS.registerSimpleItem(
            "death_scythe", p -> p.stacksTo(1));

    public static final DeferredItem<Item> BUILDER_MALLET = ITEMS.registerSimpleItem(
            "builder_mallet", p -> p.stacksTo(1));

    /**
     * A separate id from ALLAY_JAR, limited to one per stack.
     */
    public static final DeferredItem<AllayJarItem> ALLAY_IN_A_JAR = ITEMS.registerItem(
            "allay_in_a_jar", AllayJarItem::new,
            props -> props.stacksTo(1));

    // ========== SPAWN EGGS ==========

    private static <T extends AbstractModAllay> DeferredItem<net.minecraft.world.item.SpawnEggItem> spawnEgg(
            String name, DeferredHolder<net.minecraft.world.entity.EntityType<?>, net.minecraft.world.entity.EntityType<T>> type) {
        // type.get() is called inside the properties lambda, so it runs only when the item is
        // built and needs the entity type registered by then; calling it directly in spawnEgg
        // would fail during class loading. The bound on T limits the helper to allay entity types.
        return ITEMS.registerItem(name,
                net.minecraft.world.item.SpawnEggItem::new,
                p -> p.spawnEgg(type.get()));
    }

    /**
     * Each egg is named after its variant with a _spawn_egg suffix and points at the matching
     * ModEntityTypes holder, so a new variant needs both an entity type and an entry here.
     */
    public static final DeferredItem<net.minecraft.world.item.SpawnEggItem> ALLAY_AXOLOTL_SPAWN_EGG =
            spawnEgg("allay_axolotl_spawn_egg", ModEntityTypes.ALLAY_AXOLOTL);

    public static final DeferredItem<net.minecraft.world.item.SpawnEggItem> ALLAY_BASIC_SPAWN_EGG =
            spawnEgg("allay_basic_spawn_egg", ModEntityTypes.ALLAY_BASIC);

    public static final DeferredItem<net.minecraft.world.item.SpawnEggItem> ALLAY_MUSHROOM_SPAWN_EGG =
            spawnEgg("allay_mushroom_spawn_egg", ModEntityTypes.ALLAY_MUSHROOM);

    public static final DeferredItem<net.minecraft.world.item.SpawnEggItem> ALLAY_SCULK_SPAWN_EGG =
            spawnEgg("allay_sculk_spawn_egg", ModEntityTypes.ALLAY_SCULK);

    public static final DeferredItem<net.minecraft.world.item.SpawnEggItem> ALLAY_SLIME_SPAWN_EGG =
            spawnEgg("allay_slime_spawn_egg", ModEntityTypes.ALLAY_SLIME);

    public static final DeferredItem<net.minecraft.world.item.SpawnEggItem> ALLAY_UNDEAD_SPAWN_EGG =
            spawnEgg("allay_undead_spawn_egg", ModEntityTypes.ALLAY_UNDEAD);

    public static final DeferredItem<net.minecraft.world.item.SpawnEggItem> ALLAY_BEE_SPAWN_EGG =
            spawnEgg("allay_bee_spawn_egg", ModEntityTypes.ALLAY_BEE);

    public static final DeferredItem<net.minecraft.world.item.SpawnEggItem> ALLAY_ENDER_SPAWN_EGG =
            spawnEgg("allay_ender_spawn_egg", ModEntityTypes.ALLAY_ENDER);

    public static final DeferredItem<net.minecraft.world.item.SpawnEggItem> ALLAY_BLAZE_SPAWN_EGG =
            spawnEgg("allay_blaze_spawn_egg", ModEntityTypes.ALLAY_BLAZE);

    public static final DeferredItem<net.minecraft.world.item.SpawnEggItem> ALLAY_GOLEM_SPAWN_EGG =
            spawnEgg("allay_golem_spawn_egg", ModEntityTypes.ALLAY_GOLEM);

    public static final DeferredItem<net.minecraft.world.item.SpawnEggItem> ALLAY_SPIRIT_SPAWN_EGG =
            spawnEgg("allay_spirit_spawn_egg", ModEntityTypes.ALLAY_SPIRIT);
}
