/*
 * Registers every block of the mod in the allayfolks namespace, each with a constructor reference
 * and a lazily built Properties supplier. Several light levels are read from a block state
 * property that the block class itself must declare, so the property and this registration have to
 * change together. After the fields are set up, the static block maps two retired ids from the old
 * namespace onto the door, so worlds saved with those ids load the current block.
 */
package com.renronix.allayfolks.registry;

import com.renronix.allayfolks.block.AllayChestBlock;
import com.renronix.allayfolks.block.AllayDoorBlock;
import com.renronix.allayfolks.block.AllayJarBlock;
import com.renronix.allayfolks.block.AllayLanternBlock;
import com.renronix.allayfolks.block.BackpackBlock;
import com.renronix.allayfolks.block.BraidedVineBlock;
import com.renronix.allayfolks.block.BuilderCrateBlock;
import com.renronix.allayfolks.block.BuilderToolboxBlock;
import com.renronix.allayfolks.block.CameraBlock;
import com.renronix.allayfolks.block.CloudBlock;
import com.renronix.allayfolks.block.FairyMushroomBlock;
import com.renronix.allayfolks.block.LavaCrustBlock;

import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredRegister;

public class ModBlocks {
    /**
     * The Blocks flavour of DeferredRegister; registerBlock on it returns DeferredBlock holders,
     * which can also be turned into item stacks and items.
     */
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("allayfolks");

    /**
     * The light function reads AllayDoorBlock.LIGHT from each state, so that property must be part
     * of the block's state definition, or getValue throws as soon as a state's light is queried;
     * the state's value is used directly as the light level.
     */
    public static final DeferredBlock<AllayDoorBlock> ALLAY_DOOR = BLOCKS.registerBlock("allay_door",
            AllayDoorBlock::new,
            () -> BlockBehaviour.Properties.of()
                    .mapColor(MapColor.WOOD)
                    .lightLevel(state -> state.getValue(AllayDoorBlock.LIGHT))
                    .strength(1.0F)
                    .sound(SoundType.WOOD)
                    .noOcclusion()
                    .ignitedByLava()
                    .pushReaction(PushReaction.POPPED)); // breaks instantly on piston contact

    /**
     * Built like the door but through AllayLanternBlock.LIGHT, with the same breaking strength,
     * wood sound and popping behaviour when a piston pushes it.
     */
    public static final DeferredBlock<AllayLanternBlock> ALLAY_LANTERN = BLOCKS.registerBlock("allay_lantern",
            AllayLanternBlock::new,
            () -> BlockBehaviour.Properties.of()
                    .mapColor(MapColor.WOOD)
                    .lightLevel(state -> state.getValue(AllayLanternBlock.LIGHT))
                    .strength(1.0F)
                    .sound(SoundType.WOOD)
                    .noOcclusion()
                    .ignitedByLava()
                    .pushReaction(PushReaction.POPPED));

    /**
     * The only plant-coloured, weak block here (0.2 strength) and it has no light function, so it
     * always emits zero light.
     */
    public static final DeferredBlock<BraidedVineBlock> BRAIDED_VINE = BLOCKS.registerBlock("braided_vine",
            BraidedVineBlock::new,
            () -> BlockBehaviour.Properties.of()
                    .mapColor(MapColor.PLANT)
                    .strength(0.2F)
                    .sound(SoundType.CAVE_VINES)
                    .noOcclusion()
                    .ignitedByLava()
                    .pushReaction(PushReaction.POPPED));

