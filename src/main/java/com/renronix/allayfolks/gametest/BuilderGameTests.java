package com.renronix.allayfolks.gametest;

import com.renronix.allayfolks.AllayFolks;
import com.renronix.allayfolks.build.Blueprint;
import com.renronix.allayfolks.build.BlueprintItems;
import com.renronix.allayfolks.build.Blueprints;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.SharedConstants;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTestAssertException;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.SlabType;
import com.renronix.allayfolks.build.BlueprintUploads;
import com.renronix.allayfolks.build.BuilderPayloads;
import com.renronix.allayfolks.entity.AbstractModAllay;
import com.renronix.allayfolks.entity.EntityNbt;
import com.renronix.allayfolks.entity.job.BuilderJob;
import java.util.Arrays;
import java.util.UUID;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import com.renronix.allayfolks.block.BuilderCrateBlockEntity;
import com.renronix.allayfolks.build.BuilderStoreTake;
import com.renronix.allayfolks.build.Placement;
import java.util.LinkedHashMap;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import com.renronix.allayfolks.AllayTime;
import com.renronix.allayfolks.build.StructureFinds;
import com.renronix.allayfolks.colony.AllayMaps;
import com.renronix.allayfolks.photo.Photos;
import java.util.function.Predicate;
import java.util.function.ToIntFunction;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.CommonHooks;
import net.neoforged.neoforge.transfer.transaction.Transaction;
import net.neoforged.neoforge.transfer.transaction.TransactionContext;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.AABB;
import java.util.concurrent.ConcurrentHashMap;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.level.BlockEvent;
import com.renronix.allayfolks.colony.AllayUnlocks;
import com.renronix.allayfolks.entity.job.BuilderMoves;
import java.util.function.BiFunction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.properties.Property;
import com.renronix.allayfolks.block.BuilderToolboxBlockEntity;
import com.renronix.allayfolks.menu.BuilderCrateMenu;
import net.minecraft.core.component.DataComponents;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.storage.TagValueInput;
import net.neoforged.neoforge.transfer.item.ItemResource;
import org.jetbrains.annotations.Nullable;
import net.minecraft.network.chat.ComponentContents;
import net.minecraft.network.chat.contents.TranslatableContents;

// Game tests for the builder's blueprint reading, bill of materials and file handling, plus
// helpers that build sample data.
public final class BuilderGameTests {
    private BuilderGameTests() {}

    private static void check(boolean ok, String what) {
        // This is reported against tick 0 of the test.
        if (!ok) throw new GameTestAssertException(Component.literal(what), 0);
    }

    private static ListTag ints(int... values) {
        ListTag list = new ListTag();
        for (int value : values) list.add(IntTag.valueOf(value));
        return list;
    }

    // A one tall strip of blocks, the way a structure file lists them.
    private static CompoundTag row(Object... blocks) {
        CompoundTag tag = new CompoundTag();
        tag.put("size", ints(blocks.length, 1, 1));
        ListTag palette = new ListTag();
        ListTag list = new ListTag();
        for (int x = 0; x < blocks.length; x++) {
            // A raw CompoundTag goes into the palette as it is, so a test can name a block that
            // isn't registered. Palette index always equals x, so a block repeated in the row gets
            // its own palette entry each time.
            palette.add(blocks[x] instanceof CompoundTag raw
                    ? raw : NbtUtils.writeBlockState((BlockState) blocks[x]));
            CompoundTag block = new CompoundTag();
            block.put("pos", ints(x, 0, 0));
            block.putInt("state", x);
            list.add(block);
        }
        tag.put("palette", palette);
        tag.put("blocks", list);
        tag.put("entities", new ListTag());
        // The current data version is stamped on, so the reader sees the row as up to date.
        return NbtUtils.addCurrentDataVersion(tag);
    }

    /**
     * A file the reader refuses turns into a failed test with its reason.
     */
    private static BlueprintItems.Bill billOf(GameTestHelper helper, Object... blocks) {
        try {
            return BlueprintItems.bill(helper.getLevel(),
                    Blueprints.read(row(blocks), "Test", "file"));
        } catch (IOException e) {
            throw new GameTestAssertException(Component.literal("not read: " + e.getMessage()), 0);
        }
    }

    private static void needs(BlueprintItems.Bill bill, Item item, int count) {
        // A missing item counts as 0, so asking for a count of 0 also passes when the item is
        // absent.
        check(bill.needs().getOrDefault(item, 0) == count,
                "needs " + count + " x " + item + ", bill says " + bill.needs());
    }

    // Air, structure void, flowing water and a missing mod's blocks are dropped; the missing
    // mod's blocks are counted by name. Leaves are kept persistent and a cauldron is set down empty.
    @GameTest(template = PLATFORM)
    public static void blueprintKeepsOnlyWhatsBuilt(GameTestHelper helper) throws IOException {
        CompoundTag modBlock = new CompoundTag();
        modBlock.putString("Name", "some_mod_not_here:fancy_bricks");
        Blueprint b = Blueprints.read(row(
                Blocks.STONE.defaultBlockState(),
                Blocks.AIR.defaultBlockState(),
                Blocks.STRUCTURE_VOID.defaultBlockState(),
                Blocks.WATER.defaultBlockState().setValue(BlockStateProperties.LEVEL, 3),
                Blocks.WATER.defaultBlockState(),
                modBlock,
                modBlock,
                Blocks.OAK_LEAVES.defaultBlockState(),
                Blocks.WATER_CAULDRON.defaultBlockState()), "Test", "file");
        // Of the 9 blocks, only these 4 survive. Water with LEVEL 3 is flowing, while the default
        // water is a source. Indices 2 and 3 below count only the kept blocks, in row order.
        check(b.blocks().size() == 4, "stone, the water source, leaves and the cauldron, got " + b.blocks());
        check(b.unknown().getOrDefault("some_mod_not_here:fancy_bricks", 0) == 2,
                "the missing mod's block listed twice, got " + b.unknown());
        check(b.blocks().get(2).state().getValue(BlockStateProperties.PERSISTENT),
                "leaves set down by hand never wither");
        check(b.blocks().get(3).state().is(Blocks.CAULDRON), "a cauldron is set down empty");
        // The size is still 9 after dropping 5 blocks, because it comes from the file's "size" and
        // not from what was kept.
        check(b.size().getX() == 9, "its size is the file's");
        helper.succeed();
    }

    // A chest is read without its contents, a spawner without its mob, and a sign keeps only its
    // text. A spawner can't be built at all.
    @GameTest(template = PLATFORM)
    public static void blueprintNeverCopiesContents(GameTestHelper helper) throws IOException {
        CompoundTag file = row(
                Blocks.CHEST.defaultBlockState(),
                Blocks.OAK_SIGN.defaultBlockState(),
                Blocks.SPAWNER.defaultBlockState());
        ListTag blocks = file.getListOrEmpty("blocks");
        CompoundTag chest = new CompoundTag();
        ListTag items = new ListTag();
        CompoundTag diamond = new CompoundTag();
        diamond.putString("id", "minecraft:diamond");
        diamond.putInt("count", 64);
        items.add(diamond);
        chest.put("Items", items);
        // A loot table counts as contents too, so the chest's data must come back as null
        // altogether.
        chest.putString("LootTable", "minecraft:chests/end_city_treasure");
        blocks.getCompoundOrEmpty(0).put("nbt", chest);
        CompoundTag sign = new CompoundTag();
        sign.put("front_text", new CompoundTag());
        sign.getCompoundOrEmpty("front_text").putString("color", "red");
        // The sign gets a copy so it holds its own list rather than the chest's one. Its Items
        // must be stripped while front_text stays.
        sign.put("Items", items.copy());
        blocks.getCompoundOrEmpty(1).put("nbt", sign);
        CompoundTag spawner = new CompoundTag();
        spawner.put("SpawnData", new CompoundTag());
        blocks.getCompoundOrEmpty(2).put("nbt", spawner);
        Blueprint b = Blueprints.read(file, "Test", "file");
        check(b.blocks().get(0).data() == null,
                "a chest's contents are left behind, got " + b.blocks().get(0).data());
        CompoundTag kept = b.blocks().get(1).data();
        check(kept != null && kept.contains("front_text") && !kept.contains("Items"),
                "a sign keeps its words and nothing else, got " + kept);
        check(b.blocks().get(2).data() == null, "a spawner's mob is left behind");
        BlueprintItems.Bill bill = BlueprintItems.bill(helper.getLevel(), b);
        check(bill.cantBuild().containsKey(Blocks.SPAWNER) && !bill.needs().containsKey(Items.SPAWNER),
                "a spawner can't be built, bill " + bill);
        needs(bill, Items.CHEST, 1);
        helper.succeed();
    }

    // Blocks whose price isn't simply the item that looks like them: two-part blocks, stacked
    // blocks, fluids, potted plants, crops, waxed copper and blocks that can't be built at all.
    // Every bucket comes back empty.
    @GameTest(template = PLATFORM)
    public static void billOfTrickyBlocks(GameTestHelper helper) {
        BlueprintItems.Bill bill = billOf(helper,
                Blocks.OAK_DOOR.defaultBlockState(),
                Blocks.OAK_DOOR.defaultBlockState().setValue(BlockStateProperties.DOUBLE_BLOCK_HALF,
                        DoubleBlockHalf.UPPER),
                Blocks.BED.red().defaultBlockState(),
                Blocks.BED.red().defaultBlockState().setValue(BlockStateProperties.BED_PART, BedPart.HEAD),
                Blocks.STONE_SLAB.defaultBlockState().setValue(BlockStateProperties.SLAB_TYPE, SlabType.DOUBLE),
                Blocks.CANDLE.defaultBlockState().setValue(BlockStateProperties.CANDLES, 3),
                Blocks.SNOW.defaultBlockState().setValue(BlockStateProperties.LAYERS, 4),
                Blocks.SEA_PICKLE.defaultBlockState().setValue(BlockStateProperties.PICKLES, 2),
                Blocks.WATER.defaultBlockState(),
                Blocks.LAVA.defaultBlockState(),
                Blocks.OAK_STAIRS.defaultBlockState().setValue(BlockStateProperties.WATERLOGGED, true),
                Blocks.POTTED_POPPY.defaultBlockState(),
                Blocks.FLOWER_POT.defaultBlockState(),
                Blocks.WALL_TORCH.defaultBlockState(),
                Blocks.WHEAT.defaultBlockState(),
                Blocks.REDSTONE_WIRE.defaultBlockState(),
                Blocks.KELP_PLANT.defaultBlockState(),
                Blocks.DYED_CANDLE_CAKE.white().defaultBlockState(),
                Blocks.FARMLAND.defaultBlockState(),
                Blocks.POWDER_SNOW.defaultBlockState(),
                Blocks.FIRE.defaultBlockState(),
                Blocks.PISTON_HEAD.defaultBlockState(),
                Blocks.COPPER_BLOCK.waxed().unaffected().defaultBlockState(),
                Blocks.CUT_COPPER_STAIRS.waxed().weathered().defaultBlockState(),
                Blocks.BEDROCK.defaultBlockState(),
                Blocks.NETHER_PORTAL.defaultBlockState(),
                Blocks.COMMAND_BLOCK.defaultBlockState());
        needs(bill, Items.OAK_DOOR, 1); // both halves of a door are the one thing
        needs(bill, Items.BED.red(), 1);
        // A double slab is two slabs.
        needs(bill, Items.STONE_SLAB, 2);
        needs(bill, Items.CANDLE, 3);
        needs(bill, Items.SNOW, 4);
        needs(bill, Items.SEA_PICKLE, 2);
        needs(bill, Items.WATER_BUCKET, 3);
        needs(bill, Items.LAVA_BUCKET, 1);
        needs(bill, Items.OAK_STAIRS, 1);
        // Two pots: the empty pot, and the one under the poppy.
        needs(bill, Items.FLOWER_POT, 2);  // a potted plant is a pot and a plant
        needs(bill, Items.POPPY, 1);
        needs(bill, Items.TORCH, 1);       // a wall torch is a torch
        needs(bill, Items.WHEAT_SEEDS, 1);
        needs(bill, Items.REDSTONE, 1);
        needs(bill, Items.KELP, 1);
        needs(bill, Items.CAKE, 1);        // a candle cake is a cake and a candle
        needs(bill, Items.DYED_CANDLE.white(), 1);
        needs(bill, Items.DIRT, 1);        // farmland is tilled dirt
        needs(bill, Items.POWDER_SNOW_BUCKET, 1);
        needs(bill, Items.COPPER_BLOCK.weathering().unaffected(), 1); // a waxed block needs its plain form
        needs(bill, Items.CUT_COPPER_STAIRS.weathering().weathered(), 1);
        // Two waxed copper blocks in the row, so two honeycombs.
        needs(bill, Items.HONEYCOMB, 2);   // one honeycomb per waxed block
        check(!bill.needs().containsKey(Items.COPPER_BLOCK.waxed().unaffected()),
                "a waxed block is bought as plain + honeycomb");
        // 5 = 3 water buckets + 1 lava + 1 powder snow, each handed back empty once poured.
        check(bill.back().getOrDefault(Items.BUCKET, 0) == 5, "every bucket comes back empty, got " + bill.back());
        // A tool is listed apart from what is used up, and isn't counted in needs.
        check(bill.tools().contains(Items.FLINT_AND_STEEL), "a fire needs flint and steel, not used up");
        // The spawner isn't in this row, so exactly these three must be listed.
        check(bill.cantBuild().keySet().equals(Set.of(
                        Blocks.BEDROCK, Blocks.NETHER_PORTAL, Blocks.COMMAND_BLOCK)),
                "can't build: " + bill.cantBuild());
        check(!bill.needs().containsKey(Items.AIR), "nothing costs air");
        helper.succeed();
    }

    // The cherry cottage, read from the mod's own templates: named for its file, inside its box,
    // listed bottom up, with a price. A template that doesn't exist reads as none.
    @GameTest(template = PLATFORM)
    public static void blueprintReadsTheCottage(GameTestHelper helper) throws IOException {
        Blueprint cottage = Blueprints.fromTemplate(helper.getLevel(),
                Identifier.fromNamespaceAndPath("allayfolks", "bellflower_cherry"));
        check(cottage != null && cottage.blocks().size() > 100, "the cherry cottage is read");
        check("Bellflower Cherry".equals(cottage.name()) && "mod".equals(cottage.source()),
                "named for its file, one of the mod's: " + cottage.name());
        // Starting at 0 works because every position is checked against the box, and the list must
        // never go down in y.
        int lastY = 0;
        for (Blueprint.Placed block : cottage.blocks()) {
            check(block.pos().getX() < cottage.size().getX()
                            && block.pos().getY() < cottage.size().getY()
                            && block.pos().getZ() < cottage.size().getZ(),
                    "inside its box: " + block);
            check(block.pos().getY() >= lastY, "listed bottom up");
            lastY = block.pos().getY();
        }
        BlueprintItems.Bill bill = BlueprintItems.bill(helper.getLevel(), cottage);
        check(!bill.needs().isEmpty() && !bill.needs().containsKey(Items.AIR), "it has a price");
        // The bill is logged so it can be looked over by hand.
        List<String> lines = new ArrayList<>();
        for (Map.Entry<Item, Integer> need : bill.needs().entrySet()) {
            // Only the path is logged, without the namespace, to keep the lines short.
            lines.add(need.getValue() + " " + BuiltInRegistries.ITEM.getKey(need.getKey()).getPath());
        }
        AllayFolks.LOGGER.info(
                "allayfolks builder: {} = {} blocks, size {}, needs {}, back {}, can't build {}, unknown {}",
                cottage.name(), bill.blocks(), cottage.size().toShortString(), lines,
                bill.back(), bill.cantBuild(), cottage.unknown());
        // A missing template gives null rather than an exception.
        check(Blueprints.fromTemplate(helper.getLevel(),
                Identifier.fromNamespaceAndPath("allayfolks", "no_such_building")) == null,
                "no such building = none");
        helper.succeed();
    }

    // A structure file on disk is read and named for its file; one too big, not NBT, empty or of
    // another format is refused with a reason.
    @GameTest(template = PLATFORM)
    public static void blueprintFilesAreReadOrRefused(GameTestHelper helper) throws IOException {
        Path folder = Files.createTempDirectory("allayfolks-blueprints");
        try {
            Path good = folder.resolve("my_little-house.nbt");
            // The name is built from the file name: "my_little-house.nbt" must read as "My Little
            // House".
            NbtIo.writeCompressed(row(Blocks.OAK_PLANKS.defaultBlockState(), Blocks.GLASS.defaultBlockState()),
                    good);
            Blueprint read = Blueprints.readFile(good);
            check(read.blocks().size() == 2 && "My Little House".equals(read.name())
                    && "file".equals(read.source()), "the file is read: " + read);

            CompoundTag huge = row(Blocks.STONE.defaultBlockState());
            // Only "size" is changed, to 129 wide. The one block inside stays, so this file is
            // refused for its size alone.
            huge.put("size", ints(129, 1, 1));
            Path big = folder.resolve("big.nbt");
            NbtIo.writeCompressed(huge, big);
            Path junk = folder.resolve("junk.nbt");
            Files.writeString(junk, "this is not a structure");
            Path empty = folder.resolve("empty.nbt");
            // This is valid compressed NBT with no structure in it.
            NbtIo.writeCompressed(new CompoundTag(), empty);
            Path other = folder.resolve("castle.litematic");
            // The extension alone should get this refused, whatever the contents.
            Files.writeString(other, "x");
            for (Path bad : List.of(big, junk, empty, other)) {
                try {
                    Blueprints.readFile(bad);
                    // This throw is not an IOException, so the catch below lets it through and the
                    // test fails.
                    throw new GameTestAssertException(
                            Component.literal(bad.getFileName() + " should have been refused"), 0);
                } catch (IOException refused) {
                    // Every refusal must carry a message, since that text is the reason given
                    // back.
                    check(refused.getMessage() != null && !refused.getMessage().isEmpty(),
                            "refused with a reason");
                }
            }
        } finally {
            // Files.list holds the folder open until it is closed. The files go first because a
            // folder can only be deleted once empty.
            try (Stream<Path> files = Files.list(folder)) {
                for (Path file : files.toList()) Files.deleteIfExists(file);
            }
            Files.deleteIfExists(folder);
        }
        helper.succeed();
    }

    private static final String PLATFORM = "platform";
    /**
     * This is a full block state with every property. checkSponge expects the stairs to face east.
     */
    private static final String STAIRS = "minecraft:oak_stairs[facing=east,half=bottom,shape=straight,waterlogged=false]";
    private static final String SIGN = "minecraft:oak_sign[rotation=4,waterlogged=false]";
    private static final String CHEST = "minecraft:chest[facing=north,type=single,waterlogged=false]";
    private static final String COTTAGE = "t:allayfolks:bellflower_cherry";

    private static int dataVersion() {
        // Sponge files carry this so the reader treats their blocks as current and doesn't upgrade
        // them.
        return SharedConstants.getCurrentVersion().dataVersion().version();
    }

    private static CompoundTag signText() {
        CompoundTag text = new CompoundTag();
        ListTag messages = new ListTag();
        // These are four lines, "Hello" and three blank ones, each written as a quoted JSON
        // string.
        for (String line : new String[] {"\"Hello\"", "\"\"", "\"\"", "\"\""}) {
            messages.add(StringTag.valueOf(line));
        }
        text.put("messages", messages);
        CompoundTag data = new CompoundTag();
        data.put("front_text", text);
        return data;
    }

    // A chest holding a stack of diamonds.
    private static CompoundTag chestItems() {
        CompoundTag item = new CompoundTag();
        item.putString("id", "minecraft:diamond");
        item.putInt("count", 64);
        // Slot 0 puts the stack in the chest's first slot. checkSponge expects these contents to
        // be dropped on reading.
        item.putByte("Slot", (byte) 0);
        ListTag items = new ListTag();
        items.add(item);
        CompoundTag data = new CompoundTag();
        data.put("Items", items);
        return data;
    }

    // A floor of planks with stairs at (0,1,0), a chest at (1,1,0) and a sign at (2,1,1).
    private static int[] spongeBlocks() {
        // Sponge indexes a block as x + z*Width + y*Width*Length, here x + z*3 + y*6. So 6 is
        // (0,1,0), 7 is (1,1,0) and 11 is (2,1,1), which must match the positions checkSponge
        // looks up.
        int[] blocks = new int[3 * 2 * 2];
        // Indices 0 to 5 are the whole y = 0 layer. Entries left at 0 are air in spongePalette.
        for (int i = 0; i < 6; i++) {
            blocks[i] = 1; // floor of planks
        }
        blocks[6] = 2;  // stairs
        blocks[7] = 4;  // chest
        blocks[11] = 3; // sign
        return blocks;
    }

