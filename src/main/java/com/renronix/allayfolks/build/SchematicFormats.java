/*
 * Reads a schematic NBT compound, either one with Width/Height/Length and a varint block array or
 * one with a Regions map of bit-packed blocks, and rebuilds it as a structure compound holding
 * size, DataVersion, palette and blocks. A caller is expected to pick the decoder with the
 * matching looksLike check. Each decoder registers every palette entry through Template.state()
 * first, because Template.block() reads the air flag stored at that index. It then feeds every
 * cell and its tile data to block(), and finishes with tag(). checkSize keeps every dimension
 * within 1 to 128.
 */
package com.renronix.allayfolks.build;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;

/** Turns Sponge Schematic v1-v3 and Litematica files into a vanilla structure tag. */
final class SchematicFormats {

    // DataVersion assumed when a file doesn't give one.
    private static final int SPONGE_V1_DATA_VERSION = 1631;

    private SchematicFormats() {}

    /**
     * True when all three dimensions are present, either at the top level or inside a wrapping
     * "Schematic" compound.
     */
    static boolean looksLikeSponge(CompoundTag tag) {
        CompoundTag root = spongeRoot(tag);
        return root.contains("Width") && root.contains("Length") && root.contains("Height");
    }

    /**
     * A root with a "Schematic" child is unwrapped; any other tag is used as it stands.
     */
    private static CompoundTag spongeRoot(CompoundTag tag) {
        return tag.contains("Schematic") ? tag.getCompoundOrEmpty("Schematic") : tag;
    }

    static CompoundTag sponge(CompoundTag file) throws IOException {
        CompoundTag root = spongeRoot(file);
        int version = root.getIntOr("Version", 0);
        // The mask reads each short as unsigned, so a stored -1 becomes 65535 and fails checkSize
        // instead of turning negative.
        int width = root.getShortOr("Width", (short) 0) & 0xFFFF;
        int height = root.getShortOr("Height", (short) 0) & 0xFFFF;
        int length = root.getShortOr("Length", (short) 0) & 0xFFFF;
        // The check runs before any decoding, so the cell loop below never exceeds 128 cubed,
        // which is 2,097,152 cells.
        checkSize(width, height, length);

        // Blocks/states and tiles are nested under "Blocks" in v3, flat in v1/v2.
        CompoundTag storage = version >= 3 ? root.getCompoundOrEmpty("Blocks") : root;
        CompoundTag paletteTag = storage.getCompoundOrEmpty("Palette");
        // In v3 the varint array is "Data" inside the Blocks compound; older versions keep it as
        // "BlockData" at the root.
        byte[] data = version >= 3 ? storage.getByteArray("Data").orElse(new byte[0])
                : root.getByteArray("BlockData").orElse(new byte[0]);
        if (paletteTag.isEmpty() || data.length == 0) {
            throw new IOException("no blocks in it");
        }

        Template template = new Template(width, height, length,
                root.contains("DataVersion") ? root.getIntOr("DataVersion", 0) : SPONGE_V1_DATA_VERSION);

        // Maps the file's numeric ids to template palette indices. Two keys that parse to the same
        // state share one index.
        Map<Integer, Integer> palette = new HashMap<>();
        for (String state : paletteTag.keySet())
            palette.put(paletteTag.getIntOr(state, 0), template.state(state));

        // Tiles, keyed by where they sit so the block decoder can attach them. Newer files call
        // the list "BlockEntities", older the list "TileEntities".
        Map<Long, CompoundTag> tiles = new HashMap<>();
        ListTag tileList = storage.getListOrEmpty(storage.contains("BlockEntities") ? "BlockEntities" : "TileEntities");
        for (int i = 0; i < tileList.size(); i++) {
            CompoundTag tile = tileList.getCompoundOrEmpty(i);
            int[] pos = tile.getIntArray("Pos").orElse(new int[0]);
            if (pos.length != 3) continue;
            // v3 keeps the tile's fields under "Data", while older versions keep them on the tile
            // itself. The copy means the removals below don't touch the file's tag.
            CompoundTag nbt = version >= 3 ? tile.getCompoundOrEmpty("Data").copy() : tile.copy();
            nbt.remove("Pos");
            nbt.remove("Data");
            // Tiles name their type "Id"; the structure wants lowercase "id".
            if (tile.contains("Id")) nbt.putString("id", tile.getStringOr("Id", ""));
            nbt.remove("Id");
            // If two tiles share a position, the later one replaces the earlier.
            tiles.put(key(pos[0], pos[1], pos[2]), nbt);
        }

        int index = 0;
        for (long cell = 0, total = (long) width * height * length; cell < total; cell++) {
            if (index >= data.length) throw new IOException("its blocks stop short");
            // Each varint byte adds 7 low bits, and a set high bit means another byte follows. For
            // example, 0x81 0x01 gives 1 | 1<<7 = 129.
            int id = 0, shift = 0;
            while (true) {
                if (index >= data.length) throw new IOException("its blocks are garbled");
                byte b = data[index++];
                id |= (b & 0x7F) << shift;
                if ((b & 0x80) == 0) break;
                shift += 7;
                // A sixth byte would push past 32 bits, so the value is rejected.
                if (shift > 28) throw new IOException("its blocks are garbled");
            }
            Integer state = palette.get(id);
            if (state == null) throw new IOException("a block that's not in its palette");
            // Sponge stores the array in Y, then Z, then X order.
            int x = (int) (cell % width);
            int z = (int) ((cell / width) % length);
            int y = (int) (cell / ((long) width * length));
            template.block(x, y, z, state, tiles.get(key(x, y, z)));
        }
        return template.tag();
    }