    /**
     * Sets no pushReaction, so pistons treat it with the default behaviour instead of popping it,
     * unlike the door and lantern; it is also the hardest block here at 2.5.
     */
    public static final DeferredBlock<AllayChestBlock> ALLAY_CHEST = BLOCKS.registerBlock("allay_chest",
            AllayChestBlock::new,
            () -> BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_GREEN)
                    .lightLevel(state -> state.getValue(AllayChestBlock.LIGHT))
                    .strength(2.5F)
                    .sound(SoundType.WOOD)
                    .noOcclusion()
                    .ignitedByLava());

    /**
     * noLootTable means breaking the crate produces no loot table drops; whatever it leaves behind
     * has to come from the block's own code.
     */
    public static final DeferredBlock<BuilderCrateBlock> BUILDER_CRATE = BLOCKS.registerBlock("builder_crate",
            BuilderCrateBlock::new,
            () -> BlockBehaviour.Properties.of()
                    .mapColor(MapColor.WOOD)
                    .strength(2.0F)
                    .sound(SoundType.WOOD)
                    .noOcclusion()
                    .noLootTable());

    /**
     * Combines noLootTable with popping on piston contact, so neither mining it nor pushing it
     * yields loot-table drops.
     */
    public static final DeferredBlock<BackpackBlock> BACKPACK = BLOCKS.registerBlock("backpack",
            BackpackBlock::new,
            () -> BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_BROWN)
                    .strength(0.8F)
                    .sound(SoundType.WOOL)
                    .noOcclusion()
                    .noLootTable()
                    .pushReaction(PushReaction.POPPED)); // breaks instantly on piston contact

    public static final DeferredBlock<CameraBlock> CAMERA = BLOCKS.registerBlock("camera",
            CameraBlock::new,
            () -> BlockBehaviour.Properties.of()
                    .mapColor(MapColor.WOOD)
                    .strength(1.0F)
                    .sound(SoundType.WOOD)
                    .noOcclusion()
                    .pushReaction(PushReaction.POPPED)); // breaks instantly on piston contact

    public static final DeferredBlock<BuilderToolboxBlock> BUILDER_TOOLBOX = BLOCKS.registerBlock("builder_toolbox",
            BuilderToolboxBlock::new,
            () -> BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_RED)
                    .strength(1.5F)
                    .sound(SoundType.METAL)
                    .noOcclusion()
                    .noLootTable());

    /**
     * The registered id is allay_jar_block, not allay_jar; MapColor.NONE keeps the jar from
     * showing on maps.
     */
    public static final DeferredBlock<AllayJarBlock> ALLAY_JAR = BLOCKS.registerBlock("allay_jar_block",
            AllayJarBlock::new,
            () -> BlockBehaviour.Properties.of()
                    .mapColor(MapColor.NONE)
                    .strength(0.3F)
                    .sound(SoundType.GLASS)
                    .noOcclusion()
                    .pushReaction(PushReaction.POPPED)); // breaks instantly on piston contact

    /**
     * Friction 0.95 is well above the usual block default of 0.6, so entities keep sliding; the
     * four false predicates stop mob spawning on it, stop it conducting redstone, stop it
     * suffocating anything inside it and stop it blocking the view.
     */
    public static final DeferredBlock<CloudBlock> CLOUD = BLOCKS.registerBlock("cloud",
            CloudBlock::new,
            () -> BlockBehaviour.Properties.of()
                    .mapColor(MapColor.SNOW)
                    .instabreak()
                    .sound(SoundType.WOOL)
                    .friction(0.95F) // slippery
                    .noOcclusion()
                    .noLootTable() // nothing drops
                    .isValidSpawn((state, level, pos, type) -> false)
                    .isRedstoneConductor((state, level, pos) -> false)
                    .isSuffocating((state, level, pos) -> false)
                    .isViewBlocking((state, level, pos, cullingBox) -> false)
                    .pushReaction(PushReaction.POPPED)); // breaks instantly on piston contact

    /**
     * Light is 3 plus twice GROWTH: GROWTH 0 gives 3 and GROWTH 2 gives 7; because light levels
     * stop at 15, GROWTH must not go above 6.
     */
    public static final DeferredBlock<FairyMushroomBlock> FAIRY_MUSHROOM = BLOCKS.registerBlock("fairy_mushroom",
            FairyMushroomBlock::new,
            () -> BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_RED)
                    .instabreak()
                    .noCollision()
                    .sound(SoundType.GRASS)
                    .lightLevel(state -> 3 + state.getValue(FairyMushroomBlock.GROWTH) * 2)
                    .noLootTable()
                    .pushReaction(PushReaction.POPPED)); // breaks instantly on piston contact

    /**
     * Light is 3 plus three times AGE, so AGE 0 gives 3 and AGE 4 gives 15, which means AGE must
     * top out at 4; IMMOVEABLE keeps pistons from moving it at all.
     */
    public static final DeferredBlock<LavaCrustBlock> LAVA_CRUST = BLOCKS.registerBlock("lava_crust",
            LavaCrustBlock::new,
            () -> BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_BLACK)
                    .strength(0.5F)
                    .sound(SoundType.BASALT)
                    .lightLevel(state -> 3 + state.getValue(LavaCrustBlock.AGE) * 3) // dim → bright
                    .noLootTable()
                    .isValidSpawn((state, level, pos, type) -> false)
                    .pushReaction(PushReaction.IMMOVEABLE));

    static {
        // Old ids (betterallays:axolotl_barrel / axolotl_allay_natural_hut) →
        // allayfolks:allay_door.
        BLOCKS.addAlias(LegacyNames.old("axolotl_barrel"), ALLAY_DOOR.getId());
        // Static initialisers run in textual order, so ALLAY_DOOR already exists when this runs;
        // these aliases cover the block registry only, so no item or block entity ids are remapped
        // here.
        BLOCKS.addAlias(LegacyNames.old("axolotl_allay_natural_hut"), ALLAY_DOOR.getId());
    }
}