    // LEB128, the way Sponge packs its block data.
    private static byte[] varints(int[] values) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int value : values) {
            // Each pass writes 7 low bits with the high bit set to mean "more follows". For
            // example, 300 is written as 0xAC then 0x02. The unsigned shift makes a negative value
            // end after 5 bytes instead of looping forever.
            while ((value & ~0x7F) != 0) {
                out.write((value & 0x7F) | 0x80);
                value >>>= 7;
            }
            out.write(value);
        }
        return out.toByteArray();
    }

    private static CompoundTag spongePalette() {
        CompoundTag palette = new CompoundTag();
        palette.putInt("minecraft:air", 0);
        palette.putInt("minecraft:oak_planks", 1);
        palette.putInt(STAIRS, 2);
        palette.putInt(SIGN, 3);
        palette.putInt(CHEST, 4);
        return palette;
    }

    // One block entity: version 2 keeps its data in the entity's root, version 3 nests it under
    // "Data".
    private static CompoundTag spongeEntity(int x, int y, int z, String id, CompoundTag data, boolean v3) {
        CompoundTag entity = new CompoundTag();
        entity.putIntArray("Pos", new int[] {x, y, z});
        entity.putString("Id", id);
        if (v3) {
            entity.put("Data", data);
        } else {
            // In version 2 the block's data sits beside Pos and Id instead of in its own tag.
            entity.merge(data);
        }
        return entity;
    }

    // Sponge version 2: the schematic is the root.
    static CompoundTag spongeV2() {
        CompoundTag s = new CompoundTag();
        s.putInt("Version", 2);
        s.putInt("DataVersion", dataVersion());
        s.putShort("Width", (short) 3);
        s.putShort("Height", (short) 2);
        s.putShort("Length", (short) 2);
        s.put("Palette", spongePalette());
        // This is one past the highest palette index, 4.
        s.putInt("PaletteMax", 5);
        s.putByteArray("BlockData", varints(spongeBlocks()));
        ListTag tiles = new ListTag();
        tiles.add(spongeEntity(2, 1, 1, "minecraft:sign", signText(), false));
        tiles.add(spongeEntity(1, 1, 0, "minecraft:chest", chestItems(), false));
        s.put("BlockEntities", tiles);
        return s;
    }

    // Sponge version 3: the schematic sits under "Schematic", its blocks under "Blocks".
    private static CompoundTag spongeV3() {
        CompoundTag body = new CompoundTag();
        body.putInt("Version", 3);
        body.putInt("DataVersion", dataVersion());
        body.putShort("Width", (short) 3);
        body.putShort("Height", (short) 2);
        body.putShort("Length", (short) 2);
        CompoundTag blocks = new CompoundTag();
        blocks.put("Palette", spongePalette());
        blocks.putByteArray("Data", varints(spongeBlocks()));
        ListTag tiles = new ListTag();
        tiles.add(spongeEntity(2, 1, 1, "minecraft:sign", signText(), true));
        tiles.add(spongeEntity(1, 1, 0, "minecraft:chest", chestItems(), true));
        blocks.put("BlockEntities", tiles);
        body.put("Blocks", blocks);
        CompoundTag root = new CompoundTag();
        root.put("Schematic", body);
        return root;
    }

    /**
     * This is shared by both Sponge versions, so the two must come out as the same 3 x 2 x 2
     * blueprint.
     */
    private static void checkSponge(Blueprint b, String what) {
        check(b.size().equals(new Vec3i(3, 2, 2)),
                what + ": size " + b.size());
        // Of the 12 cells, the 3 left as air are dropped, leaving 6 planks plus the stairs, the
        // chest and the sign.
        check(b.blocks().size() == 9, what + ": " + b.blocks().size() + " blocks, not 9");
        Map<BlockPos, Blueprint.Placed> at = new HashMap<>();
        b.blocks().forEach(placed -> at.put(placed.pos(), placed));
        Blueprint.Placed stairs = at.get(new BlockPos(0, 1, 0));
        check(stairs != null && stairs.state().is(Blocks.OAK_STAIRS)
                && stairs.state().getValue(BlockStateProperties.HORIZONTAL_FACING)
                == Direction.EAST, what + ": stairs " + stairs);
        Blueprint.Placed chest = at.get(new BlockPos(1, 1, 0));
        // The chest must arrive empty, while the sign below keeps its text.
        check(chest != null && chest.state().is(Blocks.CHEST) && chest.data() == null,
                what + ": the chest came with its contents: " + chest);
        Blueprint.Placed sign = at.get(new BlockPos(2, 1, 1));
        check(sign != null && sign.state().is(Blocks.OAK_SIGN) && sign.data() != null
                && sign.data().contains("front_text"), what + ": sign " + sign);
        check(at.get(new BlockPos(2, 0, 1)) != null
                && at.get(new BlockPos(2, 0, 1)).state().is(Blocks.OAK_PLANKS), what + ": the floor");
    }

    // Packs values of the given bit width tightly into longs; a value may span two longs.
    private static long[] pack(int[] values, int bits) {
        // The word count is worked out in long and rounded up, so a large count times bits can't
        // overflow an int. For example, 12 values at 3 bits fill 36 bits, which fits in one long.
        // Every value must be non-negative and fit in bits, or its high bits spill into its
        // neighbours.
        long[] out = new long[(int) (((long) values.length * bits + 63) / 64)];
        for (int i = 0; i < values.length; i++) {
            long bit = (long) i * bits;
            int word = (int) (bit >> 6);
            int offset = (int) (bit & 63);
            out[word] |= (long) values[i] << offset;
            // A value that starts near the end of a word carries on into the next one. At 5 bits,
            // value 12 starts at bit 60; its low 4 bits go into word 0 and the shift by 64 - 60
            // puts the last bit at the bottom of word 1.
            if (offset + bits > 64) out[word + 1] |= (long) values[i] >>> (64 - offset);
        }
        return out;
    }

    private static CompoundTag xyz(int x, int y, int z) {
        CompoundTag tag = new CompoundTag();
        tag.putInt("x", x);
        tag.putInt("y", y);
        tag.putInt("z", z);
        return tag;
    }


	/**
	 * Builds one Litematica region: the palette in index order, the packed block states, and an
	 * empty block entity list.
	 */
	private static CompoundTag litematicRegion(CompoundTag position, CompoundTag size, List<String> palette, int[] values) {
		CompoundTag region = new CompoundTag();
		region.put("Position", position);
		region.put("Size", size);
		ListTag paletteTag = new ListTag();
		for (String state : palette) {
			CompoundTag entry = new CompoundTag();
			entry.putString("Name", state);
			paletteTag.add(entry);
		}
		region.put("BlockStatePalette", paletteTag);
		// Bits per palette index are the bit length of the highest index, never below 2. Five
		// states give highest index 4, so 3 bits. Two states give index 1, which is 1 bit raised
		// to 2.
		region.putLongArray("BlockStates", pack(values, Math.max(2, 32 - Integer.numberOfLeadingZeros(palette.size() - 1))));
		region.put("TileEntities", new ListTag());
		return region;
	}

	/**
	 * Two regions with different sizes and palettes; the second one has a negative size, so it runs
	 * back from its Position.
	 */
	public static CompoundTag litematic() {
		// Six values fill the 3x1x2 floor, x fastest and then z. So (0,0,0)=stone, (2,0,0)=glass,
		// (0,0,1)=oak planks and (2,0,1)=dirt, as checked below.
		CompoundTag floor = litematicRegion(xyz(0, 0, 0), xyz(3, 1, 2),
				List.of("minecraft:air", "minecraft:stone", "minecraft:dirt", "minecraft:glass", "minecraft:oak_planks"),
				new int[]{1, 2, 3, 4, 1, 2});
		// Counted from the low corner (0,1,0), x runs fastest and then z. So value 4, the only
		// air, lands at (1,1,1), and the other five are glass.
		CompoundTag roof = litematicRegion(xyz(2, 1, 1), xyz(-3, 1, -2),
				List.of("minecraft:air", "minecraft:glass"),
				new int[]{1, 1, 1, 1, 0, 1});
		CompoundTag regions = new CompoundTag();
		regions.put("Floor", floor);
		regions.put("Roof", roof);
		CompoundTag root = new CompoundTag();
		root.putInt("Version", 6);
		root.putInt("MinecraftDataVersion", dataVersion());
		root.put("Metadata", new CompoundTag());
		root.put("Regions", regions);
		return root;
	}

	@GameTest(template = "platform")
	public static void schematicFormatsAreRead(GameTestHelper helper) throws IOException {
		checkSponge(Blueprints.readAny(spongeV2(), "Test", "file"), "sponge v2");
		checkSponge(Blueprints.readAny(spongeV3(), "Test", "file"), "sponge v3");

		Blueprint lite = Blueprints.readAny(litematic(), "Test", "file");
		// The floor at y 0 and the roof at y 1 together make the combined size 3x2x2.
		check(lite.size().equals(new Vec3i(3, 2, 2)), "litematic size " + lite.size());
		Map<BlockPos, BlockState> at = new HashMap<>();
		lite.blocks().forEach(placed -> at.put(placed.pos(), placed.state()));
		// Eleven is the six floor blocks plus the five roof glass blocks. Air is never counted as
		// a block.
		check(lite.blocks().size() == 11, "litematic: " + lite.blocks().size() + " blocks, not 11: " + at);
		check(at.get(new BlockPos(0, 0, 0)).is(Blocks.STONE) && at.get(new BlockPos(2, 0, 0)).is(Blocks.GLASS)
				&& at.get(new BlockPos(0, 0, 1)).is(Blocks.OAK_PLANKS) && at.get(new BlockPos(2, 0, 1)).is(Blocks.DIRT), "litematic floor: " + at);
		check(!at.containsKey(new BlockPos(1, 1, 1)) && at.get(new BlockPos(0, 1, 0)).is(Blocks.GLASS),
				"litematic roof: " + at);

		// Both formats are read from a .schem or a .litematic file too.
		Path folder = Files.createTempDirectory("allayfolks-schematics");
		try {
			Path schem = folder.resolve("tiny_house.schem");
			NbtIo.writeCompressed(spongeV3(), schem);
			checkSponge(Blueprints.readFile(schem), "a .schem file");
			// The space in the name checks that the file is still found and read.
			Path litematic = folder.resolve("Tiny House.litematic");
			NbtIo.writeCompressed(litematic(), litematic);
			check(Blueprints.readFile(litematic).blocks().size() == 11, "a .litematic file");
		} finally {
			// Files.deleteIfExists refuses a folder that still has files in it, so the files go
			// first. Being in finally, this also runs when a check above fails.
			try (Stream<Path> files = Files.list(folder)) {
				for (Path file : files.toList()) Files.deleteIfExists(file);
			}
			Files.deleteIfExists(folder);
		}

		// The old format, and anything short of a whole schematic, are refused with a reason.
		CompoundTag mcedit = new CompoundTag();
		// These keys mark the old format, which has no Sponge or Litematica layout.
		mcedit.putByteArray("Blocks", new byte[8]);
		mcedit.putString("Materials", "Alpha");
		CompoundTag missing = spongeV2();
		// Every entry points at palette index 9, and this tag must be refused.
		missing.putByteArray("BlockData", varints(new int[]{9, 9, 9}));
		CompoundTag shortData = spongeV2();
		// Two entries are fewer than the schematic's volume.
		shortData.putByteArray("BlockData", varints(new int[]{1, 1}));
		CompoundTag huge = spongeV2();
		// This width is one past 128, and the tag must be refused.
		huge.putShort("Width", (short) 129);
		CompoundTag liteShort = litematic();
		// An empty BlockStates array leaves the floor region with no data at all.
		liteShort.getCompoundOrEmpty("Regions").getCompoundOrEmpty("Floor").putLongArray("BlockStates", new long[0]);
		for (CompoundTag bad : List.of(mcedit, missing, shortData, huge, liteShort)) {
			try {
				Blueprints.readAny(bad, "Bad", "file");
				// GameTestAssertException is not an IOException, so it passes the catch and fails
				// the test. Reaching this line means the bad tag was accepted.
				throw new GameTestAssertException(Component.literal("a bad file was read: " + bad.keySet()), 0);
			} catch (IOException refused) {
				check(refused.getMessage() != null && !refused.getMessage().isEmpty(), "refused with no reason");
			}
		}
		helper.succeed();
	}

	/**
	 * These are the gzip-compressed NBT bytes a sent file would carry.
	 */
	private static byte[] packed(CompoundTag tag) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		NbtIo.writeCompressed(tag, out);
		return out.toByteArray();
	}

	/**
	 * A sent file is kept under a flat key, listed and can be picked by a builder; files that can't be
	 * kept are refused and leave nothing behind.
	 */
	@GameTest(template = "platform")
	public static void sentBlueprintsAreKeptAndPicked(GameTestHelper helper) throws IOException {
		MinecraftServer server = helper.getLevel().getServer();
		UUID sender = UUID.randomUUID();
		// The random part keeps this name apart from files kept by earlier runs. The space checks
		// that keys are flattened.
		String name = "Sent Test " + sender.toString().substring(0, 8) + ".schem";
		byte[] bytes = packed(spongeV2());
		// The file is split into two pieces to test a transfer of more than one piece.
		int half = bytes.length / 2;

		// Only the last piece ends the transfer.
		check(BlueprintUploads.receive(server, sender, "c:a", name, 0, 2,
				Arrays.copyOfRange(bytes, 0, half)) == null, "the first piece was taken as the whole file");
		BlueprintUploads.Result kept = BlueprintUploads.receive(
				server, sender, "c:a", name, 1, 2, Arrays.copyOfRange(bytes, half, bytes.length));
		check(kept != null && kept.error().isEmpty() && kept.key().startsWith("w:"),
				"not kept: " + kept);
		String key = kept.key();
		check(!key.contains(" ") && key.endsWith(".schem"), "kept under a name with spaces: " + key);

		// Kept means readable and listed under #sent.
		checkSponge(BuilderJob.read(helper.getLevel(), key), "the sent file");
		check(BuilderPayloads.list(helper.getLevel()).stream()
						.anyMatch(entry -> entry.key().equals(key) && "#sent".equals(entry.group())),
				"the sent file isn't on the list");

		// Sending the same file again keeps it under the same key.
		BlueprintUploads.Result again = BlueprintUploads.receive(
				server, sender, "c:a", name, 0, 1, bytes);
		check(again != null && key.equals(again.key()), "sent twice, kept twice: " + again);

		// Another file of the same name is kept apart.
		BlueprintUploads.Result other = BlueprintUploads.receive(
				server, sender, "c:b", name, 0, 1, packed(litematic()));
		check(other != null && !other.key().isEmpty() && !key.equals(other.key()), "another file of that name replaced the first: " + other);
		// This count is taken after the good files are kept. Any refused send that leaves a file
		// changes it.
		int before = BlueprintUploads.files(server).size();

		// Refused: a file that isn't a schematic, a piece sent out of turn and the wrong kind of file.
		// None of them leaves a file behind.
		BlueprintUploads.Result junk = BlueprintUploads.receive(
				server, sender, "c:c", "junk.schem", 0, 1, "not a schematic".getBytes());
		check(junk != null && junk.key().isEmpty() && !junk.error().isEmpty(), "junk was kept: " + junk);
		BlueprintUploads.Result outOfTurn = BlueprintUploads.receive(
				server, sender, "c:d", name, 1, 2, bytes);
		check(outOfTurn != null && outOfTurn.key().isEmpty(), "a piece out of turn was taken: " + outOfTurn);
		BlueprintUploads.Result exe = BlueprintUploads.receive(
				server, sender, "c:e", "virus.exe", 0, 1, bytes);
		check(exe != null && exe.key().isEmpty(), "a .exe was kept: " + exe);
		check(BlueprintUploads.files(server).size() == before, "a refused file was left in the folder");
		// A name with folders is kept under a flat name, and a key can't leave the folder.
		BlueprintUploads.Result sneaky = BlueprintUploads.receive(
				server, sender, "c:f", "../../sneaky.schem", 0, 1, bytes);
		check(sneaky != null && sneaky.key().equals("w:sneaky.schem"),
				"a name with folders: " + sneaky);
		// A key with folder steps must read as nothing rather than reach outside the upload
		// folder.
		check(BuilderJob.read(helper.getLevel(), "w:../level.dat") == null, "a key may leave the folder");

		// A builder can pick the sent file and still read it after a rejoin.
		ServerPlayer player = AllayGameTests.player(helper);
		AbstractModAllay allay = AllayGameTests.pet(helper, player, true);
		BuilderJob job = builder(helper, allay, player);
		check(job.pick(helper.getLevel(), key) && key.equals(job.blueprintKey()) && !job.needs(helper.getLevel()).isEmpty(), "a builder can't pick the sent file");
		CompoundTag saved = EntityNbt.saveWithoutId(allay);
		// Without its UUID, the loaded copy does not share an id with the allay still in the
		// level.
		saved.remove("UUID");
		AbstractModAllay back = AllayGameTests.allay(helper);
		EntityNbt.load(back, saved);
		check(back.getJob(BuilderJob.class).blueprint(helper.getLevel()) != null, "after a rejoin the sent file can't be read");
		back.discard();

		for (String file : List.of(key, other.key(), sneaky.key())) {
			// Cuts off the two-character "w:" prefix to get the file name in the upload folder.
			Files.deleteIfExists(BlueprintUploads.folder(server).resolve(file.substring(2)));
		}
		helper.succeed();
	}

	/**
	 * Switches the allay to the builder job and fails the test if the job was not taken.
	 */
	private static BuilderJob builder(GameTestHelper helper, AbstractModAllay allay, ServerPlayer player) {
		allay.chooseJob("builder", player);
		check("builder".equals(allay.getChosenJob()), "the builder job isn't taken: " + allay.getChosenJob());
		return allay.getJob(BuilderJob.class);
	}

	/**
	 * A builder keeps its picked blueprint through bad picks, a rejoin and a change of job, and can
	 * go back to none.
	 */
	@GameTest(template = "platform")
	public static void builderKeepsItsBlueprint(GameTestHelper helper) {
		ServerPlayer player = AllayGameTests.player(helper);
		AbstractModAllay allay = AllayGameTests.pet(helper, player, true);
		BuilderJob job = builder(helper, allay, player);
		check(job.blueprintKey().isEmpty() && job.needs(helper.getLevel()).isEmpty(), "a new builder has a blueprint already");

		check(job.pick(helper.getLevel(), "t:allayfolks:bellflower_cherry"), "the cottage can't be picked");
		check(!job.pick(helper.getLevel(), "t:allayfolks:no_such_building")
						&& "t:allayfolks:bellflower_cherry".equals(job.blueprintKey()), "a missing blueprint was taken over the cottage: " + job.blueprintKey());
		check(!job.pick(helper.getLevel(), "nonsense") && "t:allayfolks:bellflower_cherry".equals(job.blueprintKey()), "a key of no kind was taken");
		check(job.pick(helper.getLevel(), "t:allayfolks:bellflower_cherry") && "t:allayfolks:bellflower_cherry".equals(job.blueprintKey()), "picked twice, it's lost");

		CompoundTag saved = EntityNbt.saveWithoutId(allay);
		saved.remove("UUID");
		AbstractModAllay back = AllayGameTests.allay(helper);
		EntityNbt.load(back, saved);
		BuilderJob loaded = back.getJob(BuilderJob.class);
		check("builder".equals(back.getChosenJob()) && "t:allayfolks:bellflower_cherry".equals(loaded.blueprintKey()),
				"after a rejoin: job " + back.getChosenJob() + ", blueprint " + loaded.blueprintKey());
		check(loaded.blueprint(helper.getLevel()) != null && !loaded.needs(helper.getLevel()).isEmpty(),
				"after a rejoin it can't read its blueprint");

		// Away to another job and back finds the blueprint still there; picking none clears it.
		back.chooseJob("collector", player);
		back.chooseJob("builder", player);
		check("t:allayfolks:bellflower_cherry".equals(back.getJob(BuilderJob.class).blueprintKey()), "a job changed and back lost the blueprint");
		// An empty key is a valid pick that clears the blueprint, so pick returns true here.
		check(loaded.pick(helper.getLevel(), "") && loaded.blueprintKey().isEmpty() && loaded.needs(helper.getLevel()).isEmpty(), "can't go back to none");
		back.discard();
		helper.succeed();
	}

	/** What an allay can get is what it carries and what's in its work chest: the count reads both. */
	@GameTest(template = "platform", batch = "builder_counts")
	public static void builderCountsWhatItCanGet(GameTestHelper helper) {
		ServerPlayer player = AllayGameTests.player(helper);
		AbstractModAllay allay = AllayGameTests.pet(helper, player, true);
		BuilderJob job = builder(helper, allay, player);
		check(job.pick(helper.getLevel(), "t:allayfolks:bellflower_cherry"), "the cottage can't be picked");

		// With nothing anywhere, nothing is done; with the backpack and the chest holding the need together, it is.
		List<BuilderJob.Need> needs = job.needs(helper.getLevel());
		check(needs.stream().noneMatch(BuilderJob.Need::done), "something's there with nothing anywhere: " + needs);
		// At least 2 are needed so the need can be split as 1 in the backpack and the rest in the
		// chest.
		BuilderJob.Need first = needs.stream().filter(candidate -> !candidate.tool() && candidate.need() >= 2).findFirst().orElseThrow();
		Item item = first.item();
		int need = first.need();
		allay.getBackpack().setItem(0, new ItemStack(item, 1));
		BlockPos chest = AllayGameTests.placeWorkChest(helper, allay, new BlockPos(8, 1, 2));
		// If no container is there, the chest stays empty and the count check below fails.
		if (helper.getLevel().getBlockEntity(chest) instanceof Container container) {
			container.setItem(0, new ItemStack(item, need - 1));
		}
		BuilderJob.Need now = job.needs(helper.getLevel()).stream().filter(n -> n.item() == item).findFirst().orElseThrow();
		check(now.have() == need && now.done(), "backpack 1 + chest " + (need - 1) + " counted as " + now.have() + " of " + need);

		// A met need is sorted after the missing ones.
		List<BuilderJob.Need> sorted = job.needs(helper.getLevel());
		// The met need must be last, unless other needs are also met and could share the tail.
		check(sorted.get(sorted.size() - 1).item() == item || sorted.stream().filter(BuilderJob.Need::done).count() > 1,
				"a need that's met isn't after the missing ones: " + sorted);

		// Emptying the work chest takes its share of the count away again.
		if (helper.getLevel().getBlockEntity(chest) instanceof Container emptied) emptied.clearContent();
		check(!job.needs(helper.getLevel()).stream().filter(n -> n.item() == item).findFirst().orElseThrow().done(),
				"an emptied chest still counts");
		BuilderPayloads.StatePayload state = BuilderPayloads.state(
				helper.getLevel(), job);
		check("t:allayfolks:bellflower_cherry".equals(state.key()) && "Bellflower Cherry".equals(state.name()) && state.missing() > 0 && !state.unreadable(), "its Blueprint line: " + state);
		helper.succeed();
	}

	/** Give takes only what one material misses, Fill all what the others miss, never from worn slots. */
	@GameTest(template = "platform")
	public static void builderIsGivenWhatItMisses(GameTestHelper helper) {
		ServerPlayer player = AllayGameTests.player(helper);
		AbstractModAllay allay = AllayGameTests.pet(helper, player, true);
		BuilderJob job = builder(helper, allay, player);

		// With no blueprint, Give takes nothing at all.
		player.getInventory().setItem(0, new ItemStack(Items.CHERRY_PLANKS, 64));
		check(job.give(helper.getLevel(), player, null).total() == 0 && player.getInventory().getItem(0).getCount() == 64,
				"taken with nothing picked");

		check(job.pick(helper.getLevel(), "t:allayfolks:bellflower_cherry"), "the cottage can't be picked");
		BlockPos chestPos = AllayGameTests.placeWorkChest(helper, allay, new BlockPos(8, 1, 2));
		List<BuilderJob.Need> needs = job.needs(helper.getLevel());
		// Under 64 means one stack in the player's hands covers the whole need. b is any other
		// material that fits in a stack.
		BuilderJob.Need a = needs.stream().filter(need -> !need.tool() && need.need() >= 2 && need.need() < 64).findFirst().orElseThrow();
		BuilderJob.Need b = needs.stream().filter(need -> !need.tool() && need.item() != a.item() && need.need() < 64).findFirst().orElseThrow();

		// Give one: what they carry ends up in the chest up to the need, nothing else moves, and nothing
		// from their armour slots can be touched.
		player.getInventory().clearContent();
		player.getInventory().setItem(0, new ItemStack(a.item(), 64));
		player.getInventory().setItem(1, new ItemStack(b.item(), 64));
		player.getInventory().setItem(38, new ItemStack(a.item(), 64)); // a worn slot, not carried
		BuilderJob.Given one = job.give(helper.getLevel(), player, a.item());
		check(one.items().keySet().equals(Set.of(a.item())) && one.total() == a.need() && !one.full(), "Give took " + one);
		check(player.getInventory().getItem(0).getCount() == 64 - a.need() && player.getInventory().getItem(1).getCount() == 64,
				"the player's stacks after Give");
		check(job.needs(helper.getLevel()).stream().filter(n -> n.item() == a.item()).findFirst().orElseThrow().done(), "given, still missing");
		int inChest = 0;
		if (helper.getLevel().getBlockEntity(chestPos) instanceof Container chest) inChest = chest.countItem(a.item());
		check(inChest == a.need(), "the work chest got " + inChest + " of " + a.need());
		// Giving again takes nothing more.
		check(job.give(helper.getLevel(), player, a.item()).total() == 0, "Give twice took more");

		// Fill all: takes another material, in full, and stops there.
		BuilderJob.Given fill = job.give(helper.getLevel(), player, null);
		// Only b can be taken, because a is already met and the player carries nothing else.
		check(fill.items().keySet().equals(Set.of(b.item())) && fill.total() == b.need(), "Fill all took " + fill);
		check(job.give(helper.getLevel(), player, null).total() == 0, "a second Fill all took more");
		check(player.getInventory().getItem(38).getCount() == 64, "took from what they wear");

		// The payload sent for the footer line.
		BuilderPayloads.GivenPayload payload = BuilderPayloads.given(fill);
		check(payload.items().size() == 1 && payload.counts().get(0) == b.need() && !payload.full(), "the footer line's payload: " + payload);
		helper.succeed();
	}

	/** With no room in the backpack or the work chest, Give takes nothing and says it's full. */
	@GameTest(template = "platform")
	public static void builderGivenWithNoRoom(GameTestHelper helper) {
		ServerPlayer player = AllayGameTests.player(helper);
		AbstractModAllay allay = AllayGameTests.pet(helper, player, false);
		BuilderJob job = builder(helper, allay, player);
		check(job.pick(helper.getLevel(), "t:allayfolks:bellflower_cherry"), "the cottage can't be picked");

		// The work chest and the backpack are filled to the brim, and the search radius is kept small.
		BlockPos chestPos = AllayGameTests.placeWorkChest(helper, allay, new BlockPos(8, 12, 2));
		job.keepToRadiusForTests(10);
		if (helper.getLevel().getBlockEntity(chestPos) instanceof Container chest) {
			for (int slot = 0; slot < chest.getContainerSize(); slot++) chest.setItem(slot, new ItemStack(Items.BEDROCK, 64));
		}
		for (int slot = 0; slot < allay.getBackpack().getContainerSize(); slot++) {
			allay.getBackpack().setItem(slot, new ItemStack(Items.BEDROCK, 64));
		}
		BuilderJob.Need a = job.needs(helper.getLevel()).stream().filter(need -> !need.tool() && need.need() >= 2).findFirst().orElseThrow();
		player.getInventory().clearContent();
		player.getInventory().setItem(0, new ItemStack(a.item(), 64));
		BuilderJob.Given given = job.give(helper.getLevel(), player, null);
		// Any take with no room fails. Before failing, this gathers where the items ended up.
		if (given.total() != 0) {
			// Report where the taken items went.
			StringBuilder where = new StringBuilder("backpack " + allay.getBackpack().countItem(a.item())
					+ " of " + allay.getBackpack().getContainerSize());
			BlockPos middle = chestPos;
			// Searches an 81x17x81 box centred on the work chest for containers holding the item.
			for (BlockPos pos : BlockPos.betweenClosed(middle.offset(-40, -8, -40), middle.offset(40, 8, 40))) {
				if (helper.getLevel().getBlockEntity(pos) instanceof Container container
						&& container.countItem(a.item()) > 0) {
					where.append(", ").append(helper.getLevel().getBlockState(pos).getBlock())
							.append(" at ").append(pos.subtract(chestPos)).append(": ").append(container.countItem(a.item()));
				}
			}
			check(false, "with no room: " + given + " -> " + where);
		}
		// Reached only when nothing was taken, and then the result must report full.
		check(given.full(), "with no room: " + given);
		check(player.getInventory().getItem(0).is(a.item()) && player.getInventory().getItem(0).getCount() == 64,
				"lost with no room: " + player.getInventory().getItem(0));
		helper.succeed();
	}

	/** In creative, Give makes what's missing without taking from the player; in survival it needs the items. */
	@GameTest(template = "platform")
	public static void builderGivenInCreative(GameTestHelper helper) {
		ServerPlayer player = AllayGameTests.player(helper);
		AbstractModAllay allay = AllayGameTests.pet(helper, player, false);
		BuilderJob job = builder(helper, allay, player);
		check(job.pick(helper.getLevel(), "t:allayfolks:bellflower_cherry"), "the cottage can't be picked");
		BlockPos chestPos = AllayGameTests.placeWorkChest(helper, allay, new BlockPos(8, 18, 2));
		BuilderJob.Need a = job.needs(helper.getLevel()).stream().filter(need -> !need.tool() && need.need() >= 2 && need.need() < 64).findFirst().orElseThrow();
		player.getInventory().clearContent();
		player.setGameMode(GameType.CREATIVE);
		BuilderJob.Given given = job.give(helper.getLevel(), player, a.item());
		// Creative makes only the shortfall, which is need minus what is already there.
		check(given.total() == a.need() - a.have() && !given.full(), "creative Give: " + given + " for " + a);
		check(player.getInventory().isEmpty(), "creative Give put things on the player");
		// Nothing but a container is counted, so a missing chest reads as 0 and fails the check.
		int inChest = helper.getLevel().getBlockEntity(chestPos) instanceof Container chest ? chest.countItem(a.item()) : 0;
		check(inChest == a.need() - a.have(), "the work chest got " + inChest);
		check(job.give(helper.getLevel(), player, a.item()).total() == 0, "creative Give twice made more");

		// In survival, empty hands give nothing.
		player.setGameMode(GameType.SURVIVAL);
		// Any need still open will do here, since empty hands in survival must give nothing for
		// it.
		BuilderJob.Need b = job.needs(helper.getLevel()).stream().filter(need -> !need.tool() && !need.done()).findFirst().orElseThrow();
		check(job.give(helper.getLevel(), player, b.item()).total() == 0, "survival Give with empty hands made something");
		helper.succeed();
	}


    /**
     * Creative Fill that finds no room for one item goes on to later items
     * that still have room, and says it ran out of room.
     */
    @GameTest(template = "platform")
    public static void builderCreativeFillGoesOnPastAFullItem(GameTestHelper h) {
        var player = AllayGameTests.player(h);
        var allay = AllayGameTests.pet(h, player, false);
        var job = builder(h, allay, player);
        // Without a pick, give has no needs to work through.
        check(job.pick(h.getLevel(), "t:allayfolks:bellflower_cherry"), "the cottage can't be picked");
        var chest = AllayGameTests.placeWorkChest(h, allay, new BlockPos(8, 18, 2));

        // Fill every slot of the work chest and the backpack with one later
        // item, so only that item still has room.
        var needs = job.needs(h.getLevel()).stream()
                .filter(n -> !n.tool() && !n.done()).toList();
        // Needs are limited to unfinished items that are not tools; the first of them is the item
        // expected to get nothing.
        var first = needs.get(0);
        // The later item must need more than 60, so it stays short once a single one sits in every
        // slot and give still has some to add.
        var later = needs.stream().skip(1).filter(n -> n.need() > 60)
                .findFirst().orElseThrow();
        var workChest = (Container) h.getLevel().getBlockEntity(chest);
        // Every slot holds a one-item stack of the later item. The first item finds no empty slot,
        // while the later item can still grow its stacks.
        for (int i = 0; i < workChest.getContainerSize(); i++)
            workChest.setItem(i, new ItemStack(later.item()));
        for (int i = 0; i < allay.getBackpack().getContainerSize(); i++)
            allay.getBackpack().setItem(i, new ItemStack(later.item()));
        // With an empty inventory, anything given can only come from creative mode.
        player.getInventory().clearContent();
        player.setGameMode(GameType.CREATIVE);

        var given = job.give(h.getLevel(), player, null);

        // The first item got nothing, having no room.
        check(given.items().getOrDefault(first.item(), 0) == 0,
                "the first item went in with no room: " + given);
        // The later item still got some.
        check(given.items().getOrDefault(later.item(), 0) > 0,
                "stopped at the first item with no room: " + given
                        + " (first " + first + ", later " + later + ")");
        // And it says it ran out of room.
        check(given.full(), "not told it ran out of room: " + given);
        h.succeed();
    }

    /**
     * In creative, Fill all fills every cell of the crate whatever the work
     * chest holds, and a second Fill all adds nothing.
     */
    @GameTest(template = "platform", batch = "builder_creative_crate")
    public static void builderCreativeFillsTheCrateWhateverItHoldsElsewhere(GameTestHelper h) {
        var level = h.getLevel();
        var player = AllayGameTests.player(h);
        player.getInventory().clearContent();

        var allay = AllayGameTests.pet(h, player, true);
        // One-element array so that shedBuilder can hand back the work chest's position; it is
        // read later as chest[0].
        BlockPos[] chest = new BlockPos[1];
        var job = shedBuilder(h, allay, player, chest,
                new ItemStack(Items.OAK_PLANKS, 64), new ItemStack(Items.TORCH, 16),
                new ItemStack(Items.SAND, 16), new ItemStack(Items.OAK_STAIRS, 16));
        var at = shedSpot(h, Rotation.NONE, Mirror.NONE);
        // The shed spot must be inside the home area before a crate can exist.
        check(job.place(level, at) == Placement.Check.OK, "the shed can't be placed");
        var crate = job.crateIn(level);
        check(crate != null, "no crate set down by the shed");
        // The crate starts without planks, so the counts checked afterwards come from give alone.
        check(crateHas(crate, Items.OAK_PLANKS) == 0, "the crate started with planks");

        player.setGameMode(GameType.CREATIVE);
        var given = job.give(level, player, null);
        // Every cell is full afterwards.
        for (var m : crate.materials())
            check(m.room() == 0 , "creative Fill all left a cell short: "
                    + m.item + " " + m.have() + "/" + m.need() + " (" + given + ")");
        // A second Fill all has nothing left to add.
        check(job.give(level, player, null).total() == 0, "creative Fill all twice made more");
        h.succeed();
    }

    /**
     * Putting in stocks the crate from the builder's work chest: only as many
     * planks as the crate needs come out, and what the blueprint doesn't use
     * stays behind.
     */
    @GameTest(template = "platform", batch = "builder_stock_crate")
    public static void builderPutInStocksTheCrateFromItsWorkChest(GameTestHelper h) {
        var level = h.getLevel();
        var player = AllayGameTests.player(h);
        player.getInventory().clearContent();
        var allay = AllayGameTests.pet(h, player, true);
        BlockPos[] chest = new BlockPos[1];
        var job = shedBuilder(h, allay, player, chest,
                new ItemStack(Items.OAK_PLANKS, 64), new ItemStack(Items.DIAMOND, 3));
        var at = shedSpot(h, Rotation.NONE, Mirror.NONE);
        check(job.place(level, at) == Placement.Check.OK, "the shed can't be placed");
        var crate = job.crateIn(level);
        check(crate != null, "no crate set down by the shed");

        // Planks may fill more than one cell, so their needs are summed.
        var need = crate.materials().stream()
                .filter(m -> m.item == Items.OAK_PLANKS)
                .mapToInt(BuilderCrateBlockEntity.Material::need).sum();
        check(need > 0 && crateHas(crate, Items.OAK_PLANKS) == 0,
                "planks: need " + need + ", in the crate " + crateHas(crate, Items.OAK_PLANKS));

        // Stock it from the work chest: only what the blueprint takes, and
        // only the blueprint's items, come out of it.
        job.give(level, player, null);
        check(crateHas(crate, Items.OAK_PLANKS) == need, "the crate's planks cell has "
                + crateHas(crate, Items.OAK_PLANKS) + " of " + need);
        // Exactly the crate's need leaves the chest. For a need of 20, 64 becomes 44, and the 3
        // diamonds the blueprint never uses stay put.
        check(count(level, chest[0], Items.OAK_PLANKS) == 64 - need
                        && count(level, chest[0], Items.DIAMOND) == 3,
                "left in its work chest: planks " + count(level, chest[0], Items.OAK_PLANKS)
                        + ", diamonds " + count(level, chest[0], Items.DIAMOND));
        h.succeed();
    }

    /**
     * Placement sums: the box a blueprint takes for each rotation and mirror,
     * saving and loading, and the checks against a work area.
     */
    @GameTest(template = "platform")
    public static void blueprintPlacementSums(GameTestHelper h) {
        var overworld = Level.OVERWORLD;
        // A 3 by 2 by 5 blueprint. Turned a quarter either way, its x and z spans swap to 5 by 3
        // while the height stays 2.
        var size = new Vec3i(3, 2, 5);

        // Every rotation and mirror: the box has the turned size.
        for (var rotation : Rotation.values())
            for (var mirror : new Mirror[]{Mirror.NONE, Mirror.FRONT_BACK}) {
                var anchor = new BlockPos(100, 70, -40);
                var at = Placement.centredOn(anchor, size, rotation, mirror, overworld);
                var box = at.box(size);
                var turned = rotation == Rotation.CLOCKWISE_90
                        || rotation == Rotation.COUNTERCLOCKWISE_90;
                check(box.getXSpan() == (turned ? 5 : 3) && box.getZSpan() == (turned ? 3 : 5)
                                && box.getYSpan() == 2, rotation + " " + mirror + ": box " + box);
                // Anchored at the foot, the building on it.
                check(box.minY() == anchor.getY() && box.isInside(anchor),
                        rotation + " " + mirror + ": not on its anchor " + box);
                // Saved and loaded, it comes back the same.
                check(at.equals(Placement.load(at.save())),
                        rotation + " " + mirror + ": read back as " + Placement.load(at.save()));
                // Every block of the blueprint lands inside its box.
                for (var p : BlockPos.betweenClosed(BlockPos.ZERO, new BlockPos(2, 1, 4)))
                    check(box.isInside(at.world(p)), rotation + " " + mirror + ": " + p + " outside its box");
            }

        // Checked against a work area of radius 32 around the centre.
        var home = new BlockPos(0, 64, 0);
        var at = Placement.centredOn(home, size, Rotation.NONE, Mirror.NONE, overworld);
        check(at.check(size, home, 32, overworld) == Placement.Check.OK,
                "inside: " + at.check(size, home, 32, overworld));
        check(at.check(size, null, 32, overworld) == Placement.Check.NO_AREA, "no area");
        // Forty blocks east is past radius 32.
        check(at.check(size, home.offset(40, 0, 0), 32, overworld) == Placement.Check.OUTSIDE, "far away");
        // Starting a building inside the area is enough - the area grows to fit it.
        check(at.check(size, home.offset(31, 0, 0), 32, overworld) == Placement.Check.OK,
                "starting inside is enough (the area grows to fit)");
        // A 120-long building may start at the area's edge.
        check(Placement.centredOn(new BlockPos(70, 64, 0), new Vec3i(120, 4, 6),
                        Rotation.NONE, Mirror.NONE, overworld).check(new Vec3i(120, 4, 6), home,
                        32, overworld) == Placement.Check.OK, "a 120-long building starting at the area's edge");
        // A centre 17 higher leaves the building 17 below it, which counts as too deep.
        check(at.check(size, home.above(17), 32, overworld) == Placement.Check.OUTSIDE, "too deep");
        // A centre 25 lower leaves the building 25 above it, which counts as too high. Below and
        // above are judged separately.
        check(at.check(size, home.below(25), 32, overworld) == Placement.Check.OUTSIDE, "too high");
        check(at.check(size, home, 32, Level.NETHER)
                == Placement.Check.OTHER_DIMENSION, "another dimension");

        // Bigger than any area can hold, and said so.
        check(at.check(new Vec3i(129, 2, 5), home, 32, overworld) == Placement.Check.TOO_BIG, "too big");

        // An empty tag reads as no placement.
        check(Placement.load(new CompoundTag()) == null, "nothing read as a placement");
        h.succeed();
    }

    /**
     * A builder places its picked blueprint only inside its home work area.
     * The placement stays through saving and loading, a change of job and
     * picking the same blueprint again, and goes with picking none or a new pick.
     */
    @GameTest(template = "platform")
    public static void builderPlacesItsBlueprint(GameTestHelper h) {
        var player = AllayGameTests.player(h);
        var level = h.getLevel();

        // Without a home there is no work area, so nothing is placed.
        var allay = AllayGameTests.pet(h, player, false);
        var job = builder(h, allay, player);
        // This pet was made with false and, going by the checks below, has no work area.
        var anywhere = Placement.centredOn(h.absolutePos(new BlockPos(4, 2, 4)),
                new Vec3i(5, 5, 5), Rotation.NONE, Mirror.NONE, level.dimension());
        check(job.place(level, anywhere) == Placement.Check.NO_AREA && job.placement() == null,
                "placed with nothing picked");
        check(job.pick(level, "t:allayfolks:bellflower_cherry"), "the cottage can't be picked");
        // Still refused once picked, and the pick stays.
        check(job.place(level, anywhere) == Placement.Check.NO_AREA && job.placement() == null
                        && "t:allayfolks:bellflower_cherry".equals(job.blueprintKey()),
                "placed with no home: " + job.placement());

        // The homeless pet goes first, so only one allay serves the player from here on.
        allay.discard();
        allay = AllayGameTests.pet(h, player, true);
        job = builder(h, allay, player);
        check(job.pick(level, "t:allayfolks:bellflower_cherry"), "the cottage can't be picked");
        var size = job.blueprint(level).size();
        var home = job.workCenter();
        check(home != null, "no work area at home");

        // A spot inside the home area is taken as given.
        var inside = Placement.centredOn(home.offset(4, 0, 4), size,
                Rotation.CLOCKWISE_90, Mirror.FRONT_BACK, level.dimension());
        check(job.place(level, inside) == Placement.Check.OK && inside.equals(job.placement()),
                "not placed at home: " + job.placement());
        check(BuilderPayloads.state(level, job).placed(),
                "its Blueprint line doesn't say it's placed");

        // A spot outside is refused, and the placement stays where it was.
        var outside = Placement.centredOn(home.offset(200, 0, 0), size,
                Rotation.NONE, Mirror.NONE, level.dimension());
        check(job.place(level, outside) == Placement.Check.OUTSIDE && inside.equals(job.placement()),
                "a spot outside moved it: " + job.placement());
        // A building starting at the area's edge may be placed.
        var inset = new Placement(home.offset(30, 0, 0), Rotation.NONE, Mirror.NONE, level.dimension());
        check(job.place(level, inset) == Placement.Check.OK, "a building starting at the edge can't be placed");
        // and its leash reaches the far end of it.
        check(job.workLeash() >= Math.sqrt(home.distSqr(
                    home.offset(30 + size.getX() - 1 ,  size.getY() - 1 , size.getZ() - 1))),
                "its far end is past its leash: " + job.workLeash());
        check(job.place(level, inside) == Placement.Check.OK, "not placed back");

        // Saved and loaded, the placement is kept.
        CompoundTag data = EntityNbt.saveWithoutId(allay);
        // Without this, the loaded copy would carry the same UUID as the allay still in the level.
        data.remove("UUID");
        var back = AllayGameTests.allay(h);
        EntityNbt.load(back, data);
        check(inside.equals(back.getJob(BuilderJob.class).placement()),
                "after a rejoin: " + back.getJob(BuilderJob.class).placement());

        // Changing job and back keeps it.
        back.chooseJob("collector", player);
        back.chooseJob("builder", player);
        check(inside.equals(back.getJob(BuilderJob.class).placement()),
                "a job changed and back lost the spot");

        // Picking the same blueprint keeps the spot; picking none, or a new pick, clears it.
        var again = back.getJob(BuilderJob.class);
        check(again.pick(level, "t:allayfolks:bellflower_cherry") && inside.equals(again.placement()),
                "picking the same one again lost the spot");
        // An empty key counts as picking nothing; the pick succeeds and clears the placement.
        check(again.pick(level, "") && again.placement() == null,
                "none picked, still placed");
        // Picking again after none counts as a new pick, so no old spot comes back.
        check(again.pick(level, "t:allayfolks:bellflower_cherry") && again.placement() == null
                        && !BuilderPayloads.state(level, again).placed(),
                "a new pick kept the old spot");

        back.discard();
        h.succeed();
    }

    /**
     * Cancelling a placement clears the spot and keeps the picked blueprint.
     * Cancelling with nothing placed does nothing.
     */
    @GameTest(template = "platform")
    public static void builderPlacementIsCancelled(GameTestHelper h) {
        var player = AllayGameTests.player(h);
        var level = h.getLevel();
        var allay = AllayGameTests.pet(h, player, true);
        var job = builder(h, allay, player);

        // With nothing picked, or nothing placed, there is nothing to cancel - and doing it anyway is just that.
        job.unplace();
        check(job.pick(level, "t:allayfolks:bellflower_cherry"), "the cottage can't be picked");
        job.unplace();
        check(job.placement() == null
                        && "t:allayfolks:bellflower_cherry".equals(job.blueprintKey()),
                "a cancel before placing lost the pick");

        var size = job.blueprint(level).size();
        var inside = Placement.centredOn(job.workCenter().offset(4, 0, 4), size,
                Rotation.NONE, Mirror.NONE, level.dimension());
        check(job.place(level, inside) == Placement.Check.OK, "not placed");
        job.unplace();
        check(job.placement() == null
                        && !BuilderPayloads.state(level, job).placed()
                        // The pick stays.
                        && "t:allayfolks:bellflower_cherry".equals(job.blueprintKey()),
                "cancelled, but: placed " + job.placement() + ", pick " + job.blueprintKey());

        // A second cancel changes nothing.
        job.unplace();
        check(job.placement() == null, "a second cancel placed it");

        // The cancel survives saving and loading, and it can be placed again.
        CompoundTag data = EntityNbt.saveWithoutId(allay);
        data.remove("UUID");
        var back = AllayGameTests.allay(h);
        EntityNbt.load(back, data);
        var again = back.getJob(BuilderJob.class);
        check(again.placement() == null
                        && "t:allayfolks:bellflower_cherry".equals(again.blueprintKey()),
                "after a rejoin: " + again.placement() + ", " + again.blueprintKey());
        // The spot used before the cancel is still accepted after loading.
        check(again.place(level, inside) == Placement.Check.OK && inside.equals(again.placement()),
                "can't be placed again after a cancel");
        back.discard();
        h.succeed();
    }

    /**
     * The builder points its player at the nearby chests that hold what the
     * placed building still needs - a double chest once - and not at anything
     * else, nor for a cancelled building.
     */
    @GameTest(template = "platform", batch = "builder_stores")
    public static void builderPointsAtPlayersChests(GameTestHelper h) {
        var level = h.getLevel();
        var player = AllayGameTests.player(h);
        var allay = AllayGameTests.pet(h, player, true);
        BlockPos[] chest = new BlockPos[1];
        var job = shedBuilder(h, allay, player, chest, new ItemStack(Items.OAK_PLANKS, 5));
        var at = shedSpot(h, Rotation.NONE, Mirror.NONE);
        check(job.place(level, at) == Placement.Check.OK, "the shed can't be placed");

        // The player stands by the chests.
        var stand = h.absolutePos(new BlockPos(4, 8 , 4));
        // The half-block offsets stand the player in the middle of the block.
        player.teleportTo(stand.getX() + .5 , stand.getY(), stand.getZ() + .5);

        BlockPos home = h.absolutePos(new BlockPos(2, 11, 2));
        BlockPos homePartner = h.absolutePos(new BlockPos(2, 11, 6));
        BlockPos homePartnerOther = homePartner.east();
        BlockPos barn = h.absolutePos(new BlockPos(6, 11, 2));
        BlockPos dualFurnaces = h.absolutePos(new BlockPos(6, 11, 8));
        // Twenty blocks east and three up from the player; expected to be out of reach.
        BlockPos field = stand.offset(20, 3 ,0);

        var chestState = Blocks.CHEST.defaultBlockState();
        level.setBlockAndUpdate(home, chestState);
        level.setBlockAndUpdate(barn, chestState);
        level.setBlockAndUpdate(field, chestState);

        // A double chest facing north, and a furnace.
        var kitNorth = chestState.setValue(ChestBlock.FACING, Direction.NORTH);
        // Flag 2 skips neighbour updates, so the LEFT and RIGHT types set by hand here are not
        // recomputed; the check at 389 then confirms the two halves joined eastward.
        level.setBlock(homePartner, kitNorth.setValue(ChestBlock.TYPE, ChestType.LEFT), Block.UPDATE_CLIENTS);
        level.setBlock(homePartnerOther, kitNorth.setValue(ChestBlock.TYPE, ChestType.RIGHT), Block.UPDATE_CLIENTS);
        level.setBlockAndUpdate(dualFurnaces, Blocks.FURNACE.defaultBlockState());

        // Torches and planks in one chest, sand in both halves of the double
        // chest, cobblestone the shed doesn't need, and sand in the furnace.
        fill(level, home, new ItemStack(Items.TORCH, 3), new ItemStack(Items.OAK_PLANKS, 8));
        // A single sand in one half and four in the other; the double chest must still be listed
        // once.
        fill(level, homePartner, new ItemStack(Items.SAND));
        fill(level, homePartnerOther, new ItemStack(Items.SAND, 4));
        fill(level, barn, new ItemStack(Items.COBBLESTONE, 10));
        fill(level, dualFurnaces, new ItemStack(Items.SAND));

        // A chest too far away.
        fill(level, field, new ItemStack(Items.TORCH));

        // The two halves are joined into one double chest.
        check(level.getBlockState(homePartner).getValue(ChestBlock.TYPE) != ChestType.SINGLE
                        && ChestBlock.getConnectedDirection(level.getBlockState(homePartner))
                                == Direction.EAST, "the double chest isn't joined: "
                + level.getBlockState(homePartner));

        // Keyed by position, so a chest listed twice would collapse into one entry; the check at
        // 406 therefore also asserts that the other half has no key of its own.
        var stores = new HashMap<BlockPos, List<Identifier>>();
        BuilderPayloads.stores(player, level, job, job.leftToPlace(level))
                .forEach(s -> stores.put(s.pos(), s.items()));

        var torches  = BuiltInRegistries.ITEM.getKey(Items.TORCH);
        var plankKey = BuiltInRegistries.ITEM.getKey(Items.OAK_PLANKS);
        var sand     = BuiltInRegistries.ITEM.getKey(Items.SAND);
        // The chest with torches and planks is listed with both.
        check(stores.containsKey(home) && stores.get(home).contains(torches)
                && stores.get(home).contains(plankKey), "the chest with torches: " + stores);
        // The double chest is listed once, at its lower half, with sand.
        var left = homePartner.compareTo(homePartnerOther) < 0 ? homePartner : homePartnerOther;
        var right = left == homePartner ? homePartnerOther : homePartner;
        // The lower half lists sand alone, and the upper half is absent.
        check(List.of(sand).equals(stores.get(left)) && !stores.containsKey(right), "the double chest: " + stores);
        // Not listed: a chest with nothing needed, a furnace, a chest too far away, and the work chest.
        check(!stores.containsKey(barn) && !stores.containsKey(dualFurnaces) && !stores.containsKey(field)
                        && !stores.containsKey(chest[0]), "listed what it shouldn't: "
                        + stores.keySet() + " (nothing " + barn + ", furnace " + dualFurnaces + ", far " + field
                        + ", work chest " + chest[0] + ")");

        // With planks enough, the chest is listed for its torches only.
        var satisfied = job.leftToPlace(level).stream().map(l -> l.item() == Items.OAK_PLANKS
                ? new BuilderJob.Left(l.item(), l.left(), l.left(), l.tool())
                : l).toList();
        var notAtAll = new HashMap<BlockPos, List<Identifier>>();
        BuilderPayloads.stores(player, level, job, satisfied)
                .forEach(s -> notAtAll.put(s.pos(), s.items()));
        // Home is now listed for torches only.
        check(List.of(torches).equals(notAtAll.get(home)), "with planks enough: " + notAtAll);

        // A cancelled building points at no chests.
        job.unplace();
        // With no placement, the stores list is empty.
        check(BuilderPayloads.stores(player, level, job, job.leftToPlace(level)).isEmpty(),
                "a cancelled building still points at chests");
        h.succeed();
    }

    /**
     * The take message stays short: with ten kinds it names only the first
     * few and ends with how many more there are; with four kinds it names
     * them all.
     */
    @GameTest(template = "platform")
    public static void builderTakeMessageStaysShort(GameTestHelper h) {
        // Ten kinds of item, two of each, in a fixed order.
        var items = List.of(Items.OAK_PLANKS, Items.TORCH, Items.SAND, Items.GLASS,
                Items.STONE, Items.DIRT, Items.COBBLESTONE, Items.OAK_LOG, Items.BRICKS, Items.LANTERN);
        // Insertion order fixes which kinds count as "the first few", so the named and unnamed
        // kinds below are deterministic.
        var lots = new LinkedHashMap<Item, Integer>();
        items.forEach(i -> lots.put(i, 2));

        // Ten kinds with three named (sand, the third, is in; glass, the fourth, is out) leaves 10
        // - 3 = 7 for the "more" notice.
        var spare = 7;
        var more = Component.translatable("message.allayfolks.builder.took_more", spare).getString();
        var tail = BuilderStoreTake.tookList(lots).getString();
        // Sand is named, glass and lanterns are not, and it ends with the "more" notice.
        check(tail.contains(new ItemStack(Items.SAND).getHoverName().getString())
                        && !tail.contains(new ItemStack(Items.GLASS).getHoverName().getString())
                        && !tail.contains(new ItemStack(Items.LANTERN).getHoverName().getString())
                        && tail.endsWith(more), "ten kinds: " + tail);

        var telling = new LinkedHashMap<Item, Integer>();
        items.subList(0, 4).forEach(i -> telling.put(i, 1));
        var full = BuilderStoreTake.tookList(telling).getString();
        // Four kinds are all named, and no "more" is put on the end.
        check(full.contains(new ItemStack(Items.GLASS).getHoverName().getString())
                        && !full.contains(more.trim().split(" ")[0] + " "), "four kinds: " + full);
        h.succeed();
    }

