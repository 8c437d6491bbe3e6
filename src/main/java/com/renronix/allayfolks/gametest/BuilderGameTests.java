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
}
