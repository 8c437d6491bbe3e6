/*
 * Builds a developer-only test strip around the player who runs /allayfolks newstuff, and adds two
 * subcommands: one refills a husk cage, the other jumps the overworld to the next night. build
 * clears a large box at height Y around the player and lays a stone-brick path east. It then calls
 * start, builder, camera, spirit and storekeeper, each at its own x offset along the path. Static
 * state is shared between calls: build sets pathZ before any sign is placed, because sign reads it
 * to turn each sign toward the path. spirit sets cageLevel and cage, which fillCage reads, so the
 * monsters subcommand does nothing until a build has run.
 */
package com.renronix.allayfolks.dev;

import com.renronix.allayfolks.AllayFolks;
import com.renronix.allayfolks.AllayTime;
import com.renronix.allayfolks.block.CameraBlock;
import com.renronix.allayfolks.block.CameraBlockEntity;
import com.renronix.allayfolks.build.Placement;
import com.renronix.allayfolks.entity.AbstractModAllay;
import com.renronix.allayfolks.entity.EntityNbt;
import com.renronix.allayfolks.entity.job.BuilderJob;
import com.renronix.allayfolks.registry.ModBlocks;
import com.renronix.allayfolks.registry.ModEntityTypes;
import com.renronix.allayfolks.registry.ModItems;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.alchemy.Potions;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ButtonBlock;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.LeverBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.StandingSignBlock;
import net.minecraft.world.level.block.WallSignBlock;
import net.minecraft.world.level.block.entity.CommandBlockEntity;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.entity.SignTextSlot;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.AttachFace;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * {@code /allayfolks newstuff}: a strip of small stages, 80 blocks apart - a builder's yard, a camera
 * stage with a dark room, a Spirit arena, and a storekeeper's yard. Signs say what each does, a kit
 * chest has things to try them with, and command-block buttons set night, day and game mode.
 */
public final class NewStuffPlayground {
    /**
     * Fixed height of the path; the whole strip is built at this y whatever height the player
     * stands at.
     */
    private static final int Y = 200;
    /** Blocks between stages. */
    private static final int APART = 80;
    /**
     * X offset of the start platform from the player's column; the path begins 6 blocks further
     * west at -50, inside the cleared box that starts at -52.
     */
    private static final int START = -44;
    private static final int STOPS = 4;
    /**
     * Half-width of the camera and spirit platforms, so each is 49 by 49 blocks (24 either side of
     * its centre), inside the cleared z range of plus or minus 27.
     */
    private static final int HALF = 24;
    /**
     * Z of the path's centre line; build writes it before any stage is placed, and sign compares
     * against it.
     */
    private static int pathZ;

    // the husk cage, refilled by /allayfolks newstuff monsters
    @Nullable
    private static ServerLevel cageLevel;
    /**
     * Centre block of the husk cage's floor; null until spirit has run. It is static, so it still
     * points at the last build when the monsters command runs later.
     */
    @Nullable
    private static BlockPos cage;

    /**
     * Registers nothing when FMLEnvironment reports production. The permission check sits on the
     * newstuff node, so it also gates monsters and night, because Brigadier will not parse past a
     * node the source cannot use.
     */
    @SubscribeEvent
    public void onRegisterCommands(RegisterCommandsEvent event) {
        if (FMLEnvironment.isProduction()) {
            return;
        }
        event.getDispatcher().register(Commands.literal("allayfolks")
                .then(Commands.literal("newstuff")
                        .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                        .executes(ctx -> {
                            // getPlayerOrException fails for a non-player source such as the
                            // console, so only a player can build; the two subcommands need no
                            // player.
                            build(ctx.getSource().getPlayerOrException());
                            return 1;
                        })
                        // respawn the husks in the Spirit arena
                        .then(Commands.literal("monsters")
                                .executes(ctx -> {
                                    // Uses the static cage left by the last build; before any
                                    // build it returns without doing anything.
                                    fillCage();
                                    return 1;
                                }))
                        // jump to the next night, press after press
                        .then(Commands.literal("night")
                                .executes(ctx -> {
                                    // Always works on the overworld's time, wherever the source
                                    // is.
                                    nextNight(ctx.getSource().getServer().overworld());
                                    return 1;
                                }))));
    }

