/*
 * Builds a dev-only flute test area around the player on command and removes what an earlier run
 * left. build sets the shared pathZ first, because sign reads it to turn each sign. It then calms
 * the world and forgets old playground allays. Next it lays the platforms, chest, signs and
 * command buttons, and spawns the named allays through allay, which writes owner, stay order and
 * home into the entity's saved tag and reloads it. The rest subcommand only clears the flute
 * cooldown, so the flute can be played again straight after a call.
 */
package com.renronix.allayfolks.dev;

import com.renronix.allayfolks.AllayFolks;
import com.renronix.allayfolks.AllayTime;
import com.renronix.allayfolks.block.AllayDoorBlock;
import com.renronix.allayfolks.block.AllayHomeBlockEntity;
import com.renronix.allayfolks.colony.AllayRoster;
import com.renronix.allayfolks.entity.AbstractModAllay;
import com.renronix.allayfolks.entity.AllayCompanions;
import com.renronix.allayfolks.entity.EntityNbt;
import com.renronix.allayfolks.registry.ModBlocks;
import com.renronix.allayfolks.registry.ModEntityTypes;
import com.renronix.allayfolks.registry.ModItems;

import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.Difficulty;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ButtonBlock;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.StandingSignBlock;
import net.minecraft.world.level.block.WallSignBlock;
import net.minecraft.world.level.block.entity.CommandBlockEntity;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.entity.SignText;
import net.minecraft.world.level.block.entity.SignTextSlot;
import net.minecraft.world.level.block.state.properties.AttachFace;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * Dev playground for flute testing: {@code /allayfolks fluteground} (gamemasters, dev runs only) clears
 * a platform in the sky, builds a chest with the flute and spare eggs, puts signs and command buttons
 * on the ground, claims Biscuit to the player, and spawns Pip up close (song 1 2 3 4 5), Moss at
 * +150 east with its own door (song 5 4 3 2 1) and Fern at +600 east, inside its own home door
 * (song 1 3 5 3 1). Ember waits in the Nether. It forgets earlier playground allays first so it can
 * be run repeatedly.
 */
public final class FluteGround {
    /**
     * Zero-based pipe indexes, while the signs count keys from 1: PIP {0,1,2,3,4} is shown as "1 2
     * 3 4 5", FERN {0,2,4,2,0} as "1 3 5 3 1", EMBER {2,2,2,2,2} as "3 3 3 3 3".
     */
    private static final int[] PIP = {0, 1, 2, 3, 4};

    private static final int[] MOSS = {4, 3, 2, 1, 0};
    private static final int[] FERN = {0, 2, 4, 2, 0};
    private static final int[] EMBER = {2, 2, 2, 2, 2};

    /** Height of the overworld platform. */
    private static final int Y = 200;
    /**
     * Eastward distances in blocks from the centre to Moss's and Fern's platforms.
     */
    private static final int NEAR = 150;
    private static final int FAR = 600;

    /** Z of the playground centre: signs south of it are turned to face north. */
    private static int pathZ;

    @SubscribeEvent
    public void onRegisterCommands(RegisterCommandsEvent event) {
        // In production the command tree is never registered, so the command does not exist there
        // at all.
        if (FMLEnvironment.isProduction()) {
            return;
        }
        // Brigadier merges literal nodes with the same name, so this allayfolks root can share one
        // tree with other allayfolks subcommands.
        event.getDispatcher()
                .register(
                        Commands.literal("allayfolks")
                                .then(Commands.literal("fluteground")
                                        .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                                        .executes(ctx -> {
                                            // Returning 1 reports a single success to the command
                                            // source.
                                            build(ctx.getSource().getPlayerOrException());
                                            return 1;
                                        })
                                        // Clears the flute's cooldown.
                                        .then(Commands.literal("rest").executes(ctx -> {
                                            // Removes the cooldown filed under the flute's
                                            // registry id on the player who ran the command; no
                                            // other state changes.
                                            ctx.getSource()
                                                    .getPlayerOrException()
                                                    .getCooldowns()
                                                    .removeCooldown(
                                                            BuiltInRegistries.ITEM.getKey(ModItems.PAN_FLUTE.get()));
                                            return 1;
                                        }))));
    }

