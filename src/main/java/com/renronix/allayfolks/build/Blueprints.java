package com.renronix.allayfolks.build;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.util.datafix.DataFixers;
import net.minecraft.world.level.block.AbstractBannerBlock;
import net.minecraft.world.level.block.AbstractCauldronBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.SignBlock;
import net.minecraft.world.level.block.piston.PistonHeadBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

/**
 * Reads blueprints, from the game's structure templates and from files:
 * structure {@code .nbt} files, Sponge {@code .schem} files and Litematica
 * {@code .litematic} files.
 */
public final class Blueprints {
    private Blueprints() {}

    /** The largest size a blueprint may have along each axis. */
    public static final int MAX_SIDE = 128;
    /** The largest number of blocks a blueprint may list. */
    public static final int MAX_BLOCKS = 2 * 1024 * 1024;

    /** The most NBT bytes read from one file. */
    private static final long MAX_FILE_BYTES = 32L * 1024 * 1024;

    /** Every structure template this world knows, sorted. */
    public static List<Identifier> templates(ServerLevel level) {
        // Sorted by the identifier's natural order, so the list comes out the same on every call.
        return level.getStructureTemplateManager().listTemplates().sorted().toList();
    }

    /** Reads one of {@link #templates}, bringing whatever it holds up to this version of the game. */
    @Nullable
    public static Blueprint fromTemplate(ServerLevel level, Identifier id) throws IOException {
        Optional<StructureTemplate> loaded = level.getStructureTemplateManager().get(id);
        if (loaded.isEmpty()) return null;
        // Templates in this mod's own namespace are marked "mod"; every other namespace is marked
        // "data".
        String kind = "allayfolks".equals(id.getNamespace()) ? "mod" : "data";
        String path = id.getPath();
        // Only the last path segment names the blueprint, so "village/house_1" becomes "House 1".
        String name = prettyName(path.substring(path.lastIndexOf('/') + 1));
        return read(loaded.get().save(new CompoundTag()), name, kind);
    }

    /** Reads a blueprint file, by whatever format it holds. */
    public static Blueprint readFile(Path file) throws IOException {
        String fileName = file.getFileName().toString();
        int dot = fileName.lastIndexOf('.');
        // The extension is lowercased, so "Hut.NBT" is read as nbt. A name with no dot gets an
        // empty extension and is refused below.
        String ext = dot < 0 ? "" : fileName.substring(dot + 1).toLowerCase(Locale.ROOT);
        String name = prettyName(dot < 0 ? fileName : fileName.substring(0, dot));

        if (!FILE_TYPES.contains(ext)) {
            throw new IOException("can't read ." + ext + " files");
        }
        CompoundTag tag;
        try {
            // The accounter stops the read once MAX_FILE_BYTES of NBT have been counted. That
            // failure, and a bad or uncompressed file, are rethrown as IOException, so callers
            // handle only one exception type.
            tag = NbtIo.readCompressed(file, NbtAccounter.create(MAX_FILE_BYTES));
        } catch (IOException | RuntimeException e) {
            throw new IOException("not a structure file: " + e.getMessage());
        }
        return readAny(tag, name, "file");
    }

    /** Every file type that {@link #readFile} reads. */
    public static final List<String> FILE_TYPES = List.of("nbt", "schem", "schematic", "litematic");

    /** Reads a schematic or a structure from its tag, by looking at what it is. */
    public static Blueprint readAny(CompoundTag tag, String name, String source) throws IOException {
        try {
            // Litematica is tried before Sponge. Both converted tags still go through read, so
            // they get the same data fixing and limits as a structure file.
            if (SchematicFormats.looksLikeLitematica(tag)) return read(SchematicFormats.litematica(tag), name, source);
            if (SchematicFormats.looksLikeSponge(tag)) return read(SchematicFormats.sponge(tag), name, source);
        } catch (RuntimeException e) { // a file can be any tag at all before it proves otherwise
            throw new IOException("can't read it: " + e.getMessage());
        }
        // This is checked only after the newer formats have been ruled out. Anything left over is
        // read as a structure tag.
        if (tag.contains("Blocks") && tag.contains("Materials")) {
            throw new IOException("an old MCEdit schematic (before 1.13): save it again with WorldEdit or Litematica");
        }
        return read(tag, name, source);
    }