/**
 * Game tests for the builder allay.
 */
    /**
     * A crouch-click on a chest takes what the builder's building still needs, into its crate
     * or, with no crate, into the player's inventory.
     */
    @GameTest(template = "platform", batch = "builder_take")
    public static void builderTakesFromPlayersChest(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        ServerPlayer player = AllayGameTests.player(helper);
        player.getInventory().clearContent();
        AbstractModAllay allay = AllayGameTests.pet(helper, player, true);
        BlockPos[] chest = new BlockPos[1];
        BuilderJob job = shedBuilder(helper, allay, player, chest, new ItemStack(Items.OAK_PLANKS, 5));
        Placement at = shedSpot(helper, Rotation.NONE, Mirror.NONE);
        check(job.place(level, at) == Placement.Check.OK, "the shed can't be placed");
        BlockPos stand = helper.absolutePos(new BlockPos(4, 8, 4));
        player.teleportTo(stand.getX() + 0.5, stand.getY(), stand.getZ() + 0.5);
        BlockPos store = stand.offset(1, 0, 1);
        BlockPos far = stand.offset(12, 0, 0);
        level.setBlockAndUpdate(store, Blocks.CHEST.defaultBlockState());
        level.setBlockAndUpdate(far, Blocks.CHEST.defaultBlockState());
        fill(level, store, new ItemStack(Items.OAK_PLANKS, 8), new ItemStack(Items.TORCH, 3),
                new ItemStack(Items.COBBLESTONE), new ItemStack(Items.SAND));
        fill(level, far, new ItemStack(Items.TORCH));
        player.getInventory().add(new ItemStack(Items.SAND));
        String id = allay.getUUID().toString();
        BuilderCrateBlockEntity crate = job.crateIn(level);
        check(crate != null, "no crate set down by the shed");

        BuilderStoreTake.handle(player, new BuilderStoreTake.TakePayload(id, store, Direction.UP));
        // Planks, torch and sand go to the crate, while cobblestone stays behind. The player's one
        // sand is untouched, so the take draws only from the chest.
        check(crateHas(crate, Items.OAK_PLANKS) == 4 && crateHas(crate, Items.TORCH) == 1
                        && crateHas(crate, Items.SAND) == 1 && crateHas(crate, Items.COBBLESTONE) == 0
                        && player.getInventory().countItem(Items.OAK_PLANKS) == 0
                        && player.getInventory().countItem(Items.SAND) == 1,
                "into the crate: planks " + crateHas(crate, Items.OAK_PLANKS) + ", torches "
                        + crateHas(crate, Items.TORCH) + ", sand " + crateHas(crate, Items.SAND)
                        + "; the player has planks " + player.getInventory().countItem(Items.OAK_PLANKS));
        // What's left is what the crate took away: planks 8 - 4 = 4, torches 3 - 1 = 2, sand 1 - 1
        // = 0, cobblestone still 1.
        check(count(level, store, Items.OAK_PLANKS) == 4 && count(level, store, Items.TORCH) == 2
                        && count(level, store, Items.SAND) == 0 && count(level, store, Items.COBBLESTONE) == 1,
                "left in the chest: planks " + count(level, store, Items.OAK_PLANKS));
        // The NeoForge right-click event must come back cancelled, or the chest's own menu would
        // open as well.
        check(CommonHooks.onRightClickBlock(player, InteractionHand.MAIN_HAND, store,
                        new BlockHitResult(Vec3.atCenterOf(store), Direction.UP, store, false)).isCanceled(),
                "the crouch-click also opened the chest");
        // The crate now holds what was needed, so a repeat click finds nothing to take.
        check(BuilderStoreTake.take(player, id, store, Direction.UP) == BuilderStoreTake.Result.NOTHING,
                "a second click took more");
        // The far chest is 12 blocks along x from where the player stands. It is refused, and its
        // one torch stays put.
        check(BuilderStoreTake.take(player, id, far, Direction.UP) == BuilderStoreTake.Result.REFUSED
                && count(level, far, Items.TORCH) == 1, "took from a chest out of reach");

        ServerPlayer stranger = AllayGameTests.mockPlayer(helper);
        stranger.teleportTo(stand.getX() + 0.5, stand.getY(), stand.getZ() + 0.5);
        check(BuilderStoreTake.take(stranger, id, store, Direction.UP) == BuilderStoreTake.Result.REFUSED,
                "a stranger took for someone else's builder");

        // With the crate gone, what's taken goes to the player.
        crate.removeQuietly();
        // Taking the crate out of the world must also drop it from the job.
        check(job.crateIn(level) == null, "a crate gone is still its crate");
        // The crate went with its contents, so the same needs come due again. They now land with
        // the player: chest planks 4 -> 0, torches 2 -> 1.
        check(BuilderStoreTake.take(player, id, store, Direction.UP) == BuilderStoreTake.Result.TOOK
                        && player.getInventory().countItem(Items.OAK_PLANKS) == 4
                        && player.getInventory().countItem(Items.TORCH) == 1
                        && player.getInventory().countItem(Items.SAND) == 1,
                "with no crate, took planks " + player.getInventory().countItem(Items.OAK_PLANKS) + ", torches "
                        + player.getInventory().countItem(Items.TORCH));

        player.getInventory().clearContent();
        // Fill every non-equipment slot with a full stack of dirt, so no slot can take another
        // item.
        for (int slot = 0; slot < player.getInventory().getNonEquipmentItems().size(); slot++) {
            player.getInventory().getNonEquipmentItems().set(slot, new ItemStack(Items.DIRT, 64));
        }
        // A full inventory gives FULL and moves nothing: the chest still holds its one torch.
        check(BuilderStoreTake.take(player, id, store, Direction.UP) == BuilderStoreTake.Result.FULL
                && count(level, store, Items.TORCH) == 1, "with a full inventory things left the chest");
        player.getInventory().clearContent();

        // Once the building is cancelled, the allay has no needs left, and a take is refused
        // outright.
        job.unplace();
        check(BuilderStoreTake.take(player, id, store, Direction.UP) == BuilderStoreTake.Result.REFUSED
                && count(level, store, Items.TORCH) == 1, "took for a cancelled building");
        helper.succeed();
    }

    /** How many of an item the crate holds for its building. */
    private static int crateHas(BuilderCrateBlockEntity crate, Item item) {
        return crate.materials().stream().filter(material -> material.stack().is(item))
                .mapToInt(BuilderCrateBlockEntity.Material::have).sum();
    }

    private static String shed(GameTestHelper helper) {
        CompoundTag tag = new CompoundTag();
        tag.put("size", ints(3, 2, 3));
        // Palette order matters, since the block entries below refer to these states by list index
        // 0 to 3.
        List<BlockState> states = List.of(
                Blocks.OAK_PLANKS.defaultBlockState(),
                Blocks.SAND.defaultBlockState(),
                Blocks.TORCH.defaultBlockState(),
                Blocks.OAK_STAIRS.defaultBlockState().setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.NORTH));
        ListTag palette = new ListTag();
        states.forEach(state -> palette.add(NbtUtils.writeBlockState(state)));
        ListTag blocks = new ListTag();
        // Floor of nine planks, 3 by 3 at y = 0. Sand, a torch (on the centre plank) and a stair
        // stand on top of it.
        for (int z = 0; z < 3; z++) {
            for (int x = 0; x < 3; x++) {
                blocks.add(block(x, 0, z, 0));
            }
        }
        blocks.add(block(0, 1, 0, 1));
        blocks.add(block(1, 1, 1, 2));
        blocks.add(block(2, 1, 0, 3));
        tag.put("palette", palette);
        tag.put("blocks", blocks);
        tag.put("entities", new ListTag());
        NbtUtils.addCurrentDataVersion(tag);
        Identifier id = AllayFolks.id("test_shed");
        // Loading under this id lets pick find the template by the "t:" key returned below.
        helper.getLevel().getStructureTemplateManager().getOrCreate(id)
                .load(helper.getLevel().holderLookup(Registries.BLOCK), tag);
        // Blueprint keys are "t:" plus the template id, the same form as
        // "t:allayfolks:bellflower_cherry".
        return "t:" + id;
    }

    private static String grassPatch(GameTestHelper helper) {
        // Tall grass on dirt, beside a column of three planks.
        CompoundTag tag = new CompoundTag();
        // Two columns, three high. At x = 0 are dirt, the grass's foot and its top; at x = 1 are
        // three planks, the top one beside the grass's top.
        tag.put("size", ints(2, 3, 1));
        ListTag palette = new ListTag();
        palette.add(NbtUtils.writeBlockState(Blocks.DIRT.defaultBlockState()));
        palette.add(NbtUtils.writeBlockState(Blocks.TALL_GRASS.defaultBlockState()));
        palette.add(NbtUtils.writeBlockState(Blocks.TALL_GRASS.defaultBlockState()
                .setValue(BlockStateProperties.DOUBLE_BLOCK_HALF, DoubleBlockHalf.UPPER)));
        palette.add(NbtUtils.writeBlockState(Blocks.OAK_PLANKS.defaultBlockState()));
        ListTag blocks = new ListTag();
        blocks.add(block(0, 0, 0, 0));
        blocks.add(block(0, 1, 0, 1));
        blocks.add(block(0, 2, 0, 2));
        blocks.add(block(1, 0, 0, 3));
        blocks.add(block(1, 1, 0, 3));
        blocks.add(block(1, 2, 0, 3));
        tag.put("palette", palette);
        tag.put("blocks", blocks);
        tag.put("entities", new ListTag());
        NbtUtils.addCurrentDataVersion(tag);
        Identifier id = AllayFolks.id("test_grass_patch");
        helper.getLevel().getStructureTemplateManager().getOrCreate(id).load(helper.getLevel()
                .holderLookup(Registries.BLOCK), tag);
        return "t:" + id;
    }

    /** A builder never leaves the top half of a tall plant standing without its foot. */
    @GameTest(template = "platform", batch = "builder_build", timeoutTicks = 2400)
    public static void builderNeverHangsHalfATallPlant(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        ServerPlayer player = AllayGameTests.player(helper);
        AbstractModAllay allay = AllayGameTests.pet(helper, player, true);
        AllayGameTests.keepAreaRunning(helper);
        // Midday, so the run does not start at whatever time the level had.
        AllayTime.setDayTime(level, 6000L);
        BuilderJob job = builder(helper, allay, player);
        check(job.pick(level, grassPatch(helper)), "the grass patch can't be picked");
        BlockPos chest = AllayGameTests.placeWorkChest(helper, allay, new BlockPos(8, 1, 2));
        job.keepToRadiusForTests(14);
        fill(level, chest, new ItemStack(Items.OAK_PLANKS, 8), new ItemStack(Items.DIRT, 4));
        Placement at = shedSpot(helper, Rotation.NONE, Mirror.NONE);
        check(job.place(level, at) == Placement.Check.OK, "the grass patch can't be placed");
        // Template positions mapped to world positions through the placement.
        BlockPos foot = at.world(new BlockPos(0, 1, 0));
        BlockPos top = at.world(new BlockPos(0, 2, 0));
        BlockPos besideTop = at.world(new BlockPos(1, 2, 0));
        // Every tick the grass's top may only be up with its foot; the test passes once the
        // plank beside the top has stood for 100 ticks.
        int[] waited = {0};
        // Checked every tick, not only at the end, so that even one tick with the top half
        // standing alone fails the test.
        helper.onEachTick(() -> {
            // The rule is that the top half may stand only while the foot does. Both absent, or
            // both present, passes.
            check(!level.getBlockState(top).is(Blocks.TALL_GRASS)
                            || level.getBlockState(foot).is(Blocks.TALL_GRASS),
                    "the tall grass's top is up without its foot");
            if (level.getBlockState(besideTop).is(Blocks.OAK_PLANKS)) {
                waited[0]++;
            }
        });
        // The test passes only after the plank has stood for 100 counted ticks, not as soon as it
        // first appears.
        helper.succeedWhen(() -> check(waited[0] >= 100,
                "the plank beside its top never went up: " + job.done() + " / " + job.total()
                        + ", waiting for " + job.waitingFor()));
    }

    /** The blueprint list holds the mod's and the game's buildings, and a preview stays in its box. */
    @GameTest(template = "platform")
    public static void blueprintListAndPreview(GameTestHelper helper) {
        List<com.renronix.allayfolks.build.BuilderPayloads.Entry> list =
                com.renronix.allayfolks.build.BuilderPayloads.list(helper.getLevel());
        com.renronix.allayfolks.build.BuilderPayloads.Entry cottage = list.stream()
                .filter(e -> e.key().equals("t:allayfolks:bellflower_cherry")).findFirst().orElse(null);
        check(cottage != null && "#mod".equals(cottage.group()) && "Bellflower Cherry".equals(cottage.name()),
                "the cottage in the list: " + cottage);
        check(list.stream().anyMatch(e -> "minecraft".equals(e.group())), "no game templates listed");
        check(list.stream().noneMatch(e -> e.key().contains("/streets/") || e.key().contains("/decor/")),
                "village streets and lamps listed as buildings");
        check(list.stream().anyMatch(e -> e.key().contains("village/plains/houses/")),
                "the village houses are gone from the list");
        com.renronix.allayfolks.build.BuilderPayloads.ShapePayload shape =
                com.renronix.allayfolks.build.BuilderPayloads.shape(helper.getLevel(), "t:allayfolks:bellflower_cherry");
        // Status 0 is a found shape, and 2 (checked below) a missing one. A preview may hold fewer
        // blocks than the count it reports, never more.
        check(shape.status() == 0 && !shape.blocks().isEmpty()
                        && shape.blocks().size() <= shape.count(),
                "the cottage's shape: " + shape.status() + ", " + shape.blocks().size() + " of " + shape.count());
        // Each block packs x, y and z in 7 bits each, and its palette index from bit 21 up.
        for (int packed : shape.blocks()) {
            // Palette index is read with an unsigned shift. With the 7-bit fields, x=3, y=2, z=5
            // and palette 4 pack as 3 + 2·128 + 5·16384 + 4·2097152 = 8470787, which unpacks back
            // to those four values.
            check((packed >>> 21) < shape.palette().size()
                            && (packed & 127) < shape.sizeX() && (packed >> 7 & 127) < shape.sizeY()
                            && (packed >> 14 & 127) < shape.sizeZ(),
                    "a block out of its box");
        }
        check(com.renronix.allayfolks.build.BuilderPayloads.shape(helper.getLevel(), "t:allayfolks:no_such_building").status()
                == 2, "a missing one has a shape");
        AllayFolks.LOGGER.info("allayfolks builder: {} blueprints listed, cottage preview {} of {} blocks",
                list.size(), shape.blocks().size(), shape.count());
        helper.succeed();
    }

    /**
     * One builder helps another with its placed building: the helper is on the same
     * blueprint and placement and shares its crate.
     */
    @GameTest(template = "platform", batch = "builder_help", timeoutTicks = 1200)
    public static void builderHelpsAnother(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        com.renronix.allayfolks.AllayTime.setDayTime(level, 6000L);
        ServerPlayer player = AllayGameTests.player(helper);
        AbstractModAllay first = AllayGameTests.pet(helper, player, true);
        AbstractModAllay second = AllayGameTests.pet(helper, player, true);
        AllayGameTests.keepAreaRunning(helper);
        BuilderJob lead = builder(helper, first, player);
        BuilderJob mate = builder(helper, second, player);
        lead.keepToRadiusForTests(14);
        mate.keepToRadiusForTests(14);

        check(lead.pick(level, shed(helper)), "the shed can't be picked");
        // Not placed yet, so there's nothing to help with.
        check(mate.buildsToHelp(level).isEmpty(), "a building not placed yet is offered to help with");
        Placement at = shedSpot(helper, Rotation.NONE, Mirror.NONE);
        check(lead.place(level, at) == Placement.Check.OK, "the shed can't be placed");
        check(lead.crateIn(level) != null, "the first builder set down no crate");

        // Now it's there to help with.
        check(mate.buildsToHelp(level).contains(first),
                "the first builder's building isn't offered: " + mate.buildsToHelp(level));
        check(com.renronix.allayfolks.build.BuilderPayloads.helpEntries(level, mate).size() == 1,
                "not one Help build entry: " + com.renronix.allayfolks.build.BuilderPayloads.helpEntries(level, mate));

        check(mate.helpWith(level, first), "it can't help");
        // A helper takes the lead's UUID, placement and blueprint key as its own.
        check(first.getUUID().equals(mate.helps()) && at.equals(mate.placement())
                        && lead.blueprintKey().equals(mate.blueprintKey()),
                "it isn't on the first one's building: " + mate.helps() + " at " + mate.placement());
        // The helper shares the first one's crate.
        check(mate.crateIn(level) != null && mate.crateIn(level) == lead.crateIn(level),
                "it doesn't share the first one's crate");
        // The first builder isn't offered its helper's building.
        check(lead.buildsToHelp(level).isEmpty(), "the first builder is offered its helper's building");

        // Helping survives a save and reload.
        CompoundTag saved = EntityNbt.saveWithoutId(second);
        // Reloaded into the same allay, then read back through a fresh getJob call.
        readSave(second, saved);
        BuilderJob back = second.getJob(BuilderJob.class);
        check(first.getUUID().equals(back.helps()) && at.equals(back.placement()),
                "helping is lost on a rejoin: " + back.helps() + " at " + back.placement());

        // Giving up leaves everything to the one doing the work.
        back.unplace();
        // The helper's unplace clears only its own state. The lead's crate and placement stay.
        check(back.helps() == null && back.placement() == null, "still helping after giving up");
        check(lead.crateIn(level) != null && lead.placement() != null,
                "the helper giving up packed the first one's crate");

        // Help again, then cancel the building: the helper has to let go.
        check(back.helpWith(level, first), "it can't help again");
        // Cancelling is done by the lead, and the helper lets go over later ticks, so this is
        // polled with succeedWhen rather than checked at once.
        lead.unplace();
        helper.succeedWhen(() -> check(back.helps() == null && back.placement() == null,
                "still helping a cancelled building: " + back.helps()));
    }

    /** An allay's name tag colour is set from known colours only, and is saved and loaded. */
    @GameTest(template = "platform")
    public static void nameTagColourIsKept(GameTestHelper helper) {
        ServerPlayer player = AllayGameTests.player(helper);
        com.renronix.allayfolks.entity.AbstractModAllay allay = AllayGameTests.pet(helper, player, true);
        // An empty colour means the allay's own colours.
        check(allay.getTagColour().isEmpty(), "a new allay's name tag isn't its own colours: " + allay.getTagColour());

        check(allay.menuSetTagColour("bee") && "bee".equals(allay.getTagColour()), "honey wasn't taken");
        // A colour that doesn't exist is refused.
        check(!allay.menuSetTagColour("rainbow") && "bee".equals(allay.getTagColour()),
                "a made-up colour was taken");

        CompoundTag saved = EntityNbt.saveWithoutId(allay);
        com.renronix.allayfolks.entity.AbstractModAllay again = AllayGameTests.pet(helper, player, true);
        readSave(again, saved);
        check("bee".equals(again.getTagColour()), "the colour is lost on a rejoin: " + again.getTagColour());

        // A saved tag holding an unknown colour loads as empty, not as that colour.
        saved.putString("TagColour", "rainbow");
        readSave(again, saved);
        check(again.getTagColour().isEmpty(), "a made-up saved colour was kept");

        // Setting "" goes back to its own colours. These are saved by leaving the key out
        // altogether.
        check(allay.menuSetTagColour("") && allay.getTagColour().isEmpty(), "back to its own colours refused");
        CompoundTag own = EntityNbt.saveWithoutId(allay);
        check(!own.contains("TagColour"), "its own colours are saved");
        helper.succeed();
    }

    /** Run a hopper move in a transaction and commit it. */
    private static int hopper(ToIntFunction<TransactionContext> move) {
        // Closing the transaction without a commit rolls the move back, so the commit has to come
        // before the return.
        try (Transaction tx = Transaction.openRoot()) {
            int moved = move.applyAsInt(tx);
            tx.commit();
            return moved;
        }
    }

    /** Loads a copy of a save into an entity, without the save's UUID and position. */
    private static void readSave(Entity into, CompoundTag saved) {
        // Copied so the caller's tag is left unchanged. UUID and position are dropped so the allay
        // loaded into keeps its own id and place.
        CompoundTag copy = saved.copy();
        copy.remove("UUID");
        copy.remove("Pos");
        EntityNbt.load(into, copy);
    }

    private static String doorway(GameTestHelper helper) {
        CompoundTag tag = new CompoundTag();
        tag.put("size", ints(1, 3, 1));
        ListTag palette = new ListTag();
        palette.add(NbtUtils.writeBlockState(Blocks.OAK_PLANKS.defaultBlockState()));
        palette.add(NbtUtils.writeBlockState(Blocks.OAK_DOOR.defaultBlockState()));
        // Plank, then the door's lower half, then its upper half, in a single column.
        palette.add(NbtUtils.writeBlockState(Blocks.OAK_DOOR.defaultBlockState()
                .setValue(BlockStateProperties.DOUBLE_BLOCK_HALF, DoubleBlockHalf.UPPER)));
        ListTag blocks = new ListTag();
        blocks.add(block(0, 0, 0, 0));
        blocks.add(block(0, 1, 0, 1));
        blocks.add(block(0, 2, 0, 2));
        tag.put("palette", palette);
        tag.put("blocks", blocks);
        tag.put("entities", new ListTag());
        NbtUtils.addCurrentDataVersion(tag);
        Identifier id = AllayFolks.id("test_doorway");
        helper.getLevel().getStructureTemplateManager().getOrCreate(id)
                .load(helper.getLevel().holderLookup(Registries.BLOCK), tag);
        return "t:" + id;
    }

    /**
     * A village's houses are only listed once photographed, and photos are shared with
     * those who share a player's map.
     */
    @GameTest(template = "platform")
    public static void blueprintsNeedPhotos(GameTestHelper helper) {
        MinecraftServer server = helper.getLevel().getServer();
        // Fresh random players, so no unlock or shared map from elsewhere applies.
        UUID owner = UUID.randomUUID();
        UUID mate = UUID.randomUUID();
        Photos photos = Photos.get(server);

        Identifier plains = Identifier.withDefaultNamespace("village_plains");
        Identifier small = Identifier.parse("minecraft:village/plains/houses/plains_small_house_1");
        String house = "t:" + small;
        String neighbour = "t:minecraft:village/plains/houses/plains_small_house_2";
        check(StructureFinds.structuresOf(server, small).contains(plains),
                "a plains house isn't part of the plains village");

        // Both predicates build the list again on each test, so every check sees the current
        // unlocks.
        Predicate<String> listed = key -> BuilderPayloads.list(helper.getLevel(), owner).stream()
                .anyMatch(e -> e.key().equals(key));
        Predicate<String> listedHas = part -> BuilderPayloads.list(helper.getLevel(), owner).stream()
                .anyMatch(e -> e.key().contains(part));

        // Nothing photographed: no village houses, but the mod's own buildings.
        check(!listedHas.test("village/"), "village houses listed before any photo");
        check(listed.test("t:allayfolks:bellflower_cherry"), "the mod's cottage isn't listed before any photo");
        check(!BuilderPayloads.mayPick(helper.getLevel(), owner, house),
                "a house never photographed may be picked");
        // Walking into the village isn't taking a picture of its houses.
        StructureFinds.find(server, owner, plains);
        check(!listedHas.test("village/"), "walking into a village unlocked its houses");

        // A photo unlocks only the house it shows.
        check(photos.unlock(server, owner, List.of(small)).equals(List.of(small)),
                "a photo's house wasn't new");
        check(listed.test(house), "the photographed house isn't listed");
        check(!listed.test(neighbour), "the house next door was unlocked by another house's photo");
        check(BuilderPayloads.mayPick(helper.getLevel(), owner, house),
                "a photographed house may not be picked");

        // The unlock survives a reload, and a second photo of it is nothing new.
        check(photos.reloadedForTests(server).isUnlocked(server, owner, small), "the unlock is lost on a rejoin");
        // A second photo of the same house returns an empty list.
        check(photos.unlock(server, owner, List.of(small)).isEmpty(), "photographed again, it was new again");
        check(listed.test(house), "photographing it again lost it");

        // Photos are shared on a shared map.
        AllayMaps maps = AllayMaps.get(server);
        // Sharing the map lets the mate's photo unlock the igloo for the owner too.
        maps.share(owner, mate);
        Identifier igloo = Identifier.parse("minecraft:igloo/top");
        photos.unlock(server, mate, List.of(igloo));
        check(photos.isUnlocked(server, owner, igloo), "a photo on a shared map isn't shared");
        maps.leave(mate);

        // Forgetting drops the unlocks.
        StructureFinds.forget(server, owner);
        photos.forget(owner);
        photos.forget(mate);
        check(!listedHas.test("village/"), "forgotten unlocks still listed");
        helper.succeed();
    }