    public static void build(ServerPlayer player) {
        ServerLevel level = player.level();
        // Takes X and Z from the player but always builds at Y 200, whatever the terrain below.
        BlockPos center = new BlockPos(player.getBlockX(), Y, player.getBlockZ());
        // Must be set before any sign call, since sign compares each sign's Z against it.
        pathZ = center.getZ();

        // Clears a 25 by 16 by 25 box (-12..12 across, -3..12 up). This holds the radius-10
        // platform, 21 by 21 on two layers, plus room above it.
        clear(level, center.offset(-12, -3, -12), center.offset(12, 12, 12));

        // Calm, bright and dry: no mob spawning, peaceful, morning, long clear weather.
        level.getGameRules().set(GameRules.SPAWN_MOBS, false, level.getServer());
        // The true argument forces the difficulty change.
        level.getServer().setDifficulty(Difficulty.PEACEFUL, true);
        AllayTime.setDayTime(level, 1000);
        // Clear weather for 120000 ticks (100 minutes at 20 ticks a second), with no rain and no
        // thunder.
        level.getServer().setWeatherParameters(120_000, 0, false, false);

        // Runs before any allay is spawned: it walks the player's roster by name, and the fresh
        // allays would otherwise be caught and removed too.
        forgetOld(player);

        // Near: kit chest, signs, command buttons, Biscuit and Pip.
        platform(level, center, 10, Blocks.GRASS_BLOCK);
        chest(
                level,
                center.offset(-2, 1, -5),
                new ItemStack(ModItems.PAN_FLUTE.get()),
                new ItemStack(ModItems.ALLAY_BASIC_SPAWN_EGG.get(), 4),
                new ItemStack(ModItems.ALLAY_BEE_SPAWN_EGG.get(), 4),
                new ItemStack(ModItems.ALLAY_MUSHROOM_SPAWN_EGG.get(), 4),
                new ItemStack(Items.SWEET_BERRIES, 32),
                new ItemStack(ModBlocks.ALLAY_DOOR.get(), 4));
        // Every sign and button sits at Z offset -5, north of pathZ, so the signs get rotation 0.
        sign(level, center.offset(-3, 1, -5), "Kit", "flute, eggs,", "food, doors");
        sign(level, center.offset(-6, 1, -5), "Songs (keys 1-5)", "Pip: 1 2 3 4 5", "Moss: 5 4 3 2 1", "Fern: 1 3 5 3 1");
        sign(level, center.offset(-7, 1, -5), "Ember: 3 3 3 3 3", "(in the Nether)", "Biscuit: none -", "use the flute on it");
        sign(level, center.offset(-8, 1, -5), "Pip: here", "Moss: 150 east", "Fern: 600 east,", "inside its door");
        commandButton(
                level,
                center.offset(2, 1, -5),
                "execute as @p run allayfolks fluteground rest",
                "Flute rested",
                "(no wait after",
                "a call)");
        commandButton(
                level,
                center.offset(4, 1, -5),
                "execute as @p run allayfolks fluteground",
                "Build again",
                "(all back where",
                "they started)");
        // The coordinates are fixed into the command when it is built, so the button returns to
        // this run's centre even after the player moves away.
        commandButton(
                level,
                center.offset(6, 1, -5),
                "execute in minecraft:overworld run tp @p " + center.getX() + " " + (Y + 1) + " " + center.getZ(),
                "Back here",
                "(from anywhere)");
        // Biscuit has no song and becomes the player's companion.
        AbstractModAllay biscuit =
                allay(level, player, ModEntityTypes.ALLAY_BASIC.get(), center.offset(1, 1, 2), "Biscuit", null, null);
        // allay returns null when the entity type fails to create one; in that case there is no
        // claim.
        if (biscuit != null) {
            AllayCompanions.claim(player, biscuit);
        }
        allay(level, player, ModEntityTypes.ALLAY_BEE.get(), center.offset(-3, 1, 3), "Pip", PIP, null);

        // Moss's area is smaller: a 13 by 12 by 13 clear box (-6..6, -3..8) and an 11 by 11
        // platform (radius 5).
        BlockPos fields = center.offset(NEAR, 0, 0);
        clear(level, fields.offset(-6, -3, -6), fields.offset(6, 8, 6));
        platform(level, fields, 5, Blocks.MOSS_BLOCK);
        // The returned door position becomes Moss's home, stored as HomePos.
        BlockPos home = door(level, fields.offset(0, 1, -3));
        allay(level, player, ModEntityTypes.ALLAY_MUSHROOM.get(), fields.offset(0, 1, 1), "Moss", MOSS, home);

        // Far: Fern, placed inside its own prebuilt home.
        BlockPos beyond = center.offset(FAR, 0, 0);
        clear(level, beyond.offset(-6, -3, -6), beyond.offset(6, 8, 6));
        platform(level, beyond, 5, Blocks.MOSS_BLOCK);
        BlockPos beyondHome = door(level, beyond.offset(0, 1, -3));
        AbstractModAllay fern = allay(
                level, player, ModEntityTypes.ALLAY_MUSHROOM.get(), beyond.offset(0, 1, 1), "Fern", FERN, beyondHome);
        // A warning is logged only when the door holds a home block entity that refuses Fern. A
        // null Fern or a different block entity skips this silently.
        if (fern != null
                && level.getBlockEntity(beyondHome) instanceof AllayHomeBlockEntity fernHome
                && !fernHome.tryAddOccupant(fern)) {
            AllayFolks.LOGGER.warn("allayfolks fluteground: Fern didn't go in");
        }

        // Ember: in the Nether, at the overworld position scaled by 1:8.
        ServerLevel nether = level.getServer().getLevel(Level.NETHER);
        // getLevel returns null when the server has no Nether, and then Ember is not built.
        if (nether != null) {
            // Integer division rounds toward zero, so X -13 gives -1 and X 13 gives 1. Y is fixed
            // at 100.
            BlockPos furnace = new BlockPos(center.getX() / 8, 100, center.getZ() / 8);
            nether.getChunk(furnace); // loads the chunk before building
            clear(nether, furnace.offset(-6, -3, -6), furnace.offset(6, 8, 6));
            platform(nether, furnace, 5, Blocks.NETHER_BRICKS);
            BlockPos emberHome = door(nether, furnace.offset(0, 1, -3));
            // Ember's HomeDimension is written from the Nether level passed in here, not from the
            // overworld.
            allay(nether, player, ModEntityTypes.ALLAY_BLAZE.get(), furnace.offset(0, 1, 1), "Ember", EMBER, emberHome);
        }
        // Replaces whatever the player held in the main hand.
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.PAN_FLUTE.get()));
        // Yaw 180 faces north, toward the chest, signs and buttons at Z -5. Pitch 10 tilts the
        // view slightly downward.
        player.connection.teleport(center.getX() + 0.5, Y + 1, center.getZ() + 0.5, 180, 10);
        player.sendSystemMessage(Component.literal(
                "Flute playground: Biscuit follows you (no song yet), Pip is here, Moss 150 east, Fern inside its door 600 east, Ember in the Nether. Songs on the signs. (/allayfolks fluteground builds it again)"));
        AllayFolks.LOGGER.info("allayfolks fluteground: built at {}", center);
    }

    /** Removes leftovers of a previous playground by their names. */
    private static void forgetOld(ServerPlayer player) {
        // Only allays in this player's roster are considered; others with the same names are left
        // alone.
        AllayRoster roster = AllayRoster.get(player.level().getServer());
        // Loops over a snapshot, so forgetting entries while looping doesn't touch the collection
        // being iterated.
        for (UUID id : List.copyOf(roster.idsOf(player.getUUID()))) {
            CompoundTag info = roster.infoOf(id);
            // Missing info gives an empty name, which matches none of the quoted names below.
            String name = info == null ? "" : info.getStringOr("Name", "");
            for (String n : new String[] {"Biscuit", "Pip", "Moss", "Fern", "Ember"}) {
                // The match includes the surrounding quotes, so a name that only contains "Pip"
                // inside a longer word does not match.
                if (name.contains("\"" + n + "\"")) {
                    boolean found = false;
                    // Searches every dimension, since a playground allay may be in any of them. It
                    // is discarded wherever it is loaded.
                    for (ServerLevel any : player.level().getServer().getAllLevels()) {
                        Entity e = any.getEntity(id);
                        if (e != null) {
                            e.discard();
                            found = true;
                        }
                    }
                    // One whose chunk isn't loaded (Ember, with the player in the overworld) leaves
                    // once it turns up.
                    if (!found) {
                        // Nothing was loaded to discard, so the roster is told the allay is gone.
                        roster.markGone(id);
                    }
                    // Forgets the id whether or not the entity was found.
                    roster.forget(player.level().getServer(), id);
                }
            }
        }
        // Drop the old companion mark.
        UUID companion = AllayCompanions.get(player);
        // Drops the player's current companion mark even when it isn't a playground allay, so
        // Biscuit's claim starts clean.
        if (companion != null) {
            AllayCompanions.forget(player, companion);
        }
    }

    @Nullable
    private static AbstractModAllay allay(
            ServerLevel level,
            ServerPlayer player,
            EntityType<? extends AbstractModAllay> type,
            BlockPos pos,
            String name,
            @Nullable int[] song,
            @Nullable BlockPos homePos) {
        // Creates the allay without the vertical spawn offsets and without adding it to the world
        // yet. Null means creation failed.
        AbstractModAllay allay = type.create(level, null, pos, EntitySpawnReason.COMMAND, false, false);
        if (allay == null) {
            return null;
        }
        // Centre on the block.
        allay.snapTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, 0, 0);
        allay.skipSpawnAnimation();
        allay.setPersistenceRequired(); // never despawns
        // The allay is in the world before its tag is saved and reloaded below.
        level.addFreshEntity(allay);
        // Owner, stay order and home are written through the saved tag.
        CompoundTag tag = EntityNbt.saveWithoutId(allay);
        tag.store("Owner", UUIDUtil.CODEC, player.getUUID());
        // Only Biscuit follows; the others stay put.
        tag.putBoolean("OrderedToStay", !"Biscuit".equals(name));
        if (homePos != null) {
            tag.store("HomePos", BlockPos.CODEC, homePos);
            // Stores the dimension id of the level the allay is in, so Ember's home resolves in
            // the Nether.
            tag.putString("HomeDimension", level.dimension().identifier().toString());
        }
        EntityNbt.load(allay, tag);
        allay.setCustomName(Component.literal(name));
        // A null song leaves the allay's existing song unchanged, which is Biscuit's case.
        if (song != null) {
            allay.setSong(song);
        }
        // Runs last, after the name and song are set, so the roster is updated from the finished
        // allay. forgetOld later reads the Name back from roster info.
        allay.updateRoster(level, "world");
        return allay;
    }

    /** Places an allay door facing south, backed by stone bricks north and below; returns its position. */
    private static BlockPos door(ServerLevel level, BlockPos lower) {
        // The block north of the door is stone bricks, and so is the block under it. The door
        // itself faces south, toward the platform centre.
        BlockPos grille = lower.north();
        set(level, grille, Blocks.STONE_BRICKS);
        set(level, lower.below(), Blocks.STONE_BRICKS);
        level.setBlock(
                lower,
                ModBlocks.ALLAY_DOOR.get().defaultBlockState().setValue(AllayDoorBlock.FACING, Direction.SOUTH),
                Block.UPDATE_ALL);
        // The lower door block is the position passed to allay as HomePos.
        return lower;
    }

    /** Empties a box of blocks and of all non-player entities near it. */
    private static void clear(ServerLevel level, BlockPos from, BlockPos to) {
        // The entity search box is the block box grown by 2 on every side. Players are kept,
        // everything else is discarded, including earlier playground allays standing nearby.
        for (Entity old : level.getEntitiesOfClass(
                Entity.class, AABB.encapsulatingFullBlocks(from, to).inflate(2), e -> !(e instanceof ServerPlayer))) {
            old.discard();
        }
        for (BlockPos pos : BlockPos.betweenClosed(from, to)) {
            // Containers are emptied before they are replaced, so their old items don't carry into
            // the new build.
            if (level.getBlockEntity(pos) instanceof Container inv) {
                inv.clearContent();
            }
            // UPDATE_CLIENTS sends the change to clients without neighbour updates, which keeps
            // clearing a large box cheap.
            level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
        }
    }

    /**
     * Lays a square of side 2·radius+1, with dirt one below and the top block at centre height.
     * Radius 5 gives 11 by 11, which is 121 columns.
     */
    private static void platform(ServerLevel level, BlockPos center, int radius, Block top) {
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                set(level, center.offset(dx, -1, dz), Blocks.DIRT);
                set(level, center.offset(dx, 0, dz), top);
            }
        }
    }

    /**
     * Faces the chest south. The stacks are copied, and only as many as the container has slots
     * are placed.
     */
    private static void chest(ServerLevel level, BlockPos pos, ItemStack... contents) {
        level.setBlock(
                pos,
                Blocks.CHEST.defaultBlockState().setValue(ChestBlock.FACING, Direction.SOUTH),
                Block.UPDATE_CLIENTS);
        if (level.getBlockEntity(pos) instanceof Container container) {
            for (int i = 0; i < contents.length && i < container.getContainerSize(); i++) {
                container.setItem(i, contents[i].copy());
            }
        }
    }

    /** Standing oak sign with up to four lines. */
    private static void sign(ServerLevel level, BlockPos pos, String... lines) {
        // Rotation 8 turns signs south of pathZ to face north, and rotation 0 faces the rest
        // south. In both cases they face the centre.
        level.setBlock(
                pos,
                Blocks.OAK_SIGN.defaultBlockState().setValue(StandingSignBlock.ROTATION, pos.getZ() > pathZ ? 8 : 0),
                Block.UPDATE_CLIENTS);
        if (level.getBlockEntity(pos) instanceof SignBlockEntity sign) {
            SignText.Mutable text = sign.getText(SignTextSlot.FRONT).asMutable();
            // Caps at four lines, the most a sign side holds. setLine returns the text to keep, so
            // it is reassigned.
            for (int i = 0; i < lines.length && i < 4; i++) {
                text = text.setLine(i, Component.literal(lines[i]));
            }
            sign.setText(text.asImmutable(), SignTextSlot.FRONT);
        }
    }

    /**
     * A pushable command button: a command block with a stone button on top and a wall sign on its
     * south side reading what it does.
     */
    private static void commandButton(ServerLevel level, BlockPos pos, String command, String... label) {
        set(level, pos, Blocks.COMMAND_BLOCK);
        // setChanged marks the block entity as modified, so the command is saved with the chunk.
        if (level.getBlockEntity(pos) instanceof CommandBlockEntity block) {
            block.getCommandBlock().setCommand(command);
            block.setChanged();
        }
        // The button sits on the floor of the command block's top face, and pressing it powers the
        // block beneath it.
        level.setBlock(
                pos.above(),
                Blocks.STONE_BUTTON.defaultBlockState().setValue(ButtonBlock.FACE, AttachFace.FLOOR),
                Block.UPDATE_CLIENTS);
        // The wall sign hangs on the command block's south face, on the side the player faces
        // after teleport.
        level.setBlock(
                pos.south(),
                Blocks.OAK_WALL_SIGN.defaultBlockState().setValue(WallSignBlock.FACING, Direction.SOUTH),
                Block.UPDATE_CLIENTS);
        if (level.getBlockEntity(pos.south()) instanceof SignBlockEntity sign) {
            SignText.Mutable text = sign.getText(SignTextSlot.FRONT).asMutable();
            for (int i = 0; i < label.length && i < 4; i++) {
                text = text.setLine(i, Component.literal(label[i]));
            }
            sign.setText(text.asImmutable(), SignTextSlot.FRONT);
        }
    }

    /**
     * Plain placement without neighbour updates, used by every fill in this class.
     */
    private static void set(ServerLevel level, BlockPos pos, Block block) {
        level.setBlock(pos, block.defaultBlockState(), Block.UPDATE_CLIENTS);
    }
}