    /** Reads one of the structure tags ({@code StructureTemplate.save}). */
    public static Blueprint read(CompoundTag tag, String name, String source) throws IOException {
        try { // bring older data up to the current data version
            // A tag with no data version is taken as version 500, so every fix from that version
            // onward is applied.
            int version = NbtUtils.getDataVersion(tag, 500);
            tag = DataFixTypes.STRUCTURE.updateToCurrentVersion(DataFixers.getDataFixer(), tag, version);
        } catch (RuntimeException e) {
            throw new IOException("can't bring it up to this version of the game: " + e.getMessage());
        }

        ListTag sizeTag = tag.getListOrEmpty("size");
        if (sizeTag.size() != 3) throw new IOException("not a structure file (no size)");
        // A missing size entry reads as 0, which the emptiness check just below rejects.
        Vec3i size = new Vec3i(sizeTag.getIntOr(0, 0), sizeTag.getIntOr(1, 0), sizeTag.getIntOr(2, 0));
        if (size.getX() < 1 || size.getY() < 1 || size.getZ() < 1) throw new IOException("it's empty");
        if (size.getX() > MAX_SIDE || size.getY() > MAX_SIDE || size.getZ() > MAX_SIDE) {
            throw new IOException("too big: " + size.getX() + " x " + size.getY() + " x " + size.getZ()
                    + " (at most " + MAX_SIDE + " each way)");
        }

        // with several palettes, the first one is used
        ListTag paletteTag = tag.contains("palettes") ? tag.getListOrEmpty("palettes").getListOrEmpty(0)
                : tag.getListOrEmpty("palette");
        List<BlockState> palette = new ArrayList<>();
        List<String> paletteIds = new ArrayList<>();
        for (int i = 0; i < paletteTag.size(); i++) {
            CompoundTag entry = paletteTag.getCompoundOrEmpty(i);
            // entries come either as {id, properties} or as {Name, Properties};
            // a block the game doesn't know stays null and is counted as unknown
            boolean newFormat = entry.contains("id");
            String blockId = newFormat ? entry.getStringOr("id", "") : entry.getStringOr("Name", "");
            Identifier id = Identifier.tryParse(blockId);
            BlockState read = null;
            if (id != null && BuiltInRegistries.BLOCK.containsKey(id)) {
                // the block state codec reads the {Name, Properties} form
                CompoundTag asNew = entry;
                if (newFormat) {
                    asNew = new CompoundTag();
                    asNew.putString("Name", blockId);
                    if (entry.contains("properties")) asNew.put("Properties", entry.getCompoundOrEmpty("properties"));
                }
                // A state the codec can't read stays null, like an unregistered block, so it is
                // also counted as unknown.
                read = BlockState.CODEC.parse(NbtOps.INSTANCE, asNew).result().orElse(null);
            }
            palette.add(read);
            // paletteIds runs parallel to palette, so the same index gives the id as it was
            // written in the file.
            paletteIds.add(blockId);
        }

        ListTag blocksTag = tag.getListOrEmpty("blocks");
        // The block count is checked before any entry is read.
        if (blocksTag.size() > MAX_BLOCKS) throw new IOException("too many blocks: " + blocksTag.size());
        List<Blueprint.Placed> blocks = new ArrayList<>();
        Map<String, Integer> unknown = new LinkedHashMap<>();
        for (int i = 0; i < blocksTag.size(); i++) {
            CompoundTag block = blocksTag.getCompoundOrEmpty(i);
            ListTag posTag = block.getListOrEmpty("pos");
            // An entry with no state falls back to palette index 0.
            int index = block.getIntOr("state", 0);
            // Entries with a malformed position or an out-of-range index are dropped quietly and
            // are not counted as unknown.
            if (posTag.size() != 3 || index < 0 || index >= palette.size()) continue;
            BlockPos pos = new BlockPos(posTag.getIntOr(0, 0), posTag.getIntOr(1, 0), posTag.getIntOr(2, 0));
            // Blocks outside the 0..size-1 box on any axis are dropped.
            if (pos.getX() < 0 || pos.getY() < 0 || pos.getZ() < 0
                    || pos.getX() >= size.getX() || pos.getY() >= size.getY() || pos.getZ() >= size.getZ()) continue;
            BlockState state = palette.get(index);
            // Unknown blocks are counted under their raw id, which may be empty. The LinkedHashMap
            // keeps them in first-seen order.
            if (state == null) { unknown.merge(paletteIds.get(index), 1, Integer::sum); continue; }
            CompoundTag data = block.contains("nbt") ? block.getCompoundOrEmpty("nbt") : null;
            // States that normalize turns into null, such as air or flowing liquid, are dropped
            // without being counted.
            state = normalize(state, data);
            if (state != null) blocks.add(new Blueprint.Placed(pos, state, safeData(state, data)));
        }
        // Blocks are ordered bottom layer first, then by z, then by x within each row.
        blocks.sort(Comparator.<Blueprint.Placed>comparingInt(p -> p.pos().getY())
                .thenComparingInt(p -> p.pos().getZ())
                .thenComparingInt(p -> p.pos().getX()));
        return new Blueprint(name, source, size, blocks, unknown);
    }