/**
 * Game tests for the builder job. Tests that run over many ticks get their own batch and a longer
 * timeout.
 */

    /**
     * Grown things (trees, crop fields, pitcher plants, huge mushrooms) count as
     * grown; buildings, boulders, fenced farms and bare ground don't.
     */
    @GameTest(template = "platform")
    public static void blueprintListSkipsTreesAndCrops(GameTestHelper helper) {
        // Each case is the set of blocks found at one spot, handed to isGrown as a single list.
        java.util.function.Function<Block[], Boolean> grown =
                b -> com.renronix.allayfolks.build.BuilderPayloads.isGrown(List.of(b));
        check(grown.apply(new Block[]{Blocks.OAK_LOG, Blocks.OAK_LEAVES, Blocks.AIR, Blocks.DIRT}),
                "a tree is listed");
        check(grown.apply(new Block[]{Blocks.JUNGLE_LOG, Blocks.JUNGLE_LEAVES, Blocks.VINE, Blocks.COCOA}),
                "a jungle tree is listed");
        check(grown.apply(new Block[]{Blocks.WHEAT, Blocks.FARMLAND, Blocks.WATER}),
                "a wheat field is listed");
        check(grown.apply(new Block[]{Blocks.PITCHER_PLANT}),
                "a pitcher plant is listed");
        check(grown.apply(new Block[]{Blocks.MUSHROOM_STEM, Blocks.RED_MUSHROOM_BLOCK}),
                "a huge mushroom is listed");
        // Planks make it a building, leaves or not.
        check(!grown.apply(new Block[]{Blocks.OAK_LOG, Blocks.OAK_PLANKS, Blocks.OAK_LEAVES}),
                "a cabin with leaves on it is hidden");
        // Logs alone don't count as grown, because there are no leaves with them.
        check(!grown.apply(new Block[]{Blocks.OAK_LOG}), "a pile of logs is hidden (no leaves: not grown)");
        check(!grown.apply(new Block[]{Blocks.COBBLESTONE, Blocks.MOSSY_COBBLESTONE}),
                "a boulder is hidden");
        check(!grown.apply(new Block[]{Blocks.WHEAT, Blocks.FARMLAND, Blocks.OAK_FENCE}),
                "a fenced farm is hidden");
        check(!grown.apply(new Block[]{Blocks.AIR, Blocks.DIRT}), "bare ground is hidden");
        helper.succeed();
    }

    /**
     * An idle builder with an empty hand holds its mallet at rest and can spin it;
     * an allay without the builder job, a builder holding something else and a
     * collector can't.
     */
    @GameTest(template = "platform")
    public static void idleBuilderSpinsItsMallet(GameTestHelper helper) {
        ServerPlayer player = AllayGameTests.player(helper);
        AbstractModAllay allay = AllayGameTests.pet(helper, player, true);
        // The second pet never gets a job, so it serves as the allay without the builder job.
        AbstractModAllay plain = AllayGameTests.pet(helper, player, true);
        var job = builder(helper, allay, player);
        // No building picked yet.
        check(job.hasNothingToDo(), "a builder with no building has something to do");
        check(allay.holdsMalletAtRest(), "a builder at rest doesn't hold its mallet");
        // Only a builder holds the mallet.
        check(!plain.holdsMalletAtRest() && !plain.startMalletSpin(),
                "an allay with no job holds a mallet");
        check(allay.startMalletSpin(),
                "an idle builder won't spin its mallet");
        // Something else in its hand takes the mallet's place.
        allay.setItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND,
                new ItemStack(Items.TORCH));
        check(!allay.holdsMalletAtRest() && !allay.startMalletSpin(),
                "it holds its mallet with a torch in its hand");
        // The hand is emptied before the job changes, so from here only the job decides whether
        // the mallet is held.
        allay.setItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        // A collector doesn't hold a mallet.
        allay.chooseJob("collector", player);
        check(!allay.holdsMalletAtRest() && !allay.startMalletSpin(),
                "a collector holds the builder's mallet");
        // Back to building again.
        builder(helper, allay, player);
        check(allay.holdsMalletAtRest() && allay.startMalletSpin(),
                "a builder again doesn't hold or spin its mallet");
        helper.succeed();
    }

    /**
     * The doorway is built with its door missing from the chest at first: the
     * builder has to wait for the door, and a door's top half must never stand
     * without its bottom half. Once the door comes, the doorway is finished
     * exactly as its blueprint says.
     */
    @GameTest(template = "platform", batch = "builder_door", timeoutTicks = 2400)
    public static void builderNeverHangsHalfADoor(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        ServerPlayer player = AllayGameTests.player(helper);
        AbstractModAllay allay = AllayGameTests.pet(helper, player, true);
        AllayGameTests.keepAreaRunning(helper);
        AllayTime.setDayTime(level, 6000L);
        var job = builder(helper, allay, player);
        check(job.pick(level, doorway(helper)), "the doorway can't be picked");
        BlockPos chest = AllayGameTests.placeWorkChest(helper, allay, new BlockPos(8, 1, 2));
        job.keepToRadiusForTests(14);
        fill(level, chest, new ItemStack(Items.OAK_PLANKS));
        Placement at = shedSpot(helper, Rotation.NONE, Mirror.NONE);
        check(job.place(level, at) == Placement.Check.OK, "the doorway can't be placed");
        // The door's bottom half sits at blueprint (0,1,0), and its top half is directly above it.
        BlockPos bottom = at.world(new BlockPos(0, 1, 0));
        BlockPos top = at.world(new BlockPos(0, 2, 0));
        int[] stage = {0};   // 0 before the wait, then counts up while waiting; at 100 the door goes in the chest
        helper.onEachTick(() -> {
            // Checked every tick: a top half with no bottom under it must never show up.
            check(!level.getBlockState(top).is(Blocks.OAK_DOOR)
                            || level.getBlockState(bottom).is(Blocks.OAK_DOOR),
                    "the door's top half is up without its bottom");
            // The wait starts only once at least one block is done and exactly one oak door is
            // listed as awaited. This shows the builder reached the doorway instead of stalling
            // before it.
            if (stage[0] == 0 && job.done() >= 1
                    && job.waitingFor().getOrDefault(Items.OAK_DOOR, 0) == 1) {
                stage[0] = 1;
            } else if (stage[0] >= 1 && stage[0] < 100) {
                stage[0]++;
                if (stage[0] == 100) fill(level, chest, new ItemStack(Items.OAK_DOOR));
            }
        });
        // The blueprint is taken once, before building, so the final comparison is against the
        // plan that was placed.
        var blueprint = job.blueprint(level);
        // The checks are retried each tick until all pass or the 2400-tick timeout ends the test.
        // The stage check comes first, so a build that never waited for the door cannot succeed.
        helper.succeedWhen(() -> {
            check(stage[0] == 100, "never waited for the door: " + job.done() + " / " + job.total()
                    + ", waiting for " + job.waitingFor());
            check(job.built(), "not built after the door came: " + job.done() + " / "
                    + job.total() + ", waiting for " + job.waitingFor() + "; "
                    + job.describeForTests());
            check(wrongBlock(level, blueprint, at) == null,
                    "built, but " + wrongBlock(level, blueprint, at));
        });
    }

    private static net.minecraft.nbt.CompoundTag block(int x, int y, int z, int state) {
        var tag = new net.minecraft.nbt.CompoundTag();
        tag.put("pos", ints(x, y, z));
        tag.putInt("state", state);
        return tag;
    }

    /** The first block in the world that differs from the placed blueprint, described; null if none. */
    @org.jetbrains.annotations.Nullable
    private static String wrongBlock(ServerLevel level, com.renronix.allayfolks.build.Blueprint blueprint,
            Placement at) {
        // The blueprint state is mirrored first and then rotated, which is the order this check
        // assumes the placement uses. The two steps don't commute for blocks like stairs and
        // doors, so swapping them makes a correct build report a wrong block.
        for (var placed : blueprint.blocks()) {
            BlockPos pos = at.world(placed.pos());
            net.minecraft.world.level.block.state.BlockState want =
                    placed.state().mirror(at.mirror()).rotate(at.rotation());
            // BlockState equality compares every property, so a door's half, hinge or facing being
            // off counts as wrong.
            if (!level.getBlockState(pos).equals(want)) {
                return pos + " is " + level.getBlockState(pos) + ", not " + want;
            }
        }
        return null;
    }

    /**
     * Each stack is copied into the first empty slot, one slot per stack, and stacks are never
     * merged. If no slot is empty, that stack is lost. A position without a container does
     * nothing.
     */
    private static void fill(ServerLevel level, BlockPos chest, ItemStack... stacks) {
        if (level.getBlockEntity(chest) instanceof net.minecraft.world.Container container) {
            for (ItemStack stack : stacks) {
                for (int slot = 0; slot < container.getContainerSize(); slot++) {
                    if (container.getItem(slot).isEmpty()) { container.setItem(slot, stack.copy()); break; }
                }
            }
        }
    }

    private static int count(ServerLevel level, BlockPos chest, Item item) {
        int count = 0;
        if (level.getBlockEntity(chest) instanceof net.minecraft.world.Container container) {
            for (int slot = 0; slot < container.getContainerSize(); slot++)
                if (container.getItem(slot).is(item)) count += container.getItem(slot).getCount();
        }
        return count;
    }

    /**
     * Whether the item is still anywhere: in the chest, the backpack, the builder's
     * hands, its crate, a leftover crate, or dropped nearby.
     */
    private static boolean kept(ServerLevel level, AbstractModAllay allay, BlockPos chest, Item item) {
        BuilderJob job = allay.getJob(BuilderJob.class);
        var crate = job.crateIn(level);
        return count(level, chest, item) > 0
                || allay.getBackpack().hasAnyMatching(s -> s.is(item))
                || job.carriedNow().stream().anyMatch(s -> s.is(item))
                || (crate != null && (crateHas(crate, item) > 0
                    || crate.leftovers().countItem(item) > 0))
                || leftInACrate(level, chest, item)
                || droppedNear(level, chest, item) > 0
                || !level.getEntitiesOfClass(ItemEntity.class, new AABB(chest).inflate(24),
                    e -> e.getItem().is(item)).isEmpty();
    }

    /**
     * Skipping and swapping blocks: the choices toggle, refuse bad swaps, change
     * the needs, the blueprint and its shape, show up in "Show where", survive a
     * save and load, and are dropped when a new building is picked.
     */
    @GameTest(template = "platform")
    public static void buildChoicesAreKeptRight(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        ServerPlayer player = AllayGameTests.player(helper);
        AbstractModAllay allay = AllayGameTests.pet(helper, player, true);
        var job = builder(helper, allay, player);
        check(job.pick(level, shed(helper)), "the shed can't be picked");

        // A skip only counts once, and can be undone and done again.
        var choices = new com.renronix.allayfolks.build.BuildChoices();
        // skip reports true only when it changes the set, so the same item skipped twice returns
        // false the second time. reset works the same way.
        check(choices.skip(Items.TORCH) && !choices.skip(Items.TORCH),
                "skipped twice counts twice");
        check(choices.reset(Items.TORCH) && !choices.reset(Items.TORCH) && choices.isEmpty(),
                "undoing a skip doesn't work");
        check(choices.skip(Items.TORCH), "can't skip again after undoing");
        // A swap needs a block, and a different one.
        check(!choices.use(Items.OAK_STAIRS, Items.STICK), "a stick was taken as a block to use");
        check(!choices.use(Items.OAK_STAIRS, Items.OAK_STAIRS), "a block was taken to stand for itself");
        check(choices.use(Items.OAK_STAIRS, Items.SPRUCE_STAIRS), "spruce stairs can't stand for oak stairs");

        job.setChoices(choices);

        // The needs are checked after setChoices. The skipped torch and the replaced oak stairs
        // must be gone, while the spruce stairs and the untouched sand stay.
        List<Item> needed = job.needs(level).stream().map(com.renronix.allayfolks.entity.job.BuilderJob.Need::item).toList();
        check(!needed.contains(Items.TORCH) && !needed.contains(Items.OAK_STAIRS)
                        && needed.contains(Items.SPRUCE_STAIRS) && needed.contains(Items.SAND),
                "its needs don't follow the changes: " + needed);
        // The blueprint has no torch, and spruce stairs facing the way the oak ones did.
        var built = job.blueprint(level);
        check(built.blocks().stream().noneMatch(p -> p.state().is(Blocks.TORCH)),
                "the skipped torch is still in its blueprint");
        // The swap keeps the original stairs' facing, which is north in the unturned blueprint.
        check(built.blocks().stream().anyMatch(p -> p.state().is(Blocks.SPRUCE_STAIRS)
                        && p.state().getValue(net.minecraft.world.level.block.state.properties
                                .BlockStateProperties.HORIZONTAL_FACING) == net.minecraft.core.Direction.NORTH),
                "the spruce stairs lost the shape");
        // The shape sent to the player matches that blueprint.
        var shape = com.renronix.allayfolks.build.BuilderPayloads.shape(level, job, job.blueprintKey());
        check(shape.count() == built.blocks().size(),
                "its shape has " + shape.count() + " blocks, its blueprint " + built.blocks().size());

        // "Show where" works on the raw blueprint, so it still finds the skipped and swapped blocks.
        Placement turned = shedSpot(helper, Rotation.CLOCKWISE_90, Mirror.NONE);
        // The raw blueprint ignores the choices, which is why the skipped torch and the swapped
        // oak stairs can still be found in it.
        var plan = job.rawBlueprint(level);
        check(com.renronix.allayfolks.build.BuilderPayloads.spotsOf(level, plan, turned, Items.TORCH)
                        .equals(List.of(turned.world(new BlockPos(1, 1, 1)))),
                "Show where misses the skipped torch: "
                        + com.renronix.allayfolks.build.BuilderPayloads.spotsOf(level, plan, turned, Items.TORCH));
        check(com.renronix.allayfolks.build.BuilderPayloads.spotsOf(level, plan, turned, Items.OAK_STAIRS)
                        .equals(List.of(turned.world(new BlockPos(2, 1, 0)))),
                "Show where misses the swapped stairs");
        // There must be one spot per sand block in the raw plan, not just at least one.
        long sand = plan.blocks().stream().filter(p -> p.state().is(Blocks.SAND)).count();
        check(com.renronix.allayfolks.build.BuilderPayloads.spotsOf(level, plan, turned, Items.SAND).size() == sand,
                "Show where doesn't find every sand");
        check(com.renronix.allayfolks.build.BuilderPayloads.spotsOf(level, plan, turned, Items.DIAMOND_BLOCK).isEmpty(),
                "Show where found a block not in it");

        // The choices live on the job, so they have to survive a save and load.
        var saved = EntityNbt.saveWithoutId(allay);
        // The UUID is dropped so the loaded copy can exist next to the original without sharing
        // its UUID.
        saved.remove("UUID");
        AbstractModAllay back = AllayGameTests.allay(helper);
        EntityNbt.load(back, saved);
        var loaded = back.getJob(BuilderJob.class);
        check(loaded.choices().equals(job.choices()), "the changes are lost on a rejoin: "
                + loaded.choices().all());
        check(!loaded.needs(level).stream().map(com.renronix.allayfolks.entity.job.BuilderJob.Need::item).toList()
                        .contains(Items.TORCH),
                "after a rejoin it needs the skipped torch");
        // A different building: the old changes go with it.
        loaded.setChoices(loaded.choices().copy());
        check(loaded.pick(level, "t:allayfolks:bellflower_cherry") && loaded.choices().isEmpty(),
                "a new building kept the old one's changes");
        // The loaded copy is discarded so it doesn't go on working in the test area.
        back.discard();
        helper.succeed();
    }

    /**
     * The crate only takes what the building needs and keeps the rest as
     * leftovers; what the builder carries counts against the needs, and "Put in"
     * takes nothing more from the player once the needs are met.
     */
    @GameTest(template = "platform")
    public static void crateCountsLeftoversAndHands(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        ServerPlayer player = AllayGameTests.player(helper);
        AbstractModAllay allay = AllayGameTests.pet(helper, player, true);
        var job = builder(helper, allay, player);
        check(job.pick(level, shed(helper)), "the shed can't be picked");
        Placement at = shedSpot(helper, Rotation.NONE, Mirror.NONE);
        check(job.place(level, at) == Placement.Check.OK, "the shed can't be placed");
        var crate = job.crateIn(level);
        check(crate != null, "no crate");
        int planks = job.needsOfCrate(level).getOrDefault(Items.OAK_PLANKS, 0);
        int torches = job.needsOfCrate(level).getOrDefault(Items.TORCH, 0);
        check(planks > 0 && torches > 0, "the shed takes " + planks + " planks, "
                + torches + " torches");

        // Three planks more than needed: those stay in the leftovers.
        crate.leftovers().setItem(0, new ItemStack(Items.OAK_PLANKS, planks + 3));
        crate.takeNeeds(job.needsOfCrate(level));
        check(crateHas(crate, Items.OAK_PLANKS) == planks && crate.leftovers().countItem(Items.OAK_PLANKS) == 3,
                "planks: " + crateHas(crate, Items.OAK_PLANKS) + " in the cell, "
                + crate.leftovers().countItem(Items.OAK_PLANKS) + " left over");
        // Torches in its hands count as supplied.
        job.suppliesForTests().add(new ItemStack(Items.TORCH, torches));
        check(job.needsOfCrate(level).getOrDefault(Items.TORCH, 0) == 0,
                "torches in its hands still asked for: " + job.needsOfCrate(level));
        // With everything supplied, "Put in" takes neither from a full player inventory.
        player.getInventory().clearContent();
        player.getInventory().setItem(0, new ItemStack(Items.TORCH, 64));
        player.getInventory().setItem(1, new ItemStack(Items.OAK_PLANKS, 64));
        var given = job.give(level, player, null);
        check(!given.items().containsKey(Items.TORCH) && !given.items().containsKey(Items.OAK_PLANKS),
                "Put in took " + given + "; torches " + torches + ", rows "
                + job.leftToPlace(level).stream().filter(r -> r.item() == Items.TORCH).toList()
                + ", carried " + job.carriedNow() + ", crate torch " + crateHas(crate, Items.TORCH));

        // The crate's position is read before unplace, because the crate is gone afterwards and
        // its drops are cleared at that spot.
        BlockPos was = crate.getBlockPos();
        job.unplace();
        clearDrops(level, was);
        allay.discard();
        helper.succeed();
    }

    /**
     * Supplies well past a stack each are carried through a save and load whole.
     */
    @GameTest(template = "platform")
    public static void bigSupplyPileIsSaved(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        ServerPlayer player = AllayGameTests.player(helper);
        AbstractModAllay allay = AllayGameTests.pet(helper, player, true);
        var job = builder(helper, allay, player);
        check(job.pick(level, shed(helper)), "the shed can't be picked");
        // 576 dirt is nine full stacks of 64, and 130 planks is two full stacks plus 2. Both are
        // well past one stack, so a save that keeps only one stack per item would fail here.
        job.suppliesForTests().add(new ItemStack(Items.DIRT, 576));
        job.suppliesForTests().add(new ItemStack(Items.OAK_PLANKS, 130));

        var saved = EntityNbt.saveWithoutId(allay);
        saved.remove("UUID");
        AbstractModAllay back = AllayGameTests.allay(helper);
        EntityNbt.load(back, saved);
        var loaded = back.getJob(BuilderJob.class).carriedNow();
        // A pile this big is held as several stacks, so counts are summed over all carried stacks.
        int dirt = loaded.stream().filter(s -> s.is(Items.DIRT)).mapToInt(ItemStack::getCount).sum();
        int planks = loaded.stream().filter(s -> s.is(Items.OAK_PLANKS)).mapToInt(ItemStack::getCount).sum();
        check(dirt == 576 && planks == 130, "after a save it has " + dirt + " dirt and "
                + planks + " planks");
        back.discard();
        allay.discard();
        helper.succeed();
    }

    /**
     * Built with the torch skipped and the oak stairs swapped for spruce: the
     * torch's spot is left alone and spruce stairs go in. When the skip is undone
     * and a torch is in the chest, the builder sets the torch too.
     */
    @GameTest(template = "platform", batch = "builder_choices", timeoutTicks = 4000)
    public static void builderSkipsAndSwapsBlocks(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        ServerPlayer player = AllayGameTests.player(helper);
        AbstractModAllay allay = AllayGameTests.pet(helper, player, true);
        // A one-element array lets shedBuilder hand back the chest's position.
        BlockPos[] chest = new BlockPos[1];
        // The supplies hold no torch and no oak stairs, so the build can finish only if the skip
        // and the swap are applied.
        var job = shedBuilder(helper, allay, player, chest,
                new ItemStack(Items.OAK_PLANKS, 9), new ItemStack(Items.SAND),
                new ItemStack(Items.SPRUCE_STAIRS), new ItemStack(Items.WOODEN_PICKAXE));
        var choices = new com.renronix.allayfolks.build.BuildChoices();
        choices.skip(Items.TORCH);
        choices.use(Items.OAK_STAIRS, Items.SPRUCE_STAIRS);
        job.setChoices(choices);
        Placement at = shedSpot(helper, Rotation.NONE, Mirror.NONE);
        check(job.place(level, at) == Placement.Check.OK, "the shed can't be placed");
        // A block in the skipped torch's spot has to be left standing.
        BlockPos torch = at.world(new BlockPos(1, 1, 1));
        BlockPos stairs = at.world(new BlockPos(2, 1, 0));
        // The cobblestone goes in the torch's spot after placing. Since the torch is skipped, the
        // builder must leave that block standing instead of clearing it.
        level.setBlockAndUpdate(torch, Blocks.COBBLESTONE.defaultBlockState());
        int[] stage = {0};
        helper.onEachTick(() -> {
            // Moving to stage 1 at the first built tick makes this block run only once.
            if (stage[0] == 0 && job.built()) {
                stage[0] = 1;
                check(level.getBlockState(torch).is(Blocks.COBBLESTONE),
                        "the skipped torch's spot was cleared: " + level.getBlockState(torch));
                // The swapped stairs keep the oak stairs' facing.
                BlockState step = level.getBlockState(stairs);
                check(step.is(Blocks.SPRUCE_STAIRS)
                                && step.getValue(net.minecraft.world.level.block.state.properties
                                        .BlockStateProperties.HORIZONTAL_FACING) == net.minecraft.core.Direction.NORTH,
                        "not spruce stairs facing north: " + step);
                // The crate, if there still is one, holds the same choices.
                check(job.crateIn(level) == null || job.crateIn(level).choices()
                        .equals(job.choices()), "its crate lost the changes");
                // Undo the skip with a torch in the chest: the shed is no longer built.
                fill(level, chest[0], new ItemStack(Items.TORCH));
                // A copy of the current choices is changed and handed back through setChoices,
                // instead of editing job.choices() in place.
                var back = job.choices().copy();
                back.reset(Items.TORCH);
                job.setChoices(back);
                check(!job.built(), "still Built with the torch to set");
            }
        });
        helper.succeedWhen(() -> {
            // The check for reaching the built-with-skip stage comes first. This means the final
            // torch check only counts after the skip was honoured.
            check(stage[0] == 1, "not built with the torch skipped: " + job.done() + " / "
                    + job.total() + ", waiting for " + job.waitingFor() + "; " + job.describeForTests());
            check(job.built() && level.getBlockState(torch).is(Blocks.TORCH),
                    "the torch put back isn't set: " + level.getBlockState(torch) + ", "
                    + job.done() + " / " + job.total() + ", waiting for " + job.waitingFor() + "; "
                    + job.describeForTests());
        });
    }

    // ---------------- helping tests ----------------

    /**
     * A change to the lead's choices reaches its helper and the crate: the helper
     * no longer counts the skipped sand.
     */
    @GameTest(template = "platform", batch = "builder_help", timeoutTicks = 1200)
    public static void helpersFollowTheListsChanges(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        AllayTime.setDayTime(level, 6000L);
        ServerPlayer player = AllayGameTests.player(helper);
        AbstractModAllay first = AllayGameTests.pet(helper, player, true);
        AbstractModAllay second = AllayGameTests.pet(helper, player, true);
        AllayGameTests.keepAreaRunning(helper);
        var lead = builder(helper, first, player);
        var mate = builder(helper, second, player);
        lead.keepToRadiusForTests(14);
        mate.keepToRadiusForTests(14);
        check(lead.pick(level, shed(helper)), "the shed can't be picked");
        check(lead.place(level, shedSpot(helper, Rotation.NONE, Mirror.NONE)) == Placement.Check.OK,
                "the shed can't be placed");
        // The helper joins before the lead changes its choices, so the test covers a change
        // arriving after joining.
        check(mate.helpWith(level, first), "it can't help");
        // The lead's change comes after the helper joined.
        var choices = new com.renronix.allayfolks.build.BuildChoices();
        choices.skip(Items.SAND);
        lead.setChoices(choices);
        // These checks are retried each tick, so the helper and the crate may pick up the lead's
        // change on a later tick.
        helper.succeedWhen(() -> {
            check(mate.choices().equals(lead.choices()),
                    "the helper didn't follow its lead's list: " + mate.choices().all());
            check(!mate.needs(level).stream().map(com.renronix.allayfolks.entity.job.BuilderJob.Need::item).toList()
                    .contains(Items.SAND), "the helper still counts the skipped sand");
            var lockBox = lead.crateIn(level);
            check(lockBox != null && lockBox.choices().equals(lead.choices()),
                    "the crate doesn't keep the list's changes");
        });
    }

    /**
     * A builder with the shed picked and a work chest filled with the supplies;
     * the chest's position is handed back in chestOut[0].
     */
    private static BuilderJob shedBuilder(GameTestHelper helper, AbstractModAllay allay, ServerPlayer player,
            BlockPos[] chestOut, ItemStack... supplies) {
        // The area is kept running and the time is set to 6000 before the shed is picked, as in
        // the doorway test. The chest goes at relative (8,1,2), within the radius of 14.
        AllayGameTests.keepAreaRunning(helper);
        AllayTime.setDayTime(helper.getLevel(), 6000L);
        var job = builder(helper, allay, player);
        check(job.pick(helper.getLevel(), shed(helper)), "the shed can't be picked");
        BlockPos chest = AllayGameTests.placeWorkChest(helper, allay, new BlockPos(8, 1, 2));
        job.keepToRadiusForTests(14);
        fill(helper.getLevel(), chest, supplies);
        // The chest position is returned only after the chest has been filled.
        chestOut[0] = chest;
        return job;
    }



    /** The spot the shed is built at, turned and mirrored as asked. */
    private static Placement shedSpot(GameTestHelper helper, Rotation rotation, Mirror mirror) {
        // The site's origin is given relative to the test structure. It is turned into a world
        // position, so tests running side by side build in their own areas.
        return new Placement(helper.absolutePos(new BlockPos(12, 2, 5)), rotation, mirror,
                helper.getLevel().dimension());
    }

    /**
     * The whole job: it clears cobblestone and dirt out of the way, keeps what it cleared, and builds
     * exactly what the blueprint says from the materials in its chest.
     */
    @GameTest(template = "platform", batch = "builder_build", timeoutTicks = 2400)
    public static void builderClearsAndBuilds(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        ServerPlayer player = AllayGameTests.player(helper);
        AbstractModAllay allay = AllayGameTests.pet(helper, player, true);
        // The array has one slot so the chest position can be passed in to shedBuilder and read
        // back inside the lambdas below.
        BlockPos[] chest = new BlockPos[1];
        BuilderJob job = shedBuilder(helper, allay, player, chest,
                new ItemStack(Items.OAK_PLANKS, 11), new ItemStack(Items.TORCH),
                new ItemStack(Items.SAND), new ItemStack(Items.OAK_STAIRS));
        // A wooden pickaxe is put in its backpack so it has a tool to clear the cobblestone with.
        allay.getBackpack().setItem(0, new ItemStack(Items.WOODEN_PICKAXE));

        Placement at = shedSpot(helper, Rotation.CLOCKWISE_90, Mirror.LEFT_RIGHT);
        check(job.place(level, at) == Placement.Check.OK,
                "the shed can't be placed: " + job.place(level, at));

        // Both positions are blueprint-relative and are passed through the placement's rotation
        // and mirror. That keeps the cobblestone and the dirt inside the site however it is
        // turned.
        BlockPos rock = at.world(new BlockPos(1, 1, 2));
        BlockPos soil = at.world(BlockPos.ZERO);
        level.setBlockAndUpdate(rock, Blocks.COBBLESTONE.defaultBlockState());
        level.setBlockAndUpdate(soil, Blocks.DIRT.defaultBlockState());
        // The blueprint is read once, before building starts. The finished site is compared
        // against it.
        Blueprint blueprint = job.blueprint(level);

        helper.succeedWhen(() -> {
            check(job.built(), "not built: " + job.done() + " / " + job.total()
                    + ", waiting for " + job.waitingFor() + ", " + job.inTheWay() + " in the way; "
                    + job.describeForTests() + ", hand " + allay.getMainHandItem()
                    + ", backpack " + allay.getBackpack());
            String wrong = wrongBlock(level, blueprint, at);
            check(wrong == null, "built, but " + wrong);
            check(level.getBlockState(rock).isAir(), "the cobblestone in the way is still there");
            // Eleven planks went in and the floor takes nine, so 11 - 9 = 2 must be left over.
            // They are counted wherever they ended up: in the chest, carried, or in the backpack.
            check(count(level, chest[0], Items.OAK_PLANKS)
                            + job.carriedNow().stream().filter(s -> s.is(Items.OAK_PLANKS)).mapToInt(ItemStack::getCount).sum()
                            + allay.getBackpack().countItem(Items.OAK_PLANKS) == 2,
                    "planks left: " + count(level, chest[0], Items.OAK_PLANKS));
            // One torch and one sand went in, and each is needed once. Neither may be left in the
            // chest.
            check(count(level, chest[0], Items.TORCH) == 0 && count(level, chest[0], Items.SAND) == 0,
                    "the torch or the sand wasn't used");
            // What it cleared is kept, not thrown away.
            check(kept(level, allay, chest[0], Items.COBBLESTONE) && kept(level, allay, chest[0], Items.DIRT),
                    "what it cleared is lost: cobblestone " + kept(level, allay, chest[0], Items.COBBLESTONE)
                            + ", dirt " + kept(level, allay, chest[0], Items.DIRT)
                            + "; " + job.describeForTests() + ", backpack " + allay.getBackpack());
            // Its Blueprint line says Built.
            check(BuilderPayloads.state(level, job).built(), "its Blueprint line doesn't say Built");
            // Twelve blocks of four kinds need no more than two chest trips.
            check(job.chestTripsForTests() <= 2, "it went to its chest "
                    + job.chestTripsForTests() + " times for 12 blocks of 4 kinds");
        });
    }

    /**
     * A pickaxe out of its own backpack leaves it a builder, a save taken while it holds that pickaxe
     * comes back a builder, and a pickaxe put in its hand once it is done leaves it a builder too.
     */
    @GameTest(template = "platform", batch = "builder_tool", timeoutTicks = 2400)
    public static void builderDiggingStaysABuilder(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        ServerPlayer player = AllayGameTests.player(helper);
        AbstractModAllay allay = AllayGameTests.pet(helper, player, true);
        BlockPos[] chest = new BlockPos[1];
        BuilderJob job = shedBuilder(helper, allay, player, chest,
                new ItemStack(Items.OAK_PLANKS, 11), new ItemStack(Items.TORCH),
                new ItemStack(Items.SAND), new ItemStack(Items.OAK_STAIRS));
        allay.getBackpack().setItem(0, new ItemStack(Items.WOODEN_PICKAXE));
        Placement at = shedSpot(helper, Rotation.NONE, Mirror.NONE);
        check(job.place(level, at) == Placement.Check.OK, "the shed can't be placed");
        level.setBlockAndUpdate(at.world(new BlockPos(1, 1, 2)), Blocks.COBBLESTONE.defaultBlockState());
        AllayGameTests.keepAreaRunning(helper);

        // Arrays let the tick lambda swap in the reloaded copy and move between stages. Stage 0
        // waits for the pickaxe in hand, stage 1 follows the reloaded copy, and stage 2 means it
        // is built and holds a handed iron pickaxe.
        AbstractModAllay[] now = {allay};
        int[] stage = {0};
        helper.onEachTick(() -> {
            // The pickaxe in hand shows it drew it from its backpack to clear the cobblestone.
            // That is the moment to check its job and to save it.
            if (stage[0] == 0 && now[0].getMainHandItem().is(Items.WOODEN_PICKAXE)) {
                check("builder".equals(now[0].getChosenJob()),
                        "a pickaxe out of its own backpack made it a " + now[0].getChosenJob());
                // A save taken while it holds the pickaxe must come back a builder.
                CompoundTag saved = EntityNbt.saveWithoutId(now[0]);
                // The live allay is discarded before the copy is loaded. The save keeps its UUID,
                // so two allays must never hold that UUID at once.
                now[0].discard();
                AbstractModAllay back = AllayGameTests.allay(helper);
                EntityNbt.load(back, saved);
                now[0] = back;
                stage[0] = 1;
            } else if (stage[0] == 1 && now[0].tickCount > 5) {
                check("builder".equals(now[0].getChosenJob()),
                        "after a rejoin holding its pickaxe it's a " + now[0].getChosenJob());
                BuilderJob working = now[0].getJob(BuilderJob.class);
                if (working.built()) {
                    // Built: its pickaxe is put away. Hand it a better one.
                    check(!now[0].getMainHandItem().is(Items.WOODEN_PICKAXE), "built, still holding its pickaxe");
                    now[0].setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_PICKAXE));
                    stage[0] = 2;
                }
            }
        });

        helper.succeedWhen(() -> {
            check(stage[0] == 2, "not built: " + now[0].getJob(BuilderJob.class).describeForTests());
            check("builder".equals(now[0].getChosenJob()),
                    "a pickaxe handed over made it a " + now[0].getChosenJob());
            // The iron pickaxe it was given is in its hand or its backpack.
            check(now[0].getMainHandItem().is(Items.IRON_PICKAXE)
                            || now[0].getBackpack().countItem(Items.IRON_PICKAXE) == 1,
                    "the handed pickaxe was lost: hand " + now[0].getMainHandItem()
                            + ", backpack " + now[0].getBackpack());
        });
    }

    /**
     * Put right under a solid block it is about to place over open air, it gets out of the way so the
     * block goes down within 200 ticks.
     */
    @GameTest(template = "platform", batch = "builder_room", timeoutTicks = 1200)
    public static void builderGetsOutFromUnderItsBlock(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        ServerPlayer player = AllayGameTests.player(helper);
        AbstractModAllay allay = AllayGameTests.pet(helper, player, true);
        BlockPos[] chest = new BlockPos[1];
        BuilderJob job = shedBuilder(helper, allay, player, chest,
                new ItemStack(Items.OAK_PLANKS, 11), new ItemStack(Items.TORCH),
                new ItemStack(Items.SAND), new ItemStack(Items.OAK_STAIRS));
        Placement at = shedSpot(helper, Rotation.NONE, Mirror.NONE);
        check(job.place(level, at) == Placement.Check.OK, "the shed can't be placed");
        // A hole under the site.
        level.setBlockAndUpdate(at.world(new BlockPos(1, -1, 1)), Blocks.AIR.defaultBlockState());
        AllayGameTests.keepAreaRunning(helper);

        BlockPos[] under = new BlockPos[1];
        long[] since = new long[1];
        helper.onEachTick(() -> {
            // Only the first such block is used. After that the allay is left alone.
            if (under[0] != null) {
                return;
            }
            BlockPos next = job.placingSolidForTests(level);
            // Air below means the block is over open air. Air at the block itself means it isn't
            // placed yet.
            if (next != null && level.getBlockState(next.below()).isAir() && level.getBlockState(next).isAir()) {
                under[0] = next;
                since[0] = helper.getTick();
                // Put it where that block goes, to see whether it gets out.
                allay.snapTo(next.getX() + 0.5, next.getY() - 0.35, next.getZ() + 0.5,
                        allay.getYRot(), allay.getXRot());
                // Its speed is zeroed so it doesn't drift out on its own momentum. Any way out has
                // to come from its own choice to move.
                allay.setDeltaMovement(Vec3.ZERO);
            }
        });

        helper.succeedWhen(() -> {
            check(under[0] != null, "it never came to a solid block over open air: " + job.describeForTests());
            check(!level.getBlockState(under[0]).isAir(), "the block over its head isn't down after "
                    + (helper.getTick() - since[0]) + " ticks: " + job.describeForTests()
                    + ", allay at " + allay.position());
            // The time is counted from the tick it was put under the block.
            check(helper.getTick() - since[0] < 200, "it took "
                    + (helper.getTick() - since[0]) + " ticks to get out from under it");
        });
    }

    /**
     * Shut in by glass round the site, it still builds the shed without breaking any of the glass.
     */
    @GameTest(template = "platform", batch = "builder_shut", timeoutTicks = 2400)
    public static void builderBuildsWhatItCantReachAnyway(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        ServerPlayer player = AllayGameTests.player(helper);
        AbstractModAllay allay = AllayGameTests.pet(helper, player, true);
        BlockPos[] chest = new BlockPos[1];
        BuilderJob job = shedBuilder(helper, allay, player, chest,
                new ItemStack(Items.OAK_PLANKS, 11), new ItemStack(Items.TORCH),
                new ItemStack(Items.SAND), new ItemStack(Items.OAK_STAIRS));
        Placement at = shedSpot(helper, Rotation.NONE, Mirror.NONE);
        check(job.place(level, at) == Placement.Check.OK, "the shed can't be placed");
        // Glass walls round the site and a glass roof over it.
        List<BlockPos> shell = new ArrayList<>();
        // The site fills 0..2 in x and z with two layers, at y 0 and 1. The walls sit at -1 and 3
        // on x and z, and the roof at y = 2 covers the whole 5 x 5. That makes 16 + 16 + 25 = 57
        // glass blocks.
        for (int x = -1; x <= 3; x++) {
            for (int y = 0; y <= 2; y++) {
                for (int z = -1; z <= 3; z++) {
                    if (x == -1 || x == 3 || z == -1 || z == 3 || y == 2) {
                        BlockPos pos = at.world(new BlockPos(x, y, z));
                        level.setBlockAndUpdate(pos, Blocks.GLASS.defaultBlockState());
                        shell.add(pos);
                    }
                }
            }
        }
        Blueprint blueprint = job.blueprint(level);
        helper.succeedWhen(() -> {
            check(job.built(), "not built: " + job.describeForTests() + ", allay at " + allay.position());
            String wrong = wrongBlock(level, blueprint, at);
            check(wrong == null, "built, but " + wrong);
            check(shell.stream().allMatch(pos -> level.getBlockState(pos).is(Blocks.GLASS)),
                    "the glass round the site was broken");
        });
    }

    /**
     * Out of materials it waits and says what it is waiting for, then builds once they are in its
     * chest, even after a rejoin while waiting; a copy loaded from its save still knows it is built.
     */
    @GameTest(template = "platform", batch = "builder_wait", timeoutTicks = 3000)
    public static void builderWaitsForWhatItMisses(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        ServerPlayer player = AllayGameTests.player(helper);
        AbstractModAllay allay = AllayGameTests.pet(helper, player, true);
        BlockPos[] chest = new BlockPos[1];
        // Nine planks cover the floor only. The torch, the sand and the stairs are missing, so it
        // has to stop and wait.
        BuilderJob job = shedBuilder(helper, allay, player, chest, new ItemStack(Items.OAK_PLANKS, 9));
        Placement at = shedSpot(helper, Rotation.NONE, Mirror.NONE);
        check(job.place(level, at) == Placement.Check.OK, "the shed can't be placed");

        AbstractModAllay[] now = {allay};
        int[] stage = {0};
        helper.onEachTick(() -> {
            // This runs once. After the reload, stage 1 leaves the rest to succeedWhen.
            if (stage[0] != 0) {
                return;
            }
            BuilderJob working = now[0].getJob(BuilderJob.class);
            // Nine or more placed means the floor is down, and a non-empty wait map means it has
            // stopped for materials.
            if (working.done() >= 9 && !working.waitingFor().isEmpty()) {
                check(working.waitingFor().getOrDefault(Items.TORCH, 0) == 1
                                && working.waitingFor().getOrDefault(Items.SAND, 0) == 1,
                        "waiting for " + working.waitingFor());
                BuilderPayloads.StatePayload state = BuilderPayloads.state(level, working);
                check(!state.waitingItem().isEmpty() && state.waitingCount() == 1 && !state.built(),
                        "its Blueprint line: " + state);
                check(!working.built(), "Built with things missing");
                // Bring what it asked for, and reload it while it is still waiting.
                fill(level, chest[0], new ItemStack(Items.TORCH), new ItemStack(Items.SAND),
                        new ItemStack(Items.OAK_STAIRS));
                CompoundTag saved = EntityNbt.saveWithoutId(now[0]);
                now[0].discard();
                AbstractModAllay back = AllayGameTests.allay(helper);
                EntityNbt.load(back, saved);
                now[0] = back;
                stage[0] = 1;
            }
        });

        Blueprint blueprint = job.blueprint(level);
        helper.succeedWhen(() -> {
            check(stage[0] == 1, "never waited: " + now[0].getJob(BuilderJob.class).done()
                    + " / " + now[0].getJob(BuilderJob.class).total()
                    + ", waiting for " + now[0].getJob(BuilderJob.class).waitingFor());
            BuilderJob working = now[0].getJob(BuilderJob.class);
            check(working.built(), "not built after the things came: "
                    + working.done() + " / " + working.total() + ", waiting for " + working.waitingFor()
                    + "; " + working.describeForTests() + ", chest has torch "
                    + count(level, chest[0], Items.TORCH) + ", tick " + now[0].tickCount
                    + " / " + helper.getTick());
            check(wrongBlock(level, blueprint, at) == null, "built, but " + wrongBlock(level, blueprint, at));
            // A copy loaded from its save still knows it is built.
            CompoundTag saved = EntityNbt.saveWithoutId(now[0]);
            // The UUID is dropped because the allay it was saved from is still in the world, so
            // the copy does not share its UUID. The copy is only a probe and is discarded before
            // the check.
            saved.remove("UUID");
            AbstractModAllay again = AllayGameTests.allay(helper);
            EntityNbt.load(again, saved);
            boolean built = again.getJob(BuilderJob.class).built();
            // The probe copy is discarded right after its built flag is read.
            again.discard();
            check(built, "Built forgotten after a rejoin");
        });
    }

    /**
     * What is left to place, and what its owner, a stranger and a bad id hear when watching it, both
     * in the world and out of it, and after its job is cleared.
     */
    @GameTest(template = "platform", batch = "builder_watch", timeoutTicks = 2400)
    public static void builderIsWatchedFromAfar(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        ServerPlayer player = AllayGameTests.player(helper);
        AbstractModAllay allay = AllayGameTests.pet(helper, player, true);
        BlockPos[] chest = new BlockPos[1];
        BuilderJob job = shedBuilder(helper, allay, player, chest, new ItemStack(Items.OAK_PLANKS, 9));
        Placement at = shedSpot(helper, Rotation.NONE, Mirror.NONE);
        check(job.place(level, at) == Placement.Check.OK, "the shed can't be placed");

        // Before it starts: nine planks to place, all of them at hand; one torch, none at hand;
        // four kinds in the bill.
        Map<Item, BuilderJob.Left> first = new HashMap<>();
        job.leftToPlace(level).forEach(left -> first.put(left.item(), left));
        // "Have" counts what its chest holds. The nine planks given make have equal left for
        // planks, while no torch was given.
        check(first.containsKey(Items.OAK_PLANKS)
                        && first.get(Items.OAK_PLANKS).left() == 9 && first.get(Items.OAK_PLANKS).have() == 9,
                "planks before it starts: " + first.get(Items.OAK_PLANKS));
        check(first.containsKey(Items.TORCH)
                        && first.get(Items.TORCH).left() == 1 && first.get(Items.TORCH).have() == 0,
                "torch: " + first.get(Items.TORCH));
        check(job.kindsInBill(level) == 4, "kinds in its bill: " + job.kindsInBill(level));

        AbstractModAllay[] now = {allay};
        helper.succeedWhen(() -> {
            BuilderJob working = now[0].getJob(BuilderJob.class);
            check(working.done() >= 9 && !working.waitingFor().isEmpty(),
                    "not waiting yet: " + working.done() + " / " + working.total());
            // Once the floor is down the planks are gone from what is left; the other three kinds remain.
            Map<Item, BuilderJob.Left> left = new HashMap<>();
            working.leftToPlace(level).forEach(row -> left.put(row.item(), row));
            if (left.containsKey(Items.OAK_PLANKS)) {
                throw new GameTestAssertException(Component.literal("planks still listed after the floor: " + left), 0);
            }
            check(left.containsKey(Items.TORCH) && left.containsKey(Items.SAND)
                            && left.containsKey(Items.OAK_STAIRS), "left: " + left);

            // The watch request takes the id as a string. That is also what lets a malformed id be
            // tested below.
            String id = now[0].getUUID().toString();
            // Its owner gets its state, and the rows only when asking for them.
            BuilderPayloads.WatchedPayload owner = BuilderPayloads.watchAnswer(player, id, true);
            // An entity id of -1 means it was answered without a loaded entity. Both that and its
            // own id are accepted. The three rows are the torch, the sand and the stairs, once the
            // planks are gone.
            check(owner.status() == 0 && owner.state() != null && owner.state().placed()
                            && owner.rows().size() == 3 && owner.kinds() == 4
                            && (owner.entityId() == now[0].getId() || owner.entityId() == -1),
                    "its owner hears: " + owner);
            // With the rows not asked for, the same answer carries no rows.
            check(BuilderPayloads.watchAnswer(player, id, false).rows().isEmpty(),
                    "rows sent when not asked for");

            // A stranger and a bad id hear status 2; an allay nobody knows is status 1.
            ServerPlayer stranger = AllayGameTests.mockPlayer(helper);
            check(!stranger.getUUID().equals(player.getUUID()), "the stranger is its owner");
            check(BuilderPayloads.watchAnswer(stranger, id, true).status() == 2,
                    "a stranger hears about it");
            check(BuilderPayloads.watchAnswer(player, UUID.randomUUID().toString(), true).status() == 1,
                    "an allay nobody knows isn't away");
            check(BuilderPayloads.watchAnswer(player, "not a uuid", true).status() == 2,
                    "a bad id isn't gone");

            // Out of the world it is still answered from the roster, and again after a rejoin.
            now[0].updateRoster(level, "world");
            now[0].saveToRoster();
            CompoundTag saved = EntityNbt.saveWithoutId(now[0]);
            now[0].discard();
            BuilderPayloads.WatchedPayload resting = BuilderPayloads.watchAnswer(player, id, true);
            // With the allay discarded, the answer has to come from the roster. So the entity id
            // must be -1 while the rows and the placed state are still there.
            check(resting.status() == 0 && resting.entityId() == -1 && resting.rows().size() == 3
                            && resting.state() != null && resting.state().placed(),
                    "out of the world: " + resting);
            AbstractModAllay back = AllayGameTests.allay(helper);
            EntityNbt.load(back, saved);
            now[0] = back;
            BuilderPayloads.WatchedPayload again = BuilderPayloads.watchAnswer(player, id, true);
            check(again.status() == 0 && (again.entityId() == back.getId() || again.entityId() == -1)
                            && again.rows().size() == 3, "after a rejoin: " + again);
            // With its job cleared it is no longer watched as a builder.
            back.chooseJob(null, player);
            back.saveToRoster();
            check(BuilderPayloads.watchAnswer(player, id, true).status() == 2,
                    "still watched as a builder after its job changed");
        });
    }

    /** Packed block positions a FakePlayer may not break, or may not place at. */
    private static final Set<Long> NO_BREAK = ConcurrentHashMap.newKeySet();
    private static final Set<Long> NO_PLACE = ConcurrentHashMap.newKeySet();
    private static boolean claimsOn;

    /**
     * Closes or opens a position to a FakePlayer breaking or placing there. The listeners are
     * registered once and only stop FakePlayers.
     */
    private static void claimed(BlockPos pos, boolean noBreak, boolean noPlace) {
        // The listeners are added on the first call only. Adding them on every call would stack
        // duplicate handlers on the bus for the rest of the run.
        if (!claimsOn) {
            claimsOn = true;
            NeoForge.EVENT_BUS.addListener(
                    (BlockEvent.BreakEvent event) -> {
                        if (event.getPlayer() instanceof FakePlayer
                                && NO_BREAK.contains(event.getPos().asLong())) {
                            event.setCanceled(true);
                        }
                    });
            NeoForge.EVENT_BUS.addListener(
                    (BlockEvent.EntityPlaceEvent event) -> {
                        if (event.getEntity() instanceof FakePlayer
                                && NO_PLACE.contains(event.getPos().asLong())) {
                            event.setCanceled(true);
                        }
                    });
        }
        // Each call sets both sets. A call with both flags false reopens the position completely.
        if (noBreak) {
            NO_BREAK.add(pos.asLong());
        } else {
            NO_BREAK.remove(pos.asLong());
        }
        if (noPlace) {
            NO_PLACE.add(pos.asLong());
        } else {
            NO_PLACE.remove(pos.asLong());
        }
    }


	/**
	 * A builder leaves what it may not touch. A barrel in the way stays, whole and
	 * still holding its diamond. Stone claimed may-not-break stays. A spot claimed
	 * may-not-place never gets a plank. The rest of the shed still goes up.
	 */
	@GameTest(template = "platform", batch = "builder_claims", timeoutTicks = 3600)
	public static void builderLeavesWhatItMayNotTouch(GameTestHelper helper) {
		ServerLevel level = helper.getLevel();
		var player = AllayGameTests.player(helper);
		var allay = AllayGameTests.pet(helper, player, true);
		// A one-slot array, so shedBuilder can hand back where it set the work chest. Later steps
		// and the tick checks read chest[0].
		var chest = new BlockPos[1];
		var job = shedBuilder(helper, allay, player, chest,
				new ItemStack(Items.OAK_PLANKS, 9), new ItemStack(Items.TORCH),
				new ItemStack(Items.SAND), new ItemStack(Items.OAK_STAIRS));
		var at = shedSpot(helper, Rotation.NONE, Mirror.NONE);
		check(job.place(level, at) == Placement.Check.OK, "the shed can't be placed");

		// A barrel with a diamond in it in the way, stone claimed may-not-break, and a
		// floor spot claimed may-not-place.
		var box = at.world(new BlockPos(2, 1, 2));
		level.setBlockAndUpdate(box, Blocks.BARREL.defaultBlockState());
		// Without this guard, a barrel that had no container would still fail the check further
		// down.
		if (level.getBlockEntity(box) instanceof Container barrel) {
			barrel.setItem(0, new ItemStack(Items.DIAMOND));
		}
		var stone = at.world(new BlockPos(0, 1, 2));
		level.setBlockAndUpdate(stone, Blocks.STONE.defaultBlockState());
		// The flags are may-not-break, then may-not-place. Stone gets (true, false) and the floor
		// spot gets (false, true).
		claimed(stone, true, false);
		var noPlace = at.world(new BlockPos(2, 0, 2));
		claimed(noPlace, false, true);

		// succeedWhen runs this again every tick until no check throws. So the claims lifted at
		// the end stay in force for the whole wait.
		helper.succeedWhen(() -> {
			// All three are left out, and the shed still counts as built.
			check(job.built(),
			"not built: " + job.done() + " / " + job.total()
					+ ", " + job.inTheWay() + " in the way, "
					+ job.leftOut() + " left out; " + job.describeForTests());
			// Three are left out: the barrel spot, the claimed stone and the may-not-place floor
			// spot.
			check(job.leftOut() == 3,
					"left out " + job.leftOut() + ", not 3");
			check(level.getBlockState(box).is(Blocks.BARREL)
							&& level.getBlockEntity(box) instanceof Container c
							&& c.getItem(0).is(Items.DIAMOND),
					"the barrel in the way was broken or emptied");
			check(level.getBlockState(stone).is(Blocks.STONE),
					"the claimed stone was broken");
			check(!level.getBlockState(noPlace).is(Blocks.OAK_PLANKS),
					"a plank set on a claimed spot");
			// All but one block of the shed is built.
			check(job.done() == job.total() - 1,
					"the rest not built: " + job.done() + " / " + job.total());
			// Lift the claims again.
			claimed(stone, false, false);
			// Both flags set false lift a claim. This is reached only on the tick where every
			// check above passed.
			claimed(noPlace, false, false);
		});
	}

	/**
	 * A builder that can't reach its work still finishes the shed once it has been
	 * stuck long enough, builds it right, leaves nothing out and uses up its planks.
	 */
	@GameTest(template = "platform", batch = "builder_stuck", timeoutTicks = 3000)
	public static void builderFinishesWhenStuck(GameTestHelper helper) {
		ServerLevel level = helper.getLevel();
		var player = AllayGameTests.player(helper);
		var allay = AllayGameTests.pet(helper, player, true);
		var chest = new BlockPos[1];
		var job = shedBuilder(helper, allay, player, chest,
				new ItemStack(Items.OAK_PLANKS, 9), new ItemStack(Items.TORCH),
				new ItemStack(Items.SAND), new ItemStack(Items.OAK_STAIRS));
		// The builder can never reach its work, so only the stuck path can finish the shed.
		job.unreachableForTests = true;
		var at = shedSpot(helper, Rotation.NONE, Mirror.NONE);
		check(job.place(level, at) == Placement.Check.OK, "the shed can't be placed");
		// A cobblestone inside the shed, in the way.
		var rock = at.world(new BlockPos(1, 1, 1));
		level.setBlockAndUpdate(rock, Blocks.COBBLESTONE.defaultBlockState());
		var blueprint = job.blueprint(level);

		helper.succeedWhen(() -> {
			// The tick bound checked next shows that the stuck path, not normal building, finished
			// it.
			check(job.built(),
					"not built: " + job.done() + " / " + job.total() + "; " + job.describeForTests());
			// Finishing has to wait until it has been stuck for a while.
			check(helper.getTick() > 1000,
					"built too soon, without being stuck: tick " + helper.getTick());
			check(wrongBlock(level, blueprint, at) == null,
					"built, but " + wrongBlock(level, blueprint, at));
			check(job.leftOut() == 0, "left out " + job.leftOut());
			// Nine planks were given and nothing is left out. A finished shed with none left over
			// shows it takes exactly nine.
			check(count(level, chest[0], Items.OAK_PLANKS) == 0,
					"planks left in the chest: " + count(level, chest[0], Items.OAK_PLANKS));
		});
	}

	/**
	 * Grass and podzol count as dirt, whichever of them is wanted; stone, planks and
	 * air don't.
	 */
	@GameTest(template = "platform")
	public static void builderTakesGrassAsDirt(GameTestHelper helper) {
		var dirt = Blocks.DIRT.defaultBlockState();
		var grass = Blocks.GRASS_BLOCK.defaultBlockState();
		// What it wants and what is there are the same, whichever is which.
		check(BuilderJob.isRight(grass, dirt), "grass isn't dirt");
		// Both argument orders are checked, so the match must not depend on which side is wanted.
		check(BuilderJob.isRight(dirt, grass), "dirt isn't grass");
		check(BuilderJob.isRight(Blocks.PODZOL.defaultBlockState(), dirt), "podzol isn't dirt");
		// Other blocks still don't pass.
		check(!BuilderJob.isRight(Blocks.STONE.defaultBlockState(), dirt), "stone is dirt");
		check(!BuilderJob.isRight(grass, Blocks.OAK_PLANKS.defaultBlockState()), "grass is planks");
		// Null stands in for air here. It must give false rather than throw.
		check(!BuilderJob.isRight(grass, null), "grass is air");
		helper.succeed();
	}

	/**
	 * A builder shut in a glass box with its shed still builds it from where it can
	 * stand on its site, without the safety net.
	 */
	@GameTest(template = "platform", batch = "builder_site", timeoutTicks = 8000)
	public static void builderBuildsFromAnywhereOnItsSite(GameTestHelper helper) {
		ServerLevel level = helper.getLevel();
		var player = AllayGameTests.player(helper);
		var allay = AllayGameTests.pet(helper, player, true);
		var chest = new BlockPos[1];
		var job = shedBuilder(helper, allay, player, chest,
				new ItemStack(Items.OAK_PLANKS, 11), new ItemStack(Items.TORCH),
				new ItemStack(Items.SAND), new ItemStack(Items.OAK_STAIRS));
		job.anywayForTests = 0.5;
		var at = shedSpot(helper, Rotation.NONE, Mirror.NONE);
		check(job.place(level, at) == Placement.Check.OK, "the shed can't be placed");
		// Glass all around the shed, roof included.
		for (int x = -1; x <= 3; x++) {
			for (int y = 0; y <= 2; y++) {
				for (int z = -1; z <= 3; z++) {
					// Only the shell is set: the x and z rims at -1 and 3 plus a roof at y 2. That
					// is 16 rim columns times 2 layers (32) plus 25 roof blocks, 57 in all. It
					// leaves a 3 by 2 by 3 space for the shed and the builder at x and z 0 to 2, y
					// 0 to 1.
					if (x == -1 || x == 3 || z == -1 || z == 3 || y == 2) {
						level.setBlockAndUpdate(at.world(new BlockPos(x, y, z)), Blocks.GLASS.defaultBlockState());
					}
				}
			}
		}
		var blueprint = job.blueprint(level);

		helper.succeedWhen(() -> {
			check(job.built(),
					"not built: " + job.describeForTests()
							+ ", allay at " + allay.position());
			check(job.safetyNetsForTests == 0, "built by the safety net");
			var wrong = wrongBlock(level, blueprint, at);
			check(wrong == null, "built, but " + wrong);
		});
	}

	/** Empties the old work chest, sets a new one filled with the given supplies, and
	 *  shuts the shed in a glass box that leaves a wide space of air around it. */
	private static void shutInGlass(GameTestHelper helper, ServerLevel level, AbstractModAllay allay,
			Placement at, BlockPos[] chest, ItemStack... supplies) {
		// Clearing the old chest leaves the new one as the only source of supplies. That is why
		// callers pass the same supplies here a second time.
		if (level.getBlockEntity(chest[0]) instanceof Container old) old.clearContent();
		chest[0] = AllayGameTests.placeWorkChest(helper, allay, new BlockPos(2, 1, 2));
		fill(level, chest[0], supplies);
		// Glass walls from -5 to 7 on both sides, roofed at 5.
		for (int x = -5; x <= 7; x++) {
			for (int y = 0; y <= 5; y++) {
				for (int z = -5; z <= 7; z++) {
					// The rims sit at -5 and 7 with the roof at 5. The inside runs from -4 to 6,
					// 11 wide, and 5 high. A shed at 0 to 2 gets four blocks of air on every side.
					if (x == -5 || x == 7 || z == -5 || z == 7 || y == 5) {
						level.setBlockAndUpdate(at.world(new BlockPos(x, y, z)), Blocks.GLASS.defaultBlockState());
					}
				}
			}
		}
	}

	/**
	 * A builder builds and clears from afar what it can't get to, without the safety
	 * net, and builds it right.
	 */
	@GameTest(template = "platform", batch = "builder_afar", timeoutTicks = 3000)
	public static void builderBuildsWhatItCantGetTo(GameTestHelper helper) {
		ServerLevel level = helper.getLevel();
		var player = AllayGameTests.player(helper);
		var allay = AllayGameTests.pet(helper, player, true);
		var chest = new BlockPos[1];
		var job = shedBuilder(helper, allay, player, chest,
				new ItemStack(Items.OAK_PLANKS, 11), new ItemStack(Items.TORCH),
				new ItemStack(Items.SAND), new ItemStack(Items.OAK_STAIRS));
		// A pickaxe to break the cobblestone in the way with.
		allay.getBackpack().setItem(0, new ItemStack(Items.WOODEN_PICKAXE));
		job.anywayForTests = 0.5;
		job.offSiteForTests = true;
		var at = shedSpot(helper, Rotation.NONE, Mirror.NONE);
		check(job.place(level, at) == Placement.Check.OK, "the shed can't be placed");
		// The rock sits on the shed's origin corner. The wooden pickaxe in backpack slot 0 is what
		// can break it.
		var rock = at.world(BlockPos.ZERO);
		level.setBlockAndUpdate(rock, Blocks.COBBLESTONE.defaultBlockState());

		// This runs after the rock is set and before the blueprint is read. The builder and its
		// new chest end up inside the box.
		shutInGlass(helper, level, allay, at, chest,
				new ItemStack(Items.OAK_PLANKS, 11), new ItemStack(Items.TORCH),
				new ItemStack(Items.SAND), new ItemStack(Items.OAK_STAIRS));
		var blueprint = job.blueprint(level);

		helper.succeedWhen(() -> {
			check(job.built(),
					"not built: " + job.describeForTests()
							+ ", out of reach " + job.unreachedForTests
							+ ", allay at " + allay.position());
			check(job.safetyNetsForTests == 0, "built by the safety net");
			// Both counters must be above zero. This shows the far path really ran, rather than
			// every spot happening to be in reach.
			check(job.unreachedForTests > 0 && job.fromAfarForTests > 0,
					"nothing done from afar: " + job.fromAfarForTests + ", out of reach "
							+ job.unreachedForTests + ", allay at " + allay.position());
			check(!level.getBlockState(rock).is(Blocks.COBBLESTONE),
					"the cobblestone in the way is still there");
			var wrong = wrongBlock(level, blueprint, at);
			check(wrong == null, "built, but " + wrong);
			check(job.leftOut() == 0, "left out " + job.leftOut());
		});
	}

	/**
	 * A vine that has grown on counts as the vine that was placed, but not as another
	 * kind of vine.
	 */
	@GameTest(template = "platform", batch = "builder_vines")
	public static void builderCountsGrownVinesAsBuilt(GameTestHelper helper) {
		check(BuilderJob.isRight(Blocks.CAVE_VINES_PLANT.defaultBlockState(), Blocks.CAVE_VINES.defaultBlockState()),
				"a grown glow berry vine counts as wrong");
		check(BuilderJob.isRight(Blocks.WEEPING_VINES_PLANT.defaultBlockState(),
				Blocks.WEEPING_VINES.defaultBlockState()), "a grown weeping vine counts as wrong");
		check(!BuilderJob.isRight(Blocks.WEEPING_VINES_PLANT.defaultBlockState(), Blocks.CAVE_VINES.defaultBlockState()),
				"another vine counts as right");
		helper.succeed();
	}

	/**
	 * A builder whose work chest is a double chest takes from both halves: the
	 * supplies are all in the other half.
	 */
	@GameTest(template = "platform", batch = "builder_double", timeoutTicks = 2400)
	public static void builderTakesFromBothHalvesOfItsChest(GameTestHelper helper) {
		ServerLevel level = helper.getLevel();
		var player = AllayGameTests.player(helper);
		var allay = AllayGameTests.pet(helper, player, true);
		var chest = new BlockPos[1];
		var job = shedBuilder(helper, allay, player, chest);
		var state = Blocks.CHEST.defaultBlockState().setValue(ChestBlock.FACING, Direction.NORTH);
		// The chest faces north. A LEFT half joins the block on its clockwise side, which is east.
		// The partner there must be RIGHT with the same facing, or the two stay single chests.
		level.setBlock(chest[0], state.setValue(ChestBlock.TYPE, ChestType.LEFT), Block.UPDATE_ALL);
		var other = chest[0].relative(Direction.NORTH.getClockWise());
		level.setBlock(other, state.setValue(ChestBlock.TYPE, ChestType.RIGHT), Block.UPDATE_ALL);
		// All supplies go into the other half only. The shed can be built only if the job draws
		// from both halves.
		fill(level, other, new ItemStack(Items.OAK_PLANKS, 11), new ItemStack(Items.TORCH),
				new ItemStack(Items.SAND), new ItemStack(Items.OAK_STAIRS));
		// The two halves make one chest of 54 slots.
		var reach = net.minecraft.world.level.block.ChestBlock.getContainer(
				(net.minecraft.world.level.block.ChestBlock) net.minecraft.world.level.block.Blocks.CHEST,
				level.getBlockState(chest[0]), level, chest[0], true);
		// Two halves of 27 slots each give 54.
		check(reach != null && reach.getContainerSize() == 54,
				"not a double chest: " + reach);

		var at = shedSpot(helper, Rotation.NONE, Mirror.NONE);
		check(job.place(level, at) == Placement.Check.OK, "the shed can't be placed");
		var blueprint = job.blueprint(level);

		helper.succeedWhen(() -> {
			check(job.built(), "not built: " + job.describeForTests());
			var wrong = wrongBlock(level, blueprint, at);
			check(wrong == null, "built, but " + wrong);
		});
	}

	/**
	 * Building from afar, a builder still leaves out a spot claimed may-not-place and
	 * builds the rest.
	 */
	@GameTest(template = "platform", batch = "builder_afar_claim", timeoutTicks = 3000)
	public static void builderLeavesClaimedSpotsItCantGetTo(GameTestHelper helper) {
		ServerLevel level = helper.getLevel();
		var player = AllayGameTests.player(helper);
		var allay = AllayGameTests.pet(helper, player, true);
		var chest = new BlockPos[1];
		var job = shedBuilder(helper, allay, player, chest,
				new ItemStack(Items.OAK_PLANKS, 11), new ItemStack(Items.TORCH),
				new ItemStack(Items.SAND), new ItemStack(Items.OAK_STAIRS));
		job.anywayForTests = 0.5;
		job.offSiteForTests = true;
		var at = shedSpot(helper, Rotation.NONE, Mirror.NONE);
		check(job.place(level, at) == Placement.Check.OK, "the shed can't be placed");
		var noPlace = at.world(new BlockPos(2, 0, 2));
		claimed(noPlace, false, true);
		shutInGlass(helper, level, allay, at, chest,
				new ItemStack(Items.OAK_PLANKS, 11), new ItemStack(Items.TORCH),
				new ItemStack(Items.SAND), new ItemStack(Items.OAK_STAIRS));

		helper.succeedWhen(() -> {
			check(job.built(), "not built: " + job.describeForTests() + ", left out " + job.leftOut());
			check(job.safetyNetsForTests == 0, "built by the safety net");
			check(job.fromAfarForTests > 0, "nothing done from afar");
			check(!level.getBlockState(noPlace).is(Blocks.OAK_PLANKS),
					"a plank set on a claimed spot");
			// Only the may-not-place spot is claimed here, so exactly one is left out.
			check(job.leftOut() == 1, "left out " + job.leftOut() + ", not 1");
			check(job.done() == job.total() - 1,
					"the rest not built: " + job.done() + " / " + job.total());
			// Lift the claim again.
			claimed(noPlace, false, false);
		});
	}

	/**
	 * While a builder is on a trip to its chest, its stuck count doesn't grow.
	 */
	@GameTest(template = "platform", batch = "builder_trip", timeoutTicks = 1200)
	public static void builderTripIsNotStuck(GameTestHelper helper) {
		ServerLevel level = helper.getLevel();
		var player = AllayGameTests.player(helper);
		var allay = AllayGameTests.pet(helper, player, true);
		var chest = new BlockPos[1];
		var job = shedBuilder(helper, allay, player, chest,
				new ItemStack(Items.OAK_PLANKS, 9), new ItemStack(Items.TORCH),
				new ItemStack(Items.SAND), new ItemStack(Items.OAK_STAIRS));
		var at = shedSpot(helper, Rotation.NONE, Mirror.NONE);
		check(job.place(level, at) == Placement.Check.OK, "the shed can't be placed");

		// Ticks spent on a supply trip so far.
		int[] tripTicks = {0};
		// tripTicks is an array because the lambda can only capture an effectively final local.
		helper.onEachTick(() -> {
			if (!job.onSupplyTripForTests()) {
				return;
			}
			// On the first tick of the trip the count is set; it must stay there after.
			if (tripTicks[0]++ == 0) {
				job.stuckTicksForTests(1000);
			} else {
				check(job.stuckTicksForTests() == 1000,
						"counted as stuck on its trip: " + job.stuckTicksForTests() + " after "
								+ tripTicks[0] + " ticks");
			}
		});
		// More than 5 trip ticks means the set tick plus at least five checked ticks.
		helper.succeedWhen(() -> check(tripTicks[0] > 5,
				"no trip to its chest yet (" + tripTicks[0] + " ticks); " + job.describeForTests()));
	}

	/**
	 * A builder walled in inside its shed gets out, and comes back with planks or
	 * goes on building.
	 */
	@GameTest(template = "platform", batch = "builder_walled_in", timeoutTicks = 800)
	public static void builderPopsOutOfItsBuilding(GameTestHelper helper) {
		ServerLevel level = helper.getLevel();
		var player = AllayGameTests.player(helper);
		var allay = AllayGameTests.pet(helper, player, true);
		var chest = new BlockPos[1];
		var job = shedBuilder(helper, allay, player, chest,
				new ItemStack(Items.OAK_PLANKS, 9), new ItemStack(Items.TORCH),
				new ItemStack(Items.SAND), new ItemStack(Items.OAK_STAIRS));
		var at = shedSpot(helper, Rotation.NONE, Mirror.NONE);
		check(job.place(level, at) == Placement.Check.OK, "the shed can't be placed");
		// An air cell inside the shed, walled with barriers on every side.
		var cell = at.world(new BlockPos(1, 1, 2));
		level.setBlockAndUpdate(cell, Blocks.AIR.defaultBlockState());
		// Barriers on all six sides, floor and ceiling included, leave the builder no walkable way
		// out.
		for (Direction side : Direction.values()) {
			level.setBlockAndUpdate(cell.relative(side), Blocks.BARRIER.defaultBlockState());
		}
		// The builder is set at the cell's center, 0.1 above its floor, so its block position is
		// the cell itself.
		allay.snapTo(cell.getX() + 0.5, cell.getY() + 0.1, cell.getZ() + 0.5, 0.0F, 0.0F);
		var blueprint = job.blueprint(level);
		// This makes the test about being walled in inside its own building, not just anywhere.
		check(at.box(blueprint.size()).isInside(cell), "the cell isn't inside the shed's box");

		helper.succeedWhen(() -> {
			check(!allay.blockPosition().equals(cell), "still walled in; " + job.describeForTests());
			// Either outcome counts: it came back carrying planks, or it has already placed
			// something.
			check(job.carriedNow().stream().anyMatch(stack -> stack.is(Items.OAK_PLANKS)) || job.done() > 0,
					"out, but came back with nothing; " + job.describeForTests());
		});
	}

	/**
	 * A builder with too few supplies builds what it can and then waits for the rest;
	 * it never counts the shed as built.
	 */
	@GameTest(template = "platform", batch = "builder_stuck_wait", timeoutTicks = 3000)
	public static void builderWaitingIsNotStuck(GameTestHelper helper) {
		ServerLevel level = helper.getLevel();
		var player = AllayGameTests.player(helper);
		var allay = AllayGameTests.pet(helper, player, true);
		var chest = new BlockPos[1];
		// Nine planks and nothing else.
		var job = shedBuilder(helper, allay, player, chest,
				new ItemStack(Items.OAK_PLANKS, 9));
		var at = shedSpot(helper, Rotation.NONE, Mirror.NONE);
		check(job.place(level, at) == Placement.Check.OK, "the shed can't be placed");

		/* With things missing it must never count as built, on any tick. */
		helper.onEachTick(() -> check(!job.built(),
				"Built with things missing, at tick " + helper.getTick()));

		// 2600 is under the 3000-tick timeout, which leaves 400 ticks for the waiting checks to
		// pass.
		int ticks = 2600;
		helper.succeedWhen(() -> {
			check(helper.getTick() > ticks, "still watching");
			// Nine planks mean nine blocks can be done. The torch, sand and stairs it never got
			// must still show as awaited.
			check(job.done() == 9 && !job.waitingFor().isEmpty(),
					"not waiting: " + job.done() + " / " + job.total() + ", " + job.waitingFor());
		});
	}



    /** The torch keeps being taken away, so after three tries it is left out; stairs that get waterlogged
     *  still count as built and aren't torn down. */
    @GameTest(template = "platform", batch = "builder_tries", timeoutTicks = 3000)
    public static void builderLeavesOutWhatWontStay(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        ServerPlayer owner = AllayGameTests.player(helper);
        AbstractModAllay allay = AllayGameTests.pet(helper, owner, true);
        // One-element array so shedBuilder can hand back the chest position and the lambdas can
        // read chest[0].
        BlockPos[] chest = new BlockPos[1];
        BuilderJob job = shedBuilder(helper, allay, owner, chest,
                new ItemStack(Items.OAK_PLANKS, 9), new ItemStack(Items.TORCH, 5),
                new ItemStack(Items.SAND), new ItemStack(Items.OAK_STAIRS));
        Placement place = shedSpot(helper, Rotation.NONE, Mirror.NONE);
        check(job.place(level, place) == Placement.Check.OK, "the shed can't be placed");

        // Finds where the torch and the stairs go in the world, as placed.
        BlockPos torch = null;
        BlockPos stairs = null;
        BlockState stairsRotated = null;
        for (Blueprint.Placed p : job.blueprint(level).blocks()) {
            // Blueprint states are stored unturned. Mirroring before rotating follows the order
            // the placement uses, and the two don't commute, so swapping them can give the wrong
            // facing for the stairs.
            BlockState state = p.state().mirror(place.mirror()).rotate(place.rotation());
            if (state.is(Blocks.TORCH) || state.is(Blocks.WALL_TORCH)) {
                torch = place.world(p.pos());
            } else if (state.is(Blocks.OAK_STAIRS)) {
                stairs = place.world(p.pos());
                stairsRotated = state;
            }
        }
        check(torch != null && stairs != null, "no torch or stairs in the shed");
        // torch and stairs are assigned inside the loop, so they aren't effectively final and the
        // tick lambdas can't capture them; spot and stairsSpot are final copies for that.
        BlockPos spot = torch;

        // Each tick the torch is taken away and dry stairs are swapped for waterlogged ones.
        BlockPos stairsSpot = stairs;
        // Built from the turned state so the swapped-in stairs keep the built facing and shape;
        // only WATERLOGGED differs.
        BlockState soggy = stairsRotated.setValue(BlockStateProperties.WATERLOGGED, true);
        // One-element arrays let the tick and success lambdas change these counts, since captured
        // locals must stay effectively final.
        int[] pickUps = {0};
        boolean[] wasDown = {false};
        boolean[] waterlogged = {false};
        helper.onEachTick(() -> {
            BlockState here = level.getBlockState(spot);
            if (here.is(Blocks.TORCH) || here.is(Blocks.WALL_TORCH)) {
                level.removeBlock(spot, false);
                pickUps[0]++;
            }
            BlockState now = level.getBlockState(stairsSpot);
            // Only dry stairs are swapped, so a waterlogged block is left alone and each dry
            // placement is soaked once.
            if (now.is(Blocks.OAK_STAIRS) && !now.getValue(BlockStateProperties.WATERLOGGED)) {
                level.setBlock(stairsSpot, soggy, Block.UPDATE_CLIENTS);
                waterlogged[0] = true;
            } else if (waterlogged[0] && !now.is(Blocks.OAK_STAIRS)) {
                wasDown[0] = true;
            }
        });
        helper.succeedWhen(() -> {
            check(job.built(), "not built: " + job.done() + " / " + job.total()
                    + ", torch taken " + pickUps[0] + ", left out " + job.leftOut()
                    + "; " + job.describeForTests());
            // Five torches are supplied but the test expects exactly three set-downs, so the
            // builder must stop after the third removal rather than use up its stock.
            check(pickUps[0] == 3, "the torch was set down " + pickUps[0] + " times, not 3");
            check(job.leftOut() == 1, "left out " + job.leftOut() + ", not 1");
            check(waterlogged[0] && !wasDown[0] && level.getBlockState(stairsSpot).is(Blocks.OAK_STAIRS),
                    "the wet stairs were torn down: " + level.getBlockState(stairsSpot));
        });
    }

    /** A builder's saved data loaded into a second allay builds the same shed with it; a third loaded
     *  the same way that picks a new blueprint keeps out of it. */
    @GameTest(template = "platform", batch = "builder_crew", timeoutTicks = 2400)
    public static void buildersShareABlueprint(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        ServerPlayer owner = AllayGameTests.player(helper);
        AbstractModAllay allay = AllayGameTests.pet(helper, owner, true);
        BlockPos[] chest = new BlockPos[1];
        BuilderJob one = shedBuilder(helper, allay, owner, chest,
                new ItemStack(Items.OAK_PLANKS, 9), new ItemStack(Items.TORCH),
                new ItemStack(Items.SAND), new ItemStack(Items.OAK_STAIRS));
        Placement place = shedSpot(helper, Rotation.CLOCKWISE_180, Mirror.NONE);
        check(one.place(level, place) == Placement.Check.OK, "the shed can't be placed");
        CompoundTag mid = EntityNbt.saveWithoutId(allay);

        // Copies of the first builder, loaded from its saved data without its UUID.
        mid.remove("UUID");
        AbstractModAllay second = AllayGameTests.allay(helper);
        EntityNbt.load(second, mid);
        BuilderJob two = second.getJob(BuilderJob.class);

        AbstractModAllay third = AllayGameTests.allay(helper);
        EntityNbt.load(third, mid);
        BuilderJob builder3 = third.getJob(BuilderJob.class);
        // pick must succeed and also clear the placement copied in from the saved data, or the
        // third allay would still hold the shed's spot.
        check(builder3.pick(level, "t:allayfolks:bellflower_cherry") && builder3.placement() == null,
                "a new pick kept the spot");
        Blueprint blueprint = one.blueprint(level);
        helper.succeedWhen(() -> {
            check(wrongBlock(level, blueprint, place) == null, "not built: " + one.done() + " / "
                    + one.total() + " and " + two.done() + " / " + two.total()
                    + ", waiting for " + one.waitingFor() + " " + two.waitingFor());
            // The two share one blueprint, so only one of them needs to report the shed as built.
            check(one.built() || two.built(), "built, but neither says so");
            // An empty chest of planks and torches means every one went into the shed; sand and
            // stairs aren't counted here.
            check(count(level, chest[0], Items.OAK_PLANKS) == 0 && count(level, chest[0], Items.TORCH) == 0,
                    "things left that should be in the shed");

            // The one with a new pick isn't building this shed.
            check(builder3.done() == 0 && !builder3.built(), "the one with a new pick worked on the shed");
        });
    }

    @GameTest(template = "platform")
    public static void builderMovesFitTheBlock(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        BlockPos pos = helper.absolutePos(new BlockPos(3, 2, 3));
        // A fixed seed makes the random draws below repeatable, so the count thresholds give the
        // same result on every run.
        RandomSource random = RandomSource.create(1L);

        // Map.of takes at most ten pairs, and this uses nine. Iteration order is unspecified, but
        // each entry is checked on its own.
        Map<BlockState, String> notable = Map.of(
                Blocks.WATER.defaultBlockState(), "build_pour",
                Blocks.OAK_DOOR.defaultBlockState(), "build_heave",
                Blocks.BED.red().defaultBlockState(), "build_heave",
                Blocks.CARPET.white().defaultBlockState(), "build_lay",
                Blocks.LANTERN.defaultBlockState(), "build_set",
                Blocks.TORCH.defaultBlockState(), "build_set_torch",
                Blocks.GLASS.defaultBlockState(), "build_glass",
                Blocks.TINTED_GLASS.defaultBlockState(), "build_glass",
                Blocks.STAINED_GLASS_PANE.red().defaultBlockState(), "build_glass_pane");
        for (var entry : notable.entrySet()) {
            // Only water is passed as the poured case, which is what yields build_pour.
            String move = BuilderMoves.moveFor(level, pos, entry.getKey(), entry.getKey().getBlock() == Blocks.WATER, 5, random);
            check(entry.getValue().equals(move), entry.getKey() + " gets " + move + ", not " + entry.getValue());
        }
        // Soft blocks and plants are set down by hand, without the mallet.
        for (BlockState gentle : java.util.List.of(Blocks.DIRT.defaultBlockState(), Blocks.SAND.defaultBlockState(),
                Blocks.GRAVEL.defaultBlockState(), Blocks.GRASS_BLOCK.defaultBlockState(), Blocks.CLAY.defaultBlockState(),
                Blocks.OAK_SAPLING.defaultBlockState(), Blocks.SHORT_GRASS.defaultBlockState(),
                Blocks.FERN.defaultBlockState(), Blocks.POPPY.defaultBlockState(),
                Blocks.WHEAT.defaultBlockState(), Blocks.CARROTS.defaultBlockState(),
                Blocks.RED_MUSHROOM.defaultBlockState(), Blocks.TALL_GRASS.defaultBlockState(),
                Blocks.SUNFLOWER.defaultBlockState())) {
            String move = BuilderMoves.moveFor(level, pos, gentle, false, 5, random);
            check("build_hand".equals(move), gentle + " gets " + move + ", not set down by hand");
        }
        check(BuilderMoves.NO_MALLET.contains("build_hand"), "its mallet is out for the by-hand move");

        // Blocks that get struck. Taps are the usual move; each of the other three shows up over time.
        Set<String> hammer = Set.of("build_tap", "build_whack", "build_bounce", "build_miss");
        Map<String, Integer> drawn = new HashMap<>();
        for (int i = 0; i < 600; i++) {
            BlockState block = i % 2 == 0 ? Blocks.STONE.defaultBlockState() : Blocks.OAK_FENCE.defaultBlockState();
            String move = BuilderMoves.moveFor(level, pos, block, false, 5, random);
            // With only 5 blocks left, build_tap_quick isn't in the allowed set, so a quick tap
            // here fails the test.
            check(hammer.contains(move), block + " gets " + move);
            drawn.merge(move, 1, Integer::sum);
        }
        // 400 of 600 means taps must be drawn over two thirds of the time.
        check(drawn.getOrDefault("build_tap", 0) > 400, "taps aren't the usual move: " + drawn);
        // Only hammer moves can reach drawn, so a size of 4 means each of tap, whack, bounce and
        // miss came up at least once.
        check(drawn.size() == 4, "a rare move never came in 600 blocks: " + drawn);

        // With many blocks left, quick taps come often.
        int quick = 0;
        for (int i = 0; i < 200; i++) {
            if ("build_tap_quick".equals(BuilderMoves.moveFor(level, pos, Blocks.STONE.defaultBlockState(), false, 500, random))) {
                quick++;
            }
        }
        // With 500 left, more than 80 of 200 means a quick-tap rate above 40%.
        check(quick > 80, "with 500 left only " + quick + " of 200 were quick taps");
        helper.succeed();
    }

    /** Building the shed plays its moves: each sent move comes before its block is set and from the spot
     *  the move is played at, the torch is set tall, and the placed blocks count toward the unlock. */
    @GameTest(template = "platform", batch = "builder_moves", timeoutTicks = 3600)
    public static void builderPlaysItsMoves(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        ServerPlayer owner = AllayGameTests.player(helper);
        AbstractModAllay allay = AllayGameTests.pet(helper, owner, true);
        BlockPos[] chest = new BlockPos[1];
        BuilderJob job = shedBuilder(helper, allay, owner, chest,
                new ItemStack(Items.OAK_PLANKS, 11), new ItemStack(Items.TORCH),
                new ItemStack(Items.SAND), new ItemStack(Items.OAK_STAIRS));
        Placement place = shedSpot(helper, Rotation.NONE, Mirror.NONE);
        check(job.place(level, place) == Placement.Check.OK, "the shed can't be placed: " + job.place(level, place));
        Blueprint shed = job.blueprint(level);

        // Each sent move is looked at once; anything wrong with it is noted beside its "seen" line.
        List<String> failures = new ArrayList<>();
        helper.onEachTick(() -> {
            for (BuilderMoves.Payload sent : BuilderMoves.sentForTests) {
                String key = "seen " + sent.pos();
                // Moves from other allays are skipped. A "seen" key marks a position as checked,
                // so only the first move sent for each position is examined.
                if (sent.allay() != allay.getId() || failures.contains(key)) {
                    continue;
                }
                failures.add(key);
                // If the block is already in the world when its move is first seen, the block went
                // down before the move.
                if (level.getBlockState(sent.pos()).getBlock() == Block.stateById(sent.state()).getBlock()) {
                    failures.add("set before its move: " + sent.pos() + " " + sent.move());
                }
                double off = new Vec3(sent.x(), sent.y(), sent.z()).distanceTo(Vec3.atBottomCenterOf(sent.pos()));
                // The played spot should lie ahead of and below the block's bottom centre by the
                // move's offsets, so its straight-line distance is their hypotenuse, within 0.01.
                if (Math.abs(off - Math.hypot(BuilderMoves.ahead(sent.move()), BuilderMoves.below(sent.move()))) > 0.01) {
                    failures.add("spot " + off + " from " + sent.pos());
                }
            }
        });
        helper.succeedWhen(() -> {
            check(job.built(), "not built: " + job.done() + " / " + job.total() + ", moves "
                    + job.movesPlayedForTests() + "; " + job.describeForTests());
            String wrong = wrongBlock(level, shed, place);
            check(wrong == null, "built, but " + wrong);
            // Any entry other than a "seen" marker is a recorded fault.
            check(failures.stream().allMatch(f -> f.startsWith("seen ")), String.join(", ", failures));
            // Allows the move count to fall one short of the block total.
            check(job.movesForTests() >= job.total() - 1, "only " + job.movesForTests()
                    + " moves for " + job.total() + " blocks: " + job.movesPlayedForTests());
            check(job.movesPlayedForTests().contains("build_set_torch"),
                    "the torch wasn't set tall: " + job.movesPlayedForTests());
            // Counted per owner under "blocks_built", allowing one short as with the move count.
            int moves = AllayUnlocks.get(helper.getLevel().getServer()).count(allay.getOwnerId(), "blocks_built");
            check(moves >= job.total() - 1, "blocks placed not counted for its unlock: " + moves);
            check(job.moveForTests() == null && !allay.noPhysics && allay.getPouring() == 0,
                    "after its moves: " + job.moveForTests() + ", noPhysics " + allay.noPhysics
                            + ", pouring " + allay.getPouring());
        });
    }

    /** It taps a block down into a hole in a floor and up into a hole in a ceiling, and a spot walled in
     *  all round gets no move at all. */
    @GameTest(template = "platform", batch = "builder_moves_vertical", timeoutTicks = 200)
    public static void builderTapsFromAboveAndBelow(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        ServerPlayer owner = AllayGameTests.player(helper);
        AbstractModAllay allay = AllayGameTests.pet(helper, owner, true);
        BuilderJob job = builder(helper, allay, owner);

        BlockState floor = Blocks.STONE.defaultBlockState();
        BlockState plank = Blocks.OAK_PLANKS.defaultBlockState();
        // A floor and a ceiling, each with a hole in the middle.
        BlockPos holed = helper.absolutePos(new BlockPos(3, 5, 3));
        BlockPos ceiling = helper.absolutePos(new BlockPos(3, 9, 9));
        // Each layer is a 5x5 square with the centre left open, with a full 5x5 layer below the
        // floor and above the ceiling, so each hole has one closed end.
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                if (dx != 0 || dz != 0) {
                    level.setBlockAndUpdate(holed.offset(dx, 0, dz), floor);
                    level.setBlockAndUpdate(ceiling.offset(dx, 0, dz), floor);
                }
                level.setBlockAndUpdate(holed.offset(dx, -1, dz), floor);
                level.setBlockAndUpdate(ceiling.offset(dx, 1, dz), floor);
            }
        }
        java.util.function.BiFunction<BlockPos, BlockState, Object[]> notice =
                (pos, state) -> job.pickMoveForTests(level, pos, state, false);

        // Picking with false doesn't play the move, and a second round shows the first pick left
        // nothing that changes the next one.
        for (int round = 0; round < 2; round++) {
            Object[] down = notice.apply(holed, plank);
            check(down != null && "build_tap_down".equals(down[0]),
                    "a hole in a floor: " + (down == null ? "by hand" : down[0]));
            Vec3 held = (Vec3) down[1];
            // The block is held from above: 0.825 over the hole's base, which is higher than its
            // middle.
            check(held.y > holed.getY() + 0.5
                            && Math.abs(held.y - (holed.getY() + 0.825)) < 1.0e-6,
                    "from above, held at y " + held.y);

            Object[] up = notice.apply(ceiling, plank);
            check(up != null && "build_tap_up".equals(up[0]),
                    "a hole in a ceiling: " + (up == null ? "by hand" : up[0]));
            Vec3 raised = (Vec3) up[1];
            AABB box = allay.getDimensions(allay.getPose()).makeBoundingBox(raised);
            // The allay's box must end at or below the ceiling hole's bottom, so its head stays
            // out of the hole.
            check(box.maxY <= ceiling.getY() + 1.0e-6,
                    "from below, its head goes into the block: top " + box.maxY + " vs " + ceiling.getY());
        }

        // Dirt in the floor hole is set by hand, held above the floor without its body in a block.
        for (int round = 0; round < 2; round++) {
            Object[] dirt = notice.apply(holed, Blocks.DIRT.defaultBlockState());
            check(dirt != null && "build_hand".equals(dirt[0]),
                    "dirt in the floor: " + (dirt == null ? "no move" : dirt[0]));
            Vec3 held = (Vec3) dirt[1];
            check(Math.abs(held.y - (holed.getY() + 0.784)) < 1.0e-6,
                    "by hand, held at y " + held.y);
            AABB body = allay.getDimensions(allay.getPose()).makeBoundingBox(held)
                    .setMinY(held.y + 0.21599999999999997 + 0.01);
            check(!body.intersects(new AABB(holed)) && level.noCollision(allay, body),
                    "by hand, it's in a block: " + body);
        }

        // No move sets a lantern into a floor hole.
        Object[] lantern = notice.apply(holed, Blocks.LANTERN.defaultBlockState());
        check(lantern == null, "a lantern in the floor got " + (lantern == null ? "" : lantern[0]));

        // An open spot, with the allay beside it, above it and below it.
        BlockPos enclosed = helper.absolutePos(new BlockPos(9, 6, 3));
        Vec3 standing = allay.position();
        for (int round = 0; round < 2; round++) {
            // Two blocks to the side and level with the spot, a vertical tap should not be picked.
            allay.setPos(enclosed.getX() + 2.5, enclosed.getY() + 0.3, enclosed.getZ() + 0.5);
            Object[] side = notice.apply(enclosed, plank);
            check(side != null && !"build_tap_down".equals(side[0]) && !"build_tap_up".equals(side[0]),
                    "beside it: " + (side == null ? "by hand" : side[0]));

            allay.setPos(enclosed.getX() + 0.5, enclosed.getY() + 3.0, enclosed.getZ() + 0.5);
            Object[] above = notice.apply(enclosed, plank);
            check(above != null && "build_tap_down".equals(above[0]),
                    "over it: " + (above == null ? "by hand" : above[0]));

            allay.setPos(enclosed.getX() + 0.5, enclosed.getY() - 2.0, enclosed.getZ() + 0.5);
            Object[] below = notice.apply(enclosed, plank);
            check(below != null && "build_tap_up".equals(below[0]),
                    "under it: " + (below == null ? "by hand" : below[0]));
        }

        // Walled in above, below and all round: no move.
        allay.setPos(standing.x, standing.y, standing.z);
        // The allay is back at its start. Filling 3x3 layers above and below the ring leaves the
        // hole closed on every side.
        level.setBlockAndUpdate(holed.above(), floor);
        level.setBlockAndUpdate(holed.below(), floor);
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                level.setBlockAndUpdate(holed.offset(dx, 1, dz), floor);
                level.setBlockAndUpdate(holed.offset(dx, -1, dz), floor);
            }
        }
        Object[] closed = notice.apply(holed, plank);
        check(closed == null, "walled in all round, got " + (closed == null ? "" : closed[0]));

        // Played for real: afterwards it is above the hole with physics back on and no move left running.
        BlockPos above = helper.absolutePos(new BlockPos(3, 9, 3));
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                if (dx != 0 || dz != 0) {
                    level.setBlockAndUpdate(above.offset(dx, 0, dz), floor);
                }
                level.setBlockAndUpdate(above.offset(dx, -1, dz), floor);
            }
        }
        // true plays the move for real, so the position and physics checks below see its end
        // state.
        Object[] top = job.pickMoveForTests(level, above, plank, true);
        check(top != null && "build_tap_down".equals(top[0]),
                "the second floor hole: " + (top == null ? "by hand" : top[0]));
        // At or above the block's top (above.y + 1) with physics on shows the move ended and the
        // allay was released.
        check(allay.getY() >= above.getY() + 1.0 - 1.0e-6 && !allay.noPhysics,
                "after the move from above: y " + allay.getY() + " (top " + (above.getY() + 1)
                        + "), noPhysics " + allay.noPhysics);
        check(job.moveForTests() == null, "still in a move: " + job.moveForTests());

        // The by-hand move played for real, twice.
        BlockPos open = helper.absolutePos(new BlockPos(9, 6, 9));
        for (int round = 0; round < 2; round++) {
            Object[] dirt = job.pickMoveForTests(level, open, Blocks.DIRT.defaultBlockState(), true);
            check(dirt != null && "build_hand".equals(dirt[0]),
                    "dirt in the open: " + (dirt == null ? "no move" : dirt[0]));
            check(allay.getY() >= open.getY() + 1.0 - 1.0e-6 && !allay.noPhysics,
                    "after the by-hand move: y " + allay.getY() + ", noPhysics " + allay.noPhysics);
            check(job.moveForTests() == null, "still in the by-hand move: " + job.moveForTests());
        }
        helper.succeed();
    }

    /** It shows the supply it is about to set, and planks when it has none of the block. */
    @GameTest(template = "platform", batch = "builder_moves_held", timeoutTicks = 100)
    public static void builderHoldsTheBlockItIsGoingToSet(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        ServerPlayer player = AllayGameTests.player(helper);
        AbstractModAllay allay = AllayGameTests.pet(helper, player, true);
        BuilderJob job = builder(helper, allay, player);
        // suppliesForTests is added to directly, so the shown item can only come from these two
        // stacks.
        job.suppliesForTests().add(new ItemStack(Items.OAK_PLANKS, 20));
        job.suppliesForTests().add(new ItemStack(Items.OAK_LOG, 6));
        BlockPos pos = helper.absolutePos(new BlockPos(4, 3, 4));

        // Asking twice and alternating checks that the shown item follows each new block rather
        // than sticking to the first.
        for (int round = 0; round < 2; round++) {
            ItemStack log = job.shownGoingToForTests(level, pos, Blocks.OAK_LOG.defaultBlockState());
            check(log.is(Items.OAK_LOG), "going to set a log, it holds " + log);
            ItemStack planks = job.shownGoingToForTests(level, pos, Blocks.OAK_PLANKS.defaultBlockState());
            check(planks.is(Items.OAK_PLANKS), "going to set planks, it holds " + planks);
        }
        ItemStack none = job.shownGoingToForTests(level, pos, Blocks.STONE.defaultBlockState());
        // Stone isn't in the supplies, so the planks are shown instead.
        check(none.is(Items.OAK_PLANKS), "going to set stone it hasn't got, it holds " + none);
        helper.succeed();
    }


