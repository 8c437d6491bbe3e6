/*
 * Checks the conversion of Sponge v2 and Litematica schematic tags into one structure tag with
 * "size", "palette", "blocks" and "DataVersion", and the parsing of block state text. The sponge
 * helper builds a small Sponge file around given block bytes. The blocks helper flattens a result
 * into "x,y,z name" strings in list order, so one assertion checks positions, names and order
 * together. Malformed input must fail with an IOException whose message is compared word for word.
 */
package com.renronix.allayfolks.build;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

class SchematicFormatsTest {
    /** A Sponge v2 file: a 2 x 1 x 2 floor with palette {air 0, stone 1, oak log 200}. */
    private static CompoundTag sponge(byte[] data) {
        CompoundTag file = new CompoundTag();
        file.putInt("Version", 2);
        file.putInt("DataVersion", 3465);
        file.putShort("Width", (short) 2);
        file.putShort("Height", (short) 1);
        file.putShort("Length", (short) 2);
        CompoundTag palette = new CompoundTag();
        palette.putInt("minecraft:air", 0);
        palette.putInt("minecraft:stone", 1);
        // Id 200 is above 127, so in BlockData it takes two var-int bytes instead of one.
        palette.putInt("minecraft:oak_log[axis=y]", 200);
        file.put("Palette", palette);
        file.putByteArray("BlockData", data);
        ListTag tiles = new ListTag();
        CompoundTag sign = new CompoundTag();
        // The sign sits at (1, 0, 1), the oak log's cell, so the converted log block carries it as
        // its "nbt".
        sign.putIntArray("Pos", new int[]{1, 0, 1});
        sign.putString("Id", "minecraft:sign");
        sign.putString("front_text", "hi");
        tiles.add(sign);
        file.put("BlockEntities", tiles);
        return file;
    }

    /** {x, y, z, palette name} of every block of a structure tag. */
    private static List<String> blocks(CompoundTag structure) {
        // The -1 and "?" defaults make a missing field show up inside the compared string instead
        // of throwing.
        ListTag palette = structure.getListOrEmpty("palette");
        List<String> out = new ArrayList<>();
        for (int i = 0; i < structure.getListOrEmpty("blocks").size(); i++) {
            CompoundTag b = structure.getListOrEmpty("blocks").getCompoundOrEmpty(i);
            ListTag pos = b.getListOrEmpty("pos");
            out.add(pos.getIntOr(0, -1) + "," + pos.getIntOr(1, -1) + "," + pos.getIntOr(2, -1) + " "
                    + palette.getCompoundOrEmpty(b.getIntOr("state", -1)).getStringOr("Name", "?"));
        }
        return out;
    }

    @Test
    void readsASpongeSchematicIntoAStructureTag() throws IOException {
        // cells in x, then z order: air, stone, stone, oak log (id 200 takes two var-int bytes)
        CompoundTag file = sponge(new byte[]{0, 1, 1, (byte) 0xC8, 0x01});
        // The cells are read x first, then z, for 4 cells: 0, 1, 1, then 0xC8 0x01. That is 0x48 =
        // 72 from the low seven bits plus 1 << 7 = 128 from the next byte, so 200. The cells are
        // (0,0,0) air, (1,0,0) stone, (0,0,1) stone and (1,0,1) oak log.
        assertTrue(SchematicFormats.looksLikeSponge(file));
        CompoundTag structure = SchematicFormats.sponge(file);

        ListTag size = structure.getListOrEmpty("size");
        assertEquals(List.of(2, 1, 2), List.of(size.getIntOr(0, 0), size.getIntOr(1, 0), size.getIntOr(2, 0)));
        assertEquals(3465, structure.getIntOr("DataVersion", 0));
        // air leaves no block
        assertEquals(List.of("1,0,0 minecraft:stone", "0,0,1 minecraft:stone", "1,0,1 minecraft:oak_log"), blocks(structure));
        // With air dropped, the log is the third block, index 2.
        CompoundTag log = structure.getListOrEmpty("blocks").getCompoundOrEmpty(2);
        // The bracketed properties of the palette key become the palette entry's "Properties"
        // compound.
        assertEquals("y", structure.getListOrEmpty("palette").getCompoundOrEmpty(log.getIntOr("state", 0))
                .getCompoundOrEmpty("Properties").getStringOr("axis", ""));
        // the tile's id is renamed and its position dropped
        CompoundTag nbt = log.getCompoundOrEmpty("nbt");
        assertEquals("minecraft:sign", nbt.getStringOr("id", ""));
        assertEquals("hi", nbt.getStringOr("front_text", ""));
        assertFalse(nbt.contains("Pos") || nbt.contains("Id"));
    }