    /** Leap to the next night - always at least one ahead, so a press always does something. */
    private static void nextNight(ServerLevel level) {
        // Whole days elapsed; 13000 ticks into a day counts as night here.
        long day = AllayTime.dayTime(level) / 24000L;
        // Example: at 30000, day is 1 and 30000 % 24000 = 6000 < 13000, so the target is 1 * 24000
        // + 13000 = 37000. At 38000, the remainder 14000 is not below 13000, so the target moves
        // to day 2, giving 61000. The target is always greater than the current time.
        long night = (AllayTime.dayTime(level) % 24000L < 13000L ? day : day + 1) * 24000L + 13000L;
        AllayTime.setDayTime(level, night);
    }

    /**
     * Builds the whole strip around the player, replacing whatever was in the box before. Running
     * it again rebuilds the strip.
     */
    public static void build(ServerPlayer player) {
        ServerLevel level = player.level();
        // The anchor for every stage: the player's x and z at height Y. All later offsets are
        // relative to it.
        BlockPos l = new BlockPos(player.getBlockX(), Y, player.getBlockZ());
        pathZ = l.getZ();

        // The corners of the box that gets cleared: x from -52 to +267, y from Y-3 to Y+20, z from
        // -27 to +27 around the anchor. It covers the path, the platforms and the floors laid one
        // block below them.
        BlockPos c1 = l.offset(-52, -3, -27);
        BlockPos c2 = l.offset(267, 20, 27);
        // Every non-player entity in the box, plus a 2-block margin, is removed. This keeps
        // allays, frames and husks from an earlier build from piling up.
        for (Entity old : level.getEntitiesOfClass(Entity.class,
                AABB.encapsulatingFullBlocks(c1, c2).inflate(2),
                e -> !(e instanceof ServerPlayer))) {
            // discard removes the entity outright, so it leaves no drops and no death.
            old.discard();
        }
        for (BlockPos p : BlockPos.betweenClosed(c1, c2)) {
            // A container is emptied before it becomes air, so a rebuild starts with no leftover
            // items.
            if (level.getBlockEntity(p) instanceof Container inv) {
                inv.clearContent();
            }
            // Flag UPDATE_CLIENTS only sends the change to clients, without neighbour updates, so
            // clearing the box does not set off reactions in nearby blocks.
            level.setBlock(p, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
        }

        // a quiet strip: no mob spawning, easy difficulty, Ghost Form without end
        level.getGameRules().set(GameRules.SPAWN_MOBS, false, level.getServer());
        level.getServer().setDifficulty(Difficulty.EASY, true);
        EndlessGhost.set(true);
        NoCostumes.set(false);

        // The path runs from x = START - 6 (-50) to 3 * APART (240), three blocks wide on z -1..1,
        // and ends at the storekeeper's centre.
        for (int x = START - 6; x <= 3 * APART; x++) {
            for (int z = -1; z <= 1; z++) {
                set(level, l.offset(x, 0, z), Blocks.STONE_BRICKS);
            }
        }

        // start runs before builder, because builder places its overflow chests on the start
        // platform, beside the kit and buttons that start sets up. The builder yard itself sits at
        // the anchor, between the start and the camera stage.
        start(level, player, l.offset(START, 0, 0));
        builder(level, player, l, l.offset(START, 0, 0));
        camera(level, player, l.offset(APART, 0, 0));
        spirit(level, player, l.offset(2 * APART, 0, 0));
        storekeeper(level, player, l.offset(3 * APART, 0, 0));

        // Morning; the Day button sets the same time.
        AllayTime.setDayTime(level, 1000L);
        // Clear weather for 120000 ticks, with no rain or thunder.
        level.getServer().setWeatherParameters(120000, 0, false, false);

        // Puts the player on the centre of the start platform's block. Yaw -90 faces east along
        // the path, and pitch 10 looks slightly down.
        player.connection.teleport(l.getX() + START + 0.5, Y + 1.0, l.getZ() + 0.5, -90.0F, 10.0F);
        // a Wisp that follows you
        AbstractModAllay ride = allay(level, player, ModEntityTypes.ALLAY_SPIRIT.get(),
                l.offset(START + 2, 1, 2), "Wisp", false);
        if (ride != null) {
            // Keeps the Wisp from despawning.
            ride.setPersistenceRequired();
        }
        player.sendSystemMessage(Component.literal("New stuff playground: builder, camera + dark room, "
                + "spirit arena + bed, storekeeper - " + APART + " blocks apart along the path east. "
                + "Signs say what to try. (/allayfolks newstuff builds it again)"));
        AllayFolks.LOGGER.info("allayfolks newstuff: built at {}", l);
        JobPlayground.justBuilt = true;
    }

    /**
     * A 13 by 13 start platform (half-width 6) with the kit chest, its signs and four
     * command-block buttons.
     */
    private static void start(ServerLevel level, ServerPlayer player, BlockPos o) {
        platform(level, o, 6, Blocks.SMOOTH_STONE);
        BlockPos kit = o.offset(0, 1, -4);
        // The kit holds 14 stacks, which fit in a single chest's 27 slots.
        chest(level, kit, Direction.SOUTH, List.of(
                new ItemStack(ModItems.ALLAY_SPIRIT_SPAWN_EGG.get(), 4),
                new ItemStack(ModItems.ALLAY_BASIC_SPAWN_EGG.get(), 4),
                new ItemStack(ModItems.ALLAY_UNDEAD_SPAWN_EGG.get(), 4),
                new ItemStack(ModItems.ALLAY_BEE_SPAWN_EGG.get(), 4),
                new ItemStack(ModItems.CAMERA.get()),
                new ItemStack(ModItems.CAMERA.get()),
                new ItemStack(ModItems.PHOTO_BOOK.get()),
                new ItemStack(Items.ITEM_FRAME, 16),
                new ItemStack(ModItems.BUILDER_MALLET.get()),
                new ItemStack(Items.CARVED_PUMPKIN, 4),
                strength(),
                new ItemStack(Items.AMETHYST_SHARD, 16),
                new ItemStack(Items.BED.white()),
                new ItemStack(Items.COOKED_BEEF, 32)));
        sign(level, kit.offset(1, 0, 0), "Kit", "eggs, cameras,", "photo book, frames",
                "pumpkins, potion");
        // buttons: night, day, survival, creative
        BlockPos cb = o.offset(-4, 1, 4);
        // A button press runs this subcommand through the command block; it then needs no player,
        // only the overworld.
        commandButton(level, cb, "allayfolks newstuff night", "Night", "(a new night", "each press)");
        commandButton(level, cb.offset(2, 0, 0), "time set 1000", "Day");
        // @p picks the player nearest the command block.
        commandButton(level, cb.offset(4, 0, 0), "gamemode survival @p", "Survival", "(monsters only", "go for you then)");
        commandButton(level, cb.offset(6, 0, 0), "gamemode creative @p", "Creative");
        sign(level, o.offset(-1, 1, -4), "Wisp, a Spirit", "Allay, follows", "you. Ghost Form", "never runs out");
    }

    /**
     * l is the yard's centre (the anchor), and o is the start platform, where chests for any
     * leftover needs are placed.
     */
    private static void builder(ServerLevel level, ServerPlayer player, BlockPos l, BlockPos o) {
        // the shared builder yard from JobPlayground
        JobPlayground.Yard yard = new JobPlayground.Yard("builder", "Builder",
                ModEntityTypes.ALLAY_BASIC.get(), ModItems.BUILDER_MALLET.get(), (lvl, p) -> {}, 24);
        // Returns the yard's allay, or null. The sign is still placed when it is null, but the
        // cottage and the chests are skipped.
        AbstractModAllay allay = JobPlayground.yard(level, player, l, yard);
        sign(level, l.offset(-22, 1, -2), "Builder", "Job tab: Needs,", "J: gather list", "Track it");
        if (allay == null) {
            return;
        }
        var builder = allay.getJob(BuilderJob.class);
        if (builder == null) {
            return;
        }
        // pick a cottage and place it in the yard
        builder.pick(level, "t:allayfolks:bellflower_cherry");
        // pick must come before place. The result of place is only logged at the end.
        var done = builder.place(level, new Placement(l.offset(-6, 0, 4), Rotation.NONE, Mirror.NONE,
                level.dimension()));
        // the needs, split: every other one goes in the work chest, the rest (and any overflow)
        // into chests by the start
        List<BuilderJob.Need> needs = builder.needs(level);
        List<ItemStack> kitPart = new ArrayList<>();
        List<ItemStack> bubblePart = new ArrayList<>();
        // Each need becomes full stacks plus a remainder. Needs at even indexes go to the work
        // chest and odd ones to the start chests. Example: 150 of a 64-stack item gives 64, 64 and
        // 22. A need of 0 still gives one stack of 1, because of Math.max. An unstackable item
        // gives one stack per item.
        for (int i = 0; i < needs.size(); i++) {
            BuilderJob.Need n = needs.get(i);
            int per = n.item().getDefaultMaxStackSize();
            for (int left = Math.max(1, n.need()); left > 0; left -= per) {
                (i % 2 == 0 ? kitPart : bubblePart).add(new ItemStack(n.item(), Math.min(per, left)));
            }
        }
        // The work chest at l + (3,1,-3) is expected from the yard. If no container is there,
        // kitPart is not placed anywhere.
        if (level.getBlockEntity(l.offset(3, 1, -3)) instanceof Container kit) {
            // Fills from slot 0 and overwrites whatever is in those slots.
            for (int i = 0; i < kitPart.size() && i < kit.getContainerSize(); i++) {
                kit.setItem(i, kitPart.get(i));
            }
            // Stacks that do not fit in the work chest join the start chests' share.
            if (kitPart.size() > kit.getContainerSize()) {
                bubblePart.addAll(kitPart.subList(kit.getContainerSize(), kitPart.size()));
            }
        }
        // two rows of chests by the start, either side of the path
        BlockPos[] spots = {o.offset(3, 1, 4), o.offset(-3, 1, -4)};
        // Ceiling of half. Example: 5 stacks gives per = 3, so row 0 gets stacks 0-2 and row 1
        // gets stacks 3-4. With no stacks, per is 0 and both rows are empty.
        int per = (bubblePart.size() + 1) / 2;
        for (int row = 0; row < spots.length; row++) {
            // Both ends are clamped to the list size, so the second row can be shorter or empty.
            List<ItemStack> part = bubblePart.subList(Math.min(bubblePart.size(), row * per),
                    Math.min(bubblePart.size(), (row + 1) * per));
            // One 27-slot chest for each 27 stacks, placed 2 blocks apart so that neighbours never
            // join into a double chest. Row 0 grows east and row 1 grows west, both facing the
            // path. Example: 60 stacks gives chests of 27, 27 and 6.
            for (int pairIdx = 0; pairIdx * 27 < part.size(); pairIdx++) {
                chest(level, spots[row].offset(row == 0 ? pairIdx * 2 : -pairIdx * 2, 0, 0),
                        row == 0 ? Direction.NORTH : Direction.SOUTH,
                        part.subList(pairIdx * 27, Math.min(part.size(), (pairIdx + 1) * 27)));
            }
        }
        // The sign sits one block south of the first row-0 chest.
        sign(level, o.offset(3, 1, 5), "Your chests:", "what it misses", "(bubbles when", "it's tracked)");
        // a second builder, Maple, to help with the cottage
        AbstractModAllay maple = allay(level, player, ModEntityTypes.ALLAY_MUSHROOM.get(),
                l.offset(2, 1, 2), "Maple", true);
        if (maple != null) {
            // The work chest and job are set before the tool, and helpWith comes last. It is
            // called inside the log arguments, so it runs even when info logging is off, but only
            // when mapleJob is non-null.
            maple.setWorkChest(l.offset(3, 1, -3));
            maple.chooseJob("builder", player);
            maple.setWorkTool(new ItemStack(ModItems.BUILDER_MALLET.get()));
            var mapleJob = maple.getJob(BuilderJob.class);
            AllayFolks.LOGGER.info("allayfolks newstuff: cottage {}, Maple helps {}", done,
                    mapleJob != null && mapleJob.helpWith(level, allay));
        }
    }

    /**
     * The camera stage: a grass platform, a camera block, three allays told to stay, a wall of
     * item frames and a closed dark room to the north-east.
     */
    private static void camera(ServerLevel level, ServerPlayer player, BlockPos o) {
        platform(level, o, HALF, Blocks.GRASS_BLOCK);
        // a Camera block to use and a line of allays to frame
        cameraBlock(level, o.offset(0, 1, 3), Direction.SOUTH);
        sign(level, o.offset(-2, 1, 3), "Camera", "right-click it:", "poses, timer,", "hide mobs");
        EntityType<?>[] models = {
                ModEntityTypes.ALLAY_BEE.get(), ModEntityTypes.ALLAY_MUSHROOM.get(),
                ModEntityTypes.ALLAY_SLIME.get()};
        String[] names = {"Bumble", "Morel", "Gloop"};
        for (int i = 0; i < models.length; i++) {
            // The cast holds because every entry in models is one of the mod's allay types.
            @SuppressWarnings("unchecked")
            EntityType<? extends AbstractModAllay> type = (EntityType<? extends AbstractModAllay>) models[i];
            // The three allays stand at x -2, 0 and 2, in a row 9 blocks south, facing the camera.
            allay(level, player, type, o.offset(-2 + i * 2, 1, 9), names[i], true);
        }
        // a wall of item frames for photos
        for (int x = -5; x <= 5; x++) {
            for (int y = 1; y <= 4; y++) {
                set(level, o.offset(x, y, 13), Blocks.SPRUCE_PLANKS);
            }
        }
        for (int i = 0; i < 4; i++) {
            // Frames at z 12 facing north sit on the wall's north face, at x -3, -1, 1 and 3.
            ItemFrame frame = new ItemFrame(level, o.offset(-3 + i * 2, 3, 12), Direction.NORTH);
            level.addFreshEntity(frame);
        }
        sign(level, o.offset(5, 1, 12), "Photo frames", "and the Photo", "Book (kit)");
        // the dark room: a closed room with a door and a camera inside
        BlockPos room = o.offset(10, 0, -14);
        for (int x = 0; x <= 8; x++) {
            for (int z = 0; z <= 8; z++) {
                for (int y = 0; y <= 5; y++) {
                    boolean shell = x == 0 || x == 8 || z == 0 || z == 8 || y == 0 || y == 5;
                    set(level, room.offset(x, y, z), shell ? Blocks.POLISHED_BLACKSTONE_BRICKS : Blocks.AIR);
                }
            }
        }
        // The door replaces part of the south wall (z 8). Its two halves are set separately, each
        // with UPDATE_CLIENTS, so neither half reacts to the other being missing.
        BlockPos door = room.offset(4, 1, 8);
        level.setBlock(door, Blocks.DARK_OAK_DOOR.defaultBlockState().setValue(DoorBlock.FACING, Direction.NORTH), Block.UPDATE_CLIENTS);
        level.setBlock(door.above(), Blocks.DARK_OAK_DOOR.defaultBlockState()
                .setValue(DoorBlock.FACING, Direction.NORTH).setValue(DoorBlock.HALF, DoubleBlockHalf.UPPER), Block.UPDATE_CLIENTS);
        // The camera inside faces north, away from the door, and takes up the two blocks above the
        // room's floor.
        cameraBlock(level, room.offset(4, 1, 6), Direction.NORTH);
        // Both signs stand at z 9, just outside the south wall.
        sign(level, room.offset(2, 1, 9), "Dark room", "Night button at", "the start (a new", "night each press)");
        sign(level, room.offset(6, 1, 9), "1 in 3 haunted,", "once a night.", "3 nights = a", "Spirit Allay");
    }

    /**
     * The Spirit arena: a moss platform, a sealed vault, a husk cage with a door and lever, a
     * refill button, and a bed.
     */
    private static void spirit(ServerLevel level, ServerPlayer player, BlockPos o) {
        platform(level, o, HALF, Blocks.MOSS_BLOCK);
        // a vault with no door: only Ghost Form gets in
        BlockPos vault = o.offset(-8, 0, 5);
        for (int x = 0; x <= 6; x++) {
            for (int z = 0; z <= 6; z++) {
                for (int y = 1; y <= 5; y++) {
                    boolean shell = x == 0 || x == 6 || z == 0 || z == 6 || y == 5;
                    set(level, vault.offset(x, y, z), shell ? Blocks.STONE_BRICKS : Blocks.AIR);
                }
            }
        }
        set(level, vault.offset(3, 1, 3), Blocks.LANTERN);
        chest(level, vault.offset(3, 1, 4), Direction.NORTH, List.of(new ItemStack(Items.DIAMOND, 3)));
        // The sign stands at z -1, one block outside the vault's north wall.
        sign(level, vault.offset(3, 1, -1), "No way in:", "Ghost Form", "(Wisp's skill)", "through the wall");
        // an iron-barred cage for husks
        BlockPos c = o.offset(6, 0, 6);
        for (int x = 0; x <= 4; x++) {
            for (int z = 0; z <= 4; z++) {
                for (int y = 1; y <= 3; y++) {
                    boolean shell = x == 0 || x == 4 || z == 0 || z == 4;
                    set(level, c.offset(x, y, z), shell ? Blocks.IRON_BARS : Blocks.AIR);
                }
                set(level, c.offset(x, 4, z), Blocks.STONE_BRICK_SLAB);
            }
        }
        // settle the bars against each other so they read as one fence, not isolated columns
        for (int x = 0; x <= 4; x++) {
            for (int z = 0; z <= 4; z++) {
                for (int y = 1; y <= 3; y++) {
                    BlockPos p = c.offset(x, y, z);
                    level.setBlock(p, Block.updateFromNeighbourShapes(level.getBlockState(p), level, p), Block.UPDATE_CLIENTS);
                }
            }
        }
        // an iron door in the cage wall, with a lever outside beside it
        BlockPos door = c.offset(2, 1, 0);
        level.setBlock(door, Blocks.IRON_DOOR.defaultBlockState()
                .setValue(DoorBlock.FACING, Direction.SOUTH), Block.UPDATE_CLIENTS);
        level.setBlock(door.above(), Blocks.IRON_DOOR.defaultBlockState()
                .setValue(DoorBlock.FACING, Direction.SOUTH).setValue(DoorBlock.HALF, DoubleBlockHalf.UPPER), Block.UPDATE_CLIENTS);
        // solid blocks above the door and where the lever hangs
        set(level, door.above(2), Blocks.STONE_BRICKS);
        set(level, c.offset(3, 1, 0), Blocks.STONE_BRICKS);
        set(level, c.offset(3, 2, 0), Blocks.STONE_BRICKS);
        // A wall lever facing north hangs on the stone bricks to its south, at c + (3,1,0), which
        // are set just before it.
        level.setBlock(c.offset(3, 1, -1), Blocks.LEVER.defaultBlockState()
                .setValue(LeverBlock.FACE, AttachFace.WALL)
                .setValue(LeverBlock.FACING, Direction.NORTH), Block.UPDATE_ALL);
        // fill the cage now; the button refills it
        cageLevel = level;
        cage = c.offset(2, 1, 2);
        fillCage();
        sign(level, c.offset(0, 1, -2), "Husks: be in", "Survival, Wisp", "near. 3+ = Possess", "a hit = Chill");
        // The refill button stands outside the cage, north-west of the door.
        BlockPos cb = c.offset(-2, 1, -3);
        commandButton(level, cb, "allayfolks newstuff monsters", "Fill the cage");
        // a bed to try Bedtime with
        BlockPos bed = o.offset(-8, 1, -8);
        level.setBlock(bed, Blocks.BED.red().defaultBlockState()
                .setValue(BedBlock.FACING, Direction.SOUTH).setValue(BedBlock.PART, BedPart.FOOT), Block.UPDATE_ALL);
        level.setBlock(bed.south(), Blocks.BED.red().defaultBlockState()
                .setValue(BedBlock.FACING, Direction.SOUTH).setValue(BedBlock.PART, BedPart.HEAD), Block.UPDATE_ALL);
        sign(level, bed.offset(2, 0, 0), "Bedtime: sleep", "here at night,", "a following allay", "sleeps beside you");
    }

    /** Respawn the husks in the cage. */
    private static void fillCage() {
        // Reads the state left by the last spirit build; either value is null until then.
        ServerLevel level = cageLevel;
        BlockPos p = cage;
        if (level == null || p == null) {
            return;
        }
        // The box is the cage's centre block grown by 3 on each side. It covers the whole cage, so
        // it removes every monster in or near it, not only husks.
        for (Monster old : level.getEntitiesOfClass(Monster.class, new AABB(p).inflate(3))) {
            old.discard();
        }
        // Four husks in a 2 by 2 pattern around the corner of block p: i % 2 steps x and i / 2
        // steps z, each by 1 from -0.5. Example: i = 3 gives (+0.5, +0.5).
        for (int i = 0; i < 4; i++) {
            Monster husk = EntityTypes.HUSK.create(level, EntitySpawnReason.COMMAND);
            if (husk == null) {
                // If creation fails, the remaining husks are not spawned.
                return;
            }
            husk.snapTo(p.getX() - 0.5 + (i % 2), p.getY(), p.getZ() - 0.5 + (i / 2),
                    level.getRandom().nextFloat() * 360.0F, 0.0F);
            husk.setPersistenceRequired();
            level.addFreshEntity(husk);
        }
    }

    /**
     * The storekeeper stage at 3 * APART: a collector yard, a work chest of mixed stock and three
     * pre-seeded target chests.
     */
    private static void storekeeper(ServerLevel level, ServerPlayer player, BlockPos o) {
        // the collector yard from JobPlayground
        JobPlayground.Yard yard = new JobPlayground.Yard("collector", "Storekeeper",
                ModEntityTypes.ALLAY_GOLEM.get(), Items.HOPPER, (lvl, p) -> {}, 14);
        JobPlayground.yard(level, player, o, yard);
        // mixed loose stock in the work chest for the collector to sort out
        if (level.getBlockEntity(o.offset(3, 1, -3)) instanceof Container work) {
            Item[] mixed = {Items.COBBLESTONE, Items.OAK_LOG, Items.WHEAT, Items.DIRT,
                    Items.BIRCH_PLANKS, Items.CARROT, Items.IRON_INGOT, Items.BONE};
            for (int i = 0; i < mixed.length; i++) {
                // Counts run 16, 20, ..., 44, filling slots 0 to 7 from slot 0.
                work.setItem(i, new ItemStack(mixed[i], 16 + i * 4));
            }
        }
        // three chests to sort into, each already holding a sample of its kinds
        chest(level, o.offset(-6, 1, 6), Direction.NORTH, List.of(new ItemStack(Items.COBBLESTONE),
                new ItemStack(Items.DIRT)));
        chest(level, o.offset(0, 1, 8), Direction.NORTH, List.of(new ItemStack(Items.OAK_LOG),
                new ItemStack(Items.BIRCH_PLANKS)));
        chest(level, o.offset(6, 1, 6), Direction.NORTH, List.of(new ItemStack(Items.WHEAT),
                new ItemStack(Items.CARROT)));
        sign(level, o.offset(-2, 1, -3), "Storekeeper", "sorts its chest", "into the chests", "with the most");
    }

    /**
     * Spawns a named allay owned by the player. It returns null, spawning nothing, if the type's
     * create fails.
     */
    @Nullable
    private static AbstractModAllay allay(ServerLevel level, ServerPlayer player,
            EntityType<? extends AbstractModAllay> type, BlockPos at, String name, boolean stays) {
        AbstractModAllay allay = type.create(level, null, at, EntitySpawnReason.COMMAND, false, false);
        if (allay == null) {
            return null;
        }
        // Centred on the block; yaw 180 faces north.
        allay.snapTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, 180.0F, 0.0F);
        allay.skipSpawnAnimation();
        level.addFreshEntity(allay);
        // Owner and OrderedToStay are set by saving the entity's data, editing it and loading it
        // back. The keys must match the names the entity reads when it loads.
        var tag = EntityNbt.saveWithoutId(allay);
        tag.store("Owner", UUIDUtil.CODEC, player.getUUID());
        tag.putBoolean("OrderedToStay", stays);
        EntityNbt.load(allay, tag);
        // Named after the load, so the reloaded tag cannot overwrite the name.
        allay.setCustomName(Component.literal(name));
        return allay;
    }

