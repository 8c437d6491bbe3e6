package com.renronix.allayfolks.dev;

import com.renronix.allayfolks.AllayFolks;
import com.renronix.allayfolks.block.AllayDoorBlock;
import com.renronix.allayfolks.entity.AbstractModAllay;
import com.renronix.allayfolks.entity.EntityNbt;
import com.renronix.allayfolks.registry.ModBlocks;
import com.renronix.allayfolks.registry.ModEntityTypes;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

import javax.annotation.Nullable;

import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.targeting.TargetingConditions;
import net.minecraft.world.entity.animal.sheep.Sheep;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.block.AttachedStemBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CaveVines;
import net.minecraft.world.level.block.CocoaBlock;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.FarmlandBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.GrowingPlantHeadBlock;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.SweetBerryBushBlock;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.entity.SignTextSlot;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * Development only: {@code /allayfolks playground} builds a row of test yards, one for each
 * allay job, each with an allay of that job, its tool and something to work on, so the jobs
 * can be watched. The command is not registered in production.
 */
public final class JobPlayground {

    /** The height the test yards are built at. */
    private static final int Y = 200;

    /** Half-width of each test yard. */
    private static final int YARD = 14;

    /** Spacing between the yards. */
    private static final int APART = 80;

    /** Set once the playground has been built. */
    public static volatile boolean justBuilt;

    @SubscribeEvent
    public void onRegisterCommands(RegisterCommandsEvent event) {
        if (FMLEnvironment.isProduction())
            return;
        event.getDispatcher().register(Commands.literal("allayfolks")
                .then(Commands.literal("playground")
                        .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                        .executes(context -> {
                            // getPlayerOrException fails the command when it is not run by a
                            // player.
                            build(context.getSource().getPlayerOrException());
                            return 1;
                        })));
    }

    /**
     * One yard of the tour: its work, what to build in it, the tool owned to do it, and its
     * half-width.
     */
    record Yard(String job, String name, EntityType<? extends AbstractModAllay> type,
                Item tool, BiConsumer<ServerLevel, BlockPos> build, int half) {
        Yard(String job, String name, EntityType<? extends AbstractModAllay> type,
             Item tool, BiConsumer<ServerLevel, BlockPos> build) {
            // Yards that give no half-width of their own use YARD.
            this(job, name, type, tool, build, YARD);
        }
    }

