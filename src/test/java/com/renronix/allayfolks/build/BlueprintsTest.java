/*
 * Checks how Blueprints reads structure data into a Blueprint with a name, source, size, placed
 * blocks and a count of unknown block ids. readFile picks a reader from the file and turns its
 * name into a title. read drops blocks outside the size box, out-of-range palette indexes, air and
 * structure voids, and sorts the rest by y, then z, then x. normalize rewrites states such as
 * jigsaws, cauldrons and leaves, and safeData keeps only the block entity data a sign needs. The
 * structure and ints helpers build structure-format tags by hand, so each case can include bad
 * entries on purpose.
 */
package com.renronix.allayfolks.build;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

class BlueprintsTest {
    /** A structure tag of the given size, palette (state texts) and blocks ({x, y, z, palette index}). */
    private static CompoundTag structure(int[] size, List<String> palette, int[]... blocks) {
        CompoundTag tag = new CompoundTag();
        tag.put("size", ints(size));
        ListTag p = new ListTag();
        // Each palette text is parsed into a state tag, and its place in the list is the index
        // that blocks refer to.
        for (String state : palette) p.add(SchematicFormats.parseState(state));
        tag.put("palette", p);
        ListTag list = new ListTag();
        for (int[] b : blocks) {
            CompoundTag block = new CompoundTag();
            // The index is written as given, with no range check, so tests can include indexes
            // outside the palette.
            block.put("pos", ints(b[0], b[1], b[2]));
            block.putInt("state", b[3]);
            list.add(block);
        }
        tag.put("blocks", list);
        return tag;
    }

    private static ListTag ints(int... values) {
        ListTag l = new ListTag();
        for (int v : values) l.add(IntTag.valueOf(v));
        return l;
    }

    @Test
    void readsASchematicFileIntoABlueprint(@TempDir Path dir) throws IOException {
        CompoundTag sponge = new CompoundTag();
        // A Sponge schematic, version 2, sized 2 wide, 2 high and 1 long.
        sponge.putInt("Version", 2);
        sponge.putShort("Width", (short) 2);
        sponge.putShort("Height", (short) 2);
        sponge.putShort("Length", (short) 1);
        CompoundTag palette = new CompoundTag();
        palette.putInt("minecraft:air", 0);
        palette.putInt("minecraft:oak_log[axis=x]", 1);
        palette.putInt("minecraft:oak_leaves[persistent=false]", 2);
        // The game has no block with this id, so it ends up counted in unknown() and is not
        // placed.
        palette.putInt("minecraft:moonstone", 3);
        sponge.put("Palette", palette);
        // layer y=0: log, leaves; layer y=1: unknown block, air
        sponge.putByteArray("BlockData", new byte[]{1, 2, 3, 0});
        // The .schem extension selects this format, and the base name "big-oak_hut" becomes the
        // title "Big Oak Hut".
        Path file = dir.resolve("big-oak_hut.schem");
        // The file is written gzip-compressed.
        NbtIo.writeCompressed(sponge, file);

        Blueprint blueprint = Blueprints.readFile(file);
        assertEquals("Big Oak Hut", blueprint.name());
        assertEquals(Blueprint.SOURCE_FILE, blueprint.source());
        assertEquals(2, blueprint.size().getX());
        // Of the four cells, the air and the unknown block are left out, so two placed blocks
        // remain.
        assertEquals(2, blueprint.blocks().size());
        Blueprint.Placed log = blueprint.blocks().get(0);
        assertEquals(BlockPos.ZERO, log.pos());
        assertTrue(log.state().is(Blocks.OAK_LOG));
        assertEquals("x", log.state().getValue(BlockStateProperties.AXIS).getSerializedName());
        // leaves are built so they never decay
        assertTrue(blueprint.blocks().get(1).state().getValue(BlockStateProperties.PERSISTENT));
        assertEquals(Map.of("minecraft:moonstone", 1), blueprint.unknown());
    }