    /**
     * Tidies one block state for building: air, structure blocks, flowing
     * liquids and piston heads are dropped, jigsaws become their final state,
     * pistons are retracted, cauldrons are empty and leaves are persistent.
     * Returns null for a block that isn't built.
     */
    @Nullable
    static BlockState normalize(BlockState state, @Nullable CompoundTag data) {
        if (state.isAir() || state.is(Blocks.STRUCTURE_VOID) || state.is(Blocks.STRUCTURE_BLOCK)) return null;
        if (state.is(Blocks.JIGSAW)) { // built as the state it turns into
            if (data == null) return null;
            try {
                // The final state is parsed with command block-state syntax. If it is missing or
                // unparsable, the jigsaw is dropped.
                BlockState becomes = BlockStateParser.parseForBlock(BuiltInRegistries.BLOCK,
                        data.getStringOr("final_state", ""), true).blockState();
                if (becomes.is(Blocks.JIGSAW)) return null;
                // The recursion passes no data, so the final state is normalized only once and any
                // jigsaw reached here is dropped.
                return normalize(becomes, null);
            } catch (CommandSyntaxException e) { return null; }
        }
        // Only source liquid blocks are kept; flowing liquid is dropped.
        if (state.getBlock() instanceof LiquidBlock) return state.getFluidState().isSource() ? state : null;
        if (state.getBlock() instanceof PistonHeadBlock || state.is(Blocks.MOVING_PISTON)) return null;
        // Any block with an extended property is stored retracted, not only pistons.
        if (state.hasProperty(BlockStateProperties.EXTENDED)) state = state.setValue(BlockStateProperties.EXTENDED, false);
        // Every cauldron, whatever it holds, becomes an empty cauldron.
        if (state.getBlock() instanceof AbstractCauldronBlock) return Blocks.CAULDRON.defaultBlockState();
        // Leaves are made persistent so they don't decay after being built.
        if (state.hasProperty(BlockStateProperties.PERSISTENT)) state = state.setValue(BlockStateProperties.PERSISTENT, true);
        return state;
    }

    /** The only block data kept: sign text and banner patterns. */
    @Nullable
    static CompoundTag safeData(BlockState state, @Nullable CompoundTag data) {
        // Data for every other block, such as container contents, is always discarded.
        if (data == null) return null;
        String[] keys;
        if (state.getBlock() instanceof SignBlock) keys = new String[] {"front_text", "back_text", "is_waxed"};
        else if (state.getBlock() instanceof AbstractBannerBlock) keys = new String[] {"patterns"};
        else return null;
        CompoundTag safe = new CompoundTag();
        for (String key : keys) {
            Tag value = data.get(key);
            // The value is copied so the blueprint never shares tags with the source tag.
            if (value != null) safe.put(key, value.copy());
        }
        // A sign or banner with none of these keys keeps no data at all.
        return safe.isEmpty() ? null : safe;
    }

    /** {@code stone_bricks} to {@code Stone Bricks}. */
    public static String prettyName(String fileName) {
        StringBuilder name = new StringBuilder();
        // Dashes and spaces split words the same way underscores do, so "big-oak house" becomes
        // "Big Oak House". Only the first letter of each word is changed.
        for (String word : fileName.replace('-', '_').replace(' ', '_').split("_")) {
            if (word.isEmpty()) continue;
            name.append(name.isEmpty() ? "" : " ").append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        // A name made only of separators, such as "__", is returned unchanged.
        return name.isEmpty() ? fileName : name.toString();
    }
}