    @Test
    void badSpongeDataIsRefused() {
        // Three ids for four cells is too few.
        assertEquals("its blocks stop short",
                assertThrows(IOException.class, () -> SchematicFormats.sponge(sponge(new byte[]{0, 1, 1}))).getMessage());
        // Id 5 is not one of 0, 1 and 200.
        assertEquals("a block that's not in its palette",
                assertThrows(IOException.class, () -> SchematicFormats.sponge(sponge(new byte[]{0, 1, 1, 5}))).getMessage());
        // 0x80 sets the continuation bit with no byte after it, which counts as garbled, not as
        // stopping short.
        assertEquals("its blocks are garbled",
                assertThrows(IOException.class, () -> SchematicFormats.sponge(sponge(new byte[]{0, 1, 1, (byte) 0x80}))).getMessage());
        CompoundTag huge = sponge(new byte[]{0});
        // The short -1 is read as unsigned 65535, and this size is refused before any block data
        // is read.
        huge.putShort("Width", (short) -1);
        assertTrue(assertThrows(IOException.class, () -> SchematicFormats.sponge(huge)).getMessage().startsWith("too big: 65535"));
    }

    @Test
    void readsLitematicaRegionsWithPackedStatesAcrossLongs() throws IOException {
        // 22 blocks in a row, 5 palette entries -> 3 bits each, so entry 21 spans both longs
        int[] ids = new int[22];
        // The ids cycle 0..4, so cell i is palette entry i % 5.
        for (int i = 0; i < ids.length; i++) ids[i] = i % 5;
        long[] packed = new long[2];
        for (int i = 0; i < ids.length; i++) {
            // Entry i starts at bit 3i of the packed stream.
            long start = (long) i * 3;
            // start >> 6 picks the long, and start & 63 the bit offset inside it.
            packed[(int) (start >> 6)] |= (long) ids[i] << (start & 63);
            // At offset 62 or 63 the three bits run past the long's end, so the high bits go into
            // the next long. Entry 21 starts at bit 63: one bit in packed[0] and two in packed[1].
            // Its id is 21 % 5 = 1, stone.
            if ((start & 63) > 61) packed[(int) (start >> 6) + 1] |= (long) ids[i] >>> (64 - (start & 63));
        }
        ListTag palette = new ListTag();
        for (String name : new String[]{"minecraft:air", "minecraft:stone", "minecraft:dirt", "minecraft:sand", "minecraft:glass"}) {
            CompoundTag entry = new CompoundTag();
            entry.putString("Name", name);
            palette.add(entry);
        }
        CompoundTag region = new CompoundTag();
        region.put("Position", xyz(30, 64, 10));
        // a negative size counts back from the position: x 30 down to 9
        region.put("Size", xyz(-22, 1, 1));
        region.put("BlockStatePalette", palette);
        region.putLongArray("BlockStates", packed);
        CompoundTag regions = new CompoundTag();
        regions.put("main", region);
        CompoundTag file = new CompoundTag();
        file.putInt("MinecraftDataVersion", 3700);
        file.put("Regions", regions);

        assertTrue(SchematicFormats.looksLikeLitematica(file));
        List<String> blocks = blocks(SchematicFormats.litematica(file));
        // every fifth cell is air and left out
        assertEquals(17, blocks.size());
        assertEquals("1,0,0 minecraft:stone", blocks.get(0));
        // The last block is the straddling entry 21, so the read across the two longs is exact.
        assertEquals("21,0,0 minecraft:stone", blocks.get(blocks.size() - 1));
        assertTrue(blocks.contains("19,0,0 minecraft:glass"));

        // One long holds 64 bits, but entry 21 needs bits 63..65, so the data runs out and must be
        // refused.
        region.putLongArray("BlockStates", new long[]{packed[0]});
        assertThrows(IOException.class, () -> SchematicFormats.litematica(file));
    }

    @Test
    void parsesBlockStateText() {
        // The space after the comma is tolerated: the key is read as "waterlogged".
        CompoundTag log = SchematicFormats.parseState("minecraft:oak_log[axis=y, waterlogged=false]");
        assertEquals("minecraft:oak_log", log.getStringOr("Name", ""));
        assertEquals("false", log.getCompoundOrEmpty("Properties").getStringOr("waterlogged", ""));
        // Without brackets no "Properties" tag is added at all.
        assertFalse(SchematicFormats.parseState("minecraft:stone").contains("Properties"));
        // a pair without '=' is skipped, and a missing ']' still reads the rest
        assertEquals(1, SchematicFormats.parseState("minecraft:chest[facing=north,junk").getCompoundOrEmpty("Properties").size());
    }

    /**
     * Builds the x, y, z compound that the Litematica region uses for both "Position" and "Size".
     */
    private static CompoundTag xyz(int x, int y, int z) {
        CompoundTag t = new CompoundTag();
        t.putInt("x", x);
        t.putInt("y", y);
        t.putInt("z", z);
        return t;
    }
}