    /**
     * Both keys must be present; the data version becomes the template's DataVersion.
     */
    static boolean looksLikeLitematica(CompoundTag tag) {
        return tag.contains("Regions") && tag.contains("MinecraftDataVersion");
    }

    static CompoundTag litematica(CompoundTag file) throws IOException {
        CompoundTag regions = file.getCompoundOrEmpty("Regions");
        if (regions.isEmpty()) throw new IOException("no regions in it");

        // A region's size may be negative; its low corner is then the stored position plus size plus one.
        record Region(CompoundTag tag, int minX, int minY, int minZ, int sizeX, int sizeY, int sizeZ) {}
        List<Region> list = new ArrayList<>();
        // These bounds track the union of all regions. The max values are exclusive ends.
        int minX = Integer.MAX_VALUE, minY = minX, minZ = minX, maxX = Integer.MIN_VALUE, maxY = maxX, maxZ = maxX;
        for (String name : regions.keySet()) {
            CompoundTag reg = regions.getCompoundOrEmpty(name);
            CompoundTag pos = reg.getCompoundOrEmpty("Position");
            CompoundTag size = reg.getCompoundOrEmpty("Size");
            int sx = size.getIntOr("x", 0), sy = size.getIntOr("y", 0), sz = size.getIntOr("z", 0);
            // A region with any zero dimension holds nothing, so it is left out of both the list
            // and the bounds.
            if (sx == 0 || sy == 0 || sz == 0) continue;
            // Example: position 10 with size -3 gives 10 - 3 + 1 = 8, so the region spans 8 to 10.
            int rx = pos.getIntOr("x", 0) + (sx < 0 ? sx + 1 : 0);
            int ry = pos.getIntOr("y", 0) + (sy < 0 ? sy + 1 : 0);
            int rz = pos.getIntOr("z", 0) + (sz < 0 ? sz + 1 : 0);
            Region r = new Region(reg, rx, ry, rz, Math.abs(sx), Math.abs(sy), Math.abs(sz));
            // Each region is checked on its own here; the union is checked after the loop.
            checkSize(r.sizeX(), r.sizeY(), r.sizeZ());
            list.add(r);
            minX = Math.min(minX, rx);
            minY = Math.min(minY, ry);
            minZ = Math.min(minZ, rz);
            maxX = Math.max(maxX, rx + r.sizeX());
            maxY = Math.max(maxY, ry + r.sizeY());
            maxZ = Math.max(maxZ, rz + r.sizeZ());
        }
        if (list.isEmpty()) throw new IOException("it's empty");
        // Two small regions placed far apart can still make the union larger than 128 on an axis.
        checkSize(maxX - minX, maxY - minY, maxZ - minZ);

        Template template = new Template(maxX - minX, maxY - minY, maxZ - minZ,
                file.getIntOr("MinecraftDataVersion", 0));
        for (Region r : list) {
            ListTag paletteTag = r.tag().getListOrEmpty("BlockStatePalette");
            // A region with no palette adds no blocks, though it still counts toward the bounds.
            if (paletteTag.isEmpty()) continue;
            int[] palette = new int[paletteTag.size()];
            for (int i = 0; i < palette.length; i++) palette[i] = template.state(paletteTag.getCompoundOrEmpty(i));

            Map<Long, CompoundTag> tiles = new HashMap<>();
            ListTag tileList = r.tag().getListOrEmpty("TileEntities");
            for (int i = 0; i < tileList.size(); i++) {
                CompoundTag tile = tileList.getCompoundOrEmpty(i).copy();
                // Tile coordinates are region-local, matching the local x, y, z used for the
                // lookup below.
                long key = key(tile.getIntOr("x", 0), tile.getIntOr("y", 0), tile.getIntOr("z", 0));
                tile.remove("x");
                tile.remove("y");
                tile.remove("z");
                tiles.put(key, tile);
            }

            long[] packed = r.tag().getLongArray("BlockStates").orElse(new long[0]);
            // Bits per entry are enough to hold the largest index, with a floor of 2. A palette of
            // 5 needs 32 - numberOfLeadingZeros(4) = 3 bits; a palette of 1 gets 2.
            int bits = Math.max(2, 32 - Integer.numberOfLeadingZeros(paletteTag.size() - 1));
            long total = (long) r.sizeX() * r.sizeY() * r.sizeZ();
            // Entries are packed tight, so one may straddle two longs.
            if ((total * bits + 63) / 64 > packed.length) throw new IOException("its blocks stop short");
            long mask = (1L << bits) - 1;
            for (long idx = 0; idx < total; idx++) {
                long start = idx * bits;
                // The words holding an entry's first and last bits. With 3 bits, index 21 starts
                // at bit 63: its low bit comes from word 0 and its other two bits come from word
                // 1, shifted left by 1.
                int word = (int) (start >> 6), endWord = (int) (((idx + 1) * bits - 1) >> 6), offset = (int) (start & 63);
                long id = word == endWord
                        ? (packed[word] >>> offset) & mask
                        : ((packed[word] >>> offset) | (packed[endWord] << (64 - offset))) & mask;
                if (id >= palette.length) throw new IOException("a block that's not in its palette");
                // Region-local coordinates. The block call shifts them by the region's low corner
                // less the union's, so the union's minimum lands at 0.
                int x = (int) (idx % r.sizeX());
                int z = (int) ((idx / r.sizeX()) % r.sizeZ());
                int y = (int) (idx / ((long) r.sizeX() * r.sizeZ()));
                // Y first, then Z, then X.
                template.block(r.minX() - minX + x, r.minY() - minY + y, r.minZ() - minZ + z,
                        palette[(int) id], tiles.get(key(x, y, z)));
            }
        }
        return template.tag();
    }