    @Test
    void filesThatAreNotBlueprintsAreRefused(@TempDir Path dir) throws IOException {
        // A .txt path, never even written, is refused with an IOException.
        assertThrows(IOException.class, () -> Blueprints.readFile(dir.resolve("hut.txt")));
        Path garbage = dir.resolve("hut.nbt");
        java.nio.file.Files.writeString(garbage, "not gzip");
        // A .nbt file that isn't gzip fails with a message beginning "not a structure file".
        assertTrue(assertThrows(IOException.class, () -> Blueprints.readFile(garbage)).getMessage().startsWith("not a structure file"));

        CompoundTag mcedit = new CompoundTag();
        mcedit.putByteArray("Blocks", new byte[1]);
        mcedit.putByteArray("Materials", new byte[1]);
        // A tag with Blocks and Materials byte arrays is refused by readAny.
        assertThrows(IOException.class, () -> Blueprints.readAny(mcedit, "old", "file"));
        // A box of width 0 is refused.
        assertThrows(IOException.class, () -> Blueprints.read(structure(new int[]{0, 1, 1}, List.of()), "empty", "file"));
        // A box 129 blocks tall is refused.
        assertThrows(IOException.class, () -> Blueprints.read(structure(new int[]{1, 129, 1}, List.of()), "tall", "file"));
    }

    @Test
    void blocksAreKeptInTheBoxSortedAndNormalized() throws IOException {
        // Worked example: palette 0 stone, 1 water cauldron, 2 air, 3 structure void. The entries
        // at (0,0,0) air and (1,1,1) void are dropped, along with x = 2, which is outside a width
        // of 2, and index 9. That leaves stone at (1,0,0), the cauldron at (0,0,1) and stone at
        // (1,1,0), sorted y, z, x as asserted below.
        CompoundTag tag = structure(new int[]{2, 2, 2},
                List.of("minecraft:stone", "minecraft:water_cauldron[level=3]", "minecraft:air", "minecraft:structure_void"),
                new int[]{1, 1, 0, 0}, new int[]{0, 0, 1, 1}, new int[]{1, 0, 0, 0},
                new int[]{0, 0, 0, 2}, new int[]{1, 1, 1, 3},
                // outside the box, or a palette index out of range: dropped
                new int[]{2, 0, 0, 0}, new int[]{0, 1, 0, 9});
        Blueprint blueprint = Blueprints.read(tag, "x", Blueprint.SOURCE_WORLD);
        List<String> placed = blueprint.blocks().stream()
                .map(p -> p.pos().toShortString() + " " + p.state().getBlock().builtInRegistryHolder().getRegisteredName()).toList();
        // bottom layer first, then z, then x; any cauldron becomes an empty one
        assertEquals(List.of("1, 0, 0 minecraft:stone", "0, 0, 1 minecraft:cauldron", "1, 1, 0 minecraft:stone"), placed);
        // Air, structure voids and dropped entries do not count as unknown ids.
        assertTrue(blueprint.unknown().isEmpty());
    }

    @Test
    void jigsawsBecomeTheirFinalStateAndOnlySignDataIsKept() {
        CompoundTag data = new CompoundTag();
        data.putString("final_state", "minecraft:oak_planks");
        // A jigsaw with a readable final_state becomes that state.
        assertTrue(Blueprints.normalize(Blocks.JIGSAW.defaultBlockState(), data).is(Blocks.OAK_PLANKS));
        data.putString("final_state", "minecraft:nonsense[");
        // A final_state that does not parse gives null, and so does missing data.
        assertNull(Blueprints.normalize(Blocks.JIGSAW.defaultBlockState(), data));
        assertNull(Blueprints.normalize(Blocks.JIGSAW.defaultBlockState(), null));

        CompoundTag chest = new CompoundTag();
        chest.put("Items", new ListTag());
        // A chest's Items list is not kept, so the chest gets no data.
        assertNull(Blueprints.safeData(Blocks.CHEST.defaultBlockState(), chest));
        CompoundTag sign = new CompoundTag();
        sign.putString("front_text", "hello");
        sign.putString("color", "red");
        BlockState signState = Blocks.OAK_SIGN.defaultBlockState();
        // Of the sign's two keys, just one survives.
        assertEquals(1, Blueprints.safeData(signState, sign).size());
    }

    @Test
    void prettyNamesSplitOnDashesUnderscoresAndSpaces() {
        assertEquals("Stone Bricks", Blueprints.prettyName("stone_bricks"));
        assertEquals("Big Oak House", Blueprints.prettyName("big-oak house"));
        // A name made only of separators comes back unchanged.
        assertEquals("__", Blueprints.prettyName("__"));
    }
}