    /** Builds every yard in a row east of the player. */
    public static void build(ServerPlayer player) {
        ServerLevel level = player.level();
        BlockPos origin = new BlockPos(player.getBlockX(), Y, player.getBlockZ());

        // The order fixes each yard's place on the road: buildAtModCrops and startCropCheck take
        // index 7 as the mod crops yard.
        List<Yard> yards = List.of(
                new Yard("miner", "Miner", ModEntityTypes.ALLAY_SCULK.get(),
                        Items.IRON_PICKAXE, JobPlayground::ores),
                new Yard("lumberjack", "Lumberjack", ModEntityTypes.ALLAY_BASIC.get(),
                        Items.IRON_AXE, JobPlayground::trees),
                new Yard("farmer", "Farmer", ModEntityTypes.ALLAY_MUSHROOM.get(),
                        Items.IRON_HOE, JobPlayground::crops),
                new Yard("shepherd", "Shepherd", ModEntityTypes.ALLAY_SLIME.get(),
                        Items.SHEARS, JobPlayground::sheep),
                new Yard("rancher", "Rancher", ModEntityTypes.ALLAY_AXOLOTL.get(),
                        Items.LEAD, JobPlayground::ranch),
                new Yard("fisher", "Fisher", ModEntityTypes.ALLAY_UNDEAD.get(),
                        Items.FISHING_ROD, JobPlayground::pond),
                new Yard("farmer", "Farm scenes", ModEntityTypes.ALLAY_BASIC.get(),
                        Items.IRON_HOE, JobPlayground::sceneCrops),
                new Yard("farmer", "Mod crops", ModEntityTypes.ALLAY_BASIC.get(),
                        Items.IRON_HOE, JobPlayground::modCrops, CROP_YARD),
                new Yard("beekeeper", "Beekeeper",
                        ModEntityTypes.ALLAY_BEE.get(), Items.GLASS_BOTTLE, JobPlayground::hives),
                new Yard("gardener", "Gardener", ModEntityTypes.ALLAY_MUSHROOM.get(),
                        Items.BUCKET, JobPlayground::garden),
                new Yard("smelter", "Smelter", ModEntityTypes.ALLAY_BLAZE.get(),
                        Items.FLINT_AND_STEEL, JobPlayground::furnaces),
                new Yard("repairer", "Repairer", ModEntityTypes.ALLAY_GOLEM.get(),
                        Items.AIR, JobPlayground::anvils),
                new Yard("carrier", "Carrier", ModEntityTypes.ALLAY_ENDER.get(),
                        Items.AIR, JobPlayground::lights),
                new Yard("porter", "Porter", ModEntityTypes.ALLAY_SLIME.get(),
                        Items.BARREL, JobPlayground::storageItems),
                new Yard("collector", "Storekeeper", ModEntityTypes.ALLAY_SCULK.get(),
                        Items.AIR, JobPlayground::storage)
        );

        // Clear the stage first - a rebuild over a half-dead yard leaves ghosts of the last try.
        AABB all = AABB.encapsulatingFullBlocks(origin.offset(-YARD - 2, -2, -YARD - 12),
                origin.offset(APART * (yards.size() - 1) + CROP_YARD + 2, 20, YARD + 12));
        // Players stay; every other entity in the box, grown by one block, is removed before the
        // blocks are cleared.
        for (Entity old : level.getEntitiesOfClass(Entity.class, all.inflate(1),
                e -> !(e instanceof ServerPlayer)))
            old.discard();
        // With 15 yards the box runs along x from -16 to 80 × 14 + 24 + 2 = 1146. The far end uses
        // CROP_YARD, the widest half-width, and z from -26 to 26 covers that yard's ±24. Blocks
        // are set with UPDATE_CLIENTS only, so neighbours are not notified.
        for (BlockPos at : BlockPos.betweenClosed(origin.offset(-YARD - 2, -2, -YARD - 12),
                origin.offset(APART * (yards.size() - 1) + CROP_YARD + 2, 16, YARD + 12))) {
            if (level.getBlockEntity(at) instanceof Container box) box.clearContent();
            level.setBlock(at, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
        }

        // A stone brick road joining the yards.
        for (int x = 0; x <= APART * (yards.size() - 1); x++)
            for (int z = -1; z <= 1; z++)
                set(level, origin.offset(x, 0, z), Blocks.STONE_BRICKS);

        // Yard i is centred APART × i east of the origin. The mod crops yard sits at 560 and spans
        // 536 to 584, clear of its neighbours, which end at 494 and start at 626.
        for (int i = 0; i < yards.size(); i++) {
            AbstractModAllay allay = yard(level, player, origin.offset(APART * i, 0, 0),
                    yards.get(i));
            // The fisher gets a rod with Lure III.
            if (allay != null && yards.get(i).tool() == Items.FISHING_ROD) {
                // Every yard whose tool is a fishing rod gets this Lure III rod in place of the
                // plain one yard() gave the allay; its chest keeps the plain rod.
                ItemStack rod = new ItemStack(Items.FISHING_ROD);
                Registry<Enchantment> enchantments = level.registryAccess()
                        .lookupOrThrow(Registries.ENCHANTMENT);
                rod.enchant(enchantments.getOrThrow(Enchantments.LURE), 3);
                allay.setWorkTool(rod);
            }
        }

        // Daytime and clear, and the player on the road at the first yard.
        com.renronix.allayfolks.AllayTime.setDayTime(level, 1000);
        // Clear for 120,000 ticks, with no rain time set, and neither rain nor thunder now.
        level.getServer().setWeatherParameters(120_000, 0, false, false);
        // Yaw -90 faces east, down the row of yards, and pitch 10 looks slightly down.
        player.connection.teleport(origin.getX() + 0.5, Y + 1, origin.getZ() + 0.5, -90, 10);
        player.sendSystemMessage(Component.literal("Job playground: miner, lumberjack, farmer," +
                " shepherd, rancher, fisher, the farm scenes (melon, berries, cocoa, glow berries)," +
                " a farmer of other mods' crops, then beekeeper, gardener, smelter, repairer, carrier," +
                " porter and storekeeper with the mods' hives, furnaces, anvils, lights and storage," +
                " each in its yard, " + APART + " blocks apart along the path east" +
                " (/allayfolks playground builds it again)."));
        AllayFolks.LOGGER.info("allayfolks playground: built at {}", origin);
        // Set only once the whole build has finished.
        justBuilt = true;
    }

    /** A farmer alone in its yard at the player's position, with a field of ripe crops. */
    public static @Nullable AbstractModAllay buildFarmer(ServerPlayer player) {
        ServerLevel level = player.level();
        BlockPos centre = new BlockPos(player.getBlockX(), Y, player.getBlockZ());
        // Clearing ±16 covers the fence at ±14 with a block to spare. Only blocks are cleared
        // here.
        for (BlockPos at : BlockPos.betweenClosed(centre.offset(-16, -2, -16),
                centre.offset(16, 16, 16)))
            level.setBlock(at, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
        AbstractModAllay allay = yard(level, player, centre,
                new Yard("farmer", "Farmer", ModEntityTypes.ALLAY_BASIC.get(),
                        Items.IRON_HOE, JobPlayground::crops));
        com.renronix.allayfolks.AllayTime.setDayTime(level, 6000);
        level.getServer().setWeatherParameters(120_000, 0, false, false);
        return allay;
    }

    /**
     * A small field for the farm-scene test: a melon and a pumpkin, a row of berry bushes,
     * three cocoa pods on jungle logs and a ledge of cave vines.
     *
     * @return the farmer, owned by the player
     */
    public static @Nullable AbstractModAllay buildFarmScenes(ServerPlayer player) {
        return buildFarmScenes(player, false);
    }

    /**
     * The same little farm, or with {@code mega} set a bed of Legendary Farming's mega crops
     * in its place.
     *
     * @return the farmer, or {@code null} if {@code mega} is set and that mod is not loaded
     */
    public static @Nullable AbstractModAllay buildFarmScenes(ServerPlayer player, boolean mega) {
        // Returns before touching the world when that mod is not loaded.
        if (mega && !ModList.get().isLoaded("legendary_farming")) return null;
        ServerLevel level = player.level();
        BlockPos centre = new BlockPos(player.getBlockX(), Y, player.getBlockZ());
        for (BlockPos at : BlockPos.betweenClosed(centre.offset(-16, -2, -16),
                centre.offset(16, 16, 16)))
            level.setBlock(at, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
        // Out with any entities left from the last build.
        for (Entity old : level.getEntitiesOfClass(Entity.class,
                AABB.encapsulatingFullBlocks(centre.offset(-22, -8, -22),
                        centre.offset(22, 20, 22)),
                e -> !(e instanceof ServerPlayer)))
            old.discard();
        AbstractModAllay allay = yard(level, player, centre,
                new Yard("farmer", "Farmer", ModEntityTypes.ALLAY_BASIC.get(),
                        Items.IRON_HOE, mega ? JobPlayground::megaCrops : JobPlayground::sceneCrops));
        com.renronix.allayfolks.AllayTime.setDayTime(level, 6000);
        level.getServer().setWeatherParameters(120_000, 0, false, false);
        return allay;
    }

    /** Legendary Farming's mega crop blocks. */
    private static final String[] MEGA_CROPS = {
            "mega_carrot_block", "mega_potato_block", "mega_beetroot_block",
            "mega_cabbage_block", "mega_onion_block", "mega_tomato_block"};

    /** A bed of Legendary Farming's mega crops, each on wet farmland beside water. */
    private static void megaCrops(ServerLevel level, BlockPos centre) {
        for (int i = 0; i < MEGA_CROPS.length; i++) {
            // i % 3 * 6 and i / 3 * 6 give two rows of three: x -8, -2 and 4, at z 3 and z 9.
            BlockPos soil = centre.offset(-8 + i % 3 * 6, 0, 3 + i / 3 * 6);
            // Moisture 7 is wet farmland; the water to the west of each keeps it wet.
            level.setBlock(soil, Blocks.FARMLAND.defaultBlockState()
                    .setValue(FarmlandBlock.MOISTURE, 7), Block.UPDATE_CLIENTS);
            set(level, soil.west(), Blocks.WATER);
            Block crop = BuiltInRegistries.BLOCK.getValue(Identifier.fromNamespaceAndPath(
                    "legendary_farming", MEGA_CROPS[i]));
            level.setBlock(soil.above(), crop.defaultBlockState(), Block.UPDATE_CLIENTS);
            // The onion also gets its sprout on top.
            if (MEGA_CROPS[i].startsWith("mega_onion")) {
                Block sprout = BuiltInRegistries.BLOCK.getValue(Identifier.fromNamespaceAndPath(
                        "legendary_farming", "mega_onion_sprout"));
                level.setBlock(soil.above(2), sprout.defaultBlockState(), Block.UPDATE_CLIENTS);
            }
        }
    }

    private static void sceneCrops(ServerLevel level, BlockPos centre) {
        // Two farmland plots with the fruit beside each stem, and water next to each.
        for (int i = 0; i < 2; i++) {
            // Plots at x -6 and -2, both on z 4.
            BlockPos soil = centre.offset(-6 + i * 4, 0, 4);
            level.setBlock(soil, Blocks.FARMLAND.defaultBlockState()
                    .setValue(FarmlandBlock.MOISTURE, 7), Block.UPDATE_CLIENTS);
            Block fruit = i == 0 ? Blocks.MELON : Blocks.PUMPKIN;
            Block stem = i == 0 ? Blocks.ATTACHED_MELON_STEM : Blocks.ATTACHED_PUMPKIN_STEM;
            // An attached stem faces its fruit, so FACING EAST matches the fruit set east of it.
            level.setBlock(soil.above(), stem.defaultBlockState()
                    .setValue(AttachedStemBlock.FACING, Direction.EAST), Block.UPDATE_CLIENTS);
            set(level, soil.above().east(), fruit);
            set(level, soil.west(), Blocks.WATER);
        }
        // Three ripe berry bushes.
        for (int i = 0; i < 3; i++)
            level.setBlock(centre.offset(3 + i * 3, 1, 4),
                    Blocks.SWEET_BERRY_BUSH.defaultBlockState()
                            .setValue(SweetBerryBushBlock.AGE, 3),
                    Block.UPDATE_CLIENTS);

        // Three jungle trunks, each with a grown cocoa pod on its north side.
        for (int i = 0; i < 3; i++) {
            BlockPos log = centre.offset(-6 + i * 4, 1, 9);
            set(level, log, Blocks.JUNGLE_LOG);
            set(level, log.above(), Blocks.JUNGLE_LOG);
            // Cocoa faces the log it hangs on. Placed north of the upper log, it faces south; age
            // 2 is the top of its range.
            level.setBlock(log.above().north(), Blocks.COCOA.defaultBlockState()
                            .setValue(CocoaBlock.AGE, 2).setValue(CocoaBlock.FACING, Direction.SOUTH),
                    Block.UPDATE_CLIENTS);
        }

        // A ledge with cave vines of three lengths hanging off it, berries on each tip.
        for (int x = 3; x <= 10; x++)
            for (int z = 8; z <= 11; z++)
                set(level, centre.offset(x, 5, z), Blocks.STONE);
        // Vines of one, two and three blocks at x 4, 7 and 10 hang from y 4, under the stone ledge
        // at y 5.
        for (int i = 0; i < 3; i++) {
            int length = i + 1;
            BlockPos top = centre.offset(4 + i * 3, 4, 9);
            for (int j = 0; j < length; j++) {
                BlockPos at = top.below(j);
                boolean tip = j == length - 1;
                // The lowest block is the head, with berries; those above are vine body. Age 25,
                // the top of the head's range, stops it growing longer.
                level.setBlock(at, tip
                                ? Blocks.CAVE_VINES.defaultBlockState()
                                        .setValue(CaveVines.BERRIES, true)
                                        .setValue(GrowingPlantHeadBlock.AGE, 25)
                                : Blocks.CAVE_VINES_PLANT.defaultBlockState()
                                        .setValue(CaveVines.BERRIES, false),
                        Block.UPDATE_CLIENTS);
            }
        }
    }

    /** A rancher's pen, its stores, and its animals. */
    public static @Nullable AbstractModAllay buildRancher(ServerPlayer player) {
        ServerLevel level = player.level();
        BlockPos centre = new BlockPos(player.getBlockX(), Y, player.getBlockZ());
        for (BlockPos at : BlockPos.betweenClosed(centre.offset(-16, -2, -16),
                centre.offset(16, 16, 16)))
            level.setBlock(at, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
        AbstractModAllay allay = yard(level, player, centre,
                new Yard("rancher", "Rancher", ModEntityTypes.ALLAY_AXOLOTL.get(),
                        Items.LEAD, JobPlayground::ranch));
        com.renronix.allayfolks.AllayTime.setDayTime(level, 6000);
        level.getServer().setWeatherParameters(120_000, 0, false, false);
        return allay;
    }

    /** A fisher, its pond, and a rod ready to cast. */
    public static @Nullable AbstractModAllay buildFisher(ServerPlayer player) {
        ServerLevel level = player.level();
        BlockPos centre = new BlockPos(player.getBlockX(), Y, player.getBlockZ());
        // Cleared from three below, under the pond's dirt floor at -2.
        for (BlockPos at : BlockPos.betweenClosed(centre.offset(-16, -3, -16),
                centre.offset(16, 16, 16)))
            level.setBlock(at, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
        AbstractModAllay allay = yard(level, player, centre,
                new Yard("fisher", "Fisher", ModEntityTypes.ALLAY_BASIC.get(),
                        Items.FISHING_ROD, JobPlayground::pond));
        // The same Lure III rod the fisher gets in the full playground.
        if (allay != null) {
            ItemStack rod = new ItemStack(Items.FISHING_ROD);
            Registry<Enchantment> enchantments = level.registryAccess()
                    .lookupOrThrow(Registries.ENCHANTMENT);
            rod.enchant(enchantments.getOrThrow(Enchantments.LURE), 3);
            allay.setWorkTool(rod);
        }
        com.renronix.allayfolks.AllayTime.setDayTime(level, 6000);
        level.getServer().setWeatherParameters(120_000, 0, false, false);
        return allay;
    }

    /** A lumberjack and a single tree - for seeing the whole job in one go. */
    public static @Nullable AbstractModAllay buildLumberjack(ServerPlayer player) {
        ServerLevel level = player.level();
        BlockPos centre = new BlockPos(player.getBlockX(), Y, player.getBlockZ());
        for (BlockPos at : BlockPos.betweenClosed(centre.offset(-16, -3, -16),
                centre.offset(16, 16, 16)))
            level.setBlock(at, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
        AbstractModAllay allay = yard(level, player, centre,
                new Yard("lumberjack", "Lumberjack", ModEntityTypes.ALLAY_BASIC.get(),
                        Items.IRON_AXE, JobPlayground::oneOak));
        com.renronix.allayfolks.AllayTime.setDayTime(level, 6000);
        level.getServer().setWeatherParameters(120_000, 0, false, false);
        return allay;
    }

    /** A builder in an empty yard of the given half-width, for watching one start to finish. */
    public static @Nullable AbstractModAllay buildBuilder(ServerPlayer player, int half) {
        ServerLevel level = player.level();
        BlockPos centre = new BlockPos(player.getBlockX(), Y, player.getBlockZ());
        // Out with the old - the test areas are reused.
        for (Entity old : level.getEntitiesOfClass(Entity.class,
                AABB.encapsulatingFullBlocks(centre.offset(-half - 4, -4, -half - 4),
                        centre.offset(half + 4, 24, half + 4)),
                e -> !(e instanceof ServerPlayer)))
            old.discard();
        // Blocks are cleared two beyond the fence and entities four beyond; both boxes grow with
        // half.
        for (BlockPos at : BlockPos.betweenClosed(centre.offset(-half - 2, -3, -half - 2),
                centre.offset(half + 2, 20, half + 2))) {
            if (level.getBlockEntity(at) instanceof Container box) box.clearContent();
            level.setBlock(at, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
        }

        // Items.AIR as the tool and a build that does nothing: only the fenced yard and the allay.
        AbstractModAllay allay = yard(level, player, centre,
                new Yard("builder", "Builder", ModEntityTypes.ALLAY_BASIC.get(),
                        Items.AIR, (level2, at) -> {}, half));
        com.renronix.allayfolks.AllayTime.setDayTime(level, 1000);
        level.getServer().setWeatherParameters(120_000, 0, false, false);
        return allay;
    }

    /** One small oak, six blocks south of the centre. */
    private static void oneOak(ServerLevel level, BlockPos centre) {
        BlockPos ground = centre.offset(0, 0, 6);
        set(level, ground, Blocks.DIRT);
        for (int y = 1; y <= 4; y++)
            set(level, ground.above(y), Blocks.OAK_LOG);
        // Leaves fill a 5 by 5 square from three to five above the ground, without its corners.
        // Only air is filled, so the trunk at three and four stays.
        for (BlockPos leaf : BlockPos.betweenClosed(ground.offset(-2, 3, -2),
                ground.offset(2, 5, 2))) {
            boolean corner = Math.abs(leaf.getX() - ground.getX()) == 2
                    && Math.abs(leaf.getZ() - ground.getZ()) == 2;
            // Distance 1 keeps the leaves from counting as cut off from a log, which would let
            // them decay.
            if (!corner && level.getBlockState(leaf).isAir())
                level.setBlock(leaf, Blocks.OAK_LEAVES.defaultBlockState()
                                .setValue(LeavesBlock.DISTANCE, 1),
                        Block.UPDATE_CLIENTS);
        }
    }

    /** A pond in the yard's far end - water to cast into. */
    private static void pond(ServerLevel level, BlockPos centre) {
        // Water two deep at x -10 to 10 and z 4 to 12, over a dirt floor at -2. It replaces the
        // yard's grass and dirt there.
        for (int x = -10; x <= 10; x++)
            for (int z = 4; z <= YARD - 2; z++) {
                set(level, centre.offset(x, -2, z), Blocks.DIRT);
                set(level, centre.offset(x, -1, z), Blocks.WATER);
                set(level, centre.offset(x, 0, z), Blocks.WATER);
            }
    }

    /** Builds the whole playground and puts the player at the mod crops yard. */
    public static void buildAtModCrops(ServerPlayer player) {
        BlockPos origin = new BlockPos(player.getBlockX(), Y, player.getBlockZ());
        build(player);
        // The mod crops yard is the eighth.
        BlockPos yard = origin.offset(APART * 7, 0, 0);
        // CROP_YARD - 3 from the centre puts the player three blocks inside the west fence, facing
        // east with pitch 15.
        player.connection.teleport(yard.getX() - CROP_YARD + 3.5, Y + 1,
                yard.getZ() + 0.5, -90, 15);
        player.sendSystemMessage(Component.literal("Mod crops: " + lastModCrops
                + " plants of other mods, ripe, round the farmer here."));
    }

    /**
     * A fenced yard with a path through it, an allay door, a chest holding the tool and a
     * sign with the yard's name, and an allay of the yard's job owned by the player and told
     * to stay. Then the yard's own build is laid out.
     *
     * @return the allay, or {@code null} if it could not be made
     */
    static @Nullable AbstractModAllay yard(ServerLevel level, ServerPlayer player, BlockPos centre,
                                           Yard yard) {
        // A half-width of 14 gives a 29 by 29 yard, with the fence on its outer ring.
        int half = yard.half();
        for (int x = -half; x <= half; x++)
            for (int z = -half; z <= half; z++) {
                BlockPos at = centre.offset(x, 0, z);
                set(level, at.below(), Blocks.DIRT);
                set(level, at, Blocks.GRASS_BLOCK);
                boolean edge = Math.abs(x) == half || Math.abs(z) == half;
                // Gates are only in the east and west fences, on the three rows |z| ≤ 1 the road
                // takes, facing east along it.
                if (edge) {
                    // Gates where the road runs through the east and west fences.
                    boolean gate = Math.abs(z) <= 1 && Math.abs(x) == half;
                    level.setBlock(at.above(), gate
                                    ? Blocks.OAK_FENCE_GATE.defaultBlockState()
                                            .setValue(FenceGateBlock.FACING, Direction.EAST)
                                    : Blocks.OAK_FENCE.defaultBlockState(),
                            Block.UPDATE_ALL);
                }
            }
        // Join the fence up now that every post stands.
        for (int x = -half; x <= half; x++)
            for (int z = -half; z <= half; z++) {
                // A fence placed on its own does not know of posts set after it. Recomputing each
                // edge block from its neighbours joins them all.
                BlockPos at = centre.offset(x, 1, z);
                if (Math.abs(x) == half || Math.abs(z) == half)
                    level.setBlock(at, Block.updateFromNeighbourShapes(level.getBlockState(at),
                            level, at), Block.UPDATE_CLIENTS);
            }
        // A 5 by 3 brick pad under the allay's starting point, over the road rows.
        for (int x = -2; x <= 2; x++)
            for (int z = -1; z <= 1; z++)
                set(level, centre.offset(x, 0, z), Blocks.STONE_BRICKS);

        // Door, sign and chest stand on the north row, z = -3.
        BlockPos door = centre.offset(-3, 1, -3);
        set(level, door.south(), Blocks.STONE_BRICKS);
        set(level, door.below(), Blocks.STONE_BRICKS);
        level.setBlock(door, ModBlocks.ALLAY_DOOR.get().defaultBlockState()
                .setValue(AllayDoorBlock.FACING, Direction.NORTH), Block.UPDATE_ALL);
        // stock(), crops, ranch and the crop check all find the chest at this (3, 1, -3) offset.
        BlockPos chest = centre.offset(3, 1, -3);
        set(level, chest, Blocks.CHEST);
        set(level, centre.offset(0, 1, -3), Blocks.OAK_SIGN);
        // setLine index 1 is the sign's second row.
        if (level.getBlockEntity(centre.offset(0, 1, -3)) instanceof SignBlockEntity sign)
            sign.updateText(text -> text.asMutable().setLine(1, Component.literal(yard.name()))
                    .asImmutable(), SignTextSlot.FRONT);
        // The tool goes in slot 0, and the yard builds fill from slot 1 on. Items.AIR gives an
        // empty stack, which leaves the chest empty.
        if (level.getBlockEntity(chest) instanceof Container container)
            container.setItem(0, new ItemStack(yard.tool()));

        // Made at the door's position, then moved to two above the pad centre.
        AbstractModAllay allay = yard.type().create(level, null, door, EntitySpawnReason.COMMAND,
                false, false);
        // On null nothing more is done: the fenced yard stands, but its own build is skipped.
        if (allay == null) return null;
        allay.snapTo(centre.getX() + 0.5, centre.getY() + 2.0, centre.getZ() + 0.5, 0, 0);
        allay.skipSpawnAnimation();
        level.addFreshEntity(allay);
        // Owner, home and chest go in through the saved data, as if loaded that way.
        CompoundTag tag = EntityNbt.saveWithoutId(allay);
        // Owner, HomePos and WorkChest are written through their codecs, a UUID and two block
        // positions.
        tag.store("Owner", UUIDUtil.CODEC, player.getUUID());
        tag.putBoolean("OrderedToStay", true);
        tag.store("HomePos", BlockPos.CODEC, door);
        tag.store("WorkChest", BlockPos.CODEC, chest);
        EntityNbt.load(allay, tag);
        // Name, job and tool are set after the load.
        allay.setCustomName(Component.literal(yard.name()));
        allay.chooseJob(yard.job(), player);
        allay.setWorkTool(new ItemStack(yard.tool()));
        // The yard's own build runs last, so it can replace the grass and dirt laid above, as the
        // pond and the crop rows do.
        yard.build().accept(level, centre);
        return allay;
    }

    /* ---- farmer crops ---- */

    /** Half-width of the mod crops yard. */
    private static final int CROP_YARD = 24;

    /** Words in a block's name that hint at a plant. */
    private static final java.util.regex.Pattern PLANT_WORDS =
            java.util.regex.Pattern.compile("crop|bush|berr|grape|vine|fruit|plant|stem"
                    + "|sprout|mega|hops|rice|tea|coffee|tomato|cabbage|onion|corn");

    /**
     * Words that mark a plant-named block as something else: food, furniture and building
     * blocks.
     */
    private static final java.util.regex.Pattern NOT_PLANTS =
            java.util.regex.Pattern.compile("potted|_pot$|cake|pie|jam|crate|bag|bale|block_"
                    + "|_block$|juice|wine|tea_|_tea$|bottle|lattice|planter|bowl|cocktail"
                    + "|kettle|basket|sign|door|slab|stairs|fence|log|wood|planks|button|plate"
                    + "|trapdoor|leaves_pile");

    /**
     * Plants of other mods placed in the mod crops yard, each with the state it was planted as,
     * so the crop check can tell when one was harvested.
     */
    private static final java.util.Map<BlockPos, net.minecraft.world.level.block.state.BlockState>
            PLACED = new java.util.LinkedHashMap<>();
    /**
     * The number of plants placed by the last modCrops run, shown by buildAtModCrops.
     */
    private static int lastModCrops;

    /**
     * Twelve minutes: 720 s × 20 ticks = 14,400 ticks.
     */
    private static final int CHECK_END = 720 * 20;
    /** Plants found harvested, and the seed stacks dropped for the farmer. */
    private static final java.util.Set<BlockPos> HARVESTED = new java.util.HashSet<>();
    private static final java.util.List<net.minecraft.world.entity.item.ItemEntity> DROPPED =
            new java.util.ArrayList<>();
    private static @Nullable net.minecraft.server.level.ServerLevel checkLevel;
    private static int checkTicks;

    /** The tick when every plant was harvested and every seed stack picked up; -1 until then. */
    private static int doneAt = -1;

    /**
     * Builds the mod crops yard, drops seed stacks of other mods for the farmer and starts
     * watching them; {@link #tickCropCheck} follows up each tick.
     */
    public static void startCropCheck(ServerPlayer player) {
        // All watch state is cleared before the build, because modCrops fills PLACED during
        // buildAtModCrops; clearing afterwards would lose the plants.
        PLACED.clear();
        HARVESTED.clear();
        DROPPED.clear();
        KEPT.clear();
        GONE.clear();
        BlockPos origin = new BlockPos(player.getBlockX(), Y, player.getBlockZ());
        // Builds every yard and moves the player to the mod crops yard; the teleport below then
        // replaces that spot.
        buildAtModCrops(player);
        ServerLevel level = player.level();
        // Index 7 must stay the mod crops yard in build's list.
        BlockPos yard = origin.offset(APART * 7, 0, 0);
        // Up to eight stacks of three of other mods' seeds, where the farmer walks.
        List<Item> seeds = new ArrayList<>();
        for (Item item : BuiltInRegistries.ITEM) {
            Identifier id = BuiltInRegistries.ITEM.getKey(item);
            if ("minecraft".equals(id.getNamespace()) || id.getNamespace().equals("allayfolks"))
                continue;
            if (com.renronix.allayfolks.entity.job.FarmerJob.isSeed(new ItemStack(item)))
                seeds.add(item);
        }
        // Seeded from the level's random, so which stacks are dropped changes from run to run.
        java.util.Collections.shuffle(seeds, new java.util.Random(
                level.getRandom().nextLong()));
        for (int i = 0; i < Math.min(8, seeds.size()); i++) {
            // i % 4 * 3 gives x -5, -2, 1 and 4. The first four lie at z 3 and the rest at z -3,
            // either side of the road.
            BlockPos at = yard.offset(-5 + i % 4 * 3, 1, i < 4 ? 3 : -3);
            net.minecraft.world.entity.item.ItemEntity item =
                    new net.minecraft.world.entity.item.ItemEntity(level, at.getX() + 0.5,
                            at.getY() + 0.1, at.getZ() + 0.5,
                            new ItemStack(seeds.get(i), 3));
            // No pickup delay and no despawning, so a stack goes only by being picked up or by
            // some other removal, which the tick logs.
            item.setNoPickUpDelay();
            item.setUnlimitedLifetime();
            level.addFreshEntity(item);
            DROPPED.add(item);
        }
        // Stand high above the patches with flight on, to see the whole yard.
        player.getAbilities().flying = true;
        // Sends the changed flying flag to the client.
        player.onUpdateAbilities();
        // Twenty blocks north of the yard centre and 14 up. Yaw 0 faces south into the yard and
        // pitch 40 looks down on it.
        player.connection.teleport(yard.getX() + 0.5, Y + 14, yard.getZ() - 20.5,
                0, 40);
        // 20,000,000 ticks of clear weather, far past the twelve-minute check.
        level.getServer().setWeatherParameters(20_000_000, 0, false, false);
        checkLevel = level;
        // The same (3, 1, -3) offset as the chest that yard() places.
        checkChest = yard.offset(3, 1, -3);
        checkTicks = 0;
        doneAt = -1;
        AllayFolks.LOGGER.info("allayfolks cropcheck: start, {} plants, {} seed stacks dropped ({})",
                PLACED.size(), DROPPED.size(),
                DROPPED.stream().map(e -> e.getItem().getItem().toString()).toList());
    }

    /**
     * Tallies into {@link #KEPT} whatever the farmer put in its chest since the last look,
     * and empties the chest.
     */
    private static void emptyCheckChest(ServerLevel level) {
        // Does nothing until startCropCheck has set the chest, or when the block there is no
        // container.
        if (checkChest == null || !(level.getBlockEntity(checkChest)
                instanceof net.minecraft.world.Container box))
            return;
        // Every slot is emptied, the first one with the tool too, so the tool shows in the tally.
        for (int i = 0; i < box.getContainerSize(); i++) {
            ItemStack stack = box.getItem(i);
            if (stack.isEmpty()) continue;
            // Counts add up per item id over every emptying; the TreeMap keeps the log sorted by
            // id.
            KEPT.merge(String.valueOf(BuiltInRegistries.ITEM.getKey(stack.getItem())),
                    stack.getCount(), Integer::sum);
            box.setItem(i, ItemStack.EMPTY);
        }
    }

    /**
     * Set by startCropCheck; null until then.
     */
    private static @Nullable BlockPos checkChest;
    /** Item counts taken out of the farmer's chest. */
    private static final java.util.Map<String, Integer> KEPT = new java.util.TreeMap<>();
    /** Seed stacks known to be gone, never watched again. */
    private static final java.util.Set<net.minecraft.world.entity.item.ItemEntity> GONE =
            new java.util.HashSet<>();

    /**
     * Watches the crop check from the world tick: every second the farmer's chest is emptied
     * and any plant whose state changed counts as harvested. Ends five seconds after every
     * plant is harvested and every seed stack picked up, or after twelve minutes, with a tally.
     */
    public static void tickCropCheck() {
        // checkLevel is null while no crop check runs.
        net.minecraft.server.level.ServerLevel level = checkLevel;
        if (level == null) return;
        // t counts calls, so 20 of them make a second only when this is called once per server
        // tick.
        int t = ++checkTicks;
        // The day time is set again on every tick for as long as the check runs.
        com.renronix.allayfolks.AllayTime.setDayTime(level, 6000);
        if (t % 20 == 0) {
            // Empty the chest each second so it never fills.
            emptyCheckChest(level);
            // Block states are shared instances, one for each mix of property values, so != is a
            // real change test. Any change counts as harvested: growth, breaking or a replant at a
            // lower age. A spot once in HARVESTED stays there.
            for (var entry : PLACED.entrySet())
                if (!HARVESTED.contains(entry.getKey())
                        && level.getBlockState(entry.getKey()) != entry.getValue())
                    HARVESTED.add(entry.getKey());
        }
        // A seed stack unloaded with its chunk is found again by its UUID once it is back.
        for (int i = 0; i < DROPPED.size(); i++) {
            // When a chunk unloads, its item entity is removed with UNLOADED_TO_CHUNK and comes
            // back later as a new object with the same UUID. Swapping that object in keeps the
            // list on the live one. Until the chunk is back, getEntity finds nothing and the old
            // object stays.
            net.minecraft.world.entity.item.ItemEntity item = DROPPED.get(i);
            if (!item.isAlive()
                    && item.getRemovalReason()
                            == net.minecraft.world.entity.Entity.RemovalReason.UNLOADED_TO_CHUNK
                    && level.getEntity(item.getUUID()) instanceof net.minecraft.world.entity.item
                    .ItemEntity again)
                DROPPED.set(i, again);
        }
        // Each seed stack that goes is logged once, with how far the nearest allay was.
        for (net.minecraft.world.entity.item.ItemEntity item : DROPPED)
            if (!item.isAlive() && item.getRemovalReason()
                    != net.minecraft.world.entity.Entity.RemovalReason.UNLOADED_TO_CHUNK
                    && GONE.add(item)) {
                // GONE.add is true only the first time, so each lost stack is logged once, and a
                // stack only unloaded is not counted as lost. The search box is the stack's
                // bounding box grown by 8, with line of sight ignored.
                AbstractModAllay near = level.getNearestEntity(AbstractModAllay.class,
                        TargetingConditions.forNonCombat().ignoreLineOfSight(), null,
                        item.getX(), item.getY(), item.getZ(),
                        item.getBoundingBox().inflate(8));
                AllayFolks.LOGGER.info("allayfolks cropcheck: {} s - seed stack gone: {} at {}, {},"
                                + " {}",
                        t / 20, item.getItem(), item.blockPosition(), item.getRemovalReason(),
                        near == null ? "no allay within 8"
                                : "an allay " + String.format("%.1f", near.distanceTo(item))
                                        + " away");
            }
        // A stack still lying is either alive or only unloaded with its chunk.
        long seedsLeft = DROPPED.stream().filter(e -> e.isAlive()
                || e.getRemovalReason()
                        == net.minecraft.world.entity.Entity.RemovalReason.UNLOADED_TO_CHUNK).count();
        // doneAt is set once, at the first tick with every plant harvested and no stack left. t
        // starts at 1, so a set doneAt is always above 0, which the checks below rely on. With no
        // plants and no stacks this happens on the first tick, and the check ends at tick 101.
        if (doneAt < 0 && HARVESTED.size() == PLACED.size() && seedsLeft == 0)
            doneAt = t;
        // Progress goes to the log every 600 ticks (30 s), at the time limit and on the tick
        // doneAt was set.
        if (t % (30 * 20) == 0 || t == CHECK_END || (doneAt > 0 && t == doneAt))
            AllayFolks.LOGGER.info("allayfolks cropcheck: {} s - {} of {} plants harvested,"
                            + " {} of {} seed stacks still lying", t / 20, HARVESTED.size(),
                    PLACED.size(), seedsLeft, DROPPED.size());
        // Both ends test for equality, so this must run on every tick without skipping: 100 ticks
        // (5 s) after doneAt, or at CHECK_END, whichever comes first.
        if (t == CHECK_END || (doneAt > 0 && t == doneAt + 100)) {
            for (var entry : PLACED.entrySet())
                if (!HARVESTED.contains(entry.getKey()))
                    AllayFolks.LOGGER.info("allayfolks cropcheck: never harvested {} at {}",
                            entry.getValue(), entry.getKey());
            for (net.minecraft.world.entity.item.ItemEntity item : DROPPED)
                if (item.isAlive() || item.getRemovalReason()
                        == net.minecraft.world.entity.Entity.RemovalReason.UNLOADED_TO_CHUNK)
                    AllayFolks.LOGGER.info("allayfolks cropcheck: still lying {} at {}",
                            item.getItem(), item.blockPosition());
            // A last emptying, so whatever went in since the last whole second is in the tally.
            emptyCheckChest(level);
            AllayFolks.LOGGER.info("allayfolks cropcheck: put in its chest {}", KEPT);
            AllayFolks.LOGGER.info("allayfolks cropcheck: done - {} of {} plants harvested,"
                            + " {} of {} seed stacks picked up", HARVESTED.size(), PLACED.size(),
                    DROPPED.size() - seedsLeft, DROPPED.size());
            // With checkLevel null, later calls return at once.
            checkLevel = null;
            SkillTour.SHOT.set("quit");
        }
    }

    private static void modCrops(ServerLevel level, BlockPos centre) {
        // The chest's column at ground level; the distance limit below is measured from here.
        BlockPos chest = centre.offset(3, 0, -3);
        List<BlockPos> spots = new ArrayList<>();
        // Every second block within 29 of the chest, clear of the road and the middle of the yard.
        for (int x = -22; x <= 22; x += 2)
            for (int z = -22; z <= 22; z += 2) {
                BlockPos at = centre.offset(x, 0, z);
                // Left out: the middle box where |x| ≤ 6 and |z| ≤ 4, and the road rows |z| ≤ 1.
                // Of the corners only (22, -22) is near enough, at 19² + 19² = 722 ≤ 841; (-22,
                // 22) is 25² + 25² = 1250 away. Plants go one above the ground.
                if ((Math.abs(z) > 4 || Math.abs(x) > 6) && !(Math.abs(z) <= 1)
                        && at.distSqr(chest) <= 29 * 29) spots.add(at.above());
            }

        List<Block> plants = new ArrayList<>();
        for (Block block : BuiltInRegistries.BLOCK) {
            Identifier id = BuiltInRegistries.BLOCK.getKey(block);
            BlockState plain = block.defaultBlockState();
            // An integer property named age, or with stage or grow in its name, marks a growing
            // block.
            boolean aged = plain.getProperties().stream().anyMatch(p -> p instanceof IntegerProperty
                    && (p.getName().equals("age") || p.getName().contains("stage")
                            || p.getName().contains("grow")));
            boolean plantish = block instanceof net.minecraft.world.level.block.VegetationBlock
                    || block instanceof net.minecraft.world.level.block.BonemealableBlock || aged
                    // Leaves count as plants when they can bear something.
                    || block instanceof net.minecraft.world.level.block.LeavesBlock
                        && plain.getProperties().stream().anyMatch(
                                p -> p instanceof net.minecraft.world.level.block.state.properties
                                        .BooleanProperty && p.getName().startsWith("has_"));
            String path = id.getPath();
            boolean plantNamed = PLANT_WORDS.matcher(path).find();
            // Vanilla and allayfolks blocks are left out.
            if ("minecraft".equals(id.getNamespace()) || id.getNamespace().equals("allayfolks"))
                continue;
            // A block needs a plant-like type or a plant-like name. A name alone lets in goods,
            // which NOT_PLANTS then sorts out.
            if (!(plantish || plantNamed)) continue;
            // Plant-named goods are left out, unless they age or are a mega crop.
            if (!aged && !path.startsWith("mega_") && NOT_PLANTS.matcher(path).find()) continue;
            // Blocks that hold or can hold water are left out, except leaves, which would
            // otherwise all drop out on their waterlogged property.
            if (!(block instanceof net.minecraft.world.level.block.LeavesBlock)
                    && (!plain.getFluidState().isEmpty()
                            || plain.hasProperty(BlockStateProperties.WATERLOGGED)))
                continue;
            // Of a crop with stages, only its last stage, and never its upper part.
            com.renronix.allayfolks.entity.job.CropDetection.Stages stage =
                    com.renronix.allayfolks.entity.job.CropDetection.stagesOf(block);
            // For a crop CropDetection knows in stages, only its last stage's block goes in, and
            // never its top part, so each crop is tried ripe and once.
            if (stage != null && (stage.upper() || stage.last() != block)) continue;
            plants.add(block);
        }
        // Shuffled, so each build tries a different mix when there are more plants than spots.
        java.util.Collections.shuffle(plants, new java.util.Random(level.getRandom().nextLong()));

        int placed = 0;
        for (Block block : plants) {
            if (placed >= spots.size()) break;
            // The spot index moves on only after a success, so a failed plant's spot, which ripeAt
            // cleared, goes to the next plant.
            if (ripeAt(level, spots.get(placed), block)) {
                // Stores the state found at the spot after planting, which is what tickCropCheck
                // compares against.
                PLACED.put(spots.get(placed).immutable(), level.getBlockState(spots.get(placed)));
                placed++;
            }
        }
        lastModCrops = placed;
        AllayFolks.LOGGER.info("allayfolks playground: {} plants of other mods in the mod crops"
                + " yard ({} spots, {} plant-like blocks)", placed, spots.size(), plants.size());
    }

    /**
     * Plants the block at the spot, on wet farmland and then on grass, trying each of its
     * states until one survives and counts as a farm crop. If none does, the spot is cleared.
     *
     * @return whether such a state was found
     */
    private static boolean ripeAt(ServerLevel level, BlockPos at, Block block) {
        // Without UPDATE_NEIGHBORS, neighbouring blocks are not notified of the tries.
        int flags = Block.UPDATE_CLIENTS | Block.UPDATE_INVISIBLE;
        // Farmland first, then grass.
        for (Block soil : new Block[] {Blocks.FARMLAND, Blocks.GRASS_BLOCK})
            for (BlockState state : block.getStateDefinition().getPossibleStates()) {
                // Fluid states and waterlogged states are skipped; a state whose WATERLOGGED is
                // false is still tried.
                if (!state.getFluidState().isEmpty()
                        || state.hasProperty(BlockStateProperties.WATERLOGGED)
                                && state.getValue(BlockStateProperties.WATERLOGGED)) continue;
                try {
                    // Clear the block above, left from an earlier try.
                    level.setBlock(at.above(), Blocks.AIR.defaultBlockState(), flags);
                    level.setBlock(at.below(), soil == Blocks.FARMLAND
                            ? Blocks.FARMLAND.defaultBlockState()
                                    .setValue(FarmlandBlock.MOISTURE, 7)
                            : soil.defaultBlockState(), flags);
                    level.setBlock(at, state, flags);
                    // A two-high plant gets its upper half above it.
                    if (state.hasProperty(BlockStateProperties.DOUBLE_BLOCK_HALF))
                        level.setBlock(at.above(), state.setValue(
                                BlockStateProperties.DOUBLE_BLOCK_HALF,
                                net.minecraft.world.level.block.state.properties
                                        .DoubleBlockHalf.UPPER), flags);
                    com.renronix.allayfolks.entity.job.CropDetection.Stages stage =
                            com.renronix.allayfolks.entity.job.CropDetection.stagesOf(block);
                    // A staged crop with its own top block gets that top above, replacing any
                    // upper half set just before.
                    if (stage != null && stage.lastTop() != null)
                        level.setBlock(at.above(), stage.lastTop().defaultBlockState(), flags);
                    // Success needs both: the state can stay on this soil, and FarmCrops takes it
                    // for a crop.
                    if (state.canSurvive(level, at) && com.renronix.allayfolks.entity.job
                            .FarmCrops.kindAt(level, at, level.getBlockState(at), true) != null)
                        return true;
                } catch (RuntimeException e) {
                    // A state demanding more of the world than an empty farm patch - left out.
                    AllayFolks.LOGGER.info("allayfolks playground: {} left out ({})",
                            block, e.toString());
                    // Breaks only the loop over states, so after a throw on farmland the grass
                    // round is still tried.
                    break;
                }
            }
        // No state worked on either soil, so the spot and the block above go back to air and the
        // ground back to grass.
        level.setBlock(at, Blocks.AIR.defaultBlockState(), flags);
        level.setBlock(at.above(), Blocks.AIR.defaultBlockState(), flags);
        level.setBlock(at.below(), Blocks.GRASS_BLOCK.defaultBlockState(), flags);
        return false;
    }

    /** Sixteen sheep of eight colours. */
    private static void sheep(ServerLevel level, BlockPos centre) {
        DyeColor[] colours = {DyeColor.WHITE, DyeColor.BLACK, DyeColor.RED, DyeColor.BLUE,
                DyeColor.YELLOW, DyeColor.GREEN, DyeColor.PINK, DyeColor.BROWN};
        // i % 8 * 3 gives x -10 to 11, the first eight at z 6 and the rest at z 10, so each colour
        // comes twice.
        for (int i = 0; i < colours.length * 2; i++) {
            // The cast holds because animal returns what SHEEP creates.
            Sheep sheep = (Sheep) animal(level, EntityTypes.SHEEP,
                    centre.offset(-10 + i % 8 * 3, 1, i < 8 ? 6 : 10));
            sheep.setColor(colours[i % colours.length]);
        }
    }

    /** A rancher's pen: animals, and feed and buckets in the chest. */
    private static void ranch(ServerLevel level, BlockPos centre) {
        // Cows at x -10 to 8 on z 5; pigs and chickens share z 9, pigs to the west and chickens to
        // the east; sheep on z 12.
        for (int i = 0; i < 10; i++)
            animal(level, EntityTypes.COW, centre.offset(-10 + i * 2, 1, 5));
        for (int i = 0; i < 4; i++) {
            animal(level, EntityTypes.PIG, centre.offset(-10 + i * 3, 1, 9));
            animal(level, EntityTypes.CHICKEN, centre.offset(2 + i * 3, 1, 9));
        }
        for (int i = 0; i < 3; i++)
            animal(level, EntityTypes.SHEEP, centre.offset(-6 + i * 3, 1, 12));
        // Feed, seeds and buckets.
        if (level.getBlockEntity(centre.offset(3, 1, -3)) instanceof net.minecraft.world.Container box) {
            // Slots 2 to 5. Slot 0 holds the lead and slot 1 is left free.
            box.setItem(2, new ItemStack(Items.WHEAT, 64));
            box.setItem(3, new ItemStack(Items.CARROT, 32));
            box.setItem(4, new ItemStack(Items.WHEAT_SEEDS, 32));
            box.setItem(5, new ItemStack(Items.BUCKET, 16));
        }
    }

    private static Mob animal(ServerLevel level, EntityType<? extends Mob> type, BlockPos at) {
        var animal = type.create(level, EntitySpawnReason.COMMAND);
        animal.snapTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5,
                level.getRandom().nextFloat() * 360, 0);
        // Persistent, so the animals do not despawn while watched.
        animal.setPersistenceRequired();
        level.addFreshEntity(animal);
        return animal;
    }

    /* ---- beekeeper ---- */

    /**
     * Vanilla's and the mods' hives, each full of honey, and bottles, shears and a campfire in
     * the chest.
     */
    private static void hives(ServerLevel level, BlockPos centre) {
        java.util.List<BlockState> hives = new java.util.ArrayList<>(java.util.List.of(
                Blocks.BEEHIVE.defaultBlockState(), Blocks.BEE_NEST.defaultBlockState()));
        // Up to 20 mod hives, so with the two vanilla ones they fill two rows of eleven.
        hives.addAll(modBlocks(level, centre, pos -> com.renronix.allayfolks.entity.job
                .BeekeeperJob.isHive(level.getBlockState(pos), level.getBlockEntity(pos)), 20));
        java.util.List<BlockState> full = new java.util.ArrayList<>();
        for (BlockState hive : hives) {
            net.minecraft.world.level.block.state.properties.IntegerProperty honey =
                    com.renronix.allayfolks.entity.job.BeekeeperJob.honeyLevel(hive);
            // A hive with a honey property is set to its highest value; any other goes in as it
            // is.
            full.add(honey == null ? hive : hive.setValue(honey,
                    java.util.Collections.max(honey.getPossibleValues())));
        }
        rows(level, centre, full);
        // Slots 1 to 3 of the yard chest.
        stock(level, centre, new ItemStack(Items.GLASS_BOTTLE, 16), new ItemStack(Items.SHEARS),
                new ItemStack(Items.CAMPFIRE));
    }

    /* ---- gardener ---- */

    /**
     * A garden: a row of young crops on dry farmland, saplings, flowers and mushrooms, other
     * mods' plants that can be watered, and a water hole.
     */
    private static void garden(ServerLevel level, BlockPos centre) {
        // Young wheat, carrots, potatoes and beetroot over dry farmland.
        net.minecraft.world.level.block.Block[] crops = {Blocks.WHEAT, Blocks.CARROTS,
                Blocks.POTATOES, Blocks.BEETROOTS};
        // x runs from -10 to 2 on z 4. floorMod keeps the index in 0 to 3 where % would turn
        // negative: x = -10 gives 2, potatoes.
        for (int x = -10; x <= 2; x++) {
            BlockPos soil = centre.offset(x, 0, 4);
            // Moisture 0 is dry farmland, left for the gardener to water.
            level.setBlock(soil, Blocks.FARMLAND.defaultBlockState()
                    .setValue(FarmlandBlock.MOISTURE, 0), Block.UPDATE_CLIENTS);
            set(level, soil.above(), crops[Math.floorMod(x, crops.length)]);
        }
        // Saplings, flowers and mushrooms.
        net.minecraft.world.level.block.Block[] others = {Blocks.OAK_SAPLING,
                Blocks.BIRCH_SAPLING, Blocks.CHERRY_SAPLING, Blocks.POPPY, Blocks.DANDELION,
                Blocks.CORNFLOWER, Blocks.BROWN_MUSHROOM, Blocks.RED_MUSHROOM};
        // x -10 to 4, on z 7.
        for (int i = 0; i < others.length; i++) {
            BlockPos at = centre.offset(-10 + i * 2, 1, 7);
            // Mushrooms stand on mycelium.
            if (others[i] == Blocks.BROWN_MUSHROOM || others[i] == Blocks.RED_MUSHROOM)
                set(level, at.below(), Blocks.MYCELIUM);
            set(level, at, others[i]);
        }
        // Other mods' plants the gardener waters; their crops get dry farmland.
        java.util.List<BlockState> plants = modBlocks(level, centre,
                pos -> com.renronix.allayfolks.entity.job.GardenerJob.isWaterable(
                        level.getBlockState(pos)), 22);
        // Up to 22 plants in two rows of eleven, x -10 to 10 at z 10 and 12.
        for (int i = 0; i < plants.size(); i++) {
            BlockPos at = centre.offset(-10 + i % 11 * 2, 1, 10 + i / 11 * 2);
            // The dry farmland stays even if the plant then fails to place.
            if (plants.get(i).getBlock() instanceof net.minecraft.world.level.block.CropBlock)
                level.setBlock(at.below(), Blocks.FARMLAND.defaultBlockState()
                        .setValue(FarmlandBlock.MOISTURE, 0), Block.UPDATE_CLIENTS);
            // A plant that will not place here is left out.
            try {
                // Any throw from placing is ignored, and the spot stays as it was.
                level.setBlock(at, plants.get(i), Block.UPDATE_CLIENTS);
            } catch (Throwable e) {
            }
        }
        // A water hole to fill the bucket from.
        for (BlockPos water : BlockPos.betweenClosed(centre.offset(8, 0, 4), centre.offset(9, 0, 5)))
            set(level, water, Blocks.WATER);
    }

    /* ---- smelter ---- */

    /** Every kind of oven and furnace, a ready pile of things to cook, and fuel to burn. */
    private static void furnaces(ServerLevel level, BlockPos centre) {
        java.util.List<BlockState> furnaces = new java.util.ArrayList<>(java.util.List.of(
                Blocks.FURNACE.defaultBlockState(), Blocks.BLAST_FURNACE.defaultBlockState(),
                Blocks.SMOKER.defaultBlockState()));
        // Up to 19, so with the three vanilla ones 22 fill two rows.
        furnaces.addAll(modBlocks(level, centre, pos -> level.getBlockEntity(pos) != null
                && com.renronix.allayfolks.entity.job.Ovens.isOven(level, level.getBlockEntity(pos)),
                19));
        rows(level, centre, furnaces);
        // Slots 1 to 8: six stacks to cook and coal in two stacks to burn.
        stock(level, centre, new ItemStack(Items.RAW_IRON, 64), new ItemStack(Items.RAW_GOLD, 32),
                new ItemStack(Items.RAW_COPPER, 32), new ItemStack(Items.SAND, 64),
                new ItemStack(Items.OAK_LOG, 32), new ItemStack(Items.COBBLESTONE, 64),
                new ItemStack(Items.COAL, 64), new ItemStack(Items.COAL, 64));
    }

    /* ---- repairer ---- */

    /** Vanilla's and the mods' anvils, and damaged tools to repair. */
    private static void anvils(ServerLevel level, BlockPos centre) {
        java.util.List<BlockState> anvils = new java.util.ArrayList<>(java.util.List.of(
                Blocks.ANVIL.defaultBlockState(), Blocks.CHIPPED_ANVIL.defaultBlockState()));
        // Up to 20, so with the two vanilla anvils 22 fill two rows.
        anvils.addAll(modBlocks(level, centre,
                pos -> com.renronix.allayfolks.entity.job.Anvils.isAnvil(level, pos), 20));
        rows(level, centre, anvils);
        ItemStack pickaxe = new ItemStack(Items.IRON_PICKAXE);
        // An iron pickaxe's 250 durability less 10 gives damage 240, ten uses left.
        pickaxe.setDamageValue(pickaxe.getMaxDamage() - 10);
        ItemStack sword = new ItemStack(Items.DIAMOND_SWORD);
        sword.setDamageValue(sword.getMaxDamage() / 2);
        ItemStack axe = new ItemStack(Items.IRON_AXE);
        axe.setDamageValue(axe.getMaxDamage() / 3);
        stock(level, centre, pickaxe, sword, axe, new ItemStack(Items.IRON_INGOT, 16),
                new ItemStack(Items.DIAMOND, 8));
    }

    /* ---- carrier ---- */

    /** Two chests of lights - vanilla's, then the mods' ones, up to 54 in all. */
    private static void lights(ServerLevel level, BlockPos centre) {
        java.util.List<ItemStack> lights = new java.util.ArrayList<>();
        for (Item item : java.util.List.of(Items.TORCH, Items.SOUL_TORCH, Items.LANTERN,
                Items.SOUL_LANTERN, Items.END_ROD, Items.SEA_LANTERN, Items.GLOWSTONE,
                Items.OCHRE_FROGLIGHT, Items.JACK_O_LANTERN, Items.SHROOMLIGHT))
            lights.add(new ItemStack(item));
        for (Item item : BuiltInRegistries.ITEM) {
            // 54 is two chests of 27 slots, the ten vanilla lights included.
            if (lights.size() >= 54) break;
            String mod = BuiltInRegistries.ITEM.getKey(item).getNamespace();
            // Other mods' items the carrier takes for lights.
            if (!mod.equals("minecraft") && !mod.equals("allayfolks")
                    && com.renronix.allayfolks.entity.job.CarriedLights.isLight(new ItemStack(item)))
                lights.add(new ItemStack(item));
        }
        chestOf(level, centre.offset(-4, 1, 5), lights.subList(0, Math.min(27, lights.size())));
        // The second chest is always placed, and is empty when 27 or fewer were found.
        chestOf(level, centre.offset(4, 1, 5), lights.size() > 27
                ? lights.subList(27, lights.size()) : java.util.List.of());
    }

    /* ---- porter ---- */

    /**
     * A chest of storage items: vanilla's chest, barrel and shulker box, and the other mods'
     * items the porter takes as its tool.
     */
    private static void storageItems(ServerLevel level, BlockPos centre) {
        java.util.List<ItemStack> storage = new java.util.ArrayList<>(java.util.List.of(
                new ItemStack(Items.CHEST), new ItemStack(Items.BARREL),
                new ItemStack(Items.SHULKER_BOX)));
        for (Item item : BuiltInRegistries.ITEM) {
            // 27 fills one chest.
            if (storage.size() >= 27) break;
            String mod = BuiltInRegistries.ITEM.getKey(item).getNamespace();
            if (!mod.equals("minecraft") && !mod.equals("allayfolks")
                    && com.renronix.allayfolks.entity.job.PorterJob.isPorterTool(new ItemStack(item)))
                storage.add(new ItemStack(item));
        }
        chestOf(level, centre.offset(-4, 1, 5), storage);
    }

    /**
     * Places a fresh chest over whatever stood there and fills it from slot 0. Stacks beyond its
     * size are not placed.
     */
    private static void chestOf(ServerLevel level, BlockPos at, java.util.List<ItemStack> stacks) {
        set(level, at, Blocks.CHEST);
        if (level.getBlockEntity(at) instanceof net.minecraft.world.Container box)
            for (int i = 0; i < stacks.size() && i < box.getContainerSize(); i++)
                box.setItem(i, stacks.get(i));
    }

    /* ---- storekeeper ---- */

    /**
     * A chest, a barrel and up to nine mod storage blocks, each with a few of its own item in
     * it; more of those items in the supply chest and lying on the ground, for the storekeeper
     * to sort.
     */
    private static void storage(ServerLevel level, BlockPos centre) {
        java.util.List<BlockState> blocks = new java.util.ArrayList<>(java.util.List.of(
                Blocks.CHEST.defaultBlockState(), Blocks.BARREL.defaultBlockState()));
        // Up to nine, so with the chest and the barrel there are at most eleven, one for each item
        // in things.
        blocks.addAll(modBlocks(level, centre,
                pos -> com.renronix.allayfolks.entity.job.Storages.isStorage(level, pos), 9));
        // One item for each box.
        net.minecraft.world.item.Item[] things = {Items.COBBLESTONE, Items.DIRT, Items.OAK_LOG,
                Items.SAND, Items.GRAVEL, Items.ANDESITE, Items.GRANITE, Items.DIORITE,
                Items.BRICKS, Items.WOOL.white(), Items.APPLE};
        java.util.List<BlockPos> placed = rows(level, centre,
                blocks.subList(0, Math.min(blocks.size(), things.length)));
        java.util.List<ItemStack> toSort = new java.util.ArrayList<>();
        // Items go by place in the placed list: the i-th box placed gets things[i].
        for (int i = 0; i < placed.size(); i++) {
            // Each box starts with four of its item.
            net.minecraft.world.Container box = com.renronix.allayfolks.entity.job.Storages
                    .containerAt(level, placed.get(i));
            if (box != null) {
                // Put in as a hopper would, with no side given.
                net.minecraft.world.level.block.entity.HopperBlockEntity.addItem(null, box,
                        new ItemStack(things[i], 4), null);
                box.setChanged();
                com.renronix.allayfolks.entity.job.StorageIndex.changed(level, placed.get(i));
            }
            // Eight of each go to the yard chest and three lie on the ground, besides the four
            // already in the box.
            toSort.add(new ItemStack(things[i], 8));
            // Three of each lying on the ground for the storekeeper to pick up.
            BlockPos ground = centre.offset(-8 + i * 2, 1, 12);
            // On the ground at x -8 + 2i, z 12.
            level.addFreshEntity(new net.minecraft.world.entity.item.ItemEntity(level,
                    ground.getX() + 0.5, ground.getY() + 0.2, ground.getZ() + 0.5,
                    new ItemStack(things[i], 3)));
        }
        // Slots 1 to 11 of the yard chest.
        stock(level, centre, toSort.toArray(ItemStack[]::new));
    }

    /* ---- helpers ---- */

    private static void set(ServerLevel level, BlockPos at, Block block) {
        level.setBlock(at, block.defaultBlockState(), Block.UPDATE_CLIENTS);
    }

    /**
     * Up to {@code most} default states of other mods' blocks that pass {@code keep} once
     * placed at a scratch spot.
     */
    private static List<BlockState> modBlocks(ServerLevel level, BlockPos centre,
                                              java.util.function.Predicate<BlockPos> keep,
                                              int most) {
        // A spot twelve blocks above the yard to try each block at.
        BlockPos scratch = centre.offset(0, 12, 0);
        List<BlockState> found = new ArrayList<>();
        for (Block block : BuiltInRegistries.BLOCK) {
            // Registry order: the first matches to pass, not a random pick.
            if (found.size() >= most) break;
            Identifier id = BuiltInRegistries.BLOCK.getKey(block);
            // Blocks with no item form are left out, along with vanilla's and allayfolks'.
            if (id.getNamespace().equals("minecraft") || id.getNamespace().equals("allayfolks")
                    || block.asItem() == Items.AIR) continue;
            try {
                // Only the default state is tried and returned.
                level.setBlock(scratch, block.defaultBlockState(), Block.UPDATE_CLIENTS);
                if (keep.test(scratch)) found.add(block.defaultBlockState());
            } catch (Throwable e) {
                // A block that fails to place is skipped.
            }
            // A try of its own, so the spot is cleared even when placing or the test threw.
            try {
                set(level, scratch, Blocks.AIR);
            } catch (Throwable e) {
            }
        }
        return found;
    }

    /** Lays the blocks out in rows of eleven in the yard, skipping any that will not place. */
    private static List<BlockPos> rows(ServerLevel level, BlockPos centre, List<BlockState> states) {
        List<BlockPos> placed = new ArrayList<>();
        for (int i = 0; i < states.size(); i++) {
            // i % 11 * 2 gives x -10 to 10. Each row of eleven lies three blocks further south: z
            // 5, 8, 11.
            BlockPos at = centre.offset(-10 + i % 11 * 2, 1, 5 + i / 11 * 3);
            try {
                // UPDATE_ALL, unlike most placing here, so neighbours are notified.
                level.setBlock(at, states.get(i), Block.UPDATE_ALL);
                placed.add(at);
            } catch (Throwable e) {
                // One that needs to be attached somewhere does not stop the others.
            }
        }
        // Holds only the spots that placed, so an index here can differ from the same index in
        // states.
        return placed;
    }

    /** Fills the yard's chest from its second slot on, after the tool. */
    private static void stock(ServerLevel level, BlockPos centre, ItemStack... stacks) {
        // The yard chest at (3, 1, -3). Slot 0 belongs to the tool, and stacks past the chest's
        // size are left out.
        if (level.getBlockEntity(centre.offset(3, 1, -3))
                instanceof net.minecraft.world.Container box)
            for (int i = 0; i < stacks.length && i + 1 < box.getContainerSize(); i++)
                box.setItem(i + 1, stacks[i]);
    }

    private static void ores(ServerLevel level, BlockPos centre) {
        Block[] ores = {Blocks.COAL_ORE, Blocks.IRON_ORE, Blocks.COPPER_ORE, Blocks.GOLD_ORE,
                Blocks.REDSTONE_ORE, Blocks.LAPIS_ORE, Blocks.DIAMOND_ORE, Blocks.EMERALD_ORE,
                Blocks.DEEPSLATE_IRON_ORE, Blocks.NETHER_QUARTZ_ORE, Blocks.NETHER_GOLD_ORE};
        for (int i = 0; i < ores.length; i++) {
            // i % 6 * 4 gives x -10 to 10, in two rows at z 4 and 8. Each ore is two blocks wide
            // and takes the place of grass.
            int x = -10 + i % 6 * 4;
            int z = 4 + i / 6 * 4;
            for (int n = 0; n < 2; n++)
                set(level, centre.offset(x + n, 0, z), ores[i]);
        }
    }

    private static void trees(ServerLevel level, BlockPos centre) {
        // Eight small trees, one of each wood, in two rows.
        Block[][] woods = {
                {Blocks.OAK_LOG, Blocks.OAK_LEAVES}, {Blocks.BIRCH_LOG, Blocks.BIRCH_LEAVES},
                {Blocks.SPRUCE_LOG, Blocks.SPRUCE_LEAVES}, {Blocks.JUNGLE_LOG, Blocks.JUNGLE_LEAVES},
                {Blocks.ACACIA_LOG, Blocks.ACACIA_LEAVES}, {Blocks.DARK_OAK_LOG, Blocks.DARK_OAK_LEAVES},
                {Blocks.CHERRY_LOG, Blocks.CHERRY_LEAVES}, {Blocks.MANGROVE_LOG, Blocks.MANGROVE_LEAVES},
        };
        for (int i = 0; i < woods.length; i++) {
            // i % 4 * 7 gives x -10, -3, 4 and 11, in rows at z 5 and 11. A canopy reaches two to
            // each side, so trees seven apart do not touch.
            BlockPos ground = centre.offset(-10 + i % 4 * 7, 0, i < 4 ? 5 : 11);
            set(level, ground, Blocks.DIRT);
            for (int y = 1; y <= 4; y++)
                set(level, ground.above(y), woods[i][0]);
            for (BlockPos leaf : BlockPos.betweenClosed(ground.offset(-2, 3, -2),
                    ground.offset(2, 5, 2))) {
                boolean corner = Math.abs(leaf.getX() - ground.getX()) == 2
                        && Math.abs(leaf.getZ() - ground.getZ()) == 2;
                if (!corner && level.getBlockState(leaf).isAir())
                    level.setBlock(leaf, woods[i][1].defaultBlockState()
                                    .setValue(LeavesBlock.DISTANCE, 1),
                            Block.UPDATE_CLIENTS);
            }
        }
    }

    private static void crops(ServerLevel level, BlockPos centre) {
        // Four rows of ripe crops on wet farmland, broken by water every six blocks.
        Block[] crops = {Blocks.WHEAT, Blocks.CARROTS, Blocks.POTATOES, Blocks.BEETROOTS};
        int[] gaps = {-6, 0, 6};
        for (int c = 0; c < crops.length; c++) {
            // Rows at z 3, 5, 7 and 9.
            int z = 3 + c * 2;
            for (int x = -10; x <= 10; x++) {
                BlockPos soil = centre.offset(x, 0, z);
                // Java's % keeps the sign, so -6 % 6 is 0 as well, giving water at x -6, 0 and 6.
                // Every farmland block is then within four of water, the ends at -10 and 10
                // exactly four.
                boolean gap = (x % 6 == 0);
                if (gap) {
                    set(level, soil, Blocks.WATER);
                } else {
                    level.setBlock(soil, Blocks.FARMLAND.defaultBlockState()
                            .setValue(FarmlandBlock.MOISTURE, 7), Block.UPDATE_CLIENTS);
                    // All four are CropBlocks, and their max age makes them ripe.
                    level.setBlock(soil.above(), ((CropBlock) crops[c]).getStateForAge(
                                    ((CropBlock) crops[c]).getMaxAge()),
                            Block.UPDATE_CLIENTS);
                }
            }
            // More water beside each row.
            for (int x : gaps)
                set(level, centre.offset(x, 0, z + 1), Blocks.WATER);
        }

        // Melon and pumpkin plants.
        BlockPos stems = centre.offset(-6, 0, 12);
        for (int i = 0; i < 2; i++) {
            BlockPos soil = stems.offset(i * 6, 0, 0);
            level.setBlock(soil, Blocks.FARMLAND.defaultBlockState()
                    .setValue(FarmlandBlock.MOISTURE, 7), Block.UPDATE_CLIENTS);
            // Pumpkin at x -6 and melon at x 0, both on z 12, each stem facing its fruit to the
            // east.
            Block fruit = i == 0 ? Blocks.PUMPKIN : Blocks.MELON;
            Block stem = i == 0 ? Blocks.ATTACHED_PUMPKIN_STEM : Blocks.ATTACHED_MELON_STEM;
            level.setBlock(soil.above(), stem.defaultBlockState()
                    .setValue(AttachedStemBlock.FACING, Direction.EAST), Block.UPDATE_CLIENTS);
            set(level, soil.above().east(), fruit);
            set(level, soil.west(), Blocks.WATER);
        }

        // Seeds in the chest for replanting.
        if (level.getBlockEntity(centre.offset(3, 1, -3)) instanceof net.minecraft.world.Container box) {
            // Slot 1, after the hoe in slot 0.
            box.setItem(1, new ItemStack(Items.WHEAT_SEEDS, 16));
        }
    }
}