    /**
     * A zero or negative dimension reports the schematic as empty; more than 128 on any axis is
     * rejected with the actual size.
     */
    private static void checkSize(int x, int y, int z) throws IOException {
        if (x < 1 || y < 1 || z < 1) throw new IOException("it's empty");
        if (x > 128 || y > 128 || z > 128)
            throw new IOException("too big: " + x + " x " + y + " x " + z + " (at most 128 each way)");
    }

    private static long key(int x, int y, int z) {
        // Packs 21 bits per axis into one long, so key(1, 2, 3) = 1 | 2<<21 | 3<<42. Masking folds
        // negative values into that range.
        return ((long) (x & 0x1FFFFF)) | ((long) (y & 0x1FFFFF)) << 21 | ((long) (z & 0x1FFFFF)) << 42;
    }

    /** Parses {@code "minecraft:oak_log[axis=y]"} the way a vanilla structure's palette stores one. */
    static CompoundTag parseState(String state) {
        CompoundTag entry = new CompoundTag();
        int open = state.indexOf('[');
        // The name is the text before '['. "minecraft:oak_log[axis=y]" gives Name
        // "minecraft:oak_log" and Properties {axis: "y"}.
        entry.putString("Name", (open < 0 ? state : state.substring(0, open)).trim());
        if (open < 0) return entry;
        int close = state.lastIndexOf(']');
        // Without a closing ']' after the '[', the rest of the string is read as properties.
        String inside = state.substring(open + 1, close > open ? close : state.length());
        CompoundTag properties = new CompoundTag();
        for (String pair : inside.split(",")) {
            int eq = pair.indexOf('=');
            // Pairs with no '=', or with '=' first, are dropped.
            if (eq > 0) properties.putString(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
        }
        // "stone[]" yields just a Name, with no empty Properties tag.
        if (!properties.isEmpty()) entry.put("Properties", properties);
        return entry;
    }

    /** The structure being filled in: its size, data version, palette and non-air blocks. */
    private static final class Template {
        /**
         * The output compound. It gets size and DataVersion at construction, and palette and
         * blocks in tag().
         */
        private final CompoundTag tag = new CompoundTag();
        private final ListTag palette = new ListTag();
        private final ListTag blocks = new ListTag();
        /**
         * Keyed by tag contents, so equal states parsed from different strings share one palette
         * index.
         */
        private final Map<CompoundTag, Integer> indexOf = new HashMap<>();
        /**
         * Runs parallel to palette: entry i says whether index i is an air-like state.
         */
        private final List<Boolean> air = new ArrayList<>();

        Template(int sizeX, int sizeY, int sizeZ, int dataVersion) {
            ListTag size = new ListTag();
            size.add(IntTag.valueOf(sizeX));
            size.add(IntTag.valueOf(sizeY));
            size.add(IntTag.valueOf(sizeZ));
            tag.put("size", size);
            tag.putInt("DataVersion", dataVersion);
        }

        int state(String state) {
            return state(parseState(state));
        }

        /** Adds a state (or finds its slot) and notes whether it's air, which block() skips. */
        int state(CompoundTag entry) {
            Integer known = indexOf.get(entry);
            if (known != null) return known;
            int index = palette.size();
            // Both stored tags are copies, so a caller changing entry later alters neither the
            // palette nor the lookup key.
            palette.add(entry.copy());
            indexOf.put(entry.copy(), index);
            String name = entry.getStringOr("Name", "");
            // These names count as empty space, and block() drops them.
            air.add(name.endsWith(":air") || name.endsWith(":cave_air") || name.endsWith(":void_air")
                    || name.endsWith(":structure_void"));
            return index;
        }

        void block(int x, int y, int z, int state, CompoundTag nbt) {
            // The state must be an index returned by state(), or this lookup has no entry.
            if (air.get(state)) return;
            CompoundTag block = new CompoundTag();
            ListTag pos = new ListTag();
            pos.add(IntTag.valueOf(x));
            pos.add(IntTag.valueOf(y));
            pos.add(IntTag.valueOf(z));
            block.put("pos", pos);
            block.putInt("state", state);
            // Empty or absent tile data leaves the block with no "nbt" key.
            if (nbt != null && !nbt.isEmpty()) block.put("nbt", nbt);
            blocks.add(block);
        }

        CompoundTag tag() {
            // The same lists are attached on every call, so later block() calls still show up in
            // the returned tag.
            tag.put("palette", palette);
            tag.put("blocks", blocks);
            return tag;
        }
    }
}