/**
 * Game tests for the builder job.
 */

    /**
     * A builder wedged into stone mid-move, or walled in inside the shed it built, gets popped free and carries on.
     */
    @GameTest(template = "platform", batch = "builder_unstuck", timeoutTicks = 3600)
    public static void builderNeverStaysStuck(GameTestHelper helper) {
        final ServerLevel level = helper.getLevel();
        final ServerPlayer player = AllayGameTests.player(helper);
        final AbstractModAllay allay = AllayGameTests.pet(helper, player, true);
        final BlockPos[] chest = new BlockPos[1];
        BuilderJob job = shedBuilder(helper, allay, player, chest, new ItemStack(Items.OAK_PLANKS, 11),
                new ItemStack(Items.TORCH), new ItemStack(Items.SAND), new ItemStack(Items.OAK_STAIRS));
        Placement at = shedSpot(helper, Rotation.NONE, Mirror.NONE);
        check(job.place(level, at) == Placement.Check.OK, "the shed can't be placed");

        BlockState stone = Blocks.STONE.defaultBlockState();
        // Stages: twice wedge it in stone while it moves and wait until it's free; then twice wall it into the
        // built shed and wait until it's out.
        final int[] stage = {0};
        // These are one-element arrays because the tick lambda can only capture effectively final
        // locals. Each cell keeps its value from one tick to the next.
        final int[] since = {0};
        final int[] pops = {0};
        helper.onEachTick(() -> {
            // This counts ticks since the current stage began. At 20 ticks a second, 60 ticks is
            // the 3 s and 160 ticks is the 8 s named in the failure messages.
            since[0]++;
            // Deflating the box by 0.05 means an allay resting flush against a face doesn't count
            // as inside a block; only an overlap deeper than that does.
            boolean inBlock = !level.noCollision(allay, allay.getBoundingBox().deflate(0.05));
            switch (stage[0]) {
                case 0, 2 -> {
                    // Waiting to be physical and moving; then hammer the current cell and the one above solid.
                    if (since[0] < 60 || job.moveForTests() == null || allay.noPhysics) return;
                    // The stone goes into the allay's current cell and the one above, while it is
                    // moving with physics on.
                    BlockPos in = allay.blockPosition();
                    level.setBlockAndUpdate(in, stone);
                    level.setBlockAndUpdate(in.above(), stone);
                    // The pop count is taken before the wedge, so the next stage can tell a fresh
                    // pop from earlier ones.
                    pops[0] = job.unstuckForTests;
                    stage[0]++;
                    since[0] = 0;
                }
                case 1, 3 -> {
                    // It counts as freed once it overlaps nothing and either a new pop was
                    // recorded or a move is still under way.
                    if (!inBlock && (job.unstuckForTests > pops[0] || job.moveForTests() != null)) {
                        stage[0]++;
                        since[0] = 0;
                    } else if (since[0] > 60) {
                        helper.fail("still inside a block after 3 s at " + allay.position() + ": popped "
                                + job.unstuckForTests + " (was " + pops[0] + "), in a block " + inBlock
                                + ", noPhysics " + allay.noPhysics + ", its job " + (allay.currentJob() == job)
                                + ", move " + job.moveForTests() + ", riding " + allay.isPassenger());
                    }
                }
                case 4, 6 -> {
                    // Built; then find a free cell inside the shed, wall it in, put the builder there.
                    if (!job.built() || allay.noPhysics) return;
                    // This is the shed's box at its placement, sized by the blueprint, the same as
                    // in stages 5 and 7.
                    BoundingBox box = job.placement().box(job.blueprint(level).size());
                    BlockPos cell = null;
                    // BlockPos.betweenClosed hands out one mutable position that it reuses, so the
                    // found cell must be copied with immutable() before the loop moves on.
                    for (BlockPos p : BlockPos.betweenClosed(box.minX(), box.minY(), box.minZ(),
                            box.maxX(), box.maxY(), box.maxZ())) {
                        // The cell needs two air blocks stacked, so the allay fits inside it.
                        if (level.getBlockState(p).isAir() && level.getBlockState(p.above()).isAir()) {
                            cell = p.immutable();
                            break;
                        }
                    }
                    check(cell != null, "no room in the shed");
                    for (Direction side : Direction.values()) {
                        BlockPos wall = cell.relative(side);
                        // Only neighbours without a collision shape are filled, so the shed's own
                        // blocks stay as built, and all six faces, floor and roof included, end up
                        // closed.
                        if (level.getBlockState(wall).getCollisionShape(level, wall).isEmpty()) {
                            level.setBlockAndUpdate(wall, stone);
                        }
                    }
                    // Adding 0.5 centres the allay horizontally in the cell, with its feet on the
                    // cell's floor.
                    allay.teleportTo(cell.getX() + 0.5, cell.getY(), cell.getZ() + 0.5);
                    pops[0] = job.unstuckForTests;
                    stage[0]++;
                    since[0] = 0;
                }
                case 5, 7 -> {
                    BoundingBox box = job.placement().box(job.blueprint(level).size());
                    // Walking out of the box is not enough here. A counted pop is needed as well,
                    // and the allay must be outside the shed and not overlapping a block.
                    if (job.unstuckForTests > pops[0] && !box.isInside(allay.blockPosition()) && !inBlock) {
                        stage[0]++;
                        since[0] = 0;
                    } else if (since[0] > 160) {
                        helper.fail("shut in its built shed for 8 s at " + allay.blockPosition() + " (popped "
                                + job.unstuckForTests + "), its job " + (allay.currentJob() == job)
                                + ", noPhysics " + allay.noPhysics + ", move " + job.moveForTests() + ", "
                                + job.unstuckForTests(level));
                    }
                }
                // Stage 8 is reached only after two wedge rounds and two walled-in rounds.
                default -> helper.succeed();
            }
        });
    }

    /**
     * Switching its job mid-move must not leave the builder without physics, and once it's a builder again the
     * build goes on.
     */
    @GameTest(template = "platform", batch = "builder_moves_cut", timeoutTicks = 2400)
    public static void builderMoveCutShort(GameTestHelper helper) {
        final ServerLevel level = helper.getLevel();
        final ServerPlayer player = AllayGameTests.player(helper);
        final AbstractModAllay allay = AllayGameTests.pet(helper, player, true);
        final BlockPos[] chest = new BlockPos[1];
        BuilderJob job = shedBuilder(helper, allay, player, chest, new ItemStack(Items.OAK_PLANKS, 11),
                new ItemStack(Items.TORCH), new ItemStack(Items.SAND), new ItemStack(Items.OAK_STAIRS));
        Placement at = shedSpot(helper, Rotation.NONE, Mirror.NONE);
        check(job.place(level, at) == Placement.Check.OK, "the shed can't be placed");

        final boolean[] cut = new boolean[1];
        final boolean[] stuckStill = new boolean[1];
        final int[] doneThen = new int[1];
        // A value of -1 means there has been no cut yet, so the five-tick check below can't fire
        // early.
        final long[] cutAt = {-1};
        final int[] ticksAt = new int[2];
        final String[] cutNote = {""};
        helper.onEachTick(() -> {
            // The cut only happens while a move is under way with noPhysics set, which is the
            // state the switch must not leave behind.
            if (!cut[0] && job.moveForTests() != null && allay.noPhysics) {
                cut[0] = true;
                // This is the build-progress baseline. Success needs done() to grow past it after
                // the builder comes back.
                doneThen[0] = job.done();
                cutAt[0] = helper.getTick();
                ticksAt[0] = allay.tickCount;
                allay.chooseJob("collector", player);
            } else if (cutAt[0] >= 0 && helper.getTick() == cutAt[0] + 5) {
                // Five ticks after the switch, this records whether physics came back and how far
                // the allay's own tick count moved, then makes it a builder again.
                stuckStill[0] = allay.noPhysics;
                ticksAt[1] = allay.tickCount;
                cutNote[0] = "chosen then " + allay.getChosenJob() + ", move " + job.moveForTests()
                        + ", pouring " + allay.getPouring();
                allay.chooseJob("builder", player);
            }
        });
        helper.succeedWhen(() -> {
            check(cut[0], "no move started");
            check(!stuckStill[0], "its job changed mid-move, it was left without physics (allay ticks "
                    + ticksAt[0] + " -> " + ticksAt[1] + ", " + cutNote[0] + ")");
            // After choosing the job again, this fetches the builder job so its progress can be
            // read.
            BuilderJob again = allay.getJob(BuilderJob.class);
            check(again.done() > doneThen[0], "after the cut nothing more was built: " + again.done()
                    + "; " + again.describeForTests());
        });
    }

    /** A builder crate takes exactly what the blueprint needs, from the player and from hoppers, and keeps swept leftovers. */
    @GameTest(template = "platform")
    public static void builderCrateTakesOnlyWhatsNeeded(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        ServerPlayer player = AllayGameTests.player(helper);
        player.getInventory().clearContent();
        BlockPos at = helper.absolutePos(new BlockPos(3, 2, 3));
        // Inventory was cleared above, so every player count below starts from zero.
        BuilderCrateBlockEntity crate = BuilderCrateBlockEntity.setDown(level, at, UUID.randomUUID(), at.north());
        check(crate != null, "no crate set down");

        // A blueprint's needs, more planks offered than needed: the crate takes what's needed and no more.
        Map<Item, Integer> needs = new LinkedHashMap<>();
        needs.put(Items.OAK_PLANKS, 150);
        needs.put(Items.TORCH, 2);
        crate.takeNeeds(needs);
        int moved = 0;
        // Three stacks of 64 offer 192 planks, and only the 150 needed are taken.
        for (int i = 0; i < 3; i++) moved += crate.insert(new ItemStack(Items.OAK_PLANKS, 64));
        check(moved == 150 && crateHas(crate, Items.OAK_PLANKS) == 150,
                "planks in: " + moved + ", have " + crateHas(crate, Items.OAK_PLANKS));
        // Nothing past what it needs, and nothing it doesn't list.
        check(crate.insert(new ItemStack(Items.OAK_PLANKS)) == 0, "took planks past the need");
        check(crate.insert(new ItemStack(Items.STONE, 10)) == 0 && crateHas(crate, Items.STONE) == 0,
                "took stone it doesn't need");
        ItemStack named = new ItemStack(Items.TORCH);
        named.set(DataComponents.CUSTOM_NAME, Component.literal("Precious"));
        // The torch is a listed item, but a stack with a custom name is still refused.
        check(crate.insert(named) == 0, "took a named torch");

        // A hopper tops up the materials… to the need, not past it.
        var handler = crate.itemHandler();
        var torch = ItemResource.of(Items.TORCH);
        // The hopper offers 5 torches to the materials slot, and only the 2 needed go in.
        int in = hopper(tx -> handler.insert(0, torch, 5, tx));
        check(in == 2 && crateHas(crate, Items.TORCH) == 2,
                "a hopper's torches: in " + in + ", held " + crateHas(crate, Items.TORCH));
        // The leftovers slot refuses insertion from a hopper.
        check(hopper(tx -> handler.insert(1, torch, 1, tx)) == 0, "a hopper filled the leftovers");
        // …can't take materials out, but can take leftovers out.
        check(hopper(tx -> handler.extract(0, torch, 64, tx)) == 0, "a hopper took materials out");
        // Stored drops go to the leftovers, not to the materials.
        check(crate.store(new ItemStack(Items.COBBLESTONE, 7)).isEmpty()
                        && crate.leftovers().countItem(Items.COBBLESTONE) == 7, "cleared drops not kept");
        var cobble = ItemResource.of(Items.COBBLESTONE);
        // 7 cobblestone were stored, 3 were taken out, so 4 are left in the leftovers.
        check(hopper(tx -> handler.extract(1, cobble, 3, tx)) == 3
                        && crate.leftovers().countItem(Items.COBBLESTONE) == 4,
                "a hopper can't take the leftovers");

        // The open menu moves listed planks between the crate and the player's inventory, and stone stays where
        // it is; the first window-cell is what the blueprint wants.
        needs.put(Items.OAK_PLANKS, 200);
        // The need rises to 200 with 150 already held, which leaves room for 50.
        crate.takeNeeds(needs);
        player.getInventory().getNonEquipmentItems().set(0, new ItemStack(Items.OAK_PLANKS, 64));
        player.getInventory().getNonEquipmentItems().set(1, new ItemStack(Items.STONE, 64));
        BuilderCrateMenu menu = new BuilderCrateMenu(0, player.getInventory(), crate);
        // 66 is the menu slot index of the first hotbar slot.
        int hotbar = 66; // the first hotbar slot: planks, listed
        menu.quickMoveStack(player, hotbar);
        menu.quickMoveStack(player, hotbar + 1); // stone, not listed: stays put
        // The shift-click moved 50 of the 64 planks, so the crate holds 200 and the player keeps
        // 14.
        check(crateHas(crate, Items.OAK_PLANKS) == 200 && player.getInventory().countItem(Items.OAK_PLANKS) == 14
                        && player.getInventory().countItem(Items.STONE) == 64,
                "shift-click: crate planks " + crateHas(crate, Items.OAK_PLANKS) + ", player planks "
                        + player.getInventory().countItem(Items.OAK_PLANKS) + ", stone "
                        + player.getInventory().countItem(Items.STONE));
        check(menu.cellNeed(0) == 200 && menu.cellItem(0) == Items.OAK_PLANKS,
                "the window's first cell: " + menu.cellItem(0) + " / " + menu.cellNeed(0));
        menu.quickMoveStack(player, 0); // back out
        // Moving out of the first cell took 64: the crate drops from 200 to 136, and the player
        // goes from 14 to 78.
        check(crateHas(crate, Items.OAK_PLANKS) == 136 && player.getInventory().countItem(Items.OAK_PLANKS) == 78,
                "taken out: crate " + crateHas(crate, Items.OAK_PLANKS) + ", player " + player.getInventory().countItem(Items.OAK_PLANKS));
        menu.removed(player);

        // Planks no longer needed stay in the crate.
        needs.remove(Items.OAK_PLANKS);
        // Planks are no longer listed, yet the 136 held stay in the crate.
        crate.takeNeeds(needs);
        check(crateHas(crate, Items.OAK_PLANKS) == 136, "planks no longer needed were lost");

        // It survives a save and a load.
        var saved = crate.saveWithoutMetadata(level.registryAccess());
        BlockPos other = at.east(2);
        // A second crate two blocks east receives the saved data, so the checks read only what was
        // loaded.
        BuilderCrateBlockEntity loaded = BuilderCrateBlockEntity.setDown(level, other, UUID.randomUUID(), other.north());
        loaded.loadWithComponents(TagValueInput.create(ProblemReporter.DISCARDING, level.registryAccess(), saved));
        check(crateHas(loaded, Items.OAK_PLANKS) == 136 && crateHas(loaded, Items.TORCH) == 2
                        && loaded.leftovers().countItem(Items.COBBLESTONE) == 4
                        && crate.builder().equals(loaded.builder()),
                "after loading: planks " + crateHas(loaded, Items.OAK_PLANKS) + ", torches "
                        + crateHas(loaded, Items.TORCH) + ", cobblestone " + loaded.leftovers().countItem(Items.COBBLESTONE));
        // Both crates are removed quietly, so nothing is left in the test area.
        crate.removeQuietly();
        loaded.removeQuietly();
        helper.succeed();
    }

    private static boolean isCrate(ServerLevel level, @Nullable BlockPos pos) {
        return pos != null && level.getBlockEntity(pos) instanceof BuilderCrateBlockEntity;
    }

    /** Items of the given kind dropped within three blocks of {@code pos}, counted. */
    private static int droppedNear(ServerLevel level, BlockPos pos, Item item) {
        // The block's box inflated by 3 gives a 7×7×7 region centred on pos.
        return level.getEntitiesOfClass(ItemEntity.class, new AABB(pos).inflate(3)).stream()
                .filter(e -> e.getItem().is(item))
                .mapToInt(e -> e.getItem().getCount()).sum();
    }

    /**
     * By a building sunk into a hill, the builder sets its crate down on top of the ground, and sets down a
     * toolbox too.
     */
    @GameTest(template = "platform", batch = "builder_crate_sunk", timeoutTicks = 200)
    public static void builderSetsDownItsCrateBySunkBuilding(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        ServerPlayer player = AllayGameTests.player(helper);
        AbstractModAllay allay = AllayGameTests.pet(helper, player, true);
        final BlockPos[] chest = new BlockPos[1];
        BuilderJob job = shedBuilder(helper, allay, player, chest);
        Placement at = shedSpot(helper, Rotation.NONE, Mirror.NONE);
        BoundingBox box = at.box(job.blueprint(level).size());
        // The hill: five layers of dirt around the shed's footprint, three blocks out.
        for (int x = box.minX() - 3; x <= box.maxX() + 3; x++) {
            for (int z = box.minZ() - 3; z <= box.maxZ() + 3; z++) {
                // The footprint itself stays clear, so the shed can sit sunk in the hill.
                if (x >= box.minX() && x <= box.maxX() && z >= box.minZ() && z <= box.maxZ()) continue;
                // This fills five layers, minY to minY+4, so the ground's top face is at minY+5,
                // which the crate check below relies on.
                for (int y = box.minY(); y <= box.minY() + 4; y++) {
                    // Flag 3 sends a block update and also notifies clients.
                    level.setBlock(new BlockPos(x, y, z), Blocks.DIRT.defaultBlockState(), Block.UPDATE_ALL);
                }
            }
        }
        check(job.place(level, at) == Placement.Check.OK, "the sunk shed can't be placed");
        BlockPos crate = job.cratePos();
        check(isCrate(level, crate), "no crate by a sunk building: " + crate);
        check(crate.getY() >= box.minY() + 5 && level.getBlockState(crate.below())
                        .isFaceSturdy(level, crate.below(), Direction.UP),
                "the crate isn't on the ground's top: " + crate + ", box " + box);
        check(job.toolboxPos() != null && level.getBlockEntity(job.toolboxPos()) instanceof BuilderToolboxBlockEntity,
                "no toolbox by a sunk building: " + job.toolboxPos());
        // Unplacing clears the placement before the test ends.
        job.unplace();
        helper.succeed();
    }

    /**
     * A builder sets its crate down beside a building it places. Cancelled with things in it, the crate is left
     * behind and goes away once emptied; broken, it drops what it holds; moved, its contents go to the new crate;
     * with another blueprint picked, the old crate is left behind.
     */
    @GameTest(template = "platform", batch = "builder_crate", timeoutTicks = 600)
    public static void builderSetsDownAndPacksItsCrate(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        ServerPlayer player = AllayGameTests.player(helper);
        AbstractModAllay allay = AllayGameTests.pet(helper, player, true);
        final BlockPos[] chest = new BlockPos[1];
        BuilderJob job = shedBuilder(helper, allay, player, chest);
        Placement at = shedSpot(helper, Rotation.NONE, Mirror.NONE);

        // Placed: the crate is beside the building, on the ground, and lists the planks. Re-placed, it stays put.
        check(job.place(level, at) == Placement.Check.OK, "the shed can't be placed");
        BlockPos first = job.cratePos();
        check(isCrate(level, first), "no crate set down: " + first);
        BoundingBox box = at.box(job.blueprint(level).size());
        check(!box.isInside(first) && level.getBlockState(first.below())
                        .isFaceSturdy(level, first.below(), Direction.UP),
                "the crate isn't beside the building on the ground: " + first + ", box " + box);
        BuilderCrateBlockEntity crate = job.crateIn(level);
        check(crate.roomFor(new ItemStack(Items.OAK_PLANKS)) > 0, "the crate doesn't list the planks");
        // Placing at the same spot again keeps the same crate rather than setting down a second
        // one.
        check(job.place(level, at) == Placement.Check.OK && first.equals(job.cratePos()) && isCrate(level, first),
                "placed twice: another crate");
        // A reloaded builder keeps which crate is its own.
        CompoundTag saved = EntityNbt.saveWithoutId(allay);
        // The UUID is dropped so the loaded copy doesn't share an identity with the allay still in
        // the world.
        saved.remove("UUID");
        AbstractModAllay back = AllayGameTests.allay(helper);
        EntityNbt.load(back, saved);
        check(first.equals(back.getJob(BuilderJob.class).cratePos()),
                "after a rejoin its crate is " + back.getJob(BuilderJob.class).cratePos());
        back.discard();

        // Cancelled with things in it: the crate is left behind and takes no more.
        crate.insert(new ItemStack(Items.OAK_PLANKS, 3));
        crate.store(new ItemStack(Items.COBBLESTONE, 2)); // a stray drop the crate keeps
        job.unplace();
        check(job.cratePos() == null && !crate.isPacking() && crate.isLeftBehind()
                        && crate.roomFor(new ItemStack(Items.OAK_PLANKS)) == 0,
                "cancelled with things in it: packing " + crate.isPacking() + ", left behind " + crate.isLeftBehind());

        final BlockPos[] second = new BlockPos[1];
        helper.startSequence()
                // The left-behind crate keeps what it holds, and placing again sets down another crate.
                .thenIdle(45).thenExecute(() -> {
                    check(isCrate(level, first) && droppedNear(level, first, Items.OAK_PLANKS) == 0
                                    && crateHas(crate, Items.OAK_PLANKS) == 3
                                    && crate.leftovers().countItem(Items.COBBLESTONE) == 2,
                            "left behind: crate there " + isCrate(level, first) + ", dropped "
                                    + droppedNear(level, first, Items.OAK_PLANKS));
                    // The left-behind crate still stands at the first spot, so the new crate must
                    // be somewhere else.
                    check(job.place(level, at) == Placement.Check.OK && isCrate(level, job.cratePos())
                                    && !first.equals(job.cratePos()),
                            "placed again by a crate left behind: " + job.cratePos());
                    // Cancel again and empty the old crate: an emptied crate goes away without dropping anything.
                    job.unplace();
                    // Emptying it is what lets the left-behind crate go away. The wait below
                    // checks that nothing is dropped when it does.
                    crate.clearContent();
                })
                .thenWaitUntil(() -> check(!isCrate(level, first)
                                        && droppedNear(level, first, Items.OAK_PLANKS) == 0
                                        && droppedNear(level, first, Items.COBBLESTONE) == 0,
                        "emptied: crate still there " + isCrate(level, first) + ", dropped "
                                + droppedNear(level, first, Items.OAK_PLANKS)))
                .thenExecute(() -> {
                    job.unplace();
                    check(job.place(level, at) == Placement.Check.OK && isCrate(level, job.cratePos()),
                            "placed again: no crate");
                    // A crate broken with things in it drops them, and the job no longer has a crate.
                    BlockPos pos = job.cratePos();
                    job.crateIn(level).insert(new ItemStack(Items.OAK_PLANKS, 2));
                    // With drop false the block itself yields nothing, so the only planks counted
                    // are the crate's contents.
                    level.destroyBlock(pos, false);
                    check(droppedNear(level, pos, Items.OAK_PLANKS) == 2 && job.crateIn(level) == null,
                            "broken: planks dropped " + droppedNear(level, pos, Items.OAK_PLANKS));
                    // Clear the drops so they don't count in the checks below.
                    clearDrops(level, pos);
                    check(job.place(level, at) == Placement.Check.OK && isCrate(level, job.cratePos()),
                            "broken, then placed again: no crate");
                    // Placed elsewhere: the crate's planks go along, and nothing is dropped at the old spot.
                    job.crateIn(level).insert(new ItemStack(Items.OAK_PLANKS, 2));
                    BlockPos was = job.cratePos();
                    // This spot is far enough from the first placement to force a move.
                    Placement moved = new Placement(helper.absolutePos(new BlockPos(12, 2, 8)), Rotation.NONE,
                            Mirror.NONE, level.dimension());
                    check(job.place(level, moved) == Placement.Check.OK, "can't move it: " + job.place(level, moved));
                    second[0] = job.cratePos();
                    // The new crate may land on the old spot. If it doesn't, the old one must be
                    // gone, and the 2 planks must have moved with it rather than dropped.
                    check(isCrate(level, second[0]) && (was.equals(second[0]) || !isCrate(level, was))
                                    && crateHas(job.crateIn(level), Items.OAK_PLANKS) == 2
                                    && droppedNear(level, was, Items.OAK_PLANKS) == 0,
                            "moved: old " + was + " " + isCrate(level, was) + ", new " + second[0]
                                    + " planks " + (job.crateIn(level) == null ? -1
                                            : crateHas(job.crateIn(level), Items.OAK_PLANKS)));
                    // Another blueprint picked: the job no longer has a crate.
                    check(job.pick(level, "t:allayfolks:bellflower_cherry") && job.cratePos() == null,
                            "another blueprint, still a crate");
                })
                .thenIdle(45).thenExecute(() -> {
                    // The crate with planks in is left behind.
                    BlockEntity entity = level.getBlockEntity(second[0]);
                    // A crate still holding planks stays put when another blueprint is picked, and
                    // is marked as left behind.
                    check(entity instanceof BuilderCrateBlockEntity left && left.isLeftBehind(),
                            "another blueprint picked, the crate with planks in went");
                    // Emptied, it goes away without dropping anything.
                    ((BuilderCrateBlockEntity) level.getBlockEntity(second[0])).removeItem(0, 2);
                })
                .thenWaitUntil(() -> check(!isCrate(level, second[0])
                                && droppedNear(level, second[0], Items.OAK_PLANKS) == 0,
                        "emptied, the crate's still there"))
                .thenSucceed();
    }


    /**
     * The owner cancels the build from the crate window (menu button 4): the crate is left behind with what was
     * put in it, and a stranger's click is refused.
     */
    @GameTest(template = "platform", batch = "builder_crate_cancel", timeoutTicks = 400)
    public static void builderCancelledFromItsCrate(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        ServerPlayer player = AllayGameTests.player(helper);
        AbstractModAllay allay = AllayGameTests.pet(helper, player, true);
        BuilderJob job = shedBuilder(helper, allay, player, new BlockPos[1]);
        Placement placement = shedSpot(helper, Rotation.NONE, Mirror.NONE);
        check(job.place(level, placement) == Placement.Check.OK, "the shed can't be placed");
        BuilderCrateBlockEntity crate = job.crateIn(level);
        check(crate != null, "no crate");
        crate.insert(new ItemStack(Items.OAK_PLANKS, 3));
        ServerPlayer stranger = AllayGameTests.player(helper);
        BuilderCrateMenu theirs = new BuilderCrateMenu(0, stranger.getInventory(), crate);
        // The stranger clicks first, while the build is still placed, so a refusal can't come from
        // there being nothing left to cancel.
        check(!theirs.clickMenuButton(stranger, 4)
                && job.placement() != null, "a stranger cancelled it");
        BuilderCrateMenu menu = new BuilderCrateMenu(1, player.getInventory(), crate);
        check(!menu.done(), "the window says done before the cancel");
        check(menu.clickMenuButton(player, 4),
                "the owner's cancel refused");
        check(job.placement() == null && job.cratePos() == null && crate.isLeftBehind()
                && crateHas(crate, Items.OAK_PLANKS) == 3 && menu.done(),
                "cancelled: placed " + job.placement() + ", left behind " + crate.isLeftBehind()
                        + ", done " + menu.done());
        // The build is already cancelled, so a second cancel reports false.
        check(!menu.clickMenuButton(player, 4),
                "cancelled twice");
        // takeAll returns how many items were moved: the three planks.
        check(menu.takeAll(player) == 3, "the planks weren't taken back");
        // Cancelling doesn't stop the same builder from placing again with a new crate.
        check(job.place(level, placement) == Placement.Check.OK && job.placement() != null
                        && isCrate(level, job.cratePos()),
                "placed again: not building");
        // Every window opened in the test is closed before success.
        menu.removed(player);
        theirs.removed(stranger);
        helper.succeed();
    }

    /**
     * The crate window lists the owner's other builders and sends a free one to help; a stranger sees none and
     * can't send any.
     */
    @GameTest(template = "platform", batch = "builder_crate_helpers", timeoutTicks = 200)
    public static void builderSentToHelpFromItsCrate(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        ServerPlayer player = AllayGameTests.player(helper);
        AbstractModAllay first = AllayGameTests.pet(helper, player, true);
        AbstractModAllay second = AllayGameTests.pet(helper, player, true);
        BuilderJob lead = builder(helper, first, player);
        BuilderJob mate = builder(helper, second, player);
        lead.keepToRadiusForTests(14);
        mate.keepToRadiusForTests(14);
        check(lead.pick(level, shed(helper)), "the shed can't be picked");
        Placement placement = shedSpot(helper, Rotation.NONE, Mirror.NONE);
        check(lead.place(level, placement) == Placement.Check.OK, "the shed can't be placed");
        BuilderCrateBlockEntity crate = lead.crateIn(level);
        check(crate != null, "no crate");

        ServerPlayer stranger = AllayGameTests.player(helper);
        BuilderCrateMenu theirs = new BuilderCrateMenu(0, stranger.getInventory(), crate);
        check(theirs.helpers(stranger).isEmpty(), "a stranger is shown the owner's builders");

        BuilderCrateMenu menu = new BuilderCrateMenu(1, player.getInventory(), crate);
        List<BuilderPayloads.Helper> list = menu.helpers(player);
        // Status 0: free to be sent.
        check(list.size() == 1 && list.get(0).ok()
                        && list.get(0).status() == 0,
                "not one free builder listed: " + list);
        // The stranger tries while the builder is still free, so the refusal isn't because it was
        // already sent.
        check(!theirs.assign(stranger, 0), "a stranger sent a builder");
        check(menu.assign(player, 0), "the free builder wasn't sent");
        // The helper records the lead allay's UUID and works on the same placement.
        check(first.getUUID().equals(mate.helps()) && placement.equals(mate.placement()),
                "it isn't helping: " + mate.helps());
        // Status 3: already helping at this crate.
        list = menu.helpers(player);
        check(list.size() == 1 && !list.get(0).ok()
                        && list.get(0).status() == 3,
                "not listed as helping here: " + list);
        // Index 0 now has status 3, so sending it again is refused.
        check(!menu.assign(player, 0), "sent twice");
        menu.removed(player);
        theirs.removed(stranger);
        helper.succeed();
    }

    /**
     * A crate left behind keeps its building across a save and load, and another of the owner's builders can
     * take it over from the crate window.
     */
    @GameTest(template = "platform", batch = "builder_crate_takeover", timeoutTicks = 200)
    public static void builderTakesOverALeftCrate(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        ServerPlayer player = AllayGameTests.player(helper);
        AbstractModAllay first = AllayGameTests.pet(helper, player, true);
        AbstractModAllay second = AllayGameTests.pet(helper, player, true);
        BuilderJob lead = builder(helper, first, player);
        BuilderJob mate = builder(helper, second, player);
        lead.keepToRadiusForTests(14);
        mate.keepToRadiusForTests(14);
        check(lead.pick(level, shed(helper)), "the shed can't be picked");
        Placement placement = shedSpot(helper, Rotation.NONE, Mirror.NONE);
        check(lead.place(level, placement) == Placement.Check.OK, "the shed can't be placed");
        BuilderCrateBlockEntity crate = lead.crateIn(level);
        check(crate != null, "no crate");
        // Kept so the loaded copy and the takeover can be checked against the same position.
        BlockPos absolute = crate.getBlockPos();
        crate.insert(new ItemStack(Items.OAK_PLANKS, 3));

        // Unplacing leaves the crate behind, but it still holds the placement and the blueprint
        // key, so another builder can resume it.
        lead.unplace();
        check(crate.isLeftBehind() && placement.equals(crate.plan())
                        && lead.blueprintKey().equals(crate.planKey()),
                "left behind without its building: " + crate.plan());

        // Round trip through the saved tag into a new entity at the same position and state.
        // DISCARDING means problems while loading are not reported.
        CompoundTag saved = crate.saveCustomOnly(level.registryAccess());
        BuilderCrateBlockEntity loaded = new BuilderCrateBlockEntity(absolute, crate.getBlockState());
        loaded.loadCustomOnly(TagValueInput.create(ProblemReporter.DISCARDING, level.registryAccess(), saved));
        check(placement.equals(loaded.plan()) && crate.planKey().equals(loaded.planKey())
                        && first.getOwnerId().equals(loaded.owner()),
                "its building is lost on a rejoin");
        BuilderCrateMenu menu = new BuilderCrateMenu(1, player.getInventory(), crate);
        // A left-behind crate's window reports done.
        check(menu.done(), "the left crate's window isn't done");
        List<BuilderPayloads.Helper> list = menu.helpers(player);
        // After unplacing, neither builder is on a building, so both are offered and both are
        // marked ok.
        check(list.size() == 2 && list.stream().allMatch(BuilderPayloads.Helper::ok),
                "not both builders offered to take it over: " + list);
        // The order of the list isn't relied on: the entry whose name matches the second builder's
        // display name is the one sent.
        int pick = -1;
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).name().equals(second.getDisplayName().getString())) {
                pick = i;
            }
        }
        // Without a match by name, the second entry is sent and the first builder is expected to take it.
        check(menu.assign(player, pick == -1 ? 1 : pick), "it didn't take it over");
        // The builder and allay expected to take over follow the same choice as the entry sent
        // above.
        BuilderJob taker = pick == -1 ? lead : mate;
        AbstractModAllay takerAllay = pick == -1 ? first : second;
        check(placement.equals(taker.placement()) && absolute.equals(taker.cratePos())
                        && takerAllay.getUUID().equals(crate.builder()),
                "not on the building: " + taker.placement());
        // Once taken over, the window is no longer done, and the three planks put in earlier are
        // still there.
        check(!menu.done() && crateHas(crate, Items.OAK_PLANKS) == 3
                        && taker.crateIn(level) == crate,
                "the crate isn't its own, with the planks in it");
        menu.removed(player);
        helper.succeed();
    }

    /**
     * When a second builder takes over a building, the first one lets it go and the crate names the new builder.
     */
    @GameTest(template = "platform", batch = "builder_crate_takeover2", timeoutTicks = 200)
    public static void builderLetsATakenOverBuildingGo(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        AllayTime.setDayTime(level, 6000L);
        ServerPlayer player = AllayGameTests.player(helper);
        AbstractModAllay first = AllayGameTests.pet(helper, player, true);
        AbstractModAllay second = AllayGameTests.pet(helper, player, true);
        AllayGameTests.keepAreaRunning(helper);
        BuilderJob lead = builder(helper, first, player);
        BuilderJob mate = builder(helper, second, player);
        lead.keepToRadiusForTests(14);
        mate.keepToRadiusForTests(14);
        check(lead.pick(level, shed(helper)), "the shed can't be picked");
        Placement placement = shedSpot(helper, Rotation.NONE, Mirror.NONE);
        check(lead.place(level, placement) == Placement.Check.OK, "the shed can't be placed");
        BuilderCrateBlockEntity crate = lead.crateIn(level);
        check(crate != null, "no crate");
        check(mate.takeOver(level, crate), "it can't take it over");
        // The lead lets go on a later tick, so success is polled until only the second builder is
        // on the building.
        helper.succeedWhen(() -> check(lead.placement() == null && placement.equals(mate.placement())
                        && second.getUUID().equals(crate.builder()) && mate.crateIn(level) == crate,
                "both on it: first at " + lead.placement() + ", crate's builder " + crate.builder()));
    }

    /**
     * Changing the builder's job leaves the crate behind; it stays while it holds planks and goes once emptied,
     * without dropping anything.
     */
    @GameTest(template = "platform", batch = "builder_crate2", timeoutTicks = 400)
    public static void builderCratePacksWhenTheJobChanges(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        ServerPlayer player = AllayGameTests.player(helper);
        AbstractModAllay allay = AllayGameTests.pet(helper, player, true);
        BlockPos[] chest = new BlockPos[1];
        BuilderJob job = shedBuilder(helper, allay, player, chest);
        Placement placement = shedSpot(helper, Rotation.NONE, Mirror.NONE);
        check(job.place(level, placement) == Placement.Check.OK, "the shed can't be placed");
        BlockPos pos = job.cratePos();
        check(isCrate(level, pos), "no crate");
        job.crateIn(level).insert(new ItemStack(Items.OAK_PLANKS, 2));
        BuilderCrateBlockEntity crate = job.crateIn(level);
        // The crate notices the job change later, so the sequence waits for it to be left behind.
        allay.chooseJob("collector", player);
        helper.startSequence()
                .thenWaitUntil(() -> check(crate.isLeftBehind(), "job changed: the crate didn't notice"))
                .thenIdle(45)
                .thenExecute(() -> {
                    check(isCrate(level, pos) && droppedNear(level, pos, Items.OAK_PLANKS) == 0,
                            "job changed: the crate with planks in went");
                    // The planks were inserted first, so slot 0 holds both of them.
                    crate.removeItem(0, 2);
                })
                .thenWaitUntil(() -> check(!isCrate(level, pos) && droppedNear(level, pos, Items.OAK_PLANKS) == 0,
                        "emptied: crate still there " + isCrate(level, pos)))
                .thenSucceed();
    }

    /**
     * "Take it all back" (menu button 3) does nothing mid-build; once the crate is left behind it hands back
     * what fits in the player's inventory, and the emptied crate goes.
     */
    @GameTest(template = "platform", batch = "builder_crate3", timeoutTicks = 400)
    public static void builderCrateLeftBehindIsTakenBack(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        ServerPlayer player = AllayGameTests.player(helper);
        AbstractModAllay allay = AllayGameTests.pet(helper, player, true);
        BlockPos[] chest = new BlockPos[1];
        BuilderJob job = shedBuilder(helper, allay, player, chest);
        Placement placement = shedSpot(helper, Rotation.NONE, Mirror.NONE);
        check(job.place(level, placement) == Placement.Check.OK, "the shed can't be placed");
        BlockPos pos = job.cratePos();
        BuilderCrateBlockEntity crate = job.crateIn(level);
        crate.insert(new ItemStack(Items.OAK_PLANKS, 3));
        // Unlike insert, store puts the cobblestone among the crate's leftovers, where the checks
        // below count it through leftovers() and not crateHas.
        crate.store(new ItemStack(Items.COBBLESTONE, 2));
        BuilderCrateMenu early = new BuilderCrateMenu(0, player.getInventory(), crate);
        // The inventory is cleared after the window opens, so any planks found later came from the
        // crate.
        player.getInventory().clearContent();
        check(!early.done() && !early.clickMenuButton(player, 3)
                && player.getInventory().countItem(Items.OAK_PLANKS) == 0, "mid-build, Take it all back took things");
        early.removed(player);
        helper.startSequence()
                .thenWaitUntil(() -> check(!crate.labelBuilding().isEmpty(), "the crate never learnt its building"))
                .thenExecute(() -> {
                    job.unplace();
                    // Once left behind, the label's missing count reads -2 instead of a number of
                    // items still to gather.
                    check(crate.isLeftBehind() && crate.labelMissing() == -2,
                            "left behind: plate " + crate.labelMissing());
                    // A client-side copy built only from the update tag has to show the same -2,
                    // done state and building name.
                    BuilderCrateBlockEntity seen = new BuilderCrateBlockEntity(pos, crate.getBlockState());
                    seen.handleUpdateTag(TagValueInput.create(ProblemReporter.DISCARDING, level.registryAccess(),
                            crate.getUpdateTag(level.registryAccess())));
                    check(seen.labelMissing() == -2 && seen.isDone()
                                    && seen.labelBuilding().equals(crate.labelBuilding()),
                            "a client sees " + seen.labelMissing() + " '" + seen.labelBuilding() + "'");
                    BuilderCrateMenu menu = new BuilderCrateMenu(0, player.getInventory(), crate);
                    check(menu.done(), "its window doesn't say it's done");
                    // Fill the player's main inventory so nothing fits.
                    for (int slot = 0; slot < 36; slot++) {
                        player.getInventory().setItem(slot, new ItemStack(Items.STONE, 64));
                    }
                    // With every main slot full, the button reports false and neither the planks
                    // nor the cobblestone leave the crate.
                    check(!menu.clickMenuButton(player, 3) && crateHas(crate, Items.OAK_PLANKS) == 3
                                    && crate.leftovers().countItem(Items.COBBLESTONE) == 2,
                            "a full inventory: the crate lost things");
                    // With one slot free, the two cobblestone come back and the three planks stay,
                    // so the crate's leftovers are handed back before what it counted for the
                    // building. The click's result isn't checked here.
                    player.getInventory().setItem(0, ItemStack.EMPTY);
                    menu.clickMenuButton(player, 3);
                    check(player.getInventory().countItem(Items.COBBLESTONE) == 2
                                    && crateHas(crate, Items.OAK_PLANKS) == 3,
                            "room for one: cobblestone " + player.getInventory().countItem(Items.COBBLESTONE));
                    // Room for the planks too: this click empties the crate and reports true.
                    player.getInventory().setItem(1, ItemStack.EMPTY);
                    check(menu.clickMenuButton(player, 3) && player.getInventory().countItem(Items.OAK_PLANKS) == 3
                                    && crate.isEmpty(),
                            "taken back: planks " + player.getInventory().countItem(Items.OAK_PLANKS));
                    // An empty crate has nothing to hand back, so the button reports false.
                    check(!menu.clickMenuButton(player, 3), "a second Take it all back took more");
                    menu.removed(player);
                })
                .thenWaitUntil(() -> check(!isCrate(level, pos) && droppedNear(level, pos, Items.OAK_PLANKS) == 0,
                        "emptied: the crate's still there"))
                .thenSucceed();
    }

    /**
     * False for a null position as well as for any other block entity.
     */
    private static boolean isToolbox(ServerLevel level, @javax.annotation.Nullable BlockPos pos) {
        return pos != null && level.getBlockEntity(pos) instanceof BuilderToolboxBlockEntity;
    }

    /**
     * 0 when there is no toolbox at the position.
     */
    private static int inToolbox(ServerLevel level, BlockPos pos, Item item) {
        return level.getBlockEntity(pos) instanceof BuilderToolboxBlockEntity box ? box.countItem(item) : 0;
    }

    /**
     * The crate is the only place the builder counts as its own: a nearby chest isn't used, "Put in"
     * (menu button 2) fills what is still missing from the player, and the crate's label follows the count.
     */
    @GameTest(template = "platform", batch = "builder_one_place", timeoutTicks = 600)
    public static void builderCrateIsTheOnePlace(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        ServerPlayer player = AllayGameTests.player(helper);
        AbstractModAllay allay = AllayGameTests.pet(helper, player, true);
        AllayGameTests.keepAreaRunning(helper);
        AllayTime.setDayTime(level, 6000L);
        BuilderJob job = builder(helper, allay, player);
        check(job.pick(level, shed(helper)), "the shed can't be picked");
        job.keepToRadiusForTests(14);
        helper.setBlock(new BlockPos(8, 1, 2), Blocks.CHEST);
        BlockPos mine = helper.absolutePos(new BlockPos(8, 1, 2));
        fill(level, mine, new ItemStack(Items.OAK_PLANKS, 20), new ItemStack(Items.TORCH, 4));
        // The chest holds 20 planks, yet the builder's count of planks it has stays 0: only the
        // crate counts.
        check(job.needs(level).stream().filter(n -> n.item() == Items.OAK_PLANKS).findFirst()
                .orElseThrow().have() == 0, "a chest round its home counted as its own");
        int sand = job.needs(level).stream().filter(n -> n.item() == Items.SAND).findFirst()
                .orElseThrow().need();
        player.getInventory().clearContent();
        // The player holds 64 sand, but giving before placing moves only what the shed needs into
        // the backpack, as the check compares against that need.
        player.getInventory().setItem(0, new ItemStack(Items.SAND, 64));
        BuilderJob.Given early = job.give(level, player, Items.SAND);
        check(early.total() == sand && allay.getBackpack().countItem(Items.SAND) == sand,
                "given before placing: " + early + ", backpack " + allay.getBackpack());
        Placement placement = shedSpot(helper, Rotation.NONE, Mirror.NONE);
        check(job.place(level, placement) == Placement.Check.OK, "the shed can't be placed");
        BuilderCrateBlockEntity crate = job.crateIn(level);
        check(crate != null, "no crate");
        // A one-slot array, because the lambdas below can only read effectively final locals but
        // still need to pass this count to the next step.
        int[] missing = new int[1];
        helper.startSequence()
                .thenWaitUntil(() -> {
                    // The label names the allay, and its missing count must match what the job
                    // still has to gather before anything is put in.
                    check(allay.getDisplayName().getString().equals(crate.labelName()) && crate.labelMissing() > 0
                                    && crate.labelMissing() == job.stillToGather(level),
                            "label: '" + crate.labelName() + "' missing " + crate.labelMissing()
                                    + ", still to gather " + job.stillToGather(level));
                    missing[0] = job.stillToGather(level);
                })
                .thenExecute(() -> {
                    player.getInventory().clearContent();
                    // One stack of 64 of each kind in slots 0 to 3.
                    Item[] kinds = {Items.OAK_PLANKS, Items.TORCH, Items.OAK_STAIRS, Items.SAND};
                    for (int slot = 0; slot < kinds.length; slot++) {
                        player.getInventory().setItem(slot, new ItemStack(kinds[slot], 64));
                    }
                    BuilderCrateMenu menu = new BuilderCrateMenu(0, player.getInventory(), crate);
                    ComponentContents title = crate.getDisplayName().getContents();
                    // The title is a translation with three arguments: the second is the allay's
                    // name and the first must not be empty.
                    check(title instanceof TranslatableContents contents && (contents.getArgs().length == 3
                                    && allay.getDisplayName().getString().equals(contents.getArgs()[1])
                                    && !String.valueOf(contents.getArgs()[0]).isEmpty()),
                            "the crate window's header: " + crate.getDisplayName());
                    check(menu.kinds() > 0 && menu.ready() < menu.kinds() && menu.needInAll() > menu.haveInAll(),
                            "the header's counts: " + menu.ready() + " of " + menu.kinds() + ", "
                                    + menu.haveInAll() + " / " + menu.needInAll());
                    check(menu.cellItem(0) != null && menu.cellNeed(0) > 0,
                            "the first cell isn't something still missing");
                    BuilderJob.Given fill = menu.putIn(player);
                    // Put in covers exactly what was still missing. Sand was already given to the
                    // backpack, so none of it is taken here.
                    check(fill.total() == missing[0] && !fill.full() && !fill.items().containsKey(Items.SAND),
                            "Put in gave " + fill + " for " + missing[0] + " missing");
                    check(menu.ready() == menu.kinds() && menu.haveInAll() == menu.needInAll(),
                            "after Put in: " + menu.ready() + " of " + menu.kinds() + " ready");
                    // A second Put in through button 2 still reports true, but the crate's planks
                    // stay at what the first one moved.
                    check(menu.clickMenuButton(player, 2) && crateHas(crate, Items.OAK_PLANKS)
                                    == fill.items().getOrDefault(Items.OAK_PLANKS, 0),
                            "a second Put in took more");
                    menu.removed(player);
                    // Filling came from the player's inventory only; the chest keeps its 20 planks
                    // and 4 torches.
                    check(count(level, mine, Items.OAK_PLANKS) == 20 && count(level, mine, Items.TORCH) == 4,
                            "the player's chest was filled from");
                    check(crateHas(crate, Items.OAK_PLANKS) == fill.items().getOrDefault(Items.OAK_PLANKS, 0)
                                    && crateHas(crate, Items.TORCH) == fill.items().getOrDefault(Items.TORCH, 0),
                            "not all in its crate: " + fill);
                    // Passing null as the item gives nothing more once everything is gathered.
                    check(job.give(level, player, null).total() == 0 && job.stillToGather(level) == 0,
                            "a second Fill all took more");
                })
                .thenWaitUntil(() -> check(crate.labelMissing() == 0,
                        "filled, its label still says " + crate.labelMissing()))
                .thenExecute(() -> {
                    BuilderCrateBlockEntity seen = new BuilderCrateBlockEntity(crate.getBlockPos(),
                            crate.getBlockState());
                    seen.handleUpdateTag(TagValueInput.create(ProblemReporter.DISCARDING, level.registryAccess(),
                            crate.getUpdateTag(level.registryAccess())));
                    check(seen.labelName().equals(crate.labelName()) && seen.labelMissing() == 0,
                            "a client sees '" + seen.labelName() + "' " + seen.labelMissing());
                    check(count(level, mine, Items.OAK_PLANKS) == 20 && count(level, mine, Items.TORCH) == 4,
                            "it took from the player's chest while building");
                    BlockPos was = crate.getBlockPos();
                    job.unplace();
                    // Either the crate isn't left behind after unplacing, or its plate must read
                    // -2 to ask for its contents back.
                    check(!crate.isLeftBehind() || crate.labelMissing() == -2,
                            "left behind with things in it, its plate doesn't ask for them back: "
                                    + crate.labelMissing());
                    // Drops around the old crate position are cleared before the test ends.
                    clearDrops(level, was);
                })
                .thenSucceed();
    }