    /**
     * A square of side 2 * half + 1 (half 6 gives 13 by 13), with dirt one block below. The centre
     * three rows on z stay stone bricks, so the path runs straight through.
     */
    private static void platform(ServerLevel level, BlockPos o, int half, Block top) {
        for (int x = -half; x <= half; x++) {
            for (int z = -half; z <= half; z++) {
                set(level, o.offset(x, -1, z), Blocks.DIRT);
                set(level, o.offset(x, 0, z), Math.abs(z) <= 1 ? Blocks.STONE_BRICKS : top);
            }
        }
    }

    /**
     * A two-block camera: the lower half uses the default state, the upper half is set with HALF
     * upper, and the block entity below is set up once both halves exist.
     */
    private static void cameraBlock(ServerLevel level, BlockPos at, Direction facing) {
        BlockState base = ModBlocks.CAMERA.get().defaultBlockState().setValue(CameraBlock.FACING, facing);
        level.setBlock(at, base, Block.UPDATE_ALL);
        level.setBlock(at.above(), base.setValue(CameraBlock.HALF, DoubleBlockHalf.UPPER), Block.UPDATE_ALL);
        if (level.getBlockEntity(at) instanceof CameraBlockEntity cam) {
            cam.setUp();
        }
    }

    /**
     * Places a single chest and fills it from slot 0. Each stack is copied, so the caller's list
     * is not put into the world. Items beyond the container's size are not placed.
     */
    private static void chest(ServerLevel level, BlockPos at, Direction facing, List<ItemStack> items) {
        level.setBlock(at, Blocks.CHEST.defaultBlockState().setValue(ChestBlock.FACING, facing), Block.UPDATE_CLIENTS);
        if (level.getBlockEntity(at) instanceof Container inv) {
            for (int i = 0; i < items.size() && i < inv.getContainerSize(); i++) {
                inv.setItem(i, items.get(i).copy());
            }
        }
    }

    /**
     * Rotation 8 turns a sign south of the path to face north, toward the path; any other sign
     * gets 0 and faces south, toward it. Only the first four lines are written.
     */
    private static void sign(ServerLevel level, BlockPos at, String... lines) {
        level.setBlock(at, Blocks.OAK_SIGN.defaultBlockState()
                .setValue(StandingSignBlock.ROTATION, at.getZ() > pathZ ? 8 : 0), Block.UPDATE_CLIENTS);
        if (level.getBlockEntity(at) instanceof SignBlockEntity sign) {
            sign.updateText(text -> {
                var editor = text.asMutable();
                for (int i = 0; i < lines.length && i < 4; i++) {
                    editor.setLine(i, Component.literal(lines[i]));
                }
                return editor.asImmutable();
            }, SignTextSlot.FRONT);
        }
    }

    /** A stone button over a command block: the button runs it, the sign says what. */
    private static void commandButton(ServerLevel level, BlockPos at, String command, String... label) {
        set(level, at, Blocks.COMMAND_BLOCK);
        if (level.getBlockEntity(at) instanceof CommandBlockEntity block) {
            block.getCommandBlock().setCommand(command);
            // Marks the block entity changed so the command is saved with the chunk.
            block.setChanged();
        }
        level.setBlock(at.above(), Blocks.STONE_BUTTON.defaultBlockState()
                .setValue(ButtonBlock.FACE, AttachFace.FLOOR), Block.UPDATE_CLIENTS);
        level.setBlock(at.north(), Blocks.OAK_WALL_SIGN.defaultBlockState()
                .setValue(WallSignBlock.FACING, Direction.NORTH), Block.UPDATE_CLIENTS);
        if (level.getBlockEntity(at.north()) instanceof SignBlockEntity sign) {
            sign.updateText(text -> {
                var editor = text.asMutable();
                for (int i = 0; i < label.length && i < 4; i++) {
                    editor.setLine(i, Component.literal(label[i]));
                }
                return editor.asImmutable();
            }, SignTextSlot.FRONT);
        }
    }

    /**
     * A potion of Strength for the kit.
     */
    private static ItemStack strength() {
        ItemStack potion = new ItemStack(Items.POTION);
        potion.set(DataComponents.POTION_CONTENTS, new PotionContents(Potions.STRENGTH));
        return potion;
    }

    /**
     * Places the default state of a block with UPDATE_CLIENTS only, so no neighbour updates; the
     * cage bars get a separate reshaping pass because of this.
     */
    private static void set(ServerLevel level, BlockPos at, Block block) {
        level.setBlock(at, block.defaultBlockState(), Block.UPDATE_CLIENTS);
    }
}