/**
 * Game tests for the builder job's toolbox, crate and moments; each test runs in its own batch.
 */

    /**
     * The builder sets a toolbox down beside its crate, borrows the pickaxe from it to dig out a
     * block in the way and puts it back once the shed is built.
     */
    @GameTest(template = "platform", batch = "builder_toolbox", timeoutTicks = 2400)
    public static void builderBorrowsFromItsToolbox(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        ServerPlayer pl = AllayGameTests.player(helper);
        AbstractModAllay home = AllayGameTests.pet(helper, pl, true);

        // A one-element array, so the call it is passed to can fill it in and the success check
        // can read it later as chest[0] from inside a lambda.
        BlockPos[] chest = new BlockPos[1];
        BuilderJob job = shedBuilder(helper, home, pl, chest,
                new ItemStack(Items.OAK_PLANKS, 11),
                new ItemStack(Items.TORCH),
                new ItemStack(Items.SAND),
                new ItemStack(Items.OAK_STAIRS));

        Placement at = shedSpot(helper, Rotation.NONE, Mirror.NONE);
        check(job.place(level, at) == Placement.Check.OK, "the shed can't be placed");

        // The toolbox stands near the crate, outside the building.
        BlockPos crate = job.cratePos();
        BlockPos box = job.toolboxPos();
        BoundingBox site = at.box(job.blueprint(level).size());
        // The box must be within 2 blocks of the crate by Manhattan distance and outside the
        // shed's bounds.
        check(isToolbox(level, box) && box.distManhattan(crate) <= 2 && !site.isInside(box),
                "no toolbox beside the crate: crate " + crate + ", toolbox " + box);
        BuilderToolboxBlockEntity toolbox = job.toolboxIn(level);
        // The toolbox takes tools, not building blocks.
        check(toolbox.putIn(new ItemStack(Items.OAK_PLANKS)).is(Items.OAK_PLANKS)
                && !toolbox.canPlaceItem(0, new ItemStack(Items.OAK_PLANKS)),
                "the toolbox took planks");
        // An empty return means the whole pickaxe went in.
        check(toolbox.putIn(new ItemStack(Items.WOODEN_PICKAXE)).isEmpty(),
                "the toolbox didn't take a pickaxe");

        // A block in the way, to be dug out with the pickaxe.
        BlockPos rock = at.world(new BlockPos(1, 1, 2));
        level.setBlockAndUpdate(rock, Blocks.COBBLESTONE.defaultBlockState());
        // Flags latch true on any single tick and are never reset, so a brief borrow still counts.
        boolean[] sawTheBlock = new boolean[1];
        boolean[] tookThePick = new boolean[1];
        helper.onEachTick(() -> {
            // The next block may be null; only a next block inside the site counts.
            BlockPos next = BuilderPayloads.state(level, job).next();
            if (next != null && site.isInside(next)) {
                sawTheBlock[0] = true;
            }
            if (!job.borrowedForTests().isEmpty()) {
                tookThePick[0] = true;
            }
        });

        // Rerun each tick until every check passes or the 2400-tick timeout fails the test.
        helper.succeedWhen(() -> {
            check(job.built(), "not built: " + job.done() + " / " + job.total()
                    + "; " + job.describeForTests() + ", backpack " + home.getBackpack());
            // The rock must be gone and the cobblestone kept, not destroyed.
            check(level.getBlockState(rock).isAir()
                    && kept(level, home, chest[0], Items.COBBLESTONE),
                    "the cobblestone wasn't dug out with the pickaxe: "
                            + level.getBlockState(rock));
            check(tookThePick[0], "it never took the pickaxe from its toolbox: "
                    + job.describeForTests() + ", toolbox " + inToolbox(level, box, Items.WOODEN_PICKAXE)
                    + ", hand " + home.getMainHandItem() + ", backpack " + home.getBackpack());
            // Once built, the pickaxe is back in the toolbox and the box is left for the player.
            check(isToolbox(level, box) && inToolbox(level, box, Items.WOODEN_PICKAXE) == 1
                            && home.getBackpack().countItem(Items.WOODEN_PICKAXE) == 0
                            && !home.getMainHandItem().is(Items.WOODEN_PICKAXE)
                            && job.borrowedForTests().isEmpty(),
                    "built: the pickaxe isn't back in the toolbox (box there "
                            + isToolbox(level, box) + ", backpack " + home.getBackpack() + ")");
            check(((BuilderToolboxBlockEntity) level.getBlockEntity(box)).isLeftBehind(),
                    "built: the toolbox isn't left for the player");
            check(sawTheBlock[0], "the ghost was never told the next block");
        });
    }

    /**
     * The toolbox through a rejoin, a cancelled job, emptying, breaking, moving the shed and a
     * job change.
     */
    @GameTest(template = "platform", batch = "builder_toolbox2", timeoutTicks = 600)
    public static void builderToolboxWeirdOrders(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        ServerPlayer pl = AllayGameTests.player(helper);
        AbstractModAllay home = AllayGameTests.pet(helper, pl, true);

        BlockPos[] chest = new BlockPos[1];
        BuilderJob job = shedBuilder(helper, home, pl, chest);
        Placement at = shedSpot(helper, Rotation.NONE, Mirror.NONE);
        check(job.place(level, at) == Placement.Check.OK, "the shed can't be placed");
        BlockPos box = job.toolboxPos();
        check(isToolbox(level, box), "no toolbox");

        // Saved and loaded into a fresh allay, the job still knows its toolbox.
        CompoundTag saved = EntityNbt.saveWithoutId(home);
        // The fresh allay would otherwise load home's UUID while home is still in the level;
        // without it, only the job data is carried over.
        saved.remove("UUID");
        AbstractModAllay rejoined = AllayGameTests.allay(helper);
        EntityNbt.load(rejoined, saved);
        check(box.equals(rejoined.getJob(BuilderJob.class).toolboxPos()),
                "after a rejoin its toolbox is " + rejoined.getJob(BuilderJob.class).toolboxPos());
        // Removed once checked, so only home works the job for the rest of the test.
        rejoined.discard();

        // Cancelled, the borrowed shovel goes back into the box and the box is left behind.
        job.borrowedForTests().add(Items.STONE_SHOVEL);
        home.getBackpack().setItem(3, new ItemStack(Items.STONE_SHOVEL));
        job.unplace();
        // Unplacing clears the toolbox position, returns the borrowed shovel to the box and leaves
        // the box for the player.
        check(job.toolboxPos() == null
                        && inToolbox(level, box, Items.STONE_SHOVEL) == 1
                        && home.getBackpack().countItem(Items.STONE_SHOVEL) == 0
                        && ((BuilderToolboxBlockEntity) level.getBlockEntity(box)).isLeftBehind(),
                "cancelled: shovel in box " + inToolbox(level, box, Items.STONE_SHOVEL)
                        + ", in backpack " + home.getBackpack().countItem(Items.STONE_SHOVEL));

        // Holds the toolbox position after the move, for the later sequence steps.
        BlockPos[] seq = new BlockPos[1];
        helper.startSequence()
                // Left behind with a tool in it, the old toolbox stays.
                .thenIdle(45)
                .thenExecute(() -> {
                    // The box still stands and spilled no shovel.
                    check(isToolbox(level, box) && droppedNear(level, box, Items.STONE_SHOVEL) == 0,
                            "left behind with a tool in: it went");
                    // Placed again, the shed gets a new toolbox.
                    check(job.place(level, at) == Placement.Check.OK
                            && isToolbox(level, job.toolboxPos())
                            && !box.equals(job.toolboxPos()),
                            "placed again by a toolbox left behind: " + job.toolboxPos());
                    // Emptied, the old toolbox goes.
                    ((BuilderToolboxBlockEntity) level.getBlockEntity(box)).clearContent();
                })
                .thenWaitUntil(() -> check(!isToolbox(level, box)
                                && droppedNear(level, box, Items.STONE_SHOVEL) == 0,
                        "emptied: the old toolbox is still there " + isToolbox(level, box)))
                // Broken, it drops what's in it.
                .thenExecute(() -> {
                    BlockPos spot = job.toolboxPos();
                    job.toolboxIn(level).putIn(new ItemStack(Items.IRON_AXE));
                    // With false the block's own item doesn't drop, so the single axe counted next
                    // can only come from the box's contents.
                    level.destroyBlock(spot, false);
                    check(droppedNear(level, spot, Items.IRON_AXE) == 1 && job.toolboxIn(level) == null,
                            "broken: axe dropped " + droppedNear(level, spot, Items.IRON_AXE));
                    // Drops within 3 blocks are cleared, or this axe would be counted by the
                    // droppedNear checks around the old spot after the move.
                    clearDrops(level, spot);
                    check(job.place(level, at) == Placement.Check.OK
                            && isToolbox(level, job.toolboxPos()),
                            "broken, then placed again: no toolbox");
                    // Moved: the toolbox goes along with the axe in it.
                    job.toolboxIn(level).putIn(new ItemStack(Items.IRON_AXE));
                    BlockPos was = job.toolboxPos();
                    Placement moved = new Placement(helper.absolutePos(new BlockPos(12, 2, 8)),
                            Rotation.NONE, Mirror.NONE, level.dimension());
                    check(job.place(level, moved) == Placement.Check.OK, "can't move it");
                    seq[0] = job.toolboxPos();
                    check(isToolbox(level, seq[0])
                                    && inToolbox(level, seq[0], Items.IRON_AXE) == 1
                                    && droppedNear(level, was, Items.IRON_AXE) == 0
                                    && (was.equals(seq[0]) || !isToolbox(level, was)),
                            "moved: old " + was + " " + isToolbox(level, was)
                                    + ", new " + seq[0] + ", axe in it "
                                    + inToolbox(level, seq[0], Items.IRON_AXE));
                    // Changing the job must leave the moved toolbox for the player.
                    home.chooseJob("collector", pl);
                })
                // Changed job: the toolbox is left for the player.
                .thenWaitUntil(() -> check(((BuilderToolboxBlockEntity) level.getBlockEntity(seq[0])).isLeftBehind(),
                        "job changed: the toolbox didn't notice"))
                // Emptied by hand: the toolbox goes.
                .thenExecute(() -> ((BuilderToolboxBlockEntity) level.getBlockEntity(seq[0])).removeItem(0, 1))
                .thenWaitUntil(() -> check(!isToolbox(level, seq[0])
                        && droppedNear(level, seq[0], Items.IRON_AXE) == 0, "emptied: still there"))
                .thenSucceed();
    }

    /**
     * Removes every item entity within 3 blocks of near, a 7-block cube around it.
     */
    private static void clearDrops(ServerLevel level, BlockPos near) {
        level.getEntitiesOfClass(ItemEntity.class,
                        new AABB(near).inflate(3))
                .forEach(ItemEntity::discard);
    }

    private static boolean leftInACrate(ServerLevel level, BlockPos near, Item item) {
        for (BlockPos pos : BlockPos.betweenClosed(near.offset(-24, -6, -24), near.offset(24, 6, 24))) {
            if (level.getBlockEntity(pos) instanceof BuilderCrateBlockEntity chest
                    && (crateHas(chest, item) > 0 || chest.leftovers().countItem(item) > 0)) {
                return true;
            }
        }
        return false;
    }

    /**
     * It unpacks at its crate, admires and then cheers at the finished shed, and packs the crate
     * only once that moment is over.
     */
    @GameTest(template = "platform", batch = "builder_moments_unpack", timeoutTicks = 2400)
    public static void builderUnpacksAndCelebrates(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        ServerPlayer pl = AllayGameTests.player(helper);
        AbstractModAllay home = AllayGameTests.pet(helper, pl, true);

        BlockPos[] chest = new BlockPos[1];
        BuilderJob job = shedBuilder(helper, home, pl, chest);
        Placement at = shedSpot(helper, Rotation.NONE, Mirror.NONE);
        check(job.place(level, at) == Placement.Check.OK, "the shed can't be placed");
        BuilderCrateBlockEntity crate = job.crateIn(level);
        check(crate != null, "no crate set down");
        // Stock it by hand - the ask moment gets its own test.
        for (ItemStack stack : new ItemStack[]{
                new ItemStack(Items.OAK_PLANKS, 9),
                new ItemStack(Items.TORCH),
                new ItemStack(Items.SAND),
                new ItemStack(Items.OAK_STAIRS)}) {
            crate.insert(stack);
        }

        // Note whether the crate is packed while the Done! moment still plays.
        boolean[] liftedEarly = {false};
        helper.onEachTick(() -> {
            // Counts only a crate packed while the built shed's moment is still playing.
            if (job.built() && job.inMoment() && job.crateIn(level) == null) {
                liftedEarly[0] = true;
            }
        });

        helper.succeedWhen(() -> {
            check(job.built(), "not built: " + job.done() + " / " + job.total()
                    + "; " + job.describeForTests());
            check(job.momentsForTests.contains("build_unpack")
                            || job.momentsForTests.contains("build_unpack_small"),
                    "it never unpacked at its crate: " + job.momentsForTests);
            check(job.momentsForTests.contains("build_admire")
                            && job.momentsForTests.contains("build_cheer"),
                    "no Done! moment: " + job.momentsForTests);
            // The first admire must come before the last cheer; cheers earlier in the list don't
            // fail it.
            check(job.momentsForTests.indexOf("build_admire")
                            < job.momentsForTests.lastIndexOf("build_cheer"),
                    "it cheered before admiring");
            // Once the cheer is over, the crate is packed.
            check(!job.inMoment(), "still in its moment");
            // A null crate means it was packed.
            check(job.crateIn(level) == null, "the crate isn't packed after the cheer");
            check(!liftedEarly[0], "the crate was packed before its Done! moment was over");
        });
    }

    /**
     * A builder waves only to a crewmate on its own building, one wave at a time, and the
     * crewmate waves back.
     */
    @GameTest(template = "platform", batch = "builder_moments_wave", timeoutTicks = 600)
    public static void builderWavesToACrewmate(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        AllayTime.setDayTime(level, 6000);
        ServerPlayer pl = AllayGameTests.player(helper);
        AbstractModAllay builder = AllayGameTests.pet(helper, pl, true);
        AbstractModAllay other = AllayGameTests.pet(helper, pl, true);
        AllayGameTests.keepAreaRunning(helper);

        BuilderJob job = builder(helper, builder, pl);
        BuilderJob mate = builder(helper, other, pl);
        job.keepToRadiusForTests(14);
        mate.keepToRadiusForTests(14);

        // No building yet: no wave.
        check(!job.waveToCrewmate(level), "it waved with no building");
        // A building, but no crewmate on it: still no wave.
        check(job.pick(level, shed(helper)), "the shed can't be picked");
        Placement at = shedSpot(helper, Rotation.NONE, Mirror.NONE);
        check(job.place(level, at) == Placement.Check.OK, "the shed can't be placed");
        check(!job.waveToCrewmate(level), "it waved to an allay not on its building");

        // The second allay helps on the same building, 3 blocks off.
        check(mate.helpWith(level, builder), "it can't help");
        // Put 3 blocks off along x, to count as near for the wave.
        other.snapTo(builder.getX() + 3.0, builder.getY(), builder.getZ(),
                other.getYRot(), other.getXRot());

        boolean[] waved = {false};
        helper.onEachTick(() -> {
            // Skips the first two ticks; once a wave is seen the flag latches and the crewmate is
            // no longer moved.
            if (waved[0] || helper.getTick() <= 2) {
                return;
            }
            // Keep the crewmate 3 blocks off; while one wave plays, no other starts.
            other.snapTo(builder.getX() + 3.0, builder.getY(), builder.getZ(),
                    other.getYRot(), other.getXRot());
            if (job.waveToCrewmate(level)) {
                waved[0] = true;
                // Right after a wave starts, neither the builder nor its crewmate may start
                // another.
                check(!job.waveToCrewmate(level) && !mate.waveToCrewmate(level),
                        "a second wave while one plays");
            }
        });

        helper.succeedWhen(() -> {
            check(waved[0], "no wave to its crewmate 3 blocks off: lead in a moment "
                    + job.inMoment() + ", " + job.momentsForTests);
            check(job.momentsForTests.contains("build_wave"),
                    "it never waved: " + job.momentsForTests);
            check(mate.momentsForTests.contains("build_wave_back"),
                    "its crewmate never waved back: " + mate.momentsForTests);
            check(!job.inMoment() && !mate.inMoment(), "still waving");
        });
    }

    /**
     * A coffee break at its crate, one at a time; a job change mid-break ends the drinking.
     */
    @GameTest(template = "platform", batch = "builder_moments_break", timeoutTicks = 1200)
    public static void builderTakesACoffeeBreak(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        ServerPlayer pl = AllayGameTests.player(helper);
        AbstractModAllay home = AllayGameTests.pet(helper, pl, true);
        BlockPos[] chest = new BlockPos[1];
        BuilderJob job = shedBuilder(helper, home, pl, chest);
        Placement at = shedSpot(helper, Rotation.NONE, Mirror.NONE);
        check(job.place(level, at) == Placement.Check.OK, "the shed can't be placed");
        BlockPos crate = job.crateIn(level).getBlockPos();

        // Stage 0: the first break, drunk by the crate. Stage 1: a second break. Stage 2: its job
        // changed mid-sip. Stage 3: the drinking stopped.
        int[] stage = {-1};
        int[] sips = {0};
        helper.onEachTick(() -> {
            // The first accepted break at once refuses a second one, then moves to stage 0.
            if (stage[0] == -1 && helper.getTick() > 2 && job.coffeeBreak(level)) {
                check(!job.coffeeBreak(level), "a second break while one plays");
                stage[0] = 0;
                return;
            }
            if (stage[0] == 0) {
                if (home.isDrinking()) {
                    sips[0]++;
                    // Distance from the crate block's centre, e.g. standing 1 block off on x and z
                    // gives sqrt(2), about 1.41, under the 1.6 limit.
                    double off = Math.sqrt(crate.distToCenterSqr(home.position()));
                    check(off < 1.6, "drinking " + off + " blocks from its crate's middle");
                } else if (sips[0] > 0 && !job.inMoment()) {
                    stage[0] = 1;
                    check(job.coffeeBreak(level), "no second break");
                }
            } else if (stage[0] == 1) {
                if (home.isDrinking()) {
                    // Change its job mid-sip.
                    home.chooseJob("collector", pl);
                    stage[0] = 2;
                }
            } else if (stage[0] == 2) {
                // Wait for the drinking to stop.
                stage[0] = home.isDrinking() ? 2 : 3;
            }
        });

        helper.succeedWhen(() -> {
            // Sips are counted only during the first break, so this needs over 60 ticks of
            // drinking in that break alone.
            check(sips[0] > 60, "it sat drinking only " + sips[0] + " ticks; moments "
                    + job.momentsForTests);
            check(stage[0] == 3, "stage " + stage[0]
                    + " (its mug stays after its job changed mid-break)");
        });
    }

    /**
     * Short of supplies, it asks once, holding up one of the missing items.
     */
    @GameTest(template = "platform", batch = "builder_moments_ask", timeoutTicks = 2400)
    public static void builderAsksForWhatItMisses(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        ServerPlayer pl = AllayGameTests.player(helper);
        AbstractModAllay home = AllayGameTests.pet(helper, pl, true);

        BlockPos[] chest = new BlockPos[1];
        BuilderJob job = shedBuilder(helper, home, pl, chest, new ItemStack(Items.OAK_PLANKS, 9));
        Placement at = shedSpot(helper, Rotation.NONE, Mirror.NONE);
        check(job.place(level, at) == Placement.Check.OK, "the shed can't be placed");

        // -1 means not yet asked; a long, like the tick it is set to.
        long[] askedAtTick = {-1};
        helper.onEachTick(() -> {
            // Only the first ask is recorded and checked.
            if (askedAtTick[0] < 0 && job.momentsForTests.contains("build_ask")) {
                askedAtTick[0] = helper.getTick();
                // Only planks were supplied, so torch, sand and stairs are what can be missing;
                // the held item must be one of them.
                check(home.getSmeltItem().is(Items.TORCH)
                                || home.getSmeltItem().is(Items.SAND)
                                || home.getSmeltItem().is(Items.OAK_STAIRS),
                        "it holds up " + home.getSmeltItem() + " for " + job.waitingFor());
            }
        });
        helper.succeedWhen(() -> {
            check(askedAtTick[0] >= 0, "it never asked: waiting for " + job.waitingFor()
                    + "; " + job.momentsForTests);
            // Wait long enough for a second ask to show up.
            check(helper.getTick() > askedAtTick[0] + 400, "(waiting a while for a second ask)");
            // Exactly one ask in the whole run.
            check(job.momentsForTests.stream().filter("build_ask"::equals).count() == 1,
                    "asked again for the same things: " + job.momentsForTests);
            check(!job.inMoment(), "still asking");
        });
    }

}
